package com.evnevo.AndroidApp.AD;

import com.evnevo.AndroidApp._AbstractHTTPTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.XML.QuickReaderJDOM;
import com.evnevo.Tools.XML._AbstractSubData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The in-house banner list of one app id, per language, from the ad-list API: GET
 * api?appid=..&amp;(common parameters), answered by XML whose items/item elements each make an
 * ADBean. Kept for two hours.
 */
public class ADTaker extends _AbstractHTTPTaker<List<ADBean>> {

	protected String strAPI;
	protected String strAppId;

	public ADTaker(_AbstractResourceTaker rt, String strAPI, String strAppId) {
		super(rt);
		this.strAPI = strAPI;
		this.strAppId = strAppId;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "ADLISTAPI-" + strAppId + "-" + rt.getCurrentLang();
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLimit = Calendar.getInstance();
		gcLimit.add(Calendar.HOUR, -2);
		return gcDataCreationTime.before(gcLimit);
	}

	@Override
	protected String getHTTPUrl() {
		return strAPI + "?appid=" + strAppId + "&" + rt.getCommonParameter();
	}

	@Override
	protected List<ADBean> dataProcess(String strData) throws Exception {
		List<ADBean> lstAD = new ArrayList<ADBean>();
		List<_AbstractSubData> lstItem = new QuickReaderJDOM(strData).getItems("items", "item");
		if (lstItem != null) {
			for (_AbstractSubData item : lstItem) lstAD.add(new ADBean(item));
		}
		return lstAD;
	}

	/** Frees the banners of the list in memory; they download again when they are shown. */
	public void freeMemory() {
		List<ADBean> lstAD = getCurrentData();
		if (lstAD != null) {
			for (ADBean ad : lstAD) ad.freeMemory();
		}
	}
}
