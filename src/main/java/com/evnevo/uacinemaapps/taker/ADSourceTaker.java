/*
 * Fetches which ad source to use, and its parameter, from an XML HTTP API by overriding the hooks
 * of _AbstractHTTPTaker. dataProcess reads itemsInfo.adkey and itemsInfo.adparam into a map under
 * ADSOURCE and ADPARAM. Stored data is keyed by app id and language. It counts as expired after
 * two hours, or once the language changes, which isExpired tracks in strCurLang.
 */
package com.evnevo.uacinemaapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractHTTPTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.XML.QuickReaderJDOM;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ADSourceTaker  extends _AbstractHTTPTaker<Map<String, String>> {

    /* 指定 API 的網址 */
    protected String             strAPI           = null;
    
    protected String             strAppId         = null;
    
    /**
     * Language seen at the last isExpired call, first taken from rt at construction.
     */
    protected String  strCurLang  = "";
    
    /**
     * Last adkey parsed; written only by dataProcess.
     */
    protected String  strCurSource  = "";
    
    _AbstractResourceTaker rt;
    public ADSourceTaker(_AbstractResourceTaker rt, String strAPI, String strAppId) {
        super(rt);
        this.strAPI = strAPI;
        this.strAppId = strAppId;
        this.rt = rt;
        strCurLang = rt.getCurrentLang();
    }

    @Override
    protected String getDataKeyPrefix() {
        // The language is part of the key, e.g. app id "A1" and language "en" give
        // "ADSOURCEAPI-A1-en", so each language is stored apart.
        return "ADSOURCEAPI-" + this.strAppId + "-" + rt.getCurrentLang();
    }

    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        Calendar gcLastModitifyLimited = Calendar.getInstance();
        // Data created more than two hours before now falls before this cutoff.
        gcLastModitifyLimited.add(Calendar.HOUR, -2);// 設定資料有效時間
        Boolean bnLangExpired = false; 
        // Updating strCurLang here reports a language switch as expired once; later calls in the
        // same language depend on age alone.
        if (!strCurLang.equals(rt.getCurrentLang())){
            bnLangExpired = true;
            strCurLang = rt.getCurrentLang();
        }
        return gcDataCreationTime.before(gcLastModitifyLimited) || bnLangExpired;
    }

    @Override
    protected String getHTTPUrl() {
        // The query starts with appid, then rt's common parameter string is appended after "&" as
        // returned.
        String strUrl = strAPI + "?appid=" + this.strAppId + "&" + rt.getCommonParameter() ;
        if (ISDEBUG) Log.d(this.getClass().getName() ,"ADSource URL: " + strUrl);
        return strUrl;
    }

    @Override
    protected Map<String, String> dataProcess(String strData) throws Exception {
        Map<String, String> mpReturn = new HashMap<String, String>();
        try{
            QuickReaderJDOM qr = new QuickReaderJDOM(strData);
            if (qr != null){
                // A missing tag leaves its key out of the map, so callers may get null for
                // ADSOURCE or ADPARAM.
                if(qr.getTagText("itemsInfo.adkey") !=null){
                    mpReturn.put("ADSOURCE", qr.getTagText("itemsInfo.adkey"));
                    strCurSource = qr.getTagText("itemsInfo.adkey");
                }
                if (qr.getTagText("itemsInfo.adparam") !=null){
                    mpReturn.put("ADPARAM", qr.getTagText("itemsInfo.adparam"));
                }
            }
        }catch (Exception ex){
            if (ISDEBUG) Log.d(this.getClass().getName() ,"ADSource Fail: " + ex.toString());
            // Any exception while parsing sets the fixed fallback key MTELAD, with the app id as
            // parameter, replacing both entries, so parse failures never leave this method.
            mpReturn.put("ADSOURCE", "MTELAD");
            mpReturn.put("ADPARAM", this.strAppId);
        }
        if (ISDEBUG) Log.d(this.getClass().getName() ,"ADSource got Key: " + mpReturn.get("ADSOURCE"));
        if (ISDEBUG) Log.d(this.getClass().getName() ,"ADSource got Param: " + mpReturn.get("ADPARAM"));
        return mpReturn;
    }
}
