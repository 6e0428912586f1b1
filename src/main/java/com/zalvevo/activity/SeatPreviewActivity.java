/*
 * Previews the seating plan of one session before ticket purchase. The session arrives as JSON
 * under Constant.SESSION_ITEM; its details fill the header, its seat plan loads in a
 * JavaScript-enabled WebView, and any warning message for it is fetched and shown. The page
 * signals through JavaScript alerts: an alert mentioning "error" shows an invalid-movie dialog,
 * and any other alert opens a member or non-member choice. Non-members go straight to
 * TicketingActivity; members first pass through LoginActivity with request code 1000, and
 * onActivityResult saves the returned member and opens TicketingActivity with that member's user
 * session id.
 */
package com.zalvevo.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zalvevo.BaseActivity;
import com.zalvevo.UAApplication;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.PopupFilmDetailFragment;
import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Film;
import com.zalvevo.server.object.Member;
import com.zalvevo.server.object.Session;
import com.zalvevo.server.response.FilmsResponse;
import com.zalvevo.server.response.WarningMessageResponse;
import com.zalvevo.ticketing.TicketingActivity;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SeatPreviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Parsed once in onCreateUI and reused by the seat plan, film info and checkout paths.
     */
    Session filmSession;

    @Override
    public int getLayoutId() {
        return R.layout.activity_seat_preview;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreateUI(Bundle savedInstanceState) {
        displayBackButton();

        setTitle(Utils.LocaleString("seating_plan"));
        // Clears the cookies held by the application's cookie manager before this screen loads the
        // seat plan or makes any request.
        UAApplication.coreCookieManager.clearCookies();
        // The analytics screen name depends on whether a member is already saved.
        if (APIServer.getMember() != null) {
            Utils.sendGAScreen("pg_Purchase_Mem_SeatPlanPreview");
        } else {
            Utils.sendGAScreen("pg_Purchase_NonMem_SeatPlanPreview");
        }
        String sessionJson = getIntent().getStringExtra(Constant.SESSION_ITEM);
        if (!sessionJson.isEmpty()) {
            filmSession = new Gson().fromJson(sessionJson, Session.class);

            // UI Part with film and session information
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            TextView tvPrice = (TextView) findViewById(R.id.tvPrice);
            TextView tvDate = (TextView) findViewById(R.id.tvDate);
            Button btnHousePolicy = (Button) findViewById(R.id.btnHousePolicy);
            // OR-ing the underline flag into the existing paint flags keeps the button's other
            // text flags.
            btnHousePolicy.setPaintFlags(btnHousePolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnHousePolicy.setOnClickListener(this);

            findViewById(R.id.btnFilmInfo).setOnClickListener(this);

            tvTitle.setText(filmSession.getDetailInfo());
            tvDate.setText(filmSession.getDetailDescription());
            tvPrice.setText(filmSession.getPriceInString());

            // Seat plan for choosing seats
            WebView seatPlanWebView = (WebView) findViewById(R.id.seatPlanWebView);
            // JavaScript lets the page run and raise the alerts handled below. A wide viewport
            // with initial scale 1 shows the plan zoomed out, pinch zoom works without on-screen
            // zoom buttons, and LOAD_NO_CACHE fetches the plan from the network on every load
            // rather than from a cached copy.
            seatPlanWebView.getSettings().setJavaScriptEnabled(true);
            seatPlanWebView.getSettings().setUseWideViewPort(true);
            seatPlanWebView.getSettings().setBuiltInZoomControls(true);
            seatPlanWebView.getSettings().setDisplayZoomControls(false);
            seatPlanWebView.setInitialScale(1);
            seatPlanWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            seatPlanWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, @NonNull JsResult result) {
                    if (message.contains("error")) {
                        showMessageDialog(null, Utils.LocaleString("dlg_invalid_movie"));
                    } else {
                        onClickedSeatPlan();
                    }
                    result.cancel();
                    return true;
                }
            });

            // Built from the session's site and session ids.
            String url = Utils.getSeatPlanURL(filmSession.siteId, filmSession.sessionId, 0, true);
            seatPlanWebView.loadUrl(url);

            // Show the session's warning message, if any
            if (showLoading()) {
                APIServer.getServerInterface().getWarningMessage(filmSession.siteId, filmSession.sessionId).enqueue(new Callback<WarningMessageResponse>() {
                    @Override
                    public void onResponse(Call<WarningMessageResponse> call, @NonNull Response<WarningMessageResponse> response) {
                        dismissLoading();
                        if (!response.isSuccessful())
                            return;
                        // The warning is shown only for a successful response whose status is 1;
                        // anything else, including a failure, just dismisses the loading
                        // indicator.
                        if (response.body().status == 1) {
                            showMessageDialog("", response.body().results.getLocaleWarningMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<WarningMessageResponse> call, Throwable t) {
                        dismissLoading();
                    }
                });
            }
        }
    }

    /**
     * Index 0 is member login and index 1 is non-member checkout; the cancel button or tapping
     * outside closes the dialog without doing anything.
     */
    private void onClickedSeatPlan() {
        CharSequence[] options = {Utils.LocaleString("dlg_mem"), Utils.LocaleString("dlg_non_mem")};
        new AlertDialog.Builder(this).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    Utils.sendGAScreen("pg_Purchase_Mem_Login");
                    Bundle bundle = new Bundle();
                    // Started for a result with request code 1000, which onActivityResult matches
                    // to continue to ticketing after a successful login.
                    Utils.presentActivity(SeatPreviewActivity.this, LoginActivity.class, bundle, 1000);
                } else if (i == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.SESSION_ITEM, new Gson().toJson(filmSession));
                    Utils.presentActivity(SeatPreviewActivity.this, TicketingActivity.class, bundle);
                }
            }
        }).setTitle(Utils.LocaleString("dlg_please_select"))
                .setCancelable(true)
                .setNegativeButton(Utils.LocaleString("btn_cancel"), null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        // A cancelled login returns RESULT_CANCELED and is ignored, leaving the user on the
        // preview.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            String memberJson = data.getStringExtra("member");
            Member savedMember = new Gson().fromJson(memberJson, Member.class);
            // The member is saved before ticketing opens, and its user session id is passed
            // alongside the session JSON.
            APIServer.saveMember(savedMember);

            Bundle bundle = new Bundle();
            bundle.putString(Constant.SESSION_ITEM, new Gson().toJson(filmSession));
            bundle.putString(Constant.USERSESSION_ID, savedMember.vistaUserSessionId);
            Utils.presentActivity(this, TicketingActivity.class, bundle);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHousePolicy: {
                onClickedHousePolicy();
                break;
            }
            case R.id.btnFilmInfo: {
                onClickedFilmInfo();
                break;
            }
        }
    }

    private void onClickedFilmInfo() {
        // Sent without a loading indicator; the first film in the results fills the popup, and a
        // failure is ignored.
        APIServer.getServerInterface().getFilm(filmSession.filmId).enqueue(new Callback<FilmsResponse>() {
            @Override
            public void onResponse(Call<FilmsResponse> call, Response<FilmsResponse> response) {
                if (response.isSuccessful()) {
                    Film film = response.body().results.get(0);
                    PopupFilmDetailFragment.newInstance(film).show(getSupportFragmentManager(), "popup_film_info");
                }
            }

            @Override
            public void onFailure(Call<FilmsResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Renders the localised house policy HTML in a padded WebView inside a dialog with a single OK
     * button; the null base URL loads it without an origin.
     */
    private void onClickedHousePolicy() {
        int def_padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        WebView webView = new WebView(this);
        webView.setPadding(def_padding, def_padding, def_padding, def_padding);
        webView.loadDataWithBaseURL(null, Utils.LocaleString("dlg_house_policy"), "text/html", "utf-8", null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setView(webView);
        dialog.setPositiveButton(Utils.LocaleString("btn_ok"), null);
        dialog.show();
    }
}
