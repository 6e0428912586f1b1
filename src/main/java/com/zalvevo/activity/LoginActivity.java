/*
 * Hosts the login screen and reports the outcome to the activity that started it for a result.
 * didLogin, the OnLoginListener callback, returns the member as JSON under "member" with
 * RESULT_OK, while the back button returns RESULT_CANCELED.
 */
package com.zalvevo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zalvevo.BaseActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Utils;
import com.zalvevo.listener.OnLoginListener;
import com.zalvevo.server.object.Member;
import com.google.gson.Gson;

public class LoginActivity extends BaseActivity implements OnLoginListener {

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {
        displayBackButton();
        setTitle(Utils.LocaleString("mem_login_title"));
    }

    @Override
    public void onBackPressed() {
        // An empty intent is still passed, so the caller receives a non-null data intent even when
        // login is cancelled.
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    public void didLogin(Member member) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("member", new Gson().toJson(member));
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
