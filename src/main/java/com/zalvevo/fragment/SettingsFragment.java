/*
 * Drives the settings screen: onViewCreated logs the screen, fills the labels through reloadView
 * and routes each tappable row to onClick. onClick switches on the view id to open a language
 * picker, web pages built from APIServer.BASE_URL and the app language, the rating or share flow,
 * the fingerprint screen, or a sign-out confirmation. Login state comes from
 * APIServer.getMember(), and the sign-out and fingerprint rows are hidden while nobody is logged
 * in.
 */
package com.zalvevo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.zalvevo.MainActivity;
import com.zalvevo.activity.WebViewActivity;
import com.zalvevo.android.BuildConfig;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.touchid.FingerPrintDialog;
import com.zalvevo.touchid.TouchIDActivity;

import java.util.Locale;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        Utils.sendGAScreen("pg_Settings");

        reloadView();

        mainView.findViewById(R.id.tvLang).setOnClickListener(this);
        mainView.findViewById(R.id.tvContact).setOnClickListener(this);
        mainView.findViewById(R.id.tvTerms).setOnClickListener(this);
        mainView.findViewById(R.id.tvPrivacy).setOnClickListener(this);
        mainView.findViewById(R.id.tvRate).setOnClickListener(this);
        mainView.findViewById(R.id.tvShare).setOnClickListener(this);
        mainView.findViewById(R.id.tvAds).setOnClickListener(this);
        mainView.findViewById(R.id.tvLogout).setOnClickListener(this);
        mainView.findViewById(R.id.tvTouchID).setOnClickListener(this);
    }

    /**
     * Brings the labels and row visibility in line with the current locale and login state; it
     * runs at creation and again after a language change. The fingerprint row shows only when a
     * member exists and FingerPrintDialog.isSupportFingerPrint() is true. The sign-out row is
     * changed only in the logged-out branch, so when logged in it keeps the visibility it already
     * has.
     */
    private void reloadView() {
        ((TextView) mainView.findViewById(R.id.tvVersion)).setText(BuildConfig.VERSION_NAME);

        TextView tvLang = mainView.findViewById(R.id.tvLang);
        // getDisplayLanguage() names the language as rendered in the default locale.
        tvLang.setText(Utils.appLocale().getDisplayLanguage());

        if (APIServer.getMember() == null) {
            mainView.findViewById(R.id.tvLogout).setVisibility(View.GONE);
            mainView.findViewById(R.id.tvTouchID).setVisibility(View.GONE);
        } else {
            if (FingerPrintDialog.isSupportFingerPrint())
                mainView.findViewById(R.id.tvTouchID).setVisibility(View.VISIBLE);
            else
                mainView.findViewById(R.id.tvTouchID).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tvLang:
                // Index 0 of R.array.langs selects Traditional Chinese and every other index
                // selects English, so the array order must match this mapping.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.MessageDialogStyle)
                        .setTitle(Utils.LocaleString("setting_lang"))
                        .setItems(R.array.langs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.sendGAScreen("pg_Language");
                                if (which == 0)
                                    Utils.setAppLocale(mainActivity, Locale.TRADITIONAL_CHINESE);
                                else
                                    Utils.setAppLocale(mainActivity, Locale.ENGLISH);
                                // recreate() restarts the host activity so its views are rebuilt,
                                // and reloadView() also refreshes this fragment's labels right
                                // away.
                                mainActivity.recreate();
                                reloadView();
                            }
                        }).setNeutralButton(Utils.LocaleString("btn_cancel"), null).setCancelable(true);
                builder.show();
                break;
            case R.id.tvTouchID:
                Utils.presentActivity(getActivity(), TouchIDActivity.class);
                break;
            case R.id.tvContact: {
                Utils.sendGAScreen("pg_ContactUs");

                // Each case wraps its Bundle in braces so the same variable name can be declared
                // in several cases of one switch.
                Bundle bundle = new Bundle();
                // The address is BASE_URL, then the app language code, then the page path, e.g.
                // BASE_URL + "/eng/contact/enquiry?m=true" when the language is "eng"; the terms
                // and privacy cases follow the same pattern.
                bundle.putString(Constant.WEBVIEW_URL, String.format("%s/%s/contact/enquiry?m=true", APIServer.BASE_URL, Utils.getAppSystemLanguage()));
                bundle.putString(Constant.HEADER_TITLE_STRING, Utils.LocaleString("setting_contact_us"));
                Utils.presentActivity(getActivity(), WebViewActivity.class, bundle);
            }
            break;
            case R.id.tvTerms: {
                Utils.sendGAScreen("pg_TnC");

                Bundle bundle = new Bundle();
                bundle.putString(Constant.WEBVIEW_URL, String.format("%s/%s/terms?m=true", APIServer.BASE_URL, Utils.getAppSystemLanguage()));
                bundle.putString(Constant.HEADER_TITLE_STRING, Utils.LocaleString("setting_terms"));
                Utils.presentActivity(getActivity(), WebViewActivity.class, bundle);
            }
            break;
            case R.id.tvPrivacy: {
                Utils.sendGAScreen("pg_PrivacyPolicy");
                Bundle bundle = new Bundle();
                bundle.putString(Constant.WEBVIEW_URL, String.format("%s/%s/privacy?m=true", APIServer.BASE_URL, Utils.getAppSystemLanguage()));
                bundle.putString(Constant.HEADER_TITLE_STRING, Utils.LocaleString("setting_privacy"));
                Utils.presentActivity(getActivity(), WebViewActivity.class, bundle);
            }
            break;
            case R.id.tvRate:
                Utils.sendGAEvent("UI", "Menu_Settings_AppStoreReview", "");
                mainActivity.rateApp();
                break;
            case R.id.tvShare:
                Utils.sendGAEvent("UI", "Menu_Settings_TellFriend_Email", "");
                shareToFriend();
                break;
            case R.id.tvAds: {
                Utils.sendGAScreen("pg_Advertising");
                Bundle bundle = new Bundle();
                // Unlike the other web pages, this address is fixed and depends on neither
                // BASE_URL nor the app language.
                bundle.putString(Constant.WEBVIEW_URL, "http://www.hot-mob.com/contact/");
                bundle.putString(Constant.HEADER_TITLE_STRING, Utils.LocaleString("setting_ads"));
                Utils.presentActivity(getActivity(), WebViewActivity.class, bundle);
            }
            break;
            case R.id.tvLogout:
                // Cancelling closes the dialog without any other action.
                new AlertDialog.Builder(getContext(), R.style.MessageDialogStyle)
                        .setTitle(Utils.LocaleString("dlg_sign_out"))
                        .setNegativeButton(Utils.LocaleString("btn_cancel"), null)
                        .setPositiveButton(Utils.LocaleString("btn_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clears the in-memory member and the stored login JSON but keeps
                                // the saved auto-login number and password, which only
                                // APIServer.clearMember removes.
                                APIServer.logoutMember();
                                mainView.findViewById(R.id.tvLogout).setVisibility(View.GONE);
                                mainView.findViewById(R.id.tvTouchID).setVisibility(View.GONE);
                                // This is an exact class comparison, so only a host whose runtime
                                // class is MainActivity itself, and not a subclass, gets its
                                // header reloaded.
                                if (mainActivity.getClass() == MainActivity.class)
                                    ((MainActivity) mainActivity).reloadHeader();
                                Utils.sendGAEvent("UI", "Menu_Settings_Signout", "");
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the localized share text as plain text through the system chooser, which lets the user
     * pick the target app; the chooser title is localized too.
     */
    private void shareToFriend() {
        String shareBody = Utils.LocaleString("setting_share_body");
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, Utils.LocaleString("setting_share_using")));
    }
}
