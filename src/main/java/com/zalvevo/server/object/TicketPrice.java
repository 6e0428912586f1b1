/*
 * One ticket type offered for a session, with a bilingual name, price in cents, voucher and
 * loyalty codes, and available quantity.
 */
package com.zalvevo.server.object;

import android.annotation.SuppressLint;

import com.zalvevo.base.Utils;

public class TicketPrice {
	public String ticketTypeCode;
	public String name;
	public String nameAlt;
	public int priceInCents;                 //以分为单位
	public String areaCategoryCode;
	public String headOfficeGroupingCode;
	public String productCodeForVoucher;
	public String loyaltyRecognitionId;
	public String loyaltyRecognitionSequence;
	public int qtyAvailable;
	
	public String getLocaleName() {
		return Utils.getStringWithAppLocale(name, nameAlt);
	}
	@SuppressLint("DefaultLocale")
	public String getPriceInString() {
		// Cents to one decimal, e.g. 7550 gives "HKD 75.5".
		return String.format("%s %.1f", "HKD", priceInCents / 100f);
	}
}
