/*
 * Stores string values in a MapDB file database, with one hash map per whitelisted domain and each
 * entry keyed by a tid and a key joined as "tid/key". Every public operation first checks that the
 * database is open, that the domain names a Domain constant, and that the tid and keys are
 * non-blank. A rejected call does nothing, and a read answers with "" or an empty array. Each
 * mutating method commits before returning, so every call is durable on its own.
 */
package com.valralia.plugin.db;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class DBFacade {
	
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private DB db;
	private File directory;
	
	public DBFacade(File directory) {
		this.directory = directory;
		init();
	}

	public void init() {
		// The database file "_r.db" lives inside the directory given to the constructor, which
		// calls this before returning.
		db = DBMaker.newFileDB( new File(directory, "_r.db")).make();
	}

	public void close() {
		if (isNotNull(db))
			db.close();
	}
	
	private boolean isNotNull(JSONArray array) {
		return array != null && array.length() > 0;
	}
	
	private boolean isNotNull(String value) {
		// Blank strings count as missing, so a tid of "  " is rejected the same as null.
		return value != null && !"".equalsIgnoreCase(value.trim());
	}
	
	private String getKey(String tid, String key) {
		// The slash keeps tids apart in prefix scans: for tid "t1" the prefix is "t1/", which
		// matches "t1/a" but not "t10/a".
		return tid + "/" + key;
	}

	/**
	 * Answers null when the key is not stored, which differs from the "" given for rejected
	 * arguments.
	 */
	public String get(String domain, String tid, String key) {
		if (isNotNull(db) && Domain.isWhitelist(domain) && isNotNull(tid) && isNotNull(key))
			return (String) db.getHashMap(domain).get(getKey(tid, key));
		
		return "";
	}

	/**
	 * The result has one slot per requested key, in request order. Returns an empty array when the
	 * arguments are rejected.
	 */
	public JSONArray get(String domain, String tid, JSONArray keys) throws JSONException {
		if (isNotNull(db) && Domain.isWhitelist(domain) && isNotNull(tid) && isNotNull(keys)) {
			JSONArray result = new JSONArray();
			Map<String,String> map = db.getHashMap(domain);
			for (int i = 0, length = keys.length(); i < length; i++)
				result.put(map.get( getKey(tid, keys.getString(i) ) ));
			return result;
		}
		return new JSONArray();
		
	}

	/**
	 * Collects every value whose stored key begins with "tid/". Rejected arguments give an empty
	 * array.
	 */
	public JSONArray get(String domain, String tid) throws IOException {
		JSONArray result = new JSONArray();
		if (isNotNull(db) && Domain.isWhitelist(domain) && isNotNull(tid)) {
			Map<String,String> map = db.getHashMap(domain);
			// An empty key yields "tid/", the prefix shared by every entry of this tid.
			String prefix = getKey(tid, "");
			for (String key : map.keySet()) {
				if (key.startsWith(prefix))
					result.put(map.get(key));
			}
		}
		return result;
	}

	public void put(String domain, String tid, JSONObject record) throws JSONException {
		if (isNotNull(db) && Domain.isWhitelist(domain) && isNotNull(tid) && isNotNull(record)) {
			// A record without "key" throws JSONException before anything is written. A record
			// without "value" is skipped, with no write or commit. A value is stored through
			// toString, so 5 becomes "5".
			String key = record.getString(KEY);
			Object value = record.opt(VALUE);
			if (isNotNull(value)) {
				db.getHashMap(domain).put(getKey(tid, key), value.toString());
				db.commit();
			}
		}
	}

	public void put(String domain, String tid, JSONArray records) throws JSONException, IOException {
		if (isNotNull(db) && Domain.isWhitelist(domain) && isNotNull(tid) && isNotNull(records)) {
			try {
				Map<String,String> map = db.getHashMap(domain);
				for (int i = 0, length = records.length(); i < length; i++) {
					JSONObject record = records.getJSONObject(i);
					String key = record.getString(KEY);
					Object value = record.opt(VALUE);
					if (isNotNull(value))
						map.put(getKey(tid, key), value.toString());
				}
			} finally {
				// Committing in finally keeps the records written before a malformed one, so a
				// failure at index 3 still persists records 0 to 2.
				db.commit();
			}
		}
	}

	public void delete(String domain, String tid, String key) {
		if (isNotNull(db) && Domain.isWhitelist(domain) && isNotNull(tid) && isNotNull(key)) {
			db.getHashMap(domain).remove(getKey(tid, key));
			db.commit();
		}
	}

	public void delete(String domain, String tid, JSONArray keys) throws JSONException, IOException {
		if (isNotNull(db) && Domain.isWhitelist(domain) && isNotNull(tid) && isNotNull(keys)) {
			Map<String,String> map = db.getHashMap(domain);
			try {
				for (int i = 0, length = keys.length(); i < length; i++)
					map.remove(getKey(tid, keys.getString(i)));
			} finally {
				// As in the batch put, keys removed before a bad entry are still committed.
				db.commit();
			}
		}
	}

	public void delete(String domain, String tid) throws IOException {
		if (isNotNull(db) && Domain.isWhitelist(domain) && isNotNull(tid)) {
			Map<String,String> map = db.getHashMap(domain);
			String prefix = getKey(tid, "");
			for (String key : map.keySet()) {
				if (key.startsWith(prefix))
					map.remove(key);
			}
			db.commit();
		}
	}
	
	private boolean isNotNull(Object record) {
		return record != null;
	}
	
	private boolean isNotNull(DB db) {
		return db != null;
	}
	
	/**
	 * Only these seven names pass, and valueOf matches case exactly, so "item" is rejected while
	 * "ITEM" is accepted.
	 */
	private static enum Domain {
		ITEM, SALE, OTHERS, OPTIONSET, CUSTOMER, PREORDER, FEEDBACK;
		static boolean isWhitelist(String domain) {
			try {
				valueOf(domain);
				return true;
			} catch (IllegalArgumentException e){
				return false;
			}
		}
	}

}
