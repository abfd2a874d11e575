/*
 * Callback for JSON command replies; an onSuceess JSONException is sent on to onError.
 */
package com.evnorex.smartbaby.command;

import org.json.JSONException;
import org.json.JSONObject;

public interface OnCommandResponseListener {

	void onSuceess(JSONObject response) throws JSONException;

	void onError(String message);

}
