package com.zalvevo.base;

import android.os.Build;
import android.webkit.CookieManager;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in the WebViews' cookie store, so that the
 * app's HTTP calls and its web pages share one set of cookies.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    /**
     * Stores each Set-Cookie or Set-Cookie2 value of a response for its URL.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        if (uri == null || responseHeaders == null) {
            return;
        }
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            if ("Set-Cookie".equalsIgnoreCase(name) || "Set-Cookie2".equalsIgnoreCase(name)) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(uri.toString(), cookie);
                }
            }
        }
    }

    /**
     * Gives the URL's cookies as one Cookie header, or no header when there are none.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (cookies == null || cookies.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    public void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            //noinspection deprecation
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
