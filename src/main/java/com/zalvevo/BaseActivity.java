/*
 * Base class for the app's activities: onCreate sets the layout from getLayoutId and then calls
 * onCreateUI, and it catches any exception from either and prints its stack trace. Subclasses
 * share a set of helpers. Titles are copied into a header view and a custom action-bar title view
 * when those exist, and the up arrow is routed to onBackPressed. There is also a modal loading
 * dialog, message dialogs with localized OK and Cancel buttons, a store-rating intent, a
 * first-launch flag kept in the application's shared preferences, and keyboard hiding. showLoading
 * and dismissLoading share loadingDialog: callers open it before a request and close it in the
 * request's callbacks.
 */
package com.zalvevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.android.BuildConfig;
import com.zalvevo.android.R;
import com.zalvevo.base.Utils;

public abstract class BaseActivity extends AppCompatActivity {

    private boolean loading = false;
    /**
     * The dialog opened by the latest showLoading, or null once dismissLoading has run.
     */
    @Nullable
    private ProgressDialog loadingDialog;

    /**
     * Does nothing when the activity has no support action bar. Otherwise it turns on the up arrow
     * together with the custom action_bar view. A press on that arrow reaches
     * onOptionsItemSelected as android.R.id.home.
     */
    protected void displayBackButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
        }
    }

    protected void clearLogo() {
        if (findViewById(R.id.tvHeader) != null) {
            TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
            tvHeader.setCompoundDrawables(null, null, null, null);
        }
        // action_bar_title is resolved by name in this app's package on every call rather than
        // through an R constant. If either lookup finds no view, the step is skipped.
        if (findViewById(getResources().getIdentifier("action_bar_title", "id", getPackageName())) != null) {
            TextView textView = (TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", getPackageName()));
            textView.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Besides setting the window title, this copies the text into the layout header and the custom
     * action-bar title. Either view may be absent, depending on the layout and whether
     * displayBackButton ran, so each one is checked separately.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (findViewById(R.id.tvHeader) != null) {
            TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
            tvHeader.setText(title);
        }
        if (findViewById(getResources().getIdentifier("action_bar_title", "id", getPackageName())) != null) {
            TextView textView = (TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", getPackageName()));
            textView.setText(title);
        }
    }

    /**
     * Same as the CharSequence overload, but takes a string resource id, which
     * TextView.setText(int) resolves to text.
     */
    @Override
    public void setTitle(int title) {
        super.setTitle(title);
        if (findViewById(R.id.tvHeader) != null) {
            TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
            tvHeader.setText(title);
        }
        if (findViewById(getResources().getIdentifier("action_bar_title", "id", getPackageName())) != null) {
            TextView textView = (TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", getPackageName()));
            textView.setText(title);
        }
    }

    public void setTitleDrawable(int resId) {
        if (findViewById(R.id.tvHeader) != null) {
            TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
        }
    }

    /**
     * The up arrow behaves like the back key and is consumed by returning true. Any other item
     * goes to the framework, so subclasses can delegate their unhandled items here.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The layout must be set before onCreateUI so that subclasses can find their views. Because
     * any exception is caught and only printed, a failure inside onCreateUI leaves the activity
     * running with whatever was set up before the throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(getLayoutId());
            onCreateUI(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract int getLayoutId();

    /**
     * savedInstanceState is null on a fresh start and holds the subclass's saved values after
     * recreation.
     */
    public abstract void onCreateUI(@Nullable Bundle savedInstanceState);

    /**
     * Reads the preferences held statically by UAApplication. The value defaults to true until
     * setIsFirstLaunch writes the key.
     */
    public boolean isFirstLaunch() {
        return UAApplication.sharedPreferences.getBoolean("ua.app.isFirstLaunch", true);
    }

    public void setIsFirstLaunch(boolean firstLaunch) {
        SharedPreferences.Editor e = UAApplication.sharedPreferences.edit();
        e.putBoolean("ua.app.isFirstLaunch", firstLaunch);
        // apply writes to disk in the background, but the new value is visible to isFirstLaunch at
        // once.
        e.apply();
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // Nothing happens when no view has focus. HIDE_NOT_ALWAYS leaves the keyboard open if it
        // was shown with SHOW_FORCED.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The store-app URI is tried first. If no installed app handles it, the
     * ActivityNotFoundException triggers the web-page form of the same link. An exception from the
     * second startActivity is not caught here.
     */
    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("http://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    @NonNull
    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, BuildConfig.APPLICATION_ID)));
        // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK combined with
        // the document flag opens it as a separate task. Below API 21, the older
        // CLEAR_WHEN_TASK_RESET flag takes the document flag's place.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    /**
     * Returns whether this call opened a dialog. Callers send their network request only when it
     * returns true.
     */
    public boolean showLoading() {
        boolean showed = false;
        if (!loading) {
            showed = true;
            loading = true;
            // Closes and drops any dialog still held from an earlier call, so the field never
            // loses track of a dialog that is on screen.
            dismissLoading();
            loadingDialog = new ProgressDialog(this, R.style.ProgressBarStyle);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // This has to come after show: the progress dialog installs its own content when it is
            // first shown, and setting the view afterwards replaces that content with dlg_loading.
            loadingDialog.setContentView(R.layout.dlg_loading);
        }
        return showed;
    }

    /**
     * Callable when nothing is showing. Nulling the field stops a closed dialog from being
     * dismissed a second time.
     */
    public void dismissLoading() {
        loading = false;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The short overloads forward with cancelable false and, where none is given, no listener. A
     * lone string or id becomes the title, and a null message leaves the dialog without body text.
     * Java overload resolution sends each null message to the String-message form.
     */
    public void showMessageDialog(String message) {
        showMessageDialog(message, null, false, null);
    }

    public void showMessageDialog(String title, String message) {
        showMessageDialog(title, message, false, null);
    }

    public void showMessageDialog(String title, DialogInterface.OnClickListener listener) {
        showMessageDialog(title, null, false, listener);
    }

    public void showMessageDialog(int message) {
        showMessageDialog(message, null, false, null);
    }

    public void showMessageDialog(int title, int message) {
        showMessageDialog(title, message, false, null);
    }

    public void showMessageDialog(int title, DialogInterface.OnClickListener listener) {
        showMessageDialog(title, null, false, listener);
    }

    /**
     * The four full forms differ only in whether the title and message are resource ids or
     * strings, so a change to the buttons must be made in all four. A null listener makes OK
     * simply close the dialog. When cancelable is true, a Cancel button with no action is added
     * and the back key also closes the dialog.
     */
    public void showMessageDialog(int titleId, int messageId, boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MessageDialogStyle);
        dialog.setTitle(titleId);
        dialog.setMessage(messageId);
        dialog.setPositiveButton(Utils.LocaleString("btn_ok"), listener);
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setNegativeButton(Utils.LocaleString("btn_cancel"), null);
        }
        dialog.show();
    }

    public void showMessageDialog(int titleId, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MessageDialogStyle);
        dialog.setTitle(titleId);
        dialog.setMessage(message);
        dialog.setPositiveButton(Utils.LocaleString("btn_ok"), listener);
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setNegativeButton(Utils.LocaleString("btn_cancel"), null);
        }
        dialog.show();
    }

    public void showMessageDialog(String title, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MessageDialogStyle);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(Utils.LocaleString("btn_ok"), listener);
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setNegativeButton(Utils.LocaleString("btn_cancel"), null);
        }
        dialog.show();
    }

    public void showMessageDialog(String title, int messageId, boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MessageDialogStyle);
        dialog.setTitle(title);
        dialog.setMessage(messageId);
        dialog.setPositiveButton(Utils.LocaleString("btn_ok"), listener);
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setNegativeButton(Utils.LocaleString("btn_cancel"), null);
        }
        dialog.show();
    }

    public void promptDialog(int icon, String text) {
        promptDialog(icon, text, null);
    }

    /**
     * Stacks the icon above the text inside padding taken from activity_horizontal_margin. The
     * text is parsed as HTML, and LinkMovementMethod makes its links tappable. Unlike
     * showMessageDialog, this uses the support AlertDialog with the default theme, and it leaves
     * the builder's default cancelable setting in place.
     */
    public void promptDialog(int icon, String text, DialogInterface.OnClickListener listener) {
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(icon);
        layout.addView(imageView);

        TextView msg = new TextView(this);
        msg.setPadding(0, padding, 0, 0);
        msg.setText(Html.fromHtml(text));
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setClickable(true);
        layout.addView(msg);

        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setView(layout);
        dialog.setPositiveButton(Utils.LocaleString("btn_ok"), listener);
        dialog.show();
    }

}
