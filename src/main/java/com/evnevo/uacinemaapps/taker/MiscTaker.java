/*
 * Keeps one MiscellaneousBean fetched through CLAPIUtil, mirrored on disk by
 * SerializableObjectTools under the key CLAPI_MISC_DATA in a cache folder of rt's data directory.
 * On construction, if no cache file exists, one is seeded by copying a same-named file from the
 * assets folder basecache. Each loadingData call starts from the bean in memory, else the one on
 * disk, hands it to getMiscellaneous and writes the result back. Data expires after 12 hours, and
 * offline mode can be switched on only while some data exists.
 */
package com.evnevo.uacinemaapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import jodd.util.Util;

public class MiscTaker extends _AbstractTaker<MiscellaneousBean> {

    protected CLAPIUtil         clTool;

    protected File              fleSDPath;

    protected File              fleCachePath;

    protected SerializableObjectTools objTools;

    protected boolean           bnOfflineMode    = false;

    public MiscTaker(_AbstractResourceTaker rt, CLAPIUtil clTool, String strCachePath) {
        super(rt);
        this.clTool = clTool;
        this.fleSDPath = rt.getDataDir(strCachePath);
        // A slash is added only when strCachePath lacks a leading one, so "cache" and "/cache"
        // give the same folder.
        this.fleCachePath =
                new File(fleSDPath.getAbsolutePath()
                        + (strCachePath.startsWith("/") ? "" : "/")
                        + strCachePath);
        if (ISDEBUG)
            Log.d(this.getClass().getName(),
                    "fleCachePath: " + fleCachePath.getAbsoluteFile());
        // The folder must exist before objTools or the asset copy write files into it.
        if (!fleCachePath.exists()) fleCachePath.mkdirs();
        objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");

        // Try to loading preloaded cache
        String strAssumeFileName = getDataKeyPrefix() + "_DATA" + objTools.getExt();
        // Named as objTools names the key CLAPI_MISC_DATA, so a copied asset is what
        // getCacheObject later reads.
        File fleCurrentData = new File(fleCachePath.getAbsolutePath() + "/" + strAssumeFileName);
        // Seeding only when no file exists keeps a cache saved by an earlier run.
        if (!fleCurrentData.exists()) {
            try {
                InputStream is = rt.readAssetFile("basecache/" + strAssumeFileName);
                OutputStream os = null;
                try {
                    os = new FileOutputStream(fleCurrentData);
                    Util.copyPipe(is, os, 8192);
                } catch (Exception ioe) {
                    // Rethrown to the outer catch once finally has closed both streams.
                    throw ioe;
                } finally {
                    is.close();
                    if (os != null) os.close();
                }
                if (ISDEBUG)
                    Log.d(this.getClass().getName(),
                            "Loading preloaded cache success");
            } catch (Exception ioe) {
                // Any failure, such as a missing asset, is swallowed and the taker starts without
                // a disk cache.
                if (ISDEBUG)
                    Log.d(this.getClass().getName(),
                            "Preloaded cache init fail", ioe);
            }
        }
    }

    @Override
    protected String getDataKeyPrefix() {
        return "CLAPI_MISC";
    }

    /**
     * Enabling needs data in memory or on disk and returns false otherwise, or if reading throws,
     * leaving the flag unchanged; disabling always succeeds.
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

    public MiscellaneousBean getCacheObject()
            throws ClassNotFoundException {
        return (MiscellaneousBean) objTools.getObjectQuiet(getDataKeyPrefix()
                + "_DATA");
    }

    public void setCacheObject(MiscellaneousBean miscBean)
            throws ClassCastException, IOException {
        objTools.saveObject(miscBean, getDataKeyPrefix() + "_DATA");
    }

    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        Calendar gcLastModitifyLimited = Calendar.getInstance();
        // Data older than 12 hours counts as expired.
        gcLastModitifyLimited.add(Calendar.HOUR, -12);// 設定資料有效時間
        return gcDataCreationTime.before(gcLastModitifyLimited);
    }

    @Override
    protected MiscellaneousBean loadingData() throws Exception {

        MiscellaneousBean result = this.getCurrentData();

        if (result == null) {
            // Still null here when neither memory nor disk has data; that null is what
            // getMiscellaneous receives.
            result = this.getCacheObject();
        }

        result = clTool.getMiscellaneous(result);
        System.gc();
        // Saved after every load; a failed save throws out of loadingData before the result is
        // returned.
        setCacheObject(result);
        return result;
    }

}
