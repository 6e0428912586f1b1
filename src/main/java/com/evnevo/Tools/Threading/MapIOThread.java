package com.evnevo.Tools.Threading;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * A thread that runs kickOff once with its input map; what kickOff throws is logged and ends the
 * thread.
 */
public abstract class MapIOThread extends Thread {

	protected Map input;

	public MapIOThread() {
		this(new HashMap());
	}

	public MapIOThread(Map input) {
		this.input = input;
	}

	public abstract Map kickOff(Map input) throws Throwable;

	@Override
	public void run() {
		try {
			kickOff(input);
		} catch (Throwable t) {
			Log.e(getClass().getName(), "kickOff failed", t);
		}
	}
}
