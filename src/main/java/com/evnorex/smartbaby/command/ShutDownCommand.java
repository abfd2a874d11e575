/*
 * Activity that, when created, asks the server to shut down the current child's device, but only
 * when that child's close-device setting is the string "true". It builds a dev_shutdown JSON
 * command with the child's phone and sends it through CommandHttpRequest.sendRequest under the
 * "data" key. The reply is shown as a toast: code "0" means success and any other code means
 * failure, while transport errors show an alert.
 */
package com.evnorex.smartbaby.command;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.util.Alert;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShutDownCommand extends Activity {

	private String phone = "10000000001";
	private String firstBabyPhone = "10000000002";
	private String secondBadyPhone = "10000000003";
	private String phonenumber = "10000000002";
	private String IMEI = "3334444";
	private String IMSI = "3334444";
	private String weight = "20";
	private String height = "120";

	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The comparison is against the literal "true", so any other value, including null, skips
		// the request.
		if ("true".equals(SmartBabyApplication.getInstance().getCurrentChild()
				.getCloseDevice()))
			start();

	}

	private void start() {
		String data = "{\"cmd\": \"dev_shutdown\","
				+ "\"data\": {\"phone\": "
				+ SmartBabyApplication.getInstance().getCurrentChild().getPhone()
				+ "}"
				+ "}";
		Map<String, String> postData = new HashMap<String, String>();
		// sendRequest sends only this "data" value as the request body.
		postData.put("data", data);
		CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop",
				postData, new OnCommandResponseListener() {

					@Override
					public void onSuceess(JSONObject response) {
						try {
						// A reply without "code" throws JSONException, which is caught below, so
						// no toast is shown.
						if ("0".equals(response.getString("code"))) {
								Toast.makeText(ShutDownCommand.this, "服务器返回成功",
										Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ShutDownCommand.this, "服务器返回失败",
									Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String err) {
						Alert.show(ShutDownCommand.this, "获取信息失败!", err);
					}

				});
	}
}
