/*
 * Sends three device commands (shutdown, work mode and pedometer flag) to the command endpoint,
 * each as a hand-built JSON string under params key "data", and reports the outcome through a
 * CommandListener. A response code of "0" counts as success and calls onCommandSuccess. Any other
 * code, a JSON error or a transport error shows a toast or alert and then calls onCommandFailure.
 * Every path calls the listener, so callers must pass a non-null one.
 */
package com.evnorex.smartbaby.activity;

import android.widget.Toast;

import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.util.Alert;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Command {
    /**
     * 发送关机指令
     * 
     * @param shutDownPhone
     */
    public void setShutDownPhone(String shutDownPhone,
            final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(
                "data",
                "{"
                        + "\"cmd\": \"dev_shutdown\","
                        + "\"data\": {" + "\"phone\": "+shutDownPhone+"}" + "}");
        CommandHttpRequest.sendRequest(
                "http://203.0.113.10:5888/appop", params,
                new OnCommandResponseListener() {
                    @Override
                    public void onSuceess(JSONObject json) {
                        try {
                            // On a non-zero code, this command shows a fixed toast rather than the
                            // server's msg.
                            if (json.getString("code").equals("0")) {
                                Toast.makeText(SmartBabyApplication.getInstance(), "服务器返回成功", Toast.LENGTH_LONG).show();
                                listener.onCommandSuccess();
                            } else {
                                Toast.makeText(SmartBabyApplication.getInstance(), "服务器返回失败", Toast.LENGTH_LONG).show();
                                listener.onCommandFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onCommandFailure();
                        }
                    }

                    @Override
                    public void onError(String result) {

                        Alert.show(SmartBabyApplication.getInstance(),
                                "获取信息失败!", "");
                        listener.onCommandFailure();
                    }
                });
    }

    /**
     * 切换工作模式
     * 
     * @param phonenumber
     * @param mode
     */
    public void setWorkModel(String phonenumber, String mode,
            final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(
                "data",
                "{" + "\"cmd\": \"workmode_set\"," + "\"data\": {"
                        + "\"phone\": "+phonenumber+","
                        + "\"mode\": "+mode+"}"
                        + "}");
        CommandHttpRequest.sendRequest(
                "http://203.0.113.10:5888/appop", params,
                new OnCommandResponseListener() {
                    @Override
                    public void onSuceess(JSONObject json) {
                        try {
                            if (json.getString("code").equals("0")) {
                                Toast.makeText(SmartBabyApplication.getInstance(), "服务器返回成功", Toast.LENGTH_SHORT).show();
                                listener.onCommandSuccess();
                            } else {
                                // A missing msg key throws here, and the catch still calls
                                // onCommandFailure, so failure is reported once either way.
                                Alert.show(SmartBabyApplication.getInstance(),
                                        "设置工作模式", json.getString("msg"));
                                listener.onCommandFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onCommandFailure();
                        }
                    }

                    @Override
                    public void onError(String result) {

                        Alert.show(SmartBabyApplication.getInstance(),
                                "获取信息失败!", "");
                        listener.onCommandFailure();
                    }
                });
        
    }

    /**
     * The int flag always forms a valid JSON number; phone 12345 with flag 1 sends {"cmd":
     * "pedometer_set","data": {"phone": 12345,"flag": 1}}.
     */
    public void setPedometer(String phonenumber, int flagPedometerNumber,
            final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(
                "data",
                "{" + "\"cmd\": \"pedometer_set\"," + "\"data\": {"
                        + "\"phone\": "+phonenumber+","
                        + "\"flag\": "+flagPedometerNumber+"}"
                        + "}");
        CommandHttpRequest.sendRequest(
                "http://203.0.113.10:5888/appop", params,
                new OnCommandResponseListener() {
                    @Override
                    public void onSuceess(JSONObject json) {
                        try {
                            if (json.getString("code").equals("0")) {
                                Toast.makeText(SmartBabyApplication.getInstance(), "服务器返回成功", Toast.LENGTH_SHORT).show();
                                listener.onCommandSuccess();
                            } else {
                                Alert.show(SmartBabyApplication.getInstance(),
                                        "记步设置", json.getString("msg"));
                                listener.onCommandFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onCommandFailure();
                        }
                    }

                    @Override
                    public void onError(String result) {

                        Alert.show(SmartBabyApplication.getInstance(),
                                "获取信息失败!", "");
                        listener.onCommandFailure();
                    }
                });
    }

    /**
     * Exactly one of these is called per request, on every outcome path.
     */
    public interface CommandListener {
        public void onCommandSuccess();
        public void onCommandFailure();
    }
}
