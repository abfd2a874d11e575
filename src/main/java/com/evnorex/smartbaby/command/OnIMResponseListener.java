/*
 * Callback pair for IM replies: the raw response body or an error message.
 */
package com.evnorex.smartbaby.command;

public interface OnIMResponseListener {

	void onSuceess(String response);

	void onError(String message);

}
