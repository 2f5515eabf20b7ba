// Stand-in for the Facebook Android SDK 3.x type com.facebook.model.GraphObject: a Graph answer read
// through its JSON properties.
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GraphObject {

	protected final JSONObject json;

	GraphObject(JSONObject json) {
		this.json = json;
	}

	/** The raw JSON value (String, Number, Boolean, JSONObject, JSONArray), or null when absent or null. */
	public Object getProperty(String name) {
		Object value = json.opt(name);
		return value == JSONObject.NULL ? null : value;
	}

	String getString(String name) {
		Object value = getProperty(name);
		return value != null ? value.toString() : null;
	}

	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, getProperty(key));
		}
		return map;
	}
}
