package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.ads.AdView;
import com.nuthon.pixelad.AdControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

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
		LegacyHost.ads().setAdSource(APP_ID, "MTELAD", APP_ID);
	}

	@Test
	public void inHouseBannersRotateAreCountedAndOpenInAWebDialogOrTheBrowser() {
		MainActivity main = FromStart.main();
		AdReportStub ads = LegacyHost.ads();
		int firstSeen = ads.impressions("2"), secondSeen = ads.impressions("1");
		ImageView banner = main.findViewById(R.id.ADView);
		AppHost.idleUntil(() -> banner.getDrawable() != null, 20);
		Drawable first = banner.getDrawable();
		assertEquals(320, ((BitmapDrawable) first).getBitmap().getWidth());
		banner.performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof webDialog);
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://ad.vendor.example/java/mtelad/click.api?id=2", shadowOf(web).getLastLoadedUrl());
		page.dismiss();

		AppHost.idleUntil(() -> banner.getDrawable() != first, 20);
		banner.performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ad.vendor.example/java/mtelad/click.api?id=1", browser.getDataString());
		AppHost.idleUntil(() -> ads.impressions("2") > firstSeen && ads.impressions("1") > secondSeen, 20);
	}

	@Test
	public void theSplashAdFollowsTheLoadingScreenOnly() throws Exception {
		MainActivity main = FromStart.main();
		assertEquals("SPLASH_SID_PLACEHOLDER", sid(main.findViewById(R.id.splashAdControl)));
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
		assertNull(((ImageView) map.findViewById(R.id.ADView)).getDrawable());
	}

	/** @return the slot id that the PixelAd stand-in was given */
	static String sid(AdControl control) {
		try {
			Field field = AdControl.class.getDeclaredField("strSID");
			field.setAccessible(true);
			return (String) field.get(control);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
