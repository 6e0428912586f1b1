package com.evnevo.uacinemaapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.app.AppHost;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the older app from its start (LoadingActivity, then MainActivity with today's
 * movies) against the stubs, and opens each screen that a screen asks for, as the app's task
 * does: the earlier screen is paused and stopped first.
 */
final class FromStart {

	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();
	/** The screens left for another, stopped; their banner timers end when they are destroyed. */
	private static final List<ActivityController<?>> stopped = new ArrayList<>();

	private FromStart() {
	}

	/** @return MainActivity once the splash has led to it and its grid shows the movies */
	static MainActivity main() {
		LegacyHost.start();
		controllers.clear();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AppHost.idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null, 60);
		MainActivity main = open(loading, MainActivity.class);
		GridView grid = main.findViewById(R.id.MainList);
		AppHost.idleUntil(() -> grid.getChildCount() > 0, 60);
		return main;
	}

	/** @return the cinema list, opened from the start by the Cinema tab, once it shows the venues */
	static CinemaListActivity cinemaTab() {
		MainActivity main = main();
		main.findViewById(R.id.tabCinema).performClick();
		CinemaListActivity cinemas = open(main, CinemaListActivity.class);
		ListView list = cinemas.findViewById(R.id.cinemalist);
		AppHost.idleUntil(() -> list.getChildCount() > 2, 30);
		return cinemas;
	}

	/** Opens the screen that the earlier one started last, which must be of the given class. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<?> earlier = controllers.remove(from);
		if (earlier != null) stopped.add(earlier.pause().stop());
		return start(type, intent);
	}

	/** Stops and destroys the screens that a test opened, so that their banner timers end with it. */
	static void closeAll() {
		for (ActivityController<?> controller : controllers.values()) controller.pause().stop().destroy();
		for (ActivityController<?> controller : stopped) controller.destroy();
		controllers.clear();
		stopped.clear();
	}

	/** Selects a date of a screen's date list, as a swipe does, and lets the screen show it. */
	static void select(Gallery dates, int position) {
		dates.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** @return today plus the days given, as yyyy-MM-dd */
	static String day(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
	}

	/** Starts a screen directly with the extras its caller passes. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}
}
