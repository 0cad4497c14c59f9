/*
 * Stand-in for Stripe's SDK entry point (Stripe's SDK is a billing service that can't be had
 * here). createToken answers unpaid: the card is declined through the callback's onError, posted
 * to the main thread as the real SDK delivers its answer after its network call. Only test code
 * may switch it to paid, by setting tokenIssuer; the stand-in never issues a token on its own.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    /** Issues a token for a card that passed the card checks. */
    public interface TokenIssuer {
        Token issueToken(Card card) throws Exception;
    }

    /** The paid switch, for test code only: null (the default) declines every card. */
    public static volatile TokenIssuer tokenIssuer = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A publishable key is required; a secret key ("sk_...") is refused. */
    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid publishable key: a publishable key is required to create a token.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid publishable key: a secret key may not be used to create a token.");
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {
        if (card == null || callback == null) {
            throw new IllegalArgumentException("A card and a callback are required to create a token.");
        }
        final TokenIssuer issuer = tokenIssuer;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (issuer == null) {
                    callback.onError(new Exception("Your card was declined."));
                    return;
                }
                if (!card.validateCard()) {
                    callback.onError(new Exception("Your card's details are incorrect."));
                    return;
                }
                Token token;
                try {
                    token = issuer.issueToken(card);
                } catch (Exception exception) {
                    callback.onError(exception);
                    return;
                }
                callback.onSuccess(token);
            }
        });
    }

}
