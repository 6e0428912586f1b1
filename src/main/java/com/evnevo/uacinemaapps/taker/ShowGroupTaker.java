/*
 * Loads the show groups from now to intShowDays days ahead through CLAPIUtil.getShowGroupList,
 * keeping the list in memory and on disk. The disk cache has three entries under a prefix that
 * includes intShowDays: _DATA holds the list, _LASTMOD the call time and _ETAG the start of the
 * requested window. getCacheObject returns the list only while that start lies within intCacheDate
 * days, and setOfflineMode relies on it to decide whether offline mode may be enabled. Each
 * loadingData call requests the whole window again and rewrites all three entries.
 */
package com.evnevo.uacinemaapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ShowGroupTaker extends _AbstractTaker<List<ShowGroupBean>> {

    protected CLAPIUtil          clTool;

    protected File               fleSDPath;

    protected File               fleCachePath;

    /**
     * Also part of the key prefix, e.g. 6 gives "CLAPI_SHOW6", so takers for different spans keep
     * separate caches.
     */
    protected int                intShowDays      = 6;

    protected SerializableObjectTools objTools;

    /**
     * Oldest allowed age, in days, of the stored window start for getCacheObject to return data.
     */
    protected int                intCacheDate      = 7;

    /**
     * Time of the last completed loadingData in this instance; it is not stored on disk.
     */
    protected Date               dtCalled          = null;
    
    protected boolean            bnOfflineMode = false;

    public ShowGroupTaker(_AbstractResourceTaker rt, CLAPIUtil clTool,
            String strCachePath, int intShowDays, int intCacheDate) {
        super(rt);
        this.clTool = clTool;
        this.intShowDays = intShowDays;
        this.intCacheDate = intCacheDate;
        this.fleSDPath = rt.getDataDir(strCachePath);
        // A slash is inserted only when strCachePath has no leading one.
        this.fleCachePath =
                new File(fleSDPath.getAbsolutePath()
                        + (strCachePath.startsWith("/") ? "" : "/")
                        + strCachePath);
        if (ISDEBUG)
            Log.d(this.getClass().getName(),
                    "fleCachePath: " + fleCachePath.getAbsoluteFile());
        if (!fleCachePath.exists()) fleCachePath.mkdirs();
        objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath()
                + "/", ".obj");
    }

    @Override
    protected String getDataKeyPrefix() {
        return "CLAPI_SHOW" + intShowDays;
    }

    /**
     * Enabling returns false, leaving the flag as it was, when neither memory nor an unexpired
     * disk cache holds a list or the check throws; disabling always returns true.
     */
    public boolean setOfflineMode(boolean bnOfflineMode){
        boolean bnResult = false;
        if (bnOfflineMode) {
            try{
            if ( this.getCurrentData() == null 
                    && this.getCacheObject() == null ) return bnResult;
            } catch (Exception e){
                return bnResult;
            }
        }
        this.bnOfflineMode = bnOfflineMode;
        bnResult = true;
        return bnResult;
    }
    
    public boolean getOfflineMode(){
        return this.bnOfflineMode;
    }
    
    public Date getCacheDate()
            throws ClassNotFoundException {
        return (Date) objTools.getObjectQuiet(getDataKeyPrefix()
                + "_LASTMOD");
    }

    public Date getCacheStartDate()
            throws ClassNotFoundException {
        return (Date) objTools.getObjectQuiet(getDataKeyPrefix()
                + "_ETAG");
    }
    
    @SuppressWarnings("unchecked")
    public List<ShowGroupBean> getCacheObject()
            throws ClassNotFoundException {
        // Example: intCacheDate 7 on the 10th puts the cutoff on the 3rd, so a stored start on the
        // 2nd yields null and one on the 5th reads the list. No stored start also yields null,
        // without reading _DATA.
        GregorianCalendar dtTargetDate = new GregorianCalendar();
        dtTargetDate.add(Calendar.DATE, intCacheDate * (-1));
        Date dtCacheStartDate = this.getCacheStartDate();
        return !(dtCacheStartDate == null || dtCacheStartDate.before(dtTargetDate.getTime())) ? 
                (List<ShowGroupBean>) objTools.getObjectQuiet(getDataKeyPrefix()
                + "_DATA")
                : null;
    }

    public void setCacheObject(List<ShowGroupBean> miscBean, Date dtCallTime, Date dtCacheStartDate)
            throws ClassCastException, IOException {
        // Dates are written before the list; if a save throws, later entries keep their old
        // values.
        objTools.saveObject(dtCallTime, getDataKeyPrefix() + "_LASTMOD");
        objTools.saveObject(dtCacheStartDate, getDataKeyPrefix() + "_ETAG");
        objTools.saveObject(miscBean, getDataKeyPrefix() + "_DATA");
    }

    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        Calendar gcLastModitifyLimited = Calendar.getInstance();
        // Fetched lists count as expired after one hour.
        gcLastModitifyLimited.add(Calendar.HOUR, -1);// 設定資料有效時間
        return gcDataCreationTime.before(gcLastModitifyLimited);
    }

    @Override
    protected List<ShowGroupBean> loadingData() throws Exception {

        GregorianCalendar dtTargetDate = new GregorianCalendar();
        // The window end keeps the current time of day, e.g. six days ahead of this moment.
        dtTargetDate.add(Calendar.DATE, intShowDays);
        // 送出 API 開始日時間
        Date dtCallStartDate = null;
        Date dtLastCallDate = dtCalled;
        List<ShowGroupBean> result = this.getCurrentData();
        // 如果正在使用中的資料不存在，先去抓本地端的快取資料
        if (result == null) {
            result = this.getCacheObject();
            // 如果本地端有資料，就抓出 Last-Modify
            if (result != null) {
                // 送出 API 開始日時間
                dtCallStartDate = this.getCacheStartDate();
                // Last-Modify 為先前 API 呼叫日
                dtLastCallDate = this.getCacheDate();
            }
        }

        Date dtNow = new Date();
        dtCallStartDate = dtNow; //新的紀錄開始日
        // The first four arguments are null, and the range runs from the moment of the call to
        // dtTargetDate.
        result =
                clTool.getShowGroupList(
                        null,
                        null,
                        null,
                        null,
                        new Date(),
                        dtTargetDate.getTime());

        System.gc();

        setCacheObject(result, dtNow, dtCallStartDate);
        // Set only after the save succeeds, so a failed save leaves dtCalled unchanged.
        dtCalled = dtNow;
        return result;
    }

}
