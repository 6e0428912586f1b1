/*
 * A CinemaSite extended with the cinema's bilingual name and its house ids, with the name resolved
 * by app locale.
 */
package com.zalvevo.server.object;

import com.zalvevo.base.Utils;

import java.util.ArrayList;

public class Cinema extends CinemaSite {
	public String cinemaNameChi;
	public String cinemaNameEng;
	public ArrayList<String> houseIds;
	
	public String getLocaleName() {
		return Utils.getStringWithAppLocale(cinemaNameChi, cinemaNameEng);
	}
}
