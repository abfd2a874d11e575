/*
 * Resets an account password in two server steps guarded by an SMS code. The send button asks an
 * SMS endpoint to text a code and starts a 60-second countdown that locks the button. The reset
 * button validates the form and asks the same endpoint to verify the phone and code. Only when
 * that returns code 0 does it post a "resetpwd" command with the phone and a 16-character MD5 of
 * the new password to the app server. progressDialog is shared: restpwdCheck creates it and the
 * callbacks of both requests dismiss it.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestPasswordActivity extends Activity {

	private ProgressDialog progressDialog;
	/**
	 * A single TimeCount made in onCreate and reused for every send click.
	 */
	private CountDownTimer countDownTimer;
	private Button btn_reset, id_send_verify_code;
	private EditText input_username_id, input_pwd_id, input_confim_pwd_id,
			verify_code_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restpassword_activity);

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
		// 60000 ms in total with 1000 ms ticks gives about sixty onTick calls, each showing the
		// whole seconds left.
		countDownTimer = new TimeCount(60000, 1000);
		initViewAndEvent();
	}

	private void initViewAndEvent() {
		input_username_id = (EditText) findViewById(R.id.input_username_id);
		input_pwd_id = (EditText) findViewById(R.id.input_pwd_id);
		input_confim_pwd_id = (EditText) findViewById(R.id.input_confim_pwd_id);
		verify_code_id = (EditText) findViewById(R.id.verify_code_id);
		id_send_verify_code = (Button) findViewById(R.id.id_send_verify_code);
		btn_reset = (Button) findViewById(R.id.btn_reset);

		id_send_verify_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendVerifyCodeRequest();
				// The countdown starts as soon as the request is issued, not when it succeeds, so
				// the button stays locked even if sending fails.
				countDownTimer.start();
			}
		});

		btn_reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				restpwdCheck();

			}
		});
	}

	/**
	 * URL 查询参数编码
	 */
	private static String encodeParam(String value) {
		// UTF-8 is a charset every Java platform must support, so the raw-value fallback is not
		// reached in practice; spaces become + and reserved characters become percent escapes,
		// e.g. "a&b" gives "a%26b".
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void sendVerifyCodeRequest() {

		String url = String
				.format("http://203.0.113.1/handles/SMSVerifyCode.ashx?action=send&mobile=%s",
						encodeParam(input_username_id.getText().toString()));
		CommandHttpRequest.sendRequestWithUrl(url, new OnIMResponseListener() {

			@Override
			public void onSuceess(String response) {
				try {
					JSONObject jsonRet = new JSONObject(response);
					// optInt with default 1 treats a missing or non-numeric code as failure; only
					// 0 counts as sent, and success shows nothing.
					int code = jsonRet.optInt("code", 1);
					if (code != 0) {
						Toast.makeText(RestPasswordActivity.this, "获取验证码失败!",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(RestPasswordActivity.this, "获取验证码失败!",
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onError(String err) {
				Toast.makeText(RestPasswordActivity.this, "获取验证码失败,请检查网络!",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void sendRestPwdRequest() {

		String pwd16MD5 = "";
		try {
			pwd16MD5 = MD5Security.code(input_pwd_id.getText().toString(), 16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same nested data payload as registration but with cmd "resetpwd", e.g.
		// {"cmd":"resetpwd","data":{"user":"<phone>","pwdmd5":"<hash>"}}.
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("cmd", "resetpwd");

		Map<String, Object> cmdData = new HashMap<String, Object>();
		cmdData.put("user", input_username_id.getText().toString());
		cmdData.put("pwdmd5", pwd16MD5);

		cmd.put("data", new JSONObject(cmdData));

		params.put("data", new JSONObject(cmd).toString());

		CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop",
				params, new OnCommandResponseListener() {

					@Override
					public void onSuceess(JSONObject response)
							throws JSONException {
						// Default 1 again turns a missing code into the failure alert.
						int code = response.optInt("code", 1);
						if (code != 0) {
							Alert.show(RestPasswordActivity.this, "重置密码失败!");
						} else {
							Alert.show(RestPasswordActivity.this, "重置密码成功!");
						}
						progressDialog.dismiss();

					}

					@Override
					public void onError(String err) {
						progressDialog.dismiss();
						Alert.show(RestPasswordActivity.this, "重置密码失败!");
					}

				});
	}

	/**
	 * Locks the send button during the countdown; it is created in onCreate, so its callbacks
	 * arrive on the main thread and may update the button directly.
	 */
	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			id_send_verify_code.setEnabled(true);
			id_send_verify_code.setText("发送验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			id_send_verify_code.setEnabled(false);
			// Integer division drops the remainder, e.g. 59999 ms left shows "59秒".
			id_send_verify_code.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * 重置密码验证
	 */
	private void restpwdCheck() {
		// Only the first failing check shows a toast, in this order: empty phone, a true
		// StringUtils.validatePhone result, empty password, empty confirmation, mismatch, then an
		// empty verification code.
		if (StringUtils.isEmpty(input_username_id.getText().toString())) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.validatePhone(input_username_id.getText().toString())) {
			Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(input_pwd_id.getText().toString())) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if (StringUtils
				.isEmpty(input_confim_pwd_id.getText().toString())) {
			Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
		} else if (!input_confim_pwd_id.getText().toString()
				.equals(input_pwd_id.getText().toString())) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(verify_code_id.getText().toString())) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else {
			// Shown before verification and dismissed as soon as the verify response arrives,
			// before sendRestPwdRequest is called.
			progressDialog = ProgressDialog.show(RestPasswordActivity.this, "",
					"密码重置中，请稍后......", true, true);
			String url = String
					.format("http://203.0.113.1/handles/SMSVerifyCode.ashx?action=verify&mobile=%s&code=%s",
							encodeParam(input_username_id.getText().toString()),
							encodeParam(verify_code_id.getText().toString()));
			// Verification runs first, so resetpwd is sent only after the SMS endpoint reports
			// code 0 for this phone and code.
			CommandHttpRequest.sendRequestWithUrl(url,
					new OnIMResponseListener() {

						@Override
						public void onSuceess(String response) {
							progressDialog.dismiss();
							try {
								JSONObject jsonRet = new JSONObject(response);
								int code = jsonRet.optInt("code", 1);
								// A non-zero code, a missing code and an unparsable body all give
								// the same wrong-or-expired toast.
								if (code != 0) {
									Toast.makeText(RestPasswordActivity.this,
											"验证码输入错误或已过期!", Toast.LENGTH_SHORT).show();
								} else {
									sendRestPwdRequest();
								}
							} catch (JSONException e) {
								Toast.makeText(RestPasswordActivity.this,
										"验证码输入错误或已过期!", Toast.LENGTH_SHORT).show();
							}

						}

						@Override
						public void onError(String err) {
							progressDialog.dismiss();
							Toast.makeText(RestPasswordActivity.this,
									"重置密码失败,请检查网络!", Toast.LENGTH_SHORT).show();
						}
					});
		}
	}
}
