/*
 * Builds the home screen's middle area as one frame that holds the position page as a child
 * fragment, with the talk page's plain view stacked over it. The two bottom-bar buttons swap them
 * by hiding one, showing the other and recolouring both buttons. The talk list is read from the
 * application's recent-chat store for the signed-in user, and a tap on a row stores the chat
 * target on the application object before ChatActivity starts. Between onResume and onPause the
 * fragment sits in the application's new-message refresh list. onPause also frees the head
 * pictures loaded in that span, whose keys collect in imageKeysList.
 */
package com.evnorex.smartbaby.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.HomeActivity;
import com.evnorex.smartbaby.activity.MainTopRightDialog;
import com.evnorex.smartbaby.im.contact.presenter.listener.NewMessageListViewListener;
import com.evnorex.smartbaby.im.contact.service.TimeUtil;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.view.ChatActivity;
import com.evnorex.smartbaby.im.dataAccess.bean.RecentItem;
import com.evnorex.smartbaby.model.database.DBUtil;
import com.evnorex.smartbaby.view.customview.NavigateView;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The centre of the home screen: the position page (PositionFragment) or the talk page (the recent
 * chats), chosen in the bottom bar, whose last button opens the menu. The talk page's title opens
 * MainTopRightDialog on the right. As a NewMessageListViewListener it reloads the chats while
 * resumed.
 */
public class ViewPageFragment extends Fragment implements NewMessageListViewListener {

	/**
	 * Created anew in every onCreateView and used by the show and hide calls, but added to
	 * fl_main_content only when the child fragment manager holds no fragment there yet.
	 */
	private Fragment positionFragment;
	private View talkView;
	private ListView recent_listview;
	private TextView tv_main_position;
	private TextView tv_main_talk;

	/**
	 * loadRecent replaces this list rather than refilling it. The adapter and the row click read
	 * the field at call time, so they see whichever list is current.
	 */
	private List<RecentItem> recentList = new ArrayList<RecentItem>();
	private RecentAdapter recentAdapter;
	/**
	 * Keys of the head pictures loaded by getView since the last onResume. onPause hands them to
	 * ImUtils.clearCacheImage.
	 */
	private ArrayList<String> imageKeysList = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, container, false);
		FrameLayout content = (FrameLayout) view.findViewById(R.id.fl_main_content);

		// The talk page is a plain view under the position page, shown in its place.
		talkView = inflater.inflate(R.layout.talk_layout, content, false);
		talkView.setVisibility(View.GONE);
		content.addView(talkView);
		// initTalk looks up the title bar and the list inside talkView, so talkView must be
		// inflated first.
		initTalk();

		positionFragment = PositionFragment.newInstance();
		// Skips the add when the child manager already has a fragment in the frame, so the frame
		// never gets a second position page on top of the first.
		if (getChildFragmentManager().findFragmentById(R.id.fl_main_content) == null) {
			// The fragment's view goes into the frame after talkView and so lies above it. Each
			// switch hides one page, which keeps the two from showing at once.
			getChildFragmentManager().beginTransaction().add(R.id.fl_main_content, positionFragment).commit();
		}

		tv_main_position = (TextView) view.findViewById(R.id.tv_main_position);
		tv_main_position.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPositionFragment();
			}
		});
		tv_main_talk = (TextView) view.findViewById(R.id.tv_main_talk);
		tv_main_talk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTalkFragment();
			}
		});
		// Casts the host activity, so this fragment must sit in a HomeActivity or the tap throws
		// ClassCastException.
		view.findViewById(R.id.tv_main_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).showLeft();
			}
		});
		return view;
	}

	/**
	 * Wires the talk page: the title's right "+" opens the dialog, its left tap does nothing, and
	 * the list gets its adapter and a row tap that opens the chat.
	 */
	private void initTalk() {
		NavigateView talk_title_id = (NavigateView) talkView.findViewById(R.id.talk_title_id);
		talk_title_id.setRightText("+");
		talk_title_id.setNavigateListener(new NavigateView.NavigateListener() {
			@Override
			public void onLeftClick(View navigate) {
			}

			@Override
			public void onRightClick(View navigate) {
				startActivity(new Intent(getActivity(), MainTopRightDialog.class));
			}
		});

		recent_listview = (ListView) talkView.findViewById(R.id.recent_listview);
		recentAdapter = new RecentAdapter(getActivity());
		recent_listview.setAdapter(recentAdapter);
		recent_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes recentList directly, which holds because the adapter shows
				// exactly one row per item, in list order, with no header.
				openChat(recentList.get(position));
			}
		});
	}

	/**
	 * Opens the chat of a row as ActivityContacts does: the chat mode and target are set on the
	 * application before ChatActivity starts.
	 */
	private void openChat(RecentItem item) {
		try {
			// isGroup 1 looks the id up in the group DAO; any other value treats it as a friend id
			// for DBUtil.getByFriendID.
			if (item.getIsGroup() == 1) {
				SmartBabyApplication.getInstance().setGroupChating(true);
				SmartBabyApplication.getInstance().setCurrentClickGE(
						SmartBabyApplication.getInstance().getHelper().getGroupDataDao().queryForId(item.getId()));
			} else {
				SmartBabyApplication.getInstance().setGroupChating(false);
				SmartBabyApplication.getInstance().setCurrentClickFE(DBUtil.getByFriendID(item.getId()));
			}
			startActivity(new Intent(getActivity(), ChatActivity.class));
		} catch (SQLException e) {
			// On a failed query no chat opens and only a log line is written. The group-chat flag
			// has already been set by then and stays as set.
			Log.e("open_chat", "error_query_chat_target");
		}
	}

	private void showPositionFragment() {
		// Hides the talk view and shows the position fragment, then colours the position button
		// header and the talk button gray.
		talkView.setVisibility(View.GONE);
		getChildFragmentManager().beginTransaction().show(positionFragment).commit();
		tv_main_position.setTextColor(getResources().getColor(R.color.header));
		tv_main_talk.setTextColor(getResources().getColor(R.color.gray));
	}

	public void showTalkFragment() {
		// The mirror of showPositionFragment: the fragment is hidden, the talk view shown, and the
		// button colours are swapped.
		getChildFragmentManager().beginTransaction().hide(positionFragment).commit();
		talkView.setVisibility(View.VISIBLE);
		tv_main_position.setTextColor(getResources().getColor(R.color.gray));
		tv_main_talk.setTextColor(getResources().getColor(R.color.header));
	}

	/**
	 * Reads the signed-in user's chats again, the newest first.
	 */
	private void loadRecent() {
		// If getMeFE returns null, this line throws NullPointerException.
		String meId = SmartBabyApplication.getInstance().getMeFE().getFriendid();
		recentList = SmartBabyApplication.getInstance().getRecentDB().getRecentList(meId);
		// The ListView reads the counts and rows again through the adapter, which now reads the
		// swapped-in list.
		recentAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh list for this resume, because the previous one was handed to clearCacheImage in
		// onPause.
		imageKeysList = new ArrayList<String>();
		// The refresh list holds this fragment from here until onPause removes it.
		SmartBabyApplication.getInstance().getNewMessageRefresh().add(this);
		loadRecent();
	}

	@Override
	public void onPause() {
		super.onPause();
		SmartBabyApplication.getInstance().getNewMessageRefresh().remove(this);
		// Frees the head pictures this page loaded since onResume.
		ImUtils.clearCacheImage(imageKeysList);
	}

	// 新消息刷新会话列表
	@Override
	public void onNewMessageRefresh() {
		loadRecent();
	}

	/**
	 * The rows of the talk page, read from recentList.
	 */
	private class RecentAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		RecentAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads recentList anew on each call, so the count follows the list loadRecent last
			// stored.
			return recentList.size();
		}

		@Override
		public Object getItem(int position) {
			return recentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids shift when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentItem item = recentList.get(position);
			// A fresh row each time, so a late head picture cannot land on a reused row.
			View view = mInflater.inflate(R.layout.recent_listview_item, parent, false);
			CircleImageView icon = (CircleImageView) view.findViewById(R.id.icon);
			TextView name = (TextView) view.findViewById(R.id.recent_list_item_name);
			TextView msg = (TextView) view.findViewById(R.id.recent_list_item_msg);
			TextView time = (TextView) view.findViewById(R.id.recent_list_item_time);
			TextView unreadmsg = (TextView) view.findViewById(R.id.unreadmsg);

			name.setText(item.getName());
			msg.setText(item.getMsg());
			time.setText(TimeUtil.getChatTime(item.getTime()));
			// The unread count is queried again on every bind; it is not stored on the item.
			int newNum = unread(item);
			// A count of zero hides the badge, so a row with no unseen messages shows none.
			if (newNum > 0) {
				unreadmsg.setText(String.valueOf(newNum));
				unreadmsg.setVisibility(View.VISIBLE);
			} else {
				unreadmsg.setVisibility(View.GONE);
			}
			// A friend's head comes from the server; a group keeps the default head.
			if (item.getIsGroup() != 1) {
				// The address is built from the friend id. imageKeysList is passed along with the
				// load, so its keys reach clearCacheImage in onPause.
				ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + item.getId() + ".png", icon,
						imageKeysList, R.drawable.default_head, R.drawable.default_head);
			}
			return view;
		}

		/**
		 * The chat's messages not yet seen in an open chat (isNew in MessageDB or GroupMessageDB): the
		 * callers of saveRecent store no count.
		 */
		private int unread(RecentItem item) {
			SmartBabyApplication app = SmartBabyApplication.getInstance();
			// isGroup 1 counts from the group message store, any other value from the one-to-one
			// store; in both, the item's id and meId pick the chat, and the count is the size of
			// the returned list.
			if (item.getIsGroup() == 1) {
				return app.getGroupMessageDB().getNewMsg(item.getId(), item.getMeId()).size();
			}
			return app.getMessageDB().getNewMsg(item.getId(), item.getMeId()).size();
		}
	}
}
