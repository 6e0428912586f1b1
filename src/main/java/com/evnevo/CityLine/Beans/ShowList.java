/*
 * Holds ordered show beans with a version string and merges a base list with a change list, where
 * each change's strStatus picks its role: "DELETE" removes, "ADD" appends, anything else (null
 * included) replaces the entry with the same strId.
 */
package com.evnevo.CityLine.Beans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShowList extends ArrayList<ShowBean> {
	public String strVersionNo;

	public static ShowList merge(ShowList list1, ShowList list2) {

		ShowList ResultShowList = new ShowList();
		ShowList NewList = new ShowList();
		ShowList UpdateList = new ShowList();
		List<String> NewListIDs = new ArrayList<String>();
		List<String> UpdateListIDs = new ArrayList<String>();
		List<String> DeleteListIDs = new ArrayList<String>();
		Iterator<ShowBean> it2 = list2.iterator();
		while (it2.hasNext()) {
			ShowBean obj = it2.next();
			if (obj.strStatus != null && obj.strStatus.equals("DELETE")) {
				DeleteListIDs.add(obj.strId);
			} else if (obj.strStatus != null && obj.strStatus.equals("ADD")) {
				// handle new items
				NewList.add(obj);
				NewListIDs.add(obj.strId);
			} else {
				// handle updated items
				UpdateList.add(obj);
				UpdateListIDs.add(obj.strId);
			}
		}
		// Base order is kept, and an update without a matching base id is dropped. Example: base
		// A,B,C with changes B updated, C DELETE, D ADD gives A, B', D.
		Iterator<ShowBean> it1 = list1.iterator();
		while (it1.hasNext()) {

			ShowBean obj = it1.next();
			if (UpdateListIDs.contains(obj.strId)) {
				ResultShowList.add(UpdateList.get(UpdateListIDs
						.indexOf(obj.strId)));
			} else {
				if (!DeleteListIDs.contains(obj.strId)
						&& !NewListIDs.contains(obj.strId)) {
					ResultShowList.add(obj);
				}
			}

		}

		ResultShowList.addAll(NewList);

		return ResultShowList;
	}
}
