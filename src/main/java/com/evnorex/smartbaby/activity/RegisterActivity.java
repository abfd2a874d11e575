/*
 * Collects a phone number and a password entered twice, checks them in order, then posts a "reg"
 * command holding the phone and a 16-character MD5 of the password to the app server. A progress
 * dialog covers the asynchronous request. Its listener either returns the phone and plain password
 * to the calling activity as a RESULT_OK intent and closes, or shows the server's msg in an alert.
 * userPhone and userPassword are captured before validation so the success callback can put them
 * in the result.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private String userPhone;// 用户手机号
	private String userPassword;// 用户密码
	/**
	 * Holds the hashed password sent as pwdmd5; being a field, it keeps its previous value if
	 * hashing throws.
	 */
	private String pwd16MD5 = ""; // 16 位md5 密码
	private String token = "";
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);

		// 初始化标题栏
		NavigateView navigateView = (NavigateView) findViewById(R.id.register_user_title);
		navigateView.setNavigateListener(new NavigateView.NavigateListener() {
			public void onRightClick(View v) {

			}

			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});

		// 注册按钮的事件处理
		Button btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				executeRegister();
			}
		});
	}

	/**
	 * Only the first failing check shows a toast, in this order: empty phone, a true result from
	 * StringUtils.validatePhone, empty password, empty confirmation, then a mismatch between the
	 * two passwords.
	 */
	private void executeRegister() {
		EditText username = (EditText) findViewById(R.id.input_reg_username_id); // 注册手机号
		userPhone = username.getText().toString();
		EditText pwd = (EditText) findViewById(R.id.input_reg_pwd_id);// 注册密码
		userPassword = pwd.getText().toString();
		EditText confim_pwd = (EditText) findViewById(R.id.input_reg_confim_pwd_id);// 确认密码

		if (StringUtils.isEmpty(username.getText().toString())) {
			Toast.makeText(this, "请输入注册手机号", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.validatePhone(username.getText().toString())) {
			Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(pwd.getText().toString())) {
			Toast.makeText(this, "请输入注册密码", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(confim_pwd.getText().toString())) {
			Toast.makeText(this, "请输入注册确认密码", Toast.LENGTH_SHORT).show();
		} else if (!(pwd.getText().toString()).equals(confim_pwd.getText()
				.toString())) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// The argument 16 selects the digest length that is then sent as pwdmd5.
				pwd16MD5 = MD5Security.code(pwd.getText().toString(), 16);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Map<String, String> params = new HashMap<String, String>();
			Map<String, Object> cmd = new HashMap<String, Object>();
			cmd.put("cmd", "reg");

			Map<String, Object> cmdData = new HashMap<String, Object>();
			cmdData.put("user", username.getText().toString());
			cmdData.put("pwdmd5", pwd16MD5);

			cmd.put("data", new JSONObject(cmdData));

			// The body is one form field named data whose value is nested JSON, for example
			// {"cmd":"reg","data":{"user":"<phone>","pwdmd5":"<hash>"}}; key order may differ
			// because HashMap keeps none.
			params.put("data", new JSONObject(cmd).toString());
			// Indeterminate and cancelable, so the user can dismiss it with Back while the request
			// runs.
			progressDialog = ProgressDialog.show(RegisterActivity.this, "",
					"正在注册......", true, true);

			CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop",
					params, new OnCommandResponseListener() {

						@Override
						public void onSuceess(JSONObject response) {
							try {
								// code is read as a string and compared to "0"; a missing code or
								// msg key throws JSONException, which is only printed.
								if (response.getString("code").equals("0")) {
									progressDialog.dismiss();
									Intent intent = new Intent();
									// Alongside RESULT_OK the caller receives flagRegister "1" and
									// the phone and password as they were typed.
									intent.putExtra("flagRegister", "1");
									intent.putExtra("userPhone", userPhone);
									intent.putExtra("userPassword",
											userPassword);
									setResult(RESULT_OK, intent);// 返回结果
									Toast.makeText(RegisterActivity.this,
											"注册成功", Toast.LENGTH_SHORT).show();
									finish();
								} else {
									progressDialog.dismiss();
									Alert.show(RegisterActivity.this, "注册",
											response.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onError(String err) {
							progressDialog.dismiss();
							Alert.show(RegisterActivity.this, "注册失败!");

						}

					});
		}
	}
}
