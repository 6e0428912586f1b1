/*
 * Buffers log entries as one URL query string in SharedPreferences, keyed by a running index, and
 * uploads them AES-encrypted to an API. Each logItem call appends on a new thread under a lock on
 * the preferences object, then starts an upload once the buffer passes its item or size limit.
 * submitLog holds the same lock for the whole network call, so appends wait until it ends. The
 * buffer is cleared only after a successful upload, or after a failed one once it exceeds the
 * hard-drop size. intSize and intParams cache the last length and count for the getters, which
 * read them without the lock.
 */
package com.evnevo.AndroidApp.Logging;

import android.content.SharedPreferences;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.encrypt.AesEcbEncrypt;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class LogTool {
	
	public static final boolean ISDEBUG = false;
	public static final String TAG = "LogTool";
	
	public static final String PREF_PARAM = "logtool_param";
	public static final String PREF_PARAMINDEX = "logtool_paramindex";
	
	public static final int BUFFERSIZELIMIT = 16*1024;
	public static final int BUFFERITEMLIMIT = 25;
	/** 無法判斷為什麼上傳失敗，為避免array溢位，無條件捨棄Log資料的資料量 */
	public static final int BUFFERSIZELIMIT_HARDDROP = 64*1024;
	
	protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	protected _AbstractResourceTaker rt = null;
	protected SharedPreferences sharePref = null;
	
	protected String strAPI = null;
	protected String strAppId = null;
	protected String strEncKey = null;
	/**
	 * Set during an upload so that further size-triggered uploads are skipped.
	 */
	protected boolean bnSubmitting = false;
	
	protected int intSize = 0;
	protected int intParams = 0;
	
	public LogTool(_AbstractResourceTaker rt, SharedPreferences sharePref, String strAPI, String strAppId, String strEncKey) {
		this.rt = rt;
		this.sharePref = sharePref;
		this.strAPI = strAPI;
		this.strAppId = strAppId;
		this.strEncKey = strEncKey;
	}
	
	public void logItem(String strCatId, String strItem) {
		logItem(strCatId, strItem, new Date());
	}
	
	public void logItem(final String strCatId, final String strItem, final Date dtPeriod) {
		new Thread() {
			@Override
			public void run() {
				String strParam;
				int intParams;
				int intSize;
				synchronized(sharePref) {
					strParam = sharePref.getString(PREF_PARAM, "");
					// The stored index is the count of buffered entries; the new entry takes the
					// next number.
					intParams = sharePref.getInt(PREF_PARAMINDEX, 0) + 1;
					
					if ( intParams > 1 ) {
						strParam += '&'; 
					}
					// Entries use numbered keys, so the third entry adds cat3, item3 and period3,
					// the period formatted with sdf.
					strParam += "cat"+intParams+"="+URLEncoder.encode(strCatId) + "&"
								+ "item"+intParams+"="+URLEncoder.encode(strItem) + "&"
								+ "period"+intParams+"="+sdf.format(dtPeriod);
					
					intSize = strParam.length();

					SharedPreferences.Editor e = sharePref.edit();
					e.putString(PREF_PARAM, strParam);
					e.putInt(PREF_PARAMINDEX, intParams);
					e.commit();
				}

				LogTool.this.intSize = intSize;
				LogTool.this.intParams = intParams;
				
				// An upload starts at the 26th buffered entry or once the buffer is longer than
				// 16384 characters.
				if ( ! bnSubmitting && (intParams > BUFFERITEMLIMIT || intSize > BUFFERSIZELIMIT) ) {
					Thread t = new Thread() {
						@Override
						public void run() {
							submitLog();
						}
					};
					t.start();
				}
			}
		}.start();
		
	}
	
	public int getCurrentQueueItemCount() {
		return intParams;
	}
	
	public int getCurrentQueueItemSize() {
		return intSize;
	}
	
	public int getMaxItemCount() {
		return BUFFERITEMLIMIT;
	}
	
	public int getMaxItemSize() {
		return BUFFERSIZELIMIT;
	}
	
	/**
	 * 提交log
	 */
	public void submitLog() {
		if ( ! bnSubmitting ) {
			synchronized(sharePref) {
				String strParam;
				int intParams,intBufferSize = 0;
				try {
					// The flag is cleared in finally, so a failure never blocks later uploads.
					bnSubmitting = true;
					strParam = sharePref.getString(PREF_PARAM, "");
					intParams = sharePref.getInt(PREF_PARAMINDEX, 0);
					intBufferSize = strParam.length();
					
					// With no buffered entries nothing is sent.
					if ( intParams > 0 ) {
						AesEcbEncrypt enc = new AesEcbEncrypt();
						enc.setKey(strEncKey.getBytes());
						
						StringBuffer strUrl = new StringBuffer(strAPI);
						strUrl.append(startParameter(strAPI));
						strUrl.append("appid=" + URLEncoder.encode(strAppId));
						// The encrypted payload starts with the item count and ends with the
						// resource taker's common parameters.
						strUrl.append("&encryptedlog=" + URLEncoder.encode(
								enc.encrypt("items="+intParams+"&"+strParam+"&"+rt.getCommonParameter())));
						
						NetUtil.getResult(strUrl.toString(), 10000);
						
						// Only reached when getResult returns without throwing, so failed uploads
						// keep their entries.
						SharedPreferences.Editor e = sharePref.edit();
						e.putString(PREF_PARAM, "");
						e.putInt(PREF_PARAMINDEX, 0);
						e.commit();
						
						this.intParams = 0;
						intSize = 0;
					}
				
				} catch (IllegalStateException e) {
					// Entries stay buffered for a retry unless the buffer is longer than 65536
					// characters; then they are dropped.
					if ( intBufferSize > BUFFERSIZELIMIT_HARDDROP ) {
						SharedPreferences.Editor e_ = sharePref.edit();
						e_.putString(PREF_PARAM, "");
						e_.putInt(PREF_PARAMINDEX, 0);
						e_.commit();
					}
				} catch (ClientProtocolException e) {
					if ( intBufferSize > BUFFERSIZELIMIT_HARDDROP ) {
						SharedPreferences.Editor e_ = sharePref.edit();
						e_.putString(PREF_PARAM, "");
						e_.putInt(PREF_PARAMINDEX, 0);
						e_.commit();
					}
				} catch (IOException e) {
					if ( intBufferSize > BUFFERSIZELIMIT_HARDDROP ) {
						SharedPreferences.Editor e_ = sharePref.edit();
						e_.putString(PREF_PARAM, "");
						e_.putInt(PREF_PARAMINDEX, 0);
						e_.commit();
					}
				} catch (ExcryptException e) {
					if ( intBufferSize > BUFFERSIZELIMIT_HARDDROP ) {
						SharedPreferences.Editor e_ = sharePref.edit();
						e_.putString(PREF_PARAM, "");
						e_.putInt(PREF_PARAMINDEX, 0);
						e_.commit();
					}
				} finally {
					bnSubmitting = false;
				}
			}
		}		
	}

	protected String startParameter(String url) {
		// Returns "&" when the URL already holds a query, e.g. "api?v=1", and "?" otherwise.
		if ( url.indexOf("?") > 0 ) return "&";
		else return "?";
	}
}
