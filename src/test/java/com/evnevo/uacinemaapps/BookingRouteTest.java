/*
 * Drives two whole bookings under Robolectric against CityLineStub, one by a member from the movie
 * grid and one by a non-member from the cinema list who pays on a web page. The helpers chain
 * screens as a user would: each screen is paused and stopped, and the next is built from the
 * intent it started (Steps.next), so every step depends on the one before it having fired its
 * intent. Each test ends by checking the last order the stub recorded against the confirmation
 * dialog.
 */
package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Pattern;

import stub.app.AppHost;
import stub.legacy.CityLineStub;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The booking from the start: LoadingActivity, a movie or a cinema, a show time, the show
 * detail, a login, seats, ticket types and payment, to the confirmation number.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingRouteTest {

    /**
     * Accepts hours 06 to 29, so "14:00" matches and "00:30" does not; the first alternative keeps
     * out shows from midnight to 05:59.
     */
    private static final Pattern DAYTIME = Pattern.compile("(0[6-9]|1\\d|2\\d):\\d\\d");

    /** The tab screen that the start leads to, paused as the next screen covers it. */
    private static ActivityController<MainActivity> main() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Steps.next(loading)).setup();
        GridView movies = main.get().findViewById(R.id.MainList);
        // The grid counts as ready once it has five children, with a bound of 60.
        AppHost.idleUntil(() -> movies.getChildCount() == 5, 60);
        return main;
    }

    /** Picks tomorrow in the date list of a movie or cinema screen, then a show time after 06:00. */
    private static ShowDetailActivity showTime(ActivityController<? extends _AbstractTabActivity> screen) {
        _AbstractTabActivity activity = screen.get();
        // Index 1 needs at least two dates, so the wait is for a count above one before selecting.
        AppHost.idleUntil(() -> ((Gallery) activity.findViewById(R.id.galleryDateList)).getCount() > 1, 60);
        ((Gallery) activity.findViewById(R.id.galleryDateList)).setSelection(1);
        // Waits for the schedule to render a show time in range, then clicks that same view.
        AppHost.idleUntil(() -> Steps.find(activity.getWindow().getDecorView(), R.id.textTiming1, DAYTIME) != null, 60);
        Steps.find(activity.getWindow().getDecorView(), R.id.textTiming1, DAYTIME).performClick();
        // The schedule screen is paused and stopped before the detail screen starts, the order a
        // real screen change takes.
        screen.pause().stop();
        return Steps.start(ShowDetailActivity.class, Steps.next(activity));
    }

    /** Chooses two seats at the first ticket type, taking a card holder's offer, up to the confirm dialog. */
    private static SelectTicketTypeActivity confirm(SelectSeatActivity seats) {
        Steps.tapRun(seats, 2);
        seats.findViewById(R.id.btnConfirm).performClick();
        SelectTicketTypeActivity tickets = Steps.start(SelectTicketTypeActivity.class, Steps.next(seats));
        // Only a non-member login brings up the card holder's special offer dialog, which must be
        // accepted before ticket types load.
        if (Steps.rat().getCurrentTransaction().isNonMemberLogin()) Steps.dialog(SelectTicketTypeActivity.SpecialOfferDialog.class).findViewById(R.id.confirm).performClick();
        AppHost.idleUntil(() -> ((LinearLayout) tickets.findViewById(R.id.ticketType)).getChildCount() > 0, 60);
        // Leaves the confirm-transaction dialog open for the caller to check or confirm.
        tickets.findViewById(R.id.btnConfirm).performClick();
        return tickets;
    }

    @Test
    public void aMemberBooksAMovieShowFromTheStart() {
        CityLineStub stub = LegacyHost.start();
        // Registers the device for member 10001 before any screen starts.
        stub.registerDevice("10001", Steps.rat().getDeviceId());
        ActivityController<MainActivity> main = main();
        GridView movies = main.get().findViewById(R.id.MainList);
        // Index 3 is the fourth movie in the grid; its name is checked on the detail screen below.
        movies.performItemClick(movies.getChildAt(3), 3, 3);
        main.pause().stop();
        ShowDetailActivity detail = showTime(Robolectric.buildActivity(MovieDetailActivity.class, Steps.next(main.get())).setup());
        Steps.seatPlan(detail);
        assertEquals("紙龍", Steps.text(detail, R.id.textMovieName));

        detail.findViewById(R.id.login).performClick();
        Dialog login = Steps.dialog(ShowDetailActivity.LoginDialog.class);
        ((EditText) login.findViewById(R.id.membername)).setText("10001");
        login.findViewById(R.id.confirm).performClick();
        confirm(Steps.start(SelectSeatActivity.class, Steps.next(detail)));
        Steps.dialog(SelectTicketTypeActivity.ConfirmTransactionDialog.class).findViewById(R.id.btnTransactionConfirm).performClick();
        Dialog done = Steps.dialog(SelectTicketTypeActivity.FinishTransactionDialog.class);

        // The last order in stub.orders() is the one this booking made; its two seats match the
        // run tapped in confirm.
        CityLineStub.Order order = stub.orders().get(stub.orders().size() - 1);
        assertEquals(order.confirmationNo, Steps.text(done, R.id.transactionConfirmationId));
        assertEquals("10001", order.buyer);
        assertEquals(2, order.seats.size());
        // The member's name stays in settings under USERNAME after booking.
        assertEquals("10001", Steps.rat().getSetting().getString("USERNAME", null));
    }

    @Test
    public void aNonMemberBooksAtACinemaFromTheStartAndPaysOnThePaymentPage() throws Exception {
        CityLineStub stub = LegacyHost.start();
        ActivityController<MainActivity> main = main();
        main.get().findViewById(R.id.tabCinema).performClick();
        main.pause().stop();
        ActivityController<CinemaListActivity> list = Robolectric.buildActivity(CinemaListActivity.class, Steps.next(main.get())).setup();
        ListView cinemas = list.get().findViewById(R.id.cinemalist);
        AppHost.idleUntil(() -> cinemas.getChildCount() > 0, 60);
        cinemas.performItemClick(cinemas.getChildAt(0), 0, 0);
        list.pause().stop();
        ShowDetailActivity detail = showTime(Robolectric.buildActivity(CinemaActivity.class, Steps.next(list.get())).setup());
        Steps.seatPlan(detail);

        detail.findViewById(R.id.nonmemberlogin).performClick();
        Dialog login = Steps.dialog(ShowDetailActivity.NonMemberLoginDialog.class);
        ((EditText) login.findViewById(R.id.creditcard6digit)).setText("451234");
        login.findViewById(R.id.confirm).performClick();
        SelectTicketTypeActivity tickets = confirm(Steps.start(SelectSeatActivity.class, Steps.next(detail)));
        Dialog offer = Steps.dialog(SelectTicketTypeActivity.ConfirmTransactionDialog.class);
        assertEquals(detail.getString(R.string.bea_special_offer_charge), Steps.text(offer, R.id.transactionDeliveryPriceAmount));
        // The credit card row is hidden here for the non-member, whose card is entered on the
        // payment page instead.
        assertEquals(View.GONE, offer.findViewById(R.id.transactionCreditCardTableRow).getVisibility());
        offer.findViewById(R.id.btnTransactionConfirm).performClick();

        SettingWebActivity page = Steps.payOnPage(tickets, "4512340000001234");
        // The pattern ends at a run of word characters, so any query string on the URL fails it.
        assertTrue("the payment page, without the device parameters", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl().matches("https://.*/payment/\\w+"));
        assertTrue(page.isFinishing());
        // The payment page finishes with this result code before the finish dialog appears.
        assertEquals(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM, shadowOf(page).getResultCode());
        Dialog done = Steps.dialog(SelectTicketTypeActivity.FinishTransactionDialog.class);

        CityLineStub.Order order = stub.orders().get(stub.orders().size() - 1);
        assertEquals(order.confirmationNo, Steps.text(done, R.id.transactionConfirmationId));
        assertEquals("451234", order.buyer);
        AppHost.idleUntil(() -> LegacyHost.ads().logItems().stream().anyMatch(item -> item.get("api").equals("uatransaction") && item.get("item").equals("2")), 30);
    }
}
