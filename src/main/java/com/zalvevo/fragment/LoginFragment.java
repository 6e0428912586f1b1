/*
 * Member sign-in screen that logs in either with typed credentials or, after a fingerprint check,
 * with the number and password stored in Constant. onAttach casts the host to OnLoginListener.
 * onViewCreated wires the buttons and sets up the form for a new or a remembered member. login
 * sends memberLogin through Retrofit. A success saves the credentials, may offer to turn on
 * biometric login, and then passes the Member to the listener. Any failure logs the member out and
 * shows an error.
 */
package com.zalvevo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.activity.WebViewActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.listener.OnLoginListener;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Member;
import com.zalvevo.server.response.MemberResponse;
import com.zalvevo.touchid.FingerPrintDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends BaseFragment implements View.OnClickListener, FingerPrintDialog.Handler {
    private EditText loginEditText;
    private EditText passwordEditText;
    /**
     * Set from the host in onAttach; a host that does not implement OnLoginListener throws
     * ClassCastException there.
     */
    private OnLoginListener onLoginListener;

    /**
     * Called by FingerPrintDialog after a successful scan. It replays the stored credentials,
     * which onViewCreated checked were non-empty before it showed the dialog.
     */
    @Override
    public void onAuthenticationSucceeded() {
        login(Constant.getMemberLoginNumber(), Constant.getMemberLoginPassword());
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        onLoginListener = (OnLoginListener)context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        loginEditText = (EditText) mainView.findViewById(R.id.loginEditText);
        passwordEditText = (EditText) mainView.findViewById(R.id.passwordEditText);
        TextView forgotPasswordTextView = (TextView) mainView.findViewById(R.id.forgotPasswordTextView);
        // The underline makes the text read as a tappable link.
        forgotPasswordTextView.setPaintFlags(forgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView notMeTextView = (TextView) mainView.findViewById(R.id.notMeTextView);
        notMeTextView.setPaintFlags(forgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        notMeTextView.setOnClickListener(this);
        forgotPasswordTextView.setOnClickListener(this);
        mainView.findViewById(R.id.signInButton).setOnClickListener(this);
        mainView.findViewById(R.id.signUpButton).setOnClickListener(this);
        // Must run after both edit texts are looked up, because reloadView writes to them.
        reloadView();

        String login = Constant.getMemberLoginNumber();
        String pw = Constant.getMemberLoginPassword();
        boolean auto = Constant.getBiometricLoginEnabled();

        // The fingerprint dialog is offered only when the biometric flag is on and both a stored
        // number and a stored password exist. When prepare returns false, nothing is shown and the
        // user types the password.
        if (auto && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(pw)) {
            FingerPrintDialog fingerPrintDialog = new FingerPrintDialog();
            if (fingerPrintDialog.prepare(this)) {
                fingerPrintDialog.show(getFragmentManager(), "fingerprint");
            }
        }
    }

    /**
     * Switches between two states based on the stored member number. An empty number gives an
     * editable blank login field, the sign-up button and the login title. A non-empty number locks
     * the field to that number, dims it, shows "not me", moves focus to the password and uses the
     * verify title.
     */
    private void reloadView() {
        String number = Constant.getMemberLoginNumber();
        if(TextUtils.isEmpty(number)) {
            mainView.findViewById(R.id.signUpButton).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.notMeTextView).setVisibility(View.GONE);
            loginEditText.setEnabled(true);
            loginEditText.setBackgroundColor(Color.WHITE);
            loginEditText.setText(null);
            loginEditText.requestFocus();

            mainActivity.setTitle(Utils.LocaleString("mem_login_title"));
        }
        else {
            mainView.findViewById(R.id.signUpButton).setVisibility(View.GONE);
            mainView.findViewById(R.id.notMeTextView).setVisibility(View.VISIBLE);
            loginEditText.setEnabled(false);
            // An alpha of 50 out of 255, about 20%, gives the locked field a mostly transparent
            // white background.
            loginEditText.setBackgroundColor(Color.argb(50, 255, 255, 255));
            loginEditText.setText(number);
            passwordEditText.requestFocus();

            mainActivity.setTitle(Utils.LocaleString("mem_verify_title"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signInButton: {
                String login = loginEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                login(login, password);
            }
                break;
            case R.id.signUpButton: {
                signUp();
            }
                break;
            case R.id.forgotPasswordTextView: {
                Intent intent = new Intent(mainActivity, WebViewActivity.class);
                // Both the header title and the page path come from memberURL.forget, and the page
                // opens in WebViewActivity.
                intent.putExtra(Constant.HEADER_TITLE_STRING, APIServer.memberURL.forget.title());
                intent.putExtra(Constant.WEBVIEW_URL, APIServer.memberURL.forget.path());
                mainActivity.startActivity(intent);
            }
                break;
            case R.id.notMeTextView: {
                mainActivity.showMessageDialog(Utils.LocaleString("btn_not_me"), Utils.LocaleString("dlg_not_me"), true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the stored member makes reloadView find an empty number, so the
                        // form returns to the new-member state.
                        APIServer.clearMember();
                        reloadView();
                    }
                });
            }
                break;
        }
    }

    /**
     * Blank login or password returns without a request. The second guard also returns early when
     * showLoading reports false, before any call is enqueued.
     */
    private void login(final String login, final String password) {
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) return;
        if(!mainActivity.showLoading()) return;

        // The callback runs later on Retrofit's schedule, which is why login and password are
        // captured as final parameters.
        APIServer.getServerInterface().memberLogin(login, password).enqueue(new retrofit2.Callback<MemberResponse>() {
            @Override
            public void onResponse(Call<MemberResponse> call, @NonNull Response<MemberResponse> response) {
                mainActivity.dismissLoading();
                if (response.isSuccessful()) {
                    // Credentials are stored before any biometric prompt, so the values that
                    // onAuthenticationSucceeded replays later are the ones that just succeeded.
                    APIServer.saveAutoLoginPref(login, password);
                    final Member member = response.body().results;
                    // The activation prompt appears only when biometric login is off and the
                    // device supports fingerprints; every other case goes straight to didLogin.
                    // Example: flag off and fingerprint supported leads to promptActivation, and
                    // didLogin runs only when the follow-up dialog's listener fires.
                    if(Constant.getBiometricLoginEnabled() || !FingerPrintDialog.isSupportFingerPrint()) {
                        didLogin(member);
                    } else {
                        promptActivation(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LoginFragment.this.didLogin(member);
                            }
                        });
                    }
                } else {
                    // A non-2xx reply logs out, so no member stays stored after a rejected
                    // attempt.
                    APIServer.logoutMember();
                    mainActivity.showMessageDialog(Utils.LocaleString("mem_login_fail"));
                }
            }

            @Override
            public void onFailure(Call<MemberResponse> call, @NonNull Throwable t) {
                // The loading indicator is dismissed first, then a network failure is handled the
                // same way as a rejected reply.
                mainActivity.dismissLoading();
                APIServer.logoutMember();
                mainActivity.showMessageDialog(Utils.LocaleString("mem_login_fail"));
            }
        });

    }

    private void signUp() {
        Utils.sendGAScreen("pg_Join");
        Intent intent = new Intent(mainActivity, WebViewActivity.class);
        intent.putExtra(Constant.HEADER_TITLE_STRING, APIServer.memberURL.join.title());
        intent.putExtra(Constant.WEBVIEW_URL, APIServer.memberURL.join.path());
        mainActivity.startActivity(intent);
    }

    /**
     * An exception thrown by the listener or by hideKeyboard becomes a logout plus the
     * login-failed message, so a half-finished hand-off does not leave the member logged in.
     */
    private void didLogin(Member member) {
        try {
            onLoginListener.didLogin(member);
            mainActivity.hideKeyboard();
        } catch (Exception ex) {
            APIServer.logoutMember();
            mainActivity.showMessageDialog(Utils.LocaleString("mem_login_fail"));
        }
    }

    /**
     * Builds a dialog with an icon and HTML terms offering to enable biometric login. Both buttons
     * open a second dialog through promptDialog, which receives listener, so didLogin follows
     * either choice. Only the positive button sets the flag. Each button also sends an analytics
     * event when a stored member has a non-empty vistaMemberId.
     */
    private void promptActivation(final DialogInterface.OnClickListener listener) {
        // The same margin value pads the container and spaces the message below the icon.
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        LinearLayout layout = new LinearLayout(mainActivity);
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(mainActivity);
        imageView.setImageResource(R.mipmap.touch_id_small);
        layout.addView(imageView);

        TextView msg = new TextView(mainActivity);
        msg.setPadding(0, padding, 0, 0);
        msg.setText(Html.fromHtml(Utils.LocaleString("setting_touch_id_tnc")));
        // LinkMovementMethod makes links in the HTML terms text tappable.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setClickable(true);
        layout.addView(msg);

        AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
        dialog.setView(layout);
        dialog.setNegativeButton(Utils.LocaleString("btn_not_activate_touch_id_login"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.promptDialog(R.mipmap.touch_id_small, Utils.LocaleString("touchID_not_activated_msg"), listener);
                if (APIServer.getMember() != null) {
                    String uacode = APIServer.getMember().vistaMemberId;
                    if (!TextUtils.isEmpty(uacode)) {
                        Utils.sendGAEvent("TouchID", "cancel_activate_touchID", uacode);
                    }
                }
            }
        });
        dialog.setPositiveButton(Utils.LocaleString("btn_activate_touch_id_login"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the flag set, the next onViewCreated offers the fingerprint dialog,
                // provided stored credentials exist.
                Constant.setBiometricLoginEnabled(true);
                mainActivity.promptDialog(R.mipmap.touch_id_success, Utils.LocaleString("touchID_activated_msg"), listener);
                if (APIServer.getMember() != null) {
                    String uacode = APIServer.getMember().vistaMemberId;
                    if (!TextUtils.isEmpty(uacode)) {
                        Utils.sendGAEvent("TouchID", "activate_touchID", uacode);
                    }
                }
            }
        });
        dialog.show();
    }
}
