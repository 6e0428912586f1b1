/*
 * Checks the Cinema tab's venue list and one cinema's schedule screen, reached through the app's
 * own screens via FromStart, plus the venue sort rules run directly on a MiscellaneousBean built
 * from XML. Clicks are checked by the intent each starts, read from the shadow activity, with
 * assertVenue matching the target screen and its VENUEID.
 */
package com.evnevo.uacinemaapps;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.Tools.XML.QuickReaderJDOM;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.app.AppHost;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The cinema list (Cinema tab) and a cinema's schedule (CinemaActivity), from the start. */
@RunWith(RobolectricTestRunner.class)
public class CinemasTest {

	@After
	public void closeScreens() {
		FromStart.closeAll();
	}

	@Test
	public void theCinemaTabListsTheVenuesInTheDefaultOrderAndAClickOpensOneALongClickItsMap() {
		CinemaListActivity cinemas = FromStart.cinemaTab();
		ListView list = cinemas.findViewById(R.id.cinemalist);
		List<String> names = new ArrayList<>();
		// Builds each row through the adapter rather than reading the list's children, so venues
		// scrolled out of view are included.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemCinemaName)).getText().toString());
		}
		assertEquals(List.of("中環碼頭戲院", "導演會所", "彌敦戲院", "沙田戲院", "荃灣戲院", "氹仔戲院"), names);
		assertEquals("九龍彌敦道300號", ((TextView) list.getChildAt(2).findViewById(R.id.itemCinemaAddress)).getText().toString());

		list.performItemClick(list.getChildAt(2), 2, 2);
		assertVenue(shadowOf(cinemas).getNextStartedActivity(), CinemaActivity.class, "4");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		assertVenue(shadowOf(cinemas).getNextStartedActivity(), CinemaMapActivity.class, "11");
	}

	@Test
	public void aCinemaShowsItsDatesMoviesAndShowTimesAndItsLocationButtonOpensTheMap() {
		CinemaListActivity cinemas = FromStart.cinemaTab();
		ListView list = cinemas.findViewById(R.id.cinemalist);
		list.performItemClick(list.getChildAt(2), 2, 2);
		CinemaActivity cinema = FromStart.open(cinemas, CinemaActivity.class);
		AppHost.idleUntil(() -> cinema.findViewById(R.id.dateListRelativeLayout).isShown(), 60);
		assertEquals("彌敦戲院", MoviesTest.text(cinema, R.id.textCinemaName));

		ViewGroup schedule = cinema.findViewById(R.id.showgrouplist);
		Gallery dates = cinema.findViewById(R.id.galleryDateList);
		// The second-last date is FromStart.day(5), the same day the later test passes as DATE;
		// its schedule holds three movies.
		FromStart.select(dates, dates.getAdapter().getCount() - 2);
		assertEquals(List.of("午夜渡輪", "九龍雨", "港灣燈火"), MoviesTest.headers(schedule));
		// Times come grouped by movie, three each, so 11:30 is the first time of the third movie,
		// whose click carries show group 101.
		assertEquals(List.of("00:30", "14:00", "19:20", "12:00", "17:00", "22:00", "11:30", "16:15", "21:40"), MoviesTest.times(schedule));
		MoviesTest.time(schedule, "11:30").performClick();
		Intent show = shadowOf(cinema).getNextStartedActivity();
		assertVenue(show, ShowDetailActivity.class, "4");
		assertEquals("101", show.getStringExtra("SHOWGROUPID"));
		assertEquals(FromStart.day(5), show.getStringExtra("DATE"));

		cinema.findViewById(R.id.butLocation).performClick();
		assertVenue(shadowOf(cinema).getNextStartedActivity(), CinemaMapActivity.class, "4");
	}

	@Test
	public void aCinemaOpenedForALaterDateShowsThatDate() {
		LegacyHost.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CinemaActivity.class).putExtra("VENUEID", "4").putExtra("DATE", FromStart.day(5));
		CinemaActivity cinema = FromStart.start(CinemaActivity.class, intent);
		AppHost.idleUntil(() -> cinema.findViewById(R.id.dateListRelativeLayout).isShown(), 60);
		// One more second of idling after the date bar shows lets the screen move the selection to
		// the requested date before it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Gallery dates = cinema.findViewById(R.id.galleryDateList);
		// Opening with DATE day(5) selects the same second-last position the click test chose,
		// with the same nine times.
		assertEquals(dates.getAdapter().getCount() - 2, dates.getSelectedItemPosition());
		assertEquals(List.of("00:30", "14:00", "19:20", "12:00", "17:00", "22:00", "11:30", "16:15", "21:40"), MoviesTest.times(cinema.findViewById(R.id.showgrouplist)));
	}

	@Test
	public void venuesFollowTheirSequenceThenTheFixedOrderThenTheServersOrder() throws Exception {
		StringBuilder xml = new StringBuilder("<RESPONSE RESPONSETIME=\"2030-01-01T00:00:00\"><MASTER_INFO_LIST><VENUE_LIST>");
		// Pairs of id and SEQ in server order: only 22 has SEQ 1, the rest SEQ 2.
		String[][] venues = {{"99", "2"}, {"4", "2"}, {"22", "1"}, {"19", "2"}, {"98", "2"}, {"11", "2"}};
		for (String[] v : venues) xml.append("<VENUE OID=\"").append(v[0]).append("\" STATUS=\"ACTIVE\"><SEQ>").append(v[1]).append("</SEQ></VENUE>");
		MiscellaneousBean misc = new MiscellaneousBean(new QuickReaderJDOM(xml.append("</VENUE_LIST></MASTER_INFO_LIST></RESPONSE>").toString()));
		List<VenueBean> sorted = misc.defaultSortVenueList(misc.venueList);
		// defaultSortVenueList puts the venues in a fixed order first; Collections.sort is stable,
		// so sorting by the comparator afterwards keeps that order among equal SEQ. Traced: 22
		// leads on SEQ 1, then 19, 11 and 4 from the fixed order, then 99 and 98 as the server
		// sent them.
		Collections.sort(sorted, new MiscellaneousBean.venueComparator());
		List<String> ids = new ArrayList<>();
		for (VenueBean v : sorted) ids.add(v.strId);
		assertEquals(List.of("22", "19", "11", "4", "99", "98"), ids);
	}

	static void assertVenue(Intent intent, Class<?> screen, String venueId) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(venueId, intent.getStringExtra("VENUEID"));
	}
}
