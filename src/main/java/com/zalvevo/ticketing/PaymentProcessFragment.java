package com.zalvevo.ticketing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Booking;
import com.zalvevo.server.object.TransactionFail;
import com.zalvevo.server.response.BookingResponse;
import com.google.gson.Gson;

import org.apache.http.util.EncodingUtils;

public class PaymentProcessFragment extends BaseFragment {

    @Nullable
    private OnPaymentProcessListener mListener;

    public PaymentProcessFragment() {
        // Required empty public constructor
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_payment_process;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context itself must be the listener; attaching to any other context throws at
        // once.
        if (context instanceof OnPaymentProcessListener) {
            mListener = (OnPaymentProcessListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnPaymentProcessListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        // mainView is cast directly to WebView, so this line fails unless the fragment's root view
        // is a WebView.
        WebView webView = (WebView) mainView;

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme().equals("uaapp")) {
                    if (uri.getHost().equals("transactionSuccess")) {
                        try {
                            // Plus signs become spaces before percent-decoding because Uri.decode
                            // leaves '+' unchanged; for example a query ok+1 becomes "ok 1".
                            String result = Uri.decode(uri.getQuery().replace("+", " "));
                            BookingResponse bookingResponse = new Gson().fromJson(result, BookingResponse.class);
                            if (bookingResponse.ResultCode == 0) {
                                mListener.onPaymentProcessSuccess(bookingResponse.Booking);
                            } else {
                                mListener.onPaymemtProcessFail(null);
                            }
                        } catch (Exception e) {
                            // Any parse failure, including a missing query (null from getQuery) or
                            // malformed JSON, is reported as a failure with no details.
                            mListener.onPaymemtProcessFail(null);
                        }
                    } else if (uri.getHost().equals("transactionFail")) {
                        // Strips the errorCode= prefix, so a query errorCode=E12 yields E12; any
                        // other parameters would stay in the string.
                        String errorCode = uri.getQuery().replace("errorCode=", "");
                        TransactionFail fail = new TransactionFail(errorCode);
                        mListener.onPaymemtProcessFail(fail);
                    }
                    // Returning true stops the WebView from loading any uaapp URL, including hosts
                    // other than the two handled, which are ignored.
                    return true;
                }
                // URLs with any other scheme load normally inside the WebView.
                return false;
            }
        });

        String bodyString = getArguments().getString(Constant.PAYMENT_BODY_STRING);

        // The body comes from the arguments under PAYMENT_BODY_STRING, so the arguments must be
        // set before the view is created.
        webView.postUrl(APIServer.PAYMENT_FORM, EncodingUtils.getBytes(bodyString, "base64"));

    }

    /**
     * Fail receives null when the booking result could not be parsed or its ResultCode was
     * nonzero, and a TransactionFail only for transactionFail URLs.
     */
    public interface OnPaymentProcessListener {
        void onPaymentProcessSuccess(Booking booking);

        void onPaymemtProcessFail(TransactionFail transactionFail);
    }
}
