package com.evnevo.uacinemaapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

/**
 * Base of every screen: sets rat, _Handler and _self before the subclass body runs, applies the
 * language the user chose, and shows the loading and error dialogs. The dialog methods may be
 * called from any thread; they post to the UI thread, in the order they are called.
 */
public abstract class _AbstractActivity extends Activity {

	protected ResourceTaker rat;
	protected Handler _Handler;
	protected Activity _self;

	/** The one loading dialog of this screen; a second showLoading updates it. */
	private ProgressDialog dlgLoading = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_self = this;
		_Handler = new Handler();
		rat = ResourceTaker.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		rat.fixCurrentLanguage(getResources());
	}

	/**
	 * Shows the loading dialog, or updates the one already shown. Cancelling it (back key) calls
	 * the listener, which may be null.
	 */
	public void showLoading(final String strTitle, final String strMessage, final DialogInterface.OnCancelListener listener) {
		_Handler.post(new Runnable() {
			public void run() {
				if (dlgLoading == null) {
					dlgLoading = new ProgressDialog(_self);
				}
				dlgLoading.setTitle(strTitle);
				dlgLoading.setMessage(strMessage);
				dlgLoading.setOnCancelListener(listener);
				dlgLoading.show();
			}
		});
	}

	public void dismissLoading() {
		_Handler.post(new Runnable() {
			public void run() {
				if (dlgLoading != null) {
					dlgLoading.dismiss();
				}
			}
		});
	}

	/**
	 * Shows an error with a confirm button. The button and the back key both cancel the dialog,
	 * so the listener's onCancel runs either way; the listener may be null.
	 */
	public void showError(final String strTitle, final String strMessage, final DialogInterface.OnCancelListener listener) {
		_Handler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(_self)
						.setTitle(strTitle)
						.setMessage(strMessage)
						.setOnCancelListener(listener)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.show();
			}
		});
	}
}
