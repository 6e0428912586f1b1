/*
 * Holds shared string keys and reads and writes the stored member login details. FILM_ITEM is the
 * key under which a film's JSON travels between the popup screens below. The login number,
 * password and biometric flag are kept in UAApplication.sharedPreferences under the three "mem."
 * keys. Each getter reads that store directly, so UAApplication.sharedPreferences must be set
 * before any of these methods is called.
 */
package com.zalvevo.base;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.zalvevo.UAApplication;

public class Constant {
	public static boolean IGNORE_PAYMENT_FAIL = true;
	@NonNull
	public static String APP_LANG = "APP_LANG";
	@NonNull
	public static String HEADER_TITLE_STRING = "HEADER_TITLE_STRING";
	@NonNull
	public static String WEBVIEW_URL = "WEBVIEW_URL";
	@NonNull
	public static String CINEMA_ITEM = "CINEMA_ITEM";
	@NonNull
	public static String FILM_ITEM = "FILM_ITEM";
	@NonNull
	public static String SESSION_ITEM = "SESSION_ITEM";
	@NonNull
	public static String TICKETS_ITEM = "TICKETS_ITEM";
	@NonNull
	public static String USERSESSION_ID = "USERSESSIONID";
	@NonNull
	public static String PAYMENT_INFO_COLLECTION = "PAYMENT_INFO_COLLECTION";
	@NonNull
	public static String PAYMENT_BODY_STRING = "PAYMENT_BODY_STRING";
	@NonNull
	public static String CINEMA_ID = "CINEMA_ID";
	@NonNull
	public static String BOOKING_ITEM = "BOOKING_ITEM";
	@NonNull
	public static String ORDER_TICKET = "orderTicket";

	public static String MEM_ENABLE_BIOMETRIC = "mem.enable.biometric";
	public static String MEM_LOGIN = "mem.login";
	public static String MEM_PW = "mem.pw";

	/**
	 * Returns null when no login number has been saved yet.
	 */
	public static String getMemberLoginNumber() {
		return UAApplication.sharedPreferences.getString(MEM_LOGIN, null);
	}

	/**
	 * Returns null when no password has been saved yet.
	 */
	public static String getMemberLoginPassword() {
		return UAApplication.sharedPreferences.getString(MEM_PW, null);
	}

	/**
	 * Defaults to false, so biometric login stays off until it is turned on explicitly.
	 */
	public static boolean getBiometricLoginEnabled() {
		return UAApplication.sharedPreferences.getBoolean(MEM_ENABLE_BIOMETRIC, false);
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so a
	 * getter called right afterwards already sees the new value.
	 */
	public static void setMemberLoginNumber(String id) {
		SharedPreferences.Editor editor = UAApplication.sharedPreferences.edit();
		editor.putString(MEM_LOGIN, id);
		editor.apply();
	}

	public static void setMemberLoginPassword(String password) {
		SharedPreferences.Editor editor = UAApplication.sharedPreferences.edit();
		editor.putString(MEM_PW, password);
		editor.apply();
	}

	public static void setBiometricLoginEnabled(boolean enabled) {
		SharedPreferences.Editor editor = UAApplication.sharedPreferences.edit();
		editor.putBoolean(MEM_ENABLE_BIOMETRIC, enabled);
		editor.apply();
	}
}
