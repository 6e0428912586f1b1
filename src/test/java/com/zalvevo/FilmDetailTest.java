/*
 * Tests FilmDetailActivity reached in two ways: by tapping a film in MainActivity's now-showing or
 * coming list (openFilm), or by a movie link resolved through the app's intent filters. showDetail
 * builds the activity and polls until both the tab pager's adapter and the details view exist,
 * because the film loads asynchronously. The tests check the poster popup, the expanding synopsis,
 * the trailer, sharing, the tab set for coming films, and the alert for an unknown film. tabTitles
 * reads the pager's titles.
 */
package com.zalvevo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvevo.android.R;
import com.zalvevo.base.PopupImageActivity;
import com.zalvevo.server.APIServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import at.blogc.android.views.ExpandableTextView;
import stub.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Film detail (FilmDetailActivity, FilmDetailFragment), from a film of the list and from a link. */
@RunWith(RobolectricTestRunner.class)
public class FilmDetailTest {

    @Before
    public void pointAtTheStub() {
        // openFilm starts the app again through startMain; this call covers the link tests, which
        // build the detail screen directly.
        AppHost.start();
    }

    /** Starts the app, picks the film at the given row of the now showing or coming list, and opens its detail. */
    static FilmDetailActivity openFilm(boolean coming, int row) {
        MainActivity main = FilmsTest.startMain();
        RecyclerView films = main.findViewById(R.id.recycler_view);
        if (coming) {
            // Switches to the coming list, then waits until both of its films are attached as
            // children, so that getChildAt(row) has a view to tap.
            main.findViewById(R.id.headerTextViewComing).performClick();
            AppHost.idleUntil(() -> films.getAdapter().getItemCount() == 2 && films.getChildCount() == 2, 30);
        }
        // The row is an index into the attached children, not into the adapter.
        films.getChildAt(row).performClick();
        return showDetail(shadowOf(main).getNextStartedActivity());
    }

    static FilmDetailActivity showDetail(Intent intent) {
        FilmDetailActivity detail = Robolectric.buildActivity(FilmDetailActivity.class, intent).setup().get();
        ViewPager tabs = detail.findViewById(R.id.vp_film_detail);
        // tvGenre appears only once the details page has been inflated, so its presence marks a
        // loaded film.
        AppHost.idleUntil(() -> tabs.getAdapter() != null && detail.findViewById(R.id.tvGenre) != null, 30);
        return detail;
    }

    private static List<String> tabTitles(FilmDetailActivity detail) {
        PagerAdapter tabs = ((ViewPager) detail.findViewById(R.id.vp_film_detail)).getAdapter();
        // A single tab gives one title; otherwise only the first two titles are read.
        return tabs.getCount() == 1 ? List.of(tabs.getPageTitle(0).toString())
                : List.of(tabs.getPageTitle(0).toString(), tabs.getPageTitle(1).toString());
    }

    @Test
    public void aFilmOpensItsDetailWithPosterTabsDetailsTrailerAndShare() {
        FilmDetailActivity detail = openFilm(false, 0);
        List<String> texts = AppHost.texts(detail);
        // texts.toString() is the failure message, so a failure prints every text on screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("長途航程", "劇情", "IIA", "粵語", "128 分鐘", "黃家明、林嘉欣", "陳志強",
                "一名老船長帶着孫女作最後一次遠航。")));
        // The subtitle must match the release date as the film item itself formats it.
        assertEquals(detail.getFilmItem().getReleaseDate(detail), ((TextView) detail.findViewById(R.id.tvSub)).getText().toString());
        assertEquals(List.of("場次", "電影資料"), tabTitles(detail));

        detail.findViewById(R.id.ivPoster).performClick();
        Intent poster = shadowOf(detail).getNextStartedActivity();
        assertEquals(PopupImageActivity.class.getName(), poster.getComponent().getClassName());
        assertEquals(detail.getFilmItem().imageUrl, poster.getStringExtra("imageUrl"));

        ExpandableTextView synopsis = detail.findViewById(R.id.tvSynopsis);
        // btnMore toggles the synopsis. Running the looper for a second lets the expand animation
        // finish, and once the synopsis is expanded the "more" label is hidden.
        detail.findViewById(R.id.btnMore).performClick();
        shadowOf(detail.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(synopsis.isExpanded());
        assertEquals(View.GONE, detail.findViewById(R.id.btnMoreTextView).getVisibility());
        detail.findViewById(R.id.btnMore).performClick();
        shadowOf(detail.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(synopsis.isExpanded());

        detail.findViewById(R.id.youtubeView).performClick();
        // The trailer opens as a vnd.youtube URI built from the film's video id.
        assertEquals(Uri.parse("vnd.youtube:Vx7Sm2Kf9Qa"), shadowOf(detail).getNextStartedActivity().getData());

        shadowOf(detail).clickMenuItem(R.id.btnShare);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is a fixed line, then the title, then a link built from BASE_URL,
        // "/chi/movie/" and the film id.
        assertEquals("推介這部電影：\n長途航程\n" + APIServer.BASE_URL + "/chi/movie/F001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLinkToAFilmOpensItsDetail() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.movie-house.example/eng/movie/F002"));
        ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(FilmDetailActivity.class.getName(), handler.name);

        // The intent is made explicit but keeps the link data, from which the screen loads F002.
        FilmDetailActivity detail = showDetail(link.setClassName(handler.packageName, handler.name));
        assertEquals("午夜花園", ((TextView) detail.findViewById(R.id.tvMovieName)).getText().toString());
        assertEquals(List.of("場次", "電影資料"), tabTitles(detail));
    }

    @Test
    public void aComingFilmGetsOnlyTheDetailsTabWithoutDurationOrTrailer() {
        FilmDetailActivity detail = openFilm(true, 1);
        assertEquals("潮與石", ((TextView) detail.findViewById(R.id.tvMovieName)).getText().toString());
        // A coming film gets only the details tab, and its duration and trailer views are hidden.
        assertEquals(List.of("電影資料"), tabTitles(detail));
        assertEquals(View.GONE, detail.findViewById(R.id.tvDuration).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.youtubeContainerView).getVisibility());
    }

    @Test
    public void aLinkToAnUnknownFilmSaysSoAndCloses() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.movie-house.example/chi/movie/F999"));
        FilmDetailActivity detail = Robolectric.buildActivity(FilmDetailActivity.class, link).setup().get();
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("找不到此電影。", shadowOf(dialog).getTitle().toString());
        // For an unknown film, no adapter is set on the tab pager.
        assertNull(((ViewPager) detail.findViewById(R.id.vp_film_detail)).getAdapter());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(detail.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
    }
}
