/*
 * Runs a film-ticket purchase as a five-step wizard: ticket types, seats, order summary, payment
 * details, then payment processing. Each page is a fragment placed in one container by
 * changeToPage, and the shared Next button and back key move between pages according to the
 * current TicketingPage. Each step posts to the server through APIServer and keeps the returned
 * OrderTicket, which later steps read for the session id, seats and totals. When processing
 * reports success or failure, the activity opens the confirmation screen or shows an error dialog
 * and closes.
 */
package com.zalvevo.ticketing;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvevo.BaseActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.helper.creditcard.Luhn;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Booking;
import com.zalvevo.server.object.OrderTicket;
import com.zalvevo.server.object.Seat;
import com.zalvevo.server.object.Session;
import com.zalvevo.server.object.TicketPrice;
import com.zalvevo.server.object.TransactionFail;
import com.zalvevo.server.response.CancelOrderResponse;
import com.zalvevo.server.response.OrderTicketResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.xyz.step.FlowViewHorizontal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Moves forward through the Next button in onClick and backward through onBackPressed. Both use
 * ticketingPage to decide the action, so changeToPage must have run before Next can do anything
 * useful.
 */
public class TicketingActivity extends BaseActivity implements View.OnClickListener, PaymentProcessFragment.OnPaymentProcessListener {
    TextView tvStep, tvName, tvDate, tvCinema, tvHouse;
    private FlowViewHorizontal stepView;
    private TicketTypeSelectionFragment ticketTypeSelectFragment;
    private TicketSeatSelectionFragment seatSelectFragment;
    private PaymentInfoFragment paymentInfoFragment;
    /**
     * Holds the page currently shown. It stays null when the session extra is empty, and
     * onBackPressed checks for that case.
     */
    private TicketingPage ticketingPage;
    /**
     * Parsed from the JSON session extra in onCreateUI. It supplies the cinema id, session id and
     * the titles shown in the header and summary.
     */
    protected Session filmSession;
    /**
     * Taken from the intent and may be empty. In that case addTickets creates a fresh id for the
     * first request, and later requests use the id stored in orderTicket.
     */
    protected String userSessionId;
    /*
     * resume order data
     * */
    protected int selectedTicketNum;
    /**
     * Replaced by each successful addTickets or setSelectedSeat response. It is also the order
     * cancelled when the user backs out or an unexpected error occurs.
     */
    protected OrderTicket orderTicket;
    /**
     * Set from the addTickets response. Later it is sent as cardType in the card-prefix check and
     * as binType in the payment body.
     */
    String productCodeForVoucher;


    @Override
    public void onPaymentProcessSuccess(Booking booking) {
        // The booking and the order go across as JSON strings, so the confirmation screen has to
        // parse them back with Gson.
        Bundle bundle = new Bundle();
        bundle.putString(Constant.BOOKING_ITEM, new Gson().toJson(booking));
        bundle.putString(Constant.ORDER_TICKET, new Gson().toJson(orderTicket));
        Utils.presentActivity(this, TicketingConfirmationActivity.class, bundle);
    }

    @Override
    public void onPaymemtProcessFail(TransactionFail fail) {
        handlePaymentFail(fail);
    }

    /**
     * Declaration order matters: changeToPage derives the step number from ordinal() and the step
     * count from values().length. Reordering or adding a constant changes both.
     */
    enum TicketingPage {
        TicketTypeSelection,
        SeatSelection,
        TicketSummary,
        PaymentInfo,
        PaymentProcess,
    }

    @Override
    public int getLayoutId() {
        return R.layout.ticketing_activity;
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {
        displayBackButton();
        tvStep = (TextView) findViewById(R.id.tvStep);
        stepView = (FlowViewHorizontal) findViewById(R.id.step_view);
        String sessionJson = getIntent().getStringExtra(Constant.SESSION_ITEM);
        // An empty session extra leaves the views unset and shows no page. Everything below runs
        // only when session data is present.
        if (!sessionJson.isEmpty()) {
            filmSession = new Gson().fromJson(sessionJson, Session.class);
            userSessionId = getIntent().getStringExtra(Constant.USERSESSION_ID);
            tvName = (TextView) findViewById(R.id.tvName);
            tvDate = (TextView) findViewById(R.id.tvDate);
            tvCinema = (TextView) findViewById(R.id.tvCinema);
            tvHouse = (TextView) findViewById(R.id.tvHouse);
            findViewById(R.id.btnNext).setOnClickListener(this);
            tvName.setText(String.format("%s (%s)", filmSession.getLocaleTitle(), filmSession.getLocaleMovieFormat()));
            tvDate.setText(filmSession.getFullShowtime());
            tvCinema.setText(filmSession.getLocaleCinemaName());
            tvHouse.setText(filmSession.getLocaleScreenName());
            // Every visit starts at the ticket-type step.
            changeToPage(TicketingPage.TicketTypeSelection);
        }
    }

    @Override
    public void onBackPressed() {
        // With no page shown (an empty session extra), back simply closes the screen.
        if (this.ticketingPage == null) {
            super.onBackPressed();
            return;
        }
        // PaymentProcess has no case here, so the back key does nothing while a payment is being
        // processed.
        switch (this.ticketingPage) {
            case TicketTypeSelection:
                // Asks for confirmation before leaving the first step. The screen closes only
                // after the cancel call answers, whether it succeeds or fails, so the order is
                // released first when possible.
                showMessageDialog(Utils.LocaleString("tkt_cancel_order_reminder"), null, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (orderTicket != null) {
                            APIServer.getServerInterface().cancelOrder(orderTicket.Order.UserSessionId).enqueue(new retrofit2.Callback<CancelOrderResponse>() {
                                @Override
                                public void onResponse(Call<CancelOrderResponse> call, Response<CancelOrderResponse> response) {
                                    // Calling TicketingActivity.super bypasses this override,
                                    // which avoids going back into the page switch.
                                    TicketingActivity.super.onBackPressed();
                                }

                                @Override
                                public void onFailure(Call<CancelOrderResponse> call, Throwable t) {
                                    TicketingActivity.super.onBackPressed();
                                }

                            });
                        } else {
                            TicketingActivity.super.onBackPressed();
                        }
                    }
                });
                break;
            // The later steps only move back one page without calling the server. Already reserved
            // tickets and seats stay in orderTicket.
            case SeatSelection:
                changeToPage(TicketingPage.TicketTypeSelection);
                break;
            case TicketSummary:
                changeToPage(TicketingPage.SeatSelection);
                break;
            case PaymentInfo:
                changeToPage(TicketingPage.TicketSummary);
                break;
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        if (view.getId() == R.id.btnNext) {
            // For the first two steps Next starts a server call, and the page changes only when
            // that call succeeds. Summary moves forward directly, and PaymentInfo validates input
            // first.
            switch (ticketingPage) {
                case TicketTypeSelection:
                    addTickets();
                    break;
                case SeatSelection:
                    // The seat fragment is asked to confirm its selection. Nothing here calls
                    // setSelectedSeat directly.
                    seatSelectFragment.confirmSeats();
                    break;
                case TicketSummary:
                    changeToPage(TicketingPage.PaymentInfo);
                    break;
                case PaymentInfo:
                    processPayment();
                    break;
            }
        }
    }


    /**
     * Sets the current page, updates the step label and progress bar, and swaps in the matching
     * fragment. The branches for the later pages read orderTicket and paymentInfoFragment, so
     * those pages require the earlier steps to have finished successfully.
     */
    private void changeToPage(@NonNull TicketingPage ticketingPage) {
        this.ticketingPage = ticketingPage;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Steps are numbered from one, so SeatSelection with ordinal 1 shows step 2 of 5.
        int index = ticketingPage.ordinal() + 1;
        String step = String.format(Utils.LocaleString("tkt_step"), index);
        tvStep.setText(step);
        stepView.setProgress(index, TicketingPage.values().length, null, null);
        switch (ticketingPage) {
            case TicketTypeSelection:
                setTitle(Utils.LocaleString("tkt_select_ticket_type"));
                // The type, seat and payment-info fragments are created once and reused. Going
                // back therefore shows the same instances again.
                if (ticketTypeSelectFragment == null) {
                    ticketTypeSelectFragment = new TicketTypeSelectionFragment();
                }
                fragmentTransaction.replace(R.id.containerView, ticketTypeSelectFragment);
                findViewById(R.id.infoContainerView).setVisibility(View.VISIBLE);
                // Members and non-members report different screen names. Only members send their
                // vistaMemberId with the event.
                if (APIServer.getMember() != null) {
                    Utils.sendGAScreen("pg_Purchase_Mem_TicketType");
                    Utils.sendGAEvent("Ticketing","Movie_MLogin", APIServer.getMember().vistaMemberId);
                } else {
                    Utils.sendGAScreen("pg_Purchase_NonMem_TicketType");
                    Utils.sendGAEvent("Ticketing","Movie_NMLogin", "");
                }
                break;
            case SeatSelection:
                setTitle(Utils.LocaleString("tkt_select_seat"));
                if (seatSelectFragment == null) {
                    seatSelectFragment = new TicketSeatSelectionFragment();
                }
                fragmentTransaction.replace(R.id.containerView, seatSelectFragment);
                findViewById(R.id.infoContainerView).setVisibility(View.VISIBLE);
                if (APIServer.getMember() != null) {
                    Utils.sendGAScreen("pg_Purchase_Mem_SeatPlan");
                } else {
                    Utils.sendGAScreen("pg_Purchase_NonMem_SeatPlan");
                }
                break;
            case TicketSummary:
                setTitle(Utils.LocaleString("tkt_order_preview"));
                // These values come from the latest orderTicket, which setSelectedSeat has just
                // replaced before moving to this page.
                String seat = orderTicket.Order.getSeats();
                String ticketType = orderTicket.Order.getTicketTypes();
                String serviceCharge = orderTicket.Order.getBookingFee();
                String total = orderTicket.Order.getTotal();
                String title = String.format("%s (%s)", filmSession.getLocaleTitle(), filmSession.getLocaleMovieFormat());
                // Built fresh on every visit, unlike the other pages, so it always reflects the
                // current order.
                TicketSummaryFragment summaryFragment = TicketSummaryFragment.newInstance(title, filmSession.getLocaleScreenName(), filmSession.getLocaleCinemaName(), filmSession.getFullShowtime(), seat, ticketType, serviceCharge, total, null, null);
                fragmentTransaction.replace(R.id.containerView, summaryFragment);
                // The session info header is hidden from the summary page onward and shown again
                // when going back to the type or seat pages.
                findViewById(R.id.infoContainerView).setVisibility(View.GONE);
                if (APIServer.getMember() != null) {
                    Utils.sendGAScreen("pg_Purchase_Mem_Preview");
                } else {
                    Utils.sendGAScreen("pg_Purchase_NonMem_Preview");
                }
                break;
            case PaymentInfo:
                setTitle(Utils.LocaleString("tkt_payment_info"));
                if (paymentInfoFragment == null) {
                    paymentInfoFragment = new PaymentInfoFragment();
                }
                fragmentTransaction.replace(R.id.containerView, paymentInfoFragment);
                findViewById(R.id.infoContainerView).setVisibility(View.GONE);
                if(APIServer.getMember() != null){
                    Utils.sendGAScreen("pg_Purchase_Mem_CreditCard");
                }else{
                    Utils.sendGAScreen("pg_Purchase_NonMem_CreditCard");
                }
                break;
            case PaymentProcess:
                setTitle(Utils.LocaleString("tkt_payment_process"));
                PaymentProcessFragment processFragment = new PaymentProcessFragment();
                // The card, expiry and contact fields are read from paymentInfoFragment before the
                // transaction below replaces it. processPayment has already validated them.
                String card1 = paymentInfoFragment.edtCard1.getText().toString();
                String card2 = paymentInfoFragment.edtCard2.getText().toString();
                String card3 = paymentInfoFragment.edtCard3.getText().toString();
                String card4 = paymentInfoFragment.edtCard4.getText().toString();
                String cvv = paymentInfoFragment.edtCVV.getText().toString();
                String month = paymentInfoFragment.edtMonth.getText().toString();
                String year = paymentInfoFragment.edtYear.getText().toString();
                String email = paymentInfoFragment.edtEmail.getText().toString();
                String phone = paymentInfoFragment.edtPhone.getText().toString();
                String orderSessionId = orderTicket.Order.UserSessionId;
                // The total is sent as whole cents, for example 15000 for an order whose
                // TotalValueCents is 15000.
                String amountInCents = String.valueOf(orderTicket.Order.TotalValueCents);
                String creditCard = card1 + card2 + card3 + card4;
                Bundle bundle = new Bundle();
                // Expiry is year followed by month, so year "25" and month "12" give "2512".
                // binType carries the productCodeForVoucher returned by addTickets, and payBy is
                // always "VISA". The typed contact and e-mail are URL-encoded, as they may hold
                // "+", "&" or "@".
                String body = String.format("userSessionId=%s&amountInCents=%s&payBy=%s&cardNumber=%s&expiry=%s&cvv=%s&contact=%s&email=%s&binType=%s",
                        orderSessionId, amountInCents, "VISA", creditCard, year + month, cvv, Uri.encode(phone), Uri.encode(email), productCodeForVoucher);
                // PaymentProcessFragment receives the finished form body as an argument and works
                // with it from there.
                bundle.putString(Constant.PAYMENT_BODY_STRING, body);
                processFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.containerView, processFragment);
                // The keyboard from the payment form is hidden before the processing page appears.
                hideKeyboard();
                findViewById(R.id.infoContainerView).setVisibility(View.GONE);
                // Next is hidden during processing. From this point only the
                // PaymentProcessFragment callbacks move the flow on.
                findViewById(R.id.btnNext).setVisibility(View.INVISIBLE);
                if(APIServer.getMember() != null){
                    Utils.sendGAScreen("pg_Purchase_Mem_VerifyProcess");
                }else{
                    Utils.sendGAScreen("pg_Purchase_NonMem_VerifyProcess");
                }
                break;
        }
        // Allows the commit even after the activity's state has been saved, as can happen when a
        // network callback arrives late. The cost is that the page change may be lost if the state
        // is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Tries to cancel any open order without waiting for the result and closes the screen straight
     * away. This differs from the back dialog, which waits for the cancel call to answer.
     */
    private void showUnexpectedError() {
        showMessageDialog(Utils.LocaleString("dlg_unexpected_error"), null, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (orderTicket != null) {
                    APIServer.getServerInterface().cancelOrder(orderTicket.Order.UserSessionId).enqueue(new retrofit2.Callback<CancelOrderResponse>() {
                        @Override
                        public void onResponse(Call<CancelOrderResponse> call, Response<CancelOrderResponse> response) {

                        }

                        @Override
                        public void onFailure(Call<CancelOrderResponse> call, Throwable t) {

                        }

                    });
                }
                TicketingActivity.super.onBackPressed();
            }
        });
    }

    /**
     * Shows the general failure message unless fail is non-null and carries
     * VISTA_UPDATE_PAYMENT_FAILED, which gets its own message. Either way, confirming the dialog
     * closes the screen.
     */
    private void handlePaymentFail(TransactionFail fail) {
        String errorMsg = Utils.LocaleString("dlg_tran_fail_1000001");
        if (fail != null && fail.errorCode == TransactionFail.VISTA_UPDATE_PAYMENT_FAILED) {
            errorMsg = Utils.LocaleString("dlg_tran_fail_1000002");
        }
        showMessageDialog(null, errorMsg, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TicketingActivity.super.onBackPressed();
            }
        });
    }

    /**
     * ticket type select page
     */
    private void addTickets() {
        // Builds one JSON entry for each ticket price with a positive quantity. Optional fields
        // such as loyalty ids, voucher product code and area code are added only when they are
        // non-empty.
        ArrayList<JsonObject> ticketTypes = new ArrayList<>();
        selectedTicketNum = 0;
        ArrayList<String> productCodeForVoucherArr = new ArrayList<>();
        ArrayList<String> areaCategoryCodeArr = new ArrayList<>();
        // Reads the quantities the user chose from the type fragment's price-to-count map.
        Iterator<Map.Entry<TicketPrice, Integer>> iterator = ticketTypeSelectFragment.ticketPriceIntegerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TicketPrice, Integer> entry = iterator.next();
            TicketPrice ticketPrice = entry.getKey();
            int qty = entry.getValue();
            if (qty > 0) {
                selectedTicketNum += qty;
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("TicketTypeCode", ticketPrice.ticketTypeCode);
                jsonObject.addProperty("Qty", qty);
                jsonObject.addProperty("PriceInCents", ticketPrice.priceInCents);
                if (!TextUtils.isEmpty(ticketPrice.loyaltyRecognitionId)) {
                    jsonObject.addProperty("LoyaltyRecognitionId", ticketPrice.loyaltyRecognitionId);
                }
                if (!TextUtils.isEmpty(ticketPrice.productCodeForVoucher)) {
                    jsonObject.addProperty("productCodeForVoucher", ticketPrice.productCodeForVoucher);
                    // Collects distinct voucher product codes and area codes so the checks below
                    // can reject mixed selections.
                    if (!productCodeForVoucherArr.contains(ticketPrice.productCodeForVoucher))
                        productCodeForVoucherArr.add(ticketPrice.productCodeForVoucher);
                }
                if (!TextUtils.isEmpty(ticketPrice.loyaltyRecognitionSequence)) {
                    jsonObject.addProperty("LoyaltyRecognitionSequence", ticketPrice.loyaltyRecognitionSequence);
                }
                if (!TextUtils.isEmpty(ticketPrice.areaCategoryCode)) {
                    jsonObject.addProperty("areaCategoryCode", ticketPrice.areaCategoryCode);
                    if (!areaCategoryCodeArr.contains(ticketPrice.areaCategoryCode))
                        areaCategoryCodeArr.add(ticketPrice.areaCategoryCode);
                }
                ticketTypes.add(jsonObject);
            }
        }
        // The checks run in order and only the first failing one is reported. For example,
        // quantities of 4 and 6 pass the first check, then their total of 10 exceeds 9 and shows
        // the maximum-seat message.
        if (ticketTypes.size() == 0) {
            showMessageDialog(Utils.LocaleString("tkt_dlg_please_select_ticket"));
        } else if (selectedTicketNum > 9) {
            showMessageDialog(Utils.LocaleString("tkt_dlg_max_seat"));
        } else if (productCodeForVoucherArr.size() > 1) {
            showMessageDialog(Utils.LocaleString("tkt_dlg_multiple_product_code"));
        } else if (areaCategoryCodeArr.size() > 1) {
            showMessageDialog(Utils.LocaleString("tkt_dlg_multiple_type"));
        } else {
            String sessionId = userSessionId;
            if (TextUtils.isEmpty(userSessionId)) {
                // With no id from the intent, a random UUID without hyphens is used, which gives
                // 32 hex characters.
                sessionId = UUID.randomUUID().toString().replace("-", "");
            }
            Map<String, Object> params = new HashMap<>();
            params.put("userSessionId", sessionId);
            params.put("cinemaId", filmSession.siteId);
            params.put("sessionId", filmSession.sessionId);
            params.put("ticketTypes", ticketTypes);
            // The request goes out only when showLoading returns true; otherwise nothing is sent.
            if (showLoading()) {
                APIServer.getServerInterface().addTickets(params).enqueue(new retrofit2.Callback<OrderTicketResponse>() {
                    @Override
                    public void onResponse(Call<OrderTicketResponse> call, @NonNull Response<OrderTicketResponse> response) {
                        dismissLoading();
                        if (response.isSuccessful()) {
                            // A successful response without results is treated like a server
                            // error, which cancels the order and closes the screen.
                            if (response.body().results != null) {
                                orderTicket = response.body().results;
                                // The voucher product code comes from the response rather than
                                // from the local selection, and later card checks use this value.
                                productCodeForVoucher = response.body().productCodeForVoucher;
                                changeToPage(TicketingPage.SeatSelection);
                            } else {
                                // empty response
                                showUnexpectedError();
                            }
                        } else {
                            showUnexpectedError();
                        }
                    }

                    @Override
                    public void onFailure(Call<OrderTicketResponse> call, @NonNull Throwable t) {
                        dismissLoading();
                        // A network failure here only shows the throwable's message and stays on
                        // the page, so the user can try again.
                        showMessageDialog(t.getLocalizedMessage());
                    }
                });
            }
        }
    }


    /**
     * seat select page
     */
    public void setSelectedSeat() {
        ArrayList<JsonObject> selectedSeats = new ArrayList<>();
        // Uses the first '|'-separated field of AreaSummaryData, so "A|B|C" gives "A". The pipe is
        // put in brackets because a bare | is the regex alternation operator.
        String areaCategoryCode = orderTicket.AreaSummaryData.split("[|]")[0];
        for (Seat seat : seatSelectFragment.selectedSeats) {
            JsonObject seatJson = new JsonObject();
            // Every seat is sent with the same area category code, matching the single area that
            // addTickets allows.
            seatJson.addProperty("AreaCategoryCode", areaCategoryCode);
            seatJson.addProperty("AreaNumber", seat.AreaNumber);
            seatJson.addProperty("ColumnIndex", seat.ColumnIndex);
            seatJson.addProperty("RowIndex", seat.RowIndex);
            selectedSeats.add(seatJson);
        }
        if (selectedSeats.size() == 0) {
            showMessageDialog(Utils.LocaleString("tkt_dlg_please_pick_seat"));
        } else {
            Map<String, Object> params = new HashMap<>();
            // This call uses the session id from the order returned by addTickets, not the field
            // userSessionId.
            params.put("userSessionId", orderTicket.Order.UserSessionId);
            params.put("cinemaId", filmSession.siteId);
            params.put("sessionId", filmSession.sessionId);
            params.put("selectedSeats", selectedSeats);

            if (showLoading()) {
                APIServer.getServerInterface().setSelectedSeat(params).enqueue(new retrofit2.Callback<OrderTicketResponse>() {
                    @Override
                    public void onResponse(Call<OrderTicketResponse> call, @NonNull Response<OrderTicketResponse> response) {
                        dismissLoading();
                        if (response.isSuccessful()) {
                            if (response.body().results != null) {
                                orderTicket = response.body().results;
                                changeToPage(TicketingPage.TicketSummary);
                            } else {
                                // empty response
                                showUnexpectedError();
                            }
                        } else {
                            showUnexpectedError();
                        }
                    }

                    @Override
                    public void onFailure(Call<OrderTicketResponse> call, Throwable t) {
                        dismissLoading();
                        // Unlike addTickets, a network failure here goes through
                        // showUnexpectedError, which cancels the order and closes the screen.
                        showUnexpectedError();
                    }
                });
            }
        }
    }


    /**
     * payment info page
     */
    private void processPayment() {
        // The card number is four separate fields joined without separators.
        String card1 = paymentInfoFragment.edtCard1.getText().toString();
        String card2 = paymentInfoFragment.edtCard2.getText().toString();
        String card3 = paymentInfoFragment.edtCard3.getText().toString();
        String card4 = paymentInfoFragment.edtCard4.getText().toString();
        String cvv = paymentInfoFragment.edtCVV.getText().toString();
        String month = paymentInfoFragment.edtMonth.getText().toString();
        String year = paymentInfoFragment.edtYear.getText().toString();
        String email = paymentInfoFragment.edtEmail.getText().toString();
        String phone = paymentInfoFragment.edtPhone.getText().toString();
        String creditCard = card1 + card2 + card3 + card4;

        // Fields are checked in order and only the first problem is reported. The card number must
        // pass Luhn, month, year and CVV must be non-empty, and the e-mail must pass
        // Utils.isValidEmail.
        if (!new Luhn().isValid(creditCard)) {
            showMessageDialog(Utils.LocaleString("dlg_please_input"), Utils.LocaleString("tkt_credit_card"));
        } else if (TextUtils.isEmpty(month)) {
            showMessageDialog(Utils.LocaleString("dlg_please_input"), Utils.LocaleString("tkt_valid_date"));
        } else if (TextUtils.isEmpty(year)) {
            showMessageDialog(Utils.LocaleString("dlg_please_input"), Utils.LocaleString("tkt_valid_date"));
        } else if (TextUtils.isEmpty(cvv)) {
            showMessageDialog(Utils.LocaleString("dlg_please_input"), Utils.LocaleString("tkt_cvv"));
        } else if (!Utils.isValidEmail(email)) {
            showMessageDialog(Utils.LocaleString("dlg_please_input"), Utils.LocaleString("tkt_contact_email"));
        } else if (phone.length() < 8 || !PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
            showMessageDialog(Utils.LocaleString("dlg_please_input"), Utils.LocaleString("tkt_contact_number"));
        } else {
            // The user must confirm payment before anything is sent.
            showMessageDialog(Utils.LocaleString("tkt_confirm_pay_reminder"), null, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (showLoading()) {
                        Map<String, Object> params = new HashMap<>();
                        // The first two card fields are sent as the prefix. With four-digit
                        // groups, "4111" and "1111" give "41111111".
                        params.put("cardPrefix", card1 + card2);
                        params.put("cardType", productCodeForVoucher);
                        APIServer.getServerInterface().checkCardBin(params).enqueue(new retrofit2.Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                dismissLoading();
                                if (response.isSuccessful()) {
                                    // Any successful status moves to processing without reading
                                    // the body. Any other status, or a network failure, shows the
                                    // invalid-card message and stays on the payment form.
                                    changeToPage(TicketingPage.PaymentProcess);
                                } else {
                                    showMessageDialog(Utils.LocaleString("dlg_invalid_card_bin"));
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                dismissLoading();
                                showMessageDialog(Utils.LocaleString("dlg_invalid_card_bin"));
                            }
                        });
                    }
                }
            });
        }
    }
}
