/*
 * Shows a map of cinema venues: a pin for each venue, the chosen venue's name, address and phone
 * in text views, and a drawn info window above the selected pin that includes the distance from
 * the device's location. onCreate reads the venue id, buildLayout wires the views and map
 * overlays, and initData then requests the venue list and the ad settings through callbacks. The
 * venue-list callback posts loadCinemaData to the UI handler, and the ad-settings callback calls
 * initalAD, which starts one of three ad providers or a timer-driven banner flipper. onPause
 * freezes the flipper, onResume and onStart release it, and onDestroy stops it.
 */
package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.Tools.WGS84.WGS84Util;
import com.nuthon.pixelad.AdControl;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Shares venueBean with its inner overlay: loadCinemaData sets it first, and onTap replaces it
 * whenever a pin is tapped, so the text views and the info window follow the most recent choice.
 */
public class CinemaMapActivity extends _AbstractTabActivity {

	/**
	 * Index 0 tracks the venue-list request and index 1 the ad-source request; each slot first
	 * takes getData's return value and is set false when that request's success callback runs.
	 */
	@SuppressWarnings("unused")
	private boolean[] isCalling = new boolean[2];
	@SuppressWarnings("unused")
	private boolean[] isCalled = new boolean[2];
	/**
	 * Intent extra key; onCreate copies its value into strVenueId, and loadCinemaData matches it
	 * against each VenueBean.strId.
	 */
	public static final String EXTRA_VENUEID = "VENUEID";

	private MapView mMapView;
	private MyLocationOverlay mMyLocationOverlay;

	MiscellaneousBean miscBean;

	VenueBean venueBean;

	TextView txtBackBtn;
	TextView txtCinemaName;
	TextView txtCinemaAddress;
	TextView txtCinemaPhone;

	/**
	 * Stays empty when the Intent has no extras; if extras exist but lack the key,
	 * Bundle.getString gives null, and equals then matches no venue id.
	 */
	String strVenueId = "";

	private List<Overlay> mMapOverlays;
	/**
	 * Holds every venue pin and remembers which one is selected, and that selection decides where
	 * the info window is drawn.
	 */
	private GeoItemizedOverlay mItemizedOverlay;

	/**
	 * Replaced by the ad-source callback; initalAD reads its "ADSOURCE" key to pick a provider and
	 * its "ADPARAM" key as that provider's id.
	 */
	Map<String, String> mpAD = new HashMap<String, String>();
	private AdView adView;
	LinearLayout llAdView;
	ImageView btnADBanner;

	/**
	 * The timer ticks every 1000 ms, but a banner only changes once the shown item's intTiming is
	 * smaller than the milliseconds since intAdStartTime.
	 */
	protected static final int ADTIMER_PERIOD = 1000;
	List<ADBean> adItems = new ArrayList<ADBean>();
	protected boolean bnFreezeAD = false;
	protected long intAdStartTime = 0l;
	/**
	 * Counts banners shown so far; the shown banner is intAdIndex % adItems.size(), so the count
	 * can grow without bounds while indexes wrap.
	 */
	protected int intAdIndex = 0;
	protected boolean bnADSwitching = false;
	protected Timer adFlipperTimer = new Timer();
	/**
	 * Runs on the Timer thread once per tick and does nothing while a download is in flight or the
	 * screen is paused. Example with 3 items and intAdIndex 4: item 4 % 3 = 1 is shown, item 5 % 3
	 * = 2 is downloaded, and after the post intAdIndex is 5, item 1 is freed and item 2 is logged.
	 */
	protected TimerTask adFlipperTimeTask = new TimerTask() {

		@Override
		public void run() {
			if (!bnADSwitching && !bnFreezeAD) {
				rat.getADTaker().getData(new BasicCallBack<List<ADBean>>() {

					@Override
					public void recivedData(List<ADBean> items) {
						adItems = items;
						if (adItems != null && adItems.size() > 0) {
							// intAdStartTime begins at 0, so on the first tick the difference
							// equals the current epoch time and the first banner loads at once.
							long intTimeDiff = System.currentTimeMillis()
									- intAdStartTime;
							if (adItems.get(
									intAdIndex
											% adItems
													.size())
									.intTiming < intTimeDiff) {
								// Set before the download starts, so later ticks skip their work
								// until the UI post or onFail clears it.
								bnADSwitching = true;
								final ADBean currentItem = adItems
										.get((intAdIndex + 1)
												% adItems
														.size());
								currentItem
										.downloadBanner(
												rat,
												new BasicCallBack<Drawable>() {

													@Override
													public void recivedData(
															Drawable image) {
														final Drawable dwImage = image;
														// View updates and the index change run through
														// _Handler, so the index moves only once the new
														// image is in place.
														_Handler.post(new Runnable() {

															@Override
															public void run() {
																intAdIndex++;

																// A null download still advances the index, leaving
																// the banner blank until the next switch.
																if (dwImage != null)
																	((BitmapDrawable) dwImage)
																			.setAntiAlias(true);
																btnADBanner.setImageDrawable(dwImage);
																bnADSwitching = false;
																intAdStartTime = System
																		.currentTimeMillis();

																// With a single item, the previous index and the
																// current one point at the same bean, so freeing it
																// would drop the image just shown.
																if (adItems
																		.size() > 1)
																	adItems.get(
																			(intAdIndex - 1)
																					% adItems
																							.size())
																			.freeMemory();
																adItems.get(
																		intAdIndex
																				% adItems
																						.size())
																		.logFig();

															}
														});
													}

													@Override
													public void onFail(
															Exception ex) {
														Log.d(getClass()
																.getName(),
																"Fail to download image",
																ex);
														// Clearing the flag and zeroing the start time makes
														// the next tick see an overdue item and retry at
														// once.
														bnADSwitching = false;
														intAdStartTime = 0l;
													}
												});

							}
						}
					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "ADItem on Timer fail",
									ex);

					}

				});
			}
		}

	};

	/**
	 * The venue id must be read before initData, because loadCinemaData compares against it, and
	 * buildLayout must come first because the callbacks write to its views and overlays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			strVenueId = extras.getString(EXTRA_VENUEID);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "get venue id: " + strVenueId);
		}

		buildLayout();
		initData();
		rat.getLogTool().logItem("section", "cinemamap");
	}

	protected void buildLayout() {

		setContentView(R.layout.cinemalocation);

		hideTabOption();

		rat.resizeImageView(findViewById(R.id.topBannerLayout),
				R.drawable.topbanner);
		txtBackBtn = (TextView) findViewById(R.id.btn_back);
		txtCinemaName = (TextView) findViewById(R.id.textCinemaName);
		txtCinemaAddress = (TextView) findViewById(R.id.textAddress);
		txtCinemaPhone = (TextView) findViewById(R.id.textPhone);

		// The back control only closes this activity.
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						finish();
					}

				});

		llAdView = (LinearLayout) findViewById(R.id.ADMODView);
		btnADBanner = (ImageView) findViewById(R.id.ADView);
		btnADBanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same modulo index as the flipper, so after a switch the click opens the
				// banner now on screen. A strUrlMode of "BROWSER" sends the URL to an ACTION_VIEW
				// Intent; any other mode opens it inside a webDialog.
				if (adItems != null && adItems.size() > 0 && adItems.get(intAdIndex % adItems.size()) != null) {
					ADBean adBean = adItems.get(intAdIndex % adItems.size());

					if (adBean.strUrlMode.equals("BROWSER")) {
						// call browser
						Uri uri = Uri.parse(adBean.strUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						_self.startActivity(intent);
					} else {
						Dialog ADDialog = new webDialog(_self,
								R.style.transparentDialogStyle, adBean.strUrl);
						ADDialog.getWindow();
						ADDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						ADDialog.show();
					}
				}
			}

		});

		// 取得MapView物件
		mMapView = (MapView) findViewById(R.id.webGoogleMap);
		// Location tracking is switched on in onResume and off in onPause; drawInfoWindow shows a
		// distance only once this overlay has a fix.
		mMyLocationOverlay = new MyLocationOverlay(this, mMapView);

		mMyLocationOverlay.runOnFirstFix(new Runnable() {

			@Override
			public void run() {
			}
		});
		// Zoom level 17 is a close street-level view centred later by animateTo on the venue.
		mMapView.setBuiltInZoomControls(true);
		// 加入myLocationOverlay
		mMapView.getOverlays().add(mMyLocationOverlay);
		// 設定預設縮放比例
		mMapView.getController().setZoom(17);
		// 設定圖釘
		mMapOverlays = mMapView.getOverlays();
		// 圖釘圖示
		Drawable drawable = this.getResources()
				.getDrawable(R.drawable.pin2);
		// 圖示管理者
		mItemizedOverlay = new GeoItemizedOverlay(drawable);
		// 在地圖中加入圖示管理者
		mMapOverlays.add(mItemizedOverlay);
	}

	/**
	 * Shows a loading dialog whose cancel closes the screen, then issues two independent requests:
	 * the venue list drives the map and texts, and the ad source drives initalAD.
	 */
	protected void initData() {
		showLoading(
				getResources().getString(R.string.loading_win_title),
				getResources().getString(
						R.string.loading_msg_downloadserver), new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						CinemaMapActivity.this.finish();
					}

				});
		isCalling[0] = rat.getMiscTaker().getData(
				new BasicCallBack<MiscellaneousBean>() {
					@Override
					public void recivedData(MiscellaneousBean misc) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "MiscItem got");
						isCalling[0] = false;
						isCalled[0] = true;
						miscBean = misc;
						// loadCinemaData changes views and the map, so it is posted to _Handler
						// instead of being run inside the callback.
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								loadCinemaData();
							}
						});

						if (isCalled[0]) {
							dismissLoading();
						}

					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "MiscItem fail", ex);

						// Maps the exception's type to a message resource, falling back to the
						// generic error text; cancelling the error dialog closes the activity.
						String strMessage = getResources().getString(
								R.string.error_unknown);
						if (ex instanceof SocketTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (ex instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						}
						showError("", strMessage,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										CinemaMapActivity.this.finish();
									}

								});
					}
				});
		// On success the map is stored before initalAD reads its "ADSOURCE" and "ADPARAM" keys.
		isCalling[1] = rat.getADSourceTaker().getData(
				new BasicCallBack<Map<String, String>>() {
					@Override
					public void recivedData(Map<String, String> adSources) {

						isCalling[1] = false;
						isCalled[1] = true;
						mpAD = adSources;

						if (isCalled[1]) {
							initalAD();
						}
					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "ADSource fail", ex);
						// Picks the same type-to-message mapping as the venue-list failure, plus a
						// server message for CLAPIException, and in debug builds appends the
						// exception text.
						String strMessage = getResources().getString(
								R.string.error_unknown);
						if (ex instanceof SocketTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (ex instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						} else if (ex instanceof CLAPIException) {
							strMessage = getResources()
									.getString(R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG) {
								strMessage += ": " + ex.getMessage();
							}
						}
					}
				});

		if (!isCalling[0] && !isCalling[1]) {
		}
	}

	/**
	 * The loop does not stop at the first match, so if two venues share the id the later one wins.
	 * The matched venue fills the texts and gets the first pin; addOverlay makes that first pin
	 * the selected one.
	 */
	private void loadCinemaData() {
		List<VenueBean> venueList = miscBean.venueList;
		for (VenueBean vb : venueList) {
			if (vb.strId.equals(strVenueId)) {
				venueBean = vb;
			}
		}

		if (venueBean != null) {
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), venueBean.strName_eng);

			// Language "zh_TW" picks the Chinese name, while any other language gets the English
			// name.
			txtCinemaName
					.setText(rat.getCurrentLang().equals("zh_TW") ? venueBean.strName_tc
							: venueBean.strName_eng);
			// Long names shrink the text by 3 px from its current size; the Chinese limit is 17
			// characters and the English limit 25.
			if (venueBean.strName_tc.length() > 17
					&& rat.getCurrentLang().equals("zh_TW"))
				txtCinemaName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						txtCinemaName.getTextSize() - 3);

			if (venueBean.strName_eng.length() > 25
					&& rat.getCurrentLang().equals("en_US"))
				txtCinemaName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						txtCinemaName.getTextSize() - 3);

			txtCinemaAddress
					.setTextAppearance(_self, R.style.CodeFont_White);

			if (rat.getCurrentLang().equals("zh_TW")) {
				String strAddress = venueBean.strAddr_tc;
				// The address is cut at the first "<br" in any letter case, e.g. "1 Main
				// St<br/>Kowloon" becomes "1 Main St". Because the test is > 0, a tag at position
				// 0 is not cut.
				int intBRIndex = strAddress.toLowerCase().indexOf("<br");
				if (intBRIndex > 0)
					strAddress = strAddress.substring(0, intBRIndex);

				// The length test uses the cut address: more than 15 characters for Chinese and
				// more than 20 for English shrinks the text by 2 px.
				if (strAddress.length() > 15)
					txtCinemaAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							txtCinemaAddress.getTextSize() - 2);

				txtCinemaAddress.setText(strAddress);

			} else {
				String strAddress = venueBean.strAddr_eng;
				int intBRIndex = strAddress.toLowerCase().indexOf("<br");
				if (intBRIndex > 0)
					strAddress = strAddress.substring(0, intBRIndex);

				if (strAddress.length() > 20)
					txtCinemaAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							txtCinemaAddress.getTextSize() - 2);
				txtCinemaAddress.setText(strAddress);
			}
			txtCinemaPhone.setText(venueBean.strPhone1);

		}

		if (venueBean != null) {
			// Throws NumberFormatException if the coordinate strings are not numeric.
			double dbLat = Double.parseDouble(venueBean.strLatitude);
			double dbLon = Double.parseDouble(venueBean.strLongitude);
			GeoPoint point = getPoint(dbLat, dbLon);

			OverlayItem overlayitem = new OverlayItem(point, venueBean.strId,
					venueBean.strId);
			mItemizedOverlay.addOverlay(overlayitem);

			// 移動地圖
			mMapView.getController().animateTo(point);

		}
		
		// Every other venue gets a pin only when the list holds at least two venues, and the
		// requested venue is skipped here because it was added above.
		if (venueList != null && venueList.size() >= 2) {
			for (VenueBean vb : venueList) {
				if (!vb.strId.equals(strVenueId)) {
					// With no requested venue, the first one added is the selected pin.
					if (venueBean == null)
						venueBean = vb;
					double dbLat = Double.parseDouble(vb.strLatitude);
					double dbLon = Double.parseDouble(vb.strLongitude);
					GeoPoint point = getPoint(dbLat, dbLon);

					OverlayItem overlayitem = new OverlayItem(point, vb.strId,
							vb.strId);
					mItemizedOverlay.addOverlay(overlayitem);
				}

			}
		}
		// 增加圖層上去 (once: buildLayout may have added it already)
		if (!mMapOverlays.contains(mItemizedOverlay))
			mMapOverlays.add(mItemizedOverlay);
	}

	// 用經緯度取得地理位置
	private GeoPoint getPoint(double lat, double lon) {
		// GeoPoint takes integer microdegrees; 22.3 becomes 22300000, and the int cast truncates
		// toward zero.
		return (new GeoPoint((int) (lat * 1000000), (int) (lon * 1000000)));
	}

	/**
	 * "ADMOB" builds an AdView through _Handler and adds it to llAdView, "PIXELAD" hands the id to
	 * the AdControl view, and "MTELAD" or any other value starts the banner flipper with no delay
	 * and a 1000 ms period.
	 */
	public void initalAD() {
		// Once the screen closes, onDestroy cancels the timer, which then takes no task.
		if (isFinishing()) return;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		String strADSource = mpAD.get("ADSOURCE");

		if (strADSource.equals("ADMOB")) {
			_Handler.post(new Runnable() {

				@Override
				public void run() {
					String strADMODKey = mpAD.get("ADPARAM");
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					adView = new AdView(CinemaMapActivity.this, AdSize.BANNER,
							strADMODKey);
					llAdView.addView(adView, params);
					adView.loadAd(new AdRequest());
				}

			});
		} else if (strADSource.equals("MTELAD")) {
			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0,
					ADTIMER_PERIOD);
		} else if (strADSource.equals("PIXELAD")) {
			String strPixelKey = mpAD.get("ADPARAM");
			AdControl adControl = (AdControl) this
					.findViewById(R.id.adControl);
			AdControl.OnAdCompletedListener oncomplete = new AdControl.OnAdCompletedListener() {
				public void OnAdCompleted() {
					Log.d("AdControl test", "Loaded!");
				}
			};
			adControl.setOnAdCompletedListener(oncomplete);
			adControl.setSID(strPixelKey);
		} else {
			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0,
					ADTIMER_PERIOD);
		}

	}

	/**
	 * Cancelling both the timer and its task ends the flipper ticks before the shared ad data is
	 * freed.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		this.adFlipperTimer.cancel();
		this.adFlipperTimeTask.cancel();
		rat.getADTaker().freeMemory();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears the freeze so the flipper resumes without waiting for onResume.
		bnFreezeAD = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		bnFreezeAD = false;
		// The flipper restarts from the state it was frozen in, and location updates resume for
		// the distance label.
		mMyLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer keeps ticking while paused; the flag makes each tick return without work.
		bnFreezeAD = true;
		mMyLocationOverlay.disableMyLocation();
	}

	/**
	 * Keeps its items in a list so the map reads them through size and createItem. The first pin
	 * added stays selected until a tap moves the selection.
	 */
	public class GeoItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		OverlayItem selectedMapLocation = null;
		Drawable defaultMarker = null;

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public GeoItemizedOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the marker's bottom centre on the point; the unbounded
			// drawable is kept so drawInfoWindow can read its height.
			super(boundCenterBottom(defaultMarker));
			this.defaultMarker = defaultMarker;
		}

		public Drawable boundCenterBottomPublic(Drawable input) {
			return boundCenterBottom(input);
		}

		/**
		 * populate must follow each add, because the map only learns about new items through it.
		 */
		public void addOverlay(OverlayItem overlay) {
			if (selectedMapLocation == null) {
				selectedMapLocation = overlay;
			}
			mOverlays.add(overlay);
			this.populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		/**
		 * Each pin's title holds its venue id, which is used to find the matching VenueBean. The
		 * texts are redrawn with only a 1 px shrink, and returning true marks the tap as handled.
		 */
		@Override
		protected boolean onTap(int index) {
			OverlayItem item = getItem(index);
			GeoPoint geo = item.getPoint();
			Projection projection = CinemaMapActivity.this.mMapView
					.getProjection();
			Point selDestinationOffset = projection.toPixels(geo, null);

			for (VenueBean vb : miscBean.venueList) {
				if (vb.strId.equals(item.getTitle())) {
					venueBean = vb;
					this.selectedMapLocation = item;
					break;
				}
			}

			if (venueBean != null) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), venueBean.strName_eng);

				txtCinemaName.setText(rat.getCurrentLang().equals("zh_TW") ? venueBean.strName_tc : venueBean.strName_eng);
				if (venueBean.strName_tc.length() > 17
						&& rat.getCurrentLang().equals("zh_TW"))
					txtCinemaName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							txtCinemaName.getTextSize() - 1);

				if (venueBean.strName_eng.length() > 25
						&& rat.getCurrentLang().equals("en_US"))
					txtCinemaName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							txtCinemaName.getTextSize() - 1);

				if (rat.getCurrentLang().equals("zh_TW")) {
					String strAddress = venueBean.strAddr_tc;
					int intBRIndex = strAddress.toLowerCase().indexOf("<br");
					if (intBRIndex > 0)
						strAddress = strAddress.substring(0, intBRIndex);
					txtCinemaAddress.setText(strAddress);

				} else {
					String strAddress = venueBean.strAddr_eng;
					int intBRIndex = strAddress.toLowerCase().indexOf("<br");
					if (intBRIndex > 0)
						strAddress = strAddress.substring(0, intBRIndex);
					txtCinemaAddress.setText(strAddress);
				}
				txtCinemaPhone.setText(venueBean.strPhone1);

			}

			mMapView.getController().animateTo(geo);

			return true;
		}

		/**
		 * The shadow flag is ignored: markers are drawn without shadow and the info window is
		 * drawn over them.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, false);
			drawInfoWindow(canvas, mapView, false);
		}

		/**
		 * Title and address come from venueBean, not from the selected item, so both must be set
		 * together, as onTap does. The window is centred above the marker and raised by the
		 * marker's height.
		 */
		private void drawInfoWindow(Canvas canvas, MapView mapView,
				boolean shadow) {
			if (selectedMapLocation != null) {
				// Converts lat/lng-Position to absolute int (pixel)-Position
				// that is used to draw the marker.
				Projection projection = CinemaMapActivity.this.mMapView
						.getProjection();
				Point selDestinationOffset = projection
						.toPixels(selectedMapLocation.getPoint(), null);

				double dbDistance = -1;
				if (CinemaMapActivity.this.mMyLocationOverlay.getMyLocation() != null) {
					dbDistance = WGS84Util.distanceCalculator(
							CinemaMapActivity.this.mMyLocationOverlay
									.getMyLocation(),
							selectedMapLocation.getPoint());
				}

				Drawable markerImage = defaultMarker;

				if (selectedMapLocation.getMarker(0) != null) {
					markerImage = selectedMapLocation.getMarker(0);
				}

				int intVenueId = Integer.parseInt(selectedMapLocation
						.getSnippet());

				String strTitle = "";
				if (rat.getCurrentLang().equals("zh_TW")) {
					strTitle = venueBean.strName_tc;
				} else {
					strTitle = venueBean.strName_eng;
				}
				if (strTitle == null) {
					strTitle = "";
				}

				String strAddress = "";
				if (rat.getCurrentLang().equals("zh_TW")) {
					strAddress = venueBean.strAddr_tc;
				} else {
					strAddress = venueBean.strAddr_eng;
				}

				// Repeats the "<br" cut used by the text views, so the window shows the same first
				// address line.
				if (rat.getCurrentLang().equals("zh_TW")) {
					strAddress = venueBean.strAddr_tc;
					int intBRIndex = strAddress.toLowerCase().indexOf("<br");
					if (intBRIndex > 0)
						strAddress = strAddress.substring(0, intBRIndex);
				} else {
					strAddress = venueBean.strAddr_eng;
					int intBRIndex = strAddress.toLowerCase().indexOf("<br");
					if (intBRIndex > 0)
						strAddress = strAddress.substring(0, intBRIndex);
				}

				// The distance is treated as kilometres: 2.34567 shows "2.346km", while 0.4567
				// shows "457m". With no location fix the label stays empty.
				String strDistance = "";
				if (dbDistance >= 0) {
					if (dbDistance > 1)
						strDistance = Math.round(dbDistance * 1000) / 1000f
								+ "km";
					else
						strDistance = Math.round(dbDistance * 1000) + "m";
				}

				int[] markerOffset = new int[2];
				markerOffset[0] = selDestinationOffset.x;
				markerOffset[1] = selDestinationOffset.y;

				// Title and distance share the first row, so they are measured together with the
				// single space between them.
				float ftTextWidth = getTextPaint().measureText(
						strTitle + " " + strDistance);

				float ftAddressWidth = getTextAddressPaint().measureText(
						strAddress);

				float ftWidth = ftTextWidth;
				if (ftWidth < ftAddressWidth)
					ftWidth = ftAddressWidth;

				// Width is the wider of the two rows plus 10 px padding on each side, with 125 px
				// as the minimum; a 180 px row gives 200.
				int INFO_WINDOW_WIDTH = 125;
				if ((ftWidth + 10 + 10) > INFO_WINDOW_WIDTH)
					INFO_WINDOW_WIDTH = Math.round(ftWidth) + 10 + 10;
				// Height is the sum of both text sizes plus three 5 px gaps.
				int INFO_WINDOW_HEIGHT = (int) (getTextPaint().getTextSize() + getTextAddressPaint()
						.getTextSize());
				INFO_WINDOW_HEIGHT += 5 + 5 + 5;

				RectF infoWindowRect = new RectF(0, 0, INFO_WINDOW_WIDTH,
						INFO_WINDOW_HEIGHT);

				// Offset upper-left corner of Info Window
				int infoWindowOffsetX = markerOffset[0] - INFO_WINDOW_WIDTH / 2;
				int infoWindowOffsetY = markerOffset[1] - INFO_WINDOW_HEIGHT
						- markerImage.getMinimumHeight();
				infoWindowRect.offset(infoWindowOffsetX, infoWindowOffsetY);

				// Draw inner info window
				canvas.drawRoundRect(infoWindowRect, 5, 5, getInnerPaint());

				// Draw border for info window
				canvas.drawRoundRect(infoWindowRect, 5, 5, getBorderPaint());

				// Draw the MapLocation's name
				int TEXT_OFFSET_X = 10;
				int TEXT_OFFSET_Y = 18;
				canvas.drawText(strTitle, infoWindowOffsetX + TEXT_OFFSET_X,
						infoWindowOffsetY + TEXT_OFFSET_Y, getTextPaint());
				// The distance is right-aligned with a 10 px margin from the window's right edge.
				canvas.drawText(
						strDistance,
						infoWindowOffsetX + INFO_WINDOW_WIDTH
								- getTextPaint().measureText(strDistance) - 10,
						infoWindowOffsetY + TEXT_OFFSET_Y, getTextPaint());

				// The address baseline sits one title text size plus 3 px below the first row.
				canvas.drawText(strAddress, infoWindowOffsetX + TEXT_OFFSET_X,
						infoWindowOffsetY + TEXT_OFFSET_Y
								+ getTextPaint().getTextSize() + 3,
						getTextAddressPaint());
			}
		}

		/**
		 * Builds a new Paint on each call; from Paint's default 12 px size, the text becomes 18 px
		 * on screens wider than 330 px and stays 12 px otherwise.
		 */
		private Paint getTextPaint() {
			Paint textPaint = new Paint();
			textPaint.setARGB(255, 255, 255, 255);
			textPaint.setAntiAlias(true);
			textPaint.setFakeBoldText(true);

			if (rat.getScreenWidth() > 330) {
				textPaint.setTextSize(textPaint.getTextSize() * 1.5f);
			} else {
				textPaint.setTextSize(textPaint.getTextSize() * 1f);
			}

			return textPaint;
		}

		/**
		 * The address text scales by screen width: 0.9 above 330 px, 0.7 above 300 px and 0.6
		 * below, which from 12 px gives about 10.8, 8.4 and 7.2 px.
		 */
		private Paint getTextAddressPaint() {
			Paint textPaint = new Paint();
			textPaint.setARGB(255, 255, 255, 255);
			textPaint.setAntiAlias(true);
			textPaint.setFakeBoldText(true);

			if (rat.getScreenWidth() > 330) {
				textPaint.setTextSize(textPaint.getTextSize() * 0.9f);
			} else if (rat.getScreenWidth() > 300) {
				textPaint.setTextSize(textPaint.getTextSize() * 0.7f);
			} else {
				textPaint.setTextSize(textPaint.getTextSize() * 0.6f);
			}

			return textPaint;
		}

		/**
		 * The border and the fill use the same grey and the default fill style, so the second
		 * round rect paints over the first.
		 */
		private Paint getBorderPaint() {
			Paint borderPaint = new Paint();
			borderPaint.setARGB(255, 122, 122, 122);

			return borderPaint;
		}

		private Paint getInnerPaint() {
			Paint backPaint = new Paint();
			backPaint.setARGB(255, 122, 122, 122);

			return backPaint;
		}

		@SuppressWarnings("unused")
		private void drawReferenceBox(Canvas canvas, MapView mapView,
				boolean shadow) {
			String strTitle = "ReferenceBox title";
			int INFO_WINDOW_WIDTH = 125;
			int INFO_WINDOW_HEIGHT = 25;

			int infoWindowOffsetX = mapView.getWidth() - INFO_WINDOW_WIDTH - 15;
			int infoWindowOffsetY = mapView.getHeight() - INFO_WINDOW_HEIGHT
					- 15;

			RectF infoWindowRect = new RectF(0, 0, INFO_WINDOW_WIDTH,
					INFO_WINDOW_HEIGHT);

			infoWindowRect.offset(infoWindowOffsetX, infoWindowOffsetY);

			// Draw inner info window
			canvas.drawRoundRect(infoWindowRect, 5, 5,
					getReferenceBoxInnerPaint());

			// Draw the MapLocation's name
			float ftWidth = getReferenceBoxTextPaint().measureText(strTitle);
			int TEXT_OFFSET_X = Math.round((INFO_WINDOW_WIDTH - ftWidth) / 2);
			int TEXT_OFFSET_Y = 15;
			canvas.drawText(strTitle, infoWindowOffsetX + TEXT_OFFSET_X,
					infoWindowOffsetY + TEXT_OFFSET_Y,
					getReferenceBoxTextPaint());
		}

		private Paint getReferenceBoxTextPaint() {
			Paint textPaint = new Paint();
			textPaint.setARGB(255, 0, 0, 0);
			textPaint.setAntiAlias(true);
			textPaint.setFakeBoldText(true);

			return textPaint;
		}

		private Paint getReferenceBoxInnerPaint() {
			Paint backPaint = new Paint();
			backPaint.setARGB(255, 240, 240, 240);

			return backPaint;
		}

	}
}
