/*
 * Splash screen that waits for four separate jobs before opening MainActivity: a fixed four second
 * delay on a background thread, the miscellaneous data load, today's show group load and the ad
 * source load. Each job sets its own slot in isCalled when it ends and then checks all four slots,
 * so whichever job ends last starts MainActivity and finishes this screen. A failed ad load still
 * counts as done. A failed miscellaneous or show group load leaves its slot unset and shows an
 * error dialog instead. onCreate re-applies the language and logs the app start around the call to
 * initData.
 */
package com.evnevo.uacinemaapps;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLServerErrorException;
import com.evnevo.uacinemaapps.resource.LoadingDrawable;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class LoadingActivity extends _AbstractActivity {
	public static final String PAGENAME = "LOADING";

	LoadingDrawable ldw = null;
	ImageView imgLoading;
	AnimationDrawable loadingAnimation;
	TransitionDrawable transition;

	/**
	 * Both arrays are indexed by job: 0 delay timer, 1 miscellaneous data, 2 show group list, 3 ad
	 * source. isCalled turns true once a job has ended and is the only array the launch checks
	 * read.
	 */
	private boolean[] isCalling = new boolean[4]; // initial false;
	private boolean[] isCalled = new boolean[4]; // initial false;

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loading);
		if (ResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "Setting Language: " + rat.getCurrentLang());
		}
		// Re-applies the language rat currently holds and stores it as the default before any data
		// is requested.
		rat.setCurrentLang(rat.getCurrentLang());
		rat.saveCurrentLanguageAsDefault();
		initData();

		rat.getLogTool().logItem("section", "appstart");

	}

	/**
	 * Overridden with an empty body, so the inherited focus-change handling does not run on this
	 * screen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// do nothing
	}

	protected boolean initData() {

		isCalling[0] = true; // slot 0 is the minimum splash delay; Main opens once all four slots are done

		new Thread() {
			@Override
			public void run() {

				try {
					// Sleeping on a separate thread keeps the four second wait off the UI thread;
					// an interrupt only shortens the wait, because the slot is still marked done
					// afterwards.
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isCalling[0] = false;
				isCalled[0] = true;

				// Example: miscellaneous data ends at 1 s, ads at 2 s and show groups at 3 s, so
				// all three checks fail; at 4 s this timer finds all four slots set and opens
				// MainActivity. If show groups took 6 s, its callback would open it instead.
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3]) {
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					// Tells MainActivity that it was opened from this screen, using the value
					// "LOADING".
					intent.putExtra("EXFRA_FROM", PAGENAME);
					startActivity(intent);
					finish();
				}

			}

		}.start();

		// getData's returned boolean becomes the slot's initial isCalling value; the success
		// callback clears it.
		isCalling[1] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {

			public void recivedData(MiscellaneousBean data) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "MiscItem got");
				}
				isCalling[1] = false;
				isCalled[1] = true;

				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3]) {
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					intent.putExtra("EXFRA_FROM", PAGENAME);
					startActivity(intent);
					finish();
				}
			}

			// Maps the failure type to a user message, starting from the generic unknown-error
			// text when no case matches.
			public void onFail(Exception ex) {
				Boolean bnOutdateVersion = Boolean.FALSE;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "MiscItem fail", ex);
				}
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					// Any other socket error gets the same timeout text as a real timeout.
					strMessage = getResources().getString(R.string.error_network_timeout); // Treat as time out
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					int intErrorCode = ((CLAPIException) ex).getErrorCode();

					// For debugging
					if (ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();

					// Error code 2 overrides both the maintenance and the debug text with the
					// date/time message.
					if (intErrorCode == 2) {
						strMessage = getResources().getString(R.string.error_datetime_incorrect);
						bnOutdateVersion = Boolean.FALSE;
					}
				}

				if (!bnOutdateVersion) {
					// On cancel the screen closes; slot 1 stays unset, so MainActivity is never
					// opened from this run.
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
				} else {
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("https://market.android.com/details?id=com.evnevo.uacinemaapps"));
							startActivity(intent);
							rat.getLogTool().logItem("section", "swupdate");
						}
					});
				}
			}
		});
		

		isCalling[2] = rat.getShowGroupTakerToday().getData(new BasicCallBack<ShowGroupList>() {

			public void recivedData(ShowGroupList data) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem got");
				}
				isCalling[2] = false;
				isCalled[2] = true;

				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3]) {
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					intent.putExtra("EXFRA_FROM", PAGENAME);
					startActivity(intent);
					finish();
				}
			}

			// Same mapping as the miscellaneous load, except that CLServerErrorException is also
			// reported as server maintenance.
			public void onFail(Exception ex) {
				Boolean bnOutdateVersion = Boolean.FALSE;

				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				}
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout); // Treat as time out
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof CLServerErrorException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					int intErrorCode = ((CLAPIException) ex).getErrorCode();

					// For debugging
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
					
					if (intErrorCode == 2) {
						strMessage = getResources().getString(R.string.error_datetime_incorrect);
						bnOutdateVersion = Boolean.FALSE;
					}
				}
				if (!bnOutdateVersion) {

					// Cancelling the dialog closes the loading screen without opening
					// MainActivity, because slot 2 is never set.
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							LoadingActivity.this.finish();
						}
					});
				} else {
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("https://market.android.com/details?id=com.evnevo.uacinemaapps"));
							startActivity(intent);
							rat.getLogTool().logItem("section", "swupdate");
							LoadingActivity.this.finish();
						}
					});
				}
			}
		});

		// Ad data is optional for startup: this slot is marked done whether the load succeeds or
		// fails.
		isCalling[3] = rat.getADSourceTaker2().getData(new BasicCallBack<Map<String, String>>() {

			@Override
			public void recivedData(Map<String, String> data) {
				isCalling[3] = false;
				isCalled[3] = true;
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3]) {
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					intent.putExtra("EXFRA_FROM", PAGENAME);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onFail(Exception ex) {
				// Treating a failure like a success means a broken ad source can never hold back
				// the launch.
				isCalling[3] = false;
				isCalled[3] = true;
				if (isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3]) {
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					intent.putExtra("EXFRA_FROM", PAGENAME);
					startActivity(intent);
					finish();
				}
			}
		});
		
		
		// Always returns true; the outcome of the loads is reported only through the callbacks.
		return true;

	}
}
