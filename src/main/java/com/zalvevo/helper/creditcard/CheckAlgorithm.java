package com.zalvevo.helper.creditcard;

/**
 * This interface is used for implementing various card validation algorithms, such as the Luhn check.
 */
public interface CheckAlgorithm {
    /**
     * Checks whether the credit card number is valid using this check algorithm.
     *
     * @param ccNumber the credit card number to check
     * @return true if this number is valid, false otherwise
     */
    boolean isValid(String ccNumber);
}
