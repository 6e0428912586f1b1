/*
 * Keeps one combined show list for all venues, loaded through CLAPIUtil and persisted to disk with
 * SerializableObjectTools so that it can be reused across runs. The disk cache is three entries
 * under one prefix: the list, the time of the last load and the time of the last full download.
 * loadingData prefers the in-memory list, then the disk copy, refreshing it with
 * getCachedShowList. If neither is available it downloads a full list, and it always writes the
 * result back. The query methods filter that list through callbacks, hiding unavailable, past and
 * not-yet-on-sale shows.
 */
package com.evnevo.uacinemaapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowList;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;
import com.evnevo.Sql.NotFoundException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ShowTaker2 
        extends _AbstractTaker<ShowList> 
        implements _InterfaceShowTaker  {
    
    /**
     * A disk cache whose last full download is older than this many days is ignored, forcing a
     * full download.
     */
    protected static final int MAXCACHEDAYS = 2;
    
    public final static SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Time of this instance's last load, used as the last-call date when the list is already in
     * memory.
     */
    protected Date dtCalled = null;
    /**
     * Changed only through setOfflineMode, which refuses to enable it when no list exists in
     * memory or on disk.
     */
    protected boolean bnOfflineMode = false;

    /**
     * When true, listing methods hide shows whose sales start is not yet before now.
     */
    protected boolean bnNotAllowBeforeSaleDate = true;
    
    public ShowTaker2(_AbstractResourceTaker rt, CLAPIUtil clTool, String strCachePath) {
        super(rt);
        this.clTool = clTool;
        // The cache directory is the data directory plus strCachePath, with a slash inserted
        // unless the path already starts with one, e.g. shows becomes <dataDir>/shows.
        fleSDPath = rt.getDataDir(strCachePath);
        fleCachePath = 
                new File(fleSDPath.getAbsolutePath() +
                        (strCachePath.startsWith("/")?"":"/") + strCachePath);

        if(ISDEBUG) Log.d(getClass().getName(), "fleCachePath: "+fleCachePath.getAbsoluteFile());
        // The directory must exist before SerializableObjectTools writes files into it.
        if(!fleCachePath.exists()) fleCachePath.mkdirs();
        
        objTools = new SerializableObjectTools(
                        fleCachePath.getAbsolutePath() + "/", ".obj");
    }
    
    @Override
    protected String getDataKeyPrefix() {
        return "CLAPI_SHOW3";
    }

    public boolean setOfflineMode(boolean bnOfflineMode) {
        try {
            //if trying offline mode, test the cache first 
            if(bnOfflineMode) if(getCurrentData()==null && getCacheObject()==null) 
                                                            return false;
            // Disabling skips the check, so it always succeeds and returns true.
            this.bnOfflineMode = bnOfflineMode;
            return true;
        } catch (Exception e) {
            //Any fail when loading cache and treat as cache not exist
        }
        return false;
    }
    public boolean getOfflineMode() {return bnOfflineMode;}
    public Date getCacheDate() 
                throws ClassNotFoundException {
        // Holds the time of the last load that wrote the cache.
        return (Date)objTools.getObjectQuiet(
                                    getDataKeyPrefix() + "_LASTMOD");
    }
    public Date getCacheStartDate() 
                throws ClassNotFoundException {
        // Holds the time of the last full download, written as dtCallStartDate by loadingData.
        return(Date)objTools.getObjectQuiet(
                        getDataKeyPrefix() + "_ETAG");
    }
    //1: check expiry date
    //2: get object
    public ShowList getCacheObject() 
                throws ClassNotFoundException {
        //This check will save overhead in deserializing the object
        GregorianCalendar dtTargetDate = new GregorianCalendar();
        // With MAXCACHEDAYS 2, a full download made three days ago fails this test and the list is
        // not read.
        dtTargetDate.add(Calendar.DATE, -1*MAXCACHEDAYS);
        final Date dtCacheStartDate = getCacheStartDate();
        // A missing start date also means no usable cache, which is how a dropped cache is
        // detected.
        if(dtCacheStartDate==null || dtCacheStartDate.before(dtTargetDate.getTime())) 
                                                                    return null;
        return (ShowList) objTools.getObjectQuiet(
                        getDataKeyPrefix()+"_DATA");
    }
    public void setCacheObject(
            ShowList miscBean, final Date dtCallTime, 
            final Date dtCacheStartDate) 
                    throws ClassCastException, IOException {
        try {
            if(ISDEBUG) Log.d(getClass().getName(), "Writing cache object.");
            // The three entries are written separately, list first, so the start date only points
            // at a list that has already been saved.
            objTools.saveObject(miscBean,
                            getDataKeyPrefix()+"_DATA");
            objTools.saveObject(dtCallTime,
                            getDataKeyPrefix()+"_LASTMOD");
            objTools.saveObject(dtCacheStartDate,
                            getDataKeyPrefix()+"_ETAG");

        } catch (OutOfMemoryError oome) {
            if(ISDEBUG) Log.d(getClass().getName(), "Writing cache object fail, cache drop" , oome);
            // Overwriting every entry with null makes getCacheStartDate return null, so
            // getCacheObject treats the cache as absent.
            objTools.saveObject(null, getDataKeyPrefix()+"_DATA");
            objTools.saveObject(null, getDataKeyPrefix()+"_LASTMOD");
            objTools.saveObject(null, getDataKeyPrefix()+"_ETAG");
            rt.handleOutOfMemoryError(oome);
        }
    }

    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        // In-memory data older than one hour counts as expired.
        Calendar gcLastModitifyLimited = Calendar.getInstance();
        gcLastModitifyLimited.add(Calendar.HOUR, -1);
        return gcDataCreationTime.before(gcLastModitifyLimited);
    }

    
    protected CLAPIUtil       clTool;
    protected File fleSDPath;
    protected File fleCachePath;
    /**
     * Set up in the constructor; objTools names files by key inside fleCachePath with an .obj
     * suffix.
     */
    protected SerializableObjectTools objTools; 

    @Override
    protected ShowList loadingData() throws Exception {
        //Check the cached showlist
        Date dtLastCallDate = this.dtCalled;
        // Only a disk-cache hit sets this, so an in-memory result still falls through to the
        // full-download branch below.
        Date dtCallStartDate = null;
        ShowList result = getCurrentData();
        if(result==null) {
            // Reading the disk copy is only attempted when nothing is held in memory.
            result = this.getCacheObject();
            if(result!=null) {
                dtCallStartDate = getCacheStartDate();
                dtLastCallDate = getCacheDate();
            }
        }
        Date dtNow;
        // Disk copy: it is refreshed through getCachedShowList(result), and its original start
        // date is kept so that the two-day limit still counts from the last full download.
        if(result!=null && dtLastCallDate!=null && dtCallStartDate!=null) {
            dtNow = new Date();
            result = clTool.getCachedShowList(result);
        } else { 
            dtNow = new Date();
            // A full download restarts the cache age, e.g. a list downloaded today can be reused
            // from disk for two days.
            dtCallStartDate = dtNow;
            // The fresh list is passed through the same refresh call as a cached one.
            result = clTool.getCachedShowList();
            result = clTool.getCachedShowList(result);
        }
        // Requests a collection before serialising, since writing the cache can raise
        // OutOfMemoryError.
        System.gc();
        // Written on every load, so the disk copy always matches the list returned here.
        this.setCacheObject(result, dtNow, dtCallStartDate);
        this.dtCalled = dtNow;
        return result;
    }

    public boolean getDateList(final BasicCallBack<List<String>> cb) {
        return getData(new BasicCallBack<ShowList>() {
            @Override
            public void recivedData(ShowList showList) {
                List<String> dateList = new ArrayList<String>();
                if(showList!=null && showList.size()>0) {
                    for(ShowBean sb: showList) {
                        String strDateStr = DATEFORMAT.format(sb.dtShowDateTime);
                        // Shows marked N, duplicate dates, shows not after now and, when the flag
                        // is set, shows not yet on sale are skipped; a date appears if any show on
                        // it passes.
                        if((sb.strAvailable!=null && sb.strAvailable.equals("N")) ||
                            dateList.contains(strDateStr) ||
                            !sb.dtShowDateTime.after(new Date())||
                            (bnNotAllowBeforeSaleDate && !sb.dtSalesStartDateTime.before(new Date()))) continue;
                        dateList.add(strDateStr);
                    }
                    // The zero-padded yyyy-MM-dd strings sort in chronological order.
                    Collections.sort(dateList);
                }
                cb.recivedData(dateList);
            }
            @Override
            public void onFail(Exception ex) {cb.onFail(ex);}});
    }
    
    @Override
    public boolean getDateList(
            BasicCallBack<List<ShowBean>> basicCallBack,
            String strShowGroupId, String strVenueId, Date dtStartDate,
            Date dtEndDate) {
        return false;
    }
    
    @Override
    public boolean getData(
            BasicCallBack<List<ShowBean>> cb, final String strShowGroupId, 
            final String strVenueId) {
        // Null group or venue ids match all shows; the availability, past-show and sale-start
        // rules always apply.
        return getData(
                new BasicCallBack<ShowList>() {
                    @Override
                    public void recivedData(ShowList showList) {
                        List<ShowBean> timingList = new ArrayList<ShowBean>();
                        if(showList!=null && showList.size()>0) {
                            for(ShowBean sb: showList) {
                                if(
                                    (sb.strAvailable!=null && sb.strAvailable.equals("N")) ||
                                    (strShowGroupId!=null && !strShowGroupId.equals(sb.strShowGroupId)) ||
                                    (strVenueId!=null && !strVenueId.equals(sb.strVenueId)) ||
                                    !sb.dtShowDateTime.after(new Date()) ||
                                    (bnNotAllowBeforeSaleDate && !sb.dtSalesStartDateTime.before(new Date())))
                                    continue;
                                
                                timingList.add(sb);
                            }
                        }
                        cb.recivedData(timingList);
                    }
                    @Override
                    public void onFail(Exception ex) {cb.onFail(ex);}
                });
    }
    
    @Override
    public boolean getDataByVenueDate(
            final BasicCallBack<List<ShowBean>> cb,
            final String strTargetDate, final String strVenueId, 
            final String strShowGroupId) {
        
        // Same rules as getData, plus a yyyy-MM-dd date match when strTargetDate is not null.
        return getData(
                new BasicCallBack<ShowList>() {
                    @Override
                    public void recivedData(ShowList showList) {
                        List<ShowBean> timingList = new ArrayList<ShowBean>();
                        if(showList!=null && showList.size()>0) {
                            for(ShowBean sb: showList) {
                                if(
                                    (sb.strAvailable!=null && sb.strAvailable.equals("N")) ||
                                   (strVenueId!=null && !strVenueId.equals(sb.strVenueId)) ||
                                    (strShowGroupId!=null && !strShowGroupId.equals(sb.strShowGroupId))) continue;
                                
                                String strDateStr = DATEFORMAT.format(sb.dtShowDateTime);
                                if(sb.dtShowDateTime.after(new Date()) &&
                                    (!bnNotAllowBeforeSaleDate || sb.dtSalesStartDateTime.before(new Date())) &&
                                    (strTargetDate==null || strTargetDate.equals(strDateStr)))
                                timingList.add(sb);
                            }
                        }
                        cb.recivedData(timingList);
                    }
                    @Override
                    public void onFail(Exception ex) {cb.onFail(ex);}
                });
    }
    
    public boolean getDataByShowId(final BasicCallBack<ShowBean> cb, final String strShowId) {
        return getData(
                new BasicCallBack<ShowList>() {
                    @Override
                    public void recivedData(ShowList showList) {
                        if(showList!=null && showList.size()>0) {
                            for(ShowBean sb: showList) {
                                // No availability or date filter applies here; the first show with
                                // the id wins, or the first show at all when the id is null.
                                if(strShowId!=null && !strShowId.equals(sb.strId)) continue;
                                
                                cb.recivedData(sb);
                                return;
                            }
                        }
                        // Reached when the list is empty or no show has the id.
                        cb.onFail(new NotFoundException("Not found"));
                    }
                    @Override
                    public void onFail(Exception ex) {cb.onFail(ex);}
                });
    }
}
