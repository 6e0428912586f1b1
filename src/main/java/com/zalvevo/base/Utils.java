/*
 * Holds app-wide static state and helpers: Google Analytics reporting, the app language kept in
 * shared preferences, localized string lookup, display formatters, activity launching and a
 * concession name and price cache. The language saved by setAppLocale is read back by appLocale,
 * and appLocale in turn drives LocaleString, the ad code getters, dayString and
 * getStringWithAppLocale. LocaleString uses the dictionary fetched by syncData once that request
 * has succeeded, and otherwise a bundled raw JSON resource that it loads on first use. initGA must
 * run before any analytics call.
 */
package com.zalvevo.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.zalvevo.UAApplication;
import com.zalvevo.android.R;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Concession;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Utils {

    //Server Keys & Config.
    @NonNull
    public static String YouTubeAPIKey = "YOUR_YOUTUBE_API_KEY";

    //For holding business logic data or variables
    public enum MovieDisplayType {Poster, List}                     //Default Show Movies List Type.
    /**
     * Public, static and mutable, so any caller can change it, and the value lasts only as long as
     * the process.
     */
    public static @NonNull MovieDisplayType movieDisplayType = MovieDisplayType.List;

    public enum MovieAvailability {OnSale, ComingSoon}              //Default Show Movies Filtering.
    public static @NonNull MovieAvailability movieAvailability = MovieAvailability.OnSale;

    // Google Analytics
    private static GoogleAnalytics        sAnalytics;               // Singleton for Google Analytics
    private static Tracker                sTracker;                 // Singleton for Google Analytics Tracker

    /**
     * Creates the tracker lazily on first use from sAnalytics, so initGA must have run first.
     * synchronized keeps two threads from each creating a tracker.
     */
    private static synchronized Tracker getDefaultTracker() {
        if(sTracker == null) sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        return sTracker;
    }

    public static void initGA(Context context) {
        sAnalytics = GoogleAnalytics.getInstance(context);
    }

    public static void sendGAScreen(String name) {
        Tracker t = getDefaultTracker();
        t.setScreenName(name);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendGAEvent(String cat, String act, String lab) {
        Tracker t = getDefaultTracker();
        t.send(new HitBuilders.EventBuilder().setCategory(cat)
                                             .setAction(act)
                                             .setLabel(lab)
                                             .build());
    }

//-- Language Localize & Data sync
    public static Locale appLocale() {
        // Falls back to zh_HK when nothing is saved, so a fresh install gets Traditional Chinese.
        // Any stored value containing zh maps to TRADITIONAL_CHINESE and anything else maps to
        // ENGLISH. Because these shared constants are returned, callers can compare the result
        // with ==.
        return UAApplication.sharedPreferences.getString(Constant.APP_LANG, "zh_HK").contains("zh") ? Locale.TRADITIONAL_CHINESE : Locale.ENGLISH;
    }
    public static String getAppSystemLanguage() {
        return (appLocale() == Locale.TRADITIONAL_CHINESE) ? "chi" : "eng";
    }

    public static void setAppLocale(@NonNull Context context, @NonNull Locale locale) {
        // Only two values are ever stored: zh_HK for Traditional Chinese and en_US for every other
        // locale, which is what appLocale expects to read back.
        if(locale.equals(Locale.TRADITIONAL_CHINESE))
            UAApplication.sharedPreferences.edit().putString(Constant.APP_LANG, "zh_HK").apply();
        else
            UAApplication.sharedPreferences.edit().putString(Constant.APP_LANG, "en_US").apply();

        Locale.setDefault(locale);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // setLocale is available from API 17 onward; older versions have only the public locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
        // Pushes the change into this context's Resources, so later resource lookups through it
        // use the new locale.
        res.updateConfiguration(conf, dm);
    }

    private static JSONObject serverStrings;          // Localized Strings Dictionary.
    private static JSONObject localeStrings;          // Localized Strings Dictionary.

    /**
     * Enqueues the request and returns at once. serverStrings is replaced only by a successful
     * response that parses as JSON; failures and parse errors leave the previous value, possibly
     * null, in place.
     */
    public static void syncData() {
        APIServer.getServerInterface().getLocaleStrings().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String tmp = response.body().string();
                        serverStrings = new JSONObject(tmp);
                    } catch (Exception e) {
                        //Do nothing
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Starts a server sync and then loads the bundled dictionary by copying the raw resource as
     * UTF-8 text in 1024-char chunks. Any exception returns false and leaves localeStrings
     * unchanged, so LocaleString tries again, and sends another sync request, on its next call.
     */
    public static boolean initLocaleStrings(Context ctx) {
        try {
            syncData();

            InputStream inputStream = ctx.getResources().openRawResource(R.raw.localize_string);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            final Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1)
                writer.write(buffer, 0, n);
            reader.close();

            final String jsonString = writer.toString();
            localeStrings = new JSONObject(jsonString);
            return true;
        } catch (Exception e) { }
        return false;
    }

    public static String LocaleString(String index) {
        try {
            if(TextUtils.isEmpty(index)) {
                index = null;
            } else if (localeStrings != null || initLocaleStrings(UAApplication.context)) {
                String key  =   "en";
                if      (appLocale() == Locale.TRADITIONAL_CHINESE) key = "tc";
                else if (appLocale() == Locale.SIMPLIFIED_CHINESE)  key = "sc";

                // When serverStrings is present it is used alone, so a key missing there throws
                // JSONException and the key itself is returned even if the bundled file has it.
                // Example: key today in Traditional Chinese reads dictionary["today"]["tc"].
                JSONObject locales = (serverStrings != null) ? serverStrings.getJSONObject(index) : localeStrings.getJSONObject(index);
                String localized    = locales.getString(key);

                //if try to localize a non-existing string key, always return the key name.
                index = (localized != null) ? localized : index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null for an empty key, the translation when one is found, and otherwise the key
        // itself, because index still holds the key when an exception is caught.
        return index;
    }

//-- UI Formatters
    @SuppressLint("DefaultLocale")
    public static String getDisplayString(int PriceInCents) {
        // The float cast avoids integer division: 1250 cents gives 12.5 and prints as HKD 12.5,
        // where 1250/100 would give 12. Only one decimal is kept, so 1234 prints as HKD 12.3.
        return (String.format("HKD %.1f", (float)PriceInCents/100));
    }

    /**
     * Each ad code getter returns the chi variant for Traditional Chinese and the eng variant for
     * any other locale.
     */
    public static String getHotmobPopupCode() {
        return (appLocale() == Locale.TRADITIONAL_CHINESE) ? "ua_android_popup_chi" : "ua_android_popup_eng";
    }

    public static String getHotmobMovieListCode() {
        return (appLocale() == Locale.TRADITIONAL_CHINESE) ? "ua_android_movielist_dynamic_chi" : "ua_android_movielist_dynamic_eng";
    }

    public static String getHotmobMovieDetailCode() {
        return (appLocale() == Locale.TRADITIONAL_CHINESE) ? "ua_android_moviedetails_dynamic_chi" : "ua_android_moviedetails_dynamic_eng";
    }

    public static String getHotmobMovieTimetableCode() {
        return (appLocale() == Locale.TRADITIONAL_CHINESE) ? "ua_android_movieshowtime_dynamic_chi" : "ua_android_movieshowtime_dynamic_eng";
    }

    public static String getHotmobCinemaListCode() {
        return (appLocale() == Locale.TRADITIONAL_CHINESE) ? "ua_android_cinemaslist_dynamic_chi" : "ua_android_cinemaslist_dynamic_eng";
    }

    public static String parseRunTime(int runTime) {
        // The localized mins string serves as the format pattern and runTime fills its
        // placeholder. If the key is unknown, the pattern is the literal mins and runTime is
        // ignored.
        return String.format(LocaleString("mins"), runTime);
    }

    public static String getYoutubeVideoId(@Nullable String youtubeUrl) {
        String video_id = "";
        // Only non-blank strings that begin with http are parsed; anything else returns an empty
        // string.
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {

            String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youtubeUrl);
            if (matcher.matches()){
                String groupIndex1 = matcher.group(7);
                // A capture that is not exactly 11 characters long is rejected, and the empty
                // string is returned.
                if(groupIndex1 != null && groupIndex1.length() == 11)
                    video_id = groupIndex1;
            }
        }
        return video_id;
    }

    public static String getSeatPlanURL(String cinemaId, String sessionId, int ticketAllowNum, boolean isConsecutiveSeat) {
        // Example: cinemaId 1, sessionId 2, ticketAllowNum 4 and true give BASE_URL followed by
        // /chi/seat-plan/1/2?ticketAllowNum=4&isConsecutiveSeat=true. The path segment is chi
        // whatever the app language is.
        return  String.format(Locale.getDefault(), APIServer.BASE_URL + "/chi/seat-plan/%s/%s?ticketAllowNum=%d&isConsecutiveSeat=%s", cinemaId, sessionId, ticketAllowNum, String.valueOf(isConsecutiveSeat));
    }

    public static void  presentActivity(@NonNull Context from, Class toClass) {  presentActivity(from, toClass, null); }
    /**
     * When a Bundle is given, its contents are copied into the intent's extras.
     */
    public static void  presentActivity(@NonNull Context from, Class toClass,@Nullable Bundle b) {
        Intent i = new Intent(from, toClass);
        if(b != null) i.putExtras(b);
        from.startActivity(i);
    }

    /**
     * Takes an Activity because the result comes back to that Activity's onActivityResult together
     * with requestCode.
     */
    public static void  presentActivity(@NonNull Activity from, Class toClass,@Nullable Bundle b, int requestCode) {
        Intent i = new Intent(from, toClass);
        if(b != null) i.putExtras(b);
        from.startActivityForResult(i, requestCode);
    }

    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false; otherwise the whole text must match Android's email
        // pattern.
        return !(TextUtils.isEmpty(target) || !Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

//--
//-- ChineseString WrapUp.
    public static String getStringWithAppLocale(String string, String altString) {
        // altString is returned only when the app language is not Chinese and altString is
        // non-empty. Otherwise string is returned, so Chinese always gets string and English falls
        // back to it.
        return (!appLocale().getLanguage().contains("zh") && !TextUtils.isEmpty(altString)) ? altString : string;
    }

    public static String dayString(@NonNull Date date, @NonNull Context context) {
        Calendar calendar = Calendar.getInstance();
        // Moves calendar to the same time tomorrow. add rolls over months and years, so on the
        // last day of a month it becomes the 1st of the next one, and the year, month and day
        // comparison below still works.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());
        Boolean isTomorrow = calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                calendar.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH);

        String dayString;
        // Today is checked before tomorrow. Any other date is formatted in the app locale as a
        // month abbreviation followed by a two-digit day.
        if (DateUtils.isToday(date.getTime()))
            dayString = Utils.LocaleString("today");
        else if (isTomorrow)
            dayString = Utils.LocaleString("tomorrow");
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", appLocale());
            dayString = dateFormat.format(date);
        }
        return dayString;
    }

//-----
    //Concession Name & Price MapFlag
    @NonNull
    static Map<String, String>  conNameMapper = new HashMap<>();
    @NonNull
    static Map<String, Integer> conPriceMapper = new HashMap<>();

    /**
     * Both maps are keyed by headOfficeItemCode, and a repeated code overwrites the earlier entry.
     * Entries are never removed, so codes from earlier lists stay available.
     */
    public static void saveConMapping(@NonNull List<Concession> cons) {
        for (Concession c: cons) {
            conNameMapper.put(c.headOfficeItemCode, c.getLocaleName());
            conPriceMapper.put(c.headOfficeItemCode, c.PriceInCents);
        }
    }
    public static String getConcessionName(String id) {
        // Returns null for an id that was never saved.
        return conNameMapper.get(id);
    }
    
    /**
     * The id must already have been stored by saveConMapping. For an unknown id, get returns null,
     * and unboxing that to int throws NullPointerException.
     */
    public static int getConcessionPrice(String id) { return conPriceMapper.get(id); }

}
