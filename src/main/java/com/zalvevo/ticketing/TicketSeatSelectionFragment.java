package com.zalvevo.ticketing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Utils;
import com.zalvevo.server.object.Seat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLDecoder;
import java.util.ArrayList;

public class TicketSeatSelectionFragment extends BaseFragment {

    private TicketingActivity dataSource;

    private WebView seatPlanWebView;
    /**
     * Starts empty and is replaced whole on each successful pick rather than appended to.
     */
    public ArrayList<Seat> selectedSeats = new ArrayList<>();

    public TicketSeatSelectionFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast without a check, so attaching to any other context throws ClassCastException.
        dataSource = (TicketingActivity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ticketing_select_seat_fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        seatPlanWebView = (WebView) mainView.findViewById(R.id.webView);
        seatPlanWebView.getSettings().setJavaScriptEnabled(true);
        seatPlanWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // A wide viewport with an initial scale of 1 percent opens the page zoomed fully out;
        // pinch zoom works without on-screen controls.
        seatPlanWebView.getSettings().setUseWideViewPort(true);
        seatPlanWebView.getSettings().setBuiltInZoomControls(true);
        seatPlanWebView.getSettings().setDisplayZoomControls(false);
        seatPlanWebView.setInitialScale(1);

        seatPlanWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     @NonNull JsResult result) {
                // JavaScript alerts become native dialogs with the message passed through
                // Utils.LocaleString; cancelling the JsResult lets the page continue.
                mainActivity.showMessageDialog(null, Utils.LocaleString(message));
                result.cancel();
                return true;
            }
        });

        seatPlanWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, @NonNull String url) {
                // Every URL starting with uaapp is blocked from loading; only the pickSeatSuccess
                // form is acted on.
                if (url.startsWith("uaapp")) {
                    if (url.contains("uaapp://pickSeatSuccess?seats=")) {
                        String encodedSeats = url.replace("uaapp://pickSeatSuccess?seats=", "");
                        // Decoding or JSON errors are dropped silently, leaving the previous
                        // selection and not notifying the activity.
                        try {
                            String seatsJson = URLDecoder.decode(encodedSeats, "UTF-8");
                            selectedSeats = new Gson().fromJson(seatsJson, new TypeToken<ArrayList<Seat>>(){}.getType());
                            dataSource.setSelectedSeat();
                        } catch (Exception e) {
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The plan URL is built from the session's site and session ids and the ticket count
        // chosen earlier in the activity.
        String url = Utils.getSeatPlanURL(dataSource.filmSession.siteId, dataSource.filmSession.sessionId, dataSource.selectedTicketNum, true);
        seatPlanWebView.loadUrl(url);
    }

    public void confirmSeats() {
        seatPlanWebView.loadUrl("javascript:confirmSeats();");
    }
}
