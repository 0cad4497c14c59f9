package com.zenvemex.AllPaws.utilities;

import android.graphics.Color;

/**
 * App-wide settings: the payment processor the payment screens use and the default text color.
 */
public class Constants {

    public enum PaymentProcessor { STRIPE, REALEX, MONERIS }

    public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

    public static final int COLOR_BLACK = Color.BLACK;

}
