/*
 * Checks the settings screen under Robolectric against the legacy stub. It covers the language
 * tabs, which restart the main screen and keep the choice across a fresh stub start, the feedback
 * mail chooser, the web pages opened with the device id and language, and the market link.
 * openSettingFromTheStart reaches the screen as a user does, through the loading screen, the main
 * screen and the Option tab, and it is shared with UsageLogTest. pressOnSetting instead builds the
 * screen directly after a fresh LegacyHost.start() and returns the intent that one button starts.
 */
package com.evnevo.uacinemaapps;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stub.app.AppHost;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Option tab: language, comments by e-mail, the information pages and the software update. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /** The Option tab of MainActivity opens SettingActivity, as the tab bar starts it. */
    static SettingActivity openSettingFromTheStart() {
        // LoadingActivity picks the next screen asynchronously, so the wait ends once it has
        // started one, or fails after 60.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppHost.idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null, 60);
        // The main screen is built from exactly the intent the loading screen started.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
        main.get().findViewById(R.id.tabOption).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is paused and stopped, as it would be under the settings screen, but not
        // destroyed.
        main.pause().stop();
        return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
    }

    /** @return what a button of SettingActivity starts, on a fresh start of the app */
    static Intent pressOnSetting(int button) {
        LegacyHost.start();
        // Built without an intent, so the result does not depend on the tab bar.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(button).performClick();
        return shadowOf(setting).getNextStartedActivity();
    }

    static List<String> titles(MainActivity main) {
        GridView grid = main.findViewById(R.id.MainList);
        // Both the adapter and at least one child view must exist before titles can be read.
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0, 60);
        List<String> titles = new ArrayList<>();
        // Only the grid's existing child views are read, so titles outside its laid-out range are
        // not included.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void englishRestartsMainActivityInEnglishAndIsKeptForTheNextStart() {
        LegacyHost.start();
        SettingActivity setting = openSettingFromTheStart();
        setting.findViewById(R.id.tabEng).performClick();
        // Choosing English starts MainActivity with CLEAR_TOP and finishes the settings screen.
        Intent restart = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(setting.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The tab label reads in English, which shows the new locale reached the resources.
        assertEquals("Option", ((TextView) main.findViewById(R.id.tabOption)).getText().toString());
        // The grid now lists movie titles in English.
        assertTrue(titles(main).contains("Harbour Lights"));

        // Starting the stub again stands for a new app start; reading the language back shows the
        // choice was saved.
        LegacyHost.start();
        assertEquals("en_US", ResourceTaker.getInstance(RuntimeEnvironment.getApplication()).getCurrentLang());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Option", ((TextView) next.findViewById(R.id.tabOption)).getText().toString());
    }

    @Test
    public void onlyTheOtherLanguageTabSwitchesAndChineseIsKeptAfterEnglish() {
        LegacyHost.start();
        ResourceTaker rat = ResourceTaker.getInstance(RuntimeEnvironment.getApplication());
        rat.setCurrentLang("en_US");
        // Saved as the default so the settings screen opens already in English.
        rat.saveCurrentLanguageAsDefault();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.tabEng).performClick();
        // Pressing the tab of the current language starts nothing.
        assertNull(shadowOf(setting).getNextStartedActivity());
        setting.findViewById(R.id.tabChi).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        LegacyHost.start();
        // Chinese, chosen after English, is what a fresh start keeps.
        assertEquals("zh_TW", ResourceTaker.getInstance(RuntimeEnvironment.getApplication()).getCurrentLang());
    }

    @Test
    public void submitCommentOpensTheMailChooserForTheFeedbackAddress() {
        Intent chooser = pressOnSetting(R.id.btn_submitcomment);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("提交意見", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eachPageButtonOpensItsPageWithTheDeviceAndLanguage() {
        LegacyHost.start();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String info = "https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=";
        String android = "https://m.ticketing.example/mobile/android/";
        int[] buttons = {R.id.btn_contactus, R.id.btn_cinemarule, R.id.btn_unregister, R.id.btn_disclaimer, R.id.btn_tc, R.id.btn_privacy, R.id.btn_faq};
        // The buttons and pages arrays are read by the same index, and each page prefix ends with
        // & or ? so the common parameters can be appended directly.
        String[] pages = {info + "contactus&", android + "info.jsp?type=uarnr&", android + "UAunregIMEI.jsp?", info + "disclaimer&", info + "tnc&", info + "privacy&", info + "faq&"};
        // Every page gets the same query tail: the device id from ResourceTaker and zh_TW, the
        // language of a fresh start.
        String params = "imei=" + ResourceTaker.getInstance(setting).getDeviceId() + "&lang=zh_TW";
        for (int i = 0; i < buttons.length; i++) {
            setting.findViewById(buttons[i]).performClick();
            Intent page = shadowOf(setting).getNextStartedActivity();
            assertEquals(SettingWebActivity.class.getName(), page.getComponent().getClassName());
            // The URL is checked on the web screen itself, as the last URL its WebView loaded.
            SettingWebActivity web = Robolectric.buildActivity(SettingWebActivity.class, page).setup().get();
            assertEquals(pages[i] + params, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    @Test
    public void softwareUpdateOpensTheMarketPage() {
        Intent market = pressOnSetting(R.id.btn_swupdate);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link names the app's own package.
        assertEquals(Uri.parse("https://market.android.com/details?id=com.evnevo.uacinemaapps"), market.getData());
    }
}
