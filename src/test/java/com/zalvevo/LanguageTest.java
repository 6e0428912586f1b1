/*
 * Checks, under Robolectric, how the language the user picks reaches both the screen and
 * Utils.LocaleString. Each test first calls AppHost.start, which brings up the stub server. It
 * then either picks the language through the app's dialog or writes it straight into
 * UAApplication.sharedPreferences, and reads the tab labels back through tabs. A language change
 * only shows once the ActivityController hands back a different MainActivity, so the tests wait
 * for that new instance before checking labels. The last test clears Utils' two static string
 * tables by reflection so that the bundled-then-server order starts over.
 */
package com.zalvevo;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stub.app.AppHost;
import stub.app.ApiStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The language: the first-launch picker, the Settings row, and the texts of Utils.LocaleString. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Reads the labels in the bar's order (film, cinemas, news, member), so one list comparison
     * checks both the texts and their positions.
     */
    private static List<String> tabs(MainActivity main) {
        return List.of(((TextView) main.findViewById(R.id.tab_bar_film)).getText().toString(),
                ((TextView) main.findViewById(R.id.tab_bar_cinemas)).getText().toString(),
                ((TextView) main.findViewById(R.id.tab_bar_news)).getText().toString(),
                ((TextView) main.findViewById(R.id.tab_bar_member)).getText().toString());
    }

    @Test
    public void firstLaunchPickerPutsTraditionalChineseFirstAndRecreatesTheScreenInTheChosenLanguage() {
        AppHost.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
        MainActivity first = controller.get();
        // No language is stored yet, so the first screen shows the Traditional Chinese labels
        // before the picker is answered.
        assertEquals(List.of("電影", "戲院", "消息", "會員"), tabs(first));

        AlertDialog picker = AppHost.shownAlert();
        assertEquals("語言", shadowOf(picker).getTitle().toString());
        assertEquals(List.of("繁體中文", "English"), List.of(shadowOf(picker).getItems()).stream().map(Object::toString).toList());
        // The picker can't be cancelled, so the first launch can't get past it without a choice.
        assertFalse(shadowOf(picker).isCancelable());
        // Item 1 is the second entry checked above, English, which is stored as "en_US".
        shadowOf(picker).clickOnItem(1);
        // The chosen language shows only on a recreated activity, so this waits until the
        // controller holds a new MainActivity rather than checking the old one.
        AppHost.idleUntil(() -> controller.get() != first, 10);

        assertEquals("en_US", UAApplication.sharedPreferences.getString(Constant.APP_LANG, null));
        assertEquals(List.of("Movies", "Cinemas", "News", "Member"), tabs(controller.get()));
        assertNull("the picker shows on the first launch only", AppHost.shownAlert());
    }

    @Test
    public void settingsChangesTheLanguageLater() {
        AppHost.start();
        // Marking the first launch as done keeps the picker away, and English is stored before the
        // activity is built so it starts in English.
        UAApplication.sharedPreferences.edit().putBoolean("ua.app.isFirstLaunch", false).putString(Constant.APP_LANG, "en_US").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        assertEquals("Movies", tabs(first).get(0));

        ((NavigationView) first.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.btnSetting, 0);
        // The Settings page loads after the menu action, and its language row existing is the sign
        // that it is on screen.
        AppHost.idleUntil(() -> first.findViewById(R.id.tvLang) != null, 10);
        assertEquals("Settings", ((TextView) first.findViewById(R.id.tvHeader)).getText().toString());
        first.findViewById(R.id.tvLang).performClick();
        AlertDialog picker = AppHost.shownAlert();
        assertEquals("Language", shadowOf(picker).getTitle().toString());
        // Item 0 is Traditional Chinese, which is stored as "zh_HK".
        shadowOf(picker).clickOnItem(0);
        AppHost.idleUntil(() -> controller.get() != first, 10);

        assertEquals("zh_HK", UAApplication.sharedPreferences.getString(Constant.APP_LANG, null));
        // The stored "zh_HK" maps to "chi", the language segment that appears in the server page
        // URLs checked in the other tests.
        assertEquals("chi", Utils.getAppSystemLanguage());
        assertEquals(List.of("電影", "戲院", "消息", "會員"), tabs(controller.get()));
    }

    /** Every stored language with "zh" reads the "tc" column, every other the "en" one; "sc" is never picked. */
    @Test
    public void theLocaleKeyFollowsTheStoredLanguage() {
        AppHost.start();
        // Each commit comes before the lookup, since LocaleString follows whatever language is
        // stored when it is called.
        UAApplication.sharedPreferences.edit().putString(Constant.APP_LANG, "en_US").commit();
        assertEquals("Tell a Friend", Utils.LocaleString("setting_share"));
        UAApplication.sharedPreferences.edit().putString(Constant.APP_LANG, "zh_HK").commit();
        assertEquals("告訴朋友", Utils.LocaleString("setting_share"));
        // "zh_CN" also contains "zh", so it reads the same "tc" text as "zh_HK".
        UAApplication.sharedPreferences.edit().putString(Constant.APP_LANG, "zh_CN").commit();
        assertEquals("告訴朋友", Utils.LocaleString("setting_share"));
    }

    /**
     * The bundled file answers until the server's dictionary arrives, which then replaces it; a
     * key that neither holds comes back as itself, and no key as null.
     */
    @Test
    public void theServerStringsReplaceTheBundledOnesOnceTheyArrive() {
        ApiStub server = AppHost.start();
        // Both static tables are nulled so that this test sees the bundled file answer first and
        // the server dictionary replace it afterwards.
        ReflectionHelpers.setStaticField(Utils.class, "serverStrings", null);
        ReflectionHelpers.setStaticField(Utils.class, "localeStrings", null);
        // The server's "tc" text for the key is read from the stub's dictionary, which is the
        // value the wait below expects to see.
        String serverText = server.strings.get("setting_share_body").get("tc");

        assertEquals("用這個程式查看場次、手機購買戲票。", Utils.LocaleString("setting_share_body"));
        assertEquals("no_such_key", Utils.LocaleString("no_such_key"));
        // The switch to the server's dictionary happens in the background, so the test polls until
        // the same key returns the server's text.
        AppHost.idleUntil(() -> Utils.LocaleString("setting_share_body").equals(serverText), 10);
        assertTrue(Utils.LocaleString("dlg_house_policy").startsWith("<b>院規</b>"));
        assertEquals("no_such_key", Utils.LocaleString("no_such_key"));
        // An empty key gives null, unlike an unknown key, which is echoed back.
        assertNull(Utils.LocaleString(""));
    }
}
