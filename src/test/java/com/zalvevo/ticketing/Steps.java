package com.zalvevo.ticketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvevo.FilmDetailActivity;
import com.zalvevo.MainActivity;
import com.zalvevo.activity.CinemaDetailActivity;
import com.zalvevo.activity.SeatPreviewActivity;
import com.zalvevo.android.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.app.AppHost;

import static org.robolectric.Shadows.shadowOf;

/** Walks the app from its start to each ticketing step, as a user does, against the stub server. */
final class Steps {

    private Steps() {
    }

    /** The app's start. */
    static MainActivity main() {
        AppHost.start();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The films now showing → the film at that place → its show times → a show time. */
    static SeatPreviewActivity previewFromFilm(int film, int group, int cell) {
        MainActivity main = main();
        RecyclerView films = main.findViewById(R.id.recycler_view);
        AppHost.idleUntil(() -> films.getChildCount() > film, 30);
        films.findViewHolderForAdapterPosition(film).itemView.performClick();
        return showTime(Robolectric.buildActivity(FilmDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get(), group, cell);
    }

    /** The cinemas tab → the first group's cinema at that place → its show times → a show time. */
    static SeatPreviewActivity previewFromCinema(int cinema, int group, int cell) {
        MainActivity main = main();
        main.findViewById(R.id.tab_bar_cinemas).performClick();
        AppHost.idleUntil(() -> main.findViewById(R.id.viewPager) != null && main.findViewById(R.id.recycler_view) != null
                && ((ViewGroup) main.findViewById(R.id.recycler_view)).getChildCount() > cinema, 30);
        ((ViewGroup) main.findViewById(R.id.recycler_view)).getChildAt(cinema).performClick();
        return showTime(Robolectric.buildActivity(CinemaDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get(), group, cell);
    }

    private static SeatPreviewActivity showTime(Activity shows, int group, int cell) {
        AppHost.idleUntil(() -> shows.findViewById(R.id.sessionListView) != null
                && ((ListView) shows.findViewById(R.id.sessionListView)).getChildCount() > group, 30);
        RecyclerView cells = ((ListView) shows.findViewById(R.id.sessionListView)).getChildAt(group).findViewById(R.id.rvShowtime);
        AppHost.idleUntil(() -> cells.getChildCount() > cell, 5);
        cells.getChildAt(cell).performClick();
        SeatPreviewActivity preview = Robolectric.buildActivity(SeatPreviewActivity.class, shadowOf(shows).getNextStartedActivity()).setup().get();
        settle();
        return preview;
    }

    /** A click on the preview's seat plan, whose page alerts, gives the member or guest choice. */
    static android.support.v7.app.AlertDialog choose(SeatPreviewActivity preview) {
        WebView plan = preview.findViewById(R.id.seatPlanWebView);
        shadowOf(plan).getWebChromeClient().onJsAlert(plan, shadowOf(plan).getLastLoadedUrl(), "seating_plan", new JsResult(null) { });
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static TicketingActivity asGuest(SeatPreviewActivity preview) {
        choose(preview).getListView().performItemClick(null, 1, 1);
        TicketingActivity ticketing = Robolectric.buildActivity(TicketingActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        settle();
        return ticketing;
    }

    /** Taps each type's plus (or, for a count below 0, its minus) that often, in the order the types are shown. */
    static void count(TicketingActivity ticketing, int... counts) {
        ViewGroup rows = ticketing.findViewById(R.id.scrollViewContentView);
        for (int row = 0; row < counts.length; row++) {
            ViewGroup picker = rows.getChildAt(row).findViewById(R.id.numberPicker);
            for (int i = 0; i < Math.abs(counts[row]); i++) picker.getChildAt(counts[row] < 0 ? 0 : 2).performClick();
        }
    }

    static void next(Activity activity) {
        activity.findViewById(R.id.btnNext).performClick();
        settle();
    }

    /** Next on the seat plan runs its confirmSeats(); the page then leads to the first free seats. */
    static void pickSeats(TicketingActivity ticketing) {
        next(ticketing);
        WebView plan = ticketing.findViewById(R.id.webView);
        shadowOf(plan).getWebViewClient().shouldOverrideUrlLoading(plan, AppHost.server().pickSeatsUrl(ticketing.orderTicket.Order.UserSessionId));
        settle();
    }

    /** The guest's way from a film's show time to the payment details step. */
    static TicketingActivity toPaymentDetails(int film, int cell, int... counts) {
        TicketingActivity ticketing = asGuest(previewFromFilm(film, 0, cell));
        count(ticketing, counts);
        next(ticketing);
        pickSeats(ticketing);
        next(ticketing);
        return ticketing;
    }

    /** Fills the payment details: the card in four groups, month, year, CVV, e-mail and phone. */
    static void fill(TicketingActivity ticketing, String card, String... fields) {
        PaymentInfoFragment info = ticketing.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PaymentInfoFragment).map(f -> (PaymentInfoFragment) f).findFirst().get();
        EditText[] edits = {info.edtCard1, info.edtCard2, info.edtCard3, info.edtCard4, info.edtMonth, info.edtYear, info.edtCVV, info.edtEmail, info.edtPhone};
        for (int i = 0; i < 4; i++) edits[i].setText(card.substring(Math.min(4 * i, card.length()), Math.min(4 * i + 4, card.length())));
        for (int i = 0; i < fields.length; i++) edits[4 + i].setText(fields[i]);
    }

    /** Confirms the payment, and the card bin check lets it through to the payment page. */
    static void confirm(TicketingActivity ticketing) {
        next(ticketing);
        ok();
    }

    /** The payment page as the stub serves it: it takes the body the fragment posts and leads on. */
    static void payPage(TicketingActivity ticketing) {
        PaymentProcessFragment process = (PaymentProcessFragment) ticketing.getSupportFragmentManager().findFragmentById(R.id.containerView);
        WebView page = (WebView) process.getView();
        String body = process.getArguments().getString(com.zalvevo.base.Constant.PAYMENT_BODY_STRING);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AppHost.server().pay(body));
        settle();
    }

    static AlertDialog dialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) return (AlertDialog) dialog;
        }
        return null;
    }

    static String text(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Runs the main looper until no request of the app's is under way. */
    static void settle() {
        AppHost.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 30);
    }
}
