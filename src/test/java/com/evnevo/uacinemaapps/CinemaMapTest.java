/*
 * Checks the cinema map under Robolectric: the pin overlay, the venue shown first, a tap on a pin,
 * and the distance text measured from a set GPS fix. The helpers work together: pins finds the
 * ItemizedOverlay whose items carry venue ids as titles, fix sets the last known GPS location, tap
 * turns a pin's point into screen pixels and touches there, and drawn records every string the map
 * draws, in order, so index 0 is the name, 1 the distance and 2 the address.
 */
package com.evnevo.uacinemaapps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.app.AppHost;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cinema map (CinemaMapActivity): a pin per venue, and a tapped pin's name, address and distance. */
@RunWith(RobolectricTestRunner.class)
public class CinemaMapTest {

	@After
	public void closeScreens() {
		FromStart.closeAll();
	}

	@Test
	public void theMapPinsEveryVenueAndATappedPinShowsItsNameAddressAndDistance() {
		CinemaListActivity cinemas = FromStart.cinemaTab();
		ListView list = cinemas.findViewById(R.id.cinemalist);
		// A long click on the third venue opens its map, so that venue's name and phone show
		// before any pin is tapped.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
		CinemaMapActivity map = FromStart.open(cinemas, CinemaMapActivity.class);
		ItemizedOverlay<?> pins = pins(map);
		AppHost.idleUntil(() -> pins.size() > 0, 30);
		assertEquals(6, pins.size());
		assertEquals("彌敦戲院", MoviesTest.text(map, R.id.textCinemaName));
		assertEquals("2123 4502", MoviesTest.text(map, R.id.textPhone));

		// The fix is set before the tap so the drawn distance has a position to measure from.
		fix(22.3220, 114.1694);
		MapView mapView = map.findViewById(R.id.webGoogleMap);
		mapView.getController().setZoom(12);
		tap(mapView, pins, "11");
		assertEquals("導演會所", MoviesTest.text(map, R.id.textCinemaName));
		List<String> drawn = drawn(mapView);
		assertEquals(List.of("導演會所", "尖沙咀廣東道8號"), List.of(drawn.get(0), drawn.get(2)));
		// Only the leading 2.7 is pinned down; the digits after it are left open.
		assertTrue(drawn.get(1), drawn.get(1).matches("2\\.7\\d*km"));
	}

	@Test
	public void theDistanceIsShownInMetresUpToOneKilometreAndInKilometresBeyond() {
		LegacyHost.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CinemaMapActivity.class).putExtra("VENUEID", "11");
		CinemaMapActivity map = FromStart.start(CinemaMapActivity.class, intent);
		AppHost.idleUntil(() -> pins(map).size() > 0, 30);
		MapView mapView = map.findViewById(R.id.webGoogleMap);
		// Moves only in latitude from 22.2977, 114.1722: 0.0027 degrees at about 111 km a degree
		// is about 300 m, shown in metres, while 0.03 degrees is about 3.336 km, shown in
		// kilometres with three decimals.
		fix(22.2977 + 0.0027, 114.1722);
		assertEquals(List.of("導演會所", "300m", "尖沙咀廣東道8號"), drawn(mapView).subList(0, 3));
		fix(22.2977 + 0.03, 114.1722);
		assertEquals("3.336km", drawn(mapView).get(1));
	}

	@Test
	public void aMapOpenedWithoutAVenueShowsTheFirstPinsNameAndAddress() {
		LegacyHost.start();
		// No VENUEID extra, so the map falls back to the first venue.
		CinemaMapActivity map = FromStart.start(CinemaMapActivity.class, new Intent(RuntimeEnvironment.getApplication(), CinemaMapActivity.class));
		AppHost.idleUntil(() -> pins(map).size() > 0, 30);
		MapView mapView = map.findViewById(R.id.webGoogleMap);
		List<String> drawn = drawn(mapView);
		assertEquals(List.of("中環碼頭戲院", "香港中環碼頭道1號"), List.of(drawn.get(0), drawn.get(2)));
	}

	static ItemizedOverlay<?> pins(CinemaMapActivity map) {
		for (Overlay overlay : ((MapView) map.findViewById(R.id.webGoogleMap)).getOverlays()) {
			if (overlay instanceof ItemizedOverlay) return (ItemizedOverlay<?>) overlay;
		}
		throw new AssertionError("no pins");
	}

	/** Sets the host's current fix. */
	static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Taps the marker of a venue's pin, just above its point. */
	static void tap(MapView mapView, ItemizedOverlay<?> pins, String venueId) {
		int index = 0;
		while (!pins.getItem(index).getTitle().equals(venueId)) index++;
		Point pin = mapView.getProjection().toPixels(pins.getItem(index).getPoint(), null);
		long now = SystemClock.uptimeMillis();
		// DOWN and UP share one time and spot, so the map sees a tap rather than a drag.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y - 4, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pin.x, pin.y - 4, 0));
	}

	/** @return the texts that the map draws */
	static List<String> drawn(MapView mapView) {
		List<String> texts = new ArrayList<>();
		// The bitmap matches the view's size so the whole map is drawn; each drawText call is
		// recorded before being passed on.
		Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		mapView.draw(canvas);
		return texts;
	}
}
