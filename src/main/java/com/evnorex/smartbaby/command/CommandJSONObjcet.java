/*
 * JSONObject whose toString yields the form-style "data=" followed by the raw string; no JSON keys
 * are stored.
 */
package com.evnorex.smartbaby.command;

import org.json.JSONObject;

public class CommandJSONObjcet extends JSONObject {

	private String jsonString;

	public CommandJSONObjcet(String jsonString) {
		this.jsonString = jsonString;
	}

	@Override
	public String toString() {
		return "data=" + jsonString;
	}

}
