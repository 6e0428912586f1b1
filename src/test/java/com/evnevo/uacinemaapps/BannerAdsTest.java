/*
 * Runs the app's ad paths under Robolectric against LegacyHost's AdReportStub: in-house banners
 * rotating, being counted and opening their click URL, rotation restarting when a screen comes
 * back, a late ad source reply after its screen is destroyed, the splash ad shown only after the
 * loading screen, and the AdMob and PixelAd sources. Tests that change the ad source depend on
 * closeScreens to put it back.
 */
package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.google.ads.AdView;
import com.nuthon.pixelad.AdControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.app.AppHost;
import stub.legacy.AdReportStub;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Banner ads on the tab screens, by the ad source that the ad server names, and the splash ad. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

	static final String APP_ID = "APP_ID_PLACEHOLDER";

	@After
	public void closeScreens() {
		FromStart.closeAll();
		// The AdMob test leaves the source on PIXELAD, so without this reset the next test would
		// start with that source.
		LegacyHost.ads().setAdSource(APP_ID, "MTELAD", APP_ID);
	}

	@Test
	public void inHouseBannersRotateAreCountedAndOpenInAWebDialogOrTheBrowser() {
		MainActivity main = FromStart.main();
		AdReportStub ads = LegacyHost.ads();
		// Counts for ad ids 2 and 1 are read before any banner shows, so the final wait proves
		// both banners were counted during this test.
		int firstSeen = ads.impressions("2"), secondSeen = ads.impressions("1");
		ImageView banner = main.findViewById(R.id.ADView);
		AppHost.idleUntil(() -> banner.getDrawable() != null, 20);
		Drawable first = banner.getDrawable();
		assertEquals(320, ((BitmapDrawable) first).getBitmap().getWidth());
		banner.performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof webDialog);
		// webDialog's onCreate sets a bare WebView as its content, so it is the only child of the
		// content frame.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://ad.vendor.example/java/mtelad/click.api?id=2", shadowOf(web).getLastLoadedUrl());
		page.dismiss();

		// Comparing by identity waits for the rotation to swap in the next drawable; that second
		// banner opens its click URL in the browser rather than a dialog.
		AppHost.idleUntil(() -> banner.getDrawable() != first, 20);
		banner.performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ad.vendor.example/java/mtelad/click.api?id=1", browser.getDataString());
		AppHost.idleUntil(() -> ads.impressions("2") > firstSeen && ads.impressions("1") > secondSeen, 20);
	}

	@Test
	public void aScreenLeftForAnotherAndReturnedToRotatesItsBannerAgain() {
		LegacyHost.start();
		ActivityController<CinemaListActivity> cinemas = Robolectric.buildActivity(CinemaListActivity.class).setup();
		ImageView banner = cinemas.get().findViewById(R.id.ADView);
		AppHost.idleUntil(() -> banner.getDrawable() != null, 20);
		// Drives the lifecycle as leaving for another screen and coming back; the wait below fails
		// unless the banner starts changing again after resume.
		cinemas.pause().stop().restart().resume();
		Drawable shown = banner.getDrawable();
		AppHost.idleUntil(() -> banner.getDrawable() != shown, 20);
		cinemas.pause().stop().destroy();
	}

	@Test
	public void anAdSourceReplyAfterTheLoadingWasCancelledLeavesTheClosedScreenAlone() throws Exception {
		LegacyHost.start();
		AdReportStub ads = LegacyHost.ads();
		ActivityController<CinemaActivity> cinema;
		// The screen is created, its loading dialog cancelled and the screen destroyed while this
		// thread holds the lock on ads, which the test relies on to keep the ad source reply from
		// arriving until after destroy.
		synchronized (ads) {
			cinema = Robolectric.buildActivity(CinemaActivity.class, new Intent(RuntimeEnvironment.getApplication(), CinemaActivity.class).putExtra("VENUEID", "4")).setup();
			ShadowDialog.getLatestDialog().cancel();
			// Idling the main looper runs the cancel handling, which finishes the activity.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(cinema.get().isFinishing());
			cinema.pause().stop().destroy();
		}
		CountDownLatch replied = new CountDownLatch(1);
		// A second request on the same ad source taker, answered either way, gives the earlier
		// reply time to reach the destroyed screen before the log check.
		Steps.rat().getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
			public void recivedData(Map<String, String> data) {
				replied.countDown();
			}
			public void onFail(Exception ex) {
				replied.countDown();
			}
		});
		assertTrue(replied.await(20, TimeUnit.SECONDS));
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.throwable instanceof IllegalStateException));
	}

	@Test
	public void theSplashAdFollowsTheLoadingScreenOnly() throws Exception {
		MainActivity main = FromStart.main();
		assertEquals("SPLASH_SID_PLACEHOLDER", sid(main.findViewById(R.id.splashAdControl)));
		// Starting MainActivity directly, not after LoadingActivity, leaves the splash AdControl
		// without a slot id.
		MainActivity again = FromStart.start(MainActivity.class, new Intent(main, MainActivity.class));
		assertNull(sid(again.findViewById(R.id.splashAdControl)));
	}

	@Test
	public void admobAndPixelAdSourcesGoThroughTheirStandInsOnTheTabScreensAndTheMap() throws Exception {
		AdReportStub ads = LegacyHost.ads();
		ads.setAdSource(APP_ID, "ADMOB", "admob-unit");
		LegacyHost.start();
		CinemaListActivity cinemas = FromStart.start(CinemaListActivity.class, new Intent(RuntimeEnvironment.getApplication(), CinemaListActivity.class));
		ViewGroup admob = cinemas.findViewById(R.id.ADMODView);
		AppHost.idleUntil(() -> admob.getChildCount() > 0, 20);
		assertTrue(admob.getChildAt(0) instanceof AdView);

		ads.setAdSource(APP_ID, "PIXELAD", "pixel-sid");
		LegacyHost.start();
		CinemaMapActivity map = FromStart.start(CinemaMapActivity.class, new Intent(cinemas, CinemaMapActivity.class).putExtra("VENUEID", "4"));
		AdControl pixel = map.findViewById(R.id.adControl);
		AppHost.idleUntil(() -> "pixel-sid".equals(sid(pixel)), 20);
		// Under PIXELAD the in-house ImageView banner stays empty.
		assertNull(((ImageView) map.findViewById(R.id.ADView)).getDrawable());
	}

	/** @return the slot id that the PixelAd stand-in was given */
	static String sid(AdControl control) {
		try {
			// Reads the private strSID field by reflection; a missing field fails the test through
			// AssertionError rather than returning null.
			Field field = AdControl.class.getDeclaredField("strSID");
			field.setAccessible(true);
			return (String) field.get(control);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
