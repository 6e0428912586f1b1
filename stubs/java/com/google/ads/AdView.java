package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the old AdMob SDK's AdView: the ad service is not rebuilt, so this is a plain,
 * empty view of the banner's size that loads nothing.
 */
public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String strAdUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth(Math.round(adSize.intWidth * density));
		setMinimumHeight(Math.round(adSize.intHeight * density));
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}

	/** Only as big as its minimum size: a plain view would fill all the room it is offered. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
}
