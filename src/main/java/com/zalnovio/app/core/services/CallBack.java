package com.zalnovio.app.core.services;

/**
 * 
 * The result of a service: success with its value, or fail with a message
 * 
 */
public interface CallBack<T> {

	void success(T result);

	void fail(String message);
}
