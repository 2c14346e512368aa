package com.jalrevik.MegaWash.utilities;

import android.graphics.Color;

public class Constants {

    public enum PaymentProcessor { REALEX, MONERIS, STRIPE }

    // The payment screen that this project holds is the Realex one.
    public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.REALEX;

    /**
     * Same int as Color.WHITE, that is 0xFFFFFFFF or -1.
     */
    public static final int COLOR_WHITE = Color.WHITE;

}
