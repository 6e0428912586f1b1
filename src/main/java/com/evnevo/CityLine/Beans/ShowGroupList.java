package com.evnevo.CityLine.Beans;

import java.util.ArrayList;

/**
 * The show groups (movies) of one answer, with the version of the catalogue it reflects.
 */
public class ShowGroupList extends ArrayList<ShowGroupBean> {
	public String strVersionNo;

	/** Applies list2 as changes to list1 (_AbstractBaseBean.merge); strVersionNo is not set. */
	public static ShowGroupList merge(ShowGroupList list1, ShowGroupList list2) {
		ShowGroupList result = new ShowGroupList();
		result.addAll(_AbstractBaseBean.merge(list1, list2));
		return result;
	}
}
