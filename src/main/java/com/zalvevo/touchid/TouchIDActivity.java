/*
 * Settings screen with a switch for fingerprint sign-in. Turning the switch on does not save
 * anything at once: a dialog asks for the member's password, and tryLogin checks it with the
 * memberLogin API. Only a successful response stores the enabled flag. Declining the dialog or a
 * failed login turns the switch back off, and turning it off stores the disabled flag through the
 * same listener. A detail button shows the terms in a dialog.
 */
package com.zalvevo.touchid;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.BaseActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.custom.LocalizedSwitch;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.response.MemberResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TouchIDActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Held in a field so the dialog callbacks and the network callbacks can switch it back off.
     */
    LocalizedSwitch swBiometric;

    @Override
    public int getLayoutId() {
        return R.layout.activity_touch_id;
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {

        displayBackButton();

        setTitle(Utils.LocaleString("setting_stay_and_touch_id_android"));

        Utils.sendGAScreen("pg_StaySignIn_TouchID");

        this.swBiometric = (LocalizedSwitch) findViewById(R.id.swBiometric);

        // The saved state is applied before the listener is attached, so opening the screen does
        // not trigger the password dialog.
        this.swBiometric.setChecked(Constant.getBiometricLoginEnabled());

        this.swBiometric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // The checked branch only asks for the password; the flag is stored later, in
                // tryLogin, after the server accepts it.
                if (isChecked) {

                    // The dialog content, an icon, an HTML message and a password field, is built
                    // in code with padding taken from the horizontal margin dimension.
                    int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

                    LinearLayout layout = new LinearLayout(TouchIDActivity.this);
                    layout.setPadding(padding,padding,padding,padding);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    ImageView imageView = new ImageView(TouchIDActivity.this);
                    imageView.setImageResource(R.mipmap.touch_id_small);
                    layout.addView(imageView);

                    TextView msg = new TextView(TouchIDActivity.this);
                    msg.setPadding(0,padding,0,0);
                    msg.setText(Html.fromHtml(Utils.LocaleString("touchID_pw_msg")));
                    layout.addView(msg);

                    final EditText editText = new EditText(TouchIDActivity.this);
                    // The password variation masks the typed characters.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    layout.addView(editText);

                    new AlertDialog.Builder(TouchIDActivity.this)
                            .setView(layout)
                            .setPositiveButton(Utils.LocaleString("btn_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The login number comes from stored settings, so the user
                                    // only types the password.
                                    String number = Constant.getMemberLoginNumber();
                                    String pw = editText.getText().toString();

                                    tryLogin(number, pw);
                                }
                            })
                            .setNegativeButton(Utils.LocaleString("btn_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Unchecking re-enters the listener with isChecked false,
                                    // which stores the disabled flag in the else branch.
                                    TouchIDActivity.this.swBiometric.setChecked(false);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {

                                    // The back key or a tap outside declines like the cancel button.
                                    TouchIDActivity.this.swBiometric.setChecked(false);
                                }
                            })
                            .show();

                } else {

                    // isChecked is always false here, so this stores the disabled flag.
                    Constant.setBiometricLoginEnabled(isChecked);
                }
            }
        });

        // This activity is the click listener, and onClick dispatches by view id.
        findViewById(R.id.btnDetail).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnDetail:

                // Shows the terms of use with the small fingerprint icon.
                promptDialog(R.mipmap.touch_id_small, Utils.LocaleString("setting_touch_id_tnc"));

                break;

            default:

                break;
        }
    }

    /**
     * Sends the request only when showLoading() returns true; otherwise no request is sent.
     */
    private void tryLogin(String memberLoginId, String password) {

        if (showLoading()) {

            APIServer.getServerInterface().memberLogin(memberLoginId, password).enqueue(new Callback<MemberResponse>() {
                @Override
                public void onResponse(Call<MemberResponse> call, Response<MemberResponse> response) {

                    dismissLoading();

                    if (response.isSuccessful()) {

                        // Only a successful HTTP response enables fingerprint sign-in.
                        Constant.setBiometricLoginEnabled(true);

                        promptDialog(R.mipmap.touch_id_success, Utils.LocaleString("touchID_activated_msg"));

                        // The analytics event is sent only when a member is loaded and has a
                        // non-empty vistaMemberId.
                        if (APIServer.getMember() != null) {
                            String vistaMemberId = APIServer.getMember().vistaMemberId;
                            if (!TextUtils.isEmpty(vistaMemberId)) {
                                Utils.sendGAEvent("TouchID", "activate_touchID", vistaMemberId);
                            }
                        }

                    } else {

                        // Unchecking the switch also stores the disabled flag through the switch
                        // listener.
                        swBiometric.setChecked(false);

                        showMessageDialog(Utils.LocaleString("mem_login_fail"));

                        if (APIServer.getMember() != null) {
                            String vistaMemberId = APIServer.getMember().vistaMemberId;
                            if (!TextUtils.isEmpty(vistaMemberId)) {
                                Utils.sendGAEvent("TouchID", "cancel_activate_touchID", vistaMemberId);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<MemberResponse> call, Throwable t) {

                    dismissLoading();

                    // A network failure reverts the switch the same way as a rejected login, but
                    // sends no analytics event.
                    swBiometric.setChecked(false);

                    showMessageDialog(Utils.LocaleString("mem_login_fail"));
                }
            });
        }
    }
}
