/*
 * Stand-in for Stripe's token parser (see com.stripe.android.Stripe): reads a token from its
 * JSON, e.g. {"id": "tok_..."}, the text Google Pay hands back for a Stripe gateway.
 */
package com.stripe.android.net;

import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParser {

    public static Token parseToken(String jsonToken) throws JSONException {
        return new Token(new JSONObject(jsonToken).getString("id"));
    }

}
