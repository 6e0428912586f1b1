/*
 * Holds a completed booking as read from the server and formats its total, movie name, cinema name
 * and showtime for display. The movie name and the showtime both come from the first entry of
 * Tickets, so Tickets must hold at least one element before either is called. Bilingual text is
 * resolved by passing both variants to Utils.getStringWithAppLocale.
 */
package com.zalvevo.server.object;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.zalvevo.base.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Booking {
    public String BookingId;
    public int BookingNumber;
    public String BookingRef;
    public String CinemaId;
    public String CinemaName;
    public String CinemaNameAlt;
    public int TotalValueCents;
    public ArrayList<BookingTicket> Tickets;
    public int VistaTransactionId;
    public String MaskedBookingCardNumber;

    @SuppressLint("DefaultLocale")
    public String getTotal() {
        // Cents become a one-decimal amount, e.g. 12350 gives "HKD 123.5"; String.format without a
        // Locale formats the number with the device's default locale.
        return String.format("%s %.1f", "HKD", TotalValueCents / 100f);
    }

    public String getLocaleMovieName() {
        BookingTicket ticket = Tickets.get(0);
        return Utils.getStringWithAppLocale(ticket.MovieName, ticket.MovieNameAlt);
    }

    public String getLocaleCinemaName() {
        return Utils.getStringWithAppLocale(CinemaName, CinemaNameAlt);
    }

    public String getFullShowtime() {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm EEE", Utils.appLocale());
        // Fixed to GMT+8, so the parsed instant prints the same wall-clock time whatever the
        // device time zone is.
        dt.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return dt.format(getShotimeInDate());
    }

    @NonNull
    private Date getShotimeInDate() {
        BookingTicket ticket = Tickets.get(0);
        Date date;
        if(ticket != null){
            // SessionDateTime is expected in the form "/Date(<millis> 0800)/"; removing that
            // prefix and that exact suffix leaves epoch milliseconds for Long.parseLong, which
            // throws if any other text remains.
            String tmp = ticket.SessionDateTime.replace("/Date(", "").replace(" 0800)/", "");
            date = new Date(Long.parseLong(tmp));
        }else{
            // A null first ticket falls back to the current time.
            date = new Date();
        }
        return date;
    }
}
