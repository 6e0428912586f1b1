/*
 * Checks the main screen's web pages and the links that open MainActivity at one of them. start()
 * builds MainActivity the way a launch or a link does; for a link, it first asserts that the
 * package manager sends that link to MainActivity. assertPage then reads three things: the
 * fragment in the container, its WebView's last loaded URL and the header text. Pages load from
 * the stub's base URL whatever host the link names, so expected URLs are built from baseUrl().
 */
package com.zalvevo;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvevo.android.R;
import com.zalvevo.base.Utils;
import com.zalvevo.fragment.EditorClubFragement;
import com.zalvevo.fragment.NewsFragment;
import com.zalvevo.fragment.PrivateBookingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import stub.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages of the main screen, and the links that open MainActivity at a page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesAndDeepLinksTest {

    /**
     * The host the test links use. Loaded pages come from the stub's base URL instead, with the
     * language segment always chi in the expected URLs.
     */
    private static final String SITE = "https://www.movie-house.example";

    /** Starts MainActivity as the launcher's splash does, or as the system does for a link. */
    private static MainActivity start(String link) {
        UAApplication.sharedPreferences.edit().putBoolean("ua.app.isFirstLaunch", false).commit();
        Intent intent = new Intent();
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // Resolving the browsable VIEW intent checks the manifest's link handling as well as
            // the screen. The link itself is the failure message.
            assertEquals(link, MainActivity.class.getName(), handler.activityInfo.name);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // AppHost.idleUntil is called with an always-true condition after each navigation step,
        // before the page is read.
        AppHost.idleUntil(() -> true, 1);
        return main;
    }

    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The fragment's root view must be a WebView, because its last loaded URL is read through the
     * shadow.
     */
    private static void assertPage(MainActivity main, Class<?> page, String url, String header) {
        assertEquals(page, page(main).getClass());
        assertEquals(url, shadowOf((WebView) page(main).getView()).getLastLoadedUrl());
        assertEquals(header, ((TextView) main.findViewById(R.id.tvHeader)).getText().toString());
    }

    @Test
    public void newsPrivateBookingAndEditorClubShowTheirPagesInTheMainScreen() throws IOException {
        String base = AppHost.start().baseUrl();
        MainActivity main = start(null);
        main.findViewById(R.id.tab_bar_news).performClick();
        AppHost.idleUntil(() -> true, 1);
        assertPage(main, NewsFragment.class, base + "/chi/news?m=true", "最新消息及優惠");
        // AppHost.page reads the stub's HTML for that URL, to show the page served carries the
        // expected heading.
        assertTrue(AppHost.page(base + "/chi/news?m=true").contains("<h2>最新消息及優惠</h2>"));

        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // Drawer items are triggered through the menu directly. The test then moves back to news
        // to show the container swaps its fragment again.
        drawer.performIdentifierAction(R.id.btnPrivateBooking, 0);
        AppHost.idleUntil(() -> true, 1);
        assertPage(main, PrivateBookingFragment.class, base + "/chi/house/rental?m=true", "包場服務");
        assertTrue(AppHost.page(base + "/chi/house/rental?m=true").contains("<h2>影院租用</h2>"));
        drawer.performIdentifierAction(R.id.btnNews, 0);
        AppHost.idleUntil(() -> true, 1);
        assertPage(main, NewsFragment.class, base + "/chi/news?m=true", "最新消息及優惠");

        // An /eng/magazine link lands on the magazine fragment, which loads the chi magazine page
        // from the stub.
        MainActivity magazine = start(SITE + "/eng/magazine");
        assertPage(magazine, EditorClubFragement.class, base + "/chi/magazine?m=true", "電影雜誌");
        assertTrue(AppHost.page(base + "/chi/magazine?m=true").contains("<h2>編輯推介</h2>"));
    }

    @Test
    public void deepLinksOpenTheFilmsOnSaleTheFilmsComingAndTheNews() {
        String base = AppHost.start().baseUrl();
        // Presetting the static to ComingSoon means the plain movies link must itself switch the
        // list to films now showing, not keep the earlier choice.
        Utils.movieAvailability = Utils.MovieAvailability.ComingSoon;
        MainActivity onSale = start(SITE + "/eng/movies");
        RecyclerView showing = onSale.findViewById(R.id.recycler_view);
        AppHost.idleUntil(() -> showing.getAdapter().getItemCount() > 0, 30);
        assertTrue(AppHost.texts(onSale).containsAll(List.of("正在上映", "長途航程", "午夜花園", "紙老虎")));

        // The #coming fragment of the link selects the coming films, two of them in the stub's
        // data.
        MainActivity coming = start(SITE + "/eng/movies#coming");
        RecyclerView films = coming.findViewById(R.id.recycler_view);
        AppHost.idleUntil(() -> films.getAdapter().getItemCount() > 0, 30);
        assertEquals(2, films.getAdapter().getItemCount());
        assertTrue(AppHost.texts(coming).containsAll(List.of("即將上映", "北極光", "潮與石")));

        // A news link opens the same news page as the news tab does.
        assertPage(start(SITE + "/eng/news"), NewsFragment.class, base + "/chi/news?m=true", "最新消息及優惠");
    }
}
