package com.evnevo.uacinemaapps;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the screens that carry the bottom tab bar: Movie opens MainActivity, Cinema opens
 * CinemaListActivity and Option opens SettingActivity. setContentView puts the screen's layout
 * above the bar (layout tabframe), so the screen layouts hold no tab views themselves.
 */
public abstract class _AbstractTabActivity extends _AbstractActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.tabframe);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.tabContent));
		bindTab(R.id.tabMovie, MainActivity.class);
		bindTab(R.id.tabCinema, CinemaListActivity.class);
		bindTab(R.id.tabOption, SettingActivity.class);
	}

	/**
	 * A tab opens its screen unless this is that screen. The screen comes to the top, reused
	 * where it is already open, and the ones above it close, so the stack stays short.
	 */
	private void bindTab(int intTabId, final Class<?> target) {
		findViewById(intTabId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!target.isInstance(_self)) {
					Intent intent = new Intent(_self, target);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});
	}

	public void highlightTabMovie() {
		findViewById(R.id.tabMovie).setSelected(true);
	}

	public void highlightTabCinema() {
		findViewById(R.id.tabCinema).setSelected(true);
	}

	public void highlightTabOption() {
		findViewById(R.id.tabOption).setSelected(true);
	}

	/** Detail screens show no Option tab. */
	public void hideTabOption() {
		findViewById(R.id.tabOption).setVisibility(View.GONE);
	}
}
