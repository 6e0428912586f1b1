package com.nuthon.pixelad;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for PixelAd's splash ad view (a vendor SDK no registry serves): the ad service is not
 * rebuilt, so like AdControl it is a plain, empty view that keeps the slot id it is given.
 */
public class SplashAdControl extends AdControl {

	public SplashAdControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
