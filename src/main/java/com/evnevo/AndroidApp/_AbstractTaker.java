package com.evnevo.AndroidApp;

/**
 * A cached asynchronous loader of one value (see _AbstractKeyTaker); its key prefix may still
 * change over time, such as with the language, and each prefix keeps its own value.
 */
public abstract class _AbstractTaker<T> extends _AbstractKeyTaker<T, Void> {

	public _AbstractTaker(_AbstractResourceTaker rt) {
		super(rt);
	}

	protected abstract String getDataKeyPrefix();

	protected abstract T loadingData() throws Exception;

	@Override
	protected final String getDataKeyPrefix(Void key) {
		return getDataKeyPrefix();
	}

	@Override
	protected final T loadingData(Void key) throws Exception {
		return loadingData();
	}

	/** @see _AbstractKeyTaker#getData(Object, BasicCallBack) */
	public boolean getData(BasicCallBack<T> cb) {
		return getData(null, cb);
	}

	/** @return the data in memory, expired or not, or null */
	public T getCurrentData() {
		return getCurrentData(null);
	}

	/** @return the data in memory; throws IllegalStateException when nothing is loaded yet */
	public T getRunningData() {
		T data = getCurrentData();
		if (data == null) throw new IllegalStateException(getDataKeyPrefix() + " not loaded yet");
		return data;
	}
}
