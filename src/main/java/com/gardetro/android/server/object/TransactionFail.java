/*
 * Carries a numeric payment-failure code, built from an int or a decimal string.
 */
package com.gardetro.android.server.object;

/**
 * Object model indicate the payment failed.
 */
public class TransactionFail {
    public static int PAYMENT_FAILED= 1000001;
    public static int VISTA_UPDATE_PAYMENT_FAILED= 1000002;

    public int errorCode= 0;

    public TransactionFail(int errCode){
        this.errorCode= errCode;
    }

    /**
     * Integer.valueOf throws NumberFormatException on null or non-numeric text; "1000002" yields
     * 1000002.
     */
    public TransactionFail(String errCode){
        this.errorCode= Integer.valueOf(errCode);
    }
}
