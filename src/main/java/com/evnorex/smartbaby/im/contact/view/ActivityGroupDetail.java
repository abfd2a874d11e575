/*
 * Shows the settings and member list of the group that the application holds as its current
 * clicked group. From here the user can leave the group, clear its chat history or rename it, and
 * the creator can also remove members. initUI decides creator status before initEvent and
 * refreshUI read it, so the order of calls in onCreate matters. loadData shows members from the
 * application's group-member cache, then fetches them from the server, so uieList and the cache
 * entry end up as the same list object. Leaving and member removal both go through deleteGroup,
 * whose flag picks the success path; leaving and clearing history report back through the
 * "clearRecordOrExitGroup" result extra.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.model.parser.GroupUsersParser;
import com.evnorex.smartbaby.im.contact.presenter.adapter.GroupMemberGVAdapter;
import com.evnorex.smartbaby.im.contact.presenter.adapter.GroupMemberLVAdapter;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.util.JsonContactUtil;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.ListViewUtil;
import com.evnorex.smartbaby.view.customview.NavigateView;
import com.evnorex.smartbaby.view.customview.switchbutton.SwitchButton;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGroupDetail extends Activity {
	private NavigateView navigateView;
	private LinearLayout ll_group_set_top;
	private LinearLayout ll_group_delete_record;
	private LinearLayout ll_group_set_name;
	private SwitchButton switch_group_set_top;
	private ProgressDialog progressDialog;

	private GridView gv_group_id;
	private ListView lv_group_members;
	private GroupMemberGVAdapter memberGVAdapter;
	private GroupMemberLVAdapter memberLVAdapter;
	/**
	 * True only when the current group's creator id equals the signed-in user's friend id. It
	 * picks the leave prompt, turns on long-press removal and is passed to the list adapter.
	 */
	private boolean isManager = false;
	/**
	 * Passed to each new GroupMemberLVAdapter; onPause hands the same list object to
	 * ImUtils.clearCacheImage.
	 */
	private ArrayList<String> imageKeysList = new ArrayList<String>();
	/**
	 * Package-visible and replaced wholesale: after loadData it refers to the cache's list for
	 * this group, which removeMember's index depends on.
	 */
	ArrayList<UserInfoEntity> uieList = new ArrayList<UserInfoEntity>();
	private String exitGroupORremoveUserTip = "\u5220\u9664\u7fa4\u6210\u5458";
	/**
	 * Prompt for the leave confirmation; initEvent replaces it for the creator, so later reads see
	 * the creator's text.
	 */
	private String exitGroupTip = "\u786e\u5b9a\u9000\u51fa\u7fa4\u7ec4\u5417\uff1f";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detail_activity);

		initUI();
		initEvent();

		loadData();
	}

	/**
	 * Must run before initEvent and refreshUI, because both read isManager and it is set only
	 * here.
	 */
	private void initUI() {
		if (SmartBabyApplication.getInstance().getCurrentClickGE().getCreatorId()
				.equals(SmartBabyApplication.getInstance().getMeFE().getFriendid())) {
			isManager = true;
		}
		navigateView = (NavigateView) this.findViewById(R.id.group_title_id);
		ll_group_set_top = (LinearLayout) findViewById(R.id.ll_group_set_top);

		ll_group_delete_record = (LinearLayout) findViewById(R.id.ll_group_delete_record);
		switch_group_set_top = (SwitchButton) findViewById(R.id.switch_group_set_top);
		ll_group_set_name = (LinearLayout) findViewById(R.id.ll_group_set_name);
		gv_group_id = (GridView) findViewById(R.id.gv_group_id);
		lv_group_members = (ListView) findViewById(R.id.lv_group_members);
	}

	private void initEvent() {
		navigateView.setTitle("\u7fa4\u4fe1\u606f");
		navigateView.setNavigateListener(new NavigateView.NavigateListener() {
			@Override
			public void onLeftClick(View v) {
				ActivityGroupDetail.this.finish();
			}

			@Override
			public void onRightClick(View v) {
			}
		});

		// Chosen once here; isManager is not re-checked later.
		if (isManager) {
			exitGroupTip = "\u4f60\u662f\u6b64\u7fa4\u7ba1\u7406\u5458\uff0c\u9000\u51fa\u5c06\u89e3\u6563\u7fa4\uff0c\u786e\u5b9a\u89e3\u6563\uff1f";
		}
		// This row leaves the group: on confirm it asks the server to remove the signed-in user,
		// with exitGroup true so that success closes the screen.
		ll_group_set_top.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Alert.showConfirm(ActivityGroupDetail.this, exitGroupTip, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int k) {
						
						// The dialog is stored in the field before the request because
						// deleteGroup's callbacks dismiss it; the last argument makes it
						// cancelable.
						progressDialog = ProgressDialog.show(ActivityGroupDetail.this, "", "\u6b63\u5728\u9000\u7fa4......", true, true);
						deleteGroup(
								SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId(), SmartBabyApplication
										.getInstance().getMeFE().getFriendid(),true);
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						
					}
				});
			}
		});
		ll_group_delete_record.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Alert.showConfirm(ActivityGroupDetail.this, "\u786e\u5b9a\u6e05\u7a7a\u804a\u5929\u8bb0\u5f55\uff1f", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
						LinkedList<MessageItem> msgList;
						// Messages are read before they are deleted so that the audio files of
						// voice messages can still be found.
						msgList = SmartBabyApplication.getInstance().getGroupMessageDB().getMsg(
								SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId(),
								SmartBabyApplication.getInstance().getMeFE().getFriendid(), 0);
						// The toast shows before any file is removed and does not depend on the
						// deletion below.
						Toast.makeText(ActivityGroupDetail.this, "\u5df2\u6e05\u7a7a", Toast.LENGTH_SHORT).show();
						for(MessageItem item :msgList){
							// "3" marks a voice message; remove its audio file
							if (item.getMsgType().equals("3")) {
								String fileName = ImUtils.getAudioFileNameByMessage(item.getMessage());
								String localSave = ImUtils.getAudioFilePathInSDCard() + File.separator + fileName;
								File audioFile = new File(localSave);
								if (audioFile.exists()) {
									audioFile.delete();
								}
							}
						}
						} catch (Exception e) {
							// A failure while reading messages or deleting files is only logged;
							// the database rows are still deleted below.
							Log.e("audioFile_delete_group", "error audioFile_delete_group");
						} 
						SmartBabyApplication.getInstance().getGroupMessageDB().deleteAllGroupMsg(
								SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId());
						// Reports the cleared history to the caller; the activity stays open.
						Intent intent = new Intent();
						intent.putExtra("clearRecordOrExitGroup", "clearRecord");
						setResult(RESULT_OK, intent);
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						
					}
				});
			}
		});

		// The dialog starts with the current name, and the text is sent as typed, with no trimming
		// and no empty check.
		ll_group_set_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText groupNameEditText = new EditText(ActivityGroupDetail.this);
				groupNameEditText.setText(SmartBabyApplication.getInstance().getCurrentClickGE().getGroupName());
				new AlertDialog.Builder(ActivityGroupDetail.this).setTitle("\u7fa4\u7ec4\u540d\u79f0\u8bbe\u7f6e").setView(groupNameEditText)
						.setPositiveButton(R.string.alert_dialog_confim, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								modifyGroupName(
										SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId(),
										groupNameEditText.getText().toString());
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});
	}

	/**
	 * Any exception from the cached read or the first refresh is only logged, and the server
	 * request below is sent anyway.
	 */
	private void loadData() {
		try {
			uieList = SmartBabyApplication.getInstance().getCacheGroupMember()
					.get(SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId());

			refreshUI();
		} catch (Exception e) {
			Log.e("getCacheGroupMember", "getCacheGroupMember_error");
		}

		String body = "action=getgroupmember&groupid="
				+ SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId();
		CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {
				List<GroupUsersParser> gupList = JsonContactUtil.parserGroupUsersParser(response);
				// This local list hides the field, so the old list object stays untouched, and the
				// field is re-pointed explicitly below.
				ArrayList<UserInfoEntity> uieList = new ArrayList<UserInfoEntity>();
				for (GroupUsersParser gup : gupList) {
					UserInfoEntity uie = JsonUtils.fromJson(gup.getUserInfo(), UserInfoEntity.class);
					uieList.add(uie);
				}
				// The entry is removed and then put, so the cache holds the new list under the
				// group id.
				SmartBabyApplication.getInstance().getCacheGroupMember()
						.remove(SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId());
				SmartBabyApplication.getInstance().getCacheGroupMember()
						.put(SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId(), uieList);
				ActivityGroupDetail.this.uieList = uieList;
				refreshUI();
			}

			@Override
			public void onError(String err) {
				// Only logs; the screen keeps showing whatever the cache supplied.
				Log.e("\u83b7\u53d6\u7fa4\u7528\u6237\u5217\u8868\u5931\u8d25!", "\u83b7\u53d6\u597d\u53cb\u5217\u8868\u5931\u8d25!");
			}
		});
	}

	/**
	 * Builds a new adapter over the current uieList each time instead of notifying the old one,
	 * then sizes the ListView to its rows.
	 */
	public void refreshUI() {
		memberLVAdapter = new GroupMemberLVAdapter(ActivityGroupDetail.this, imageKeysList, uieList, isManager);
		lv_group_members.setAdapter(memberLVAdapter);
		ListViewUtil.setListViewHeightBasedOnChildren(lv_group_members);
		// Only the creator gets the long-press listener; returning false leaves the long press
		// unconsumed.
		if (isManager) {
			lv_group_members.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {// 对listView的item长按监听事件

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					removeMember(position);
					return false;
				}
			});
		}
	}

	/**
	 * Asks to confirm, then removes the member at position. A manager's long press on a member row
	 * and the row's delete button both come here.
	 */
	public void removeMember(final int position) {
		Alert.showConfirm(ActivityGroupDetail.this, "\u786e\u5b9a\u5220\u9664\u6b64\u6210\u5458\u5417\uff1f", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int k) {
				
				exitGroupORremoveUserTip = "\u5220\u9664\u7fa4\u6210\u5458";
				progressDialog = ProgressDialog.show(ActivityGroupDetail.this, "", "\u6b63\u5728\u5220\u9664\u6210\u5458......", true, true);
				ArrayList<UserInfoEntity> userInfoEntities = SmartBabyApplication.getInstance()
						.getCacheGroupMember()
						.get(SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId());
				// uieList and the cached entry point to the same list object, so
				// position indexes both. The member is removed from the cache before
				// the server answers. Success re-reads the cache, and an error or a
				// refusal reloads the list from the server.
				UserInfoEntity userInfoEntity = userInfoEntities.get(position);
				userInfoEntities.remove(position);
				// exitGroup false keeps the activity open on success and refreshes the list.
				deleteGroup(
						SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId(), userInfoEntity.getstrUserID(),false);
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume empties the key list the adapter fills. onPause releases the images whose keys
		// are in that list.
		imageKeysList.clear();

	}

	@Override
	protected void onPause() {
		super.onPause();
		ImUtils.clearCacheImage(imageKeysList);
	}

	/**
	 * The same group_delete command serves both leaving and removing a member, and the user
	 * argument names who is removed. The caller must already have shown progressDialog, because
	 * both callbacks dismiss it. groupID is written unquoted, so it has to be numeric text:
	 * groupID "12", user "u7" gives {"cmd": "group_delete","data": {"groupid": 12,"user": "u7"}}.
	 */
	private void deleteGroup(final String groupID, final String user,final boolean exitGroup) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("data", "{\"cmd\": \"group_delete\",\"data\": {" + "\"groupid\": " + groupID + "," + "\"user\": \""
				+ user + "\"" + "}" + "}");
		CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params,
				new OnCommandResponseListener() {
					@Override
					public void onSuceess(JSONObject response) {
						progressDialog.dismiss();
						Log.i("groupRemoveuser", response.toString());
						try {
							// A code of "0" means the server accepted the removal.
							if (response.getString("code").equals("0")) {
								// Leaving finishes the activity through deleteLocalGroup, so no
								// list refresh is needed.
								if (exitGroup) {
									deleteLocalGroup(groupID);
									Toast.makeText(ActivityGroupDetail.this, "\u9000\u7fa4\u6210\u529f\u3002", Toast.LENGTH_SHORT).show();
								}else {
									// removeMember already took the member out of the cached list,
									// so re-reading the cache is enough to show the new
									// membership.
									uieList = SmartBabyApplication.getInstance().getCacheGroupMember().get(SmartBabyApplication.getInstance().getCurrentClickGE().getGroupId());
									refreshUI();
									Toast.makeText(ActivityGroupDetail.this, "\u5220\u6210\u5458\u6210\u529f\u3002", Toast.LENGTH_SHORT).show();
								}
							} else {
								// A refusal reloads the list, as a failed request does.
								loadData();
								Alert.show(ActivityGroupDetail.this, "\u5931\u8d25", response.getString("msg"));
							}
						} catch (JSONException e) {
							// A reply without "code" or "msg" is only logged, and the list is
							// neither reloaded nor refreshed.
							Log.e("deleteGroup", "deleteGroupPraserError");
						}

					}

					@Override
					public void onError(String err) {
						// A failed request reloads the list from the server, which brings back a
						// member already removed from the cache by removeMember.
						loadData();
						progressDialog.dismiss();
						Toast.makeText(ActivityGroupDetail.this, "\u7f51\u7edc\u5f02\u5e38,\u7a0d\u540e\u91cd\u8bd5\u3002", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Removes the group's row and its recent-chat entry for the signed-in user. The result is set
	 * and the activity finishes even after a SQLException, which is only logged.
	 */
	private void deleteLocalGroup(String groupID) {
		// 删除本地Group表数据
		try {
			SmartBabyApplication.getInstance().getHelper().getGroupDataDao().deleteById(groupID);
			// 删除本地recent表数据
			SmartBabyApplication.getInstance().getRecentDB()
					.delRecent(groupID, SmartBabyApplication.getInstance().getMeFE().getFriendid());
		} catch (SQLException e) {
			Log.e("deleteLocalGroup", "deleteLocalGroup_error");
		}
		Intent intent = new Intent();
		intent.putExtra("clearRecordOrExitGroup", "exitGroup");
		setResult(RESULT_OK, intent);
		ActivityGroupDetail.this.finish();
	}

	/**
	 * The new name goes through JSONObject.quote, which adds quotes and escapes, so names with
	 * quotes stay valid JSON: id 12 and name a"b give {"cmd": "group_rename","data": {"groupid":
	 * 12,"newname": "a\"b"}}.
	 */
	private void modifyGroupName(final String groupID, final String newName) {
		String str = "{\"cmd\": \"group_rename\"," + "\"data\": {\"groupid\": " + groupID + "," + "\"newname\": "
				+ JSONObject.quote(newName) + "}}";
		CommandHttpRequest.sendIMPostRequest(str, new OnIMResponseListener() {

			@Override
			public void onSuceess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Local state changes only after a "0" code: first the in-memory current
					// group, then its database row.
					if (json.getString("code").equals("0")) {
						// 修改本地group表数据
						SmartBabyApplication.getInstance().getCurrentClickGE().setGroupName(newName);
						SmartBabyApplication.getInstance().getHelper().getGroupDataDao()
								.update(SmartBabyApplication.getInstance().getCurrentClickGE());
						Toast.makeText(ActivityGroupDetail.this, "\u4fee\u6539\u7fa4\u540d\u79f0\u6210\u529f", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityGroupDetail.this, "\u4fee\u6539\u7fa4\u540d\u79f0\u5931\u8d25", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any exception here, a failed database update included, shows the failure
					// toast, even though the in-memory name may already be changed.
					Toast.makeText(ActivityGroupDetail.this, "\u4fee\u6539\u7fa4\u540d\u79f0\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}
			}

			// A failed request shows nothing, and the local name stays as it was.
			@Override
			public void onError(String err) {
			}
		});
	}

}
