package com.evnevo.AndroidApp.Intent;

import android.content.Context;
import android.content.Intent;

/**
 * Lets the user pick the app that sends an e-mail, through the system's chooser.
 */
public class ChooserDialog {

	public static void showEMailChooser(Context ctx, Intent intent, String strTitle) {
		ctx.startActivity(Intent.createChooser(intent, strTitle));
	}
}
