/*
 * Opens the Settings page from the drawer and checks where each row leads, both logged out and
 * logged in with a fingerprint-capable device. AppHost.start must run first, since openSettings
 * writes to UAApplication.sharedPreferences and the rows point at the stub server's base URL.
 * Started activities are read back one at a time through Robolectric's recorded intents, and web
 * rows are checked by building WebViewActivity from the recorded intent. Logging out is confirmed
 * through the alert AppHost.shownAlert returns.
 */
package com.zalvevo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvevo.activity.WebViewActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.touchid.TouchIDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.IOException;

import stub.app.AppHost;
import stub.app.ApiStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings page, opened from the drawer: its web pages, rating, sharing, touch ID, log out and version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static MainActivity openSettings() {
        // Marking the first launch as done keeps the language picker from covering Settings.
        UAApplication.sharedPreferences.edit().putBoolean("ua.app.isFirstLaunch", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.btnSetting, 0);
        // The Settings page loads after the menu action, so the wait lasts until the version row
        // exists.
        AppHost.idleUntil(() -> main.findViewById(R.id.tvVersion) != null, 10);
        return main;
    }

    @Test
    public void contactTermsPrivacyAndAdvertisingOpenTheirPagesInWebViewActivity() throws IOException {
        String base = AppHost.start().baseUrl();
        MainActivity main = openSettings();
        // With no member logged in and no fingerprint device, the log-out and touch-ID rows are
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.tvLogout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvTouchID).getVisibility());

        int[] rows = {R.id.tvContact, R.id.tvTerms, R.id.tvPrivacy, R.id.tvAds};
        // rows, urls and titles are parallel arrays; the last URL is external and the first three
        // are on the stub server under "chi".
        String[] urls = {base + "/chi/contact/enquiry?m=true", base + "/chi/terms?m=true", base + "/chi/privacy?m=true",
                "http://www.hot-mob.com/contact/"};
        String[] titles = {"聯絡我們", "使用條款", "私隱政策", "廣告查詢"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Each click records a new started activity, and getNextStartedActivity takes it off
            // the list so the next pass sees the next one.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.action_bar_title)).getText().toString());
            // The stub server serves the pages of the app's own site (the advertising page is another's).
            if (i < 3) assertTrue(AppHost.page(urls[i]).contains("<h2>" + titles[i] + "</h2>"));
        }
    }

    @Test
    public void rateShareTouchIdLogOutAndVersion() throws IOException {
        ApiStub server = AppHost.start();
        // Logs in through a synchronous server call and saves the member directly, so Settings
        // opens already logged in without going through the login screen.
        APIServer.saveMember(APIServer.getServerInterface().memberLogin("92345678", "pass2345").execute().body().results);
        // A device with a fingerprint enrolled and a secure lock screen.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        String shareBody = server.strings.get("setting_share_body").get("tc");
        // Waiting for the server dictionary makes the share text the server's instead of the
        // bundled one.
        AppHost.idleUntil(() -> Utils.LocaleString("setting_share_body").equals(shareBody), 10);
        MainActivity main = openSettings();

        assertEquals("2.7.4", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());

        main.findViewById(R.id.tvRate).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a store link for the app's package with ACTION_VIEW.
        assertEquals("market://details?id=com.evnevo.uacinemaapps", rate.getDataString());

        main.findViewById(R.id.tvShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享至", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Sharing wraps an ACTION_SEND intent in a chooser whose title comes from the current
        // language.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shareBody, share.getStringExtra(Intent.EXTRA_TEXT));

        // The touch-ID row shows only now, with a member logged in and the fingerprint device set
        // up.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvTouchID).getVisibility());
        main.findViewById(R.id.tvTouchID).performClick();
        assertEquals(TouchIDActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.tvLogout).performClick();
        AlertDialog confirm = AppHost.shownAlert();
        assertEquals("確定登出？", shadowOf(confirm).getTitle().toString());
        // Confirming log out clears the member, hides the log-out row and shows the drawer's login
        // view again.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> true, 1);
        assertNull(APIServer.getMember());
        assertEquals(View.GONE, main.findViewById(R.id.tvLogout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginView).getVisibility());
    }
}
