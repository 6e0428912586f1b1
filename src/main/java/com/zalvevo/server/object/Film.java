/*
 * Film details as sent by the server: bilingual text fields resolved through
 * Utils.getStringWithAppLocale, sessions held per date key as Group lists, and helpers for the
 * release date, trailer id and web detail link. Each Group in turn holds the Session entries shown
 * under it.
 */
package com.zalvevo.server.object;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Film {
	public String actorsList;
	public String actorsListAlt;
	public String directorsList;
	public String directorsListAlt;
	public String filmId;
	public String genreId;
	public String genreName;
	public String genreNameAlt;
	public String imageUrl;
	public Boolean isOnSale;
	public String language;
	public String languageAlt;
	public Date openingDate;
	public String rating;
	public int runTime;
	/**
	 * Maps each date key to the session groups shown for it; the key format comes from the server.
	 */
	public Map<String, List<Group>> sessionsGroupedInDate;
	public String synopsis;
	public String synopsisAlt;
	public String title;
	public String titleAlt;
	public String trailerUrl;
	
	/** 公映板日期 */
	public @Nullable String getReleaseDate(Context context) {
		// Uses the device default locale's medium date style rather than the app locale; context
		// is not read, and a null openingDate gives null.
		return (openingDate != null) ? SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(openingDate) : null;
	}

	/** Youtube视频Id */
	public @Nullable String getYoutubeId() {
		// A null or empty trailerUrl returns null without calling Utils.
		return TextUtils.isEmpty(trailerUrl)? null : Utils.getYoutubeVideoId(trailerUrl);
	}

	public String getGraphicUrl() {
		return imageUrl;
	}
	
	public String getLocaleTitle() {
		return Utils.getStringWithAppLocale(title, titleAlt);
	}
	
	public String getLocaleRating() {
		return rating;
	}
	public String getLocaleGenre() {
		return Utils.getStringWithAppLocale(genreName, genreNameAlt);
	}
	public String getLocaleDirectorsList() {
		return Utils.getStringWithAppLocale(directorsList, directorsListAlt);
	}
	public String getLocaleActorsList() {
		return Utils.getStringWithAppLocale(actorsList, actorsListAlt);
	}

	public String getLocaleLanguage() {
		return Utils.getStringWithAppLocale(language, languageAlt);
	}
	
	public String getLocaleSynopsis() {
		return Utils.getStringWithAppLocale(synopsis, synopsisAlt);
	}
	
	public String getDetailLink(){
	    String link;
        // Compares by identity, so the Chinese path is taken only when Utils.appLocale() returns
        // the Locale.TRADITIONAL_CHINESE instance itself; every other result, including an equal
        // but distinct Locale, builds the English link.
        if(Utils.appLocale() == Locale.TRADITIONAL_CHINESE){
            link = APIServer.BASE_URL + "/chi/movie/" + filmId;
        }else{
            link = APIServer.BASE_URL + "/eng/movie/" + filmId;
        }
        return link;
    }
}
