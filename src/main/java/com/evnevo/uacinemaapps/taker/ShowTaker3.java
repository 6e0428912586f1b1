/*
 * Fetches cinema show listings for a show group and/or venue, taking them from whatever
 * getCurrentData returns, then from a serialized disk cache no older than six hours, and otherwise
 * from the CL API utility. The three public query methods build a ShowTakerKeyBean and pass it to
 * the inherited getData with a callback that filters the returned list. The filters drop shows
 * marked "N", shows for another group or venue, past shows and, while bnNotAllowBeforeSaleDate is
 * set, shows whose sale has not started. The overridden loadingData produces the list and rewrites
 * three cache objects stored under a key prefix. The constructor creates the cache directory and
 * prunes old files before it builds the object store.
 */
package com.evnevo.uacinemaapps.taker;

import android.util.Log;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowTakerKeyBean;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * 場次資料抓取器
 * This taker class use the fastest way to get show data.
 * Data read from cache first, if data not found, load from network.
 *
 */
public class ShowTaker3 extends _AbstractKeyTaker<List<ShowBean>, ShowTakerKeyBean> implements _InterfaceShowTaker {
	/**
	 * for format data
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * max cache hours
	 */
	protected static final int MAXCACHEHOUR = 6;
	/**
	 * CL api call Utility
	 */
	protected static CLAPIUtil _ClTool;
	protected Map mpKey;
	/**
	 * How days of show data to be call, include today
	 */
	protected int intShowDays = 6;
	/**
	 * Link to the Resource taker
	 */
	protected static _AbstractResourceTaker _Rt;
	/**
	 * CL api call Utility of this instance
	 */
	protected CLAPIUtil clTool;
	/**
	 * file Root Directory for data
	 */
	protected File fleSDPath;
	/**
	 * file Path of cache
	 */
	protected File fleCachePath;
	/**
	 * avaible show days
	 */
	protected static int _ShowDays;
	/**
	 * obj Tool of this class
	 */
	protected SerializableObjectTools objTools;
	/**
	 * last call time
	 */
	protected Date dtCalled = null;
	/**
	 * not allow fetch before sale date
	 */
	protected boolean bnNotAllowBeforeSaleDate = true;
	/**
	 * 場次資料抓取器
	 * This taker class use the fastest way to get show data.
	 * Data read from cache first, if data not found, load from network.
	 * @param _Rt _AbstractResourceTaker that link to
	 * @param clTool CL tool class
	 * @param strCachePath path of cache file directory
	 */
	public ShowTaker3(_AbstractResourceTaker _Rt, CLAPIUtil clTool, String strCachePath){
		super(_Rt);
		this.clTool = clTool;

		this.fleSDPath = _Rt.getDataDir(strCachePath);
		// Joins the absolute data directory with strCachePath and adds a "/" only when
		// strCachePath lacks a leading one, so "shows" and "/shows" give the same directory.
		fleCachePath = new File(this.fleSDPath.getAbsolutePath() + (strCachePath.startsWith("/")?"":"/") + strCachePath);
		if(_AbstractResourceTaker.ISDEBUG){
			Log.d(this.getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile());
		}
		if(!fleCachePath.exists()){
			fleCachePath.mkdirs();
		}
		// Must run after fleCachePath is set, because it lists that directory.
		clearOutdatedContent();
		// The store is given the cache directory with a trailing slash, plus the ".obj" extension.
		this.objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
	}
	@Override
	protected String getDataKeyPrefix(ShowTakerKeyBean objKey){
		// For group "12" and venue "3" the prefix is "ShowTaker__sg_12_vi_3". The dates in the key
		// are not part of it, so every date range for one group and venue shares a single cache
		// entry. The "ShowTaker_" start is what clearOutdatedContent matches on when deleting.
		String strKey = "ShowTaker_";
		if(objKey.strShowGroupId != null){
			strKey += "_sg_" + objKey.strShowGroupId;
		}
		if(objKey.strVenueId != null){
			strKey += "_vi_" + objKey.strVenueId;
		}
		return strKey;
	}
	/**
	 * Get cache modify date
	 * @param objKey
	 * @return cache modify date, null if no cache object exist
	 * @throws ClassNotFoundException
	 */
	public Date getCacheDate(ShowTakerKeyBean objKey) throws ClassNotFoundException{
		// The _LASTMOD object holds the time of the most recent load that wrote the cache.
		Date dtModifyDate = (Date)objTools.getObjectQuiet(getDataKeyPrefix(objKey) + "_LASTMOD");
		return dtModifyDate;
	}
	/**
	 * Get cache start date
	 * @param objKey
	 * @return cache start date, null if no cache object exist
	 * @throws ClassNotFoundException
	 */
	public Date getCacheStartDate(ShowTakerKeyBean objKey) throws ClassNotFoundException{
		// The _ETAG object holds a Date: the time of the network fetch that started this cache
		// entry, which getCacheObject uses to judge freshness.
		Date dtModifyDate = (Date)objTools.getObjectQuiet(getDataKeyPrefix(objKey) + "_ETAG");
		return dtModifyDate;
	}
	public List<ShowBean> getCacheObject(ShowTakerKeyBean objKey) throws ClassNotFoundException{
		List<ShowBean> lstReturn = null;
		
		GregorianCalendar dtTargetDate = new GregorianCalendar();
		// The cutoff is six hours back. With a start date of 08:00 and a current time of 15:00,
		// the cutoff is 09:00, so the entry is stale and null is returned, which makes loadingData
		// fetch again.
		dtTargetDate.add(Calendar.HOUR, -1*MAXCACHEHOUR);

		Date dtCacheStartDate = this.getCacheStartDate(objKey);

		if(dtCacheStartDate == null){
			// no cache yet
		}else if(dtCacheStartDate.before(dtTargetDate.getTime())){
			if(_AbstractResourceTaker.ISDEBUG){
				Log.d(this.getClass().getName(), "dtCacheStartDate before dtTargetDate.");
			}
		}else{
			lstReturn = (List<ShowBean>)objTools.getObjectQuiet(getDataKeyPrefix(objKey) + "_DATA");
		}
		
		return lstReturn;
	}
	public void setCacheObject(List<ShowBean> miscBean, Date dtCallTime, Date dtCacheStartDate, ShowTakerKeyBean objKey) throws ClassCastException, IOException{
		try {
			if(_AbstractResourceTaker.ISDEBUG){
				Log.d(this.getClass().getName(), "Writing cache object.");
			}

			// All three objects share one prefix and differ only by suffix; the _DATA list is
			// served only while the _ETAG date is recent enough.
			objTools.saveObject(miscBean,  getDataKeyPrefix(objKey) + "_DATA");
			objTools.saveObject(dtCallTime, getDataKeyPrefix(objKey) + "_LASTMOD");
			objTools.saveObject(dtCacheStartDate, getDataKeyPrefix(objKey) + "_ETAG");
		} catch (OutOfMemoryError oome) {
			if(_AbstractResourceTaker.ISDEBUG){
				Log.d(this.getClass().getName(), "Writing cache object fail, cache drop", oome);
			}
			// Overwrites all three entries with null so that no partial set survives, then hands
			// the error to the resource taker.
			objTools.saveObject(null,  getDataKeyPrefix(objKey) + "_DATA");
			objTools.saveObject(null,  getDataKeyPrefix(objKey) + "_LASTMOD");
			objTools.saveObject(null,  getDataKeyPrefix(objKey) + "_ETAG");
			rt.handleOutOfMemoryError(oome);
		}
	}
@Override
	protected boolean isExpired(Calendar gcDataCreationTime){
		// The data counts as expired once its creation time is more than MAXCACHEHOUR (six) hours
		// before now.
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.HOUR, -1 * MAXCACHEHOUR);

		if(gcDataCreationTime.before(gcLastModitifyLimited)){
			if(_AbstractResourceTaker.ISDEBUG){
				Log.d(this.getClass().getName(), "isExpired: true");
			}
		}else{
			if(_AbstractResourceTaker.ISDEBUG){
				Log.d(this.getClass().getName(), "isExpired: false");
			}
		}
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	@Override
	public boolean getDateList(final BasicCallBack<List<ShowBean>> cb, final String strShowGroupId, final String strVenueId, final Date dtStartDate, final Date dtEndDate) {
		ShowTakerKeyBean stkb = new ShowTakerKeyBean(strShowGroupId, strVenueId, dtStartDate, dtEndDate);
		return this.getData(stkb, new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<ShowBean> resultList = new ArrayList<ShowBean>();
				List<ShowBean> timingList = new ArrayList<ShowBean>();
				if(showList != null && showList.size()>0){
					for(ShowBean sb:showList){
						// A yyyy-MM-dd string sorts in the same order as the date it names, so the
						// string comparisons below compare whole days and ignore the time.
						String strDateStr = DATEFORMAT.format(sb.dtShowDateTime);
						Date dtShowDateTime = sb.dtShowDateTime;							
						if(sb.strAvailable != null && sb.strAvailable.equals("N")){
							continue;
						}
						if(strShowGroupId != null && !strShowGroupId.equals(sb.strShowGroupId)){
							continue;
						}
						// The requested range is applied by day, both days included; the venue
						// is already applied by the load.
						if(dtStartDate != null && strDateStr.compareTo(DATEFORMAT.format(dtStartDate)) < 0){
							continue;
						}
						if(dtEndDate != null && strDateStr.compareTo(DATEFORMAT.format(dtEndDate)) > 0){
							continue;
						}
						// Only future shows are kept; unlike the other two queries, this one
						// applies no sale-start check.
						if(sb.dtShowDateTime.after(new Date())){
							timingList.add(sb);
						}
					}
				}
				cb.recivedData(timingList);
			}

			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}
		});
	}
		
	@Override
	public boolean getData(final BasicCallBack<List<ShowBean>> cb, final String strShowGroupId, final String strVenueId) {
		ShowTakerKeyBean stkb = new ShowTakerKeyBean(strShowGroupId, strVenueId);
		return this.getData(stkb, new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<ShowBean> timingList = new ArrayList<ShowBean>();
				if(showList != null && showList.size()>0){
					for(ShowBean sb:showList){
						// The group and venue are checked again on each show, since the loaded
						// list may hold shows that do not match the key.
						if(sb.strAvailable != null && sb.strAvailable.equals("N")){
							continue;
						}
						if(strShowGroupId != null && !strShowGroupId.equals(sb.strShowGroupId)){
							continue;
						}
						if(strVenueId != null && !strVenueId.equals(sb.strVenueId)){
							continue;
						}
						if(!sb.dtShowDateTime.after(new Date())){
							continue;
						}
						// With the flag on, each show needs a non-null sale start, and a show is
						// dropped unless its sale began strictly before now.
						if(bnNotAllowBeforeSaleDate && !sb.dtSalesStartDateTime.before(new Date())){
							continue;
						}
						timingList.add(sb);
					}
				}
				cb.recivedData(timingList);
			}

			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}
		});

	
	}
	@Override
	public boolean getDataByVenueDate(final BasicCallBack<List<ShowBean>> cb, final String strTargetDate, final String strVenueId, final String strShowGroupId) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dtToday = new Date();
		GregorianCalendar gcStartDateTime = new GregorianCalendar();
		GregorianCalendar gcEndDateTime = new GregorianCalendar();
		try{
			// On success the start is set to midnight of the target day. If parsing throws, both
			// calendars keep the current time, and the end becomes today at 23:59.
			Date dtTargetDate = sdf.parse(strTargetDate);
			gcStartDateTime.setTime(dtTargetDate);
			gcStartDateTime.set(Calendar.HOUR_OF_DAY, 0);
			gcStartDateTime.set(Calendar.MINUTE, 0);
			gcStartDateTime.set(Calendar.SECOND, 0);
			gcStartDateTime.set(Calendar.MILLISECOND, 0);
			
			gcEndDateTime.setTime(dtTargetDate);
		}catch(Exception e){}
		gcEndDateTime.set(Calendar.HOUR_OF_DAY, 23);
		gcEndDateTime.set(Calendar.MINUTE, 59);
		gcEndDateTime.set(Calendar.SECOND, 0);
		gcEndDateTime.set(Calendar.MILLISECOND, 0);
		ShowTakerKeyBean stkb = new ShowTakerKeyBean(strShowGroupId, strVenueId, gcStartDateTime.getTime(), gcEndDateTime.getTime());
		return this.getData(stkb, new BasicCallBack<List<ShowBean>>() {
			@Override
			public void recivedData(List<ShowBean> showList) {
				List<ShowBean> timingList = new ArrayList<ShowBean>();
				if(showList != null && showList.size()>0){
					for(ShowBean sb:showList){
				
						if(sb.strAvailable != null && sb.strAvailable.equals("N")){
							continue;
						}
						if(strVenueId != null && !strVenueId.equals(sb.strVenueId)){
							continue;
						}
						if(strShowGroupId != null && !strShowGroupId.equals(sb.strShowGroupId)){
							continue;
						}
						String strDateStr = DATEFORMAT.format(sb.dtShowDateTime);
						if(!sb.dtShowDateTime.after(new Date())){
							continue;
						}
						if(bnNotAllowBeforeSaleDate && !sb.dtSalesStartDateTime.before(new Date())){
							continue;
						}
						// The last filter matches the show's day string exactly, so strTargetDate
						// must use the yyyy-MM-dd form.
						if(strTargetDate != null && !strTargetDate.equals(strDateStr)){
							continue;
						}						
						timingList.add(sb);
					}
				}
				
				cb.recivedData(timingList);
			}

			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}
		});		}
	

	@Override
	protected List<ShowBean> loadingData(ShowTakerKeyBean stkb) throws Exception {
		Date dtLastCallDate = dtCalled;
		Date dtCallStartDate = null;
		
		// The inherited current data is tried first, and the disk cache only when that returns
		// null.
		List<ShowBean> result = getCurrentData(stkb);
		
		if(result == null){
			result = getCacheObject(stkb);
			if(result != null){
				dtCallStartDate = getCacheStartDate(stkb);
				dtLastCallDate = getCacheDate(stkb);
			}
		}
		Date dtNow;
		// Only a disk cache hit sets dtCallStartDate, so only that case reuses data. It keeps the
		// original start date, which anchors the six-hour window to the first network fetch. Any
		// other case, including a non-null getCurrentData result, goes on to a network load.
		if(result != null && dtLastCallDate != null && dtCallStartDate != null){
			dtNow = new Date();
			GregorianCalendar dtTargetDate = new GregorianCalendar();
			dtTargetDate.add(Calendar.DATE, intShowDays);
		}else{
			dtNow = new Date();
			// A fresh fetch starts a new cache window at now.
			dtCallStartDate = dtNow;
			
			GregorianCalendar dtTargetDate = new GregorianCalendar();
	
			GregorianCalendar dtStartDate = new GregorianCalendar();
			GregorianCalendar dtEndDate = new GregorianCalendar();
			
			// The start is the later of now and the key's start date; the end is that day at 23:59
			// moved forward by intShowDays.
			if(stkb.dtStartDate!=null){
				dtTargetDate.setTime(stkb.dtStartDate);
				if(dtTargetDate.getTime().after(dtStartDate.getTime())){
					dtStartDate = (GregorianCalendar) dtTargetDate.clone();
				}
			}
			dtEndDate.setTime(dtStartDate.getTime());
			dtEndDate.set(Calendar.HOUR_OF_DAY, 23);
			dtEndDate.set(Calendar.MINUTE, 59);
			dtEndDate.set(Calendar.SECOND, 0);
			dtEndDate.set(Calendar.MILLISECOND, 0);
			
			dtEndDate.add(Calendar.DATE, intShowDays);
			if(stkb.dtEndDate!=null){
				dtTargetDate.setTime(stkb.dtEndDate);
				if(dtTargetDate.getTime().before(dtEndDate.getTime())){
				}
			}
			// The API request carries only the group and venue, and the query callbacks apply the
			// day and time filters afterwards.
			result = clTool.getShowList(stkb.strShowGroupId, null, null, null, stkb.strVenueId, null, null);
		}
		System.gc();
		// The cache is rewritten on every load, so _LASTMOD always moves to now even when the data
		// came from disk.
		setCacheObject(result, dtNow, dtCallStartDate, stkb);
		// Records the time of this load in memory; it becomes the starting last-call date of the
		// next loadingData call.
		dtCalled = dtNow;
		
		return result;
	}
	public void clearOutdatedContent(){
		// clear out of date cache
		Calendar dtOutdate = Calendar.getInstance();
		// With intDayLeft starting at 1, the loop body runs at most once.
		int intDayLeft = 1;
		long intTotalFileSize = 0;
		// The size limit is 2,048,000 bytes.
		int intMaxFileSize = 1024 * 1000 * 2;
		File fleTmpFiles[] = fleCachePath.listFiles();
		
		if(fleTmpFiles != null && fleTmpFiles.length > 0){
			// Setting the total to the limit makes the loop condition true for the first pass.
			intTotalFileSize = intMaxFileSize;
			while(intTotalFileSize >= intMaxFileSize && intDayLeft > 0){
				intTotalFileSize = 0;
				// On the first pass the cutoff is one day before now.
				dtOutdate.add(Calendar.DATE, -1*intDayLeft);
				fleTmpFiles = fleCachePath.listFiles();
				for(int i=0; i<fleTmpFiles.length; i++){
					File fleTmpFile = fleTmpFiles[i];
					// Only files with the taker prefix that are older than the cutoff are deleted;
					// all other files, kept or foreign, count toward the total.
					if(fleTmpFile.lastModified() < dtOutdate.getTime().getTime() && fleTmpFile.getName().startsWith("ShowTaker_")){
						try{
							if(_AbstractResourceTaker.ISDEBUG){
								Log.d(this.getClass().getName(), "Removing file: " + fleTmpFile.getName());
							}
							fleTmpFile.delete();
						}catch(Exception e){}
					}else{
						intTotalFileSize += fleTmpFile.length();
					}
				}
				if(intTotalFileSize >= intMaxFileSize && _AbstractResourceTaker.ISDEBUG){
					Log.d(this.getClass().getName(), "Still over file size (" + intTotalFileSize + ") limit, try to remove more");
				}
				// Reaching zero ends the loop, so files are not pruned any further even when the
				// total is still over the limit.
				intDayLeft--;
			}
		}
		if(_AbstractResourceTaker.ISDEBUG){
			// Integer division reports whole megabytes, so 1,500,000 bytes shows as 1MB.
			Log.d(this.getClass().getName(), "File size using: " + (intTotalFileSize / 1024 / 1024) + "MB for " + (fleCachePath.listFiles()!=null?fleCachePath.listFiles().length:0) + " files");
		}
	}	
}
