// Stand-in for the Facebook Android SDK 3.x type com.facebook.model.GraphLocation: a location object of
// a Graph answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphLocation extends GraphObject {

	public GraphLocation(JSONObject json) {
		super(json);
	}

	public String getState() {
		return getString("state");
	}
}
