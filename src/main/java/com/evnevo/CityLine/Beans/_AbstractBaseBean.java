package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the CityLine beans. An element's OID attribute is its id and its STATUS attribute its
 * state; in a list of changes STATUS is ADD, DELETE or anything else for an update. Beans are kept
 * on disk with Java serialization. Two beans of one class with the same id are the same entry.
 */
public abstract class _AbstractBaseBean implements Serializable {
	public String strId;
	public String strStatus;

	public _AbstractBaseBean() {
	}

	public _AbstractBaseBean(_AbstractSubData sd) {
		strId = sd.getAttribute("OID");
		strStatus = sd.getAttribute("STATUS");
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && strId != null && strId.equals(((_AbstractBaseBean) obj).strId);
	}

	@Override
	public int hashCode() {
		return strId == null ? 0 : strId.hashCode();
	}

	/**
	 * Applies the changes in delta to full by the rule of ShowList.merge: an update replaces the
	 * entry of its id in place, ADD entries go last, DELETE ids drop out, and updates of ids that
	 * full lacks are dropped. A null list counts as empty. The result is a new list.
	 */
	public static List merge(List<? extends _AbstractBaseBean> full, List<? extends _AbstractBaseBean> delta) {
		List<_AbstractBaseBean> result = new ArrayList<_AbstractBaseBean>();
		List<_AbstractBaseBean> newList = new ArrayList<_AbstractBaseBean>();
		List<_AbstractBaseBean> updateList = new ArrayList<_AbstractBaseBean>();
		List<String> newIds = new ArrayList<String>();
		List<String> updateIds = new ArrayList<String>();
		List<String> deleteIds = new ArrayList<String>();
		if (delta != null) {
			for (_AbstractBaseBean bean : delta) {
				if ("DELETE".equals(bean.strStatus)) {
					deleteIds.add(bean.strId);
				} else if ("ADD".equals(bean.strStatus)) {
					newList.add(bean);
					newIds.add(bean.strId);
				} else {
					updateList.add(bean);
					updateIds.add(bean.strId);
				}
			}
		}
		if (full != null) {
			for (_AbstractBaseBean bean : full) {
				if (updateIds.contains(bean.strId)) {
					result.add(updateList.get(updateIds.indexOf(bean.strId)));
				} else if (!deleteIds.contains(bean.strId) && !newIds.contains(bean.strId)) {
					result.add(bean);
				}
			}
		}
		result.addAll(newList);
		return result;
	}
}
