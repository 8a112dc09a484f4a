package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * Base of the services that run their own requests
 * 
 */
public abstract class ServiceExecutor {

	// a non-blank override URL replaces the URL that the service builds
	protected String	mOverrideUrl;

	public ServiceExecutor(Context context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers, Integer timeout) {
		mOverrideUrl = overrideUrl;
	}

	public abstract void executeService(CallBack<JSONObject> resultCb, boolean ignoreEmptyResponse);

	public abstract String getCacheKey();
}
