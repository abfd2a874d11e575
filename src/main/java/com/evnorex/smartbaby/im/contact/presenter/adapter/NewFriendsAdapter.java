/*
 * Shows pending friend requests. Status "0" rows show a waiting label, and status "3" rows offer
 * accept and reject buttons. Either button posts a form body to the IM server. On success the
 * item's status becomes "2" (accepted) or "1" (rejected), the row is saved through the friend DAO,
 * and the hosting ActivityContacts is asked to refresh.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.view.ActivityContacts;
import com.evnorex.smartbaby.util.L;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NewFriendsAdapter extends BaseAdapter {
	private Context mContext;

	private List<FriendEntity> mData;

	private LayoutInflater mInflater;

	private ProgressDialog progressDialog;

	/**
	 * Replaced in the constructor by the caller's list, so the avatar URLs loaded here are
	 * collected there.
	 */
	private ArrayList<String> imageKeysList = new ArrayList<String>();

	public NewFriendsAdapter(Context context, ArrayList<String> imageKeysList,
			List<FriendEntity> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mData = list;
		this.imageKeysList = imageKeysList;
		this.imageKeysList = imageKeysList;
	}

	/**
	 * Positions at or past the end are ignored.
	 */
	public void remove(int position) {
		if (position < mData.size()) {
			mData.remove(position);
			notifyDataSetChanged();
		}
	}

	public void remove(FriendEntity item) {
		if (mData.contains(item)) {
			mData.remove(item);
			notifyDataSetChanged();
		}
	}

	/**
	 * Despite its name, this removes any equal entry and then appends the item at the end, so it
	 * appears once, as the last row.
	 */
	public void addFirst(FriendEntity item) {
		if (mData.contains(item)) {
			mData.remove(item);
		}
		mData.add(item);

		L.i("addFirst: " + item);

		notifyDataSetChanged();
	}

	/**
	 * Same remove-then-append as addFirst for each item, with a single refresh at the end.
	 */
	public void addFirstList(LinkedList<FriendEntity> itemList) {

		for (FriendEntity recentItem : itemList) {
			if (mData.contains(recentItem)) {
				mData.remove(recentItem);
			}
			mData.add(recentItem);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on every call and convertView is never reused, so the button listeners
	 * always belong to the current item.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final FriendEntity item = mData.get(position);
		final View view = mInflater.inflate(R.layout.new_friends_item, null);
		TextView nickTV = (TextView) view.findViewById(R.id.tv_friend_nickname);
		TextView tv_friend_username = (TextView) view
				.findViewById(R.id.tv_friend_username);
		TextView tv_waiting_validate = (TextView) view
				.findViewById(R.id.tv_waiting_validate);
		LinearLayout ll_validate_operate = (LinearLayout) view
				.findViewById(R.id.ll_validate_operate);

		Button btn_refuse_friend = (Button) view
				.findViewById(R.id.btn_refuse_friend);
		Button btn_agree_friend = (Button) view
				.findViewById(R.id.btn_agree_friend);
		CircleImageView headIV = (CircleImageView) view
				.findViewById(R.id.iv_friend_head);

		ImUtils.loadImageByVolley(
				"http://203.0.113.10/head/" + "userimg_" + item.getFriendid()
						+ ".png", headIV, imageKeysList,
				R.drawable.default_head, R.drawable.default_head);

		// Names longer than seven characters are cut to seven plus an ellipsis; a null or empty
		// name shows the friend ID instead.
		String nickName = item.getNickname();

		if (nickName != null && nickName.length() > 7)
			nickName = nickName.substring(0, 7) + "…";

		if (StringUtils.isEmpty(nickName)) {
			nickTV.setText(item.getFriendid());
		} else {
			nickTV.setText(nickName);
		}

		tv_friend_username.setText("(" + item.getFriendid() + ")");

		// Any status other than "0" or "3" leaves both views as the layout defines them.
		if (item.getStatus().equals("0")) {
			tv_waiting_validate.setVisibility(View.VISIBLE);
			ll_validate_operate.setVisibility(View.GONE);
		} else if (item.getStatus().equals("3")) {
			tv_waiting_validate.setVisibility(View.GONE);
			ll_validate_operate.setVisibility(View.VISIBLE);

			btn_refuse_friend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Form-encoded body naming the action, the signed-in user as userid and the
					// requester as friendid.
					String  body = "action=rejectfriendrequest&userid="+SmartBabyApplication.getInstance().getMeFE().getFriendid()+"&friendid="+item.getFriendid(); 
					
					validateFriend(body,item, false);
				}
			});
			btn_agree_friend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String  body = "action=confirmfriendrequest&userid="+SmartBabyApplication.getInstance().getMeFE().getFriendid()+"&friendid="+item.getFriendid(); 
					
					validateFriend(body,item, true);
				}
			});
		}

		return view;
	}

	/**
	 * Shows a cancelable progress dialog stored in the shared field, then sends the request; both
	 * callbacks dismiss that field.
	 */
	private void validateFriend(String body, final FriendEntity item,
			final boolean agree) {
		if (agree)
			progressDialog = ProgressDialog.show(mContext, "",
					"同意添加......", true, true);
		else
			progressDialog = ProgressDialog.show(mContext, "",
					"拒绝添加......", true, true);


		CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {
				// The status changes only in memory until the DAO update below; if it fails, the
				// error is only logged.
				progressDialog.dismiss();

				if (agree) {
					item.setStatus("2");
				} else {
					item.setStatus("1");
				}
				
				// The cast assumes the adapter was built with an ActivityContacts context; any
				// other context throws here and is logged like a failed update.
				try {
					SmartBabyApplication.getInstance().getHelper().getFriendDataDao()
							.update(item); 

					((ActivityContacts) mContext).onRefresh();

				} catch (Exception e) {
					Log.e("update_error", "update_friend_state");
				}
			}

			@Override
			public void onError(String err) {
				// On a network error the item keeps its status and only a toast is shown.
				progressDialog.dismiss();
				Toast.makeText(mContext, R.string.fail_network,
						Toast.LENGTH_SHORT).show();
			}
		});

	}

}
