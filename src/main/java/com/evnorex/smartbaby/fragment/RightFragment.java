/*
 * Builds the side menu in onCreateView and refreshes it in onResume. Children come from two
 * sources in turn: the local database right away, then, once every stored group's member list is
 * cached, a WatchCommand that asks the server about those members; on success the database is read
 * again and PositionFragment is told. childList is shared by the adapter and the click handler and
 * is replaced whole, never changed in place. Head images loaded for rows are tracked in
 * imageKeysList and dropped on pause. Logout clears the application's session state before
 * returning to login.
 */
package com.evnorex.smartbaby.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.BabyDetailActivity;
import com.evnorex.smartbaby.activity.LoginActivity;
import com.evnorex.smartbaby.activity.MessageCenterActivity;
import com.evnorex.smartbaby.activity.ProgressBar;
import com.evnorex.smartbaby.activity.UserInformation;
import com.evnorex.smartbaby.activity.WatchCommand;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.push.PushLoginOutAction;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;
import com.evnorex.smartbaby.view.customview.switchbutton.SwitchButton;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The side menu: the account, the children (their watches), the message centre, the sound and
 * vibrate alarm switches, about, the version and logout.
 */
public class RightFragment extends Fragment {

	// read by Notifier
	private static final String PREFS_NAME = "client_preferences";
	/**
	 * Boolean keys in PREFS_NAME; a missing key reads as true, so both alarms are on until
	 * switched off.
	 */
	private static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
	private static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";

	private TextView account_Text;
	private ListView lv_babys;

	/**
	 * Replaced whole by loadBabys; a failed query keeps the previous list.
	 */
	private List<Child> childList = new ArrayList<Child>();
	private BabyAdapter babyAdapter;
	/**
	 * Keys of head images the adapter loaded; rebuilt in each onResume and handed to
	 * clearCacheImage in onPause.
	 */
	private ArrayList<String> imageKeysList = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_layout, container, false);

		account_Text = (TextView) view.findViewById(R.id.account_Text);
		view.findViewById(R.id.rl_current_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), UserInformation.class));
			}
		});

		lv_babys = (ListView) view.findViewById(R.id.lv_babys);
		babyAdapter = new BabyAdapter(getActivity());
		lv_babys.setAdapter(babyAdapter);
		lv_babys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				// position indexes childList, the same list the adapter draws, so the tapped row's
				// child becomes current.
				SmartBabyApplication.getInstance().setCurrentChild(childList.get(position));
				startActivity(new Intent(getActivity(), BabyDetailActivity.class));
			}
		});

		view.findViewById(R.id.setting_message_center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MessageCenterActivity.class));
			}
		});

		// The switches write the settings Notifier reads before it rings or vibrates.
		final SharedPreferences sharedPrefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SwitchButton switch_sound_alarm = (SwitchButton) view.findViewById(R.id.switch_sound_alarm);
		switch_sound_alarm.setChecked(sharedPrefs.getBoolean(SETTINGS_SOUND_ENABLED, true));
		switch_sound_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the setting is stored before the listener
				// returns.
				sharedPrefs.edit().putBoolean(SETTINGS_SOUND_ENABLED, isChecked).commit();
			}
		});
		SwitchButton switch_vibrate_alarm = (SwitchButton) view.findViewById(R.id.switch_vibrate_alarm);
		switch_vibrate_alarm.setChecked(sharedPrefs.getBoolean(SETTINGS_VIBRATE_ENABLED, true));
		switch_vibrate_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPrefs.edit().putBoolean(SETTINGS_VIBRATE_ENABLED, isChecked).commit();
			}
		});

		view.findViewById(R.id.aboutWodemama).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading screen, which then opens AboutContent.
				startActivity(new Intent(getActivity(), ProgressBar.class));
			}
		});

		TextView version_number = (TextView) view.findViewById(R.id.version_number);
		try {
			version_number.setText("版本 " + getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("version_number", "version_name_not_found");
		}

		view.findViewById(R.id.exitAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitAccount();
			}
		});
		return view;
	}

	/**
	 * Leaves the push server, drops the token and goes back to the login screen, which fills in
	 * the remembered user.
	 */
	private void exitAccount() {
		// Order: push logout first, then session state, then the new login task.
		new PushLoginOutAction().loginout(getActivity());
		SmartBabyApplication.getInstance().setToken("");
		// nothing of this user's groups or children stays for the next one
		SmartBabyApplication.getInstance().getCacheGroupMember().clear();
		// A fresh empty Child rather than null, so getCurrentChild still returns an object.
		SmartBabyApplication.getInstance().setCurrentChild(new Child());
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("flagRegister", "0");
		// CLEAR_TASK with NEW_TASK empties the task, so back from login cannot reach the signed-in
		// screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new list per visit; the previous one was already handed to clearCacheImage.
		imageKeysList = new ArrayList<String>();
		// The nickname arrives after HomeActivity starts; until then the user's number shows.
		String nickname = PreferenceUtils.getRememberUserNickname(getActivity());
		if (StringUtils.isEmpty(nickname)) {
			account_Text.setText(PreferenceUtils.getRememberUsername(getActivity()));
		} else {
			account_Text.setText(nickname);
		}
		// Database rows show first; the server request may then replace them.
		loadBabys();
		loadNetBabys();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the head images loaded during this visit.
		ImUtils.clearCacheImage(imageKeysList);
	}

	/**
	 * Shows the children stored in the database.
	 */
	private void loadBabys() {
		try {
			// The helper belongs to the remembered user, so only that user's children are read.
			childList = SmartBabyApplication.getInstance().getHelper().getChildDataDao().queryForAll();
		} catch (SQLException e) {
			Log.e("loadBabys", "error_query_child_data");
		}
		// Runs even after a failed query, redrawing the old list.
		babyAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks the server about every member of the user's stored groups (the cache HomeActivity fills,
	 * and calls this when a group's members arrive); it answers for the watches, which replace the
	 * stored children. Nothing is asked until every group's members are in: an answer for fewer
	 * watches would replace the children of a fuller one. A group no longer stored (unbound) is
	 * left out.
	 */
	public void loadNetBabys() {
		// The user's own id is left out, so only other members are sent.
		String me = PreferenceUtils.getRememberUsername(getActivity());
		// Insertion-ordered set: a member of two groups is sent once, in first-seen order.
		Set<String> phones = new LinkedHashSet<String>();
		HashMap<String, ArrayList<UserInfoEntity>> cache = SmartBabyApplication.getInstance().getCacheGroupMember();
		List<GroupEntity> groups;
		try {
			groups = SmartBabyApplication.getInstance().getHelper().getGroupDataDao().queryForAll();
		} catch (SQLException e) {
			Log.e("loadNetBabys", "error_query_group_data");
			return;
		}
		for (GroupEntity group : groups) {
			ArrayList<UserInfoEntity> members = cache.get(group.getGroupId());
			// return, not continue: one group without cached members stops the whole request.
			if (members == null) {
				return;
			}
			for (UserInfoEntity uie : members) {
				if (!uie.getstrUserID().equals(me)) {
					phones.add(uie.getstrUserID());
				}
			}
		}
		// With no other members there is nothing to ask, so no request is sent.
		if (phones.isEmpty()) {
			return;
		}
		// The command takes the content of a JSON array: "p1","p2"
		StringBuilder user = new StringBuilder();
		// A single member gives one quoted value with no comma; each further member adds a comma
		// and another quoted value.
		for (String phone : phones) {
			if (user.length() > 0) {
				user.append(",");
			}
			user.append("\"").append(phone).append("\"");
		}
		new WatchCommand().setBabyinfo(user.toString(), new WatchCommand.CommandListener() {
			@Override
			public void onCommandSuccess() {
				// Re-reads the database and tells PositionFragment through its static
				// refreshBabys.
				loadBabys();
				PositionFragment.refreshBabys();
			}

			// On failure the database rows stay on screen.
			@Override
			public void onCommandFailure() {
			}
		});
	}

	/**
	 * The rows of lv_babys, read from childList.
	 */
	private class BabyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		BabyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the field each time, so a list replaced by loadBabys shows after
			// notifyDataSetChanged.
			return childList.size();
		}

		@Override
		public Object getItem(int position) {
			return childList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Child child = childList.get(position);
			View view = mInflater.inflate(R.layout.babys_listview_item, parent, false);
			CircleImageView iv_baby_nini_head = (CircleImageView) view.findViewById(R.id.iv_baby_nini_head);
			TextView tv_baby_nini = (TextView) view.findViewById(R.id.tv_baby_nini);

			tv_baby_nini.setText(child.getName());
			// The head URL is built from the child's phone; imageKeysList is passed so onPause can
			// clear these images, and default_head is given for both drawable arguments.
			ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + child.getPhone() + ".png",
					iv_baby_nini_head, imageKeysList, R.drawable.default_head, R.drawable.default_head);
			return view;
		}
	}
}
