package com.evnevo.AndroidApp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens image files as BitmapDrawables, down-sampled by powers of two for as long as both sides
 * stay at least the target size.
 */
public class ImageUtil {

	/** Quality 0 decodes in full colour; 1 (low quality) in 16-bit colour. */
	public static final int QUALITY_NORMAL = 0, QUALITY_LOW = 1;

	protected static ImageUtil _instance;

	protected _AbstractResourceTaker rt;
	protected int intQuality;
	protected int intTargetWidth = 480, intTargetHeight = 480;

	public ImageUtil(_AbstractResourceTaker rt, int intQuality) {
		this.rt = rt;
		this.intQuality = intQuality;
	}

	/** @return the shared normal-quality instance */
	public static synchronized ImageUtil getInstance(_AbstractResourceTaker rt) {
		if (_instance == null) _instance = new ImageUtil(rt, QUALITY_NORMAL);
		return _instance;
	}

	public void setTargetWidth(int intTargetWidth) {
		this.intTargetWidth = intTargetWidth;
	}

	public void setTargetHeight(int intTargetHeight) {
		this.intTargetHeight = intTargetHeight;
	}

	/** @return the image, or null when the file is no image */
	public Drawable openDrawable(File fle) throws FileNotFoundException {
		if (!fle.isFile()) throw new FileNotFoundException(fle.getPath());
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fle.getPath(), opts);
		int intSample = 1;
		while (opts.outWidth / (intSample * 2) >= intTargetWidth && opts.outHeight / (intSample * 2) >= intTargetHeight) {
			intSample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = intSample;
		opts.inPreferredConfig = intQuality == QUALITY_LOW ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap bm = BitmapFactory.decodeFile(fle.getPath(), opts);
		return bm == null ? null : new BitmapDrawable(rt.getResources(), bm);
	}
}
