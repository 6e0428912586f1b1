/*
 * One screening of a film at a cinema, with bilingual names resolved by app locale and the show
 * time and price formatted for lists and detail lines. The detail methods build on getShowtime and
 * the locale getters.
 */
package com.zalvevo.server.object;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.zalvevo.base.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Session {
	public String cinemaId;
	public String cinemaName;
	public String cinemaNameAlt;
	public String filmId;
	public String imageUrl;
	public String language;
	public String languageAlt;
	public String movieFormat;
	public String movieFormatAlt;
	public String rating;
	public int regularPrice;
	public String screenName;
	public String screenNameAlt;
	public String screenNumber;
	public float seatsAvailable;
	public String sessionId;
	public Date showTime;
	public String siteId;
	public String title;
	public String titleAlt;
	
	/** 返回如2015-06-06 18:50 周五 样子的日期、时间和星期描述 */
	public String getFullShowtime() {
		// Formats in the device's default time zone, whereas Booking fixes GMT+8.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm EEE", Utils.appLocale());
		return dt.format(showTime);
	}
	
	/** 返回如20:30样子的点数，忽略日期 */
	public String getShowtime() {
		// Hour and minute only, on a 24-hour clock, e.g. "20:30".
		return new SimpleDateFormat("HH:mm", Utils.appLocale()).format(showTime);
	}
	
	@NonNull
	public String getDetailDescription() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd EEE", Utils.appLocale());
		String dateOfYear = df.format(showTime);
		// Date with weekday, then time, then the screen name, separated by " | ".
		return dateOfYear + " | " + getShowtime() + " | " + getLocaleScreenName();
	}
	
	public String getDetailInfo() {
		// Produces "cinema - title (format) (rating)"; rating is used as stored, not resolved by
		// locale.
		return String.format("%s - %s (%s) (%s)", getLocaleCinemaName(), getLocaleTitle(), getLocaleMovieFormat(), rating);
	}
	
	public String getLocaleTitle() {
		return Utils.getStringWithAppLocale(title, titleAlt);
	}
	
	public String getLocaleCinemaName() {
		return Utils.getStringWithAppLocale(cinemaName, cinemaNameAlt);
	}
	
	public String getLocaleScreenName() {
		return Utils.getStringWithAppLocale(screenName, screenNameAlt);
	}
	
	public String getLocaleMovieFormat() {
		return Utils.getStringWithAppLocale(movieFormat, movieFormatAlt);
	}

	public String getLocaleLanguage() {
		return Utils.getStringWithAppLocale(language, languageAlt);
	}

	@SuppressLint("DefaultLocale")
	public String getPriceInString() {
		// regularPrice is in cents, e.g. 8500 gives "HKD 85.0".
		return String.format("%s %.1f", "HKD", regularPrice / 100f);
	}
}
