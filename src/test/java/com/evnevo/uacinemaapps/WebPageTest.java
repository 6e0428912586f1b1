/*
 * Tests the in-app web screens: the settings contact-us page, the common page, the BEA discount
 * page and a payment page. follow() hands a URL straight to the WebViewClient that the screen
 * installed. Each test then checks what the screen did: the last URL its WebView loaded, the next
 * activity it started, whether it is finishing, and its result code. page() builds the launch
 * intent with the "URL" and "NOIMEIPARAMETER" extras, and mail() unwraps the chooser that a mailto
 * link starts. Every test calls LegacyHost.start() before any screen is built.
 */
package com.evnevo.uacinemaapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.legacy.LegacyHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app web pages. A WebView does not render here, so the test plays the page's part: it
 * hands the page's links to the screen's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    static WebView webView(Activity page) {
        return page.findViewById(R.id.webView);
    }

    /**
     * Returns whatever the screen's client returns for the URL. The tests expect true for mailto
     * links and for payment pages, which the client loads into the view itself.
     */
    static boolean follow(Activity page, String url) {
        WebView view = webView(page);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * Targets the activity by package and class name. A null url or noImei leaves that extra out,
     * so the screen falls back to its own default; with no "URL", BeaDiscountActivity loads its
     * fixed info page.
     */
    static Intent page(Class<? extends Activity> type, String url, String noImei) {
        Intent intent = new Intent().setClassName("com.evnevo.uacinemaapps", type.getName());
        if (url != null) intent.putExtra("URL", url);
        if (noImei != null) intent.putExtra("NOIMEIPARAMETER", noImei);
        return intent;
    }

    /** @return the e-mail that the chooser started by the page offers */
    static Intent mail(Activity page) {
        // getNextStartedActivity takes an intent off Robolectric's queue, so each call consumes
        // one started activity. The mail intent is carried inside the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    @Test
    public void contactUsPageMailsDialsAndClosesOnExit() {
        LegacyHost.start();
        SettingActivity setting = SettingTest.openSettingFromTheStart();
        setting.findViewById(R.id.btn_contactus).performClick();
        SettingWebActivity page = Robolectric.buildActivity(SettingWebActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        // The contact-us page loads with the device id appended as imei and lang fixed to zh_TW.
        assertEquals("https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=contactus&imei=" + ResourceTaker.getInstance(page).getDeviceId()
                + "&lang=zh_TW", shadowOf(webView(page)).getLastLoadedUrl());

        // A mailto link is handled by the client, which starts a chooser for an e-mail to that
        // address.
        assertTrue(follow(page, "mailto:support@ticketing.example"));
        Intent mail = mail(page);
        assertArrayEquals(new String[] {"support@ticketing.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("聯絡我們", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A tel: link opens the dialer (ACTION_DIAL, not a direct call), and the page stays open.
        follow(page, "tel:21234567");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:21234567"), dial.getData());
        assertFalse(page.isFinishing());
        // Only the exit.jsp address finishes the screen.
        follow(page, "https://m.ticketing.example/mobile/iphone/exit.jsp");
        assertTrue(page.isFinishing());
    }

    @Test
    public void imeiAndLangAreAddedUnlessNoImeiParameterIsTrue() {
        LegacyHost.start();
        // The suffix that the screen is expected to append to a URL when imei parameters are
        // wanted.
        String params = "imei=" + ResourceTaker.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getDeviceId() + "&lang=zh_TW";
        // The screen must turn "&amp;" into "&". Because NOIMEIPARAMETER is "true", nothing is
        // appended.
        String payment = "https://localhost/payment/form.jsp?key=1&amp;seats=2";
        CommonWebActivity plain = Robolectric.buildActivity(CommonWebActivity.class, page(CommonWebActivity.class, payment, "true")).setup().get();
        assertEquals("https://localhost/payment/form.jsp?key=1&seats=2", shadowOf(webView(plain)).getLastLoadedUrl());
        // "no" is not "true", so the parameters are added. The URL has no query yet, so they
        // follow a "?".
        CommonWebActivity other = Robolectric.buildActivity(CommonWebActivity.class, page(CommonWebActivity.class, "http://a.example/joinUs.jsp", "no")).setup().get();
        assertEquals("http://a.example/joinUs.jsp?" + params, shadowOf(webView(other)).getLastLoadedUrl());
        BeaDiscountActivity bea = Robolectric.buildActivity(BeaDiscountActivity.class, page(BeaDiscountActivity.class, null, null)).setup().get();
        // The default BEA URL already has a query, so here the parameters are joined with "&".
        assertEquals("https://m.ticketing.example/mobile/android/info.jsp?type=beatnc&" + params, shadowOf(webView(bea)).getLastLoadedUrl());
    }

    @Test
    public void paymentPageReturnsConfirmOnInProgressAndCancelOnBack() {
        LegacyHost.start();
        // The same intent is reused to build three separate screens.
        Intent payment = page(SettingWebActivity.class, "https://localhost/payment/form.jsp", "true");
        SettingWebActivity paid = Robolectric.buildActivity(SettingWebActivity.class, payment).setup().get();
        // Another payment page is loaded by the client into the same view, and the client reports
        // it as handled.
        assertTrue(follow(paid, "https://localhost/payment/next.jsp"));
        assertEquals("https://localhost/payment/next.jsp", shadowOf(webView(paid)).getLastLoadedUrl());
        // A URL naming InProgress.jsp ends the screen with the confirm result code for the caller.
        follow(paid, "https://localhost/payment/InProgress.jsp?ref=7");
        assertTrue(paid.isFinishing());
        assertEquals(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM, shadowOf(paid).getResultCode());

        SettingWebActivity back = Robolectric.buildActivity(SettingWebActivity.class, payment).setup().get();
        // The back key ends a payment screen with the cancel result code instead.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
        assertEquals(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CANCEL, shadowOf(back).getResultCode());

        SettingWebActivity exit = Robolectric.buildActivity(SettingWebActivity.class, payment).setup().get();
        WebViewClient client = shadowOf(webView(exit)).getWebViewClient();
        // Here the exit address arrives through onPageStarted rather than
        // shouldOverrideUrlLoading, and in upper case, and it still closes the screen.
        client.onPageStarted(webView(exit), "https://localhost/payment/EXIT.JSP", null);
        assertTrue(exit.isFinishing());
    }

    @Test
    public void mailLinksOfTheOtherPagesCarryTheContactUsSubject() {
        LegacyHost.start();
        // A common page opened with no NOIMEIPARAMETER extra.
        CommonWebActivity register = Robolectric.buildActivity(CommonWebActivity.class, page(CommonWebActivity.class, "https://a.example/UAgetIMEI.jsp", null)).setup().get();
        follow(register, "mailto:support@ticketing.example");
        assertEquals("聯絡我們", mail(register).getStringExtra(Intent.EXTRA_SUBJECT));
        BeaDiscountActivity bea = Robolectric.buildActivity(BeaDiscountActivity.class, page(BeaDiscountActivity.class, null, null)).setup().get();
        follow(bea, "mailto:support@ticketing.example");
        Intent mail = mail(bea);
        assertEquals("聯絡我們", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"support@ticketing.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The BEA page dials a tel: link in the same way the contact-us page does.
        follow(bea, "tel:21234567");
        assertEquals(Intent.ACTION_DIAL, shadowOf(bea).getNextStartedActivity().getAction());
    }
}
