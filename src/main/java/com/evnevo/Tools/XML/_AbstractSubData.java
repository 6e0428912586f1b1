package com.evnevo.Tools.XML;

import java.util.List;

/**
 * A read-only view of one XML element. A path names child elements below this one, separated by
 * dots ("DURATION.ENG"); at each step the first child of that name is taken, and a null or empty
 * path means this element itself. Nothing here throws a checked exception.
 */
public abstract class _AbstractSubData {

	/** @return the trimmed text of the element at the path, "" if it is empty, null if it is absent */
	public abstract String getTagText(String strPath);

	/** @return the attribute of the element at the path, null if the element or the attribute is absent */
	public abstract String getTagAttribute(String strPath, String strAttribute);

	/** @return this element's own attribute, null if absent */
	public abstract String getAttribute(String strAttribute);

	/** @return this element's own trimmed text */
	public abstract String getText();

	/**
	 * @return the children named strItemTag of the element at strListPath, in document order (empty
	 *         when it has none), or null when that element is absent
	 */
	public abstract List<_AbstractSubData> getItems(String strListPath, String strItemTag);
}
