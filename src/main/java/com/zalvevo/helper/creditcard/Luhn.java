package com.zalvevo.helper.creditcard;

/**
 * The Luhn (mod 10) check of a card number. The number must be all ASCII digits; an empty or
 * null one is invalid.
 */
public class Luhn implements CheckAlgorithm {

    @Override
    public boolean isValid(String ccNumber) {
        if (ccNumber == null || ccNumber.isEmpty()) {
            return false;
        }
        int sum = 0;
        // Every second digit from the right is doubled, and a two-digit result counts as the sum
        // of its digits.
        boolean doubled = false;
        for (int i = ccNumber.length() - 1; i >= 0; i--) {
            char c = ccNumber.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
