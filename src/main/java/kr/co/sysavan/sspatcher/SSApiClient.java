/*
 * Wraps a remote HTTP API for player registration, per-player metadata, counters, events and
 * payment notices, and caches the credentials it receives in the app's private SharedPreferences.
 * Each network method checks connectivity through Patcher.isNetworkConnected, builds a URL from
 * baseUrl and, for POSTs, a list of form parameters, then runs a fresh HttpRequestTask on
 * ExecutorPool's executor. The task's ResponseCallback turns the raw body into the caller's typed
 * callback. The register methods fill publicKey, privateKey, realm and playerName, which the
 * metadata, event and clear calls read, so a registration should succeed before those calls.
 * setApplication should be called first, since every preference helper returns early or returns
 * its default while the application is null.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client class including related SSApi
 */
public class SSApiClient {
	private static Handler mainHandler = new Handler();
	
	/**
	 * Tag passed to Logger.debug for every message this client writes.
	 */
	static String logTag = "ssapi";
	/**
	 * Name of the private preferences file that putPreference, getPreference and removePreference
	 * all share; credentials, the device id and social user ids are stored here.
	 */
	private static String prefsName = "SSApiPreference";
	
	/**
	 * Shared instance handed out by getInstance; the public constructor can still create
	 * independent clients with their own credential fields.
	 */
	private static SSApiClient instance = null;
	
	/**
	 * Sent as public_key on read-only queries (listEvents, getPlayerMeta); filled by a register
	 * method or loaded from preferences.
	 */
	private String publicKey = null;
	/**
	 * Sent as private_key on writes (applyForEvent, setPlayerMeta, setMetaSimple, clearMeta);
	 * stays null until a register method succeeds or finds cached keys.
	 */
	private String privateKey = null;
	private String playerName = null;
	private String userId = null;
	
	/**
	 * Realm returned by registration, sent with listEvents.
	 */
	private String realm = null;
			
	/**
	 * Context for preferences and network checks; null until setApplication is called.
	 */
	private Application application = null;
	
	/** Request base url, the "sspatcher.api.url" system property when set */
	private String baseUrl = null;
	
	public SSApiClient() {
		// The property is read once here, so changing it after construction does not affect this
		// instance.
		baseUrl = System.getProperty("sspatcher.api.url", "https://api.sysavan.co.kr");
	}
	
	/**
	 * Creates the client on first call and returns that same object afterwards.
	 */
	public static SSApiClient getInstance() {
		if (instance == null) {
			instance = new SSApiClient();
		}
		return instance;
	}
	
	/**
	 * Name and value of one form field sent in a POST body.
	 */
	private interface NameValuePair {
		String getName();
		String getValue();
	}
	
	/**
	 * Raw transport result: success is true only for a 2xx response whose body was read, and
	 * content is null whenever success is false.
	 */
	public interface ResponseCallback {
		public void onResponse(boolean success, String content);
	}
	
	/**
	 * Form field holder; the name must be non-empty, while the value is stored as given, including
	 * null.
	 */
	static private class NameValueParam implements NameValuePair {
		private String name = null;
		private String value = null;
		
		public NameValueParam(String name, String value) {
			// TextUtils.isEmpty is true for both null and "", so either kind of name is rejected.
			if (TextUtils.isEmpty(name)) {
				throw new IllegalArgumentException("Name must not be null");
			}
			
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String getValue() {
			return this.value;
		}
	}
	
	
	/**
	 * One-shot request: configure must be called before execute, and each API method builds a new
	 * task, so tasks never share url, params or callback.
	 */
	class HttpRequestTask extends AsyncTaskHolder {
		private List<NameValuePair> params = null;
		private String url = "";
		private ResponseCallback callback = null;
		
		/**
		 * Performs the blocking HTTP call and reports the outcome through the configured callback
		 * on the same thread that runs doInBackground; nothing here posts back to the main thread.
		 */
		protected Long doRequest(Long... arg0) {
			try {
				// With no params the builder keeps OkHttp's default GET; the getters such as
				// getCounter and getPlayerMeta rely on this.
				Request.Builder rb = new Request.Builder().url(url);
				// parameters are sent as a form body
				if (params != null) {
					FormBody.Builder builder = new FormBody.Builder();
					for (NameValuePair p : params) {
						builder.add(p.getName(), p.getValue());
					}
					// Any non-null list, even an empty one, turns the request into a POST with a
					// form body.
					rb.post(builder.build());
				}
				
				// execute() blocks until the response headers arrive, which is why this runs
				// inside the background task.
				Response response = OkHttpProvider.getClient().newCall(rb.build()).execute();
				// Non-2xx statuses are turned into an exception so the single catch below handles
				// them like network failures.
				if (!response.isSuccessful()) {
					// The response is closed before throwing so its connection is released; only
					// the code and message are read afterwards.
					response.close();
					throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
				} else {
					// string() reads the whole body into memory. An exception thrown by the
					// callback here is also caught below, so the same callback can then be called
					// a second time with false.
					callback.onResponse(true, response.body().string());
				}
			} catch (Exception e) {
				Logger.debug(logTag, String.format("httpRequest exception : %s", e.getMessage()));
				try {
					// Wrapped in its own try so an exception from the failure callback does not
					// escape the background task.
					callback.onResponse(false, null);
				} catch (Exception e1) {
					/* IGNORE */
				}
			}
			// The task's result carries nothing; all output goes through the callback.
			return null;
		}
		
		public void configure(String url, List<NameValuePair> params, ResponseCallback callback) {
			this.params = params;
			this.url = url;
			this.callback = callback;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Callers pass new Long[0], whose runtime type makes this cast succeed.
			return doRequest((Long[]) params);
		}
	}
	
	/**
	 * Registers the counter value.
	 * 
	 * @param counterId Counter key.
	 * @param point Counter value.
	 * @param title Title sent with the value.
	 * @param password Password to access counter information.
	 * @param listener Listener.
	 */
	public void updateCounter(final String counterId, final int point, final String title, final String password, CounterUpdateCallback listener) {
		// When offline the listener is called at once on the caller's thread with no request made;
		// otherwise it is called later from the request task.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onCounterUpdate(false, counterId, null);
			return;
		}

		// counterId is inserted into the path as given, so the same URL serves both updateCounter
		// (POST) and getCounter (GET).
		String url = String.format("%s/counter/%s", this.baseUrl, counterId);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Locale.US keeps the digits ASCII whatever the device locale; for example point 1500 is
		// sent as "1500".
		params.add(new NameValueParam("value", String.format(Locale.US, "%d", point)));
		
		// A null title or password is left out of the form rather than sent empty.
		if (title != null)
			params.add(new NameValueParam("title", title));
		
		if (password != null)
			params.add(new NameValueParam("password", password));
		
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				if (success && content != null) {
					// The body is handed over as the raw response string, not parsed.
					listener.onCounterUpdate(true, counterId, content);
				} else {
					listener.onCounterUpdate(false, counterId, null);
				}
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Receives the raw response string of updateCounter as value, or null on failure.
	 */
	public interface CounterUpdateCallback {
		public void onCounterUpdate(boolean success, String counterId, Object value);
	}
	
	/**
	 * Reads a counter with a GET on the same path that updateCounter posts to; the listener gets
	 * the raw body string on success.
	 */
	public void getCounter(final String counterId, final CounterGetCallback listener) {
		if (!Patcher.isNetworkConnected(application)) {
			listener.onCounterGet(false, counterId, null);
			return;
		}
		
		String url = String.format("%s/counter/%s", this.baseUrl, counterId);
		
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, null, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				if (success && content != null) {
					listener.onCounterGet(true, counterId, content);
				} else {
					listener.onCounterGet(false, counterId, null);
				}
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Receives the raw response string of getCounter as value, or null on failure.
	 */
	public interface CounterGetCallback {
		public void onCounterGet(boolean success, String counterId, Object value);
	}
	
	/**
	 * Clears the cached credentials and their stored preferences.
	 */
	public void clearCredentials() {
		// Resets both the in-memory fields and their stored copies so the next register call
		// misses its cache and goes to the server. SSAPI_DEVICE_ID is not removed, so the same
		// device id is reused for the next registration.
		this.publicKey = null;
		this.privateKey = null;
		this.playerName = null;
		this.userId = null;
		this.realm = null;
		removePreference("SSAPI_PUBLIC_KEY");
		removePreference("SSAPI_PRIVATE_KEY");
		removePreference("SSAPI_REALM");
		removePreference("SSAPI_PLAYER_INFO_NAME");
		removePreference("SSAPI_KAKAO_USERID");
		removePreference("SSAPI_FACEBOOK_USERID");
	}
	
	/**
	 * Remove the value.
	 * 
	 * @param name Key name
	 */
	public void removePreference(final String name) {
		// Without an application no preferences are reachable, so the call silently does nothing.
		if (this.application == null) {
			return;
		}
		
		SharedPreferences prefs = this.application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		// An absent key needs no edit, so no editor is created for it.
		if (!prefs.contains(name)) {
			return;
		}
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		if (prefsEditor != null) {
			prefsEditor.remove(name);
			// apply() updates the in-memory preferences at once and writes to disk asynchronously.
			prefsEditor.apply();
		}
	}
	
	/**
	 * Requests meta information connected to Kakao account
	 * 
	 * @param userId Kakao user id
	 * @param userKey Player's key among Kakao users. This value should be arranged to be unique.
	 * @param key Meta key
	 * @param tag SDK will send to listener as it is.
	 * @param listener Listener
	 */
	public void getKakaoMeta(final String userId, final String userKey, final String key, final String tag, final MetaTaggedCallback listener) {
		// Sends key, user_id and client_id as a POST form and returns the whole parsed response
		// object as a JSON string.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onMetaResult(false, null, tag);
			return;
		}
		
		String url;
		List<NameValuePair> params;
		try {
			url = String.format("%s/player/connect/kakao/meta/", this.baseUrl);
			
			params = new ArrayList<NameValuePair>();
			params.add(new NameValueParam("key", key));
			params.add(new NameValueParam("user_id", userId));
			params.add(new NameValueParam("client_id", userKey));
			// Blank or whitespace-only tags are not sent; for example "  " is dropped, while "a"
			// is sent as _tag.
			if (tag != null && tag.trim().length() > 0) {
				params.add(new NameValueParam("_tag", tag));
			}
		} catch (Exception e) {
			listener.onMetaResult(false, null, tag);
			return;
		}
			
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				try {
					if (success && content != null) {
						JSONObject jobj = new JSONObject(content);
						// On success the tag comes from the server's _tag field, or "" when
						// absent, not from the caller; only the failure paths return the caller's
						// tag.
						String echoedTag = jobj.optString("_tag", "");
						// The body is parsed and serialized again, so the listener receives
						// normalized JSON; a body that is not a JSON object lands in the catch and
						// fails.
						listener.onMetaResult(true, jobj.toString(), echoedTag);
						return;
					}
				} catch (Exception e) {
					/* IGNORE */
				}
				
				// Reached on transport failure and on a body that fails to parse; the caller's own
				// tag is returned.
				listener.onMetaResult(false, null, tag);
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Requests meta information connected to Facebook account
	 * 
	 * @param userId Facebook user id
	 * @param userKey Player's key among Facebook users. This value should be arranged to be unique.
	 * @param key Meta key
	 * @param tag SDK will send to listener as it is.
	 * @param listener Listener
	 */
	public void getFacebookMeta(final String userId, final String userKey, final String key, final String tag, final MetaTaggedCallback listener) {
		// Same flow as getKakaoMeta, posting to the facebook meta path with the same fields and
		// the same tag handling.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onMetaResult(false, null, tag);
			return;
		}
		
		String url;
		List<NameValuePair> params;
		try {
			url = String.format("%s/player/connect/facebook/meta/", this.baseUrl);
			
			params = new ArrayList<NameValuePair>();
			params.add(new NameValueParam("key", key));
			params.add(new NameValueParam("user_id", userId));
			params.add(new NameValueParam("client_id", userKey));
			if (tag != null && tag.trim().length() > 0) {
				params.add(new NameValueParam("_tag", tag));
			}
		} catch (Exception e) {
			listener.onMetaResult(false, null, tag);
			return;
		}
			
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				try {
					if (success && content != null) {
						JSONObject jobj = new JSONObject(content);
						String echoedTag = jobj.optString("_tag", "");
						listener.onMetaResult(true, jobj.toString(), echoedTag);
						return;
					}
				} catch (Exception e) {
					/* IGNORE */
				}
				
				listener.onMetaResult(false, null, tag);
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Callback for the two social meta lookups; value is a JSON object string on success.
	 */
	public interface MetaTaggedCallback {
		public void onMetaResult(boolean success, Object value, String tag);
	}
	
	/**
	 * Must be set before the network and preference methods are used; the register methods also
	 * call getApplicationContext on it when creating a device id.
	 */
	public void setApplication(Application app) {
		this.application = app;
	}
	
	/**
	 * Callback for setPlayerMeta; value is the JSON object found under the requested key, as a
	 * string.
	 */
	public interface MetaCallback {
		public void onMetaValue(boolean success, Object value, String tag);
	}
	
	/**
	 * Applies for an event and acquires the applied count.
	 * 
	 * @param eventId
	 * @param listener
	 */
	public void applyForEvent(final int eventId, final CountCallback listener) {
		// The offline path reports a count of 0 together with false.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onCount(false, 0);
			return;
		}

		// getRawOffset is the zone's standard offset in milliseconds and ignores daylight saving;
		// dividing by 1000 gives seconds. For example, UTC+9 gives 32400000 / 1000 = 32400, sent
		// as "+32400", and UTC-5 is sent as "-18000".
		int tz_offset = TimeZone.getDefault().getRawOffset() / 1000;
		String s_tz_offset = String.format(Locale.US, "%+d", tz_offset);
		
		// privateKey goes in the query string; if no registration has set it, String.format writes
		// the text "null" in its place.
		String url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", this.baseUrl, this.privateKey, eventId, s_tz_offset);
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, null, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				try {
					if (success && content != null) {
						JSONObject jobj = new JSONObject(content);
						// HTTP success alone is not enough: the body must have success set to
						// true, and a missing count is read as 0.
						if (jobj.optBoolean("success", false)) {
							int count = jobj.optInt("count");
							listener.onCount(true, count);
							return;
						}
					}
				} catch (Exception e) {
					/* IGNORE */
				}
				
				listener.onCount(false, 0);
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * count is meaningful only when success is true; it is 0 on every failure path.
	 */
	public interface CountCallback {
		public void onCount(boolean success, int count);
	}

	/**
	 * Adds Preference for this app
	 * @param key Key
	 * @param value Value
	 */
	public void putPreference(final String key, final String value) {
		// Writes nothing when no application is set; a null value is passed on to putString as
		// given.
		if (this.application == null) {
			return;
		}

		SharedPreferences prefs = this.application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		if (prefsEditor != null) {
			prefsEditor.putString(key, value);
			prefsEditor.apply();
		}
	}

	/**
	 * Finds the value.
	 * 
	 * @param name Key name.
	 * @return Value. If the value does not exist, it would be defaultVal.
	 */
	public String getPreference(final String name, final String defaultVal) {
		// Returns defaultVal when there is no application or no stored entry for name.
		if (this.application == null) {
			return defaultVal;
		}

		SharedPreferences prefs = this.application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs == null) return defaultVal;
		
		// Every write in this class stores strings, so getString matches the stored types.
		return prefs.getString(name, defaultVal);
	}
	
	/**
	 * Set key-values (string) and accumulate values
	 * @param key
	 * @param value
	 * @param tag Tag that the server returns with the result.
	 * @param getKey Key whose value the server returns. If empty, key is used.
	 * @param operator Operator used to accumulate the value.
	 * @param listener Listener.
	 */
	public void setPlayerMeta(final String key, String value, String tag, String getKey, String operator, final MetaCallback listener) {
		// Posts value, private_key and key, plus optional _tag and operator, to set_meta, then
		// reads back the value stored under getkey from the response.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onMetaValue(false, null, tag);
			return;
		}
		
		String url;
		List<NameValuePair> params;
		try {
			url = String.format("%s/player/set_meta/", this.baseUrl);
			
			params = new ArrayList<NameValuePair>();
			params.add(new NameValueParam("value", value));
			params.add(new NameValueParam("private_key", this.privateKey));
			params.add(new NameValueParam("key", key));
			if (tag != null && tag.trim().length() > 0) {
				params.add(new NameValueParam("_tag", tag));
			}
			// getKey falls back to key when null or blank; for example key "gold" with getKey ""
			// sends getkey=gold and reads jobj["gold"].
			if (getKey == null || getKey.trim().length() <= 0) {
				getKey = key;
			}
			if (operator != null && operator.trim().length() > 0) {
				params.add(new NameValueParam("operator", operator));
			}
			params.add(new NameValueParam("getkey", getKey));
		} catch (Exception e) {
			listener.onMetaValue(false, null, tag);
			return;
		}
			
		// A final copy is needed because getKey is reassigned above and the anonymous callback can
		// only capture effectively final locals.
		final String metaKey = getKey;
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				try {
					if (success && content != null) {
						JSONObject jobj = new JSONObject(content);
						if (jobj.optBoolean("success", false)) {
							// getJSONObject throws when the entry is missing or not an object,
							// which the catch turns into a failure with the caller's tag.
							JSONObject val = jobj.getJSONObject(metaKey);
							String echoedTag = jobj.optString("_tag", "");
							listener.onMetaValue(true, val.toString(), echoedTag);
							return;
						}
					}
				} catch (Exception e) {
					/* IGNORE */
				}
				
				listener.onMetaValue(false, null, tag);
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Callback for requestKakaoPayment; true only when the server's body reports success.
	 */
	public interface PaymentCallback {
		public void onPayment(boolean success);
	}
	
	/**
	 * Notify the payment of Kakao.
	 * 
	 * @param userId Kakao user number. UserProfile id
	 * @param userKey Player's key among Kakao users. This value should be arranged to be unique.
	 * @param appId Value sent as platform
	 * @param appName Value sent as os
	 * @param price Purchase price
	 * @param currency Currency
	 * @param country Country ISO code
	 * @param listener Listener
	 */
	public void requestKakaoPayment(final String userId, final String userKey, final String appId, final String appName, final String price, final String currency, final String country, final PaymentCallback listener) {
		// Posts the purchase details as a form. appId is sent under the name platform and appName
		// under os, matching the parameter documentation above.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onPayment(false);
			return;
		}
		
		String url;
		List<NameValuePair> params;
		try {
			url = String.format("%s/player/connect/kakao/payment/", this.baseUrl);
			
			params = new ArrayList<NameValuePair>();
			params.add(new NameValueParam("user_id", userId));
			params.add(new NameValueParam("client_id", userKey));
			
			params.add(new NameValueParam("platform", appId));
			params.add(new NameValueParam("os", appName));
			
			params.add(new NameValueParam("price", price));
			params.add(new NameValueParam("currency", currency));
			params.add(new NameValueParam("country_iso", country));
		} catch (Exception e) {
			listener.onPayment(false);
			return;
		}
			
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				try {
					if (success && content != null) {
						JSONObject jobj = new JSONObject(content);
						// Only a parsed body with success true counts; a 2xx response without it
						// reports false.
						if (jobj.optBoolean("success", false)) {
							listener.onPayment(true);
							return;
						}
					}
				} catch (Exception e) {
					/* IGNORE */
				}
				
				listener.onPayment(false);
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Clear key value
	 * 
	 * @param key Key
	 * @param tag Passed back to the listener as it is
	 * @param listener Listener
	 */
	public void clearMeta(final String key, final String tag, final ClearCallback listener) {
		// Posts private_key, key and an optional non-blank _tag to clear_meta.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onClear(false, tag);
			return;
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValueParam("private_key", this.privateKey));
		params.add(new NameValueParam("key", key));
		if (tag != null && tag.trim().length() > 0) {
			params.add(new NameValueParam("_tag", tag));
		}
		
		String url = String.format("%s/player/clear_meta/", this.baseUrl);
		
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				// Success here reflects only the HTTP status, since the body is never examined;
				// the caller's tag is always returned, not one echoed by the server.
				listener.onClear(success, tag);
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Callback for clearMeta; tag is the one the caller passed in.
	 */
	public interface ClearCallback {
		public void onClear(boolean success, String tag);
	}
	
	/**
	 * Player registers and acquires keys and other information with device Id.
	 * 
	 * @param realm Realm.
	 * @param listener Listener
	 */
	public void registerDevice(String realm, final RegisterCallback listener) {
		// A stored public key, private key and realm together mean an earlier registration
		// succeeded, so the fields are loaded from preferences and no request is sent.
		String pubKey = getPreference("SSAPI_PUBLIC_KEY", null);
		String privKey = getPreference("SSAPI_PRIVATE_KEY", null);
		String tempRealm = getPreference("SSAPI_REALM", null);
		if (pubKey != null && privKey != null && tempRealm != null) {
			// 이미 로컬에 성공한 정보가 있으므로 그냥 돌려보냄
			this.publicKey = pubKey;
			this.privateKey = privKey;
			this.realm = tempRealm;
			// The player name may be absent from preferences, in which case playerName is null.
			this.playerName = getPreference("SSAPI_PLAYER_INFO_NAME", null);
			Logger.debug(logTag, "Already registered. Call listener with local data, user_id=" + playerName);
			listener.onRegistered(true, false);
			return;
		}
		// Connectivity is checked only after the cache, so a device registered earlier can still
		// report success while offline.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onRegistered(false, false);
			return;
		}
		
		// The device id is created once and persisted, so every later registration from this
		// install sends the same value.
		String deviceId = getPreference("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = UdidManager.getUdid(application.getApplicationContext());
			putPreference("SSAPI_DEVICE_ID", deviceId);
		}
		
		String url = "";
		List<NameValuePair> params = null;
		try {
			url = String.format("%s/player/register/", this.baseUrl);
			
			params = new ArrayList<NameValuePair>();
			params.add(new NameValueParam("realm", realm));
			params.add(new NameValueParam("device_id", deviceId));
		} catch (Exception e) {
			/* IGNORE */
		}
			
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				// Only a 2xx response with a body reaches parsing; anything else reports false.
				if (success && content != null) {
					JSONObject respObj = null;
					boolean isNew = false;
					try {
						respObj = new JSONObject(content);
						// The fields are overwritten as soon as the body parses, before the key
						// check below decides whether to store them.
						publicKey = respObj.optString("public_key");
						privateKey = respObj.optString("private_key");
						playerName = respObj.optString("name");
						SSApiClient.this.realm = respObj.optString("realm");
						// optBoolean yields false when "new" is missing, so isNew is true only if
						// the server says so.
						isNew = respObj.optBoolean("new");
					} catch (JSONException e) {
						respObj = null;
						e.printStackTrace();
					}
					
					// respObj is null only when parsing failed. optString returns "" for absent
					// fields, so a parsed response without both keys is not stored and fails.
					if (respObj != null && !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey)) {
						// Stored so the cache check at the top of the register methods succeeds
						// next time.
						putPreference("SSAPI_PUBLIC_KEY", publicKey);
						putPreference("SSAPI_PRIVATE_KEY", privateKey);
						putPreference("SSAPI_REALM", SSApiClient.this.realm);
						putPreference("SSAPI_PLAYER_INFO_NAME", playerName);
						listener.onRegistered(true, isNew);
					} else {
						listener.onRegistered(false, false);
					}
				} else {
					listener.onRegistered(false, false);
				}
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * isNew is true only for a fresh server registration; both the cached path and every failure
	 * report false.
	 */
	public interface RegisterCallback {
		public void onRegistered(boolean success, boolean isNew);
	}
	
	/**
	 * Hand over the Kakao account to a newly generated ssapi code. (save)
	 * 
	 * @param realm Realm.
	 * @param userId Kakao user id
	 * @param accessToken Access token value
	 * @param userKey Player's key among Kakao users. This value should be arranged to be unique.
	 * @param sdkver SDK version
	 * @param listener Listener.
	 */
	public void registerKakao(String realm, final String userId, final String accessToken, final String userKey, final String sdkver, final RegisterCallback listener) {
		// The cache path also needs a stored social user id; only its presence is checked, and it
		// is not compared with userId.
		String pubKey = getPreference("SSAPI_PUBLIC_KEY", null);
		String privKey = getPreference("SSAPI_PRIVATE_KEY", null);
		String tempRealm = getPreference("SSAPI_REALM", null);
		String kakaoId = getPreference("SSAPI_KAKAO_USERID", null);
		if (pubKey != null && privKey != null && tempRealm != null && kakaoId != null) {
			// 이미 로컬에 성공한 정보가 있으므로 그냥 돌려보냄
			this.publicKey = pubKey;
			this.privateKey = privKey;
			this.realm = tempRealm;
			this.playerName = getPreference("SSAPI_PLAYER_INFO_NAME", null);
			Logger.debug(logTag, "Already registered. Call listener with local data, user_id=" + playerName);
			listener.onRegistered(true, false);
			return;
		}
		
		// As in registerDevice, connectivity is checked only after the cache check.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onRegistered(false, false);
			return;
		}
		
		String deviceId = getPreference("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = UdidManager.getUdid(application.getApplicationContext());
			putPreference("SSAPI_DEVICE_ID", deviceId);
		}
		
		String url = "";
		List<NameValuePair> params = null;
		try {
			url = String.format("%s/player/connect/kakao/register/", this.baseUrl);
			
			params = new ArrayList<NameValuePair>();
			params.add(new NameValueParam("realm", realm));
			params.add(new NameValueParam("user_id", userId));
			params.add(new NameValueParam("access_token", accessToken));
			params.add(new NameValueParam("client_id", userKey));
			// sdkver is forwarded as given; registerFacebook sends no such field.
			params.add(new NameValueParam("sdkver", sdkver));
		} catch (Exception e) {
			/* IGNORE */
		}
			
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				if (success && content != null) {
					JSONObject respObj = null;
					boolean isNew = false;
					try {
						respObj = new JSONObject(content);
						publicKey = respObj.optString("public_key");
						privateKey = respObj.optString("private_key");
						playerName = respObj.optString("name");
						SSApiClient.this.realm = respObj.optString("realm");
						isNew = respObj.optBoolean("new");
					} catch (JSONException e) {
						respObj = null;
						e.printStackTrace();
					}
					
					if (respObj != null && !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey)) {
						putPreference("SSAPI_PUBLIC_KEY", publicKey);
						putPreference("SSAPI_PRIVATE_KEY", privateKey);
						putPreference("SSAPI_REALM", SSApiClient.this.realm);
						putPreference("SSAPI_PLAYER_INFO_NAME", playerName);
						// Storing userId here is what lets the next registerKakao call take the
						// cached path.
						putPreference("SSAPI_KAKAO_USERID", userId);
						listener.onRegistered(true, isNew);
					} else {
						listener.onRegistered(false, false);
					}
				} else {
					listener.onRegistered(false, false);
				}
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Hand over the Facebook account to a newly generated ssapi code. (save)
	 * 
	 * @param realm Realm.
	 * @param userId Facebook user id
	 * @param accessToken Access token value
	 * @param userKey Player's key among Facebook users. This value should be arranged to be unique.
	 * @param listener Listener.
	 */
	public void registerFacebook(String realm, final String userId, final String accessToken, final String userKey, final RegisterCallback listener) {
		// Same flow as registerKakao, but the cache check needs SSAPI_FACEBOOK_USERID and no
		// sdkver is sent.
		String pubKey = getPreference("SSAPI_PUBLIC_KEY", null);
		String privKey = getPreference("SSAPI_PRIVATE_KEY", null);
		String tempRealm = getPreference("SSAPI_REALM", null);
		String fbId = getPreference("SSAPI_FACEBOOK_USERID", null);
		if (pubKey != null && privKey != null && tempRealm != null && fbId != null) {
			// 이미 로컬에 성공한 정보가 있으므로 그냥 돌려보냄
			this.publicKey = pubKey;
			this.privateKey = privKey;
			this.realm = tempRealm;
			this.playerName = getPreference("SSAPI_PLAYER_INFO_NAME", null);
			Logger.debug(logTag, "Already registered. Call listener with local data, user_id=" + playerName);
			listener.onRegistered(true, false);
			return;
		}
		
		if (!Patcher.isNetworkConnected(application)) {
			Logger.debug(logTag, "network is not activated.");
			listener.onRegistered(false, false);
			return;
		}
		
		String deviceId = getPreference("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = UdidManager.getUdid(application.getApplicationContext());
			putPreference("SSAPI_DEVICE_ID", deviceId);
		}
		
		Logger.debug(logTag, String.format("device id = %s", deviceId));
		
		String url = "";
		List<NameValuePair> params = null;
		try {
			url = String.format("%s/player/connect/facebook/register/", this.baseUrl);
			
			params = new ArrayList<NameValuePair>();
			params.add(new NameValueParam("realm", realm));
			params.add(new NameValueParam("user_id", userId));
			params.add(new NameValueParam("access_token", accessToken));
			params.add(new NameValueParam("client_id", userKey));
		} catch (Exception e) {
			/* IGNORE */
		}
			
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				if (success && content != null) {
					JSONObject respObj = null;
					boolean isNew = false;
					try {
						respObj = new JSONObject(content);
						publicKey = respObj.optString("public_key");
						privateKey = respObj.optString("private_key");
						playerName = respObj.optString("name");
						SSApiClient.this.realm = respObj.optString("realm");
						isNew = respObj.optBoolean("new");
					} catch (JSONException e) {
						respObj = null;
						e.printStackTrace();
					}
					
					if (respObj != null && !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey)) {
						putPreference("SSAPI_PUBLIC_KEY", publicKey);
						putPreference("SSAPI_PRIVATE_KEY", privateKey);
						putPreference("SSAPI_REALM", SSApiClient.this.realm);
						putPreference("SSAPI_PLAYER_INFO_NAME", playerName);
						// Storing userId lets the next registerFacebook call take the cached path.
						putPreference("SSAPI_FACEBOOK_USERID", userId);
						listener.onRegistered(true, isNew);
					} else {
						listener.onRegistered(false, false);
					}
				} else {
					listener.onRegistered(false, false);
				}
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Acquires events (JSON array) that the session can apply.
	 * 
	 * @param applyOnly Value sent as the all parameter.
	 * @param listener
	 */
	public void listEvents(final boolean applyOnly, final ObjectCallback listener) {
		// Fetches events with a GET and keeps only those the player may still apply for, reporting
		// them as a JSONArray.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onResult(false, null);
			return;
		}

		// The offset is computed as in applyForEvent: the raw standard offset in seconds, sign
		// always shown.
		int tz_offset = TimeZone.getDefault().getRawOffset() / 1000;
		String s_tz_offset = String.format(Locale.US, "%+d", tz_offset);
		
		// applyOnly is sent as the text "true" or "false" under the parameter all; publicKey and
		// realm come from the last registration.
		String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", this.baseUrl, this.publicKey, this.realm, s_tz_offset, String.valueOf(applyOnly));
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, null, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				try {
					if (success && content != null) {
						JSONArray events = new JSONArray(content);
						JSONArray result = new JSONArray();
						// Keeps an event if it allows multiple applications or has not yet been
						// applied for; for example allow_multiple false with applied_count 2 is
						// dropped, while a missing applied_count counts as 0 and is kept.
						for (int i = 0; i < events.length(); i++) {
							// Entries that are not JSON objects give null here and are skipped.
							JSONObject event = events.optJSONObject(i);
							if (event != null
									&& (event.optBoolean("allow_multiple", false) == true
										|| event.optInt("applied_count", 0) == 0)) {
								result.put(event);
							}
						}
						// The filtered array can be empty; it is still reported as success.
						listener.onResult(true, result);
						return;
					}
				} catch (Exception e) {
					/* IGNORE */
				}
				
				// A body that is not a JSON array, or a failed request, ends here.
				listener.onResult(false, null);
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Callback for listEvents; result is a JSONArray on success and null on failure.
	 */
	public interface ObjectCallback {
		public void onResult(boolean success, Object result);
	}
	
	/**
	 * Get capsuled privateKey
	 * @return String
	 */
	public String getPrivateKey() {
		// Falls back to the stored key without copying it into the field, so each call reads
		// preferences until a register method sets the field.
		if (this.privateKey == null) {
			return getPreference("SSAPI_PRIVATE_KEY", null);
		}
		return this.privateKey;
	}
	
	/**
	 * Get player name
	 * @return String
	 */
	public String getPlayerName() {
		// Like getPrivateKey, reads the stored name each time the field is still null.
		if (this.playerName == null) {
			return getPreference("SSAPI_PLAYER_INFO_NAME", null);
		}
		return this.playerName;
	}
	
	/**
	 * Set single meta
	 * @param key Key
	 * @param value Value
	 * @param listener Listener.
	 */
	public void setMetaSimple(final String key, String value, final SimpleCallback listener) {
		// A reduced form of setPlayerMeta: same endpoint and required fields, without tag,
		// operator or getkey, reporting only whether the body's success flag is true.
		if (!Patcher.isNetworkConnected(application)) {
			listener.onSimpleResult(false);
			return;
		}
		
		String url;
		List<NameValuePair> params;
		try {
			url = String.format("%s/player/set_meta/", this.baseUrl);
			
			params = new ArrayList<NameValuePair>();
			params.add(new NameValueParam("value", value));
			params.add(new NameValueParam("private_key", this.privateKey));
			params.add(new NameValueParam("key", key));
		} catch (Exception e) {
			listener.onSimpleResult(false);
			return;
		}
			
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, params, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				try {
					if (success && content != null) {
						JSONObject jobj = new JSONObject(content);
						if (jobj.optBoolean("success", false)) {
							listener.onSimpleResult(true);
							return;
						}
					}
				} catch (Exception e) {
					/* IGNORED */
				}
				listener.onSimpleResult(false);
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Callback for setMetaSimple; carries only the outcome.
	 */
	public interface SimpleCallback {
		public void onSimpleResult(boolean success);
	}
	
	/**
	 * Reads one metadata key with a GET using the public key; the raw body is returned without
	 * checking any success field in it.
	 */
	public void getPlayerMeta(final String key, final MetaValueCallback listener) {
		if (!Patcher.isNetworkConnected(application)) {
			listener.onMeta(false, null);
			return;
		}
		
		// key and publicKey are inserted into the query as given; a null publicKey appears as the
		// text "null".
		String url = String.format("%s/player/get_meta?public_key=%s&key=%s", this.baseUrl, this.publicKey, key);
		
		HttpRequestTask task = new HttpRequestTask();
		task.configure(url, null, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String content) {
				if (success && content != null) {
					listener.onMeta(true, content);
				} else {
					listener.onMeta(false, null);
				}
			}
		});
		
		task.execute(ExecutorPool.getExecutor(), new Long[0]);
	}
	
	/**
	 * Callback for getPlayerMeta; value is the raw response string on success and null otherwise.
	 */
	public interface MetaValueCallback {
		public void onMeta(boolean success, Object value);
	}
}
