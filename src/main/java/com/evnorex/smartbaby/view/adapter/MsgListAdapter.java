/*
 * Shows each SysMsg of the given list as one row with its message text, its formatted time and an
 * unread dot. Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.evnorex.smartbaby.view.adapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.model.bean.SysMsg;

/**
 * 消息中心的列表（系统消息、警报、提醒）：内容、时间，未读的显示红点。
 * The list is kept by reference, so marking an item read and calling notifyDataSetChanged
 * hides its dot.
 */
public class MsgListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<SysMsg> mData;
	// the format the server sends the message time in
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public MsgListAdapter(Context context, List<SysMsg> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated and searched for their three views; recycled rows bring their
		// holder in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.msg_listview_item, parent, false);
			holder = new ViewHolder();
			holder.head = (TextView) convertView.findViewById(R.id.tv_msg_head);
			holder.time = (TextView) convertView.findViewById(R.id.tv_msg_time);
			holder.end = (TextView) convertView.findViewById(R.id.tv_msg_end);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field, including the dot's visibility, is set on each call, because a recycled row
		// still shows the message it held before.
		SysMsg item = mData.get(position);
		holder.head.setText(item.getMessage());
		holder.time.setText(mFormat.format(new Date(item.getTime())));
		// 未读（readed 不是 "old"）显示红点
		holder.end.setVisibility("old".equals(item.getReaded()) ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}

	/**
	 * Holds a row's views so that scrolling does not repeat findViewById: head is the message text
	 * and end is the unread dot.
	 */
	static class ViewHolder {
		TextView head;
		TextView time;
		TextView end;
	}
}
