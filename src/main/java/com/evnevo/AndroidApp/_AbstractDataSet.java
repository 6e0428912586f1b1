package com.evnevo.AndroidApp;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Base of the in-memory data holders: they can free the memory they hold, and parse numbers
 * leniently.
 */
public abstract class _AbstractDataSet {

	/** Frees what the holder can load again when it is needed. */
	public abstract void freeMemory();

	/** @return the number in the text, or the default when the text is null or no number */
	protected int parseInt(String strValue, int intDefault) {
		try {
			return Integer.parseInt(strValue.trim());
		} catch (Exception e) {
			return intDefault;
		}
	}

	/** Recycles the bitmap behind a BitmapDrawable; other drawables are left to the collector. */
	protected void freeDrawableMemory(Drawable dw) {
		if (dw instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) dw).getBitmap();
			if (bm != null && !bm.isRecycled()) bm.recycle();
		}
	}
}
