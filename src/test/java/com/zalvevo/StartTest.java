/*
 * Checks the app's start against the stub server. It covers the splash's timed hand-off, the
 * intent that hands off, MainActivity's film list, and that backing out of the splash stops the
 * hand-off. Each test calls AppHost.start() before building any activity.
 */
package com.zalvevo;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.zalvevo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import stub.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the splash shows its GIF, then after 3 s MainActivity lists the films now showing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainActivityWhichListsTheFilmsNowShowing() {
        AppHost.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.ivGIFLoader)).getDrawable());

        // Idling 2900 ms and then 100 ms more shows that nothing has started just before the 3000
        // ms mark and that MainActivity has started at it. This pins the delay to within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the splash's own intent. Three films are expected once its
        // adapter has items.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView films = main.findViewById(R.id.recycler_view);
        AppHost.idleUntil(() -> films.getAdapter() != null && films.getAdapter().getItemCount() > 0, 30);
        assertEquals(3, films.getAdapter().getItemCount());
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of("長途航程", "午夜花園", "紙老虎")));
    }

    @Test
    public void backOnTheSplashLeavesTheAppWithoutOpeningMain() {
        AppHost.start();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back, then the whole lifecycle down to destroy, then a full 3000 ms of looper time. A
        // hand-off still pending would run in that window, and the null check shows none does.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
