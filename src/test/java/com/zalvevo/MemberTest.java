/*
 * Runs member login, the member pages and fingerprint login end to end under Robolectric, starting
 * from SplashActivity against the stub server. Each test must call start (directly or through
 * fingerprintDialog) before any other helper, because start sets main and the other helpers find
 * their views through it. Member data is seeded through APIServer and Constant before start, or
 * entered through signIn afterwards. Pages are identified through page (the fragment in the
 * container), alerts through message and shownAlert, and opened web pages through webPage. Waits
 * use idle for plain looper work and settle for network calls, which show a loading spinner until
 * they finish.
 */
package com.zalvevo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvevo.activity.WebViewActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.fragment.LoginFragment;
import com.zalvevo.fragment.MemberCardFragment;
import com.zalvevo.fragment.MemberFragment;
import com.zalvevo.fragment.SettingsFragment;
import com.zalvevo.server.APIServer;
import com.zalvevo.touchid.FingerPrintDialog;
import com.zalvevo.touchid.TouchIDActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.List;

import stub.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Member login, the member pages and fingerprint login, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    /**
     * Member numbers the stub server knows, one per tier; the tests pair them with pass1234,
     * pass2345 and pass3456 respectively.
     */
    private static final String FREE = "91234567", NORMAL = "92345678", STAR = "93456789";
    /**
     * Base of the loyalty site; member pages add the login token, and every page adds locale=zh
     * because no language is stored, so the app runs in Chinese.
     */
    private static final String LOYALTY = "https://loyalty.movie-house.example/member/app";

    /**
     * Set by start and read by nearly every helper, so it is null until a test has called start.
     */
    private MainActivity main;

    @Before
    public void laterLaunch() {
        AppHost.start();
        // The language was picked on the first launch.
        UAApplication.sharedPreferences.edit().putBoolean("ua.app.isFirstLaunch", false).commit();
    }

    @Test
    public void logInFromTheDrawerShowsTheMemberInItsHeader() {
        start();
        // The drawer header's login button puts LoginFragment into the container, with its title
        // as the header text.
        header(R.id.loginButton).performClick();
        idle();
        assertTrue(page() instanceof LoginFragment);
        assertEquals(Utils.LocaleString("mem_login_title"), text(main.findViewById(R.id.tvHeader)));

        signIn(STAR, "pass3456");
        assertTrue(page() instanceof MemberFragment);
        assertEquals(View.VISIBLE, header(R.id.memberView).getVisibility());
        assertEquals(View.INVISIBLE, header(R.id.loginView).getVisibility());
        assertEquals("Lee Ka Yan", text(header(R.id.memberNameTextView)));
        assertEquals(Utils.LocaleString("member_title_star_member"), text(header(R.id.memberTypeTextView)));
        // The tier badge colour is compared as an int read from the badge's ColorDrawable
        // background.
        assertEquals(ContextCompat.getColor(main, R.color.mem_star_bg), ((ColorDrawable) header(R.id.memberTypeTextView).getBackground()).getColor());
        // A successful login stores both the number and the password, and later automatic logins
        // reuse them.
        assertEquals(STAR, Constant.getMemberLoginNumber());
        assertEquals("pass3456", Constant.getMemberLoginPassword());
    }

    @Test
    public void aWrongPasswordShowsTheLoginMessageAndAnEmptyOneSendsNothing() {
        start();
        memberTab();
        // With an empty password no request is made, so no alert appears.
        signIn(NORMAL, "");
        assertNull(message());
        signIn(NORMAL, "pass9999");
        assertEquals(Utils.LocaleString("mem_login_fail"), message());
        assertTrue(page() instanceof LoginFragment);
        assertNull(APIServer.getMember());
        assertNull(Constant.getMemberLoginNumber());
    }

    @Test
    public void notMeClearsTheStoredMember() {
        // A remembered member stored before start makes the login page open in verify mode, with
        // the number filled in and locked.
        APIServer.saveAutoLoginPref(NORMAL, "pass2345");
        Constant.setBiometricLoginEnabled(true);
        start();
        memberTab();
        EditText number = main.findViewById(R.id.loginEditText);
        assertFalse(number.isEnabled());
        assertEquals(NORMAL, text(number));
        assertEquals(Utils.LocaleString("mem_verify_title"), text(main.findViewById(R.id.tvHeader)));

        main.findViewById(R.id.notMeTextView).performClick();
        assertEquals(Utils.LocaleString("btn_not_me"), message());
        // Confirming "not me" clears the stored number, password and fingerprint flag, and unlocks
        // an empty number field.
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Constant.getMemberLoginNumber());
        assertNull(Constant.getMemberLoginPassword());
        assertFalse(Constant.getBiometricLoginEnabled());
        assertTrue(number.isEnabled());
        assertEquals("", text(number));
        assertEquals(Utils.LocaleString("mem_login_title"), text(main.findViewById(R.id.tvHeader)));
    }

    @Test
    public void forgotPasswordAndJoinOpenTheirLoyaltyPages() {
        start();
        memberTab();
        main.findViewById(R.id.forgotPasswordTextView).performClick();
        // An anonymous user gets the loyalty forget and join pages without a token; the title and
        // URL come from the WebViewActivity that was started.
        assertEquals(Utils.LocaleString("member_title_forget") + " " + LOYALTY + "/loyalty/loyaltyForget_index.php?locale=zh", webPage());
        main.findViewById(R.id.signUpButton).performClick();
        assertEquals(Utils.LocaleString("member_title_join") + " " + LOYALTY + "/loyalty/loyaltyOnline_index.php?locale=zh", webPage());
    }

    @Test
    public void memberHomeGreetsTheMemberAndOpensEachLoyaltyPage() {
        start();
        memberTab();
        signIn(NORMAL, "pass2345");
        assertEquals("Wong Siu Ming" + Utils.LocaleString("hello"), text(main.findViewById(R.id.tvMemberName)));
        // Member pages take the token of the current login; %s is the page name, for example
        // "rewards01" for the redeem button.
        String pages = LOYALTY + "/member/member_%s.php?token=" + APIServer.getMember().token + "&locale=zh";
        // The about and terms pages come from the app's own server under "chi" instead of the
        // loyalty site.
        String about = AppHost.server().baseUrl() + "/chi/member/loyalty/%s?m=true";
        // buttons, titles and urls are parallel arrays: for example, index 2 pairs redeemButton
        // with member_title_reward and member_rewards01.php.
        int[] buttons = {R.id.memberCardButton, R.id.walletButton, R.id.redeemButton, R.id.renewButton, R.id.editButton,
                R.id.loyaltyClubButton, R.id.tncButton};
        String[] titles = {"card", "bonus", "reward", "renew", "info", "about", "terms"};
        String[] urls = {String.format(pages, "card"), String.format(pages, "bonus"), String.format(pages, "rewards01"),
                String.format(pages, "renew"), String.format(pages, "info"), String.format(about, "about"), String.format(about, "terms")};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(Utils.LocaleString("member_title_" + titles[i]) + " " + urls[i], webPage());
        }
    }

    @Test
    public void freeMembersGetTheJoinPageAndNoRewardOrRenew() {
        start();
        memberTab();
        signIn(FREE, "pass1234");
        // The free tier hides the redeem and renew buttons entirely (GONE, not just invisible).
        assertEquals(View.GONE, main.findViewById(R.id.redeemButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.renewButton).getVisibility());
        assertEquals(Utils.LocaleString("member_title_free_member"), text(header(R.id.memberTypeTextView)));
        assertEquals(ContextCompat.getColor(main, R.color.mem_free_bg), ((ColorDrawable) header(R.id.memberTypeTextView).getBackground()).getColor());
        String join = LOYALTY + "/loyalty/loyaltyOnline_index.php?locale=zh";
        // For a free member the card button leads to the join page instead of a card.
        main.findViewById(R.id.memberCardButton).performClick();
        assertEquals(Utils.LocaleString("member_title_join") + " " + join, webPage());
        // A second tap on the member tab while logged in opens MemberCardFragment, whose WebView
        // loads the join page for a free member.
        memberTab();
        assertTrue(page() instanceof MemberCardFragment);
        assertEquals(join, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void memberHomeLogsInAgainWhenShownAndAnExpiredLoginReturnsToTheLoginPage() {
        start();
        memberTab();
        signIn(NORMAL, "pass2345");
        String token = APIServer.getMember().token;
        // Tapping the drawer's member view signs in again with the stored password, which the stub
        // answers with a fresh token, and shows no alert.
        header(R.id.memberView).performClick();
        settle();
        assertTrue(page() instanceof MemberFragment);
        assertNotEquals(token, APIServer.getMember().token);
        assertNull(message());

        // The password was changed elsewhere.
        Constant.setMemberLoginPassword("pass2345-old");
        // The stored password no longer matches, so the new login fails; the app shows the expired
        // message, drops the member and returns to LoginFragment.
        header(R.id.memberView).performClick();
        settle();
        assertEquals(Utils.LocaleString("mem_login_expired"), message());
        assertTrue(page() instanceof LoginFragment);
        assertNull(APIServer.getMember());
        assertEquals(View.VISIBLE, header(R.id.loginView).getVisibility());
    }

    @Test
    public void theMemberCardTabAndTheDrawerOpenTheMembersPages() {
        start();
        memberTab();
        signIn(NORMAL, "pass2345");
        String token = APIServer.getMember().token;
        // Tapping the member tab while already on the member home switches to the card page,
        // loaded with the current token.
        memberTab();
        assertTrue(page() instanceof MemberCardFragment);
        assertEquals(Utils.LocaleString("side_menu_ua_member"), text(main.findViewById(R.id.tvHeader)));
        assertEquals(LOYALTY + "/member/member_card.php?token=" + token + "&locale=zh",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

        header(R.id.btnInbox).performClick();
        assertEquals(Utils.LocaleString("member_title_inbox") + " " + LOYALTY + "/member/member_inbox.php?token=" + token + "&locale=zh", webPage());
        // The club banner on the card page opens the join page even for a logged-in member.
        main.findViewById(R.id.ivUALCbanner).performClick();
        assertEquals(Utils.LocaleString("member_title_join") + " " + LOYALTY + "/loyalty/loyaltyOnline_index.php?locale=zh", webPage());
    }

    @Test
    public void logOutFromSettingsKeepsTheNumberToVerify() {
        start();
        memberTab();
        signIn(NORMAL, "pass2345");
        // Logging out removes the member but keeps the stored number, so the login page comes back
        // with that number filled in.
        settings();
        main.findViewById(R.id.tvLogout).performClick();
        assertEquals(Utils.LocaleString("dlg_sign_out"), message());
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(APIServer.getMember());
        assertEquals(View.GONE, main.findViewById(R.id.tvLogout).getVisibility());
        assertEquals(View.VISIBLE, header(R.id.loginView).getVisibility());
        memberTab();
        assertTrue(page() instanceof LoginFragment);
        assertEquals(NORMAL, text(main.findViewById(R.id.loginEditText)));
    }

    @Test
    public void afterAPasswordLoginTheFingerprintOptInTurnsItOn() {
        // The fingerprint device must exist before start, since the opt-in is offered after the
        // password login.
        fingerprintDevice();
        start();
        memberTab();
        signIn(NORMAL, "pass2345");
        // The opt-in dialog's markup is converted with Html.fromHtml to match the displayed text,
        // and the page stays on LoginFragment until the dialog is answered.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(Html.fromHtml(Utils.LocaleString("setting_touch_id_tnc")).toString()));
        assertTrue(page() instanceof LoginFragment);
        answerOptIn(AlertDialog.BUTTON_POSITIVE, "touchID_activated_msg");
        assertTrue(Constant.getBiometricLoginEnabled());
        assertTrue(page() instanceof MemberFragment);
    }

    @Test
    public void fingerprintLoginSignsInWithTheStoredMember() {
        FingerPrintDialog dialog = fingerprintDialog(STAR, "pass3456");
        assertTrue(dialog.isAdded());
        // A failed touch only changes the dialog's text; the dialog stays up and no login happens.
        fingerprints().authenticationFails();
        idle();
        assertEquals(Utils.LocaleString("dlg_fingerprint_auth_fail"), text(dialog.getView().findViewById(R.id.tvFinger)));
        // A successful touch signs in with the stored STAR credentials and removes the dialog.
        fingerprints().authenticationSucceeds();
        settle();
        assertTrue(page() instanceof MemberFragment);
        assertEquals("Lee Ka Yan", text(header(R.id.memberNameTextView)));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void theTouchIdScreenTurnsFingerprintLoginOnOnlyWithTheRightPassword() {
        start();
        memberTab();
        signIn(NORMAL, "pass2345");
        // The fingerprint device is set up after the login here, so only the Settings row leads to
        // TouchIDActivity and no opt-in dialog appears.
        fingerprintDevice();
        settings();
        main.findViewById(R.id.tvTouchID).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TouchIDActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so TouchIDActivity is built from it by
        // hand.
        TouchIDActivity touchId = Robolectric.buildActivity(TouchIDActivity.class, intent).setup().get();
        Switch biometric = touchId.findViewById(R.id.swBiometric);
        assertFalse(biometric.isChecked());

        // Closing the password prompt with the back key declines like its cancel button.
        biometric.setChecked(true);
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertFalse(biometric.isChecked());

        // With a wrong password the switch falls back off, fingerprint login stays off, and the
        // login-failed alert shows.
        turnOn(biometric, "pass9999");
        assertFalse(biometric.isChecked());
        assertFalse(Constant.getBiometricLoginEnabled());
        assertEquals(Utils.LocaleString("mem_login_fail"), message());
        turnOn(biometric, "pass2345");
        assertTrue(biometric.isChecked());
        assertTrue(Constant.getBiometricLoginEnabled());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(Utils.LocaleString("touchID_activated_msg")));

        // Turning the switch off clears the setting at once, without asking for a password.
        biometric.setChecked(false);
        assertFalse(Constant.getBiometricLoginEnabled());
    }

    @Test
    public void decliningTheOptInLeavesFingerprintLoginOffAndSignsIn() {
        fingerprintDevice();
        APIServer.saveAutoLoginPref(NORMAL, "pass2345");
        start();
        memberTab();
        // With fingerprint login off, a stored member alone doesn't bring up the fingerprint
        // dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fingerprint"));
        signIn(NORMAL, "pass2345");
        answerOptIn(AlertDialog.BUTTON_NEGATIVE, "touchID_not_activated_msg");
        assertFalse(Constant.getBiometricLoginEnabled());
        assertTrue(page() instanceof MemberFragment);
    }

    @Test
    public void withFingerprintLoginOnAPasswordLoginAsksNothingMore() {
        FingerPrintDialog dialog = fingerprintDialog(NORMAL, "pass2345");
        // Cancelling the dialog leaves the user on the login page; since fingerprint login is
        // already on, the password login that follows skips the opt-in.
        dialog.getView().findViewById(R.id.btnCancel).performClick();
        idle();
        assertFalse(dialog.isAdded());
        signIn(NORMAL, "pass2345");
        assertTrue(page() instanceof MemberFragment);
    }

    @Test
    public void closingTheFingerprintDialogWithBackStopsTheSensor() {
        FingerPrintDialog dialog = fingerprintDialog(STAR, "pass3456");
        dialog.getDialog().onBackPressed();
        idle();
        assertFalse(dialog.isAdded());
        // A later touch finds no one listening, so it signs nobody in.
        assertThrows(IllegalStateException.class, () -> fingerprints().authenticationSucceeds());
        assertTrue(page() instanceof LoginFragment);
    }

    // ---- helpers

    private void start() {
        // The splash screen starts MainActivity after a delay, so 3 s of looper time is run before
        // the started intent is used to build MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        RecyclerView films = main.findViewById(R.id.recycler_view);
        // Waiting for the film list to fill makes sure the startup network loading is done before
        // the test acts; 30 is the bound passed to AppHost.idleUntil.
        AppHost.idleUntil(() -> films.getAdapter() != null && films.getAdapter().getItemCount() > 0, 30);
    }

    /** With fingerprint login on for the stored member, the app's start and the member tab put up the fingerprint dialog. */
    private FingerPrintDialog fingerprintDialog(String number, String password) {
        fingerprintDevice();
        APIServer.saveAutoLoginPref(number, password);
        Constant.setBiometricLoginEnabled(true);
        start();
        memberTab();
        // The result is null if the app put up no fingerprint dialog, and the tests that rely on
        // it would then fail.
        return (FingerPrintDialog) main.getSupportFragmentManager().findFragmentByTag("fingerprint");
    }

    /** The device has a fingerprint sensor with a finger enrolled, a secure lock screen, and grants USE_FINGERPRINT. */
    private static void fingerprintDevice() {
        shadowOf(UAApplication.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        shadowOf(UAApplication.context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf((android.app.Application) UAApplication.context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    private static ShadowFingerprintManager fingerprints() {
        // The shadow sits on the same FingerprintManager instance the app gets, so its setup and
        // triggered results reach the app.
        return Shadow.extract(UAApplication.context.getSystemService(FingerprintManager.class));
    }

    private void memberTab() {
        main.findViewById(R.id.tab_bar_member).performClick();
        // idle runs only the tasks already due on the main looper and doesn't wait for network
        // replies.
        idle();
    }

    private void settings() {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.btnSetting, 0);
        idle();
        // Also checks that the page actually opened before the test reads its rows.
        assertTrue(page() instanceof SettingsFragment);
    }

    private void signIn(String number, String password) {
        ((EditText) main.findViewById(R.id.loginEditText)).setText(number);
        ((EditText) main.findViewById(R.id.passwordEditText)).setText(password);
        main.findViewById(R.id.signInButton).performClick();
        // settle is used rather than idle because a login goes over the network behind the loading
        // spinner.
        settle();
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View header(int id) {
        // Drawer header views live in header view 0, not in the activity's content.
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(id);
    }

    /** Opens the WebViewActivity that the app just started: its title, a space, and the URL its WebView was asked to load. */
    private String webPage() {
        // getNextStartedActivity consumes the recorded intent, so each call checks the next
        // activity started after the previous one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return text(web.findViewById(R.id.action_bar_title)) + " " + shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The showing message dialog (an android.app.AlertDialog other than the loading spinner), or null. */
    private static AlertDialog shownAlert() {
        AlertDialog shown = null;
        // Later matches overwrite earlier ones, so the last showing match in the shadow's list is
        // returned; ProgressDialog extends AlertDialog and has to be excluded explicitly.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) shown = (AlertDialog) dialog;
        }
        return shown;
    }

    private static String message() {
        AlertDialog shown = shownAlert();
        // The app puts its message text in the dialog title, so the title is what is compared.
        return shown == null ? null : shadowOf(shown).getTitle().toString();
    }

    /** Answers the fingerprint opt-in with the button, checks the note that follows, and closes that. */
    private static void answerOptIn(int button, String noteKey) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        android.support.v7.app.AlertDialog note = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(note).contains(Utils.LocaleString(noteKey)));
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void turnOn(Switch biometric, String password) {
        biometric.setChecked(true);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(ask.getWindow().getDecorView(), EditText.class)).setText(password);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static List<String> texts(Dialog dialog) {
        return AppHost.texts(dialog.getWindow().getDecorView());
    }

    private static View find(View view, Class<?> type) {
        // Depth-first and pre-order: a parent that matches wins over its children, and null means
        // no view of that type exists.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper until no call is under way: the app's loading spinner is down. */
    private static void settle() {
        // Only the latest dialog is checked, so if any other dialog was shown last the wait ends
        // at once.
        AppHost.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()), 30);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
