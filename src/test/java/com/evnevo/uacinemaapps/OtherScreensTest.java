/*
 * Tests poster loading through the ResourceTaker image cache, and the screens nothing links to:
 * the coming-soon list and two text pages. The poster tests check two things. A downloaded poster
 * is cached and handed back without a new download. A download that completes late must not
 * overwrite a row that has since been reused for another movie. The check for that is shared by
 * the today's and coming-soon adapters. The coming-soon test moves the default time zone so that
 * the device's local time is 14:00, and puts the zone back when it ends, together with the stub
 * value it changed.
 */
package com.evnevo.uacinemaapps;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.CityLine.Beans.ShowGroupBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import stub.app.AppHost;
import stub.legacy.CityLineStub;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Posters through the image cache; and the screens that nothing links to, each started on its own. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@After
	public void closeScreens() {
		// Closes every screen opened through FromStart, including the ones started directly in
		// this class.
		FromStart.closeAll();
	}

	@Test
	public void postersLoadIntoTheGridAndAreKeptInTheImageCache() {
		MainActivity main = FromStart.main();
		GridView grid = main.findViewById(R.id.MainList);
		ImageView poster = grid.getChildAt(0).findViewById(R.id.moiveImage);
		// The wait is on the image view's bitmap, not the adapter, because the poster reaches the
		// view only after the grid has already been filled.
		AppHost.idleUntil(() -> ((BitmapDrawable) poster.getDrawable()).getBitmap().getHeight() == 460, 20);
		String url = main.showGroupList.get(0).strLargeImage_tc;
		// The file must be in the download cache under the movie's large-image URL, the same URL
		// that queueDownloadImage is asked for below.
		assertNotNull(main.rat.getCachedDownloadFile(url));
		List<Drawable> cached = new ArrayList<>();
		// A false return, with the callback already run by the next line, shows that a cached
		// poster is handed back at once without queuing a download.
		assertFalse(main.rat.queueDownloadImage(url, main.rat.getDefImageUtil(), new BasicCallBack<Drawable>() {
			public void recivedData(Drawable image) {
				cached.add(image);
			}

			public void onFail(Exception ex) {
			}
		}));
		assertEquals(320, ((BitmapDrawable) cached.get(0)).getBitmap().getWidth());
	}

	@Test
	public void aLatePosterOfTodaysMoviesGoesNotToARowReusedForAnother() {
		MainActivity main = FromStart.main();
		GridView grid = main.findViewById(R.id.MainList);
		// Checked twice over the same movies: once with the grid's own adapter, then with a fresh
		// ListImageAdapter built from MainActivity's list of groups.
		assertRowKeepsItsPoster(grid.getAdapter(), main.showGroupList, grid);
		assertRowKeepsItsPoster(main.new ListImageAdapter(main.showGroupList), main.showGroupList, grid);
	}

	@Test
	public void aLatePosterOfComingSoonGoesNotToARowReusedForAnother() {
		LegacyHost.start();
		MovieListActivity soon = FromStart.start(MovieListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MovieListActivity.class));
		GridView grid = soon.findViewById(R.id.MainList);
		AppHost.idleUntil(() -> grid.getChildCount() > 0, 30);
		assertRowKeepsItsPoster(grid.getAdapter(), soon.showGroupList, grid);
	}

	/** A row shows the first movie, whose poster is still to come, and is then reused for the second, whose poster is in the cache. */
	static void assertRowKeepsItsPoster(ListAdapter adapter, List<ShowGroupBean> groups, ViewGroup parent) {
		// The adapters take their posters from this same ResourceTaker, so the drawables set
		// through it below are the ones getView sees.
		ResourceTaker rat = Steps.rat();
		// The screen's own poster downloads end first, so that none of them replaces a poster set here.
		ThreadPoolExecutor downloads = ReflectionHelpers.getField(rat, "dlTPE");
		// Polls until the pool's completed count catches up with its task count, so no earlier
		// download is still in flight.
		AppHost.idleUntil(() -> downloads.getCompletedTaskCount() == downloads.getTaskCount(), 30);
		// Clearing the first movie's drawable forces getView(0) to request its poster, which is
		// the download that finishes late.
		rat.setShowGroupDrawable(groups.get(0), null);
		View row = adapter.getView(0, null, parent);
		Drawable second = new ColorDrawable(Color.RED);
		rat.setShowGroupDrawable(groups.get(1), second);
		// Passing the row as convertView reuses it for the second movie, whose drawable is already
		// set.
		adapter.getView(1, row, parent);
		AppHost.idleUntil(() -> rat.getShowGroupDrawable(groups.get(0)) != null, 20);
		// Once the first poster is back, idling the main looper runs whatever the download posted
		// to the UI, and the reused row must still show the second movie's drawable.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(second, ((ImageView) row.findViewById(R.id.moiveImage)).getDrawable());
	}

	@Test
	public void comingSoonListsTheMoviesAndOpensOne() {
		CityLineStub stub = LegacyHost.start();
		// Opened in the afternoon: the device is in a zone where it is now 14:00. A movie's view ends tomorrow at 06:00.
		TimeZone zone = TimeZone.getDefault();
		// The offset is 14 minus the UTC hour. At 09:00 UTC it is +5; at 20:00 UTC it is -6;
		// either way the local hour is 14.
		ZoneOffset afternoon = ZoneOffset.ofHours(14 - ZonedDateTime.now(ZoneOffset.UTC).getHour());
		// viewEnd returns the previous view end of movie 103, which the finally block restores.
		Date viewEnd = stub.viewEnd("103", Date.from(LocalDate.now(afternoon).plusDays(1).atTime(6, 0).toInstant(afternoon)));
		// The default zone is changed only after the view end is computed in the same offset, so
		// "tomorrow at 06:00" is tomorrow in the device's zone.
		TimeZone.setDefault(TimeZone.getTimeZone(afternoon));
		try {
			MovieListActivity soon = FromStart.start(MovieListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MovieListActivity.class));
			GridView grid = soon.findViewById(R.id.MainList);
			AppHost.idleUntil(() -> grid.getChildCount() > 0, 30);
			// All five available movies, 九龍雨 among them.
			assertEquals(5, grid.getAdapter().getCount());
			assertEquals("星之花園", MoviesTest.title(grid, 0));
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			Intent detail = shadowOf(soon).getNextStartedActivity();
			assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals("105", detail.getStringExtra("SHOWID"));
		} finally {
			// The zone is put back even when an assertion fails, so later tests do not run in the
			// shifted zone.
			TimeZone.setDefault(zone);
			stub.viewEnd("103", viewEnd);
		}
	}

	@Test
	public void enquiryShowsItsText() {
		assertPage(EnquiryActivity.class, R.string.enquiry, R.string.enquirymsg);
	}

	@Test
	public void cinemaRulesShowTheirText() {
		assertPage(CinemaRulesActivity.class, R.string.cinemarule_title, R.string.cinemarule_msg);
	}

	/** Starts a page of text on its own and checks its title and text. */
	static void assertPage(Class<? extends android.app.Activity> type, int title, int text) {
		LegacyHost.start();
		// The page is started with a bare intent, so its title and text must come from the
		// activity alone.
		android.app.Activity page = FromStart.start(type, new Intent(RuntimeEnvironment.getApplication(), type));
		assertEquals(List.of(page.getString(title), page.getString(text)),
				List.of(MoviesTest.text(page, R.id.titleTextView), MoviesTest.text(page, R.id.contentTextView)));
	}
}
