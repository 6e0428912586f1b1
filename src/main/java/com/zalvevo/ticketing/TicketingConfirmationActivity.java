/*
 * Shows the summary of a completed ticket purchase. The previous screen passes two JSON strings as
 * intent extras, a booking and an order ticket. Gson turns them into a Booking and an OrderTicket,
 * whose fields fill the text views. Analytics get a member or non-member completion screen and
 * event. Pressing back asks for confirmation and then returns to MainActivity instead of stepping
 * back through the purchase screens.
 */
package com.zalvevo.ticketing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvevo.BaseActivity;
import com.zalvevo.MainActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Booking;
import com.zalvevo.server.object.Order;
import com.zalvevo.server.object.OrderConcession;
import com.zalvevo.server.object.OrderTicket;
import com.google.gson.Gson;

import java.util.ArrayList;

public class TicketingConfirmationActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.ticketing_confirmation_activity;
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish this screen; the listener passed to showMessageDialog is
        // what leaves it.
        showMessageDialog(Utils.LocaleString("dlg_back_to_main"), null, true, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP finishes every activity above an existing MainActivity, this one
                // included, so the earlier purchase screens cannot be reached again with back.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {

        displayBackButton();

        setTitle(Utils.LocaleString("tkt_title"));


        // The member branch labels its event with the member's vistaMemberId, while the non-member
        // event gets an empty label.
        if (APIServer.getMember() != null) {
            Utils.sendGAScreen("pg_Purchase_Mem_Success");
            Utils.sendGAEvent("Ticketing", "Movie_MComplete", APIServer.getMember().vistaMemberId);
        } else {
            Utils.sendGAScreen("pg_Purchase_NonMem_Success");
            Utils.sendGAEvent("Ticketing", "Movie_NMComplete", "");
        }

        // Both extras must be present and hold JSON for these classes, because later lines read
        // from the parsed objects directly.
        String bItem = getIntent().getStringExtra(Constant.BOOKING_ITEM);
        String oTicket = getIntent().getStringExtra(Constant.ORDER_TICKET);

        Booking booking = new Gson().fromJson(bItem, Booking.class);
        OrderTicket orderTicket = new Gson().fromJson(oTicket, OrderTicket.class);

        TextView tvTransNumber = (TextView) findViewById(R.id.tvTransNumber);
        TextView tvMovie = (TextView) findViewById(R.id.tvMovie);
        TextView tvCinema = (TextView) findViewById(R.id.tvCinema);
        TextView tvDate = (TextView) findViewById(R.id.tvDate);
        TextView tvSeats = (TextView) findViewById(R.id.tvSeats);
        TextView tvTicketPrice = (TextView) findViewById(R.id.tvTicketPrice);
        TextView tvTicketType = (TextView) findViewById(R.id.tvTicketType);
        TextView tvConPrice = (TextView) findViewById(R.id.tvConPrice);
        TextView tvConType = (TextView) findViewById(R.id.tvConType);
        TextView tvServiceCharge = (TextView) findViewById(R.id.tvServiceCharge);
        TextView tvTotal = (TextView) findViewById(R.id.tvTotal);

        // Every field, the booking ones included, is filled only when the order object is present;
        // otherwise the layout's default texts stay.
        Order order = orderTicket.Order;
        if (order != null) {
            tvTransNumber.setText(booking.BookingId);
            tvCinema.setText(booking.getLocaleCinemaName());

            // Movie, showtime, seats and ticket rows are filled only when the order has at least
            // one session, so a concession-only order leaves them at their defaults.
            if (order.Sessions != null && order.Sessions.size() > 0) {
                tvMovie.setText(booking.getLocaleMovieName());
                tvDate.setText(booking.getFullShowtime());
                tvSeats.setText(order.getSeats());
                tvTicketType.setText(order.getTicketTypes());
                tvTicketPrice.setText(order.getTicketPrice());
            }

            if (order.Concessions != null && order.Concessions.size() > 0) {

                ArrayList<String> concessionTypes = new ArrayList<>();

                int concessionTotal = 0;

                for (OrderConcession orderConcession : order.Concessions) {

                    // The price and name come from Utils lookups by head office item code, not
                    // from the order itself. For example, a price of 40 and a quantity of 2 give
                    // the line "Name(40)x2" and add 80 to concessionTotal.
                    int conPrice = Utils.getConcessionPrice(orderConcession.HeadOfficeItemCode);
                    String conName = Utils.getConcessionName(orderConcession.HeadOfficeItemCode);
                    concessionTotal += orderConcession.Quantity *conPrice;

                    String type = conName + "(" + conPrice + ")" + "x" + orderConcession.Quantity;

                    concessionTypes.add(type);
                }

                // Each concession is joined with newlines so it shows on its own line in one view.
                String concessionType = TextUtils.join("\n", concessionTypes);
                String concessionPrice = Utils.getDisplayString(concessionTotal);

                tvConType.setText(concessionType);
                tvConPrice.setText(concessionPrice);

            } else {

                // Both concession rows are hidden when the order has no concessions, rather than
                // showing empty values.
                findViewById(R.id.conPriceContainer).setVisibility(View.GONE);
                findViewById(R.id.conTypeContainer).setVisibility(View.GONE);
            }

            // The booking fee and total are formatted by Order itself, not summed from the ticket
            // and concession figures above.
            tvServiceCharge.setText(order.getBookingFee());
            tvTotal.setText(order.getTotal());
        }
    }
}
