/*
 * Location and contact data for one site, with name and address each held in Chinese and English
 * and resolved through Utils.getStringWithAppLocale.
 */
package com.zalvevo.server.object;

import com.zalvevo.base.Utils;

public class CinemaSite {
	public String addressChi;
	public String addressEng;
	public String imageUrl;
	/**
	 * Coordinates are kept as strings and must be parsed before any numeric use.
	 */
	public String latitude;  //纬度
	public String longitude; //经度
	public String siteId;
	public String siteNameChi;
	public String siteNameEng;
	public String startDate;
	public String endDate;
	public String phoneNumber;
	
	public String getLocaleSiteName() {
		return Utils.getStringWithAppLocale(siteNameChi, siteNameEng);
	}
	
	public String getLocaleAddress() {
		return Utils.getStringWithAppLocale(addressChi, addressEng);
	}
}
