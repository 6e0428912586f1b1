/*
 * A named set of sessions inside a Film's per-date map, with its name resolved by app locale.
 */
package com.zalvevo.server.object;

import com.zalvevo.base.Utils;

import java.util.List;

public class Group {
	public String groupId;
	public String name;
	public String nameAlt;
	public List<Session> sessionList;
	
	public String getLocaleName() {
		return Utils.getStringWithAppLocale(name, nameAlt);
	}
}
