package com.evnevo.AndroidApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jodd.util.Util;

/**
 * The app-wide base that every part reaches: the chosen language, the device id, settings,
 * assets, storage, the image download pool and the usage log store. The app makes one subclass
 * and keeps it in _self.
 */
public abstract class _AbstractResourceTaker {

	public static final boolean ISDEBUG = false;
	/** Connect and read timeout of the app's HTTP calls, in milliseconds. */
	public static int HTTP_TIMEOUT = 30000;
	protected static final String PREFS_SETTING = "setting", PREFS_SETTING_LANGUAGE = "LANGUAGE", PREFS_SETTING_DEVICEID = "DEVICEID";

	protected static _AbstractResourceTaker _self;

	/** Where the usage log keeps its buffer. */
	protected SharedPreferences logtoolsp;
	protected String strVersion;
	/** The last error, sent once with the next common parameters. */
	protected Throwable thrLastError;
	/** Runs image downloads, two at a time. */
	protected ThreadPoolExecutor dlTPE = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	protected String strCurrentLang;
	/** The application's context. */
	protected Context context;

	protected _AbstractResourceTaker(Context ctx) {
		context = ctx;
		dlTPE.allowCoreThreadTimeOut(true);
		logtoolsp = ctx.getSharedPreferences("logtool", Context.MODE_PRIVATE);
		strVersion = getApplicationVersion();
		strCurrentLang = getSetting().getString(PREFS_SETTING_LANGUAGE, getDefaultLanguage());
	}

	public abstract String getApplicationName();

	public abstract String getApplicationVersion();

	/** @return the languages the app offers, as Locale.toString() forms such as "zh_TW" */
	public abstract String[] getSupportedLanguage();

	public abstract String getDefaultLanguage();

	/** @return the parameters every report and ad request carries, as a query string */
	public abstract String getCommonParameter();

	/** @return true when the image is being downloaded, false when the callback already ran */
	public abstract boolean queueDownloadImage(String strUrl, BasicCallBack<Drawable> callBack);

	public String getCurrentLang() {
		return strCurrentLang;
	}

	/** Takes the language for this run; one the app does not offer gives the default. */
	public void setCurrentLang(String strLang) {
		strCurrentLang = Arrays.asList(getSupportedLanguage()).contains(strLang) ? strLang : getDefaultLanguage();
	}

	/** Keeps the current language for the next starts. */
	public void saveCurrentLanguageAsDefault() {
		getSetting().edit().putString(PREFS_SETTING_LANGUAGE, strCurrentLang).commit();
	}

	public Locale getCurrentLocale() {
		String[] parts = strCurrentLang.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/** Makes the resources, and the JVM's default, use the current language. */
	public void fixCurrentLanguage(Resources res) {
		Locale locale = getCurrentLocale();
		Locale.setDefault(locale);
		Configuration conf = res.getConfiguration();
		conf.setLocale(locale);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/** @return an id of this installation, made once and kept in the settings */
	public synchronized String getDeviceId() {
		String strId = getSetting().getString(PREFS_SETTING_DEVICEID, null);
		if (strId == null) {
			strId = UUID.randomUUID().toString();
			getSetting().edit().putString(PREFS_SETTING_DEVICEID, strId).commit();
		}
		return strId;
	}

	public Resources getResources() {
		return context.getResources();
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/** @return the app's data directory, in which the caller makes its strSubPath folder itself */
	public File getDataDir(String strSubPath) {
		return context.getFilesDir();
	}

	/** @return the asset's stream, or null when it cannot be opened */
	public InputStream readAssetFile(String strPath) {
		try {
			return context.getAssets().open(strPath);
		} catch (IOException e) {
			Log.w(getClass().getName(), "readAssetFile: " + strPath, e);
			return null;
		}
	}

	/** @return the asset's text in UTF-8, or null when it cannot be read */
	public String readAssetFileByString(String strPath) {
		InputStream is = readAssetFile(strPath);
		if (is == null) return null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Util.copyPipe(is, os, 8192);
			is.close();
			return os.toString("UTF-8");
		} catch (IOException e) {
			Log.w(getClass().getName(), "readAssetFileByString: " + strPath, e);
			return null;
		}
	}

	public SharedPreferences getSetting() {
		return context.getSharedPreferences(PREFS_SETTING, Context.MODE_PRIVATE);
	}

	/** Keeps the error for the next report and asks the collector for memory. */
	public void handleOutOfMemoryError(OutOfMemoryError oome) {
		thrLastError = oome;
		System.gc();
	}
}
