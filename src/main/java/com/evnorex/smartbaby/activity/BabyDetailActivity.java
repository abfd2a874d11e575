/*
 * Builds the detail screen for the currently selected child's watch from the child object held by
 * SmartBabyApplication. From that screen the user can edit contact and allowed-caller lists,
 * change the work mode, set alarms and step targets, recharge, show the QR code, shut down or
 * unbind the device, change the head picture and start Bluetooth follow or find modes. Startup
 * runs validateBLE, initUI, initData, initManagerUI and initEvent in that order. Each later step
 * relies on fields set by the earlier ones: currentChild, watchCommand, IsGroupManager and
 * groupID. Every onResume pulls family phones, allowed callers and work mode from the server into
 * the child object and the ORMLite child table. The follow and find features bind DeviceBLEService
 * through one of two ServiceConnections, and the service's mode (0 idle, 1 follow, 2 find) decides
 * which connection must be unbound.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.evnorex.smartbaby.DeviceBLEService;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.service.FileUploadProcessor;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.view.CameraActivity;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.model.bean.FamilyPhone;
import com.evnorex.smartbaby.model.database.DBUtil;
import com.evnorex.smartbaby.pays.RechargePay;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.DateTimePickDialogUtil;
import com.evnorex.smartbaby.util.FamilyPhoneList;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.AddDeviceSetting;
import com.evnorex.smartbaby.view.customview.NavigateView;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Activity keeps all the state for the screen in its fields. Watch commands go out through
 * WatchCommand, server calls through CommandHttpRequest, and local persistence uses the DAOs
 * reached via SmartBabyApplication.getInstance().getHelper().
 */
public class BabyDetailActivity extends Activity {

    /**
     * Tag built from the fully qualified class name.
     */
    private static final String TAG = BabyDetailActivity.class.getName();


    /**
     * Row labels whose text colour is switched between white and black or red by the press
     * listeners in initEvent.
     */
    private TextView tv_baby_nick, tv_guard_phone, tv_safe_island, tv_e_rail, tv_rechange, tv_QRcode, tv_shutdown_device, tv_remove_binding, tv_power, tv_work_mode, tv_pedometer_mode;
    /**
     * Icons and right-hand arrows that the touch listeners swap between a normal drawable and an
     * "_cl" pressed drawable.
     */
    private ImageView iv_power, iv_power_right, iv_work_mode, iv_e_rail, iv_e_right, iv_work_right, iv_safe_island, iv_safe_right, iv_pedometer_mode, iv_pedometer_right, iv_shutdown_right, iv_QRcode, iv_rechange_right, iv_shutdown_device, iv_QRcode_right, iv_guard_phone, iv_guard_right, iv_remove_binding, iv_remove_right, iv_rechange;
    private CircleImageView iv_baby_head;
    private Button btn_open_follow, tv_baby_sign_refresh;
    private Button btn_call_baby, btn_change_information;
    private RelativeLayout rl_safe_island, rl_e_rail, rl_recharge, rl_shutdown_device, rl_remove_binding, rl_QRcode, rl_guard_phone, rl_work_mode, rl_power;
    private RelativeLayout rl_normal_phone;
    /**
     * Snapshot of SmartBabyApplication's current child, first read in initData. Several handlers
     * read it again from the application before they write, so it follows whichever child the
     * application holds at that moment.
     */
    private Child currentChild;
    private LinearLayout ll_pedometer_mode;
    private boolean unitPedometer = false;
    private View priceEntryView;
    private Spinner et_work_model;
    /**
     * Spinner position for the work-mode dialog, worked out by modelToInt from the stored mode
     * string: "1"→0, "2"→1, "3"→2, anything else→0.
     */
    private int exchange_model_number = 0;
    private String new_work_model;
    /**
     * babyPhone, shutDownPhone and phonenumber are all copied from the child's phone in initData.
     * babyPhone is the key for every server get/set call, and phonenumber is the key for
     * setWorkModel.
     */
    private String babyPhone;
    private String phonenumber;
    /**
     * Number dialled by the call button. It comes from getMobile, not getPhone, so it can differ
     * from babyPhone.
     */
    private String mobilenumber;
    private String telephone_button;
    private String set_model_number;
    /**
     * Last known work-mode string ("1", "2" or "3"). The work-mode dialog compares it with the
     * chosen value so that an unchanged mode sends no command.
     */
    private String old_work_model_number;
    /**
     * Created in initData. initEvent calls getSetpsTarget through it right away, so initData must
     * run before initEvent or that call sees null.
     */
    private WatchCommand watchCommand;
    /**
     * Sent as the "changeInformation" extra when AddDeviceSetting is opened from this screen.
     */
    private String changeInformation = "1";
    private String shutDownPhone;
    private LinearLayout ll_alarm_setting, ll_monitor_setting;
    /**
     * Local path of the head picture. It is set from the child in initData and replaced by the
     * camera result in onActivityResult, then passed on as "headpath" when the info editor opens.
     */
    String filepath = "";
    public static final int PICKIMAGE = 1;
    public static final int CAMERA = 1;
    public static final int PHOTOHRAPH = 2;// 拍照
    public static final int PHOTORESOULT = 3;// 结果
    public static final int NONE = 0;
    private static final int PICTURE = 200;
    private static final int SYSTEM_CAMERA_REQUESTCODE = 100;

    /**
     * Request code shared by both CameraActivity launches (camera and gallery). onActivityResult
     * checks it before reading the returned path.
     */
    public static final int CAMERA_REQUEST_CODE = 20000;
    /**
     * Picture-source chooser dialog. createPicturLib recreates it each time, and
     * dismissDialogMethod cancels it after a choice.
     */
    private AlertDialog mDialog = null;


    private View priceEntryViewPhone, priceEntryViewWorkModel;
    private ProgressDialog progressDialog;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog. DIALOG_Close_Device has no case
     * there, so showDialog with it would get a null dialog.
     */
    private final static int DIALOG_Close_Device = 1;
    private final static int DIALOG_GUARD_PHONE = 2;
    private final static int DIALOG_WORK_MODEL = 3;
    private final static int DIALOG_NORMAL_PHONE = 4;
    public static final String ACTION_FOLLOW_STATUS = "com.wallmum.childsafe.ACTION_FOLLOW_STATUS";

    /**
     * Set once by validateBLE and checked by the follow button before any service binding is
     * tried.
     */
    private boolean support_buletooth4 = false;
    /**
     * Filled only by the onServiceConnected callbacks, so it stays null until the first bind
     * completes. Its getMode value (0, 1 or 2) decides which connection onDestroy, goback and the
     * follow menu act on.
     */
    private DeviceBLEService deviceBLEService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUI looks up views. initManagerUI needs the
        // currentChild that initData sets, and initEvent needs both the views and watchCommand.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_detail_activity);

        validateBLE();
        initUI();
        initData();
        initManagerUI();
        initEvent();
    }

    /**
     * Worked out by initManagerUI from the cached group members. IsGroupManager gates the editable
     * phone dialogs and the shutdown row, and groupID ("0" until a match) names the group that
     * removeBinding deletes.
     */
    private boolean IsGroupManager = false;
    private String groupID = "0";
    private String meId = "";

    @Override
    protected void onResume() {
        // A fresh key list is made before the three refresh requests so that images loaded from
        // now on are tracked for clearing in onPause. The three requests run in parallel; each
        // updates currentChild and the child table when it finishes.
        super.onResume();
        imageKeysList = new ArrayList<String>();
        updateFamilyPhone();
        updateNormalPhone();
        updateWorkMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the cached images whose keys were gathered in imageKeysList since the last
        // resume.
        ImUtils.clearCacheImage(imageKeysList);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deviceBLEService != null && deviceBLEService.getMode() == 1) {
            deviceBLEService.setMode(0);
            unbindService(followServiceConnection);
            deviceBLEService.setFollowListener(null);
        } else if (deviceBLEService != null && deviceBLEService.getMode() == 2) {
            deviceBLEService.setMode(0);
            unbindService(foundServiceConnection);
            deviceBLEService.setFoundListener(null);
        }
    }

    private void validateBLE() {
        // BLE (Bluetooth 4.0) support is read from the package manager. Without it the follow menu
        // shows an alert instead of binding the service.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            support_buletooth4 = true;
        }
    }

    private RelativeLayout rl_notice_type;
    private ImageView iv_notice_right, iv_notice_type;

    /**
     * All view lookups are gathered here. The safe-island and power rows are made INVISIBLE, so
     * they keep their layout space but cannot be seen or tapped.
     */
    private void initUI() {
        tv_baby_nick = (TextView) findViewById(R.id.tv_baby_nick);
        tv_baby_sign_refresh = (Button) findViewById(R.id.tv_baby_sign_refresh);
        tv_guard_phone = (TextView) findViewById(R.id.tv_guard_phone);
        tv_work_mode = (TextView) findViewById(R.id.tv_work_mode);
        tv_e_rail = (TextView) findViewById(R.id.tv_e_rail);
        tv_safe_island = (TextView) findViewById(R.id.tv_safe_island);
        tv_rechange = (TextView) findViewById(R.id.tv_rechange);
        tv_shutdown_device = (TextView) findViewById(R.id.tv_shutdown_device);
        tv_QRcode = (TextView) findViewById(R.id.tv_QRcode);
        tv_remove_binding = (TextView) findViewById(R.id.tv_remove_binding);
        tv_pedometer_mode = (TextView) findViewById(R.id.tv_pedometer_mode);
        tv_power = (TextView) findViewById(R.id.tv_power);

        iv_baby_head = (CircleImageView) findViewById(R.id.iv_baby_head);
        iv_QRcode_right = (ImageView) findViewById(R.id.iv_QRcode_right);
        iv_power = (ImageView) findViewById(R.id.iv_power);
        iv_power_right = (ImageView) findViewById(R.id.iv_power_right);
        iv_guard_phone = (ImageView) findViewById(R.id.iv_guard_phone);
        iv_work_mode = (ImageView) findViewById(R.id.iv_work_mode);
        iv_QRcode = (ImageView) findViewById(R.id.iv_QRcode);
        iv_e_rail = (ImageView) findViewById(R.id.iv_e_rail);
        iv_safe_island = (ImageView) findViewById(R.id.iv_safe_island);
        iv_rechange = (ImageView) findViewById(R.id.iv_rechange);
        iv_pedometer_mode = (ImageView) findViewById(R.id.iv_pedometer_mode);
        iv_shutdown_device = (ImageView) findViewById(R.id.iv_shutdown_device);
        iv_remove_binding = (ImageView) findViewById(R.id.iv_remove_binding);
        iv_remove_right = (ImageView) findViewById(R.id.iv_remove_right);
        iv_guard_right = (ImageView) findViewById(R.id.iv_guard_right);
        iv_work_right = (ImageView) findViewById(R.id.iv_work_right);
        iv_e_right = (ImageView) findViewById(R.id.iv_e_right);
        iv_safe_right = (ImageView) findViewById(R.id.iv_safe_right);
        iv_rechange_right = (ImageView) findViewById(R.id.iv_rechange_right);
        iv_shutdown_right = (ImageView) findViewById(R.id.iv_shutdown_right);
        ll_pedometer_mode = (LinearLayout) findViewById(R.id.ll_pedometer_mode);
        rl_guard_phone = (RelativeLayout) findViewById(R.id.rl_guard_phone);
        rl_normal_phone = (RelativeLayout) findViewById(R.id.rl_normal_phone);
        rl_work_mode = (RelativeLayout) findViewById(R.id.rl_work_mode);
        rl_e_rail = (RelativeLayout) findViewById(R.id.rl_e_rail);
        rl_shutdown_device = (RelativeLayout) findViewById(R.id.rl_shutdown_device);
        rl_safe_island = (RelativeLayout) findViewById(R.id.rl_safe_island);
        rl_safe_island.setVisibility(View.INVISIBLE);
        rl_power = (RelativeLayout) findViewById(R.id.rl_power);
        rl_power.setVisibility(View.INVISIBLE);
        rl_recharge = (RelativeLayout) findViewById(R.id.rl_recharge);
        rl_remove_binding = (RelativeLayout) findViewById(R.id.rl_remove_binding);
        rl_QRcode = (RelativeLayout) findViewById(R.id.rl_QRcode);
        btn_change_information = (Button) findViewById(R.id.btn_change_information);

        btn_open_follow = (Button) findViewById(R.id.btn_open_follow);
        btn_call_baby = (Button) findViewById(R.id.btn_call_baby);
        ll_alarm_setting = (LinearLayout) findViewById(R.id.ll_alarm_setting);
        ll_monitor_setting = (LinearLayout) findViewById(R.id.ll_monitor_setting);
    }

    /**
     * Shared by the back key and the title bar's left button. While the BLE service is in follow
     * or find mode the user must confirm before leaving; otherwise the screen closes at once.
     * Unbinding is left to onDestroy.
     */
    private void goback() {
        // mode 0: no follow or found mode running
        if (deviceBLEService != null && deviceBLEService.getMode() != 0) {
            Alert.showConfirm(BabyDetailActivity.this, "提示",
                    "跟随或查找模式启动中,你确定是否退出?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            goback();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void initEvent() {
        NavigateView navigateView = (NavigateView) findViewById(R.id.baby_detail_title);
        // The right button is hidden and its click handler is empty; only the left button acts.
        navigateView.setRightVisibile(false);
        navigateView.setNavigateListener(new NavigateView.NavigateListener() {
            @Override
            public void onRightClick(View v) {

            }

            @Override
            public void onLeftClick(View v) {
                goback();
            }
        });

        tv_baby_sign_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the watch for its step count using the application's current child phone.
                // Both callbacks are empty, so this screen changes nothing when the reply arrives.
                watchCommand.stepsQuery(SmartBabyApplication.getInstance().getCurrentChild().getPhone(), new OnCommandResponseListener() {
                    @Override
                    public void onSuceess(JSONObject response) throws JSONException {
                    }

                    @Override
                    public void onError(String err) {
                    }
                });
            }
        });

        ll_alarm_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog utility is given the child's phone, and that phone comes back as id
                // in onChanged together with the picked date and time, which are passed straight
                // to setAlarm.
                DateTimePickDialogUtil dialog = new DateTimePickDialogUtil(BabyDetailActivity.this, SmartBabyApplication.getInstance().getCurrentChild().getPhone());

                dialog.setDateTimeChangedListener(new DateTimePickDialogUtil.OnDateTimeChanged() {

                    @Override
                    public void onChanged(String id, int year, int month, int day, int hour, int minute) {

                        watchCommand.setAlarm(id, year, month, day, hour, minute);

                    }
                });
                dialog.dateTimePicKDialog().show();
            }
        });

        ll_monitor_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list index is used as the monitor type: 0 for the first option, 1 for the
                // second. Index 2 ("取消", cancel) only dismisses, so setDevMonitor only ever gets 0
                // or 1.
                final String[] items = new String[]{"语音监听", "电话监听", "取消"};
                new AlertDialog.Builder(BabyDetailActivity.this).setTitle("监听设置").setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 2) {                                                            //选择监听方式
                            dialog.dismiss();
                        } else
                            watchCommand.setDevMonitor(SmartBabyApplication.getInstance().getCurrentChild().getPhone(), which);
                    }
                }).create().show();
            }
        });

        // Pressed-state feedback: while a finger is down or moving the icon and label switch to
        // the highlighted look, and UP or CANCEL restore them. Returning false leaves the event
        // unconsumed, so click listeners on the same row still fire. The same pattern repeats for
        // every row below.
        rl_power.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    iv_power.setImageResource(R.drawable.power_cl);
                    tv_power.setTextColor(Color.WHITE);
                } else {
                    iv_power.setImageResource(R.drawable.power);
                    tv_power.setTextColor(Color.BLACK);
                }
                return false;
            }
        });

        rl_QRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BabyDetailActivity.this, BabyQRcode.class);
                startActivity(intent);
            }
        });
        rl_QRcode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    iv_QRcode.setImageResource(R.drawable.erweima_cl);
                    iv_QRcode_right.setImageResource(R.drawable.arrow_cl);
                    tv_QRcode.setTextColor(Color.WHITE);
                } else {
                    iv_QRcode.setImageResource(R.drawable.erweima);
                    iv_QRcode_right.setImageResource(R.drawable.arrow);
                    tv_QRcode.setTextColor(Color.BLACK);
                }
                return false;
            }
        });


        // Runs once during setup to ask for the step target. The response handling lives inside
        // WatchCommand.
        watchCommand.getSetpsTarget(SmartBabyApplication.getInstance().getCurrentChild().getPhone());


        ll_pedometer_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText stepsEdittext = new EditText(BabyDetailActivity.this);
                // The stored target for this phone is shown as the editable starting value.
                int stepsNum = PreferenceUtils.getStepsNum(SmartBabyApplication.getInstance(), SmartBabyApplication.getInstance().getCurrentChild().getPhone());

                stepsEdittext.setText(String.valueOf(stepsNum));
                stepsEdittext.setHint("步数");

                new AlertDialog.Builder(BabyDetailActivity.this).setTitle("计步设置").setView(stepsEdittext)
                        .setPositiveButton(R.string.alert_dialog_confim,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // The typed text is sent as-is, with no number check, so
                                        // an empty or non-numeric entry goes out unchanged.
                                        watchCommand.setSetpsTarget(SmartBabyApplication.getInstance().getCurrentChild().getPhone(), stepsEdittext.getText().toString());
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });
        rl_recharge.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    iv_rechange.setImageResource(R.drawable.recharge_cl);
                    iv_rechange_right.setImageResource(R.drawable.arrow_cl);
                    tv_rechange.setTextColor(Color.WHITE);
                } else {
                    iv_rechange.setImageResource(R.drawable.recharge);
                    iv_rechange_right.setImageResource(R.drawable.arrow);
                    tv_rechange.setTextColor(Color.BLACK);
                }
                return false;
            }
        });

        rl_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recharge screen gets the child's QR code, phone, name and head path as
                // extras so it can show who is being topped up.
                Intent intent_Recharge = new Intent(BabyDetailActivity.this, RechargePay.class);
                //增加参数 小孩头像和名字
                //小孩的信息
                intent_Recharge.putExtra("qrcode", currentChild.getQRCode());
                intent_Recharge.putExtra("phone", currentChild.getPhone());
                intent_Recharge.putExtra("babyname", currentChild.getName());
                intent_Recharge.putExtra("headPath", currentChild.getHeadPath());
                startActivity(intent_Recharge);
            }
        });
        btn_call_baby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed
                // without the user. If mobilenumber is null the URI becomes "tel:null".
                telephone_button = "tel:" + mobilenumber;
                Uri uri_telephone = Uri.parse(telephone_button);
                // 激活系统的打电话的意图
                Intent intent_telephone = new Intent(
                        Intent.ACTION_DIAL, uri_telephone);
                // 开启系统拨号器
                BabyDetailActivity.this
                        .startActivity(intent_telephone);
            }
        });
        rl_shutdown_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-managers are stopped here with an alert, before any confirm dialog is shown.
                if (!IsGroupManager) {
                    Alert.show(BabyDetailActivity.this, "非管理员用户，无法开启开关硬件功能！");
                    return;
                } else {
                    // The item labels list shutdown and GPS, Wi-Fi and Bluetooth toggles.
                    // Confirming always passes index 0 together with the whole array, so this row
                    // only sends the first entry's command.
                    final String[] items = new String[]{"晓宝贝关机", "开启gps", "关闭gps", "开启wifi", "关闭wifi", "开启蓝牙", "关闭蓝牙", "取消"};

                    Alert.showConfirm(BabyDetailActivity.this, "确定关机吗？",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface, int k) {
                                    watchCommand.setShutDownPhone(SmartBabyApplication.getInstance().getCurrentChild().getPhone(), 0, items);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                }
            }
        });
        rl_shutdown_device.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    iv_shutdown_device.setImageResource(R.drawable.clos_device_cl);
                    iv_shutdown_right.setImageResource(R.drawable.arrow_cl);
                    tv_shutdown_device.setTextColor(Color.WHITE);
                } else {
                    iv_shutdown_device.setImageResource(R.drawable.clos_device);
                    iv_shutdown_right.setImageResource(R.drawable.arrow);
                    tv_shutdown_device.setTextColor(Color.RED);
                }
                return false;
            }
        });
        rl_remove_binding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The binding is removed only after a confirm. The negative button does nothing,
                // which simply closes the dialog.
                Alert.showConfirm(BabyDetailActivity.this, "确定解除绑定吗？",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int k) {

                                removeBinding();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
            }
        });
        rl_remove_binding.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    iv_remove_binding.setImageResource(R.drawable.unbound_cl);
                    iv_remove_right.setImageResource(R.drawable.arrow_cl);
                    tv_remove_binding.setTextColor(Color.WHITE);
                } else {
                    iv_remove_binding.setImageResource(R.drawable.unbound);
                    iv_remove_right.setImageResource(R.drawable.arrow);
                    tv_remove_binding.setTextColor(Color.RED);
                }
                return false;
            }
        });
        rl_safe_island.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the map screen with safeIsland=false, the same extra the electronic fence
                // row sends, so both rows open the same map view.
                Intent intent = new Intent();
                intent.setClass(BabyDetailActivity.this, BasicMapActivity.class);
                intent.putExtra("safeIsland", false);
                startActivity(intent);
            }
        });
        rl_safe_island.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    iv_safe_island.setImageResource(R.drawable.electronic_fence_cl);
                    iv_safe_right.setImageResource(R.drawable.arrow_cl);
                    tv_safe_island.setTextColor(Color.WHITE);
                } else {
                    iv_safe_island.setImageResource(R.drawable.electronic_fence);
                    iv_safe_right.setImageResource(R.drawable.arrow);
                    tv_safe_island.setTextColor(Color.BLACK);
                }
                return false;
            }
        });
        iv_baby_head.setOnClickListener(new View.OnClickListener()

        {
            public void onClick(View v) {
                // A tap on the avatar opens the picture-source chooser. The chosen image comes
                // back through onActivityResult.
                createPicturLib();
            }

        });

        // One explicit service intent is used for both modes. The ServiceConnection passed with it
        // decides which listener and mode are set up once the service connects.
        final Intent followService = new Intent(BabyDetailActivity.this, DeviceBLEService.class);

        // service modes: 0 normal, 1 follow, 2 found
        btn_open_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (support_buletooth4) {

                    // Each label reflects the current mode: item 0 reads stop-follow while mode is
                    // 1, and item 1 reads stop-find while mode is 2.
                    new AlertDialog.Builder(BabyDetailActivity.this).setTitle("蓝牙功能")
                            .setItems(new String[]{deviceBLEService != null && deviceBLEService.getMode() == 1 ? "停止跟随" : "跟随", deviceBLEService != null && deviceBLEService.getMode() == 2 ? "停止查找" : "查找"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:

                                            // Item 0 with find active: find is reset to mode 0 and
                                            // unbound, then follow is bound. With follow already
                                            // active, the same item stops it. With neither active,
                                            // follow is bound. For example, mode 2 → tap item 0 →
                                            // unbind find → bind follow → onServiceConnected sets
                                            // mode 1.
                                            if (deviceBLEService != null && deviceBLEService.getMode() == 2) {
                                                deviceBLEService.setMode(0);
                                                unbindService(foundServiceConnection);
                                                deviceBLEService.setFoundListener(null);
                                                bindService(followService, followServiceConnection, BIND_AUTO_CREATE);
                                            } else if (deviceBLEService != null && deviceBLEService.getMode() == 1) {
                                                deviceBLEService.setMode(0);
                                                unbindService(followServiceConnection);
                                                deviceBLEService.setFollowListener(null);
                                            } else {
                                                bindService(followService, followServiceConnection, BIND_AUTO_CREATE);
                                            }
                                            break;

                                        case 1:
                                            // Item 1 mirrors item 0: follow active switches to
                                            // find, find active stops it, and otherwise find is
                                            // bound.
                                            if (deviceBLEService != null && deviceBLEService.getMode() == 1) {
                                                deviceBLEService.setMode(0);
                                                unbindService(followServiceConnection);
                                                deviceBLEService.setFollowListener(null);
                                                bindService(followService, foundServiceConnection, BIND_AUTO_CREATE);
                                            } else if (deviceBLEService != null && deviceBLEService.getMode() == 2) {
                                                deviceBLEService.setMode(0);
                                                unbindService(foundServiceConnection);
                                                deviceBLEService.setFoundListener(null);
                                            } else {
                                                bindService(followService, foundServiceConnection, BIND_AUTO_CREATE);
                                            }
                                            break;

                                        // The two-item list cannot produce any other index, so
                                        // this branch only dismisses.
                                        default:
                                            dialog.dismiss();
                                    }
                                }
                            }).create().

                                    show();
                } else {
                    Alert.show(BabyDetailActivity.this, "本手机不支持蓝牙4.0，不能发起跟随。");
                }
            }
        });


        btn_change_information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the editor with the device identifiers. finish() follows, so this screen
                // is rebuilt when the user comes back.
                Intent change_Infomation = new Intent();
                change_Infomation.setClass(BabyDetailActivity.this, AddDeviceSetting.class);
                change_Infomation.putExtra("changeInformation", changeInformation);
                // The QR code must hold at least 30 characters: characters 0–14 become "imei" and
                // 15–29 become "imsi". A shorter code throws StringIndexOutOfBoundsException
                // inside the click handler.
                String imei = currentChild.getQRCode().substring(0, 15);
                String imsi = currentChild.getQRCode().substring(15, 30);
                change_Infomation.putExtra("IsGroupManager", IsGroupManager);
                change_Infomation.putExtra("imei", imei);
                change_Infomation.putExtra("imsi", imsi);
                change_Infomation.putExtra("phone", currentChild.getPhone());
                change_Infomation.putExtra("mac", currentChild.getBleMac());
                change_Infomation.putExtra("sn", currentChild.getSerial());
                change_Infomation.putExtra("headpath", filepath);
                startActivity(change_Infomation);
                finish();
            }
        });
        tv_baby_nick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the nickname opens the same editor with the same extras as the
                // change-information button.
                Intent change_Infomation = new Intent();
                change_Infomation.setClass(BabyDetailActivity.this, AddDeviceSetting.class);
                change_Infomation.putExtra("changeInformation", changeInformation);
                String imei = currentChild.getQRCode().substring(0, 15);
                String imsi = currentChild.getQRCode().substring(15, 30);
                change_Infomation.putExtra("IsGroupManager", IsGroupManager);
                change_Infomation.putExtra("imei", imei);
                change_Infomation.putExtra("imsi", imsi);
                change_Infomation.putExtra("phone", currentChild.getPhone());
                change_Infomation.putExtra("mac", currentChild.getBleMac());
                change_Infomation.putExtra("sn", currentChild.getSerial());
                change_Infomation.putExtra("headpath", filepath);
                startActivity(change_Infomation);
                finish();
            }
        });

        rl_guard_phone.setOnClickListener(new View.OnClickListener()

                                          {
                                              @Override
                                              public void onClick(View v) {
                                                  // The toast only warns. showDialog still runs for
                                                  // everyone, and for non-managers the fields are
                                                  // disabled in onCreateDialog while the positive
                                                  // button checks IsGroupManager again.
                                                  if (!IsGroupManager) {

                                                      Toast.makeText(BabyDetailActivity.this,
                                                              "紧急联络人号码需要管理员权限才能修改!", Toast.LENGTH_SHORT).show();
                                                  }

                                                  showDialog(DIALOG_GUARD_PHONE);

                                              }
                                          }

        );

        rl_normal_phone.setOnClickListener(new View.OnClickListener()

                                           {
                                               @Override
                                               public void onClick(View v) {
                                                   // Same rule for the allowed-caller list:
                                                   // non-managers are warned, then see the read-only
                                                   // dialog.
                                                   if (!IsGroupManager) {

                                                       Toast.makeText(BabyDetailActivity.this,
                                                               "允许呼入号码需要管理员权限才能修改!", Toast.LENGTH_SHORT).show();
                                                   }

                                                   showDialog(DIALOG_NORMAL_PHONE);

                                               }
                                           }

        );


        rl_guard_phone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    iv_guard_phone.setImageResource(R.drawable.guardian_number_set_cl);
                    iv_guard_right.setImageResource(R.drawable.arrow_cl);
                    tv_guard_phone.setTextColor(Color.WHITE);
                } else {
                    iv_guard_phone.setImageResource(R.drawable.guardian_number_set);
                    iv_guard_right.setImageResource(R.drawable.arrow);
                    tv_guard_phone.setTextColor(Color.BLACK);
                }
                return false;
            }
        });
        rl_work_mode.setOnClickListener(new View.OnClickListener()

                                        {
                                            @Override
                                            public void onClick(View v) {

                                                // Any user can open the work-mode dialog. No manager
                                                // check applies.
                                                showDialog(DIALOG_WORK_MODEL);
                                            }
                                        }

        );
        rl_work_mode.setOnTouchListener(new View.OnTouchListener()

                                        {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                                int action = motionEvent.getAction();
                                                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                                                    iv_work_mode.setImageResource(R.drawable.working_mode_cl);
                                                    iv_work_right.setImageResource(R.drawable.arrow_cl);
                                                    tv_work_mode.setTextColor(Color.WHITE);
                                                } else {
                                                    iv_work_mode.setImageResource(R.drawable.working_mode);
                                                    iv_work_right.setImageResource(R.drawable.arrow);
                                                    tv_work_mode.setTextColor(Color.BLACK);
                                                }
                                                return false;
                                            }
                                        }

        );

        rl_e_rail.setOnClickListener(new View.OnClickListener()

                                     {
                                         @Override
                                         public void onClick(View view) {
                                             // Opens the same map screen as the safe-island row,
                                             // with safeIsland=false.
                                             Intent intent = new Intent();
                                             intent.setClass(BabyDetailActivity.this, BasicMapActivity.class);
                                             intent.putExtra("safeIsland", false);
                                             startActivity(intent);
                                         }
                                     }

        );

        rl_e_rail.setOnTouchListener(new View.OnTouchListener()

                                     {
                                         @Override
                                         public boolean onTouch(View view, MotionEvent motionEvent) {
                                             int action = motionEvent.getAction();
                                             if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                                                 iv_e_rail.setImageResource(R.drawable.electronic_fence_cl);
                                                 iv_e_right.setImageResource(R.drawable.arrow_cl);
                                                 tv_e_rail.setTextColor(Color.WHITE);
                                             } else {
                                                 iv_e_rail.setImageResource(R.drawable.electronic_fence);
                                                 iv_e_right.setImageResource(R.drawable.arrow);
                                                 tv_e_rail.setTextColor(Color.BLACK);
                                             }
                                             return false;
                                         }
                                     }

        );

    }

    /**
     * Finds the chat group whose cached member list contains the child's phone as a user id, and
     * marks the user as manager when meId is that group's creator. The break leaves only the inner
     * loop, so later groups are still scanned and groupID ends as the last matching group.
     */
    private void initManagerUI() {
        meId = SmartBabyApplication.getInstance().getMeFE().getFriendid();
        try {
            HashMap<String, ArrayList<UserInfoEntity>> cacheGroupMember = SmartBabyApplication.getInstance().getCacheGroupMember();
            List<GroupEntity> geList = SmartBabyApplication.getInstance().getHelper().getGroupDataDao().queryForAll();
            for (GroupEntity ge : geList) {
                // A group id with no cached member list gives null here. The loop below then
                // throws, the generic catch logs it, and the scan ends with whatever was found so
                // far.
                ArrayList<UserInfoEntity> uieList = cacheGroupMember.get(ge.getGroupId());

                for (UserInfoEntity uie : uieList) {
                    if (uie.getstrUserID().equals(currentChild.getPhone())) {

                        groupID = ge.getGroupId();
                        if (ge.getCreatorId().equals(meId)) {
                            IsGroupManager = true;
                            break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Log.e("DB_Error", "DB_Group_Error");
        } catch (Exception e) {
            Log.e("getCacheGroupMember", "getCacheGroupMember_Error");
        }
    }

    private void initData() {
        // The nickname is read from the application before currentChild is assigned on the next
        // line. Both read the same object.
        tv_baby_nick.setText(SmartBabyApplication.getInstance().getCurrentChild().getName());

        currentChild = SmartBabyApplication.getInstance().getCurrentChild();
        try {

            DBUtil.getChildByPhone(currentChild.getPhone());
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Every phone-keyed field is set from the same getPhone value, so set commands and refresh
        // requests all address the watch by that number.
        babyPhone = currentChild.getPhone();//这个是宝宝手表绑定的主手机号
        shutDownPhone = currentChild.getPhone();
        phonenumber = currentChild.getPhone();
        mobilenumber = currentChild.getMobile();

        old_work_model_number = currentChild.getWorkModel();
        // Created after currentChild is set and before initEvent uses it. It is created nowhere
        // else.
        watchCommand = new WatchCommand();

        filepath = currentChild.getHeadPath();
        // With no local picture, the avatar is loaded over the network by the name
        // onActivityResult uploads, "userimg_<phone>.png". The sex decides the placeholder and
        // error image, and any value other than "boy" (ignoring case) gets the girl image.
        if (StringUtils.isEmpty(filepath)) {
            int def = StringUtils.isSameIgnoreCase("boy", currentChild.getSex()) ? R.drawable.default_head
                    : R.drawable.default_head_girl;
            ImUtils.loadImageByVolley("http://203.0.113.10/head/" + "userimg_" + currentChild.getPhone() + ".png",
                    iv_baby_head, imageKeysList, def, def);
        } else {
            // Two-pass decode: the first pass with inJustDecodeBounds reads only the size.
            // inSampleSize is then the height divided by 600, rounded down. For example, 1800 px
            // high gives 3 and a 600 px result, while 500 px high gives 0, which is raised to 1.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, options);
            options.inJustDecodeBounds = false;
            int be = (int) (options.outHeight / (float) 600);
            if (be <= 0)
                be = 1;
            options.inSampleSize = be;

            Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
            // decodeFile returns null for a missing or unreadable file. In that case the view
            // keeps its layout image.
            if (bitmap != null) {
                bitmap = getRoundedCornerBitmap(bitmap);
                iv_baby_head.setImageBitmap(bitmap);
            }
        }

    }

    /**
     * Reads the work mode from the application's current child, not from currentChild, and maps it
     * to the spinner position used in onCreateDialog. For example, "2" gives position 1 and an
     * unknown value falls back to 0. A null mode string would throw on equals.
     */
    public void modelToInt() {
        old_work_model_number = SmartBabyApplication.getInstance().getCurrentChild().getWorkModel();
        if (old_work_model_number.equals("1")) {
            this.exchange_model_number = 0;
        } else if (old_work_model_number.equals("2")) {
            this.exchange_model_number = 1;
        } else if (old_work_model_number.equals("3")) {
            this.exchange_model_number = 2;
        } else {
            this.exchange_model_number = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DIALOG_GUARD_PHONE:
                LayoutInflater factoryPhone = LayoutInflater.from(this);
                priceEntryViewPhone = factoryPhone.inflate(R.layout.dialog_guard_phone,
                        null);

                // The child's family string is parsed as a JSON array of FamilyPhone. The null
                // check below guards against a missing or unparseable value.
                List<FamilyPhone> familyPhones = JsonUtils.fromJsonArray(SmartBabyApplication.getInstance().getCurrentChild().getFamily(), new TypeToken<List<FamilyPhone>>() {

                });

                final EditText phone1 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone1);
                final EditText phone2 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone2);
                final EditText phone3 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone3);
                final EditText phone4 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone4);
                final EditText phone5 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone5);

                final EditText name1 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name1);
                final EditText name2 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name2);
                final EditText name3 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name3);
                final EditText name4 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name4);
                final EditText name5 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name5);

                // Up to five slots are filled by position. Slots past the list size are left
                // empty, and entries past the fifth are not shown.
                if (familyPhones != null) {
                    phone1.setText(familyPhones.size() > 0 ? familyPhones.get(0).getMobile() : "");
                    phone2.setText(familyPhones.size() > 1 ? familyPhones.get(1).getMobile() : "");
                    phone3.setText(familyPhones.size() > 2 ? familyPhones.get(2).getMobile() : "");
                    phone4.setText(familyPhones.size() > 3 ? familyPhones.get(3).getMobile() : "");
                    phone5.setText(familyPhones.size() > 4 ? familyPhones.get(4).getMobile() : "");

                    name1.setText(familyPhones.size() > 0 ? familyPhones.get(0).getName() : "");
                    name2.setText(familyPhones.size() > 1 ? familyPhones.get(1).getName() : "");
                    name3.setText(familyPhones.size() > 2 ? familyPhones.get(2).getName() : "");
                    name4.setText(familyPhones.size() > 3 ? familyPhones.get(3).getName() : "");
                    name5.setText(familyPhones.size() > 4 ? familyPhones.get(4).getName() : "");

                }


                // For non-managers every field is disabled, which turns the dialog into a
                // read-only view.
                if (!IsGroupManager) {
                    phone1.setEnabled(false);
                    phone2.setEnabled(false);
                    phone3.setEnabled(false);
                    phone4.setEnabled(false);
                    phone5.setEnabled(false);

                    name1.setEnabled(false);
                    name2.setEnabled(false);
                    name3.setEnabled(false);
                    name4.setEnabled(false);
                    name5.setEnabled(false);
                }

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.guard_phone)
                        .setView(priceEntryViewPhone)
                        .setPositiveButton(R.string.alert_dialog_confim,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        // Non-managers can press confirm, but nothing is checked
                                        // or sent for them.
                                        if (IsGroupManager) {
                                            currentChild = SmartBabyApplication.getInstance().getCurrentChild();

                                            // Slot 1 is required: the name must be non-empty and
                                            // contain no newline, and StringUtils.validateNumber
                                            // on phone 1 must return false. Otherwise a toast is
                                            // shown and nothing is sent.
                                            if (!StringUtils.isEmpty(name1.getText().toString()) && name1.getText().toString().indexOf("\n") == -1 && !StringUtils.validateNumber(phone1.getText().toString())) {
                                                FamilyPhoneList familyPhoneList = new FamilyPhoneList(false);
                                                familyPhoneList.add(new FamilyPhone(phone1.getText()
                                                        .toString(), name1.getText()
                                                        .toString()));

                                                // Slots 2–5 are added in order. The first add that
                                                // returns false stops the chain with a toast naming
                                                // that slot, and the list is not sent.
                                                if (!familyPhoneList.add(new FamilyPhone(phone2.getText()
                                                        .toString(), name2.getText()
                                                        .toString()))) {
                                                    Toast.makeText(BabyDetailActivity.this, "紧急联络人2设置错误！", Toast.LENGTH_SHORT).show();
                                                } else if (!familyPhoneList.add(new FamilyPhone(phone3.getText()
                                                        .toString(), name3.getText()
                                                        .toString()))) {
                                                    Toast.makeText(BabyDetailActivity.this, "紧急联络人3设置错误！", Toast.LENGTH_SHORT).show();
                                                } else if (!familyPhoneList.add(new FamilyPhone(phone4.getText()
                                                        .toString(), name4.getText()
                                                        .toString()))) {
                                                    Toast.makeText(BabyDetailActivity.this, "紧急联络人4设置错误！", Toast.LENGTH_SHORT).show();
                                                } else if (!familyPhoneList.add(new FamilyPhone(phone5.getText()
                                                        .toString(), name5.getText()
                                                        .toString()))) {
                                                    Toast.makeText(BabyDetailActivity.this, "紧急联络人5设置错误！", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // Only when all five adds succeed is the list
                                                    // serialized and sent for babyPhone. Success is
                                                    // silent. On failure a toast is posted on the
                                                    // application context, which works even if this
                                                    // screen has closed.
                                                    String body = JsonUtils.list2Json(familyPhoneList);
                                                    watchCommand.setFamilyPhone(babyPhone, body, new WatchCommand.CommandListener() {
                                                        @Override
                                                        public void onCommandSuccess() {
                                                        }

                                                        @Override
                                                        public void onCommandFailure() {
                                                            Toast.makeText(SmartBabyApplication.getInstance(), "紧急联络人号码设置失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            } else {
                                                Toast.makeText(BabyDetailActivity.this, "紧急联络人1信息不能为空,并且手机号码必须正确！", Toast.LENGTH_SHORT).show();
                                                // Returning from the button handler does not keep
                                                // the dialog open. AlertDialog buttons dismiss it
                                                // either way, so the user must reopen it to fix the
                                                // input.
                                                return;
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                    }
                                }).create();
                break;

            case DIALOG_WORK_MODEL:
                LayoutInflater factoryWorkModel = LayoutInflater.from(this);
                priceEntryViewWorkModel = factoryWorkModel.inflate(R.layout.dialog_work_model,
                        null);
                // The spinner is reached through a field so the positive and negative handlers,
                // which run later, can read and reset it.
                et_work_model = (Spinner) priceEntryViewWorkModel
                        .findViewById(R.id.et_work_model);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.work_model, android.R.layout.simple_spinner_dropdown_item);
                et_work_model.setAdapter(adapter);
                // Selects the stored mode when the dialog is first built. Because the dialog is
                // reused, later openings keep whatever the spinner was last set to.
                modelToInt();
                et_work_model.setSelection(exchange_model_number);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.work_model)
                        .setCancelable(false)
                        .setView(priceEntryViewWorkModel)
                        .setPositiveButton(R.string.alert_dialog_confim,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        // Reloads the stored mode so that a mode refreshed by
                                        // updateWorkMode since the dialog was built is compared,
                                        // not a stale one.
                                        old_work_model_number = SmartBabyApplication.getInstance().getCurrentChild().getWorkModel();
                                        new_work_model = et_work_model.getSelectedItem().toString();

                                        // Maps the selected label back to the mode string in the
                                        // order of the work_model array: power saving "1", best
                                        // experience "2", tracking "3".
                                        if (new_work_model.equals("最佳省电模式")) {
                                            set_model_number = "1";
                                        } else if (new_work_model.equals("最佳体验模式")) {
                                            set_model_number = "2";
                                        } else if (new_work_model.equals("跟踪模式")) {
                                            set_model_number = "3";
                                        }
                                        // A command is sent only when the mode changes. For
                                        // example, stored "1" and selected tracking sends "3",
                                        // while selecting the stored mode sends nothing.
                                        if (!set_model_number.equals(old_work_model_number)) {

                                            watchCommand.setWorkModel(
                                                    phonenumber,
                                                    set_model_number, new WatchCommand.CommandListener() {
                                                        @Override
                                                        public void onCommandSuccess() {
                                                            // The local record is updated only after the watch
                                                            // confirms. A failed command leaves the stored mode
                                                            // as it was.
                                                            if (!set_model_number.equals(old_work_model_number)) {
                                                                changeWorkModel(set_model_number);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCommandFailure() {

                                                        }
                                                    });
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Cancel puts the spinner back to the stored mode, so the
                                        // reused dialog does not keep an unconfirmed choice.
                                        modelToInt();
                                        et_work_model.setSelection(exchange_model_number);
                                    }
                                }).create();
                break;
            case DIALOG_NORMAL_PHONE:
                // Same layout shape and ids as the emergency-contact dialog, but it holds the
                // allowed-caller list from getNormalphones. It reuses the priceEntryViewPhone
                // field, which afterwards points at this view.
                LayoutInflater factoryNormal = LayoutInflater.from(this);
                priceEntryViewPhone = factoryNormal.inflate(R.layout.dialog_normal_phone,
                        null);

                List<FamilyPhone> normalPhones = JsonUtils.fromJsonArray(SmartBabyApplication.getInstance().getCurrentChild().getNormalphones(), new TypeToken<List<FamilyPhone>>() {

                });

                final EditText phoneN1 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone1);
                final EditText phoneN2 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone2);
                final EditText phoneN3 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone3);
                final EditText phoneN4 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone4);
                final EditText phoneN5 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.phone5);

                final EditText nameN1 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name1);
                final EditText nameN2 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name2);
                final EditText nameN3 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name3);
                final EditText nameN4 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name4);
                final EditText nameN5 = (EditText) priceEntryViewPhone
                        .findViewById(R.id.name5);

                if (normalPhones != null) {
                    phoneN1.setText(normalPhones.size() > 0 ? normalPhones.get(0).getMobile() : "");
                    phoneN2.setText(normalPhones.size() > 1 ? normalPhones.get(1).getMobile() : "");
                    phoneN3.setText(normalPhones.size() > 2 ? normalPhones.get(2).getMobile() : "");
                    phoneN4.setText(normalPhones.size() > 3 ? normalPhones.get(3).getMobile() : "");
                    phoneN5.setText(normalPhones.size() > 4 ? normalPhones.get(4).getMobile() : "");

                    nameN1.setText(normalPhones.size() > 0 ? normalPhones.get(0).getName() : "");
                    nameN2.setText(normalPhones.size() > 1 ? normalPhones.get(1).getName() : "");
                    nameN3.setText(normalPhones.size() > 2 ? normalPhones.get(2).getName() : "");
                    nameN4.setText(normalPhones.size() > 3 ? normalPhones.get(3).getName() : "");
                    nameN5.setText(normalPhones.size() > 4 ? normalPhones.get(4).getName() : "");

                }


                if (!IsGroupManager) {
                    phoneN1.setEnabled(false);
                    phoneN2.setEnabled(false);
                    phoneN3.setEnabled(false);
                    phoneN4.setEnabled(false);
                    phoneN5.setEnabled(false);

                    nameN1.setEnabled(false);
                    nameN2.setEnabled(false);
                    nameN3.setEnabled(false);
                    nameN4.setEnabled(false);
                    nameN5.setEnabled(false);
                }

                dialog = new AlertDialog.Builder(this)
                        .setTitle("白名单设置")
                        .setView(priceEntryViewPhone)
                        .setPositiveButton(R.string.alert_dialog_confim,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        if (IsGroupManager) {
                                            currentChild = SmartBabyApplication.getInstance().getCurrentChild();

                                            // Same rules as the contact list: slot 1 is required
                                            // and single-line, slots 2–5 must each be accepted by
                                            // add in turn, and only then is the list sent.
                                            if (!StringUtils.isEmpty(nameN1.getText().toString()) && nameN1.getText().toString().indexOf("\n") == -1 && !StringUtils.validateNumber(phoneN1.getText().toString())) {
                                                FamilyPhoneList normalPhoneList = new FamilyPhoneList(false);
                                                normalPhoneList.add(new FamilyPhone(phoneN1.getText()
                                                        .toString(), nameN1.getText()
                                                        .toString()));

                                                if (!normalPhoneList.add(new FamilyPhone(phoneN2.getText().toString(), nameN2.getText().toString()))) {
                                                    Toast.makeText(BabyDetailActivity.this, "允许呼入人2设置错误！", Toast.LENGTH_SHORT).show();
                                                } else if (!normalPhoneList.add(new FamilyPhone(phoneN3.getText()
                                                        .toString(), nameN3.getText()
                                                        .toString()))) {
                                                    Toast.makeText(BabyDetailActivity.this, "允许呼入人3设置错误！", Toast.LENGTH_SHORT).show();
                                                } else if (!normalPhoneList.add(new FamilyPhone(phoneN4.getText()
                                                        .toString(), nameN4.getText()
                                                        .toString()))) {
                                                    Toast.makeText(BabyDetailActivity.this, "允许呼入人4设置错误！", Toast.LENGTH_SHORT).show();
                                                } else if (!normalPhoneList.add(new FamilyPhone(phoneN5.getText()
                                                        .toString(), nameN5.getText()
                                                        .toString()))) {
                                                    Toast.makeText(BabyDetailActivity.this, "允许呼入人5设置错误！", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // The serialized list is sent with setNormalPhone
                                                    // for the same babyPhone. Failure shows a toast on
                                                    // the application context.
                                                    String body = JsonUtils.list2Json(normalPhoneList);
                                                    watchCommand.setNormalPhone(babyPhone, body, new WatchCommand.CommandListener() {
                                                        @Override
                                                        public void onCommandSuccess() {
                                                        }

                                                        @Override
                                                        public void onCommandFailure() {
                                                            Toast.makeText(SmartBabyApplication.getInstance(), "允许呼入人号码设置失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            } else {
                                                Toast.makeText(BabyDetailActivity.this, "允许呼入人1信息不能为空,并且手机号码必须正确！", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                    }
                                }).create();
                break;


        }
        return dialog;
    }

    //跟新工作模式数据到数据库
    private void changeWorkModel(String new_work_model) {
        // Writes the confirmed mode into the application's current child and saves that object
        // with the child DAO. A failed save shows a toast, but the in-memory mode has already
        // changed.
        try {
            currentChild = SmartBabyApplication.getInstance().getCurrentChild();
            currentChild.setWorkModel(new_work_model);

            Dao<Child, String> childDao = SmartBabyApplication.getInstance().getHelper().getChildDataDao();
            childDao.update(currentChild);
        } catch (SQLException e) {
            Toast.makeText(this, "设置失败。", Toast.LENGTH_LONG).show();
        }
    }

    //跟新关机模式到数据库
    private void changeCloseDevice(String new_device_model) {
        // Loads the stored row by the current child's id, sets the shutdown value and saves it.
        // Only after a successful save is the in-memory child updated, so both stay the same on
        // SQL failure.
        try {
            Dao<Child, String> childDao = SmartBabyApplication.getInstance().getHelper().getChildDataDao();
            Child child = childDao.queryForId(SmartBabyApplication.getInstance().getCurrentChild().getId());
            child.setCloseDevice(new_device_model);
            childDao.update(child);

            SmartBabyApplication.getInstance().getCurrentChild().setCloseDevice(new_device_model);
        } catch (SQLException e) {
            Toast.makeText(this, "设置失败。", Toast.LENGTH_LONG).show();
        }
    }


    protected void createPicturLib() {
        // Items come from R.array.settings_product_icon. Index 0 starts the camera, index 1 opens
        // the picker, and index 2 just closes the chooser.
        mDialog = new AlertDialog.Builder(this)
                .setItems(R.array.settings_product_icon, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Camera capture needs mounted external storage. Without it only a
                                // toast is shown and no activity starts.
                                if (Environment.getExternalStorageState()
                                        .equals(Environment.MEDIA_MOUNTED)) {
                                    Intent intent = new Intent(BabyDetailActivity.this,
                                            CameraActivity.class);
                                    // startCamera=true asks CameraActivity to capture, and
                                    // fromChating=false marks the call as not coming from chat.
                                    // Both launches share CAMERA_REQUEST_CODE.
                                    intent.putExtra("startCamera", true);
                                    intent.putExtra("fromChating", false);
                                    BabyDetailActivity.this
                                            .startActivityForResult(intent,
                                                    CAMERA_REQUEST_CODE);
                                } else {
                                    Toast.makeText(BabyDetailActivity.this, "no sdcard",
                                            Toast.LENGTH_LONG).show();
                                }
                                dismissDialogMethod();
                                break;
                            case 1:
                                Intent intent = new Intent(BabyDetailActivity.this,
                                        CameraActivity.class);
                                // Same request code with startCamera=false, so onActivityResult
                                // handles camera and gallery results the same way.
                                intent.putExtra("startCamera", false);
                                intent.putExtra("fromChating", false);
                                BabyDetailActivity.this.startActivityForResult(intent,
                                        CAMERA_REQUEST_CODE);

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
        // Set after show() on the new dialog, so tapping outside cancels it and leaves the head
        // picture unchanged.
        mDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Cancels the chooser only if it is still showing, so a second call does nothing.
     */
    protected void dismissDialogMethod() {
        if (mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST_CODE) {
            String result = "";
            if (data != null) {
                filepath = data.getStringExtra("filepath");
            }

            if (!StringUtils.isEmpty(filepath)) {
                result = "<msg> <img src=local:" + filepath + " /> </msg>";
                // The whole file is decoded at full size, unlike the sampled decode in initData. A
                // null bitmap from an unreadable file would fail inside getRoundedCornerBitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                bitmap = getRoundedCornerBitmap(bitmap);
                iv_baby_head.setImageBitmap(bitmap);
                // The new path is saved on currentChild and in the child table, so initData shows
                // it from local storage next time. A failed save is only logged.
                currentChild.setHeadPath(filepath);
                try {
                    SmartBabyApplication.getInstance().getHelper().getChildDataDao().update(currentChild);
                } catch (Exception e) {
                    Log.e("update child error", "update child error");
                }

                // Uploaded as "userimg_<phone>.png", the same name initData loads from the server
                // when no local path is stored.
                String name = "userimg_" + currentChild.getPhone() + ".png";

                new FileUploadProcessor().uploadFile(filepath, name, true, this);

            }
        }
    }

    /**
     * Crops the bitmap to a circle on a new ARGB_8888 canvas of the same size. The radius is half
     * the shorter side. For example, 400×300 gives radius 150 centred at (200,150), and the 50 px
     * strips on the left and right become transparent.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int color = 0xFF424242;

        int radius = 0;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            radius = bitmap.getHeight() / 2;
        } else {
            radius = bitmap.getWidth() / 2;

        }
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so every pixel outside the circle stays
        // transparent in the result.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, radius, paint);
        // SRC_IN keeps the source bitmap only where the opaque circle was drawn. The circle's
        // colour never shows, only its coverage.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * Shows a progress dialog that the user can cancel, then asks the server to delete the group
     * found by initManagerUI on behalf of the current user. If no group matched, groupID is still
     * "0".
     */
    private void removeBinding() {
        progressDialog = ProgressDialog.show(BabyDetailActivity.this, "", "正在解除绑定......", true, true);
        deleteGroup(groupID, SmartBabyApplication.getInstance().getMeFE().getFriendid());
    }

    /**
     * The JSON is built by concatenation: groupID goes in unquoted, so it must be numeric for
     * valid JSON, while user is quoted. For example, group 12 and user abc give {"cmd":
     * "group_delete","data": {"groupid": 12,"user": "abc"}}.
     */
    private void deleteGroup(final String groupID, String user) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", "{\"cmd\": \"group_delete\"," +
                "\"data\": {\"groupid\": " + groupID +
                ",\"user\": \"" + user + "\"}}");
        CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                // The progress dialog is dismissed before the code is checked, so it closes on
                // every outcome, including a JSON error.
                progressDialog.dismiss();
                Log.i("groupRemoveuser", response.toString());
                try {
                    // Only code "0" counts as success and leads to local cleanup. Any other code
                    // shows the server's msg and keeps all local data.
                    if (response.getString("code").equals("0")) {
                        deleteGroupBaby(groupID);
                        Toast.makeText(BabyDetailActivity.this, "解绑成功。", Toast.LENGTH_SHORT).show();

                    } else {
                        Alert.show(BabyDetailActivity.this, "解绑失败", response.getString("msg"));
                    }
                } catch (JSONException e) {
                    Log.e("deleteGroup", "deleteGroupPraserError");
                }
            }

            @Override
            public void onError(String err) {
                progressDialog.dismiss();
                Alert.show(BabyDetailActivity.this, "解绑失败", "网络异常,稍后重试。");
            }
        });
    }

    /**
     * Removes local traces of the binding: the group row, the child row keyed by phone, and the
     * recent-chat entry for this group and user. Any SQL error logs and skips the remaining
     * deletes, but the screen closes either way.
     */
    private void deleteGroupBaby(String groupID) {
        try {
            SmartBabyApplication.getInstance().getHelper().getGroupDataDao().deleteById(groupID);
            SmartBabyApplication.getInstance().getHelper().getChildDataDao().deleteById(currentChild.getPhone());
            SmartBabyApplication.getInstance().getRecentDB().delRecent(groupID, SmartBabyApplication.getInstance().getMeFE().getFriendid());
        } catch (SQLException e) {
            Log.e("deleteGroupBaby", "deleteGroupBaby_error");
        }
        finish();
    }

    /**
     * Fetches the family phones for babyPhone and stores the returned string in currentChild and
     * the child table. The contact dialog reads it through the application's current child.
     */
    private void updateFamilyPhone() {
        final String user = babyPhone;
        Map<String, String> params = new HashMap<String, String>();
        // The phone goes into the JSON as a bare number with no quotes, so this relies on the
        // phone string being all digits.
        params.put("data", "{\"cmd\": \"familyphone_get\"," +
                "\"data\": {\"phone\": " + user + "}}");
        CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    // Stored as the raw JSON string from data.familyphones. onCreateDialog parses
                    // it later with JsonUtils.fromJsonArray.
                    currentChild.setFamily(response.getJSONObject("data").getString("familyphones"));
                    SmartBabyApplication.getInstance().getHelper().getChildDataDao().update(currentChild);
                } catch (JSONException e) {
                    Log.e("json_familyphone_get", "json_familyphone_get_error");
                } catch (Exception e) {
                    Log.e("familyphone_get", "familyphone_get_error");
                }

            }

            @Override
            public void onError(String err) {
                Toast.makeText(SmartBabyApplication.getInstance(), "监护人号码设置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as updateFamilyPhone, for the normalphones field behind the allowed-caller dialog.
     */
    private void updateNormalPhone() {
        final String user = babyPhone;
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", "{\"cmd\": \"normalphone_get\"," +
                "\"data\": {\"phone\": " + user + "}}");
        CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    currentChild.setNormalphones(response.getJSONObject("data").getString("normalphones"));
                    SmartBabyApplication.getInstance().getHelper().getChildDataDao().update(currentChild);
                } catch (JSONException e) {
                    Log.e("json_normalphone_get", "json_normalphone_get_error");
                } catch (Exception e) {
                    Log.e("normalphone_get", "normalphone_get_error");
                }

            }

            @Override
            public void onError(String err) {
                Toast.makeText(SmartBabyApplication.getInstance(), "监护人号码设置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the watch's work mode, stores it on currentChild and in the table, then recomputes
     * the spinner index with modelToInt.
     */
    private void updateWorkMode() {
        final String user = babyPhone;
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", "{\"cmd\": \"workmode_get\"," +
                "\"data\": {\"phone\": " + user + "}}");
        CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    // The server's mode is an int turned into a string. A 0 is stored as "1", so
                    // the power-saving entry is used when the watch reports mode 0. Other values
                    // are stored as received, and modelToInt maps any unknown value to index 0.
                    String workmodel = Integer.toString(response.getJSONObject("data").getInt("mode"));
                    if (workmodel.equals("0")) {
                        workmodel = "1";
                    }
                    currentChild.setWorkModel(workmodel);
                    SmartBabyApplication.getInstance().getHelper().getChildDataDao().update(currentChild);
                    modelToInt();
                } catch (JSONException e) {
                    Log.e("json_workmode_get", "json_workmode_get_error");
                } catch (Exception e) {
                    Log.e("workmode_get", "workmode_get_error");
                }

            }

            @Override
            public void onError(String err) {
                Toast.makeText(SmartBabyApplication.getInstance(), "监护人号码设置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private int stepsNumber = 100; //设置默认的目标步数
    /**
     * Cache keys for images loaded through ImUtils. onResume replaces the list and onPause passes
     * it to clearCacheImage.
     */
    private ArrayList<String> imageKeysList = new ArrayList<String>();

    ////////////////follow ///////////////////////////////////////////////////////////////
    private final ServiceConnection followServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once bound, the listener is set, then mode 1, then initialize, so any update from
            // initialize reaches the follow button. Status texts replace the button label, and
            // failures are toasted on the application context.
            deviceBLEService = ((DeviceBLEService.FollowBinder) iBinder).getService();
            deviceBLEService.setFollowListener(new DeviceBLEService.FollowListener() {
                @Override
                public void onFollowUpdate(String text) {
                    btn_open_follow.setText(text);
                }

                @Override
                public void onFollowFailer(String text) {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            });
            deviceBLEService.setMode(1);
            deviceBLEService.initialize();
            Toast.makeText(BabyDetailActivity.this, "跟随模式启动中,请稍后....", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On an unexpected disconnect the label goes back to follow and the listener is
            // cleared. deviceBLEService keeps its reference, so later mode checks still read that
            // object.
            btn_open_follow.setText("跟随");
            deviceBLEService.setFollowListener(null);
        }
    };

    /**
     * Find mode mirrors follow: the same service and binder type, but with the find listener and
     * mode 2. The same button shows its status text.
     */
    final ServiceConnection foundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            deviceBLEService = ((DeviceBLEService.FollowBinder) iBinder).getService();
            deviceBLEService.setFoundListener(new DeviceBLEService.FoundListener() {
                @Override
                public void onFoundUpdate(String text) {
                    btn_open_follow.setText(text);
                }

                @Override
                public void onFoundFailer(String text) {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            });

            // The mode is set before initialize, as in follow, so onDestroy and the menu know this
            // connection must be unbound.
            deviceBLEService.setMode(2);
            deviceBLEService.initialize();
            Toast.makeText(BabyDetailActivity.this, "查找模式启动中,请稍后....", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Resets the shared button to its follow label and clears the find listener after an
            // unexpected disconnect.
            btn_open_follow.setText("跟随");
            deviceBLEService.setFoundListener(null);
        }
    };
}
