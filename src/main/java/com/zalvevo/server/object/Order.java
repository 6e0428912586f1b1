/*
 * An order with its sessions, tickets and concessions, formatted into a seat list, ticket-type
 * lines and HKD amounts. The price strings split TotalValueCents into a ticket price and a booking
 * fee.
 */
package com.zalvevo.server.object;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;

public class Order {

	public String UserSessionId;
	public ArrayList<OrderSession> Sessions;
	public String CinemaId;
	public int TotalValueCents;
	public ArrayList<OrderConcession> Concessions;
	public double TotalOrderCount;
	public double VistaBookingNumber;
	public double VistaTransactionNumber;
	public double BookingFeeValueCents;

	public String getSeats() {
		String seats = "";
		// Null or empty Sessions yields ""; each session's Tickets list must be non-null.
		if(Sessions != null && Sessions.size() > 0){
			ArrayList<String> seatList = new ArrayList<>();
	        for(OrderSession os : Sessions) {
	            for(Ticket t : os.Tickets) {
					seatList.add(t.SeatData);
		         }
	        }
	        // The SeatData of every ticket across all sessions, in order, joined with commas.
	        seats = TextUtils.join(",", seatList);
		}

		return seats;
	}

	public String getTicketTypes() {
		String ticketTypes = "";
		if(Sessions != null && Sessions.size() > 0){
			ArrayList<String> typeList = new ArrayList<>();
			for(OrderSession os : Sessions) {
				for(Ticket t : os.Tickets) {
					// One line per ticket in the form "description - price", joined with newlines
					// below.
					typeList.add(t.getLocaleDescription()+" - " + t.getPriceInString());
				 }
			}
			ticketTypes = TextUtils.join("\n", typeList);
		}

		return ticketTypes;
	}

	@SuppressLint("DefaultLocale")
	public String getTicketPrice() {
		// The fee is subtracted before dividing, e.g. a total of 12000 with a fee of 1000 gives
		// "HKD 110.0".
		return String.format("%s %.1f", "HKD", (TotalValueCents-BookingFeeValueCents) / 100d);
	}

	@SuppressLint("DefaultLocale")
	public String getBookingFee() {
		return String.format("%s %.1f", "HKD", BookingFeeValueCents / 100d);
	}

	@SuppressLint("DefaultLocale")
	public String getTotal() {
		return String.format("%s %.1f", "HKD", TotalValueCents / 100f);
	}
}
