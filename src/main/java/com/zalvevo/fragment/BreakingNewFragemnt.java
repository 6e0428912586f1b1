/*
 * Returns the magazine page URL for the web view, in the form BASE_URL/eng/magazine?m=true or
 * BASE_URL/chi/magazine?m=true.
 */
package com.zalvevo.fragment;

import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;

import java.util.Locale;

public class BreakingNewFragemnt extends WebViewFragment {
    @Override
    public String urlString() {
        Locale currentLocale = Utils.appLocale();
        String prefix = "chi";
        // Locales are compared by reference, so "eng" is used only when appLocale returns the
        // Locale.ENGLISH constant itself.
        if(currentLocale == Locale.ENGLISH) prefix = "eng";
        return String.format("%s/%s/magazine?m=true", APIServer.BASE_URL, prefix);
    }
}
