/*
 * Loads cinema show lists from the CLAPIUtil tool and answers filtered queries on them through
 * asynchronous callbacks. Each ShowTaker is scoped to one show group or one venue. The static
 * factory methods keep one instance per id in two shared maps. The data is fetched by loadingData
 * for a window of days ahead. Every query method hands an inner callback to the inherited getData,
 * then filters or reshapes the list before passing it to the caller's callback, and forwards any
 * failure unchanged. setBaseObject must run before the factories, because they copy the static
 * defaults into each new instance.
 */
package com.evnevo.uacinemaapps.taker;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Sql.NotFoundException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowTaker
        extends _AbstractTaker<List<ShowBean>>
        implements _InterfaceShowTaker {

    /**
     * Defaults copied into every instance the factories create; until setBaseObject runs they are
     * null, null and 0.
     */
    protected static CLAPIUtil       _ClTool;
    protected static _AbstractResourceTaker _Rt;
    protected static int             _ShowDays;
    
    protected CLAPIUtil       clTool;
    protected String strShowGroupId;
    protected String strVenueId;
    protected int intShowDays     = 6;
    
    /**
     * Instances are never removed, so each id keeps its loaded data for the life of the process.
     */
    protected static Map<String,ShowTaker> takerListByVenue = new HashMap<String, ShowTaker>();
    protected static Map<String,ShowTaker> takerListByShowGroup = new HashMap<String, ShowTaker>();
    
    private ShowTaker(_AbstractResourceTaker rt, CLAPIUtil clTool, String strShowGroupId, String strVenueId, int intShowDays) {
        super(rt);
        this.clTool = clTool;
        this.strShowGroupId = strShowGroupId;
        this.strVenueId = strVenueId;
        this.intShowDays = intShowDays;
    }
    
    /**
     * Changing these later affects only instances created afterwards, not those already cached in
     * the maps.
     */
    public static void setBaseObject(_AbstractResourceTaker rt, CLAPIUtil clTool, int intShowDays) {
        _Rt = rt;
        _ClTool = clTool;
        _ShowDays = intShowDays;
    }
    
    /**
     * Lookup and insert are not synchronized, so the maps assume calls from one thread.
     */
    public static ShowTaker getInstanceByShowGroup(String strShowGroupId) {
        ShowTaker st = takerListByShowGroup.get(strShowGroupId);
        if(st==null) {
            st = new ShowTaker(_Rt, _ClTool, strShowGroupId, null, _ShowDays);
            takerListByShowGroup.put(strShowGroupId, st);
        }
        return st;
    }
    
    public static ShowTaker getInstanceByVenue(String strVenueId) {
        ShowTaker st = takerListByVenue.get(strVenueId);
        if(st==null) {
            st = new ShowTaker(_Rt, _ClTool, null, strVenueId, _ShowDays);
            takerListByVenue.put(strVenueId, st);
        }
        return st;
    }

    
    @Override
    protected String getDataKeyPrefix() {
        // Null ids are concatenated as the text null, so venue V1 gives ShowTaker_null_V1.
        return "ShowTaker_"+strShowGroupId+"_"+strVenueId;
    }

    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        // Data created more than six hours before now counts as expired, e.g. data from 09:00 is
        // expired at 15:01.
        Calendar gcLastModitifyLimited = Calendar.getInstance();
        gcLastModitifyLimited.add(Calendar.HOUR, -6);
        
        return gcDataCreationTime.before(gcLastModitifyLimited);
    }

    public final static SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public boolean getDateList(final BasicCallBack<List<String>> cb) {
        return getData(new BasicCallBack<List<ShowBean>>() {
            @Override
            public void recivedData(List<ShowBean> showList) {
                // The yyyy-MM-dd format is fixed-width and zero-padded, so the string sort below
                // is also chronological order.
                List<String> dateList = new ArrayList<String>();
                // A null or empty list yields an empty date list rather than a failure.
                if(showList!=null && showList.size()>0) {
                    for(ShowBean sb: showList) {
                        String strDateStr = DATEFORMAT.format(sb.dtShowDateTime);
                        if(!dateList.contains(strDateStr)) dateList.add(strDateStr);
                    }
                    Collections.sort(dateList);
                }
                cb.recivedData(dateList);
            }
            @Override
            public void onFail(Exception ex) {cb.onFail(ex);}});
    }

    @Override
    public boolean getDataByVenueDate(
            final BasicCallBack<List<ShowBean>> cb,
            final String strTargetDate, final String strVenueId, 
            final String strShowGroupId) {
        
        return getData(
                new BasicCallBack<List<ShowBean>>() {
                    @Override
                    public void recivedData(List<ShowBean> showList) {
                        List<ShowBean> timingList = new ArrayList<ShowBean>();
                        if(showList!=null && showList.size()>0) {
                            for(ShowBean sb: showList) {
                                // A null venue, group or date argument matches every show.
                                if(strVenueId!=null && !strVenueId.equals(sb.strVenueId)) continue;
                                if(strShowGroupId!=null && !strShowGroupId.equals(sb.strShowGroupId)) continue;
                                
                                String strDateStr = DATEFORMAT.format(sb.dtShowDateTime);
                                if(strTargetDate!=null && 
                                        !strTargetDate.equals(strDateStr)) continue;
                                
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
                new BasicCallBack<List<ShowBean>>() {
                    @Override
                    public void recivedData(List<ShowBean> showList) {
                        List<ShowBean> timingList = new ArrayList<ShowBean>();
                        if(showList!=null && showList.size()>0) {
                            for(ShowBean sb: showList) {
                                // Only the first matching show is delivered; with a null id that
                                // is simply the first show in the list.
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
    
    @Override
    public boolean getData(BasicCallBack<List<ShowBean>> cb, 
                            String strShowGroupId, String strVenueId) {
        // Exactly one id reuses the cached instance for it; both or neither create a fresh,
        // uncached instance from this instance's settings. The method always returns false
        // whatever the inner call returns.
        if(strShowGroupId!=null && strVenueId==null) {
            getInstanceByShowGroup(strShowGroupId).getData(cb);
            
        } else if(strShowGroupId==null && strVenueId!=null) {
                    getInstanceByVenue(strVenueId).getData(cb);
        } else {
            (new ShowTaker(rt, clTool, strShowGroupId, strVenueId, intShowDays)).getData(cb);
        }
        return false;
    }
    
    @Override
    protected List<ShowBean> loadingData() throws Exception {
        // The window runs from now to intShowDays days ahead, e.g. 6 days gives now through the
        // same time six days later.
        GregorianCalendar dtTargetDate = new GregorianCalendar();
        dtTargetDate.add(Calendar.DAY_OF_MONTH, intShowDays);
        List<ShowBean> showList = clTool.getShowList(strShowGroupId, null, null, null, strVenueId, new Date(), dtTargetDate.getTime());
        return showList;
    }

    @Override
    public boolean getDateList(
            BasicCallBack<List<ShowBean>> basicCallBack,
            String strShowGroupId, String strVenueId, Date dtStartDate,
            Date dtEndDate) {
        // Returns false without invoking the callback.
        return false;
    }
}
