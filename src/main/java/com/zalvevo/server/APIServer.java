/*
 * Holds server state in static members. The logged-in Member is cached in memory and persisted as
 * JSON in UAApplication.sharedPreferences under "loginMember". A lazily built Retrofit
 * APIInterface runs on an OkHttp client that pins certificates, limits TLS to 1.2, shares the app
 * cookie manager and tags each request. getMember reads memory first and falls back to the stored
 * JSON, so saveMember, logoutMember and clearMember must be used to keep both copies in step. The
 * memberURL enum maps each member page to a localized title and a URL built from the member's
 * token and the app language.
 */
package com.zalvevo.server;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvevo.UAApplication;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.server.object.Member;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIServer {

    /**
     * Filled on the first getServerInterface call and reused after that; the field has the same
     * name as the interface type.
     */
    private static APIInterface APIInterface;

    @NonNull
    public static String BASE_URL    =  "https://www.movie-house.example";
    @NonNull
    public static String PAYMENT_FORM = BASE_URL + "/" + Utils.getAppSystemLanguage() + "/payment/Android";

    private static Member member = null;

    /*** Member ***/
    public static void saveMember(Member mem) {
        // The in-memory copy is set first so getMember sees it at once; apply() then writes the
        // JSON asynchronously.
        member = mem;

        Gson gson = new Gson();
        String memberJson = gson.toJson(member);

        SharedPreferences.Editor editor = UAApplication.sharedPreferences.edit();
        editor.putString("loginMember", memberJson);
        editor.apply();
    }


    /**
     * Only forwards to Constant; it touches neither the member object nor the "loginMember" key.
     */
    public static void saveAutoLoginPref(String login, String password) {
        Constant.setMemberLoginNumber(login);
        Constant.setMemberLoginPassword(password);
    }

    public static void logoutMember() {
        member = null;
        SharedPreferences.Editor editor = UAApplication.sharedPreferences.edit();
        editor.remove("loginMember");
        editor.apply();
    }

    public static void clearMember() {
        // Performs a full sign-out first, then also drops the stored login number, password and
        // biometric flag that logoutMember keeps.
        logoutMember();

        SharedPreferences.Editor editor = UAApplication.sharedPreferences.edit();
        editor.remove(Constant.MEM_LOGIN);
        editor.remove(Constant.MEM_PW);
        editor.remove(Constant.MEM_ENABLE_BIOMETRIC);
        editor.apply();
    }

    @Nullable
    public static Member getMember() {
        // On a cache miss it parses the stored JSON and keeps the result. If nothing is stored,
        // the field stays null and null is returned, so each later call reads preferences again
        // until a member is saved.
        if (member != null)
            return member;
        else {
            String memberJson = UAApplication.sharedPreferences.getString("loginMember", null);
            if (memberJson != null)
                member = new Gson().fromJson(memberJson, Member.class);

            return member;
        }
    }

    public enum memberURL {
        forget, join, offer, card, reward, bonus, info, renew, inbox, about, terms;

        @NonNull
        public String title() {
            String s;

            // Every constant has its own case, so the app-name default is reached only for a
            // constant that has no case.
            switch (this) {
                case forget:
                    s = Utils.LocaleString("member_title_forget");
                    break;
                case join:
                    s = Utils.LocaleString("member_title_join");
                    break;
                case offer:
                    s = Utils.LocaleString("member_title_offer");
                    break;
                case card:
                    s = Utils.LocaleString("member_title_card");
                    break;
                case reward:
                    s = Utils.LocaleString("member_title_reward");
                    break;
                case bonus:
                    s = Utils.LocaleString("member_title_bonus");
                    break;
                case info:
                    s = Utils.LocaleString("member_title_info");
                    break;
                case renew:
                    s = Utils.LocaleString("member_title_renew");
                    break;
                case inbox:
                    s = Utils.LocaleString("member_title_inbox");
                    break;
                case about:
                    s = Utils.LocaleString("member_title_about");
                    break;
                case terms:
                    s = Utils.LocaleString("member_title_terms");
                    break;
                default:
                    s = Utils.LocaleString("app_name");
                    break;
            }
            return s;
        }

        @NonNull
        public String path() {
            String s = "https://loyalty.movie-house.example/member/app";

            // When nobody is logged in the token stays empty, so token pages end in a query such
            // as "?&locale=en" with an empty first parameter.
            String token = "";
            if (getMember() != null)
                token = "token=" + getMember().token;
            // Any app language other than "eng" maps to locale=zh and lang chi.
            String locale = "locale=" + (Utils.getAppSystemLanguage().equals("eng") ? "en" : "zh");
            String lang = Utils.getAppSystemLanguage().equals("eng") ? "eng" : "chi";

            switch (this) {
                case forget:
                    // forget and join carry only the locale and never the token.
                    s += "/loyalty/loyaltyForget_index.php?" + locale;
                    break;
                case join:
                    s += "/loyalty/loyaltyOnline_index.php?" + locale;
                    break;
                case offer:
                    s += "/member/member_offers.php?" + token + "&" + locale;
                    break;
                case card:
                    s += "/member/member_card.php?" + token + "&" + locale;
                    break;
                case reward:
                    s += "/member/member_rewards01.php?" + token + "&" + locale;
                    break;
                case bonus:
                    s += "/member/member_bonus.php?" + token + "&" + locale;
                    break;
                case info:
                    s += "/member/member_info.php?" + token + "&" + locale;
                    break;
                case renew:
                    s += "/member/member_renew.php?" + token + "&" + locale;
                    break;
                case inbox:
                    s += "/member/member_inbox.php?" + token + "&" + locale;
                    break;
                case about:
                    // about and terms replace the loyalty base entirely with a BASE_URL page in
                    // the app language, e.g. BASE_URL + "/eng/member/loyalty/about?m=true".
                    s =  BASE_URL + "/" + lang + "/member/loyalty/about?m=true";
                    break;
                case terms:
                    s =  BASE_URL + "/" + lang + "/member/loyalty/terms?m=true";
                    break;
            }
            return s;
        }
    }

    public static APIInterface getServerInterface() {

        // The client is built only on first use and cached for the life of the process, so a later
        // change to BASE_URL does not reach it.
        if (APIInterface == null) {

            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            // Connections to this host succeed only if the server's certificate chain holds a key
            // matching one of these pins; other hosts are not pinned.
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("www.movie-house.example", "sha256/1UhRfQEpku9ffY0GXfRctpziv/z1R/VgDdUILF4dKS8=")
                    .add("www.movie-house.example", "sha256/IQBnNBEiFuhj+8x6X8XLgh01V9Ic5/V3IRQLNFFc7v4=")
                    .add("www.movie-house.example", "sha256/K87oWBWM9UZfyddvDfoxL+8lpNyoUB2ptGtn0fv6G2Q=")
                    .add("www.movie-house.example", "sha256/3q7vtb37YVQGBm+4ny1NL+S53cvwWZ+cs7XagRRUjDw=")
                    .add("www.movie-house.example", "sha256/5kJvNEMw0KjrCAu7eXY5HZdvyCS13BbA0VJG1RSP91w=")
                    .add("www.movie-house.example", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=")
                    .build();

            // Starts from the MODERN_TLS settings and limits the protocol to TLS 1.2; the client
            // uses the spec built from this builder where it is passed to connectionSpecs.
            ConnectionSpec.Builder connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
            connectionSpec.tlsVersions(TlsVersion.TLS_1_2).build();

            // Use a socket factory that enables TLS 1.2 on devices where it is off by default.
            try {
                TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
                httpBuilder.sslSocketFactory(tlsSocketFactory, tlsSocketFactory.systemDefaultTrustManager());
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }


            // Cookies pass through the app-wide cookie manager, so cookies the server sets go out
            // on later calls; both timeouts are 60 seconds.
            OkHttpClient client = httpBuilder.certificatePinner(certificatePinner)
                    .cookieJar(new JavaNetCookieJar(UAApplication.coreCookieManager))
                    .connectionSpecs(Collections.singletonList(connectionSpec.build()))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();
                            Request request;



                            // Copies the request with a "from: android" header and keeps the
                            // method and body; header() replaces any existing value of that name.
                            request = original.newBuilder()
                                    .header("from", "android")
                                    .method(original.method(), original.body())
                                    .build();

                            return chain.proceed(request);
                        }
                    })
                    .build();

            // Gson parses JSON dates with a pattern that has no time-zone part, so they are read
            // in the device's default zone.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()))
                    .client(client)
                    .build();
            APIInterface = retrofit.create(APIInterface.class);

        }
        return APIInterface;
    }


}
