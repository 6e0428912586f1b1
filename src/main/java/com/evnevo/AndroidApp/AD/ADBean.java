/*
 * Holds one advert built from an XML sub-item: its id, banner file, caption, target URL, open
 * mode, timing and exposure-log URL. The banner drawable is fetched once through the shared
 * resource taker and cached in dwBanner. freeMemory drops the cache, so the next downloadBanner
 * call fetches the banner again. logFig sends the exposure URL on its own thread and ignores any
 * failure.
 */
package com.evnevo.AndroidApp.AD;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractDataSet;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;

/**
 * <p><b>功能：</b>廣告資料格式</p>
 */
public class ADBean extends _AbstractDataSet implements Serializable {
	/** 開啟網址時使用瀏覽器 */
	public static final String URLMODE_BROWSER = "BROWSER";
	/** 開創網址時使用webview */
	public static final String URLMODE_WEBVIEW = "WEBVIEW";
	
	/** 廣告id */
	public String strId;
	/** 廣告banner檔 */
	public String strBanner;
	/** 廣告下方說明文字 */
	public String strTitle;
	/** 點擊時開啟的網址 */
	public String strUrl;
	/** 點擊時網址的開啟模式 */
	public String strUrlMode;
	/** 廣告有效否 */
	public boolean bnActive = true;
	/** 要不要在幾秒後自動換下一個廣告 */
	public int intTiming = 15000;
	/** 廣告曝光記錄用網址 */
	public String strLogUrl;
	
	/**
	 * Transient, so a deserialized bean starts with no banner and downloadBanner fetches it again.
	 */
	protected transient Drawable dwBanner;
	
	/** Constructor
	 * @param item 廣告內容資料
	 */
	public ADBean(_AbstractSubData item) {
		strId = item.getTagText("id");
		strBanner = item.getTagText("banner");
		strTitle = item.getTagText("title");
		strUrl = item.getTagText("url");
		// The timing tag is multiplied by 1000, so a tag value of 20 gives 20000.
		intTiming = parseInt(item.getTagText("timing"), 15) * 1000;
		strUrlMode = item.getTagText("urlmode");
		// A missing urlmode tag falls back to opening the URL in the browser.
		if ( strUrlMode == null ) strUrlMode = URLMODE_BROWSER;
		// Without a logfig tag strLogUrl stays null and logFig does nothing.
		if ( item.getTagText("logfig") != null ) {
			strLogUrl = item.getTagText("logfig");
		}
	}
	
	@Override
	public void freeMemory() {
		freeDrawableMemory(dwBanner);
		dwBanner = null;
		System.gc();
	}
	
	/**
	 * 執行廣告曝光記錄用網址
	 */
	public void logFig() {
		if ( strLogUrl != null ) {
			new Thread() {
				@Override
				public void run() {
					try {
						NetUtil.getResult(strLogUrl, 1000);
					} catch (Exception e) {
						//ignore
					}
				}
			}.start();
		}
	}
	
	/**
	 * 下載廣告圖檔
	 * @param rt 共用資材下載工具
	 * @param callBack 下載完成回傳資料處理用
	 * @return 有沒有下載訊息加入下載佇列之用
	 */
	public boolean downloadBanner(final _AbstractResourceTaker rt, final BasicCallBack<Drawable> callBack) {
		// A cached BitmapDrawable whose bitmap is null or recycled is treated as absent, so a
		// freed image is downloaded again rather than drawn.
		Drawable dw = dwBanner;
		//確認記憶體有沒有被回收過
		if ( dw != null && dw instanceof BitmapDrawable 
				&& ( ((BitmapDrawable) dw).getBitmap() == null 
				|| ((BitmapDrawable) dw).getBitmap().isRecycled() ) ) {
			dw = null;
		}
		if ( dw != null ) {
			//已經有圖檔時直接回傳
			callBack.recivedData(dw);
			// false means the callback was already answered from the cache and nothing was queued.
			return false;
		} else {
			return rt.queueDownloadImage(strBanner, new BasicCallBack<Drawable>() {
				@Override
				public void recivedData(Drawable obj) {
					// Caches the downloaded image before handing it on, so later calls answer from
					// the cache.
					dwBanner = obj;
					callBack.recivedData(obj);
				}
				@Override
				public void onFail(Exception e) {
					callBack.onFail(e);
				}
			});
		}
	}
	
}
