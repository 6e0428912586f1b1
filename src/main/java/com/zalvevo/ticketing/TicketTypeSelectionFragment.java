/*
 * Lets the user pick how many tickets of each price type to buy for the session held by the
 * hosting TicketingActivity, and shows a running total. onViewCreated requests the ticket prices
 * for that session and user session, then builds one row per price with a name, a price, a number
 * picker and an original price shown only when the session's regular price is higher. Each picker
 * change records the count for its TicketPrice in ticketPriceIntegerMap and recomputes the total
 * from the whole map. The map is public and keyed by the TicketPrice objects from the latest
 * response.
 */
package com.zalvevo.ticketing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.TicketPrice;
import com.zalvevo.server.response.TicketPriceResponse;

import java.util.HashMap;
import java.util.Map;

import pl.polak.clicknumberpicker.ClickNumberPickerListener;
import pl.polak.clicknumberpicker.ClickNumberPickerView;
import pl.polak.clicknumberpicker.PickerClickType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketTypeSelectionFragment extends BaseFragment {

    /**
     * The attached context, cast without a check; it supplies filmSession and userSessionId.
     */
    private TicketingActivity dataSource;

    private LinearLayout scrollViewContentView;
    private TextView totalPriceTextView;

    @NonNull
    public Map<TicketPrice, Integer> ticketPriceIntegerMap = new HashMap<>();

    public TicketTypeSelectionFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dataSource = (TicketingActivity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ticketing_select_ticket_fragment;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        scrollViewContentView = (LinearLayout) mainView.findViewById(R.id.scrollViewContentView);
        totalPriceTextView = (TextView) mainView.findViewById(R.id.totolPriceTextView);
        // Starts as 0.0, without the $ sign that updateTotalPrice adds.
        totalPriceTextView.setText("0.0");

        // No request is sent if showLoading returns false, leaving the list empty.
        if (mainActivity.showLoading()) {
            Call<TicketPriceResponse> call = APIServer.getServerInterface().getTicketsForSession(dataSource.filmSession.siteId, dataSource.filmSession.sessionId, dataSource.userSessionId);
            call.enqueue(new Callback<TicketPriceResponse>() {
                @Override
                public void onResponse(Call<TicketPriceResponse> call, @NonNull Response<TicketPriceResponse> response) {
                    mainActivity.dismissLoading();
                    if (response.isSuccessful()) {
                        // Clearing the rows and the map together keeps counts from an earlier load
                        // out of the total.
                        scrollViewContentView.removeAllViews();
                        ticketPriceIntegerMap.clear();
                        for (final TicketPrice ticket : response.body().results) {
                            View view = LayoutInflater.from(mainActivity).inflate(R.layout.item_ticket_selection, scrollViewContentView, false);
                            TextView tvTicketName = (TextView) view.findViewById(R.id.tvTicketName);
                            TextView tvOriginPrice = (TextView) view.findViewById(R.id.tvOriginPrice);
                            TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);

                            final ClickNumberPickerView numberPicker = (ClickNumberPickerView) view.findViewById(R.id.numberPicker);
                            numberPicker.setClickNumberPickerListener(new ClickNumberPickerListener() {
                                @Override
                                public void onValueChange(float previousValue, float currentValue, PickerClickType pickerClickType) {
                                    // The float picker value is truncated to int; for example 2.0
                                    // stores 2.
                                    ticketPriceIntegerMap.put(ticket, (int) currentValue);
                                    updateTotalPrice();
                                }
                            });


                            tvTicketName.setText(ticket.getLocaleName());

                            // The original price shows only when the session's regularPrice is
                            // strictly greater than this ticket's priceInCents; otherwise it and
                            // middleLineView are both hidden.
                            if (dataSource.filmSession.regularPrice > ticket.priceInCents) {
                                tvOriginPrice.setText(Utils.getDisplayString(dataSource.filmSession.regularPrice));
                            } else {
                                tvOriginPrice.setVisibility(View.GONE);
                                view.findViewById(R.id.middleLineView).setVisibility(View.GONE);
                            }

                            tvPrice.setText(ticket.getPriceInString());

                            scrollViewContentView.addView(view);

                        }
                    }
                }

                @Override
                public void onFailure(Call<TicketPriceResponse> call, @NonNull Throwable t) {
                    mainActivity.dismissLoading();
                    // Rows from any earlier load stay in place on failure.
                    mainActivity.showMessageDialog(t.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Sums the whole map on each call instead of adjusting by the change, so the total stays right
     * after any sequence of picker moves.
     */
    @SuppressLint("DefaultLocale")
    public void updateTotalPrice() {
        double newPrice = 0;
        for (Map.Entry<TicketPrice, Integer> entry : ticketPriceIntegerMap.entrySet()) {
            TicketPrice ticketPrice = entry.getKey();
            Integer quantity = entry.getValue();

            // Cents times quantity, scaled by 0.01 to dollars: 1250 cents with quantity 2 gives
            // 2500 cents, which adds 25.0.
            newPrice += ticketPrice.priceInCents * quantity * .01;
        }

        // Shows one decimal place, so a total of 12.34 is displayed as $12.3.
        totalPriceTextView.setText(String.format("$%.1f", newPrice));
    }
}
