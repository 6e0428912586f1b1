/*
 * Runs process-wide setup once when the application starts: crash reporting and Firebase, shared
 * static handles, the saved app locale, image loader defaults, device analytics events, and cookie
 * handling for WebView and java.net. Other classes read the static context, preferences and cookie
 * manager, so these are usable only after onCreate has run.
 */
package com.zalvevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zalvevo.android.BuildConfig;
import com.zalvevo.android.R;
import com.zalvevo.base.Utils;
import com.zalvevo.base.WebkitCookieManagerProxy;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookiePolicy;

public class UAApplication extends MultiDexApplication {

    /**
     * These static handles are filled in onCreate and stay null until then.
     */
    public static Context context;
    public static SharedPreferences sharedPreferences;
    public static WebkitCookieManagerProxy coreCookieManager;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);

        context = getApplicationContext();

        sharedPreferences = getSharedPreferences("UA_app", Context.MODE_PRIVATE);

        // Reapplies the locale from Utils.appLocale() to the application context at startup.
        Utils.setAppLocale(getApplicationContext(), Utils.appLocale());

        MultiDex.install(this);

        // Every image load shows the poster placeholder while loading, for an empty URI and on
        // failure, and caches results in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.movie_img_poster_placeholder)
                .showImageOnLoading(R.mipmap.movie_img_poster_placeholder)
                .showImageOnFail(R.mipmap.movie_img_poster_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());

        Utils.initGA(this);
        Utils.sendGAEvent("Device", "Device_Visit", Build.MODEL + " ");
        Utils.sendGAEvent("Device", "UI_Language", Utils.getAppSystemLanguage());
        Utils.sendGAEvent("Device", "App_Version", BuildConfig.VERSION_NAME);

        // Init cookie manager
        CookieSyncManager.createInstance(UAApplication.context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Installs the proxy with ACCEPT_ALL as the JVM-wide default CookieHandler, so java.net
        // code that consults CookieHandler.getDefault() goes through it; WebView cookies are
        // enabled separately just above.
        coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(coreCookieManager);
    }

}
