/*
 * Lets the user edit the current child's sex, name, height, weight, birthday and grade. onCreate
 * runs initUI and then initEvent. initUI binds the views, fills them from the child that
 * SmartBabyApplication returns as current, blocks typing in the birthday field and seeds
 * mYear/mMonth/mDay with today's date. initEvent wires the back arrow to finish, the birthday
 * field to a DatePickerDialog and the save button to saveCurrentChild. A picked date goes from
 * onDateSet through mYear/mMonth/mDay into updateBirthday, which writes the birthday field that
 * the save button reads back.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.util.InputTools;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.util.Calendar;

/**
 * Edits the current child held by SmartBabyApplication. Fields are filled from that child on open,
 * and the save button reads the edited values back into the setting_* fields and onto that child.
 */
public class EditBabyDetailActivity extends Activity {
	private RadioButton rg_device_setting_male;
	private RadioButton rg_device_setting_female;
	private RadioGroup rg_device_setting_sex_content;
	/**
	 * The setting_* strings are filled by the save button, and setting_birthday also by
	 * updateBirthday. saveCurrentChild writes them onto the child.
	 */
	private String setting_sex;
	
	private EditText et_device_setting_name_content;
	private EditText et_device_setting_height_content;
	private EditText et_device_setting_weight_content;
	private EditText et_device_setting_birthday_content;
	private EditText et_device_setting_grade_content;
	
	private Button btn_save_device;
	private String setting_name;
	private String setting_height;
	private String setting_weight;
	private String setting_birthday;
	private String setting_grade;
	
	/**
	 * The getting_* strings keep the values read from the current child in initUI.
	 */
	private String getting_sex;
	private String getting_name;
	private String getting_height;
	private String getting_weight;
	private String getting_birthday;
	private String getting_grade;
	private String getting_phone;
	
	//选择日期
	static final int DATE_DIALOG_ID = 1;
	/**
	 * This is the date the picker opens on. mMonth is zero-based, as Calendar.MONTH and DatePicker
	 * use it, so January is 0.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private InputMethodManager imm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_baby);
		// initUI must come first, because initEvent attaches listeners to the views that initUI
		// looks up.
		initUI();
		initEvent();
	}

	private void initUI() {
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		// 保存设备信息
		btn_save_device = (Button)findViewById(R.id.btn_save_device);
		// 设置性别
		rg_device_setting_sex_content = (RadioGroup)findViewById(R.id.rg_device_setting_sex_content);
		rg_device_setting_male = (RadioButton)findViewById(R.id.rg_device_setting_male);
		rg_device_setting_female = (RadioButton)findViewById(R.id.rg_device_setting_female);
		getting_sex = SmartBabyApplication.getInstance().getCurrentChild().getSex();
		// Only "boy" or "girl" checks a button. Any other value leaves the group with no
		// selection.
		if (getting_sex.equals("boy")) {
			rg_device_setting_sex_content.check(R.id.rg_device_setting_male);
		} else if(getting_sex.equals("girl")) {
			rg_device_setting_sex_content.check(R.id.rg_device_setting_female);			
		}
		
		// 设备姓名
		et_device_setting_name_content = (EditText)findViewById(R.id.et_device_setting_name_content);
		getting_name = SmartBabyApplication.getInstance().getCurrentChild().getName();
		et_device_setting_name_content.setText(getting_name);

		// 设备身高
		et_device_setting_height_content = (EditText)findViewById(R.id.et_device_setting_height_content);
		getting_height = SmartBabyApplication.getInstance().getCurrentChild().getHeight();
		et_device_setting_height_content.setText(getting_height);
		
		// 设备体重
		et_device_setting_weight_content = (EditText)findViewById(R.id.et_device_setting_weight_content);
		getting_weight = SmartBabyApplication.getInstance().getCurrentChild().getWeight();
		et_device_setting_weight_content.setText(getting_weight);
		
		// 设备生日
		et_device_setting_birthday_content = (EditText)findViewById(R.id.et_device_setting_birthday_content);
		getting_birthday = SmartBabyApplication.getInstance().getCurrentChild().getBirthday();
		et_device_setting_birthday_content.setText(getting_birthday);
		
		// 设备年级
		et_device_setting_grade_content = (EditText)findViewById(R.id.et_device_setting_grade_content);
		getting_grade = SmartBabyApplication.getInstance().getCurrentChild().getGrade();
		et_device_setting_grade_content.setText(getting_grade);
		
		// 设置生日
		et_device_setting_birthday_content.setInputType(InputType.TYPE_NULL); 
		et_device_setting_birthday_content.setOnKeyListener(null);
		et_device_setting_birthday_content.setKeyListener(null); 
		
        // 取当前时间作为默认
        final Calendar c = Calendar.getInstance();
        // The picker defaults to today. The child's stored birthday text is not parsed, so the
        // picker opens on the current date even when a birthday is already set.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	private void initEvent() {
		NavigateView navigateView = (NavigateView)findViewById(R.id.add_device_setting_title);
		navigateView.setNavigateListener(new NavigateView.NavigateListener() {
			@Override
			public void onRightClick(View v) {
			}
			
			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});
		
		// 设置时间
		et_device_setting_birthday_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden through both the input method manager and InputTools
				// before the dialog covers the field.
				imm.hideSoftInputFromWindow(et_device_setting_birthday_content.getWindowToken(),0);
				InputTools.HideKeyboard(et_device_setting_birthday_content);
				// showDialog builds the dialog through onCreateDialog on first use and passes it
				// through onPrepareDialog every time it is shown.
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		// 保存按钮：读取输入内容并保存到当前宝贝
		btn_save_device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				setting_name = et_device_setting_name_content.getText().toString();
				setting_height = et_device_setting_height_content.getText().toString();
				setting_weight = et_device_setting_weight_content.getText().toString();
				setting_birthday = et_device_setting_birthday_content.getText().toString();
				setting_grade = et_device_setting_grade_content.getText().toString();
				// Any state other than male checked, including no selection, saves "girl".
				if (rg_device_setting_sex_content.getCheckedRadioButtonId() == rg_device_setting_male.getId()) {
					setting_sex = "boy";
				} else {
					setting_sex = "girl";
				}
				// The values go onto the current child, and the activity stays open after saving.
				saveCurrentChild();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        }
        // Ids other than DATE_DIALOG_ID get no dialog.
        return null;
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
            break;
        }
    }
    
    /**
     * Zero-pads to two digits: 5 gives "05" and 12 gives "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
    
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {      
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // The chosen date is stored so that the next onPrepareDialog reopens the picker on it.
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateBirthday();
        }
    };

    private void updateBirthday() {

    	// Written as yyyy-MM-dd, as the child's birthday is elsewhere. monthOfYear 8 with day 5 gives
    	// the suffix "-09-05".
    	setting_birthday = (mYear) + "-" + pad(mMonth + 1) + "-" + pad(mDay);
    	// Save reads the birthday back from this field, so the formatted text is the value that
    	// reaches the child.
    	et_device_setting_birthday_content.setText(setting_birthday);
    }
    
    private void saveCurrentChild() {
    	// Each setter looks up the current child again, so the values land on whichever child is
    	// current at the moment of saving.
    	SmartBabyApplication.getInstance().getCurrentChild().setName(setting_name);
    	SmartBabyApplication.getInstance().getCurrentChild().setHeight(setting_height);
    	SmartBabyApplication.getInstance().getCurrentChild().setWeight(setting_weight);
    	SmartBabyApplication.getInstance().getCurrentChild().setBirthday(setting_birthday);
    	SmartBabyApplication.getInstance().getCurrentChild().setGrade(setting_grade);
    	SmartBabyApplication.getInstance().getCurrentChild().setSex(setting_sex);
    }
}
