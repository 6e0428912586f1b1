package com.nuthon.pixelad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for PixelAd's banner view (a vendor SDK no registry serves): the ad service is not
 * rebuilt, so this plain, empty view keeps the slot id it is given and loads nothing, and its
 * listener is never called.
 */
public class AdControl extends View {

	public interface OnAdCompletedListener {
		void OnAdCompleted();
	}

	protected String strSID;
	protected OnAdCompletedListener listener;

	public AdControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnAdCompletedListener(OnAdCompletedListener listener) {
		this.listener = listener;
	}

	public void setSID(String strSID) {
		this.strSID = strSID;
	}

	/** Only as big as its minimum size: a plain view would fill all the room it is offered. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
}
