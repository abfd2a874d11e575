/*
 * Shows the detail page of the application's current clicked friend, with actions to remove the
 * friend and to clear the chat history. Removal first asks the server through deleteUser. Only a
 * reply with code "0" leads deleteLocalFriend to delete the local friend and recent-chat rows, set
 * the result and finish. Clearing history deletes the messages locally at once and reports it
 * through the same "clearRecordOrExitGroup" extra that the group screen uses.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.model.database.DBUtil;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserDetail extends Activity {
	private NavigateView navigateView;
	private LinearLayout ll_group_set_top;
	private LinearLayout ll_group_delete_record;
	private ProgressDialog progressDialog;
	/**
	 * Confirmation prompt shown before the friend is removed.
	 */
	private String exitGroupTip = "\u786e\u5b9a\u5220\u9664\u6b64\u7528\u6237\uff1f";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_user_detail_activity);

		initUI();
		initEvent();
		
	}

	private void initUI() {
		navigateView = (NavigateView) this.findViewById(R.id.group_title_id);
		ll_group_set_top = (LinearLayout) findViewById(R.id.ll_group_set_top);

		ll_group_delete_record = (LinearLayout) findViewById(R.id.ll_group_delete_record);
	}

	private void initEvent() {
		navigateView.setTitle("\u597d\u53cb\u4fe1\u606f");
		navigateView.setNavigateListener(new NavigateView.NavigateListener() {
			@Override
			public void onLeftClick(View v) {
				ActivityUserDetail.this.finish();
			}

			@Override
			public void onRightClick(View v) {
			}
		});

		// This row removes the friend: confirming shows the progress dialog that both deleteUser
		// callbacks dismiss.
		ll_group_set_top.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Alert.showConfirm(ActivityUserDetail.this, exitGroupTip, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int k) {
						
						progressDialog = ProgressDialog.show(ActivityUserDetail.this, "", "\u6b63\u5728\u5220\u9664\u7528\u6237......", true, true);
						deleteUser(
								SmartBabyApplication.getInstance().getCurrentClickFE().getFriendid());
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
				Alert.showConfirm(ActivityUserDetail.this, "\u786e\u5b9a\u6e05\u7a7a\u804a\u5929\u8bb0\u5f55\uff1f", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
						// Clears the one-to-one message store keyed by friend id; no audio files
						// are removed here.
						SmartBabyApplication.getInstance().getMessageDB()
						.deleteAllGroupMsg(SmartBabyApplication.getInstance().getCurrentClickFE().getFriendid());
						Toast.makeText(ActivityUserDetail.this, "\u5df2\u6e05\u7a7a", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							// A failure is only logged, and the result below is set anyway.
							Log.e("audioFile_delete_group", "error audioFile_delete_group");
						} 
						// The activity stays open after clearing; only the caller is told.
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
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sends a form-style body made of the signed-in user's id and the friend id: userid a1 and
	 * friendid b2 give action=removefriend&userid=a1&friendid=b2.
	 */
	private void deleteUser(final String friendid) {
		String body = "action=removefriend&userid=" + SmartBabyApplication.getInstance().getMeFE().getFriendid() + "&friendid=" + friendid;
		CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
			
			@Override
			public void onSuceess(String response) {
				progressDialog.dismiss();
				// Starting from an empty code means a reply that is not JSON, or has no "code",
				// falls to the failure toast instead of throwing.
				String code = "";
				try {
					code = (new JSONObject(response)).getString("code");
				} catch (JSONException e) {
				}
				if (code.equals("0")) {
					// Local rows are deleted only after the server confirms, so a failed request
					// leaves the friend in place.
					deleteLocalFriend(friendid);
					Toast.makeText(ActivityUserDetail.this, "\u5220\u9664\u597d\u53cb\u6210\u529f", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivityUserDetail.this, "\u5220\u9664\u597d\u53cb\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onError(String err) {
				progressDialog.dismiss();
				Toast.makeText(ActivityUserDetail.this, "\u5220\u9664\u597d\u53cb\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Looks up the friend row by friend id to get its primary key before deleting it, then deletes
	 * the recent-chat entry for the signed-in user.
	 */
	private void deleteLocalFriend(String friendid) {
		// 删除本地表数据
		try {
			SmartBabyApplication.getInstance().getHelper().getFriendDataDao().deleteById(DBUtil.getByFriendID(friendid).getId());
			// 删除本地recent表数据
			SmartBabyApplication.getInstance().getRecentDB()
					.delRecent(friendid, SmartBabyApplication.getInstance().getMeFE().getFriendid());
		} catch (SQLException e) {
			// A SQLException is only logged; the result is still set and the activity still
			// finishes.
			Log.e("deleteLocalGroup", "deleteLocalGroup_error");
		}
		Intent intent = new Intent();
		// Sets the same extra value that the group screen uses after leaving a group.
		intent.putExtra("clearRecordOrExitGroup", "exitGroup");
		setResult(RESULT_OK, intent);
		ActivityUserDetail.this.finish();
	}
}
