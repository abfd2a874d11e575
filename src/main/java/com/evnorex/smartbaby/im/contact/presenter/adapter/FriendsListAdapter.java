/*
 * Adapter over a caller-owned FriendEntity list that draws each friend as a friends_listview_item
 * row and lets callers edit the list in place. Every edit calls notifyDataSetChanged. Rows are
 * built fresh on each getView and show the nickname, or the friend id when the nickname is empty,
 * then the id in parentheses and a head image loaded through ImUtils with default_head as
 * placeholder.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.util.L;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FriendsListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<FriendEntity> mData;

    private ArrayList<String> imageKeysList = new ArrayList<String>();

    public FriendsListAdapter(Context context, ArrayList<String> imageKeysList, List<FriendEntity> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.imageKeysList = imageKeysList;
    }

    public void remove(int position) {
        // A position at or past the size is ignored, and no refresh happens.
        if (position < mData.size()) {
            mData.remove(position);
            notifyDataSetChanged();
        }
    }
    public void remove(FriendEntity item) {
        // Membership uses FriendEntity.equals; only the first equal entry is removed.
        if (mData.contains(item)) {
            mData.remove(item);
            notifyDataSetChanged();
        }
    }

    /**
     *
     * 追加一项FriendEntity
     *
     * @param item
     */
    public void addFirst(FriendEntity item) {
        if (mData.contains(item)) {// 如果已经有这一项了则先删除
            mData.remove(item);
        }
        // Appended at the end after any equal entry is dropped, so adding B to [A, B, C] gives [A,
        // C, B].
        mData.add(item);
        L.i("addFirst: " + item);
        notifyDataSetChanged();
    }

    /**
     * 追加多项FriendEntity，<br>
     * 此方法的执行比每次添加一项展示效果更好。
     *
     * @param itemList
     */
    public void addFirstList(LinkedList<FriendEntity> itemList) {
        // Applies the same rule to each element in order but refreshes once, so the list is
        // redrawn a single time for the whole batch.
        for (FriendEntity recentItem : itemList) {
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
        // Ids are just positions and change after any removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FriendEntity item = mData.get(position);

        // convertView is not reused; a new row is inflated without a parent each time.
        View view = mInflater.inflate(R.layout.friends_listview_item,
                null);

        TextView nickTV = (TextView) view.findViewById(R.id.tv_friend_nickname);
        TextView tv_friend_username = (TextView) view.findViewById(R.id.tv_friend_username);
        CircleImageView headIV = (CircleImageView) view.findViewById(R.id.iv_friend_head);

        if (StringUtils.isEmpty(item.getNickname())) {
            nickTV.setText(item.getFriendid());
        } else {
            nickTV.setText(item.getNickname());
        }
        tv_friend_username.setText("(" + item.getFriendid() + ")");

        //下载头像数据
        ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + item.getFriendid() + ".png", headIV,
                imageKeysList, R.drawable.default_head, R.drawable.default_head);

        return view;
    }
}
