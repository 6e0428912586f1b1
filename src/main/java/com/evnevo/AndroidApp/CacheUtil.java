package com.evnevo.AndroidApp;

import android.graphics.drawable.Drawable;

import com.evnevo.Tools.Net.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import jodd.util.Util;

/**
 * A file cache of downloaded images in the app's cache storage, one file per URL (named by the
 * URL's MD5).
 */
public class CacheUtil {

	protected File fleCacheDir;

	/** @param strDir the cache's folder, below the app's cache directory */
	public CacheUtil(_AbstractResourceTaker rt, String strDir) {
		fleCacheDir = new File(rt.context.getCacheDir(), strDir);
	}

	protected File fileOf(String strUrl) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(strUrl.getBytes("UTF-8"));
			return new File(fleCacheDir, String.format("%032x", new BigInteger(1, md5)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the cached file of the URL, or null when it is not cached */
	public File getFile(String strUrl) {
		File fle = fileOf(strUrl);
		return fle.isFile() ? fle : null;
	}

	/** Downloads the image into the cache and opens it; a failed download leaves no cached file. */
	public Drawable downloadImage(String strUrl, ImageUtil imageUtil) throws Exception {
		File fle = fileOf(strUrl);
		File fleTemp = new File(fle.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		fleCacheDir.mkdirs();
		InputStream is = NetUtil.openStream(strUrl, _AbstractResourceTaker.HTTP_TIMEOUT);
		try {
			OutputStream os = new FileOutputStream(fleTemp);
			try {
				Util.copyPipe(is, os, 8192);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			fleTemp.delete();
			throw e;
		} finally {
			is.close();
		}
		if (!fleTemp.renameTo(fle)) {
			fleTemp.delete();
			throw new IOException("Cannot store " + fle);
		}
		return imageUtil.openDrawable(fle);
	}
}
