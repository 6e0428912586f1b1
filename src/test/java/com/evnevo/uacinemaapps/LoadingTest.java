/*
 * Covers the app's start-up path: a normal run of LoadingActivity hands MainActivity an intent
 * marked as coming from LOADING, and MainActivity, built from that same intent, fills its grid
 * with today's movies in a fixed order. When the master data cannot be fetched, the splash stays
 * open with an error dialog, and cancelling that dialog finishes it without starting any screen.
 * Both tests call LegacyHost.start first and then poll with AppHost.idleUntil, because the results
 * arrive only after setup has returned.
 */
package com.evnevo.uacinemaapps;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.evnevo.CityLine.CLAPIUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stub.app.AppHost;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: LoadingActivity waits for its four slots, then MainActivity lists today's movies. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    @Test
    public void loadingOpensMainActivityWhichListsTodaysMovies() {
        LegacyHost.start();
        // The clock is read before setup, so the four-second check covers the whole splash, setup
        // included; this test therefore takes at least four real seconds.
        long started = System.currentTimeMillis();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppHost.idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null, 60);
        assertTrue("the splash stays at least 4 s", System.currentTimeMillis() - started >= 4000);
        // Unlike the peek used while waiting, getNextStartedActivity takes the intent off the
        // queue, so it is read only once.
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LOADING", next.getStringExtra(MainActivity.EXTRA_FROM));
        AppHost.idleUntil(loading::isFinishing, 5);

        // MainActivity is built from the recorded intent, so it gets the same extras, EXTRA_FROM
        // included, that LoadingActivity passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView grid = main.findViewById(R.id.MainList);
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 60);
        List<String> titles = new ArrayList<>();
        // Titles are read from the laid-out children in grid order, so the expected list also
        // fixes the order in which the movies are shown.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString());
        }
        // 靜潮 (106), within its viewing dates but not available, is left out.
        assertEquals(List.of("星之花園", "午夜渡輪", "九龍雨", "紙龍", "港灣燈火"), titles);
    }

    @Test
    public void aMasterDataFailureShowsTheErrorAndCancellingItClosesTheApp() {
        LegacyHost.start();
        // Redirecting CLAPIUtil.BASE_URL makes the master data requests fail, and the screen must
        // report this with its network-timeout message.
        CLAPIUtil.BASE_URL = "https://localhost:1/clapi";
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(loading.getString(R.string.error_network_timeout), shadowOf(error).getMessage().toString());
        // The error alone must not close the app; only cancelling it does, and the splash must not
        // start MainActivity on its way out.
        assertFalse(loading.isFinishing());
        error.cancel();
        AppHost.idleUntil(loading::isFinishing, 5);
        assertNull(shadowOf(loading).peekNextStartedActivity());
    }
}
