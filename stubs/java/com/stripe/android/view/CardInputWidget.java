/*
 * Stand-in for Stripe's card entry view (Stripe's SDK is a billing service that can't be had
 * here): a plain LinearLayout of three EditTexts (card number, MM/YY expiry, CVC). getCard() builds
 * a Card from them, or gives null while they are incomplete or the card fails its checks. The
 * listener hears which field takes the focus and when each field becomes complete.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {

    public interface CardInputListener {
        void onFocusChange(String focusField);
        void onCardComplete();
        void onExpirationComplete();
        void onCvcComplete();
    }

    private final EditText numberEditText;
    private final EditText expiryEditText;
    private final EditText cvcEditText;
    private CardInputListener cardInputListener;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    /**
     * Unlike Stripe's widget, this row shows no card brand icon and does not group the number's
     * digits with spaces as they are typed.
     */
    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberEditText = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 2f, "focus_card");
        expiryEditText = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1f, "focus_expiry");
        cvcEditText = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER, 1f, "focus_cvc");
    }

    public void setCardInputListener(CardInputListener listener) {
        cardInputListener = listener;
    }

    /** The card entered, or null while a field is incomplete or the card fails Card.validateCard(). */
    public Card getCard() {
        String number = numberEditText.getText().toString().trim();
        String expiry = expiryEditText.getText().toString().replaceAll("[\\s/]", "");
        String cvc = cvcEditText.getText().toString().trim();
        if (number.isEmpty() || !expiry.matches("\\d{4}") || cvc.isEmpty()) {
            return null;
        }
        Card card = new Card(number, Integer.valueOf(expiry.substring(0, 2)), Integer.valueOf(expiry.substring(2)), cvc);
        return card.validateCard() ? card : null;
    }

    private EditText addField(Context context, String hint, int inputType, float weight, final String focusField) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && cardInputListener != null) {
                    cardInputListener.onFocusChange(focusField);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            private boolean complete;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean nowComplete = isComplete(focusField);
                if (nowComplete && !complete) {
                    fieldCompleted(focusField);
                }
                complete = nowComplete;
            }
        });
        addView(editText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return editText;
    }

    private boolean isAmericanExpress() {
        return "American Express".equals(new Card(numberEditText.getText().toString(), null, null, null).getBrand());
    }

    /** Complete means all digits are in: 15 (American Express) or 16 for the number, MMYY, 4 or 3 for the CVC. */
    private boolean isComplete(String focusField) {
        // Any number not read as American Express needs 16 digits to count as complete here,
        // whereas Stripe's widget also takes a 14-digit Diners Club number.
        if (focusField.equals("focus_card")) {
            return numberEditText.getText().toString().replaceAll("[\\s-]", "").matches(isAmericanExpress() ? "\\d{15}" : "\\d{16}");
        }
        if (focusField.equals("focus_expiry")) {
            // No slash is inserted as digits are typed, unlike Stripe's expiry field; a slash or
            // space the user types is dropped before the MMYY check.
            String expiry = expiryEditText.getText().toString().replaceAll("[\\s/]", "");
            return expiry.matches("(0[1-9]|1[0-2])\\d{2}");
        }
        return cvcEditText.getText().toString().trim().matches(isAmericanExpress() ? "\\d{4}" : "\\d{3}");
    }

    private void fieldCompleted(String focusField) {
        if (focusField.equals("focus_card")) {
            expiryEditText.requestFocus();
            if (cardInputListener != null) {
                cardInputListener.onCardComplete();
            }
        }
        else if (focusField.equals("focus_expiry")) {
            cvcEditText.requestFocus();
            if (cardInputListener != null) {
                cardInputListener.onExpirationComplete();
            }
        }
        else if (cardInputListener != null) {
            cardInputListener.onCvcComplete();
        }
    }

}
