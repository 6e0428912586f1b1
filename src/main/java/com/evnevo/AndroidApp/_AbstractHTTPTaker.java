package com.evnevo.AndroidApp;

import com.evnevo.Tools.Net.NetUtil;

/**
 * A taker whose data is the body of one HTTP GET, turned into the value by dataProcess.
 */
public abstract class _AbstractHTTPTaker<T> extends _AbstractTaker<T> {

	public _AbstractHTTPTaker(_AbstractResourceTaker rt) {
		super(rt);
	}

	protected abstract String getHTTPUrl();

	protected abstract T dataProcess(String strData) throws Exception;

	@Override
	protected T loadingData() throws Exception {
		return dataProcess(NetUtil.getResult(getHTTPUrl(), _AbstractResourceTaker.HTTP_TIMEOUT));
	}
}
