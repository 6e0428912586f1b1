/*
 * Acts as the app-wide singleton that builds and hands out every shared service: an RSA key read
 * from two asset files, the ticketing API client built on it, the data and ad takers that share
 * that client and cache path, two image loaders, and the report logger. Callers get it through
 * getInstance, which runs the constructor once and keeps the first context. Images come back
 * through a callback, straight from the file cache or after a download queued on a worker pool. It
 * holds at most one ticket transaction at a time and logs out the old one before starting another.
 * It also sizes views to the screen, builds date formats per language and sends encrypted
 * transaction reports on a background thread.
 */
package com.evnevo.uacinemaapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.evnevo.AndroidApp.AD.ADTaker;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.CacheUtil;
import com.evnevo.AndroidApp.ImageUtil;
import com.evnevo.AndroidApp.Logging.LogTool;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.encrypt.AesEcbEncrypt;
import com.evnevo.Tools.encrypt.ExcryptException;
import com.evnevo.uacinemaapps.taker.ADSourceTaker;
import com.evnevo.uacinemaapps.taker.ADSourceTaker2;
import com.evnevo.uacinemaapps.taker.MiscTaker;
import com.evnevo.uacinemaapps.taker.ShowGroupTaker2;
import com.evnevo.uacinemaapps.taker.ShowPriceTaker;
import com.evnevo.uacinemaapps.taker.ShowTaker;
import com.evnevo.uacinemaapps.taker.ShowTaker3;
import com.evnevo.uacinemaapps.taker._InterfaceShowTaker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class ResourceTaker extends _AbstractResourceTaker{

	protected final static boolean FAKELOGIN = false;public final static boolean ISSTAGE = false;
	public final static boolean ISUSEIPHONEACC = false;
	public final static String DATACACHEPATH = "takerdata";protected static final String strAgentId = "1",strVendorId="116",strPassword="YOUR_PASSWORD";
	public static final String PREFS_SETTING_USERNAME = "USERNAME";
	protected RSAPublicKeySpec pubKey = null;
	public final static String IMAGECACHEPATH = "/Android/data/com.uacinemaapps.com/imgcache";
	public final static String HTTPAPI_MTELREPORT = "http://appreport.vendor.example/java/mtelreport/uareportdaily.api";
	public final static String HTTPAPI_MTELREPORT_TRANSACTION = "http://appreport.vendor.example/java/mtelreport/uatransaction.api";
	public final static String CTL_REGISTER_URL = "https://m.ticketing.example/mobile/android/UAgetIMEI.jsp";
	public final static String CTL_UNREGISTER_URL = "https://m.ticketing.example/mobile/android/UAunregIMEI.jsp";
	public final static String MTELREPORT_APPID = "APP_ID_PLACEHOLDER"; 
	public final static String MTELREPORT_ENC_KEY = "ENC_KEY_16_BYTES";
	/**
	 * Category names passed as the first argument to logTool.logItem and as cat1 in
	 * submitTransactionLog.
	 */
	public final static String MTELREPORT_CAT_APPVER = "appver";
	public final static String MTELREPORT_CAT_APPLANG = "applang";
	public final static String MTELREPORT_CAT_APPCRASH = "appcrash";
	public final static String MTELREPORT_CAT_MOVIE = "movie";
	public final static String MTELREPORT_CAT_CINEMA = "cinema";
	public final static String MTELREPORT_CAT_RUNTIME = "runtime";
	public final static String MTELREPORT_CAT_SECTION = "section";
	/**
	 * Section names reported under the section category.
	 */
	public final static String MTELREPORT_SECTION_APPSTART = "appstart";
	public final static String MTELREPORT_SECTION_MOVIELISTTODAY = "movielisttoday";
	public final static String MTELREPORT_SECTION_MOVIELISTCOMINGSOON = "movielistcomingsoon";
	public final static String MTELREPORT_SECTION_CINEMALIST = "cinemalist";
	public final static String MTELREPORT_SECTION_CINEMARULE = "cinemarule";
	public final static String MTELREPORT_SECTION_CINEMAMAP = "cinemamap";
	public final static String MTELREPORT_SECTION_MOVIEDETAIL = "moviedetail";
	public final static String MTELREPORT_SECTION_SHOWDETAIL = "showdetail";
	public final static String MTELREPORT_SECTION_SELECTSEAT = "selectseat";
	public final static String MTELREPORT_SECTION_SELECTTYPE = "selecttype";
	public final static String MTELREPORT_SECTION_ENQUIRY = "enquiry";
	public final static String MTELREPORT_SECTION_EMAIL = "email";
	public final static String MTELREPORT_SECTION_DISCLAIM = "disclaim";
	public final static String MTELREPORT_SECTION_LOGIN = "login";
	public final static String MTELREPORT_SECTION_PREVIEWTRAN = "previewtran";
	public final static String MTELREPORT_SECTION_REGISTERUAONLINER = "registeruaonliner";
	public final static String MTELREPORT_SECTION_CONFIRMTRAN = "confirmtran";
	public final static String MTELREPORT_SECTION_TRANSUCCESS = "transuccess";
	public final static String MTELREPORT_SECTION_TRANFAIL = "tranfail";
	public final static String MTELREPORT_SECTION_SWUPDATE = "swupdate";
	public final static String MTELREPORT_SECTION_FAQ = "faq",MTELREPORT_SECTION_TNC = "tnc",MTELREPORT_SECTION_PRIVACY = "privacy";
	public final static String MTELREPORT_SECTION_CONTACTUS = "contactus";
	public final static String MTELREPORT_SECTION_REGISTER = "register",MTELREPORT_SECTION_SETTING = "setting",MTELREPORT_SECTION_UNREGISTER = "unregister";
	public final static String MTELREPORT_CAT_TRANSATION = "transation";
	public final static String CTL_TNC_ENG_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=tnc",CTL_TNC_CHI_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=tnc";
	public final static String CTL_PRIVACY_ENG_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=privacy",CTL_PRIVACY_CHI_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=privacy";
	public final static String CTL_FAQ_ENG_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=faq",CTL_FAQ_CHI_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=faq";
	public final static String CTL_DISCLAIMER_ENG_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=disclaimer",CTL_DISCLAIMER_CHI_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=disclaimer";
	public final static String CTL_CONTACT_ENG_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=contactus",CTL_CONTACT_CHI_URL = "http://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=contactus";
	public final static String CTL_CINEMA_RULES = "http://m.ticketing.example/mobile/android/info.jsp?type=uarnr";
	public final static String CTL_BEA_TC = "http://m.ticketing.example/mobile/android/info.jsp?type=beatnc";
	public final static String CTL_UAONLINER_REGISTER_ENG_URL = "http://www.ticketing.example/eng/crm/ua/joinUs.jsp";
	public final static String CTL_UAONLINER_REGISTER_CHI_URL = "http://www.ticketing.example/chi/crm/ua/joinUs.jsp";
	public final static String CTL_HOTLINE = "21234567",CTL_EMAIL = "support@ticketing.example";
	public final static String CTL_MARKET_URL = "https://market.android.com/details?id=com.evnevo.uacinemaapps";
	public final static Double CTL_DIRECTORCLUB_FIXFEE = 50.0d;
	public final static String CTL_DIRECTORCLUB_ID = "11";
	/**
	 * Instance field, unlike the constants around it, seeded with the report app id.
	 */
	public String MTEL_ADMODID = MTELREPORT_APPID;	public final static String MTEL_ADMODSOURCE = "ADMOB";
	public final static String MTEL_ADSOURCE_API = "http://ad.vendor.example/java/mtelad/appsadss.api";
	public final static String MTEL_MTELAD_API = "http://ad.vendor.example/java/mtelad/adlist.api";
	public final static String MTEL_DEFAULTADSOURCE = "MTELAD";
	public final static String MTEL_MTELADSOURCE = "MTELAD";
	public final static String MTEL_PIXELADSOURCE = "PIXELAD";
	public final static String MTEL_AD_SOURCE = "ADSOURCE";
	public final static String MTEL_AD_PARAM = "ADPARAM";
	public final static String MTEL_NOADSOURCE = "NOAD";
	public final static String MTEL_PIXAL_APPID = "PIXEL_APP_ID_PLACEHOLDER";
	public final static String PIXAL_SPLASH_SID = "SPLASH_SID_PLACEHOLDER";
	public final static String MTELREPORT_RUNTIME_3MINS = "3";
	
	private CLAPIUtil clTool = null;
	private LogTool logTool = null;
	private CacheUtil imgCache = null;
	private ImageUtil imgUtil = null;
	private ImageUtil imgUtilLQ = null;
	/**
	 * Drawables cached per show group, keyed by ShowGroupBean.strId, so a second lookup for the
	 * same id returns the stored drawable.
	 */
	private Map<String,Drawable> mpShowGroupDrawable = new HashMap<String,Drawable>();
	/**
	 * Width of R.drawable.bg, loaded lazily by resizeImageView; -1 means not yet measured.
	 */
	int intResizeBaseWidth = -1;
	/**
	 * Natural sizes per drawable resource id; entries can vanish when their boxed keys are
	 * collected, in which case resizeImageView simply reloads the drawable.
	 */
	Map<Integer,Integer> mpResizeWidth = new WeakHashMap<Integer,Integer>();
	Map<Integer,Integer> mpResizeHeight = new WeakHashMap<Integer,Integer>();
	
	MiscTaker takerMisc = null;
	ShowGroupTaker2 takerShowGroup = null;
	ShowPriceTaker takerShowPrice = null;
	_InterfaceShowTaker takerShow = null;
	
	/**
	 * The single live transaction; null when nobody is logged in or after
	 * logoutCurrentTransaction.
	 */
	CLTransactionUtil currentTran = null;
	
	ADSourceTaker takerADSource;
	ADSourceTaker2 takerADSource2;
	ADTaker takerAD;
	
	/**
	 * Private, so construction goes only through getInstance.
	 */
	private ResourceTaker(Context ctx){
		super(ctx);
		logTool = new LogTool(this, logtoolsp, HTTPAPI_MTELREPORT,MTELREPORT_APPID,MTELREPORT_ENC_KEY);
		imgCache = new CacheUtil(this, IMAGECACHEPATH);
		imgUtil = ImageUtil.getInstance(this);
		imgUtilLQ = new ImageUtil(this, 1);
		
		// RSA public key parts (modulus, exponent) are stored as raw big-integer bytes in assets
		BufferedInputStream is = new BufferedInputStream(readAssetFile("raskey/1stint.dat"));
		// Each key part is taken from one read call into an 8192-byte buffer, then trimmed to the
		// bytes actually returned.
		byte[] buffer = new byte[8192];
		int intDataSize = 0;
		try {
			intDataSize = is.read(buffer);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] trimmed = new byte[intDataSize];
		System.arraycopy(buffer, 0, trimmed, 0, intDataSize);		
		// BigInteger(byte[]) reads the bytes as a big-endian two's-complement number.
		BigInteger int1St = new BigInteger(trimmed);
		if(ISDEBUG){
			Log.d("KEY1",""+int1St);
		}
		
		is = new BufferedInputStream(readAssetFile("raskey/2ndint.dat"));
		buffer = new byte[8192];
		intDataSize = 0;
		try {
			intDataSize = is.read(buffer);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		trimmed = new byte[intDataSize];
		System.arraycopy(buffer, 0, trimmed, 0, intDataSize);		
		BigInteger int2Nd = new BigInteger(trimmed);
		if(ISDEBUG){
			Log.d("KEY2",""+int2Nd);
		}
		// RSAPublicKeySpec takes modulus then public exponent, so the first file supplies the
		// modulus and the second the exponent.
		pubKey = new RSAPublicKeySpec(int1St, int2Nd);
		// Every taker built below shares this one API client, so they all talk to the service with
		// the same key and vendor credentials.
		clTool = new CLAPIUtil(strVendorId,strPassword,strAgentId,pubKey);
		takerMisc = new MiscTaker(this, clTool, DATACACHEPATH);
		takerShowGroup = new ShowGroupTaker2(this,clTool, DATACACHEPATH);
		takerShow = new ShowTaker3(this,clTool, DATACACHEPATH);
		takerShowPrice = new ShowPriceTaker(this,clTool);
		// ShowTaker is set up statically here rather than as an instance, so the per-group and
		// per-venue lookups further down depend on this call having run.
		ShowTaker.setBaseObject(this, clTool, 7);
		takerADSource = new ADSourceTaker(this,MTEL_ADSOURCE_API,MTELREPORT_APPID);
		takerADSource2 = new ADSourceTaker2(this,MTEL_ADSOURCE_API,MTEL_PIXAL_APPID);
		takerAD = new ADTaker(this,MTEL_MTELAD_API, MTELREPORT_APPID);
		
		// On SDK below 9 the normal image width is 60% of the screen, e.g. 480 px gives 288 wide
		// by 864 high, with 80x80 thumbnails; otherwise the full screen width and 120x120
		// thumbnails.
		int intNormalQ = getScreenWidth()*6/10;
		if(android.os.Build.VERSION.SDK_INT < 9){
			if(ISDEBUG){
				Log.d(getClass().getName(),"Init: setting normal Q to Width "+intNormalQ);
			}
			imgUtil.setTargetWidth(intNormalQ);
			imgUtil.setTargetHeight(intNormalQ*3);
			imgUtilLQ.setTargetWidth(80);
			imgUtilLQ.setTargetHeight(80);
		} else {
			intNormalQ = getScreenWidth();
			if(ISDEBUG){
				Log.d(getClass().getName(),"Init: setting normal Q to Width "+intNormalQ);
			}
			imgUtil.setTargetWidth(intNormalQ);
			imgUtil.setTargetHeight(intNormalQ*3);
			imgUtilLQ.setTargetWidth(120);
			imgUtilLQ.setTargetHeight(120);			
		}
		// Version and language are logged once, at first construction.
		logTool.logItem(MTELREPORT_CAT_APPVER,strVersion);
		logTool.logItem(MTELREPORT_CAT_APPLANG,getCurrentLang());		
	}
	
	/**
	 * Synchronized so two threads cannot both build the instance; later calls ignore their ctx and
	 * return the instance made with the first one.
	 */
	public static synchronized ResourceTaker getInstance(Context ctx){
		if(_self != null){
			return (ResourceTaker)_self;
		} else {
			_self = new ResourceTaker(ctx);
			return (ResourceTaker)_self;
		}
	}
	
	/**
	 * Logs out any open transaction before the object is collected.
	 */
	@Override
	public void finalize() throws Throwable {
		logoutCurrentTransaction();
		super.finalize();
	}
	
	@Override
	public String getApplicationName() {
		return getResources().getString(R.string.app_name);
	}
	
	@Override
	public String getApplicationVersion() {
		return getResources().getString(R.string.app_version);
	}

	@Override
	public String[] getSupportedLanguage() {
		// These give "zh_TW" and "en_US", matching the strings the date-format builders compare
		// against.
		return new String[]{Locale.TRADITIONAL_CHINESE.toString(),Locale.US.toString()};
	}

	@Override
	public String getDefaultLanguage() {
		return Locale.TRADITIONAL_CHINESE.toString();
	}

	@Override
	public String getCurrentLang() {
		return super.getCurrentLang();
	}

	public CLAPIUtil getCLAPIUtil(){
		return clTool;
	}
	
	public LogTool getLogTool(){
		return logTool;
	}
	
	public ImageUtil getDefImageUtil(){
		return imgUtil;
	}
	
	public ImageUtil getLowQImageUtil(){
		return imgUtilLQ;
	}
	
	public File getCachedDownloadFile(String strUrl){
		return imgCache.getFile(strUrl);
	}
	
	@Override
	public boolean queueDownloadImage(String strUrl,BasicCallBack<Drawable> callBack){
		return queueDownloadImage(strUrl, imgUtil, callBack);
	}
	
	/**
	 * Returns false when the image was served from cache on the caller's thread and true when a
	 * download was queued; after a true, the callback fires later on a pool thread.
	 */
	public boolean queueDownloadImage(String strUrl,ImageUtil imageUtil,BasicCallBack<Drawable> callBack){
		File cachedFile = imgCache.getFile(strUrl);
		// A cache hit calls recivedData synchronously; if the file has gone missing, the callback
		// is never called and false is still returned.
		if(cachedFile != null){
			try { 
				callBack.recivedData(imageUtil.openDrawable(cachedFile));
			} catch (FileNotFoundException e) {
				if(ISDEBUG){
					Log.d(getClass().getName(),"queueDownloadImage: File Not Found!?");
				}
			} catch(OutOfMemoryError oome){
				handleOutOfMemoryError(oome);
			}
			return false;
		} else {
			// A miss hands the work to the download pool; CachedImageDownloader saves the file
			// into imgCache and reports through the same callback.
			dlTPE.execute(new CachedImageDownloader(strUrl, callBack,imgCache,imageUtil));
			return true;
		}
	}
	
	public Drawable getShowGroupDrawable(ShowGroupBean sgb){
		return mpShowGroupDrawable.get(sgb.strId);
	}
	
	public void setShowGroupDrawable(ShowGroupBean sgb,Drawable dw){
		mpShowGroupDrawable.put(sgb.strId, dw);
	}

	@Override
	public String getCommonParameter() {
		// Common query string appended to report and transaction requests.
		String strParameter = "dt=android&lang="+getCurrentLang()+"&UDID="+getDeviceId();

		// The last stored error is sent once and then cleared, so only the next call carries it.
		if(thrLastError!=null){
			strParameter+="&lasterror="+URLEncoder.encode(thrLastError.toString());
			thrLastError = null;
		}
		return strParameter;
	}

	/**
	 * Stretches the view to screen width and keeps the drawable's aspect ratio, e.g. a 300x150
	 * drawable on a 1080 px screen gives 1080x540.
	 */
	public void resizeImageViewFullWidth(View view,Drawable dr){
		DisplayMetrics display = getResources().getDisplayMetrics();
		int intWidth = display.widthPixels;
		view.getLayoutParams().width = intWidth;
		view.getLayoutParams().height = dr.getMinimumHeight()*intWidth/dr.getMinimumWidth();
	}
	
	/**
	 * Scales a view in proportion to the bg drawable: the image keeps the share of the screen it
	 * has of bg's width, and its height follows its own aspect ratio.
	 */
	public void resizeImageView(View view,int intResource){
		boolean needGC = false;
		DisplayMetrics display = getResources().getDisplayMetrics();
		int intScreenWidth = display.widthPixels;
		// bg is measured only once; its callback is cleared and a GC requested so the temporary
		// drawable can be freed.
		if(intResizeBaseWidth < 0){
			Drawable baseDr = getResources().getDrawable(R.drawable.bg);
			intResizeBaseWidth = baseDr.getMinimumWidth();
			baseDr.setCallback(null);
			needGC = true;
		}		
		int intImgWidth = -1;
		int intImgHeight = -1;
		if(mpResizeWidth.get(intResource) != null){
			intImgWidth = mpResizeWidth.get(intResource).intValue();
		}
		if(mpResizeHeight.get(intResource) != null){
			intImgHeight = mpResizeHeight.get(intResource).intValue();
		}
		// The resource is decoded only when either size is missing from the cache maps.
		if(intImgWidth < 0 || intImgHeight < 0){
			Drawable dr = getResources().getDrawable(intResource);
			intImgWidth = dr.getMinimumWidth();
			intImgHeight = dr.getMinimumHeight();
			mpResizeWidth.put(intResource, intImgWidth);
			mpResizeHeight.put(intResource, intImgHeight);
			dr.setCallback(null);
			needGC = true;
		}
		// Multiplying before dividing keeps integer precision, e.g. screen 720, bg 480, image
		// 240x120 gives 720*240/480 = 360 wide and 360*120/240 = 180 high.
		int intWidth = intScreenWidth*intImgWidth/intResizeBaseWidth;
		view.getLayoutParams().width = intWidth;
		view.getLayoutParams().height = intWidth*intImgHeight/intImgWidth;
		if(needGC){
			System.gc();
		}
	}

	// escapes backslash, braces and dollar signs for use in regex replacements
	protected static String pathRE(String strPath){
		if(strPath != null){
			// Backslashes are doubled first so that the backslashes added for braces and dollars
			// are not doubled again.
			return strPath.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\{","\\\\\\{").replaceAll("\\}","\\\\\\}").replaceAll("\\$","\\\\\\$");
		} else {
			return strPath;
		}
	}

	@Override
	public void handleOutOfMemoryError(OutOfMemoryError oome) {
		super.handleOutOfMemoryError(oome);
		logTool.logItem(MTELREPORT_CAT_APPCRASH,"OutOfMemoryError");
	}	
	
	public MiscTaker getMiscTaker(){
		return takerMisc;
	}
	
	public ShowGroupTaker2 getShowGroupTaker(){
		return takerShowGroup;
	}
	
	/**
	 * Returns the same instance as getShowGroupTaker.
	 */
	public ShowGroupTaker2 getShowGroupTakerToday(){
		return takerShowGroup;
	}
	
	public ShowPriceTaker getTicketPriceTaker(){
		return takerShowPrice;
	}
	
	public _InterfaceShowTaker getShowTaker(){
		return takerShow;
	}
	
	/**
	 * Both lookups go through the static ShowTaker set up in the constructor.
	 */
	public ShowTaker getShowTakerByShowGroupId(String strShowGroupId){
		return ShowTaker.getInstanceByShowGroup(strShowGroupId);
	}
	
	public ShowTaker getShowTakerByVenueId(String strVenueId){
		return ShowTaker.getInstanceByVenue(strVenueId);
	}
	
	public CLTransactionUtil getCurrentTransaction(){
		return currentTran;
	}
	
	/**
	 * Safe to call with no transaction; always leaves currentTran null.
	 */
	public void logoutCurrentTransaction(){
		if(currentTran != null){
			currentTran.logout();
		}
		currentTran = null;
	}
	
	/**
	 * Replaces the transaction with the one logoutAndLoginAgain returns; it dereferences
	 * currentTran, so a transaction must already exist.
	 */
	public void recreateTransaction() throws ExcryptException, CLAPIException{
		currentTran = currentTran.logoutAndLoginAgain();
	}
	
	/**
	 * Any open transaction is logged out before the member login, so only one session is held; the
	 * device id goes with every login.
	 */
	public CLTransactionUtil createUserTransaction(String strUsername,String strPassword) throws ExcryptException, CLAPIException{
		if(currentTran != null){
			currentTran.logout();
		}
		currentTran = clTool.startMemberTransaction(getDeviceId(),strUsername, strPassword);
		return currentTran;
	}
	
	/**
	 * Same as createUserTransaction but starts an anonymous session from an auth code.
	 */
	public CLTransactionUtil createAnonymousTransaction(String strAuthCode) throws ExcryptException, CLAPIException{
		if(currentTran != null){
			currentTran.logout();
		}
		currentTran = clTool.startAnonymousTransaction(getDeviceId(), strAuthCode);
		return currentTran;
	}
	
	/**
	 * Runs on the download pool: fetches the image into the file cache, decodes it with the given
	 * ImageUtil and reports to the callback.
	 */
	protected class CachedImageDownloader implements Runnable,Serializable{
		String strUrl;
		BasicCallBack<Drawable> callBack;
		CacheUtil fileCache;
		ImageUtil imageUtil;
		protected CachedImageDownloader(String strUrl,BasicCallBack<Drawable> callBack,CacheUtil fileCache,ImageUtil imageUtil) {
			super();
			this.strUrl = strUrl;
			this.callBack = callBack;
			this.fileCache = fileCache;
			this.imageUtil = imageUtil;
		}
		@Override
		public void run() {
			Drawable dr = null;
			try {
				// Any exception here ends the task with onFail carrying that exception.
				dr = fileCache.downloadImage(strUrl,imageUtil);
			} catch (Exception e) {
				if(ISDEBUG){
					Log.e(getClass().getName(), Thread.currentThread().getStackTrace()[2].getMethodName()+": Failed on create image on CachedImageDownloader",e);
				}
				callBack.onFail(e);
				return;
			} catch(OutOfMemoryError oome){
				// An OutOfMemoryError is reported and dr stays null, so the task falls through to
				// the onFail below.
				handleOutOfMemoryError(oome);
			}
			if(dr != null){
				// An exception thrown by the callback's own recivedData is only logged, and onFail
				// is not called for it.
				try {
					callBack.recivedData(dr);
				} catch (Exception e) {
					if(ISDEBUG){
						Log.e(getClass().getName(), Thread.currentThread().getStackTrace()[2].getMethodName()+": Failed on calling recivedData on CachedImageDownloader",e);
					}
				}
			} else {
				callBack.onFail(new IOException("Fail on open image file"));
			}
		}		
	}
	
	/**
	 * For "zh_TW" or "zh_CN" the formatter gets fixed weekday names; any other language uses the
	 * default symbols of the device locale. A null lang throws NullPointerException.
	 */
	public SimpleDateFormat getSimpleDateFormatLocale(String lang,String strDateFormat){
		SimpleDateFormat shortDateWWeekdaySDF;
		if(lang.equals("zh_TW")||lang.equals("zh_CN")){
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.TRADITIONAL_CHINESE){
				@Override
				public String[] getShortWeekdays() {
					// Nine entries are given, which covers the Calendar weekday indexes 1 to 7
					// used by the formatter.
					return new String[]{"\u516d",
							"\u65e5",
							"\u4e00",
							"\u4e8c",
							"\u4e09",
							"\u56db",
							"\u4e94",
							"\u516d",
							"\u65e5"};
				}
				@Override
				public String[] getWeekdays() {
					return new String[]{"\u516d",
							"\u65e5",
							"\u4e00",
							"\u4e8c",
							"\u4e09",
							"\u56db",
							"\u4e94",
							"\u516d",
							"\u65e5"};
				}	
			};
			// The same array is supplied through both the overridden getters and the setters, so
			// the formatter gets it whichever path it reads.
			dfs.setShortWeekdays(new String[]{"\u516d",
					"\u65e5",
					"\u4e00",
					"\u4e8c",
					"\u4e09",
					"\u56db",
					"\u4e94",
					"\u516d",
					"\u65e5"});
			dfs.setWeekdays(new String[]{"\u516d",
					"\u65e5",
					"\u4e00",
					"\u4e8c",
					"\u4e09",
					"\u56db",
					"\u4e94",
					"\u516d",
					"\u65e5"});
			shortDateWWeekdaySDF = new SimpleDateFormat(strDateFormat,dfs);			
		} else {
			shortDateWWeekdaySDF = new SimpleDateFormat(strDateFormat);
		}
		return shortDateWWeekdaySDF;
	}
	
	/**
	 * Same as getSimpleDateFormatLocale, but with longer weekday strings.
	 */
	public SimpleDateFormat getSimpleDateFormatLocale2(String lang,String strDateFormat){
		SimpleDateFormat shortDateWWeekdaySDF;
		if(lang.equals("zh_TW")||lang.equals("zh_CN")){
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.TRADITIONAL_CHINESE){
				@Override
				public String[] getShortWeekdays() {
					return new String[]{"\u661f\u671f\u516d",
							"\u661f\u671f\u65e5",
							"\u661f\u671f\u4e00",
							"\u661f\u671f\u4e8c",
							"\u661f\u671f\u4e09",
							"\u661f\u671f\u56db",
							"\u661f\u671f\u4e94",
							"\u661f\u671f\u516d",
							"\u661f\u671f\u65e5"};
				}
				@Override
				public String[] getWeekdays() {
					return new String[]{"\u661f\u671f\u516d",
							"\u661f\u671f\u65e5",
							"\u661f\u671f\u4e00",
							"\u661f\u671f\u4e8c",
							"\u661f\u671f\u4e09",
							"\u661f\u671f\u56db",
							"\u661f\u671f\u4e94",
							"\u661f\u671f\u516d",
							"\u661f\u671f\u65e5"};
				}	
			};
			dfs.setShortWeekdays(new String[]{"\u661f\u671f\u516d",
					"\u661f\u671f\u65e5",
					"\u661f\u671f\u4e00",
					"\u661f\u671f\u4e8c",
					"\u661f\u671f\u4e09",
					"\u661f\u671f\u56db",
					"\u661f\u671f\u4e94",
					"\u661f\u671f\u516d",
					"\u661f\u671f\u65e5"});
			dfs.setWeekdays(new String[]{"\u661f\u671f\u516d",
					"\u661f\u671f\u65e5",
					"\u661f\u671f\u4e00",
					"\u661f\u671f\u4e8c",
					"\u661f\u671f\u4e09",
					"\u661f\u671f\u56db",
					"\u661f\u671f\u4e94",
					"\u661f\u671f\u516d",
					"\u661f\u671f\u65e5"});
			shortDateWWeekdaySDF = new SimpleDateFormat(strDateFormat,dfs);			
		} else {
			shortDateWWeekdaySDF = new SimpleDateFormat(strDateFormat);
		}
		return shortDateWWeekdaySDF;
	}

	public ADSourceTaker getADSourceTaker(){
		return takerADSource;
	}
	
	public ADSourceTaker2 getADSourceTaker2(){
		return takerADSource2;
	}

	public ADTaker getADTaker(){
		return takerAD;
	}	
	
	/**
	 * Sends a one-item report of the ticket count on a new thread, so the caller never waits on
	 * the network; any failure is only logged in debug builds.
	 */
	public void submitTransactionLog(final int intNumOfTicket){
		try {
			Thread t = new Thread(){
				@Override
				public void run(){
					try {
						// The report key's string bytes are used as the AES key, so the key
						// string's length decides the key size.
						String strEncKey = MTELREPORT_ENC_KEY;
						AesEcbEncrypt enc = new AesEcbEncrypt();
						enc.setKey(strEncKey.getBytes());

						// The timestamp is formatted with the device's default time zone.
						String strParam = "cat1="+URLEncoder.encode(MTELREPORT_CAT_TRANSATION)+"&item1="+URLEncoder.encode(intNumOfTicket+"")
										+"&period1="+new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
						StringBuffer strUrl = new StringBuffer();
						strUrl.append(HTTPAPI_MTELREPORT_TRANSACTION);
						strUrl.append("?appid="+URLEncoder.encode(MTELREPORT_APPID));
						// The whole payload, including the common parameters, is encrypted and
						// then URL-encoded; getCommonParameter here also uses up any stored last
						// error.
						strUrl.append("&encryptedlog="+URLEncoder.encode(enc.encrypt("items=1&"+strParam+"&"+getCommonParameter())));
						if(ISDEBUG){
							Log.d(getClass().getName(),"submitTransationLog url: "+strUrl.toString());
						}
						// The server reply is only logged in debug builds and never checked.
						String strResult = NetUtil.getResult(strUrl.toString(),10000);
						if(ISDEBUG){
							Log.d(getClass().getName(),"submitTransationLog result: "+strResult);
						}
					} catch(Exception ex){
						if(ISDEBUG){
							Log.d(getClass().getName(),"submitTransationLog error in thread: "+ex);
						}
					}
				}
			};
			t.start();
		} catch(Exception ex){
			if(ISDEBUG){
				Log.d(getClass().getName(),"submitTransationLog error: "+ex);
			}
		}
	}
	
}
