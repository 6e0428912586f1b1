/*
 * Payment result whose first collection entry supplies the card number that getMaskedCardNumber
 * shortens for display.
 */
package com.zalvevo.server.object;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class PaymentInfo {
    public class Collection{
        public double PaymentValueCents;
        public String CardNumber;
    };
    public int Result;
    public String VistaTransNumber;
    public String VistaBookingNumber;
    public String VistaBookingId;
    public ArrayList<Collection> PaymentInfoCollection;

    public @NonNull String getMaskedCardNumber() {
        // PaymentInfoCollection must be non-null; an empty list returns "".
        if(PaymentInfoCollection.size() > 0){
            PaymentInfo.Collection collection = PaymentInfoCollection.get(0);
            int size = collection.CardNumber.length();
            // Keeps the first six and last four characters around eight asterisks, so a
            // 16-character number gives 18 characters; a number shorter than six characters makes
            // substring throw.
            String head =  collection.CardNumber.substring(0, 6);
            String tail =  collection.CardNumber.substring(size - 4, size);
            return head + "********" + tail;
        }

        return "";
    }
}
