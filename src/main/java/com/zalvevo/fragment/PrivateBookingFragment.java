/*
 * Returns the private rental page URL: BASE_URL/eng/house/rental?m=true when the app locale is the
 * Locale.ENGLISH instance, and the chi path otherwise.
 */
package com.zalvevo.fragment;

import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;

import java.util.Locale;

public class PrivateBookingFragment extends WebViewFragment {
    @Override
    public String urlString() {
        Locale currentLocale = Utils.appLocale();
        String prefix = "chi";
        if(currentLocale == Locale.ENGLISH) prefix = "eng";
        return String.format("%s/%s/house/rental?m=true", APIServer.BASE_URL, prefix);
    }
}
