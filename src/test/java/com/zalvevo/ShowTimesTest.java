/*
 * Drives a film's detail screen under Robolectric against the stub server reached through AppHost,
 * and checks how its show times look and what clicking them does. The @Before method opens the
 * first film and waits until the first cinema's row has bound its four show times, so every test
 * starts from the same laid-out firstRow. Most tests click cells and read the intents Robolectric
 * records instead of running the next screen. Two tests then build SeatPreviewActivity from that
 * recorded intent. One test checks the colour thresholds by binding ShowTimeAdapter directly, with
 * no screen at all.
 */
package com.zalvevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvevo.activity.SeatPreviewActivity;
import com.zalvevo.adapter.ShowTimeAdapter;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.PopupImageActivity;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stub.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A film's show times by date (SessionsFragment … ShowTimeAdapter), and the film info popup. */
@RunWith(RobolectricTestRunner.class)
public class ShowTimesTest {

    private FilmDetailActivity detail;
    /** The show times of the first cinema on the first day: 11:30, 14:20, 17:10 and 20:00. */
    private RecyclerView firstRow;

    /**
     * The waits must run in this order: the show-time RecyclerView exists only once the sessions
     * have loaded. Waiting for exactly four children also ensures the cells are attached, because
     * getChildAt only sees attached views.
     */
    @Before
    public void openTheFirstFilmsShowTimes() {
        detail = FilmDetailTest.openFilm(false, 0);
        AppHost.idleUntil(() -> detail.findViewById(R.id.rvShowtime) != null, 30);
        firstRow = detail.findViewById(R.id.rvShowtime);
        AppHost.idleUntil(() -> firstRow.getChildCount() == 4, 10);
    }

    @Test
    public void showTimesComeInOneTabPerDateAndAShowTimeOpensTheSeatPreview() {
        // Five date tabs. The first two titles end with fixed day words after a newline; the third
        // ends with its date.
        PagerAdapter days = ((ViewPager) detail.findViewById(R.id.vp_sessions)).getAdapter();
        assertEquals(5, days.getCount());
        // The expected third title is built the same way the page should be: today plus 2 days,
        // formatted "MMM dd" in the traditional Chinese locale. That keeps the check valid on any
        // run date, and Calendar.add carries over month ends.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        String third = new SimpleDateFormat("MMM dd", Locale.TRADITIONAL_CHINESE).format(day.getTime());
        assertTrue(days.getPageTitle(0).toString().endsWith("\n今天"));
        assertTrue(days.getPageTitle(1).toString().endsWith("\n明天"));
        assertTrue(days.getPageTitle(2) + " / " + third, days.getPageTitle(2).toString().endsWith("\n" + third));

        // Two cinemas are listed, and firstRow belongs to the one at index 0.
        ListView cinemas = detail.findViewById(R.id.sessionListView);
        assertEquals(2, cinemas.getCount());
        assertEquals("海濱戲院", ((TextView) cinemas.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        List<String> times = new ArrayList<>();
        for (int i = 0; i < 4; i++) times.add(((TextView) firstRow.getChildAt(i).findViewById(R.id.tvShowtime)).getText().toString());
        assertEquals(List.of("11:30", "14:20", "17:10", "20:00"), times);

        // The session reaches SeatPreviewActivity as JSON under Constant.SESSION_ITEM. Decoding it
        // with Gson shows the site id and time of the clicked cell were carried over.
        firstRow.getChildAt(0).performClick();
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(SeatPreviewActivity.class.getName(), preview.getComponent().getClassName());
        Session session = new Gson().fromJson(preview.getStringExtra(Constant.SESSION_ITEM), Session.class);
        assertEquals("1001", session.siteId);
        assertEquals("11:30", session.getShowtime());
    }

    @Test
    public void showTimesTakeTheColourOfTheirSeatsLeftAndAFullHouseSaysSo() {
        // Indexed by cell: 11:30 is green, 14:20 orange and 17:10 red. The fourth cell is the full
        // one.
        int[] colours = {R.drawable.session_indicator_green, R.drawable.session_indicator_orange, R.drawable.session_indicator_red};
        for (int i = 0; i < 3; i++) {
            ImageView indicator = firstRow.getChildAt(i).findViewById(R.id.sessionIndicatorImageView);
            assertEquals(colours[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(View.GONE, firstRow.getChildAt(i).findViewById(R.id.tvFullHouse).getVisibility());
        }
        // A full show time shows its label, and clicking it raises an alert instead of starting an
        // activity, so nothing should be queued as the next started activity.
        View full = firstRow.getChildAt(3);
        assertEquals(View.VISIBLE, full.findViewById(R.id.tvFullHouse).getVisibility());
        full.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("此場次已滿座。", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void belowFifteenPercentIsRedAboveFortyFiveGreenAndBetweenBothOrange() {
        // Values on each side of both thresholds. 0.14 gives red, 0.15 and 0.45 give orange, and
        // 0.46 gives green, so exactly 15% and exactly 45% both count as orange.
        float[] seatsLeft = {0.14f, 0.15f, 0.45f, 0.46f};
        int[] colours = {R.drawable.session_indicator_red, R.drawable.session_indicator_orange,
                R.drawable.session_indicator_orange, R.drawable.session_indicator_green};
        List<Session> sessions = new ArrayList<>();
        for (float left : seatsLeft) {
            Session session = new Session();
            session.showTime = new Date();
            session.seatsAvailable = left;
            sessions.add(session);
        }
        // Raw types let the test call createViewHolder and bindViewHolder, the same path
        // RecyclerView takes, without naming the holder type. The FrameLayout gives inflation a
        // parent, and the view type passed is 0.
        RecyclerView.Adapter adapter = new ShowTimeAdapter(sessions);
        FrameLayout parent = new FrameLayout(detail);
        for (int i = 0; i < seatsLeft.length; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, i);
            ImageView indicator = holder.itemView.findViewById(R.id.sessionIndicatorImageView);
            assertEquals("seats left " + seatsLeft[i], colours[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void withNoNetworkTheSeatPreviewTakesItsSpinnerDown() throws Exception {
        // The intent recorded by clicking the first show time is reused to build the preview
        // screen.
        firstRow.getChildAt(0).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // No server answers: the app makes its API client again for an address where none listens.
        Field client = APIServer.class.getDeclaredField("APIInterface");
        // Clearing the static APIInterface field by reflection makes the app build its client
        // again from BASE_URL on the next request.
        client.setAccessible(true);
        client.set(null, null);
        APIServer.BASE_URL = "https://localhost:1";
        try {
            Robolectric.buildActivity(SeatPreviewActivity.class, intent).setup();
            // The preview puts up a ProgressDialog while it loads. The wait passes only once the
            // failed request has taken that dialog down.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            AppHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10);
        } finally {
            client.set(null, null);
            AppHost.server();
        }
    }

    @Test
    public void theFilmInfoPopupOfTheSeatPreviewShowsTheFilm() {
        firstRow.getChildAt(0).performClick();
        SeatPreviewActivity preview = Robolectric.buildActivity(SeatPreviewActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.btnFilmInfo).performClick();
        // The popup is looked up by its fragment tag. The test waits for it because it appears
        // only some time after the click.
        AppHost.idleUntil(() -> preview.getSupportFragmentManager().findFragmentByTag("popup_film_info") != null, 30);
        DialogFragment popup = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("popup_film_info");
        View view = popup.getView();
        assertEquals("長途航程", ((TextView) view.findViewById(R.id.tvMovieName)).getText().toString());
        assertEquals("128 分鐘", ((TextView) view.findViewById(R.id.tvDuration)).getText().toString());
        assertEquals("陳志強", ((TextView) view.findViewById(R.id.tvDirector)).getText().toString());

        // The video thumbnail starts a view intent whose data is the vnd scheme followed by the
        // video id. The poster opens PopupImageActivity.
        view.findViewById(R.id.youtubeView).performClick();
        assertEquals("vnd.youtube:Vx7Sm2Kf9Qa", shadowOf(preview).getNextStartedActivity().getDataString());
        view.findViewById(R.id.ivPoster).performClick();
        assertEquals(PopupImageActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        // Idling the main looper after Close lets the dismissal's fragment transaction run before
        // isAdded is checked.
        view.findViewById(R.id.btnClose).performClick();
        shadowOf(preview.getMainLooper()).idle();
        assertFalse(popup.isAdded());
    }
}
