/*
 * Carries a numeric failure code, with two static codes for payment and payment-update failures.
 */
package com.zalvevo.server.object;

public class TransactionFail {
    public static int PAYMENT_FAILED    = 1000001;
    public static int VISTA_UPDATE_PAYMENT_FAILED = 1000002;
    public int errorCode = 0;
    public TransactionFail(int errorCode){
        this.errorCode = errorCode;
    }
    public TransactionFail(String errorCode){
        // Integer.valueOf throws NumberFormatException for null or non-numeric text.
        this.errorCode = Integer.valueOf(errorCode);
    }
}
