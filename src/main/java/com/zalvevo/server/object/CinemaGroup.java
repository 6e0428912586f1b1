/*
 * Groups cinemas under one id and a bilingual name; getLocaleName passes both name variants to
 * Utils.getStringWithAppLocale.
 */
package com.zalvevo.server.object;

import com.zalvevo.base.Utils;

import java.util.ArrayList;

public class CinemaGroup {
	public String groupId;
	public String groupNameChi;
	public String groupNameEng;
	public ArrayList<Cinema> cinemas;
	
	public String getLocaleName() {
		return Utils.getStringWithAppLocale(groupNameChi, groupNameEng);
	}
}
