package com.evnevo.Tools.XML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML document with the platform's DOM parser and reads it through _AbstractSubData,
 * starting at the root element. The items it hands out read their own elements the same way.
 */
public class QuickReaderJDOM extends _AbstractSubData {

	protected Element element;

	/** @throws Exception when the text is not well-formed XML */
	public QuickReaderJDOM(String strXml) throws Exception {
		this(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(strXml))).getDocumentElement());
	}

	protected QuickReaderJDOM(Element element) {
		this.element = element;
	}

	/** @return the element at the dotted path below this one, or null */
	protected Element find(String strPath) {
		Element current = element;
		if (strPath == null || strPath.length() == 0) return current;
		for (String strName : strPath.split("\\.")) {
			Element next = null;
			for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
				if (n instanceof Element && n.getNodeName().equals(strName)) next = (Element) n;
			}
			if (next == null) return null;
			current = next;
		}
		return current;
	}

	@Override
	public String getTagText(String strPath) {
		Element e = find(strPath);
		return e == null ? null : e.getTextContent().trim();
	}

	@Override
	public String getTagAttribute(String strPath, String strAttribute) {
		Element e = find(strPath);
		return e == null || !e.hasAttribute(strAttribute) ? null : e.getAttribute(strAttribute);
	}

	@Override
	public String getAttribute(String strAttribute) {
		return getTagAttribute(null, strAttribute);
	}

	@Override
	public String getText() {
		return getTagText(null);
	}

	@Override
	public List<_AbstractSubData> getItems(String strListPath, String strItemTag) {
		Element list = find(strListPath);
		if (list == null) return null;
		List<_AbstractSubData> items = new ArrayList<_AbstractSubData>();
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(strItemTag)) items.add(new QuickReaderJDOM((Element) n));
		}
		return items;
	}
}
