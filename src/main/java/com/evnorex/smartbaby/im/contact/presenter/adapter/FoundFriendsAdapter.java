/*
 * Adapter over a caller-owned FoundFriend list that also edits that list in place: it removes
 * entries by position or by equal item, and it appends, moving an existing equal entry to the end.
 * Every change calls notifyDataSetChanged. getView inflates a fresh friends_listview_item row each
 * time, ignoring convertView, and shows the nickname or user id, the id in parentheses and a head
 * image loaded through ImUtils.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.im.contact.model.FoundFriend;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.util.L;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FoundFriendsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<FoundFriend> mData;

    private ArrayList<String> imageKeysList = new ArrayList<String>();

    public FoundFriendsAdapter(Context context, ArrayList<String> imageKeysList, List<FoundFriend> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.imageKeysList = imageKeysList;
    }

    public void remove(int position) {
        // Only positions below the current size are acted on; larger ones are ignored without a
        // refresh.
        if (position < mData.size()) {
            mData.remove(position);
            notifyDataSetChanged();
        }
    }
    public void remove(FoundFriend item) {
        // contains and remove both use FoundFriend.equals, so the first equal entry is the one
        // removed.
        if (mData.contains(item)) {
            mData.remove(item);
            notifyDataSetChanged();
        }
    }

    /**
     *
     * 追加一项FoundFriend
     *
     * @param item
     */
    public void addFirst(FoundFriend item) {
        if (mData.contains(item)) {// 如果已经有这一项了则先删除
            mData.remove(item);
        }
        // The item goes to the end of the list, so re-adding A to [A, B] gives [B, A].
        mData.add(item);
        L.i("addFirst: " + item);
        notifyDataSetChanged();
    }

    /**
     * 追加多项FoundFriend，<br>
     * 此方法的执行比每次添加一项展示效果更好。
     *
     * @param itemList
     */
    public void addFirstList(LinkedList<FoundFriend> itemList) {
        // Applies the same move-to-end rule to each element, with one refresh at the end: [A, B,
        // C] with [B, D] becomes [A, C, B, D].
        for (FoundFriend recentItem : itemList) {
            if (mData.contains(recentItem)) {
                mData.remove(recentItem);
            }
            mData.add(recentItem);
        }
        notifyDataSetChanged();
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
        final FoundFriend item = mData.get(position);

        // Inflated on every call, so a new row view is built each time a position is shown.
        View view = mInflater.inflate(R.layout.friends_listview_item,
                null);

        TextView nickTV = (TextView) view.findViewById(R.id.tv_friend_nickname);
        TextView tv_friend_username = (TextView) view.findViewById(R.id.tv_friend_username);
        CircleImageView headIV = (CircleImageView) view.findViewById(R.id.iv_friend_head);

        if (StringUtils.isEmpty(item.getNickName())) {
            nickTV.setText(item.getUserID());
        } else {
            nickTV.setText(item.getNickName());
        }
        tv_friend_username.setText("(" + item.getUserID() + ")");
        //下载头像数据
        ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + item.getUserID() + ".png", headIV,
                imageKeysList, R.drawable.default_head, R.drawable.default_head);

        return view;
    }
}
