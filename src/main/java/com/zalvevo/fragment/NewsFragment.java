/*
 * Sends a pg_NewsAndPromotion screen event on each URL request, then returns
 * BASE_URL/eng/news?m=true for the Locale.ENGLISH instance, or the chi path otherwise.
 */
package com.zalvevo.fragment;

import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;

import java.util.Locale;

public class NewsFragment extends WebViewFragment {
    @Override
    public String urlString() {
        Utils.sendGAScreen("pg_NewsAndPromotion");

        Locale currentLocale = Utils.appLocale();
        String prefix = "chi";
        if(currentLocale == Locale.ENGLISH) prefix = "eng";
        return String.format("%s/%s/news?m=true", APIServer.BASE_URL, prefix);
    }

}
