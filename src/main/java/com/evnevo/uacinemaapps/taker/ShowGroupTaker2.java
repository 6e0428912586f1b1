/*
 * Keeps a ShowGroupList fetched through CLAPIUtil's cached show group calls, in memory and on disk
 * under the fixed prefix CLAPI_SHOWGROUP2 with _DATA, _LASTMOD and _ETAG entries. A disk copy is
 * returned only while its window start is at most MAXCACHEDAYS old. loadingData either refreshes
 * an existing list or fetches a new one. It then sorts the list by descending numeric id and saves
 * it with the call time. Data expires after one hour.
 */
package com.evnevo.uacinemaapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class ShowGroupTaker2 extends _AbstractTaker<ShowGroupList> {

    protected CLAPIUtil clTool;

    protected File fleSDPath;

    protected File fleCachePath;

    protected SerializableObjectTools objTools;

    /**
     * Time of the last completed loadingData here; it seeds dtLastCallDate on the next call.
     */
    protected Date dtCalled = null;

    protected boolean bnOfflineMode = false;

    /**
     * Days a stored window start stays usable: on the 10th the cutoff is the 8th, so a start on
     * the 7th makes getCacheObject return null.
     */
    protected final static int MAXCACHEDAYS = 2;

    public ShowGroupTaker2(_AbstractResourceTaker rt, CLAPIUtil clTool, String strCachePath) {
        super(rt);
        this.clTool = clTool;
        this.fleSDPath = rt.getDataDir(strCachePath);
        this.fleCachePath = new File(fleSDPath.getAbsolutePath()
                + (strCachePath.startsWith("/") ? "" : "/") + strCachePath);
        if (ISDEBUG) Log.d(this.getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile());
        if (!fleCachePath.exists()) fleCachePath.mkdirs();
        objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
    }

    @Override
    protected String getDataKeyPrefix() {
        return "CLAPI_SHOWGROUP2";
    }

    /**
     * Enabling needs a list in memory or an unexpired one on disk and returns false otherwise, or
     * on an exception; disabling always succeeds.
     */
    public boolean setOfflineMode(boolean bnOfflineMode) {
        boolean bnResult = false;
        if (bnOfflineMode) {
            try {
                if (this.getCurrentData() == null && this.getCacheObject() == null) return bnResult;
            } catch (Exception e) {
                return bnResult;
            }
        }
        this.bnOfflineMode = bnOfflineMode;
        bnResult = true;
        return bnResult;
    }

    public boolean getOfflineMode() {
        return this.bnOfflineMode;
    }

    public Date getCacheDate() throws ClassNotFoundException {
        return (Date) objTools.getObjectQuiet(this.getDataKeyPrefix() + "_LASTMOD");
    }

    public Date getCacheStartDate() throws ClassNotFoundException {
        return (Date) objTools.getObjectQuiet(this.getDataKeyPrefix() + "_ETAG");
    }

    public ShowGroupList getCacheObject() throws ClassNotFoundException {
        GregorianCalendar dtTargetDate = new GregorianCalendar();
        dtTargetDate.add(Calendar.DATE, MAXCACHEDAYS * (-1));
        Date dtCacheStartDate = this.getCacheStartDate();
        return !(dtCacheStartDate == null || dtCacheStartDate.before(dtTargetDate.getTime()))
                ? (ShowGroupList) objTools.getObjectQuiet(getDataKeyPrefix()
                        + "_DATA")
                : null;
    }

    public void setCacheObject(ShowGroupList miscBean, Date dtCallTime, Date dtCacheStartDate)
            throws ClassCastException, IOException {
        // Both dates are written before the list, so a throw part way leaves the older list on
        // disk.
        objTools.saveObject(dtCallTime, getDataKeyPrefix() + "_LASTMOD");
        objTools.saveObject(dtCacheStartDate, getDataKeyPrefix() + "_ETAG");
        objTools.saveObject(miscBean, getDataKeyPrefix() + "_DATA");
    }

    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        Calendar gcLastModitifyLimited = Calendar.getInstance();
        gcLastModitifyLimited.add(Calendar.HOUR, -1);// 設定資料有效時間
        return gcDataCreationTime.before(gcLastModitifyLimited);
    }

    @Override
    protected ShowGroupList loadingData() throws Exception {

        // 送出 API 開始日時間
        Date dtCallStartDate = null;
        // Null on the first call in this instance unless the disk cache supplies a date below.
        Date dtLastCallDate = dtCalled;
        ShowGroupList result = this.getCurrentData();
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

        Date dtNow;
        // 有資料及快取時間時只更新，否則重新抓取
        if (result != null && dtLastCallDate != null && dtCallStartDate != null) {
            dtNow = new Date();
            result = clTool.getCachedShowGroupList(result);
        } else {
            dtNow = new Date();
            dtCallStartDate = dtNow; // 新的紀錄開始日
            // A fresh list is fetched and then passed straight into the refreshing call.
            result = clTool.getCachedShowGroupList();
            result = clTool.getCachedShowGroupList(result);
        }

        System.gc();
        // Sorted before saving, so memory and disk share the same order.
        Collections.sort(result, new showGoroupComparator());
        setCacheObject(result, dtNow, dtCallStartDate);
        dtCalled = dtNow;
        return result;
    }

    /**
     * Orders by strId read as an integer, largest first: "12" against "7" returns -1, placing "12"
     * ahead. An id that is null or not a number makes parseInt throw NumberFormatException, which
     * stops the sort.
     */
    public static class showGoroupComparator implements Comparator<ShowGroupBean> {

        @Override
        public int compare(ShowGroupBean sgb1, ShowGroupBean sgb2) {
            String strid1 = sgb1.strId;
            String strid2 = sgb2.strId;
            int intid1 = Integer.parseInt(strid1);
            int intid2 = Integer.parseInt(strid2);
            return intid1 > intid2 ? -1 : intid1 < intid2 ? 1 : 0;
        }

    }

}
