package com.evnevo.uacinemaapps.taker;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.CityLine.Beans.ShowBean;

import java.util.Date;
import java.util.List;

/**
 * A source of shows: by show group and/or venue, by venue and date (yyyy-MM-dd), or the shows
 * between two dates. Each getter returns true when a background load was queued and false when
 * the callback was already called.
 */
public interface _InterfaceShowTaker {

	boolean getData(BasicCallBack<List<ShowBean>> cb, String strShowGroupId, String strVenueId);

	boolean getDataByVenueDate(BasicCallBack<List<ShowBean>> cb, String strTargetDate, String strVenueId, String strShowGroupId);

	boolean getDateList(BasicCallBack<List<ShowBean>> cb, String strShowGroupId, String strVenueId, Date dtStartDate, Date dtEndDate);
}
