/*
 * Tests the show detail screen against the legacy stub. open starts the screen for a show given as
 * show group, show and venue ids, then waits for the seat plan and the price. The tests check the
 * show's texts and the 3D and rating warnings. They also check that a seat tap before logging in
 * is refused with a login prompt, and they cover each member login error and the registration
 * link. The last case is the non-member login with six card digits, which leads to seat selection.
 * login drives the member dialog once per case and cancels the resulting message, so the next case
 * starts from the screen.
 */
package com.evnevo.uacinemaapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.legacy.CityLineStub;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The show detail screen and its two logins. Shows are tomorrow's, as the movie and cinema screens open them (BookingRouteTest). */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailTest {

    /** Paper Dragons (3D) at 11:00 at the Director's Club. */
    private static final String[] CLUB_3D = {"102", "5085", "11"};
    /** Harbour Lights (2D) at 11:30 at Sha Tin. */
    private static final String[] SHA_TIN = {"101", "5019", "7"};

    private static ShowDetailActivity open(String[] show) {
        // The array holds showGroupId, showId and venueId in that order, as Steps.show takes them.
        ShowDetailActivity detail = Steps.start(ShowDetailActivity.class, Steps.show(show[0], show[1], show[2]));
        // Waits until the seat plan page is loaded and the price text is filled; the seats it
        // returns are not needed here.
        Steps.seatPlan(detail);
        return detail;
    }

    @Test
    public void theShowDetailShowsTheShowItsPriceWithTheClubFeeTheSeatPlanAndThe3DWarningAndAsksForALoginAtASeat() {
        LegacyHost.start();
        ShowDetailActivity detail = open(CLUB_3D);
        assertEquals("紙龍", Steps.text(detail, R.id.textMovieName));
        assertEquals("導演會所 - 會所院", Steps.text(detail, R.id.textCinemaName));
        assertEquals("11:00", Steps.text(detail, R.id.textSchTime));
        // The date is matched by shape, two digits, a slash, two digits and one character in
        // brackets, because the day depends on when the test runs.
        assertTrue(Steps.text(detail, R.id.textSchDate).matches("\\d\\d/\\d\\d\\(.\\)"));
        // The price shown includes the club fee.
        assertEquals("$200", Steps.text(detail, R.id.textSchPrice));
        // The seat plan is loaded as data with a base URL, so its HTML can be read back from the
        // WebView's shadow.
        String page = shadowOf((WebView) detail.findViewById(R.id.webViewSeatTable)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<BODY onload=\"init()\"") && page.contains("window.ViewController.addSeat(") && page.contains("jQuery"));
        // The 3D warning appears on opening, and Steps.message waits until it is showing.
        Steps.message(detail.getString(R.string.warning3d_msg));
        // Without a login, the bridge's addSeat refuses the first free seat and returns false.
        assertFalse(Steps.tap(detail, Steps.seatPlan(detail).get(0)));
        // The prompt joins the login and register messages with a newline.
        Steps.message(detail.getString(R.string.login_first) + "\n" + detail.getString(R.string.register_first));
    }

    @Test
    public void aCategoryIIIMovieWarnsOfItsRating() {
        LegacyHost.start();
        // A Category III show, so its warning is the rating message.
        ShowDetailActivity detail = open(new String[] {"103", "5136", "4"});
        Steps.message(detail.getString(R.string.warning_msg));
        assertEquals("$65", Steps.text(detail, R.id.textSchPrice));
    }

    private static void login(ShowDetailActivity detail, String member, int message) {
        detail.findViewById(R.id.login).performClick();
        Dialog login = Steps.dialog(ShowDetailActivity.LoginDialog.class);
        ((EditText) login.findViewById(R.id.membername)).setText(member);
        login.findViewById(R.id.confirm).performClick();
        // Cancelling the message leaves the screen ready for the next login attempt.
        Steps.message(detail.getString(message)).cancel();
    }

    @Test
    public void eachMemberLoginErrorShowsItsMessage() {
        CityLineStub stub = LegacyHost.start();
        // The device id is read first, so members can be registered to this device or away from
        // it.
        String device = Steps.rat().getDeviceId();
        ShowDetailActivity detail = open(SHA_TIN);
        // Each case pairs a member code with the message its login must produce, and the stub's
        // registrations are changed between cases.
        login(detail, "", R.string.login_invalid_username);
        login(detail, "99999", R.string.login_usernotfound);
        login(detail, "10002", R.string.login_accountlocaked);
        // Registered to another device, 10003 fails as a wrong password; registered to this
        // device, it fails as an expired card.
        stub.registerDevice("10003", "another-device");
        login(detail, "10003", R.string.login_invlidpassword);
        stub.registerDevice("10003", device);
        login(detail, "10003", R.string.login_creditcardexpired);
        // 10004 on this device fails for having no card on file.
        stub.registerDevice("10004", device);
        login(detail, "10004", R.string.error_login_missingcreditcard);
        // memberSystemDown is reset in finally, so other tests log in normally.
        stub.memberSystemDown = true;
        try {
            login(detail, "10001", R.string.error_login_systemproblem);
        } finally {
            stub.memberSystemDown = false;
        }
        // After all the failures there is still no transaction, and no seat screen has been
        // started.
        assertEquals(null, Steps.rat().getCurrentTransaction());
        assertEquals(null, shadowOf(detail).peekNextStartedActivity());
    }

    @Test
    public void theRegisterLinkOpensTheDeviceRegistrationPage() {
        LegacyHost.start();
        ShowDetailActivity detail = open(SHA_TIN);
        detail.findViewById(R.id.login).performClick();
        Steps.dialog(ShowDetailActivity.LoginDialog.class).findViewById(R.id.register).performClick();
        Intent page = Steps.next(detail);
        assertEquals(CommonWebActivity.class.getName(), page.getComponent().getClassName());
        // The registration page reaches the web screen as its URL extra.
        assertTrue(page.getStringExtra("URL").endsWith("/mobile/android/UAgetIMEI.jsp"));
    }

    @Test
    public void aNonMemberLogsInWithSixDigitsOfACardWhoseTermsOpenBeaDiscountActivity() {
        LegacyHost.start();
        ShowDetailActivity detail = open(SHA_TIN);
        detail.findViewById(R.id.nonmemberlogin).performClick();
        Dialog login = Steps.dialog(ShowDetailActivity.NonMemberLoginDialog.class);
        TextView reminder = login.findViewById(R.id.bea_reminder);
        // The reminder must hold exactly one link, the card terms.
        URLSpan[] links = ((Spanned) reminder.getText()).getSpans(0, reminder.length(), URLSpan.class);
        assertEquals(1, links.length);
        // Clicking the span starts an intent with the beacreditcardtc scheme, which the package
        // manager resolves to BeaDiscountActivity.
        links[0].onClick(reminder);
        Intent terms = Steps.next(detail);
        assertEquals("beacreditcardtc", terms.getData().getScheme());
        assertEquals(BeaDiscountActivity.class.getName(), detail.getPackageManager().resolveActivity(terms, 0).activityInfo.name);

        EditText code = login.findViewById(R.id.creditcard6digit);
        // Five digits are refused with the reminder alert.
        code.setText("45123");
        login.findViewById(R.id.confirm).performClick();
        Steps.message(detail.getString(R.string.nonmemberlogin_reminder_alert)).cancel();
        // Six digits unknown to the stub give the user-not-found message.
        code.setText("999999");
        login.findViewById(R.id.confirm).performClick();
        Steps.message(detail.getString(R.string.login_usernotfound)).cancel();
        // The dialog is opened again for the last attempt.
        detail.findViewById(R.id.nonmemberlogin).performClick();
        login = Steps.dialog(ShowDetailActivity.NonMemberLoginDialog.class);
        ((EditText) login.findViewById(R.id.creditcard6digit)).setText("451234");
        login.findViewById(R.id.confirm).performClick();
        // 451234 logs in and moves on to seat selection for the same show.
        Intent seats = Steps.next(detail);
        assertEquals(SelectSeatActivity.class.getName(), seats.getComponent().getClassName());
        assertEquals("5019", seats.getStringExtra("SHOWID"));
        // The transaction opened by this login is marked as a non-member login.
        assertTrue(Steps.rat().getCurrentTransaction().isNonMemberLogin());
    }
}
