/*
 * Shows a grid of running show groups and an advertising banner, using data fetched through the
 * shared resource taker rat. onCreate finds the views and calls initData, which starts three
 * asynchronous requests: miscellaneous data, show groups and the advertising source. The isCalling
 * and isCalled arrays track the three requests, and the loading dialog is dismissed once the first
 * two have arrived. Show groups are filtered and handed to ImageAdapter, which fills the grid and
 * opens MovieDetailActivity on a click. The advertising source selects an AdMob view, a PixelAd
 * control or a timer that rotates banners; onPause freezes that timer and onStart and onResume
 * release it.
 */
package com.evnevo.uacinemaapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.CLAPIException;
import com.nuthon.pixelad.AdControl;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.HttpHostConnectException;

public class MovieListActivity extends _AbstractTabActivity {

	/**
	 * Tick period of the banner timer in milliseconds. A tick only checks whether the current
	 * banner's own intTiming has elapsed, so the real switching interval comes from each ADBean.
	 */
	protected static final int ADTIMER_PERIOD = 1000;

	/**
	 * Formats the start and end times passed to MovieDetailActivity as extras.
	 */
	private static final SimpleDateFormat sdfdatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Slot 0 is miscellaneous data, slot 1 show groups, slot 2 the advertising source. isCalling
	 * holds what getData returned and is cleared on success, while isCalled is set on success.
	 */
	private boolean[] isCalling = new boolean[3];
	private boolean[] isCalled = new boolean[3];

	GridView ltItemList = null;

	/**
	 * Advertising settings; initalAD reads the keys ADSOURCE and ADPARAM from this map.
	 */
	Map<String, String> mpAD = new HashMap<String, String>();

	/**
	 * Replaced by the list fetched on each timer tick; intAdIndex modulo its size picks the banner
	 * that is shown and clicked.
	 */
	List<ADBean> adItems = new ArrayList<ADBean>();

	ImageView btnADBanner;

	MiscellaneousBean miscBean;

	
	List<ShowGroupBean> showGroupList;
	/**
	 * Set in onPause so timer ticks do nothing while the screen is not in front.
	 */
	protected boolean bnFreezeAD = false;

	/**
	 * Epoch millis when the current banner appeared. It starts at 0 and is reset to 0 after a
	 * failed download, so the elapsed time on the next tick exceeds any timing and a switch is
	 * tried at once.
	 */
	protected long intAdStartTime = 0;
	/**
	 * Number of banners shown so far: index % size is the current banner and (index + 1) % size is
	 * the next one.
	 */
	protected int intAdIndex = 0;
	/**
	 * True while a banner download is in flight, so that overlapping ticks do not start a second
	 * one.
	 */
	protected boolean bnADSwitching = false;
	protected Timer adFlipperTimer = new Timer();

	protected TimerTask adFlipperTimeTask = new TimerTask() {

		@Override
		public void run() {

			if (!bnADSwitching && !bnFreezeAD) {
				rat.getADTaker().getData(new BasicCallBack<List<ADBean>>() {

					@Override
					public void recivedData(List<ADBean> items) {
						adItems = items;
						if (adItems != null && adItems.size() > 0) {

							long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
							// Example: with three banners and intAdIndex 4, banner 1 is current.
							// If its intTiming is 5000 and 6000 ms have passed, banner 2 is
							// downloaded; on success intAdIndex becomes 5, banner 2 is shown and
							// banner 1's memory is freed.
							if (adItems.get(intAdIndex % adItems.size()).intTiming < intTimeDiff) {
								bnADSwitching = true;
								ADBean currentItem = adItems.get((intAdIndex + 1) % adItems.size());
								currentItem.downloadBanner(rat, new BasicCallBack<Drawable>() {

									@Override
									public void onFail(Exception ex) {
										Log.d(getClass().getName(), "Fail to download image", ex);
										bnADSwitching = false;
										intAdStartTime = 0;
									}

									@Override
									public void recivedData(Drawable image) {
										final Drawable dwImage = image;
										// The view change, index advance and timestamp are posted
										// through _Handler rather than run on the download
										// callback's thread.
										_Handler.post(new Runnable() {

											@Override
											public void run() {
												// Advanced before the free below, so that
												// (intAdIndex - 1) names the banner just replaced.
												intAdIndex++;
												if (dwImage != null) {
													((BitmapDrawable) dwImage).setAntiAlias(true);
												}
												btnADBanner.setImageDrawable(dwImage);
												bnADSwitching = false;
												intAdStartTime = System.currentTimeMillis();

												// With a single banner the previous and current
												// items are the same entry, so its memory is kept.
												if (adItems.size() > 1) {
													adItems.get((intAdIndex - 1) % adItems.size()).freeMemory();
												}
											}
										});
									}
								});
							}
						}
					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "ADItem on Timer fail", ex);
						}
					}
				});
			}

		}
	};
	LinearLayout llAdView;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		highlightTabMovie();

		ltItemList = (GridView) findViewById(R.id.MainList);
		llAdView = (LinearLayout) findViewById(R.id.ADMODView);

		btnADBanner = (ImageView) findViewById(R.id.ADView);

		btnADBanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Opens the URL of the banner currently shown with ACTION_VIEW; both strUrlMode
				// branches build the same intent.
				if (adItems != null && adItems.size() > 0 && adItems.get(intAdIndex % adItems.size()) != null) {
					ADBean adBean = adItems.get(intAdIndex % adItems.size());
					if (adBean.strUrlMode.equals("BROWSER")) {
						Uri uri = Uri.parse(adBean.strUrl);
						Intent target = new Intent(Intent.ACTION_VIEW, uri);
						_self.startActivity(target);

					} else {
						Uri uri = Uri.parse(adBean.strUrl);
						Intent target = new Intent(Intent.ACTION_VIEW, uri);
						_self.startActivity(target);
					}
				}
			}
		});
		// Runs after the grid, banner and ad container are looked up, because the request
		// callbacks write into them.
		initData();

		rat.getLogTool().logItem("section", "movielistcomingsoon");
	}

	protected boolean initData() {

		// If either getRunningData call throws, a loading dialog is shown; cancelling it closes
		// the screen. The getData requests below are started either way.
		try {
			rat.getMiscTaker().getRunningData();
			rat.getShowGroupTaker().getRunningData();
		}
		catch (Exception ex) {
			showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
		
		isCalling[0] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {

			@Override
			public void recivedData(MiscellaneousBean misc) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "MiscItem got");
				}
				isCalling[0] = false;
				isCalled[0] = true;
				miscBean = misc;

				if (isCalled[0] && isCalled[1]) {
					dismissLoading();
				}
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "MiscItem fail", ex);
				}

				// Picks the message by exception type: timeouts and other socket errors give the
				// timeout text, an unknown host gives the no-network text, and an API exception
				// gives the maintenance text, or its own message in debug builds. Cancelling the
				// error dialog finishes the activity.
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}

		});

		isCalling[1] = rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>() {

			@Override
			public void recivedData(ShowGroupList groups) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem got");
				}
				isCalling[1] = false;
				isCalled[1] = true;

				// The cutoff is midnight at the start of the next day. At 15:20 it becomes
				// 00:00:00 of the following day, and a group whose viewing end is at or before
				// that instant is dropped.
				Calendar gcLastModitifyLimited = Calendar.getInstance();
				gcLastModitifyLimited.add(Calendar.DAY_OF_MONTH, 1);
				gcLastModitifyLimited.set(Calendar.HOUR_OF_DAY, 0);
				gcLastModitifyLimited.set(Calendar.MINUTE, 0);
				gcLastModitifyLimited.set(Calendar.SECOND, 0);
				Date dtNow = gcLastModitifyLimited.getTime();

				//Filter out the showgroup that is no longer running
				List<ShowGroupBean> newList = new ArrayList<ShowGroupBean>();
				for (ShowGroupBean sgb : groups) {
					// In debug builds the date filter is skipped, so groups that have ended are
					// still listed.
					if (!ResourceTaker.ISDEBUG) {
						if (!sgb.dtViewEndDateTime.after(dtNow)) {
							continue;
						}
					}
					
					// A null availability counts as available; only the value "N" excludes a
					// group.
					if (sgb.strAvailable != null) {
						if (sgb.strAvailable.equals("N")) {
							continue;
						}
					}
					newList.add(sgb);
				}

				showGroupList = newList;

				// The adapter is built only after showGroupList is assigned, since ImageAdapter
				// reads its size when constructed.
				_Handler.post(new Runnable() {

					@Override
					public void run() {
						ImageAdapter ia = new ImageAdapter();
						ltItemList.setAdapter(ia);
						ltItemList.setOnItemSelectedListener(ia);
						ltItemList.setOnItemClickListener(ia);
					}
				});

				// Whichever of the miscellaneous or show group callbacks finishes second dismisses
				// the loading dialog.
				if (isCalled[0] && isCalled[1]) {
					dismissLoading();
				}
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				}

				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});

		isCalling[2] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {

			@Override
			public void recivedData(Map sources) {
				isCalling[2] = false;
				isCalled[2] = true;
				mpAD = sources;

				if (isCalled[2]) {
					initalAD();
				}
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "AD fail", ex);
				}

				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					if (ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				}
			}

		});

		if (!isCalling[0] && !isCalling[1] && !isCalling[2]) {
			if (!isCalled[0] || !isCalled[1] || !isCalled[2]) {

			} else {
				
			}
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press of Back, not auto-repeats, opens the dialog. Confirming ends the
		// whole process with System.exit, while cancelling just closes the dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.exit_msg);
			builder.setPositiveButton(R.string.exit_confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			builder.setNegativeButton(R.string.exit_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();

			return false;

		} else {

			return super.onKeyDown(keyCode, event);

		}
	}

	/**
	 * Chooses the advertising method from ADSOURCE. ADMOB adds an AdView on the handler with
	 * ADPARAM as its key, PIXELAD gives the PixelAd control ADPARAM as its SID, and MTELAD or any
	 * other value starts the banner timer with no delay.
	 */
	public void initalAD() {
		// Once the screen closes, onDestroy cancels the timer, which then takes no task.
		if (isFinishing()) return;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		String strADSource = mpAD.get("ADSOURCE");

		if (strADSource.equals("ADMOB")) {
			_Handler.post(new Runnable() {

				@Override
				public void run() {
					final String strADMODKey = mpAD.get("ADPARAM");
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					adView = new AdView(MovieListActivity.this, AdSize.BANNER, strADMODKey);
					llAdView.addView(adView, params);
					adView.loadAd(new AdRequest());
				}
			});
		} else
			if (strADSource.equals("MTELAD")) {
				adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
			} else if (strADSource.equals("PIXELAD")) {
				String strPixelKey = mpAD.get("ADPARAM");
				AdControl adControl = (AdControl) findViewById(R.id.adControl);

				AdControl.OnAdCompletedListener oncomplete = new AdControl.OnAdCompletedListener() {

					@Override
					public void OnAdCompleted() {
						Log.d("AdControl test", "Loaded!");
					}

				};

				adControl.setOnAdCompletedListener(oncomplete);
				adControl.setSID(strPixelKey);

			} else {
				adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
			}

	}

	@Override
	public void onDestroy() {
		// Releases the AdView, stops the timer and its task, and frees the banner images held by
		// the ADTaker before the base class tears down.
		if (adView != null) {
			adView.destroy();
		}
		adFlipperTimer.cancel();
		adFlipperTimeTask.cancel();
		rat.getADTaker().freeMemory();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both onStart and onResume clear the freeze, so rotation resumes whenever the screen
		// returns to the front.
		bnFreezeAD = false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		bnFreezeAD = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		bnFreezeAD = true;
	}

	/**
	 * Supplies one grid cell per filtered show group. getItem and getItemId return the position
	 * itself, so click handling looks the bean up again in showGroupList.
	 */
	public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
		private Context mContext;

		private View[] listView = new View[showGroupList.size()];

		public ImageAdapter() {

			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "Gallery ImageView Width: " + rat.getScreenWidth());
			}

		}

		public int getCount() {
			return showGroupList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				// A layout is inflated only when no recycled view is offered; a recycled view
				// keeps its old contents until each field is set below.
				view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mainitem, null);
			}

			final ImageView imgCurrentImage = (ImageView) view.findViewById(R.id.moiveImage);
			final TextView txtTitleView = ((TextView) view.findViewById(R.id.itemTitle));
			ImageView imgClassThree = (ImageView) view.findViewById(R.id.imageClassThree);
			final ShowGroupBean sgBean = showGroupList.get(position);
			final String strThumbnail_tc = sgBean.strThumbnail_tc;
			String strThumbnail = strThumbnail_tc;

			// With the zh_TW language the Chinese name and thumbnail are used. Any other language
			// uses the English ones and sets the title size to 13.
			if (rat.getCurrentLang().equals("zh_TW")) {
				txtTitleView.setText(sgBean.strName_tc);
				strThumbnail = sgBean.strThumbnail_tc;
			} else {
				txtTitleView.setText(sgBean.strName_eng);
				strThumbnail = sgBean.strThumbnail_eng;
				txtTitleView.setTextSize(13);
			}

			// The category value "III" shows the class III icon, and any other value hides it.
			if (sgBean.strFilmCategory_eng.equals("III")) {
				imgClassThree.setVisibility(View.VISIBLE);
			} else {
				imgClassThree.setVisibility(View.GONE);
			}

			if (strThumbnail != null) {

				if (!strThumbnail.startsWith("http://") && strThumbnail.indexOf("http:/") == 0) {
					strThumbnail = strThumbnail.replaceAll("http:/", "http://");
				}
				// Each show group's thumbnail is cached on rat and downloaded only on a miss; the
				// download result is stored even when it is null. Until it comes, a recycled row
				// shows the default image, and the tag tells the download whose row it is.
				imgCurrentImage.setTag(sgBean);
				if (rat.getShowGroupDrawable(sgBean) != null) {
					imgCurrentImage.setImageDrawable(rat.getShowGroupDrawable(sgBean));
				} else {
					imgCurrentImage.setImageDrawable(getResources().getDrawable(R.drawable.defaultimage));
					rat.queueDownloadImage(strThumbnail, rat.getLowQImageUtil(), new BasicCallBack<Drawable>() {

						@Override
						public void recivedData(Drawable image) {
							// Cached before posting, so a later getView for this group takes the
							// cached image even if this row has been recycled.
							rat.setShowGroupDrawable(sgBean, image);
							final Drawable dwImage = image;
							_Handler.post(new Runnable() {

								@Override
								public void run() {
									if (imgCurrentImage.getTag() != sgBean) return;
									if (dwImage != null) {
										((BitmapDrawable) dwImage).setAntiAlias(true);
									}
									imgCurrentImage.setImageDrawable(dwImage);
								}
							});
						}

						@Override
						public void onFail(Exception ex) {
							Log.d(getClass().getName(), "Fail to download image", ex);
							// Nothing is cached on failure. The default image is applied only if
							// the row still belongs to this group.
							final Drawable dwDefault = getResources().getDrawable(R.drawable.defaultimage);
							_Handler.post(new Runnable() {

								@Override
								public void run() {
									if (imgCurrentImage.getTag() == sgBean) imgCurrentImage.setImageDrawable(dwDefault);
								}
							});
						}
					});
				}
			} else {
				Drawable dwDefault = getResources().getDrawable(R.drawable.defaultimage);
				imgCurrentImage.setImageDrawable(dwDefault);
			}

			return view;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		}

		/**
		 * Only logs a warning; nothing else reacts to losing the selection.
		 */
		public void onNothingSelected(AdapterView<?> parent) {
			Log.w(getClass().getName(), "Nothing Selected in Gallery view");
		}

		/**
		 * Uses the English screen type, or the English name when that is null, to test for "3d".
		 * Both branches start MovieDetailActivity with the same show id and formatted start and
		 * end times.
		 */
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			ShowGroupBean showGroupBean = showGroupList.get(position);

			if (showGroupBean != null) {
				String strTitle = showGroupBean.strScreenType_eng;
				if (strTitle == null) {
					strTitle = showGroupBean.strName_eng;
				}

				if (strTitle.toLowerCase().indexOf("3d") >= 0) {
					Intent target = new Intent(MovieListActivity.this, MovieDetailActivity.class);

					target.putExtra("SHOWID", showGroupBean.strId);
					target.putExtra("SHOWSTARTDATE", sdfdatetime.format(showGroupBean.dtStartDateTime));
					target.putExtra("SHOWENDDATE", sdfdatetime.format(showGroupBean.dtEndDateTime));

					startActivity(target);
				} else {
					Intent target = new Intent(MovieListActivity.this, MovieDetailActivity.class);

					target.putExtra("SHOWID", showGroupBean.strId);
					target.putExtra("SHOWSTARTDATE", sdfdatetime.format(showGroupBean.dtStartDateTime));
					target.putExtra("SHOWENDDATE", sdfdatetime.format(showGroupBean.dtEndDateTime));

					startActivity(target);
				}

			}
		}
	}

}
