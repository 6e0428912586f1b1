package com.evnevo.AndroidApp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cached asynchronous loader with one entry per key prefix: keys with the same prefix share
 * the entry. Data that is not expired is handed out from memory; otherwise one background load
 * runs, and every callback that asks meanwhile waits for it. Callbacks come from that loader's
 * thread, or from the caller's thread when the data is in memory.
 */
public abstract class _AbstractKeyTaker<T, K> {

	protected static final boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG;

	protected _AbstractResourceTaker rt;

	/** The entries, by key prefix. */
	private final Map<String, Entry> mpEntry = new HashMap<String, Entry>();

	private class Entry {
		T data;
		Calendar gcCreated;
		/** The callbacks waiting for the load in flight; null when none runs. */
		List<BasicCallBack<T>> lstWaiting;
	}

	public _AbstractKeyTaker(_AbstractResourceTaker rt) {
		this.rt = rt;
	}

	protected abstract String getDataKeyPrefix(K key);

	/** Called only when data exists, with the time it was loaded. */
	protected abstract boolean isExpired(Calendar gcDataCreationTime);

	protected abstract T loadingData(K key) throws Exception;

	/**
	 * @return true when the callback waits for a background load, false when it was already called
	 *         with the data in memory
	 */
	public boolean getData(final K key, BasicCallBack<T> cb) {
		final Entry entry;
		T data;
		synchronized (this) {
			entry = entry(key);
			if (entry.lstWaiting == null && (entry.data == null || isExpired(entry.gcCreated))) {
				entry.lstWaiting = new ArrayList<BasicCallBack<T>>();
				new Thread() {
					@Override
					public void run() {
						load(key, entry);
					}
				}.start();
			}
			if (entry.lstWaiting != null) {
				entry.lstWaiting.add(cb);
				return true;
			}
			data = entry.data;
		}
		cb.recivedData(data);
		return false;
	}

	/** @return the data in memory for the key, expired or not, or null */
	public synchronized T getCurrentData(K key) {
		return entry(key).data;
	}

	private Entry entry(K key) {
		String strPrefix = getDataKeyPrefix(key);
		Entry entry = mpEntry.get(strPrefix);
		if (entry == null) {
			entry = new Entry();
			mpEntry.put(strPrefix, entry);
		}
		return entry;
	}

	private void load(K key, Entry entry) {
		T data = null;
		Exception failure = null;
		try {
			data = loadingData(key);
		} catch (Exception e) {
			failure = e;
		} catch (Throwable t) {
			failure = new Exception(t);
		}
		List<BasicCallBack<T>> lstWaiting;
		synchronized (this) {
			if (failure == null) {
				entry.data = data;
				entry.gcCreated = Calendar.getInstance();
			}
			lstWaiting = entry.lstWaiting;
			entry.lstWaiting = null;
		}
		for (BasicCallBack<T> cb : lstWaiting) {
			try {
				if (failure == null) cb.recivedData(data);
				else cb.onFail(failure);
			} catch (RuntimeException e) {
				Log.e(getClass().getName(), "callback failed", e);
			}
		}
	}
}
