package com.zalnovio.app.core.services.override;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalnovio.app.core.services.CallBack;

import graph.GraphApiStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs one FacebookExecutor service against the Graph API stand-in (stubs/) and prints the JSON
 * given to success, or the message given to fail, and the cache key. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookExample {

	/**
	 * Stands in for the Facebook sign-in: stores the token and user id where it would.
	 */
	static void signIn(String token, String userId) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("access_token", token).putString("facebook_user_id", userId).commit();
	}

	/**
	 * Runs the service and idles the main looper, where AQuery delivers, until success or fail:
	 * gives the JSON given to success or the message given to fail.
	 */
	static Object execute(FacebookExecutor executor) throws InterruptedException {
		final Object[] result = new Object[1];
		executor.executeService(new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject json) {
				result[0] = json;
			}

			@Override
			public void fail(String message) {
				result[0] = message;
			}
		}, false);
		for (int i = 0; i < 1000 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result[0];
	}

	@Test
	public void run() throws Exception {
		GraphApiStub graph = new GraphApiStub(System.getProperty("graph.data", "stubs/graph-data.json"), Integer.getInteger("graph.port", 8089));
		try {
			signIn(System.getProperty("token"), System.getProperty("user"));
			JSONObject params = new JSONObject(System.getProperty("params", "{}")).put("graphPrefix", graph.prefix());
			FacebookExecutor executor = new FacebookExecutor(RuntimeEnvironment.getApplication(), System.getProperty("service"), params, null, System.getProperty("overrideUrl"), null, null);
			Object result = execute(executor);
			System.out.println(result instanceof JSONObject ? ((JSONObject) result).toString(2) : "fail: " + result);
			System.out.println("cache key: " + executor.getCacheKey());
		} finally {
			graph.stop();
		}
	}
}
