/*
 * Walks the main ticket-buying paths from a show time onward. Each test reaches its first screen
 * through the Steps helpers, then checks what the screen shows, the Intent it starts or the
 * request it builds. Screens hand over through Intent extras: the preview passes the show to
 * TicketingActivity, a member's session arrives through LoginActivity's result, and a paid booking
 * reaches TicketingConfirmationActivity. Waits for background work go through settle or
 * AppHost.idleUntil with a limit.
 */
package com.zalvevo.ticketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvevo.MainActivity;
import com.zalvevo.UAApplication;
import com.zalvevo.activity.LoginActivity;
import com.zalvevo.activity.SeatPreviewActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import stub.app.AppHost;

import static com.zalvevo.ticketing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of buying tickets, each from the app's start through a show time, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TicketingTest {

    @Test
    public void seatPreviewShowsThePlanTheWarningThePolicyAndTheFilmThenTheChoice() {
        SeatPreviewActivity preview = previewFromFilm(1, 0, 0);
        assertTrue(AppHost.texts(preview).contains("金鐘戲院 - 午夜花園 (3D) (IIB)"));
        String plan = shadowOf((WebView) preview.findViewById(R.id.seatPlanWebView)).getLastLoadedUrl();
        // The plan for site 1002 allows 0 tickets here, since none are chosen yet; after three
        // tickets the ticketing plan below asks for 3.
        assertTrue(plan, plan.matches(".*/chi/seat-plan/1002/\\d+\\?ticketAllowNum=0&isConsecutiveSeat=true"));
        // The film's warning dialog is already open when the preview appears.
        assertEquals("|3D眼鏡於入場時派發。", text(dialog()));

        preview.findViewById(R.id.btnHousePolicy).performClick();
        // The policy dialog's custom area holds the WebView as its first child, and its HTML must
        // be the localized house policy text.
        WebView policy = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(Utils.LocaleString("dlg_house_policy"), shadowOf(policy).getLastLoadDataWithBaseURL().data);
        preview.findViewById(R.id.btnFilmInfo).performClick();
        // The film info is a fragment tagged popup_film_info that is added later, so the test
        // waits for it.
        AppHost.idleUntil(() -> preview.getSupportFragmentManager().findFragmentByTag("popup_film_info") != null, 20);

        AlertDialog choice = choose(preview);
        assertEquals(List.of("會員購票", "非會員購票"), List.of(choice.getListView().getAdapter().getItem(0), choice.getListView().getAdapter().getItem(1)));
        // Item 1 is the guest choice; its intent carries the show as JSON and no user session.
        choice.getListView().performItemClick(null, 1, 1);
        Intent guest = shadowOf(preview).getNextStartedActivity();
        assertEquals(TicketingActivity.class.getName(), guest.getComponent().getClassName());
        assertTrue(guest.getStringExtra(Constant.SESSION_ITEM).contains("\"siteId\":\"1002\""));
        assertNull(guest.getStringExtra(Constant.USERSESSION_ID));
    }

    @Test
    public void aMemberLogsInThroughLoginActivityAndTicketingGetsTheMembersSession() {
        SeatPreviewActivity preview = previewFromFilm(0, 0, 0);
        // Item 0, the member choice, starts LoginActivity for a result instead of the ticketing
        // screen.
        choose(preview).getListView().performItemClick(null, 0, 0);
        Intent login = shadowOf(preview).getNextStartedActivityForResult().intent;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.loginEditText)).setText("92345678");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("pass2345");
        activity.findViewById(R.id.signInButton).performClick();
        AppHost.idleUntil(activity::isFinishing, 20);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Handing the login result back makes the preview start ticketing with the member's
        // session id.
        shadowOf(preview).receiveResult(login, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        Intent next = shadowOf(preview).getNextStartedActivity();
        String session = next.getStringExtra(Constant.USERSESSION_ID);
        assertEquals(session, com.zalvevo.server.APIServer.getMember().vistaUserSessionId);
        TicketingActivity ticketing = Robolectric.buildActivity(TicketingActivity.class, next).setup().get();
        settle();
        assertTrue(AppHost.texts(ticketing).contains("會員"));
    }

    @Test
    public void ticketTypesOfACinemasShowAreCountedWithARunningTotalAndNextAddsThem() {
        TicketingActivity ticketing = asGuest(previewFromCinema(0, 1, 0));
        List<String> texts = AppHost.texts(ticketing);
        assertTrue(texts.toString(), texts.containsAll(List.of("長途航程 (2D)", "海濱戲院", "成人", "HKD 95.0", "小童", "HKD 75.0", "貴賓座", "0.0")));
        count(ticketing, 2, 1);
        // 2 × 95.0 for adults plus 1 × 75.0 for a child gives 265.0.
        assertEquals("$265.0", ((TextView) ticketing.findViewById(R.id.totolPriceTextView)).getText().toString());

        next(ticketing);
        // 28900 cents is 289.0: the 265.0 of tickets plus 24.0, that is 8.0 for each of three
        // tickets, as the summaries below show 16.0 for two and 8.0 for one.
        assertEquals(28900, ticketing.orderTicket.Order.TotalValueCents);
        String plan = shadowOf((WebView) ticketing.findViewById(R.id.webView)).getLastLoadedUrl();
        // Site 1001 is the cinema's, and ticketAllowNum carries the three tickets ordered.
        assertTrue(plan, plan.matches(".*/chi/seat-plan/1001/\\d+\\?ticketAllowNum=3&isConsecutiveSeat=true"));
    }

    @Test
    public void seatsPickedOnThePlanAreSetOnTheOrder() {
        TicketingActivity ticketing = asGuest(previewFromFilm(0, 0, 1));
        count(ticketing, 2);
        next(ticketing);
        next(ticketing);
        // The second next asks the plan page to confirm its seats through JavaScript instead of
        // reading them itself.
        assertEquals("javascript:confirmSeats();", shadowOf((WebView) ticketing.findViewById(R.id.webView)).getLastLoadedUrl());

        // The server gives the URL the plan page would load with its picked seats; the loop reads
        // each seat object's zero-based row and column, so RowIndex 2 with ColumnIndex 4 becomes
        // C5.
        String page = AppHost.server().pickSeatsUrl(ticketing.orderTicket.Order.UserSessionId);
        StringBuilder seats = new StringBuilder();
        for (String seat : Uri.decode(page).split("\\{")) {
            if (!seat.contains("RowIndex")) continue;
            int column = Integer.parseInt(seat.replaceAll(".*\"ColumnIndex\":(\\d+).*", "$1"));
            int row = Integer.parseInt(seat.replaceAll(".*\"RowIndex\":(\\d+).*", "$1"));
            seats.append(seats.length() == 0 ? "" : ",").append((char) ('A' + row)).append(column + 1);
        }
        WebView plan = ticketing.findViewById(R.id.webView);
        // Handing that URL to the WebViewClient stands for the page navigating once its seats are
        // confirmed.
        shadowOf(plan).getWebViewClient().shouldOverrideUrlLoading(plan, page);
        settle();
        assertFalse(ticketing.orderTicket.SeatsNotAllocated);
        assertEquals(seats.toString(), ((TextView) ticketing.findViewById(R.id.seatTextView)).getText().toString());
    }

    @Test
    public void summaryShowsTheOrderInTheAppsLanguage() {
        // The locale is set before any screen opens, so the texts below are the English ones.
        Utils.setAppLocale(UAApplication.context, Locale.ENGLISH);
        TicketingActivity ticketing = toPaymentDetails(1, 0, 2);
        // Back from the payment details returns to the order summary.
        ticketing.onBackPressed();
        settle();
        List<String> texts = AppHost.texts(ticketing);
        // Two adult tickets at 110.0 plus 16.0 give 236.0.
        assertTrue(texts.toString(), texts.containsAll(List.of("Midnight Garden (3D)", "House 1", "Queensway Cinema",
                "Adult - HKD 110.0\nAdult - HKD 110.0", "HKD 16.0", "HKD 236.0", "Order Summary")));
    }

    @Test
    public void paymentDetailsAreConfirmedThenTheCardBinCheckedBeforeThePaymentPage() {
        TicketingActivity ticketing = toPaymentDetails(0, 0, 1);
        fill(ticketing, "4111111111111111", "12", "39", "123", "chan+hk@mail.example", "+85291234567");
        next(ticketing);
        assertEquals("確認付款？門票一經售出，概不退換。|", text(Steps.dialog()));
        // While the confirm dialog is open next stays visible; only after ok does the payment
        // fragment take the container and hide it.
        assertTrue(ticketing.findViewById(R.id.btnNext).isShown());
        ok();

        PaymentProcessFragment process = (PaymentProcessFragment) ticketing.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertNotNull(process);
        assertEquals(View.INVISIBLE, ticketing.findViewById(R.id.btnNext).getVisibility());
        // 10300 cents is 103.0; the expiry is year then month, 39 and 12 giving 3912; the plus and
        // at signs are form-encoded as %2B and %40.
        assertEquals("userSessionId=" + ticketing.orderTicket.Order.UserSessionId + "&amountInCents=10300&payBy=VISA"
                        + "&cardNumber=4111111111111111&expiry=3912&cvv=123&contact=%2B85291234567&email=chan%2Bhk%40mail.example&binType=null",
                process.getArguments().getString(Constant.PAYMENT_BODY_STRING));
    }

    @Test
    public void aPaidBookingOpensTheConfirmationWhoseBackLeadsToMain() {
        TicketingActivity ticketing = toPaymentDetails(1, 1, 1);
        // The seats are read before paying to compare with the confirmation.
        String seat = ticketing.orderTicket.Order.getSeats();
        fill(ticketing, "5555555555554444", "01", "40", "999", "wong@mail.example", "+85291234567");
        confirm(ticketing);
        payPage(ticketing);

        Intent booked = shadowOf(ticketing).getNextStartedActivity();
        // The booking masks the card to its first six and last four digits.
        assertTrue(booked.getStringExtra(Constant.BOOKING_ITEM).contains("\"MaskedBookingCardNumber\":\"555555******4444\""));
        TicketingConfirmationActivity confirmation = Robolectric.buildActivity(TicketingConfirmationActivity.class, booked).setup().get();
        List<String> texts = AppHost.texts(confirmation);
        assertTrue(texts.toString(), texts.containsAll(List.of("午夜花園", "金鐘戲院", seat, "成人 - HKD 110.0", "HKD 8.0", "HKD 118.0", "購票成功",
                ticketing.filmSession.getFullShowtime())));
        // The booking id is the site, a dash and digits.
        assertTrue(texts.stream().anyMatch(t -> t.matches("1002-\\d+")));

        confirmation.onBackPressed();
        assertEquals("返回主頁？|", text(Steps.dialog()));
        ok();
        Intent main = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Back asks first, then starts MainActivity with CLEAR_TOP, so screens stacked above an
        // existing MainActivity are closed.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
