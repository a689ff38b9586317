/*
 * Exposes the DBFacade store to JavaScript through the actions "get", "put" and "delete", matched
 * ignoring case. Each call carries the domain at index 0 and the tid at index 1. Index 2 holds a
 * key, a key array or a record, depending on the action. The facade is opened on Cordova's thread
 * pool during initialize. Each action then runs on that pool, blocks on the latch until the facade
 * exists, and answers through the callback.
 */
package com.valralia.plugin.db;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBPlugin extends CordovaPlugin {

	/**
	 * Written by the pool thread in initialize and read by other threads only after awaitOpened.
	 * The latch countdown makes the write visible to them.
	 */
	private DBFacade facade;
	// Counted down once the pool thread has opened the facade; every call waits for it.
	private final CountDownLatch opened = new CountDownLatch(1);

	@Override
	public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		cordova.getThreadPool().execute( new Runnable() {
			@Override
			public void run() {
				Context context = cordova.getActivity().getApplicationContext();
				DBPlugin.this.facade = new DBFacade( context.getFilesDir() );
				opened.countDown();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Without this wait, a destroy that arrives before the pool thread finishes would find
		// facade still unset.
		awaitOpened();
		facade.close();
	}

	private void awaitOpened() {
		try {
			opened.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that await cleared, then returns without waiting
			// further.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Both are read before the action is checked, so a call with fewer than two arguments
		// throws JSONException even for an unknown action.
		final String domain = args.getString(0);
		final String tid = args.getString(1);

		if ("get".equalsIgnoreCase(action)) {
			doGet(domain, tid, args, callbackContext);
			return true;
		} else if ("put".equalsIgnoreCase(action)) {
			doPut(domain, tid, args, callbackContext);
			return true;
		} else if ("delete".equalsIgnoreCase(action)) {
			doDelete(domain, tid, args, callbackContext);
			return true;
		}
		// Returning false tells Cordova that this plugin does not handle the action.
		return false;
	}

	private void doGet(final String domain, final String tid, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				awaitOpened();
				// Index 2 picks the read. An array gives one value per key, a string gives one
				// value, and an absent slot or the string "null" in any case gives every value
				// stored under the tid.
				JSONArray keys = args.optJSONArray(2);
				if (keys == null) {
					// The fallback "null" sends an absent slot down the same path as an explicit
					// "null".
					String key = args.optString(2, "null");
					if ("null".equalsIgnoreCase(key)) {
						try {
							callbackContext.success(facade.get(domain, tid));
						} catch (IOException e) {
							LOG.e("RistaDB", "db exception", e);
							callbackContext.error("ERR_UNKNOWN");
						}
					} else {
						callbackContext.success(facade.get(domain, tid, key));
					}
				} else {
					LOG.d("RistaDB", "keys is not null");
					try {
						callbackContext.success(facade.get(domain, tid, keys));
					} catch (JSONException e) {
						LOG.e("RistaDB", "json exception", e);
						callbackContext.error("ERR_UNKNOWN");
					}
				}
			}
		});
	}

	private void doPut(final String domain, final String tid, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				awaitOpened();
				// An object is one record and is answered with its value as a string, "" when it has
				// none. Anything else must be an array, or getJSONArray throws and the caller gets
				// ERR_OFFLINE_DB_SAVE.
				JSONObject record = args.optJSONObject(2);
				if (record != null) {
					try {
						facade.put(domain, tid, record);
						callbackContext.success(record.optString("value"));
					} catch (JSONException e) {
						LOG.e("RistaDB", "json exception", e);
						callbackContext.error("ERR_OFFLINE_DB_SAVE");
					}
				} else {
					try {
						// The facade commits a batch even when a later record fails, so an error
						// reply may follow a partial save.
						facade.put(domain, tid, args.getJSONArray(2));
						callbackContext.success();
					} catch (JSONException e) {
						LOG.e("RistaDB", "json exception", e);
						callbackContext.error("ERR_OFFLINE_DB_SAVE");
					} catch (IOException e) {
						LOG.e("RistaDB", "db exception", e);
						callbackContext.error("ERR_OFFLINE_DB_SAVE");
					}
				}
			}
		});
	}

	private void doDelete(final String domain, final String tid, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				awaitOpened();
				// Key selection matches doGet. An array deletes those keys, a string deletes one,
				// and an absent slot or "null" deletes every entry of the tid.
				JSONArray keys = args.optJSONArray(2);
				if (keys == null) {
					String key = args.optString(2, "null");
					if ("null".equalsIgnoreCase(key)) {
						try {
							facade.delete(domain, tid);
							callbackContext.success();
						} catch (IOException e) {
							LOG.e("RistaDB", "db exception", e);
							callbackContext.error("ERR_OFFLINE_DB_DELETE");
						}
					} else {
						facade.delete(domain, tid, key);
						callbackContext.success();
					}
				} else {
					try {
						facade.delete(domain, tid, keys);
						callbackContext.success();
					} catch (JSONException e) {
						LOG.e("RistaDB", "json exception", e);
						callbackContext.error("ERR_OFFLINE_DB_DELETE");
					} catch (IOException e) {
						LOG.e("RistaDB", "db exception", e);
						callbackContext.error("ERR_OFFLINE_DB_DELETE");
					}
				}
			}
		});
	}

}
