/*
 * Shows and edits the signed-in user's profile: the avatar, the nickname and the password, all
 * keyed by the username stored in PreferenceUtils. onCreate builds the views, fills them from
 * preferences and wires three rows to actions. The avatar row opens a chooser that launches
 * CameraActivity, and the result comes back in onActivityResult, which stores, shows and uploads
 * the picture. The nickname and password rows open dialogs built in onCreateDialog; nickname
 * changes go to the server through setNickName and password changes through WatchCommand. Each
 * success writes the new value back to preferences, and image cache keys collected while visible
 * are released in onPause.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.im.contact.service.FileUploadProcessor;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.view.CameraActivity;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.NavigateView;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialogs' EditText fields are assigned only when onCreateDialog runs, and their button
 * listeners read them later.
 */
public class UserInformation extends Activity {

    /**
     * Ids passed to showDialog and matched in onCreateDialog; each id gets its own cached dialog.
     */
    private static final int DIALOG_Nickname = 1;
    private static final int DIALOG_Change_Password = 2;
    private RelativeLayout rl_change_head, rl_nickname, rl_change_password;
    private CircleImageView iv_change_head;
    private TextView tv_nickname, tv_user_number;
    private View priceEntryViewNickname;
    private View priceEntryViewPassword;
    private EditText et_nickname, et_old_password, et_new_password, et_affirmative_password;
    /**
     * Dialog input, read into these fields on each confirm press; new_password is still read later
     * inside the asynchronous success callback.
     */
    private String old_password, new_password, affirmative_password;
    private AlertDialog mDialog = null;
    /**
     * Holds the last path returned by CameraActivity; when a result arrives without data, the
     * previous value is reused.
     */
    String filepath = "";
    private Bitmap bitmap = null;
    /**
     * Both the camera option and the pick option use this request code, so onActivityResult
     * handles their results the same way.
     */
    public static final int CAMERA_REQUEST_CODE = 20000;
    /**
     * Digests sent by changePassword; they start empty and are overwritten on each confirm that
     * passes every check.
     */
    private String oldpwd16MD5 = "";
    private String newpwd16MD5 = "";
    private WatchCommand watchCommand;
    /**
     * Keys of images loaded through ImUtils.loadImageByVolley, collected so that onPause can
     * release them.
     */
    private ArrayList<String> imageKeysList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail_activity);
        NavigateView navigateView = (NavigateView) findViewById(R.id.baby_detail_title);
        navigateView.setRightVisibile(false);
        // Only the left button is used, and it closes the screen.
        navigateView.setNavigateListener(new NavigateView.NavigateListener() {
            @Override
            public void onRightClick(View v) {
            }

            @Override
            public void onLeftClick(View v) {
                UserInformation.this.finish();
            }
        });
        // Order matters here: initData and initEvent use the views that initUI looks up.
        initUI();
        initData();
        initEvent();
    }

    /**
     * Fetches an image with a blocking HTTP GET on the calling thread and decodes it. Returns null
     * when the status is not 200, when the body has no stream or does not decode, or when an
     * IOException is thrown; the exception is only printed.
     */
    public Bitmap loadImageFromUrl(String url) {
        Bitmap bm = null;
        HttpResponse httpResponse;
        try {
            HttpGet get = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            httpResponse = client.execute(get);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                // Reads the body into memory if the entity is not repeatable, so decoding works
                // from a complete buffered stream.
                BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpEntity);
                InputStream inputStream = bufferedHttpEntity.getContent();
                if (inputStream != null) {
                    bm = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            } else {
                bm = null;
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    private void initUI() {
        rl_change_head = (RelativeLayout) findViewById(R.id.rl_change_head);
        rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
        rl_change_password = (RelativeLayout) findViewById(R.id.rl_change_password);
        iv_change_head = (CircleImageView) findViewById(R.id.iv_change_head);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_user_number = (TextView) findViewById(R.id.tv_user_number);
        // Created here so that the password dialog's listener can use it.
        watchCommand = new WatchCommand();
        // An empty remembered nickname shows a placeholder prompt instead, and the nickname dialog
        // later compares its input against that placeholder text.
        if (PreferenceUtils.getRememberUserNickname(this).equals("")) {
            tv_nickname.setText("请输入昵称");
        } else {
            tv_nickname.setText(PreferenceUtils.getRememberUserNickname(this));
        }
    }

    private void initData() {
        // With no local avatar path remembered, this loads the server copy named after the
        // username. The default head serves as both placeholder and error image, and the cache key
        // is recorded in imageKeysList.
        if (StringUtils.isEmpty(PreferenceUtils.getRememberUserFilePath(this))) {
            ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + PreferenceUtils.getRememberUsername(getApplicationContext()) + ".png", iv_change_head, imageKeysList, R.drawable.default_head, R.drawable.default_head);
        } else {
            BitmapFactory.Options op = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the scale can be chosen before any
            // pixels are allocated.
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(PreferenceUtils.getRememberUserFilePath(this), op);
            op.inJustDecodeBounds = false;

            // 计算缩放比
            int be = (int) (op.outHeight / (float) 600);
            // be is the height divided by 600, truncated. A 1800-pixel-tall photo gives 3; a
            // 500-pixel one gives 0, which is raised here to 1 so the image decodes at full size.
            if (be <= 0) be = 1;
            op.inSampleSize = be;
            Bitmap bitmap = BitmapFactory.decodeFile(PreferenceUtils.getRememberUserFilePath(this), op);
            // decodeFile returns null for a missing or unreadable file, and the view then keeps
            // what it already showed.
            if (bitmap != null) {
                // The local avatar is cropped to a circle before display.
                bitmap = getRoundedCornerBitmap(bitmap);
                iv_change_head.setImageBitmap(bitmap);
            }
        }
        tv_user_number.setText(PreferenceUtils.getRememberUsername(getApplicationContext()));
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the images loaded through Volley while the screen was visible, then starts a
        // fresh key list so the released keys are not released again.
        ImUtils.clearCacheImage(imageKeysList);
        imageKeysList = new ArrayList<String>();
    }


    private void initEvent() {
        // Each row click only opens a chooser or a dialog; the real work happens in their
        // listeners.
        rl_change_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPicturLib();
            }
        });

        rl_nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(DIALOG_Nickname);
            }
        });
        rl_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(DIALOG_Change_Password);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Activity caches the dialog per id, so this branch runs only on the first showDialog
            // for the nickname. Later openings reuse these views with whatever text they last
            // held.
            case DIALOG_Nickname:
                priceEntryViewNickname = LayoutInflater.from(this).inflate(R.layout.dialog_user_nickname, null);
                et_nickname = (EditText) priceEntryViewNickname.findViewById(R.id.et_nickname);
                if (PreferenceUtils.getRememberUserNickname(this).equals("")) {
                    et_nickname.setText("");
                } else {
                    et_nickname.setText(PreferenceUtils.getRememberUserNickname(this));
                }
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.change_nickname)
                        .setView(priceEntryViewNickname)
                        .setPositiveButton(R.string.alert_dialog_confim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Acts only when the input differs from the displayed text and is
                                // not empty; an unchanged name closes the dialog without a
                                // request.
                                if (!et_nickname.getText().toString().equals(tv_nickname.getText().toString())) {
                                    if (!StringUtils.isEmpty(et_nickname.getText().toString())) {
                                        //调用接口修改nickname
                                        setNickName(PreferenceUtils.getRememberUsername(getApplicationContext()), et_nickname.getText().toString(), new WatchCommand.CommandListener() {
                                            @Override
                                            public void onCommandSuccess() {
                                                // Reads the field again at callback time, so the
                                                // saved value is whatever the field holds when the
                                                // response arrives.
                                                PreferenceUtils.rememberUserNickname(getApplicationContext(), et_nickname.getText().toString());
                                                tv_nickname.setText(et_nickname.getText().toString());
                                            }

                                            @Override
                                            public void onCommandFailure() {

                                            }
                                        });
                                    } else {
                                        Toast.makeText(UserInformation.this, "昵称不能为空", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked Cancel */
                            }
                        })
                        .create();
                break;
            // Uses the same caching as the nickname dialog: the three fields are found once and
            // keep their text between openings.
            case DIALOG_Change_Password:
                priceEntryViewPassword = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null);
                et_old_password = (EditText) priceEntryViewPassword.findViewById(R.id.et_old_password);
                et_new_password = (EditText) priceEntryViewPassword.findViewById(R.id.et_new_password);
                et_affirmative_password = (EditText) priceEntryViewPassword.findViewById(R.id.et_affirmative_password);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.change_password)
                        .setView(priceEntryViewPassword)
                        .setPositiveButton(R.string.alert_dialog_confim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                old_password = et_old_password.getText().toString();
                                new_password = et_new_password.getText().toString();
                                affirmative_password = et_affirmative_password.getText().toString();
                                // Checks run in this order and stop at the first failure: the old
                                // password is present, it equals the remembered password, the new
                                // password is present, the confirmation is present, and the new
                                // password equals the confirmation.
                                if (old_password.equals("")) {
                                    Toast.makeText(UserInformation.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
                                } else if (!StringUtils.isSame(old_password, PreferenceUtils.getRememberPwd(getApplicationContext()))) {
                                    Toast.makeText(UserInformation.this, "旧密码不正确，请重新输入", Toast.LENGTH_SHORT).show();
                                } else if (new_password.equals("")) {
                                    Toast.makeText(UserInformation.this, "请输入新密码", Toast.LENGTH_SHORT).show();
                                } else if (affirmative_password.equals("")) {
                                    Toast.makeText(UserInformation.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                                } else if (!StringUtils.isSame(new_password, affirmative_password)) {
                                    Toast.makeText(UserInformation.this, "新密码与确认密码不相同，请重新输入", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        // Both passwords go to changePassword as the result of the
                                        // 16-argument MD5Security.code. If hashing throws, the
                                        // digest fields keep their previous values.
                                        oldpwd16MD5 = MD5Security.code(old_password, 16);
                                        newpwd16MD5 = MD5Security.code(new_password, 16);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Nothing is stored locally unless the command reports
                                    // success.
                                    watchCommand.changePassword(oldpwd16MD5, newpwd16MD5, new WatchCommand.CommandListener() {
                                        @Override
                                        public void onCommandSuccess() {
                                            // the login screen and the old-password check read the remembered one
                                            PreferenceUtils.rememberUserInfo(getApplicationContext(),
                                                    PreferenceUtils.getRememberUsername(getApplicationContext()), new_password);
                                        }

                                        @Override
                                        public void onCommandFailure() {

                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked Cancel */
                            }
                        })
                        .create();
                break;
        }

        return dialog;

    }

    /**
     * Builds the JSON request body by hand, with JSONObject.quote escaping and quoting both
     * values, and posts it as the form field "data". A response whose code is the string "0"
     * counts as success. Any other code shows the server's msg and reports failure, and so does a
     * response that lacks those keys.
     */
    public void setNickName(String userid,String nickname,final WatchCommand.CommandListener listener) {
        Map<String, String> params = new HashMap<String,String>();
        params.put("data", "{\"cmd\": \"renickname\",\"data\": {\"userid\": "+JSONObject.quote(userid)+",\"nickname\": "+JSONObject.quote(nickname)+"}}");
        CommandHttpRequest.sendRequest("http://203.0.113.10/Handles/IMInterface64.ashx", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    if (response.getString("code").equals("0")) {
                        // The toast uses the application context rather than this activity.
                        Toast.makeText(SmartBabyApplication.getInstance(), "昵称修改成功", Toast.LENGTH_SHORT).show();
                        listener.onCommandSuccess();
                    } else {
                        Alert.show(SmartBabyApplication.getInstance(), "昵称修改", response.getString("msg"));
                        listener.onCommandFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onCommandFailure();
                }
            }

            @Override
            public void onError(String err) {

            }
        });
    }

    /**
     * Shows a list chooser from settings_product_icon. Index 0 opens CameraActivity in camera
     * mode, index 1 opens it with startCamera false, and index 2 just closes the list. Both
     * launches report back through CAMERA_REQUEST_CODE.
     */
    protected void createPicturLib() {
        mDialog = new AlertDialog.Builder(this)
                .setItems(R.array.settings_product_icon,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        // The camera option needs mounted external storage;
                                        // otherwise it shows a toast and launches nothing.
                                        if (Environment
                                                .getExternalStorageState()
                                                .equals(Environment.MEDIA_MOUNTED)) {

                                            Intent intent = new Intent(
                                                    UserInformation.this,
                                                    CameraActivity.class);
                                            intent.putExtra("startCamera", true);
                                            intent.putExtra("fromChating", false);
                                            startActivityForResult(intent, CAMERA_REQUEST_CODE);
                                        } else {
                                            Toast.makeText(UserInformation.this,
                                                    "no sdcard", Toast.LENGTH_LONG).show();
                                        }
                                        dismissDialogMethod();
                                        break;
                                    case 1:
                                        Intent intent = new Intent(
                                                UserInformation.this,
                                                CameraActivity.class);
                                        intent.putExtra("startCamera", false);
                                        intent.putExtra("fromChating", false);
                                        startActivityForResult(intent, CAMERA_REQUEST_CODE);
                                        dismissDialogMethod();
                                        break;
                                    case 2:
                                        dismissDialogMethod();
                                        break;
                                }
                            }
                        }).create();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        mDialog.show();
        // Set after show, so tapping outside the list cancels it.
        mDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * mDialog must already exist. It is called only from the chooser's own item listener, after
     * createPicturLib has assigned it.
     */
    protected void dismissDialogMethod() {
        if (mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for CAMERA_REQUEST_CODE are handled; a cancelled pick leaves the
        // current avatar in place.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == CAMERA_REQUEST_CODE)) {
            if (data != null) {
                filepath = data.getStringExtra("filepath");
            }
            if (!StringUtils.isEmpty(filepath)) {
                String msg = "<msg> <img src=local:" + filepath + " /> </msg>";
                // Remembering the path makes initData show this local file on the next visit
                // instead of the server copy.
                PreferenceUtils.rememberUserFilePath(getApplicationContext(), filepath);
                // Decoded at full size here, unlike initData, which samples the image and crops it
                // to a circle.
                Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                iv_change_head.setImageBitmap(bitmap);
                // The upload name userimg_<username>.png matches the name that initData requests
                // from the server when no local path is remembered.
                String attachPath = "userimg_" + PreferenceUtils.getRememberUsername(getApplicationContext()) + ".png";
                new FileUploadProcessor().uploadFile(filepath, attachPath, true, this);
            }
        }

    }

    /**
     * Returns a new bitmap of the same size in which only a centred circle of the source remains
     * and the rest is transparent; the source is left untouched. For example, a 400x300 source
     * gives a radius of 150 centred at (200, 150), so the 50-pixel strips at the left and right
     * and the corners become transparent.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        int brderWidth;
        // The radius is half the shorter side, so the circle fits inside the image.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            brderWidth = bitmap.getHeight() / 2;
        } else {
            brderWidth = bitmap.getWidth() / 2;
        }
        // 为了防止边缘的锯齿，然后设置前抗锯齿先打开
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so pixels outside the circle stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                brderWidth, paint);// 画出圆
        // With SRC_IN the bitmap is drawn only where the circle already covers the canvas, so the
        // paint colour itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));// 设置两张图片相交时的模式
        canvas.drawBitmap(bitmap, 0, 0, paint);// 以Mode.SRC_IN模式合并bitmap和已经draw了的Circle
        return output;
    }
}
