/*
 * Login screen that sends the phone number and a 16-character MD5 of the password as a "login"
 * command over HTTP. On a non-empty token in the reply, it stores the token app-wide, remembers
 * the credentials and opens HomeActivity after one second. The "flagRegister" extra decides how
 * the screen starts: straight after registration it logs in automatically with the passed
 * credentials; otherwise it prefills remembered values. executeLogin is the manual path, with
 * field checks and a progress dialog; RegisterLogin is the automatic path, with neither.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.model.VersionModel;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private EditText username;
    private EditText pwd;
    /**
     * Request code for RegisterActivity. onActivityResult matches it to log in with the
     * credentials the registration screen returns.
     */
    public static final int REQ_CODE_REGISTER = 0x00;
    /**
     * Token from the last successful login reply; it is also handed to SmartBabyApplication.
     */
    private String token = "";
    /**
     * Hash sent as pwdmd5. If MD5Security.code throws, it keeps its previous value, which is empty
     * before the first login attempt.
     */
    private String pwd16MD5 = "";
    /**
     * Values read from the input fields just before a request; they are passed to
     * PreferenceUtils.rememberUserInfo once the server returns a token.
     */
    private String userPhone = "";
    private String userPassword = "";
    /**
     * Credentials from the launching intent, used when flagRegister is "1".
     */
    private String userPhoneRegister = "";
    private String userPasswordRegister = "";
    private String flagRegister;
    private ProgressDialog progressDialog;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ChldSafe.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Intent intent = getIntent();
        flagRegister = intent.getStringExtra("flagRegister");
        userPhoneRegister = intent.getStringExtra("userPhone");
        userPasswordRegister = intent.getStringExtra("userPassword");
        // initUI looks up the input fields that executeLogin and RegisterLogin read. With
        // flagRegister "1" it also sends the automatic login request right here, before
        // VersionModel.update runs and before the button listeners are wired.
        initUI();
        VersionModel versionModel = new VersionModel();
        versionModel.update(this);
        initEvent();
    }

    private void initUI() {

        username = (EditText) findViewById(R.id.input_username_id);
        pwd = (EditText) findViewById(R.id.input_pwd_id);
        // For flagRegister "1", both fields are filled from the intent and login starts at once.
        // For "0", only the remembered username is filled. Any other value fills the remembered
        // username and password, so the user only has to tap login.
        if (flagRegister.equals("1")) {
            username.setText(userPhoneRegister);
            pwd.setText(userPasswordRegister);
           RegisterLogin();
        } else if(flagRegister.equals("0")){
            if (!StringUtils.isEmpty(PreferenceUtils.getRememberUsername(this))) {
                username.setText(PreferenceUtils.getRememberUsername(this));
            }
        }else{
            if (!StringUtils.isEmpty(PreferenceUtils.getRememberUsername(this))) {
                username.setText(PreferenceUtils.getRememberUsername(this));
            }
            if (!StringUtils.isEmpty(PreferenceUtils.getRememberPwd(this))) {
                pwd.setText(PreferenceUtils.getRememberPwd(this));
            }
        }
    }

    private void initEvent() {
        Button loginBtn = (Button) findViewById(R.id.login_submit_id_new);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeLogin();
            }
        });

        TextView registerButton = (TextView) findViewById(R.id.register_submit_id);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, REQ_CODE_REGISTER);
            }
        });

        TextView loginPwButton = (TextView) findViewById(R.id.tv_forget_password);
        loginPwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RestPasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply is used; a cancelled registration leaves the fields as they are.
        // The local variables shadow the same-named fields, which stay unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_REGISTER:
                    Bundle bundle = data.getExtras();
                    String userPhoneRegister = bundle.getString("userPhone");
                    String userPasswordRegister = bundle.getString("userPassword");
                    username.setText(userPhoneRegister);
                    pwd.setText(userPasswordRegister);
                   RegisterLogin();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void executeLogin() {
        userPhone = username.getText().toString();
        userPassword = pwd.getText().toString();

        // Checks run in order and stop at the first failure: an empty phone, then
        // StringUtils.validatePhone returning true, then an empty password. Each failure shows a
        // toast and sends nothing.
        if (StringUtils.isEmpty(userPhone)) {
            Toast.makeText(this, "请输入登录手机号", Toast.LENGTH_SHORT).show();
        }else if (StringUtils.validatePhone(userPhone)) {
            Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(userPassword)) {
            Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
        } else {

                try {
                    pwd16MD5 = MD5Security.code(userPassword, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The form has a single field "data", whose value is JSON text of the shape
                // {"cmd":"login","data":{"user":phone,"pwdmd5":hash}}. The reply is read for the
                // token at data.token.
                Map<String, String> params = new HashMap<String, String>();
                Map<String, Object> cmd = new HashMap<String, Object>();
                cmd.put("cmd", "login");

                Map<String, Object> cmdData = new HashMap<String, Object>();
                cmdData.put("user", userPhone.toString());
                cmdData.put("pwdmd5", pwd16MD5);

                cmd.put("data", new JSONObject(cmdData));

                params.put("data", new JSONObject(cmd).toString());
                // Indeterminate, cancelable dialog; both callbacks dismiss it before handling the
                // reply.
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "正在登录......", true, true);
                CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params, new OnCommandResponseListener() {


                    @Override
                    public void onSuceess(final JSONObject response) {
                        progressDialog.dismiss();
                        try {
                            // A reply without data or token throws JSONException, which is only
                            // printed: no alert is shown and the user stays on this screen.
                            token = response.getJSONObject("data").getString("token");

                            if (StringUtils.isEmpty(token)) {
                                Alert.show(LoginActivity.this, "登录失败", "用户名或密码错误！");
                            } else {
                                // On success the token is stored app-wide, the typed phone and
                                // password are saved, and the remembered file path is reset to an
                                // empty string before HomeActivity opens.
                                SmartBabyApplication.getInstance().setToken(token);
                                PreferenceUtils.rememberUserInfo(LoginActivity.this,userPhone,userPassword);
                                PreferenceUtils.rememberUserFilePath(getApplicationContext(), "");
                                // After 1000 ms, opens HomeActivity and finishes this screen with
                                // a fade, so going back does not return to login.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                        startActivity(intent);
                                        LoginActivity.this.finish();
                                        LoginActivity.this.overridePendingTransition(
                                                android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                }, 1000);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String err) {
                        progressDialog.dismiss();
                        Alert.show(LoginActivity.this, "登录失败", "网络异常！");
                    }
                });
            }
        }
    /**
     * Sends the same login request as executeLogin, built from whatever the fields hold, but skips
     * the empty and phone checks and shows no progress dialog. Failures show the shorter
     * one-argument alert.
     */
    private void RegisterLogin() {
        userPhone = username.getText().toString();
        userPassword = pwd.getText().toString();
            try {
                pwd16MD5 = MD5Security.code(userPassword, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<String, String>();
            Map<String, Object> cmd = new HashMap<String, Object>();
            cmd.put("cmd", "login");

            Map<String, Object> cmdData = new HashMap<String, Object>();
            cmdData.put("user", userPhone.toString());
            cmdData.put("pwdmd5", pwd16MD5);

            cmd.put("data", new JSONObject(cmdData));

            params.put("data", new JSONObject(cmd).toString());

            CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params, new OnCommandResponseListener() {
                @Override
                public void onSuceess(JSONObject response) {

                    try {
                        token = response.getJSONObject("data").getString("token");
                        if (StringUtils.isEmpty(token)) {
                            Alert.show(LoginActivity.this, "登录失败!");
                        } else {
                            SmartBabyApplication.getInstance().setToken(token);
                            PreferenceUtils.rememberUserInfo(LoginActivity.this,userPhone,userPassword);
                            PreferenceUtils.rememberUserFilePath(getApplicationContext(), "");
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    LoginActivity.this.finish();
                                    LoginActivity.this.overridePendingTransition(
                                            android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                            }, 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String err) {
                    Alert.show(LoginActivity.this, "登录失败!");
                }
            });
        }
    }
