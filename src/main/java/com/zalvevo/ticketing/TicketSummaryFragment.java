/*
 * Displays a read-only order summary built entirely from strings passed to newInstance.
 * newInstance stores each value in the argument Bundle under a fixed key, and onCreateView reads
 * them back by the same keys into the matching TextViews. Concession price and concession type are
 * optional: a null value hides the whole row, otherwise the row is shown with the text. The keys
 * must match between the two methods, since a mismatch quietly yields null text.
 */
package com.zalvevo.ticketing;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvevo.android.R;

public class TicketSummaryFragment extends Fragment {

    /**
     * The fragment must be created through this factory, because onCreateView reads every value
     * from the arguments set here; the strings are stored as given, with no formatting.
     */
    @NonNull
    public static TicketSummaryFragment newInstance(String movieName, String hallName, String theaterName,
                                                    String sessionTime, String seats, String ticketType,
                                                    String serviceCharge, String price, String concessionPrice,
                                                    String concessionType) {

        Bundle args = new Bundle();
        // Keys differ from parameter names in places: hallName goes under house, theaterName under
        // cinema, sessionTime under date and price under total.
        args.putString("movie", movieName);
        args.putString("house", hallName);
        args.putString("cinema", theaterName);
        args.putString("date", sessionTime);
        args.putString("seat", seats);
        args.putString("ticketType", ticketType);
        args.putString("serviceCharge", serviceCharge);
        args.putString("total", price);
        args.putString("concessionPrice", concessionPrice);
        args.putString("concessionType", concessionType);


        TicketSummaryFragment fragment = new TicketSummaryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_ticket_summary, container, false);

        TextView movieTextView = (TextView) view.findViewById(R.id.movieTextView);
        TextView houseTextView = (TextView) view.findViewById(R.id.houseTextView);
        TextView cinemaTextView = (TextView) view.findViewById(R.id.cinemaTextView);
        TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        TextView seatTextView = (TextView) view.findViewById(R.id.seatTextView);
        TextView ticketTypeTextView = (TextView) view.findViewById(R.id.ticketTypeTextView);
        TextView serviceChargeTextView = (TextView) view.findViewById(R.id.serviceChargeTextView);
        TextView totalTextView = (TextView) view.findViewById(R.id.totalTextView);
        View concessionPriceLayout = view.findViewById(R.id.concessionPriceLayout);
        View concessionTypeLayout = view.findViewById(R.id.concessionTypeLayout);
        TextView concessionPriceTextView = (TextView) view.findViewById(R.id.concessionPriceTextView);
        TextView concessionTypeTextView = (TextView) view.findViewById(R.id.concessionTypeTextView);

        // Null when the fragment was not built by newInstance, in which case the first getString
        // below throws.
        Bundle bundle = getArguments();

        movieTextView.setText(bundle.getString("movie"));
        houseTextView.setText(bundle.getString("house"));
        cinemaTextView.setText(bundle.getString("cinema"));
        dateTextView.setText(bundle.getString("date"));
        seatTextView.setText(bundle.getString("seat"));
        ticketTypeTextView.setText(bundle.getString("ticketType"));
        serviceChargeTextView.setText(bundle.getString("serviceCharge"));
        totalTextView.setText(bundle.getString("total"));
        // A missing key also reads as null, so the row shows only when a non-null value was
        // passed.
        if (bundle.getString("concessionPrice") == null) {
            concessionPriceLayout.setVisibility(View.GONE);
        } else {
            concessionPriceLayout.setVisibility(View.VISIBLE);
            concessionPriceTextView.setText(bundle.getString("concessionPrice"));
        }
        // Checked independently of the concession price, so either row can show without the other.
        if (bundle.getString("concessionType") == null) {
            concessionTypeLayout.setVisibility(View.GONE);
        } else {
            concessionTypeLayout.setVisibility(View.VISIBLE);
            concessionTypeTextView.setText(bundle.getString("concessionType"));
        }
        return view;
    }

}
