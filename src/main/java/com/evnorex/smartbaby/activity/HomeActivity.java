/*
 * Main screen: a SlidingMenu holds a RightFragment in the side frame and a ViewPageFragment in the
 * centre. onCreate starts Baidu push, builds the menu and fetches the user's nickname from a
 * background thread. Each onResume registers the activity as a new-contact listener, and onPause
 * removes it. onResume also calls onRefresh, which requests the friend and group lists, replaces
 * the local ORMLite tables with the replies, and then fetches each group's members into
 * SmartBabyApplication's cache. Each member reply makes the menu reload its babies. Pressing back
 * twice within two seconds ends the process.
 */
package com.evnorex.smartbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.amap.api.maps2d.LocationSource;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.evnorex.smartbaby.DeviceBLEService;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.fragment.RightFragment;
import com.evnorex.smartbaby.fragment.ViewPageFragment;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.model.parser.GroupUsersParser;
import com.evnorex.smartbaby.im.contact.presenter.listener.NewContactListener;
import com.evnorex.smartbaby.im.contact.util.JsonContactUtil;
import com.evnorex.smartbaby.im.push.Notifier;
import com.evnorex.smartbaby.im.push.Utils;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.model.bean.UserName;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.view.customview.SlidingMenu;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends FragmentActivity implements NewContactListener {

	private SlidingMenu mSlidingMenu;

	private ViewPageFragment viewPageFragment;

	private CircleImageView iv_baby_nini_head;
	private Child currentChild;

	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * 连续按两次返回键就退出
	 */
	private long exitTime = 0;
	private WatchCommand watchCommand;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		startBaiduPush();
		initUI();
		initDate();
	}

	private void initUI() {
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
		// The view inflated as the left side holds the right_frame container that RightFragment is
		// placed into below.
		mSlidingMenu.setLeftView(getLayoutInflater().inflate(R.layout.right_frame, null));
		mSlidingMenu.setCenterView(getLayoutInflater().inflate(R.layout.center_frame, null));
		
		mSlidingMenu.setCanSliding(true);

		// Both fragments are placed in one transaction and committed together.
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		RightFragment rightFragment = new RightFragment();
		t.replace(R.id.right_frame, rightFragment);
		
		viewPageFragment = new ViewPageFragment();
		t.replace(R.id.center_frame, viewPageFragment);

		t.commit();
	}
	
	private void startBaiduPush() {
		// The push API key comes from the value named "api_key" that Utils.getMetaValue reads.
		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY,
		Utils.getMetaValue(this, "api_key"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void showRight() {
		mSlidingMenu.showRightView();
	}
	
	public void showLeft() {
		mSlidingMenu.showLeftView();
	}
	
	/**
	 * 按两次退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press always shows the toast. For example, a
			// press at t stores t, and a second press at t+1500 ms gives 1500, which is not over
			// 2000, so the app finishes and calls System.exit(0).
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出" + getString(R.string.app_name),
				Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Returning true consumes the back key, so the default handling does not finish the
			// activity on the first press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * @Description: onStart
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/*
	 * @Description: onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		DeviceBLEService.cancelFollowNotify();
		
		// Registering here and removing in onPause limits the listener to the time the activity is
		// resumed.
		SmartBabyApplication.getInstance().getNewContactRefresh().add(this);
		// The talk tab is shown only when two or more unread entries exist. A single unread entry
		// does not switch tabs.
		if (Notifier.unReadedGuid.size() > 1) {
			viewPageFragment.showTalkFragment();
		} 
		// This refresh also runs on the first resume after onCreate.
		onRefresh();
	}

	/*
	 * @Description: onPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		SmartBabyApplication.getInstance().getNewContactRefresh().remove(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * @Description: onNewIntent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	private void loadNetContact() {

		String userid = PreferenceUtils.getRememberUsername(HomeActivity.this);
		String bady = "action=im_ims_friend" + "&userid="
				+ userid;

		CommandHttpRequest.sendIMPostRequest(bady, new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {

				List<FriendEntity> feList = JsonUtils.fromJsonArray(response, new TypeToken<List<FriendEntity>>() {
				});
				// An unreadable list keeps the local table.
				if (feList == null) {
					return;
				}
				// The whole friend table is cleared before the reply is stored. If the delete
				// fails, the error is logged and the insert loop still runs.
				try {// 删除数据表中所有数据

					Dao<FriendEntity, String> friendDao = SmartBabyApplication.getInstance().getHelper().getFriendDataDao();
					List<FriendEntity> friendList = friendDao.queryForAll();
					friendDao.delete(friendList);
				} catch (Exception e) {
					Log.e("drop_friend", "drop_friend_table_error");
				}

				for (int i = 0; i < feList.size(); i++) {
					try {
						Dao<FriendEntity, String> friendDao = SmartBabyApplication.getInstance().getHelper().getFriendDataDao();
						// After a successful clear, no id exists, so entries are created. The
						// update branch matters only when the clear failed.
						if (friendDao.idExists(feList.get(i).getId())) {
							FriendEntity dbFriend = friendDao.queryForId(feList.get(i).getId());

							// A stored friend is rewritten only when its status or nickname
							// differs from the reply.
							if (!dbFriend.getStatus().equals(feList.get(i).getStatus())
									|| !dbFriend.getNickname().equals(feList.get(i).getNickname())) {
								friendDao.update(feList.get(i));
							}
						} else {

							friendDao.create(feList.get(i));
						}
					} catch (SQLException e) {
						// A database error on one friend shows a toast, and the loop goes on with
						// the next entry.
						Toast.makeText(HomeActivity.this, "error_add_friend_data", Toast.LENGTH_LONG).show();
					}
				}

			}

			@Override
			public void onError(String err) {
				Log.e("获取好友列表失败!", "获取好友列表失败!");
			}
		});
	}

	private void loadNetGroup() {

		String userid = PreferenceUtils.getRememberUsername(this);
		String body = "action=getgroup" + "&userid=" + userid;

		CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {

				List<GroupEntity> geList = JsonUtils.fromJsonArray(response, new TypeToken<List<GroupEntity>>() {});
				if (geList == null) {
					return;
				}

				// The group table is cleared the same way as the friend table. Groups whose id is
				// still present are not rewritten.
				try {// 删除数据表中所有数据
					Dao<GroupEntity, String> groupDao = SmartBabyApplication.getInstance().getHelper().getGroupDataDao();
					List<GroupEntity> groupList = groupDao.queryForAll();
					groupDao.delete(groupList);
				} catch (Exception e) {
					Log.e("drop_group", "drop_group_table_error");
				}

				for (int i = 0; i < geList.size(); i++) {// 群组列表本地缓存
					try {
						Dao<GroupEntity, String> groupDao = SmartBabyApplication.getInstance().getHelper().getGroupDataDao();
						if (!groupDao.idExists(geList.get(i).getGroupId())) {
							groupDao.create(geList.get(i));
						}
						// One member request is sent for every group in the reply, including
						// groups already stored.
						HomeActivity.this.cacheGroupMember(geList.get(i).getGroupId());
					} catch (SQLException e) {
						Toast.makeText(HomeActivity.this, "error_add_group_data", Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onError(String err) {
				Log.e("获取群组列表失败!", "获取好友列表失败!");
			}
		});
	}

	private void cacheGroupMember(String groupID) {

		String body = "action=getgroupmember" + "&groupid=" + groupID;

		CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {
				List<GroupUsersParser> gupList = JsonContactUtil.parserGroupUsersParser(response);
				ArrayList<UserInfoEntity> uieList = new ArrayList<UserInfoEntity>();
				for (GroupUsersParser gup : gupList) {
					// Each member's user info arrives as its own JSON string and is parsed
					// separately.
					UserInfoEntity uie = JsonUtils.fromJson(gup.getUserInfo(), UserInfoEntity.class);
					uieList.add(uie);
				}
				// The cache maps a group id to that group's member list, and the latest reply
				// replaces the earlier one.
				SmartBabyApplication.getInstance().getCacheGroupMember().remove(groupID);
				SmartBabyApplication.getInstance().getCacheGroupMember().put(groupID, uieList);
				// the menu finds the children among the members
				Fragment menu = getSupportFragmentManager().findFragmentById(R.id.right_frame);
				// The type check skips the reload when no RightFragment is in the frame. Otherwise
				// the menu reloads once per group reply.
				if (menu instanceof RightFragment)
					((RightFragment) menu).loadNetBabys();
			}

			@Override
			public void onError(String err) {
				Log.e("获取群用户列表失败!", "获取好友列表失败!");
			}
		});

	}

	public void onRefresh() {
		// The try only covers issuing the two requests. Failures in the replies arrive through
		// onError or inside the callbacks.
		try {
			loadNetContact();
			loadNetGroup();
		} catch (Exception e) {
			Toast.makeText(this, "error load friend", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initDate() {
		// The request is issued off the main thread. The nickname arrives later through the
		// listener.
		new Thread() {
			@Override
			public void run() {
				//获取用户昵称
				loadNetUserNickname();
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	/**
	 * 查询当前用户昵称并保存
	 */
	private void loadNetUserNickname() {
		watchCommand = new WatchCommand();
		String userid = PreferenceUtils.getRememberUsername(this);
		String dataUsernickname = "action=getuserinfo" + "&userid=" + userid;
		
		CommandHttpRequest.sendIMPostRequest(dataUsernickname, new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {
				UserName un = JsonUtils.fromJson(response, UserName.class);
				Log.i("UserList", "UserList");
				// The nickname is kept in preferences under the current application context.
				PreferenceUtils.rememberUserNickname(getApplicationContext(), un.getNickname());
			}

			@Override
			public void onError(String err) {
				Log.e("获取好友列表失败!", "获取好友列表失败!");
			}
		});
	}
    
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	// 刷新联系人
	@Override
	public void onNewContact() {
		// A new contact triggers a full reload of the friend and group lists.
		onRefresh();
	}
}
