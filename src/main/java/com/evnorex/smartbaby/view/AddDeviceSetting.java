/*
 * Lets the user enter or edit a child's profile (name, mobile, sex, height, weight, birthday and
 * grade) for a watch device, upload it as a babyinfo_set command and, on success, store it as the
 * application's current child. onCreate reads the device identifiers from the launch intent, or
 * derives them from the current child's QR code when no phone is passed. initUI binds the views,
 * initData fills them in edit mode and initEvent wires the back, birthday and save actions. When
 * launched from binding, onResume fetches any existing profile from the server and locks the
 * fields it fills. The save path runs from the save button through uploadBabyInfomation to
 * saveCurrentChild.
 */
package com.evnorex.smartbaby.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.BabyDetailActivity;
import com.evnorex.smartbaby.activity.WatchCommand;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.im.contact.util.InputTools;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceSetting extends Activity
{
    /**
     * Id passed to showDialog and matched in both onCreateDialog and onPrepareDialog to build and
     * refresh the date picker.
     */
    static final int DATE_DIALOG_ID = 1;


    private Button btn_save_device;
    private RadioGroup rg_device_setting_sex_content;
    private RadioButton rg_device_setting_male;
    private RadioButton rg_device_setting_female;
    private EditText et_device_setting_birthday_content;
    private EditText et_device_setting_grade_content;
    private EditText et_device_setting_name_content;
    private EditText et_device_setting_mobile_content;
    private EditText et_device_setting_height_content;
    private EditText et_device_setting_weight_content;
    private NavigateView navigateView;

    // 变更资料 默认值 为0
    private String changeInformation = "0";
    /**
     * Snapshot of the stored profile, filled only by initData; the back button compares the fields
     * against it to detect edits. Outside edit mode these stay null, so that comparison never
     * matches and the discard prompt always appears.
     */
    private String getting_sex;
    private String getting_name;
    private String getting_mobile;
    private String getting_height;
    private String getting_weight;
    private String getting_birthday;
    private String getting_grade;
    private String getting_phone;
    // 界面上设置的值
    private String setting_sex;
    private String setting_name;
    private String setting_mobile;
    private String setting_height;
    private String setting_weight;
    private String setting_birthday;
    private String setting_grade;
    /**
     * Sex derived from the radio group when back is pressed, compared with getting_sex.
     */
    private String sex_flag;
    /**
     * Device identifiers sent with babyinfo_set; they come from the intent extras or from the
     * current child's QR code.
     */
    private String mIMSI = "";
    private String mIMEI = "";
    private String mSN = "";
    private String mPhone = "";
    private String mBLEMAC = "";
    private String mHeadPath = "";
    /**
     * Controls whether the profile fields are editable in edit mode.
     */
    private boolean IsGroupManager = false;
    /**
     * When true, onResume asks the server for an existing profile for mPhone.
     */
    private boolean fromBinding = false;
    /**
     * Date picker state; mMonth is zero-based like Calendar.MONTH, so it is passed straight to
     * DatePickerDialog and Calendar.set.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * 当前孩子
     */
    private Child currentChild;
    private WatchCommand watchCommand;
    /**
     * Used by the birthday click handler to hide the soft keyboard before the picker opens.
     */
    private InputMethodManager imm;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_setting);

        // 读取启动参数
        Intent defIntent = getIntent();
        // All launch parameters are read before initUI, because initData and the fallback below
        // rely on them.
        IsGroupManager = defIntent.getBooleanExtra("IsGroupManager", false);
        fromBinding = defIntent.getBooleanExtra("fromBinding", false);
        // The value "1" selects edit mode, which preloads the current child's stored values.
        changeInformation = defIntent.getStringExtra("changeInformation");
        mIMEI = defIntent.getStringExtra("imei");
        mIMSI = defIntent.getStringExtra("imsi");
        mSN = defIntent.getStringExtra("sn");
        mPhone = defIntent.getStringExtra("phone");
        mBLEMAC = defIntent.getStringExtra("mac");
        mHeadPath = defIntent.getStringExtra("headpath");
        // With no phone passed, identifiers come from the current child instead: serial, IMEI and
        // BLE MAC are parsed out of its QR code and the phone is taken from its record.
        if (StringUtils.isEmpty(mPhone))
        {
            String QrCode = SmartBabyApplication.getInstance()
                .getCurrentChild().getQRCode();
            mSN = StringUtils.getFW(QrCode);
            mIMEI = StringUtils.getImeiByQrCode(QrCode);
            // IMSI is given the IMEI value here, so both fields of the upload carry the same
            // identifier in this path.
            mIMSI = mIMEI;
            mBLEMAC = StringUtils.getMacByQrCode(QrCode);
            mPhone = SmartBabyApplication.getInstance().getCurrentChild()
                .getPhone();
        }

        // 初始化控件函数
        initUI();
        // 初始化数据函数
        if (changeInformation.equals("1"))
        {
            // initUI must run first, because initData writes into the views it looks up.
            initData();
        }
        // 初始化事件函数
        initEvent();
    }

    /**
     * Copies the current child's stored values into both the views and the getting_* snapshot,
     * then enables the inputs only for a group manager. A non-manager still sees the values but
     * cannot edit them.
     */
    private void initData()
    {
        if (!IsGroupManager)
        {
            Toast.makeText(this, "只能是管理员才能修改宝贝信息！",
                Toast.LENGTH_LONG).show();
        }

        // 标题设置
        navigateView.setTitle("修改资料");
        getting_sex = SmartBabyApplication.getInstance().getCurrentChild()
            .getSex();
        // Any sex value other than "boy" or "girl" leaves the radio group as the layout defines
        // it.
        if (getting_sex.equals("boy"))
        {
            rg_device_setting_sex_content.check(R.id.rg_device_setting_male);
        }
        else if (getting_sex.equals("girl"))
        {
            rg_device_setting_sex_content.check(R.id.rg_device_setting_female);
        }
        getting_name = SmartBabyApplication.getInstance().getCurrentChild()
            .getName();
        et_device_setting_name_content.setText(getting_name);
        getting_mobile = SmartBabyApplication.getInstance().getCurrentChild()
            .getMobile();
        et_device_setting_mobile_content.setText(getting_mobile);
        getting_height = SmartBabyApplication.getInstance().getCurrentChild()
            .getHeight();
        et_device_setting_height_content.setText(getting_height);
        getting_weight = SmartBabyApplication.getInstance().getCurrentChild()
            .getWeight();
        et_device_setting_weight_content.setText(getting_weight);
        getting_birthday = SmartBabyApplication.getInstance().getCurrentChild()
            .getBirthday();
        et_device_setting_birthday_content.setText(getting_birthday);
        getting_grade = SmartBabyApplication.getInstance().getCurrentChild()
            .getGrade();

        // 设置EditView是否可编辑
        et_device_setting_name_content.setEnabled(IsGroupManager);
        // The fields stay enabled or disabled together, following the manager flag.
        et_device_setting_mobile_content.setEnabled(IsGroupManager);
        et_device_setting_height_content.setEnabled(IsGroupManager);
        et_device_setting_weight_content.setEnabled(IsGroupManager);
        et_device_setting_birthday_content.setEnabled(IsGroupManager);
        et_device_setting_grade_content.setEnabled(IsGroupManager);
        rg_device_setting_female.setEnabled(IsGroupManager);
        rg_device_setting_male.setEnabled(IsGroupManager);
        // A null grade becomes "", so an untouched empty grade field still equals the snapshot on
        // back.
        if (getting_grade == null)
            getting_grade = "";
        et_device_setting_grade_content.setText(getting_grade);

    }

    /**
     * Looks up every view and seeds the date picker with today's date.
     */
    private void initUI()
    {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        btn_save_device = (Button) findViewById(R.id.btn_save_device);
        rg_device_setting_sex_content = (RadioGroup) findViewById(R.id.rg_device_setting_sex_content);
        rg_device_setting_male = (RadioButton) findViewById(R.id.rg_device_setting_male);
        rg_device_setting_female = (RadioButton) findViewById(R.id.rg_device_setting_female);
        et_device_setting_name_content = (EditText) findViewById(R.id.et_device_setting_name_content);
        et_device_setting_mobile_content = (EditText) findViewById(R.id.et_device_setting_mobile_content);
        et_device_setting_height_content = (EditText) findViewById(R.id.et_device_setting_height_content);
        et_device_setting_weight_content = (EditText) findViewById(R.id.et_device_setting_weight_content);
        et_device_setting_birthday_content = (EditText) findViewById(R.id.et_device_setting_birthday_content);
        et_device_setting_grade_content = (EditText) findViewById(R.id.et_device_setting_grade_content);
        // The birthday field accepts no typed input and has no key listener, so only the date
        // picker can change its text.
        et_device_setting_birthday_content.setInputType(InputType.TYPE_NULL);
        et_device_setting_birthday_content.setOnKeyListener(null);
        et_device_setting_birthday_content.setKeyListener(null);
        navigateView = (NavigateView) findViewById(R.id.add_device_setting_title);
        navigateView.setRightVisibile(false);

        // get the current date
        final Calendar c = Calendar.getInstance();
        // Default picker date is today, not the birthday already shown in the field.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Wires the three user actions: back (with discard check), birthday selection and save.
     */
    private void initEvent()
    {
        navigateView.setNavigateListener(new NavigateView.NavigateListener()
        {

            @Override
            public void onRightClick(View v)
            {
            }

            @Override
            public void onLeftClick(View v)
            {
                // The keyboard is hidden before deciding whether to leave or to show the dialog.
                View view = getWindow().peekDecorView();
                if (view != null)
                {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
                }
                // 判断修改的资料
                if (rg_device_setting_sex_content.getCheckedRadioButtonId() == rg_device_setting_male
                    .getId())
                    sex_flag = "boy";
                else
                    sex_flag = "girl";
                // Back leaves at once only if every field and the sex still equal the values
                // loaded by initData; any difference, or a missing snapshot, leads to the
                // confirmation dialog.
                if (et_device_setting_name_content.getText().toString()
                    .equals(getting_name)
                    && et_device_setting_mobile_content.getText().toString()
                    .equals(getting_mobile)
                    && et_device_setting_height_content.getText().toString()
                    .equals(getting_height)
                    && et_device_setting_weight_content.getText().toString()
                    .equals(getting_weight)
                    && et_device_setting_birthday_content.getText()
                    .toString().equals(getting_birthday)
                    && et_device_setting_grade_content.getText().toString()
                    .equals(getting_grade)
                    && sex_flag.equals(getting_sex))
                {

                    finish();
                }
                else
                {

                    AlertDialog.Builder altOut = new AlertDialog.Builder(
                        AddDeviceSetting.this);

                    altOut.setTitle("修改资料");
                    altOut.setMessage("确定放弃修改吗？");
                    // Not cancelable, so the user must choose to discard or to keep editing.
                    altOut.setCancelable(false);
                    altOut.setPositiveButton("确定",
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i)
                            {
                                finish();
                            }

                        });
                    altOut.setNegativeButton("取消",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                            }
                        });
                    altOut.show();
                }

            }

        });

        // 设置生日
        et_device_setting_birthday_content
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The keyboard is dismissed through both InputTools and the InputMethodManager
                    // before the picker is shown.
                    InputTools
                        .HideKeyboard(et_device_setting_birthday_content);
                    imm.hideSoftInputFromWindow(
                        et_device_setting_birthday_content.getWindowToken(), 0);
                    try
                    {
                        Thread.sleep(8);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Opens the managed dialog: onCreateDialog builds it once and onPrepareDialog
                    // syncs it on every show.
                    showDialog(DATE_DIALOG_ID);
                }
            });

        /**
         * 保存设备按钮
         */
        btn_save_device.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The setting_* fields are read here and used again later by uploadBabyInfomation
                // and saveCurrentChild after the response arrives.
                setting_name = et_device_setting_name_content.getText()
                    .toString();
                setting_mobile = et_device_setting_mobile_content.getText()
                    .toString();
                setting_height = et_device_setting_height_content.getText()
                    .toString();
                setting_weight = et_device_setting_weight_content.getText()
                    .toString();
                setting_birthday = et_device_setting_birthday_content
                    .getText().toString();
                setting_grade = et_device_setting_grade_content.getText()
                    .toString();

                // Sex is "girl" whenever the male button is not the checked one, including when
                // nothing is checked.
                if (rg_device_setting_sex_content.getCheckedRadioButtonId() == rg_device_setting_male
                    .getId())
                    setting_sex = "boy";
                else
                    setting_sex = "girl";
                // Name and mobile are the only required fields; the rest are omitted from the
                // upload when empty.
                if (StringUtils.isEmpty(setting_name)
                    || StringUtils.isEmpty(setting_mobile))
                {
                    Toast.makeText(AddDeviceSetting.this, "姓名和电话不能为空！",
                        Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // mPhone is sent as the device phone and the entered mobile as the contact
                    // number.
                    uploadBabyInfomation(mIMEI, mIMSI, mSN, mPhone,
                        setting_mobile);
                }
            }
        });

    }

    private void loadDevice()
    {

    }

    /**
     * Called once per dialog id by the Activity; it returns null for any id other than
     * DATE_DIALOG_ID.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, mDateSetListener, mYear,
                    mMonth, mDay);
        }
        return null;
    }

    /**
     * Runs before each show of the cached dialog, so it reopens on the last chosen date rather
     * than the one it was built with.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
                break;
        }
    }

    /**
     * Runs on every resume, so returning to this screen after binding fetches the server profile
     * again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (fromBinding)
        {
            String phone = mPhone;

            Map<String, String> params = new HashMap<String, String>();
            // Request body {"cmd":"babyinfo_get","data":{"phone":[...]}}; a numeric phone is sent
            // unquoted, otherwise as a quoted string.
            params.put(
                "data",
                "{\"cmd\": \"babyinfo_get\",\"data\": {\"phone\": ["
                    + jsonNumberValue(phone) + "]}}");

            CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params,
                new OnCommandResponseListener()
                {

                    @Override
                    public void onSuceess(JSONObject response)
                    {
                        try
                        {
                            JSONArray jsonArray = response
                                .getJSONArray("data");
                            // Each returned record overwrites the fields, so with several records
                            // the last one wins.
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject babyInfo = jsonArray
                                    .getJSONObject(i);
                                // This local Child shadows the field of the same name and is not
                                // stored; it only carries the parsed values to the views.
                                Child currentChild = new Child();
                                currentChild.setPhone(babyInfo
                                    .getString(("phone")));
                                currentChild.setMobile(babyInfo
                                    .getString(("mobile")));
                                currentChild.setBirthday(babyInfo
                                    .getString(("birthday")));
                                currentChild.setName(babyInfo.getString(
                                    ("name")));
                                currentChild.setSex(babyInfo.getString(
                                    "sex"));
                                currentChild.setWeight(babyInfo
                                    .getString(("weight")));
                                currentChild.setHeight(babyInfo
                                    .getString(("height")));
                                currentChild.setSerial(babyInfo.getString(
                                    ("sn")));
                                currentChild.setGrade(babyInfo.getString(
                                    "class"));
                                // The QR code is built as imei followed by imsi, the same
                                // concatenation saveCurrentChild stores.
                                currentChild.setQRCode(
                                    babyInfo.getString("imei") + babyInfo
                                        .getString("imsi"));//获取条码信息
                                // Each non-empty server value is shown and its field disabled, so
                                // server data already present cannot be changed here; empty values
                                // leave the field editable.
                                if (!StringUtils.isEmpty(currentChild
                                    .getName()))
                                {
                                    et_device_setting_name_content
                                        .setText(currentChild.getName());
                                    et_device_setting_name_content
                                        .setEnabled(false);
                                }
                                if (!StringUtils.isEmpty(currentChild
                                    .getMobile()))
                                {
                                    et_device_setting_mobile_content
                                        .setText(currentChild.getMobile());
                                    et_device_setting_mobile_content
                                        .setEnabled(false);
                                }
                                if (!StringUtils.isEmpty(currentChild
                                    .getHeight()))
                                {
                                    et_device_setting_height_content
                                        .setText(currentChild.getHeight());
                                    et_device_setting_height_content
                                        .setEnabled(false);
                                }
                                if (!StringUtils.isEmpty(currentChild
                                    .getWeight()))
                                {
                                    et_device_setting_weight_content
                                        .setText(currentChild.getWeight());
                                    et_device_setting_weight_content
                                        .setEnabled(false);
                                }
                                if (!StringUtils
                                    .isEmpty(currentChild.getBirthday()))
                                {
                                    et_device_setting_birthday_content
                                        .setText(currentChild.getBirthday());
                                    et_device_setting_birthday_content
                                        .setEnabled(false);
                                }
                                if (!StringUtils.isEmpty(currentChild
                                    .getGrade()))
                                {
                                    et_device_setting_grade_content
                                        .setText(currentChild.getGrade());
                                    et_device_setting_grade_content
                                        .setEnabled(false);
                                }
                                // A stored sex only disables both radio buttons; which one is
                                // checked is not changed here.
                                if (!StringUtils
                                    .isEmpty(currentChild.getSex()))
                                {
                                    rg_device_setting_female
                                        .setEnabled(false);
                                    rg_device_setting_male
                                        .setEnabled(false);
                                }

                            }
                        }
                        catch (Exception e)
                        {
                            // Any missing key or parse failure stops the loop at that record;
                            // fields already filled keep their values.
                            Log.e("babyinfo_get", "babyinfo_get_error");
                        }

                    }

                    @Override
                    public void onError(String err)
                    {
                        // The application context is used for the toast, so it does not depend on
                        // this activity.
                        Toast.makeText(SmartBabyApplication.getInstance(),
                            "宝贝信息下载失败", Toast.LENGTH_SHORT).show();
                    }

                });
        }
    }

    // 注册一个监听器 监听当用户设置日期是，将会是条例转到该活动中
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        // Stores the picked date in the picker state and then reformats it into the birthday
        // field.
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth)
        {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateBirthday();
        }
    };

    /**
     * 数字原样写入JSON，其他内容（包括以0开头的号码）作为字符串转义写入
     */
    private static String jsonNumberValue(String value)
    {
        // Only plain decimal numbers pass: "138", "-3" and "12.5" are written unquoted, while
        // "0138", "12." and "1e5" fail and are quoted.
        if (value != null && value.matches("-?(0|[1-9]\\d*)(\\.\\d+)?"))
        {
            return value;
        }
        // Non-numeric input is escaped and quoted, so a value such as "0138" keeps its leading
        // zero as "\"0138\"".
        return JSONObject.quote(value);
    }

    private static String pad(int c)
    {
        if (c >= 10)
        {
            return String.valueOf(c);
        }
        else
        {
            return "0" + String.valueOf(c);
        }
    }

    /**
     * 将时间显示到条例中
     */
    private void updateBirthday()
    {
        // Formats the picker state as yyyy-MM-dd; Calendar takes the zero-based month, so month
        // index 0 comes out as "01".
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.set(mYear, mMonth, mDay);
        setting_birthday = sf.format(c.getTime());
        et_device_setting_birthday_content.setText(setting_birthday);
    }

    /**
     * Builds the babyinfo_set JSON by hand and posts it. A response code of "0" saves the profile
     * locally and closes the screen; any other code shows the server's msg.
     */
    private void uploadBabyInfomation(String imei, String imsi, String sn,
                                      String phone, String mobile)
    {
        StringBuilder data = new StringBuilder();

        data.append("{");
        data.append("\"cmd\": \"babyinfo_set\",");
        data.append("\"data\": {");
        // Phone, mobile, IMEI and IMSI go through jsonNumberValue, so digits-only values become
        // JSON numbers unless they start with 0.
        data.append("\"phone\": ").append(jsonNumberValue(phone));
        data.append(",\"mobile\": ").append(jsonNumberValue(mobile));
        data.append(",\"imei\": ").append(jsonNumberValue(imei));
        data.append(",\"imsi\": ").append(jsonNumberValue(imsi));
        // Serial and MAC are always quoted, whatever their content.
        data.append(",\"sn\": ").append(JSONObject.quote(sn));
        data.append(",\"mac\": ").append(JSONObject.quote(mBLEMAC));

        // 用户输入的文本需转义后再拼入JSON
        data.append(",\"name\": ").append(JSONObject.quote(setting_name));
        // Birthday, weight, height and class are included only when non-empty; weight and height
        // are numbers if numeric, e.g. weight "25" is written as 25.
        data.append(StringUtils.isEmpty(setting_birthday) ? ""
            : ",\"birthday\": " + JSONObject.quote(setting_birthday));
        // Sex is written directly in quotes; the save handler only ever sets "boy" or "girl".
        data.append(",\"sex\": ").append("\"").append(setting_sex)
            .append("\"");
        data.append(StringUtils.isEmpty(setting_weight) ? ""
            : ",\"weight\": " + jsonNumberValue(setting_weight));
        data.append(StringUtils.isEmpty(setting_height) ? ""
            : ",\"height\": " + jsonNumberValue(setting_height));
        data.append(StringUtils.isEmpty(setting_grade) ? ""
            : ",\"class\": " + JSONObject.quote(setting_grade));
        data.append("}}");

        Map<String, String> params = new HashMap<String, String>();
        params.put("data", data.toString());
        Toast.makeText(AddDeviceSetting.this, "宝贝信息上传......",
            Toast.LENGTH_SHORT).show();
        CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params,
            new OnCommandResponseListener()
            {

                @Override
                public void onSuceess(JSONObject response)
                {
                    try
                    {
                        // The code is compared as a string, so a numeric 0 from the server also
                        // matches through getString.
                        if (response.getString("code").equals("0"))
                        {
                            Toast
                                .makeText(AddDeviceSetting.this, "上传成功",
                                    Toast.LENGTH_SHORT).show();

                            loadDevice();
                            // The local record is updated only after the server accepts the
                            // upload, and finish follows it.
                            saveCurrentChild();
                            finish();
                        }
                        else
                        {
                            Alert.show(AddDeviceSetting.this, "宝贝信息，上传失败",
                                response.getString("msg"));
                        }
                    }
                    catch (JSONException e)
                    {
                        // A response without code or msg is only printed; the screen stays open.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String err)
                {
                    // Transport failures show an alert with an empty message and leave the inputs
                    // as entered.
                    Alert.show(AddDeviceSetting.this, "宝贝信息，上传失败!", "");
                }

            });
    }

    /**
     * 保存孩子信息到数据库
     */
    private void saveCurrentChild()
    {
        // Changes the application's current Child object in place with the values that were just
        // uploaded, then persists it through the Child DAO.
        Child child = SmartBabyApplication.getInstance().getCurrentChild();
        child.setName(setting_name);
        child.setMobile(setting_mobile);
        child.setHeight(setting_height);
        child.setWeight(setting_weight);
        child.setBirthday(setting_birthday);
        child.setGrade(setting_grade);
        child.setSex(setting_sex);
        child.setHeadPath(mHeadPath);
        try
        {
            Dao<Child, String> childDao = SmartBabyApplication.getInstance()
                .getHelper().getChildDataDao();
            // mPhone is set in onCreate, so this branch runs only when both the extra and the
            // child's stored phone were empty.
            if (StringUtils.isEmpty(mPhone))
            {
                mPhone = SmartBabyApplication.getInstance().getCurrentChild()
                    .getPhone();
            }
            else
            {
                // With a known device phone, BLE MAC and QR code (IMEI followed by IMSI) are
                // stored as well.
                child.setBleMac(mBLEMAC);
                child.setQRCode(mIMEI + mIMSI);
            }
            child.setPhone(mPhone);
            // The phone is the DAO id, so a device phone with no row yet gets a new row and an
            // existing one is updated.
            if (!childDao.idExists(mPhone))
            {
                childDao.create(child);
                childDao.update(child);
            }
            else
            {
                childDao.update(child);
            }

            // Republishes the saved child so other screens read the updated values.
            SmartBabyApplication.getInstance().setCurrentChild(child);

        }
        catch (SQLException e)
        {
            // A database failure only shows a toast; the upload has already succeeded and the
            // activity still finishes.
            Toast.makeText(this, "error_add_data", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 保存或修改在界面上设置的孩子个人信息
     */
    private void changeCurrentChild(String phone)
    {
        try
        {
            currentChild = new Child();
            currentChild.setPhone(phone);
            currentChild.setName(setting_name);
            currentChild.setHeight(setting_height);
            currentChild.setWeight(setting_weight);
            currentChild.setBirthday(setting_birthday);
            currentChild.setGrade(setting_grade);
            currentChild.setSex(setting_sex);
            Dao<Child, String> childDao = SmartBabyApplication.getInstance()
                .getHelper().getChildDataDao();
            childDao.update(currentChild);
            startActivity(new Intent(this, BabyDetailActivity.class));
            this.finish();
        }
        catch (SQLException e)
        {
            Toast.makeText(this, "保存失败。", Toast.LENGTH_LONG).show();
        }

    }

}
