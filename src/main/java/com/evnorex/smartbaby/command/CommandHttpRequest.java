/*
 * Wraps Volley requests to the app's servers in two forms. The IM form sends a raw string body
 * with GET or POST and passes the string reply to an OnIMResponseListener. The command form posts
 * the "data" entry of a map as the body, adds a token header from the application, and passes the
 * parsed JSON reply to an OnCommandResponseListener. Both forms turn off caching, use a 20-second
 * timeout with one retry, and go onto the application's shared RequestQueue, so callbacks arrive
 * asynchronously through Volley.
 */
package com.evnorex.smartbaby.command;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandHttpRequest {
	private static final String TAG = CommandHttpRequest.class.getName();

	public static void sendRequestWithUrl(String url,
			OnIMResponseListener listener) {
		// An empty body is passed for GET, and the overridden getBody returns it as given.
		innerPostRequest(url, Request.Method.GET, "", listener);
	}

	public static void sendIMPostRequest(String data,
			OnIMResponseListener listener) {
		innerPostRequest(
				"http://203.0.113.10/Handles/IMInterface64.ashx",
				Request.Method.POST, data, listener);
	}

	public static void sendRequest(String url, Map<String, String> data,
			OnCommandResponseListener listener)  {
		// The map is wrapped only so that getBody can read its "data" value; other keys are not
		// sent as the body.
		JSONObject js = new JSONObject(data);
		innerSendRequest(url, js, listener);
	}

	private static void innerSendRequest(String url,
			final JSONObject jsonObjcet,
			final OnCommandResponseListener listener) {
		Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObjcet,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A null reply calls neither callback.
						if (response != null)
							try {
								// Exceptions from the listener, including its declared
								// JSONException, are passed to onError with their message, or with
								// "JSONObject_error" when the message is empty.
								listener.onSuceess(response);
							} catch (Exception e) {
								if (!StringUtils.isEmpty(e.getMessage())) {
									listener.onError(e.getMessage());
								} else {
									listener.onError("JSONObject_error");
								}
							}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						// The listener receives only the error's message text, not the VolleyError
						// itself.
						listener.onError(error.getMessage());
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// The token is read when Volley asks for headers, not when the request object is
				// built.
				String token = SmartBabyApplication.getInstance().getToken();
				headers.put("token", token);
				return headers;
			}

			@Override
			public byte[] getBody() {
				String jsonStr = "";
				try {
					// The body is the raw "data" string rather than the JSON object's serialised
					// form; if the key is missing, the body is empty.
					jsonStr = jsonObjcet.getString("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jsonStr.getBytes();
			}

		};
		jsonObjectRequest.setShouldCache(false);

		int socketTimeout = 20000;// 20 seconds
		// With a 20000 ms timeout and 1 retry, a request is tried at most twice, and the backoff
		// multiplier lengthens the timeout for the retry.
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonObjectRequest.setRetryPolicy(policy);

		RequestQueue mQueue = SmartBabyApplication.getInstance()
				.getRequestQueue();
		mQueue.add(jsonObjectRequest);
	}

	private static void innerPostRequest(String url, int method,
			final String data, final OnIMResponseListener listener) {
		Log.d(TAG, "im message" + data);
		StringRequest request = new StringRequest(method, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response != null)
							try {
								listener.onSuceess(response);
							} catch (Exception e) {
								// onError receives the exception's message directly, with no
								// fallback text.
								listener.onError(e.getMessage());
							}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						listener.onError(error.getMessage());
					}
				}) {
			@Override
			public byte[] getBody() throws AuthFailureError {
				// The string is sent exactly as the caller built it, encoded with the platform's
				// default charset.
				return data.getBytes();
			}
		};

		request.setShouldCache(false);
		int socketTimeout = 20000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(policy);

		RequestQueue mQueue = SmartBabyApplication.getInstance()
				.getRequestQueue();
		mQueue.add(request);
	}

}
