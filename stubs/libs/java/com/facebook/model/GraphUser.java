// Stand-in for the Facebook Android SDK 3.x type com.facebook.model.GraphUser: the Graph "/me" answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getString("id");
	}

	public String getName() {
		return getString("name");
	}

	/** The "location" object ({id, name, ...}), or null when the user has none. */
	public GraphLocation getLocation() {
		JSONObject location = json.optJSONObject("location");
		return location != null ? new GraphLocation(location) : null;
	}
}
