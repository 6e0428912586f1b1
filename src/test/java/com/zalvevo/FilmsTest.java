/*
 * Tests MainActivity's film list: the drop-down switching between now showing (3 films) and coming
 * soon (2 films), the right button toggling between a linear list and a poster carousel, and a
 * pinch on the carousel that opens the zoomed poster. startMain is shared by the other test
 * classes as their way into a loaded main screen. pinch and touch build multi-finger MotionEvents
 * by hand and dispatch them straight to the view.
 */
package com.zalvevo;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.PopupImageActivity;
import com.zalvevo.server.object.Film;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Films now showing and coming soon, as a list or a poster carousel, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FilmsTest {

    private MainActivity main;
    private RecyclerView films;

    @Before
    public void start() {
        main = startMain();
        films = main.findViewById(R.id.recycler_view);
    }

    /** Starts the app on the films now showing, as a list, and waits for them. */
    static MainActivity startMain() {
        AppHost.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView films = main.findViewById(R.id.recycler_view);
        // Returns only once at least one film row is attached.
        AppHost.idleUntil(() -> films.getChildCount() > 0, 30);
        return main;
    }

    @Test
    public void theDropDownSwitchesBetweenNowShowingAndComingSoonAndAFilmOpensItsDetail() {
        assertEquals(3, films.getAdapter().getItemCount());
        // The drop-down is opened before its coming-soon header is chosen.
        main.findViewById(R.id.dropDownTitleTextView).performClick();
        main.findViewById(R.id.headerTextViewComing).performClick();
        AppHost.idleUntil(() -> films.getAdapter().getItemCount() == 2, 30);
        assertEquals("即將上映", ((TextView) main.findViewById(R.id.dropDownTitleTextView)).getText().toString());
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of("北極光", "潮與石")) && !texts.contains("長途航程"));

        films.getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(FilmDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Row 1 of the coming list is film F005, passed as JSON under FILM_ITEM.
        assertEquals("F005", new Gson().fromJson(detail.getStringExtra(Constant.FILM_ITEM), Film.class).filmId);

        main.findViewById(R.id.headerTextViewOnSale).performClick();
        // Choosing the on-sale header brings the three films back.
        AppHost.idleUntil(() -> films.getAdapter().getItemCount() == 3, 30);
    }

    @Test
    public void theRightButtonTogglesBetweenListAndCarouselAndOnlyTheCarouselTakesAPinch() {
        ImageButton right = main.findViewById(R.id.btnRight);
        assertSame(LinearLayoutManager.class, films.getLayoutManager().getClass());
        // In list mode a pinch starts nothing.
        pinch(films);
        assertNull(shadowOf(main).getNextStartedActivity());

        right.performClick();
        assertSame(CarouselLayoutManager.class, films.getLayoutManager().getClass());
        // The button's icon tracks the mode: ic_list while the carousel shows, ic_poster while the
        // list shows.
        assertEquals(R.mipmap.ic_list, shadowOf(right.getDrawable()).getCreatedFromResId());
        AppHost.idleUntil(() -> films.getChildCount() > 0, 30);
        // Carousel rows have no tvSub view at all.
        assertNull("the carousel rows have no release date", films.getChildAt(0).findViewById(R.id.tvSub));

        right.performClick();
        assertSame(LinearLayoutManager.class, films.getLayoutManager().getClass());
        assertEquals(R.mipmap.ic_poster, shadowOf(right.getDrawable()).getCreatedFromResId());
        AppHost.idleUntil(() -> films.getChildCount() > 0, 30);
        assertEquals(View.VISIBLE, films.getChildAt(0).findViewById(R.id.tvSub).getVisibility());
    }

    @Test
    public void aPinchOnTheCarouselOpensTheZoomedPosterWhoseTapOpensTheDetail() {
        main.findViewById(R.id.btnRight).performClick();
        AppHost.idleUntil(() -> films.getChildCount() > 0, 30);
        pinch(films);
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupImageActivity.class.getName(), popup.getComponent().getClassName());
        // The popup's image URL ends in the film's image path; here it is F001, the first film.
        assertTrue(popup.getStringExtra("imageUrl").endsWith("/images/film/F001.png"));

        PopupImageActivity poster = Robolectric.buildActivity(PopupImageActivity.class, popup).setup().get();
        PhotoView image = poster.findViewById(R.id.ivPoster);
        // Polls for the poster's scale to reach exactly 1.6f, which the popup applies after it
        // opens.
        AppHost.idleUntil(() -> image.getScale() == 1.6f, 10);
        image.performClick();
        Intent detail = shadowOf(poster).getNextStartedActivity();
        assertEquals(FilmDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("F001", new Gson().fromJson(detail.getStringExtra(Constant.FILM_ITEM), Film.class).filmId);
        // Tapping the poster opens the film's detail and closes the popup.
        assertTrue(poster.isFinishing());
    }

    /** Two fingers that spread apart on the view, as a user's pinch. */
    static void pinch(View view) {
        // Finger 0 goes down at x=100.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The pointer index is shifted into the action, so this is finger 1 going down at x=200.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // Over five steps finger 0 moves 90, 80, … 50 and finger 1 moves 230, 260, … 350. The gap
        // between them widens from 100 to 300, which makes this a spread.
        for (int step = 1; step <= 5; step++) view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 - 10 * step, 200 + 30 * step));
        // Finger 1 lifts at its final position, leaving only finger 0 down.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 350));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50));
    }

    /**
     * Builds one pointer per x. Pointer ids match their index (0, 1, …), and every pointer has
     * y=150.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 150;
        }
        long now = SystemClock.uptimeMillis();
        // downTime equals eventTime for every event, not the start of the gesture. The remaining
        // arguments are meta state 0, button state 0, precision 1 on both axes, and device, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
