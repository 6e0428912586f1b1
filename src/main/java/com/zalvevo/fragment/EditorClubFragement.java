/*
 * Returns the same magazine URL as the breaking news page: BASE_URL/eng/magazine?m=true for the
 * Locale.ENGLISH instance, and the chi path otherwise.
 */
package com.zalvevo.fragment;

import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;

import java.util.Locale;

public class EditorClubFragement extends WebViewFragment {
    @Override
    public String urlString() {
        Locale currentLocale = Utils.appLocale();
        String prefix = "chi";
        if(currentLocale == Locale.ENGLISH) prefix = "eng";
        return String.format("%s/%s/magazine?m=true", APIServer.BASE_URL, prefix);
    }
}
