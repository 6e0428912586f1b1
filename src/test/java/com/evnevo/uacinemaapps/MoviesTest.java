/*
 * Drives today's movie list and a movie's detail screen on Robolectric, either from the start
 * through FromStart.main or by starting MovieDetailActivity directly with the extras its caller
 * would pass. Each detail test waits until the district bar is shown, which is taken as the sign
 * that the schedule has loaded. The schedule is then read through its view tree: headers(),
 * times() and time() walk the cinema rows and their time cells. Fixed show times of movie 104,
 * together with the current wall-clock time, decide how many dates the list holds. Every screen a
 * test opens is closed in the @After method.
 */
package com.evnevo.uacinemaapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stub.app.AppHost;
import stub.legacy.CityLineStub;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today's movies (MainActivity) and a movie's detail (MovieDetailActivity), from the start. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {

	@After
	public void closeScreens() {
		// closeAll stops and destroys every screen FromStart opened, so their timers do not
		// outlive the test that made them.
		FromStart.closeAll();
	}

	@Test
	public void todaysMoviesSwitchFromGridToListAndAMovieOpensItsDetail() {
		MainActivity main = FromStart.main();
		GridView grid = main.findViewById(R.id.MainList);
		ListView list = main.findViewById(R.id.MainList2);
		assertTrue(grid.isShown());
		assertFalse(list.isShown());

		// The same button toggles between grid and list; the second press at the end of the test
		// must bring the grid back and hide the list again.
		main.findViewById(R.id.btn_viewtype).performClick();
		AppHost.idleUntil(() -> list.getChildCount() > 0, 10);
		assertFalse(grid.isShown());
		assertEquals("午夜渡輪", title(list, 1));
		// Position 1 is the second movie in both layouts, so the list and the grid lead to the
		// same SHOWID, 104.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("104", detail.getStringExtra("SHOWID"));

		main.findViewById(R.id.btn_viewtype).performClick();
		AppHost.idleUntil(grid::isShown, 10);
		assertFalse(list.isShown());
	}

	@Test
	public void aMovieShowsItsDetailsDatesCinemasAndShowTimesWhichOpenTheShow() {
		MainActivity main = FromStart.main();
		GridView grid = main.findViewById(R.id.MainList);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// FromStart.open pauses and stops MainActivity before building the detail screen, the way
		// the task would when the detail is started.
		MovieDetailActivity detail = FromStart.open(main, MovieDetailActivity.class);
		AppHost.idleUntil(() -> detail.findViewById(R.id.districtListLinearLayout).isShown(), 60);
		assertEquals("午夜渡輪", text(detail, R.id.textMovieName));
		assertEquals("李家明", text(detail, R.id.textMovieDirector));
		assertEquals("101分鐘", text(detail, R.id.textMovieLength));

		View description = detail.findViewById(R.id.descriptionbox);
		assertFalse(description.isShown());
		detail.findViewById(R.id.descriptiontabheader).performClick();
		assertTrue(description.isShown());
		// The description text is compared after trim, so leading or trailing whitespace in the
		// source does not matter.
		assertEquals("午夜渡輪：城市夜色的故事。", text(detail, R.id.textMovieDescription).trim());

		Gallery dates = detail.findViewById(R.id.galleryDateList);
		// The check is only "at least six" because whether today is listed depends on the time the
		// test runs; theDatesAreTheDays... pins the exact count.
		assertTrue(dates.getAdapter().getCount() >= 6);
		ViewGroup schedule = detail.findViewById(R.id.cinemalist);
		assertEquals(List.of("中環碼頭戲院", "彌敦戲院", "導演會所", "氹仔戲院"), headers(schedule));

		// time() returns the first matching cell, which belongs to the first cinema header, so the
		// show opened here is at venue 19.
		time(schedule, "14:00").performClick();
		Intent show = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("104", show.getStringExtra("SHOWGROUPID"));
		assertEquals("19", show.getStringExtra("VENUEID"));
		assertEquals("MOVIEDETAIL", show.getStringExtra("FROM"));
	}

	@Test
	public void theViewTypeButtonBeforeTheMoviesArriveLeavesTheGridToThem() {
		// LegacyHost.start returns the CityLineStub whose monitor is taken below.
		CityLineStub stub = LegacyHost.start();
		MainActivity main;
		// The stub answers no call while the test holds it: the movies have not arrived yet.
		synchronized (stub) {
			main = FromStart.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
			main.findViewById(R.id.btn_viewtype).performClick();
			// The main looper is idled while the monitor is still held, so the button's effect is
			// fully processed before any movie data can come in.
			shadowOf(Looper.getMainLooper()).idle();
		}
		GridView grid = main.findViewById(R.id.MainList);
		// Once the monitor is released the movies arrive; the grid must still be the visible
		// layout, so the early press did not switch to the list.
		AppHost.idleUntil(() -> grid.getChildCount() > 0, 60);
		assertTrue(grid.isShown());
	}

	@Test
	public void theBackKeyAsksBeforeTheAppExits() {
		LegacyHost.start();
		// The screen is started directly with a bare intent, so this test does not wait for the
		// splash; the back key is sent before any movie has loaded.
		MainActivity main = FromStart.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exit_msg), shadowOf(ask).getTitle().toString());
		assertEquals(main.getString(R.string.exit_confirm), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button must only dismiss the dialog; the activity must not begin finishing.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void theDatesAreTheDaysWithShowsOnSaleAndADayShowsOnlyItsOwnTimes() {
		MovieDetailActivity detail = midnightFerry();
		ViewGroup schedule = detail.findViewById(R.id.cinemalist);
		Gallery dates = detail.findViewById(R.id.galleryDateList);
		Calendar lastShowToday = Calendar.getInstance();
		lastShowToday.set(Calendar.HOUR_OF_DAY, 19);
		lastShowToday.set(Calendar.MINUTE, 20);
		// Today while its 19:20 show is on sale, then six days: the last has only the 00:30 show.
		int count = Calendar.getInstance().before(lastShowToday) ? 7 : 6;
		assertEquals(count, dates.getAdapter().getCount());
		FromStart.select(dates, count - 1);
		// The last date holds only the 00:30 show that runs past midnight, once at each of the
		// four cinemas, so exactly four cells are expected.
		assertEquals(Collections.nCopies(4, "00:30"), times(schedule));
		FromStart.select(dates, count - 2);
		// The day before the last has the previous night's 00:30 show, then 14:00 and 19:20;
		// twelve cells in all are expected across the four cinemas.
		assertEquals(List.of("00:30", "14:00", "19:20"), times(schedule).subList(0, 3));
		assertEquals(12, times(schedule).size());
	}

	@Test
	public void theRegionFilterShowsOnlyTheCinemasOfTheRegionChosen() {
		MovieDetailActivity detail = midnightFerry();
		ViewGroup schedule = detail.findViewById(R.id.cinemalist);
		// The regions are clicked in this order, so the expected lists below match element by
		// element; the final ALL must restore all four cinemas.
		int[] regions = {R.id.district_kln, R.id.district_nt, R.id.district_macau, R.id.district_hki, R.id.district_all};
		List<List<String>> shown = new ArrayList<>();
		for (int region : regions) {
			detail.findViewById(region).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			shown.add(headers(schedule));
		}
		// A region with no cinema shows a single row whose header holds the no-cinema text, so
		// headers() returns that text rather than an empty list.
		assertEquals(List.of(List.of("彌敦戲院", "導演會所"), List.of(detail.getString(R.string.no_cinema_avaliable)), List.of("氹仔戲院"),
				List.of("中環碼頭戲院"), List.of("中環碼頭戲院", "彌敦戲院", "導演會所", "氹仔戲院")), shown);
	}

	@Test
	public void aShowBeforeSixAsksFirstWithTheMidnightMessageThenOpensTheShow() {
		MovieDetailActivity detail = midnightFerry();
		ViewGroup schedule = detail.findViewById(R.id.cinemalist);
		Gallery dates = detail.findViewById(R.id.galleryDateList);
		// The last date holds only the 00:30 show, so the click lands on a show before six in the
		// morning.
		FromStart.select(dates, dates.getAdapter().getCount() - 1);
		time(schedule, "00:30").performClick();
		// No screen may start before the user has answered the dialog.
		assertNull(shadowOf(detail).getNextStartedActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(ask).getMessage().toString();
		assertFalse(message.contains("%%%"));
		// A day in yyyy-MM-dd form is turned into its MM月dd日 form. The message must name both the
		// show's calendar day (day 6) and the previous evening's day (day 5), and "%%%" must not
		// be left in the message.
		assertTrue(message.contains(FromStart.day(6).substring(5, 7) + "月" + FromStart.day(6).substring(8) + "日"));
		assertTrue(message.contains(FromStart.day(5).substring(5, 7) + "月" + FromStart.day(5).substring(8) + "日"));
		assertTrue(message.contains("00:30"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent show = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
		// After confirming, the DATE extra is the show's own calendar day, not the evening before
		// it.
		assertEquals(FromStart.day(6), show.getStringExtra("DATE"));
	}

	@Test
	public void theDatesEndOnTheEndDayOfTheMovieAndARequestedDateIsTheOneShown() {
		// The movie ends on day 3 and day 2 is asked for.
		MovieDetailActivity detail = midnightFerry(FromStart.day(3), FromStart.day(2));
		Gallery dates = detail.findViewById(R.id.galleryDateList);
		// Today while a show of today is on sale, then days 1 to 3.
		int count = dates.getAdapter().getCount();
		assertTrue(String.valueOf(dates.getAdapter().getItem(count - 1)).startsWith(shown(FromStart.day(3))));
		// Because day 3 is last, day 2 sits at position count - 2, and it is the date selected
		// when the screen opens.
		assertEquals(count - 2, dates.getSelectedItemPosition());
		time(detail.findViewById(R.id.cinemalist), "14:00").performClick();
		// The 14:00 show opened here belongs to the requested day 2, so that day's schedule is the
		// one displayed.
		assertEquals(FromStart.day(2), shadowOf(detail).getNextStartedActivity().getStringExtra("DATE"));
	}

	@Test
	public void aMovieWithNoShowOnSaleYetShowsTodayAlone() {
		CityLineStub stub = LegacyHost.cityLine();
		// salesStart returns the earlier value, which the finally block puts back so other tests
		// see the usual sales dates.
		Date before = stub.salesStart("104", new Date(System.currentTimeMillis() + 30 * 86400000L));
		try {
			MovieDetailActivity detail = midnightFerry();
			Gallery dates = detail.findViewById(R.id.galleryDateList);
			// With nothing on sale the list keeps one date, today; the screen stays open rather
			// than finishing.
			assertEquals(1, dates.getAdapter().getCount());
			assertTrue(String.valueOf(dates.getAdapter().getItem(0)).startsWith(shown(FromStart.day(0))));
			assertFalse(detail.isFinishing());
		} finally {
			stub.salesStart("104", before);
		}
	}

	static MovieDetailActivity midnightFerry() {
		// Ending 21 days ahead leaves the date list limited only by what is on sale, and no date
		// is requested.
		return midnightFerry(FromStart.day(21), null);
	}

	/** @return the detail of movie 104, whose shows are at 14:00, 19:20 and at 00:30 of the next day, at four cinemas; its end day and the date asked for as given */
	static MovieDetailActivity midnightFerry(String endDay, String date) {
		LegacyHost.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailActivity.class);
		intent.putExtra("SHOWID", "104");
		// The start date lies five days in the past, so a start before today must not add earlier
		// dates to the list.
		intent.putExtra("SHOWSTARTDATE", FromStart.day(-5) + " 00:00:00");
		intent.putExtra("SHOWENDDATE", endDay + " 00:00:00");
		// A DATE extra is added only when one is given, so the screen also opens without a
		// requested date.
		if (date != null) intent.putExtra("DATE", date);
		MovieDetailActivity detail = FromStart.start(MovieDetailActivity.class, intent);
		// FromStart.start registers the controller, so closeAll in @After also closes this screen.
		AppHost.idleUntil(() -> detail.findViewById(R.id.districtListLinearLayout).isShown(), 60);
		return detail;
	}

	/** @return the day as the date list shows it, dd/MM */
	static String shown(String day) {
		// Turns yyyy-MM-dd into dd/MM by taking the day digits after the second dash and the month
		// digits between the dashes.
		return day.substring(8) + "/" + day.substring(5, 7);
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** @return the headers of a schedule (cinemas of a movie, or movies at a cinema), in order */
	static List<String> headers(ViewGroup list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.cinamaname);
			// Only rows that have a cinamaname view count, so time rows and other child views are
			// skipped.
			if (name != null) names.add(((TextView) name).getText().toString());
		}
		return names;
	}

	/** @return the show-time cells of the schedule that hold a time, in order */
	static List<String> times(ViewGroup list) {
		List<TextView> cells = new ArrayList<>();
		// Cells are gathered depth-first in child order, so the times come out header by header
		// and, within each header, in layout order.
		collectTimes(list, cells);
		List<String> times = new ArrayList<>();
		for (TextView cell : cells) times.add(cell.getText().toString());
		return times;
	}

	/** @return the first show-time cell of the schedule that shows this time */
	static TextView time(ViewGroup list, String time) {
		List<TextView> cells = new ArrayList<>();
		collectTimes(list, cells);
		for (TextView cell : cells) {
			if (cell.getText().toString().equals(time)) return cell;
		}
		// Failing here with the time asked for gives a clearer message than a later null
		// dereference would.
		throw new AssertionError("no show at " + time);
	}

	private static void collectTimes(View view, List<TextView> cells) {
		// Any non-empty TextView other than a header counts as a time cell, whatever its id; empty
		// cells are skipped, so blank padding does not appear in times().
		if (view instanceof TextView && view.getId() != R.id.cinamaname && ((TextView) view).length() > 0) cells.add((TextView) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTimes(((ViewGroup) view).getChildAt(i), cells);
		}
	}

	static String title(AdapterView<?> view, int position) {
		// Reads a laid-out child rather than the adapter, so the position must already be on
		// screen.
		return ((TextView) view.getChildAt(position).findViewById(R.id.itemTitle)).getText().toString();
	}
}
