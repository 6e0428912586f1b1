package com.evnevo.AndroidApp;

/**
 * Receives the result of an asynchronous request: either the data or the exception that stopped
 * it. It may be called at once from memory or later from a worker thread.
 */
public abstract class BasicCallBack<T> {

	public abstract void recivedData(T data);

	public abstract void onFail(Exception ex);
}
