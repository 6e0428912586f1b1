package com.evnevo.Tools.Net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jodd.util.Util;

/**
 * Plain HTTP GETs through java.net, which follows the JVM's proxy settings. Errors reach the
 * caller as the IOExceptions java.net raises (an HTTP error status as one too).
 */
public class NetUtil {

	/** @return a GET's connection, with the timeout for connecting and for each read */
	protected static HttpURLConnection connect(String strUrl, int intTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		conn.setConnectTimeout(intTimeout);
		conn.setReadTimeout(intTimeout);
		return conn;
	}

	/** @return the body of a GET as a stream */
	public static InputStream openStream(String strUrl, int intTimeout) throws IOException {
		return connect(strUrl, intTimeout).getInputStream();
	}

	/** @return the body of a GET as text, in the charset the response names, else UTF-8 */
	public static String getResult(String strUrl, int intTimeout) throws IOException {
		HttpURLConnection conn = connect(strUrl, intTimeout);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			Util.copyPipe(is, os, 8192);
		} finally {
			is.close();
		}
		String strType = conn.getContentType();
		int intCharset = strType == null ? -1 : strType.toLowerCase().indexOf("charset=");
		return os.toString(intCharset < 0 ? "UTF-8" : strType.substring(intCharset + 8).split(";")[0].replace("\"", "").trim());
	}
}
