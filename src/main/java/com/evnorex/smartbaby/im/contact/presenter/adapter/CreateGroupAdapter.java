/*
 * Adapter that shows a given FriendEntity list as create_group_item rows. Each row shows the
 * friend's nickname, or the friend id when the nickname is empty, then the id in parentheses and a
 * head image requested through ImUtils.loadImageByVolley with default_head as placeholder. Rows
 * are recycled through a ViewHolder stored as the view tag.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<FriendEntity> mData;
    private ArrayList<String> imageKeysList = new ArrayList<String>();


    /**
     * Keeps the caller's list and imageKeysList references, replacing the field's initial empty
     * list, so outside changes to the data show after notifyDataSetChanged.
     */
    public CreateGroupAdapter(Context context, ArrayList<String> imageKeysList, List<FriendEntity> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.imageKeysList = imageKeysList;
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
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final FriendEntity item = mData.get(position);

        // A recycled row is reused only if it carries a holder tag; otherwise a new row is
        // inflated without a parent and its views are looked up once.
        if ((convertView != null) && (convertView.getTag() != null)) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.create_group_item,
                    null);
            holder.nickTV = (TextView) convertView
                    .findViewById(R.id.tv_friend_nickname);
            holder.tv_friend_username = (TextView) convertView
                    .findViewById(R.id.tv_friend_username);
            holder.headIV = (ImageView) convertView
                    .findViewById(R.id.iv_friend_head);
            convertView.setTag(holder);
        }

        // For an empty nickname and friend id 1001, the row reads 1001 and (1001).
        if (StringUtils.isEmpty(item.getNickname())) {
            holder.nickTV.setText(item.getFriendid());
        } else {
            holder.nickTV.setText(item.getNickname());
        }
        holder.tv_friend_username.setText("(" + item.getFriendid() + ")");

        ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + item.getFriendid() + ".png", holder.headIV,
                imageKeysList, R.drawable.default_head, R.drawable.default_head);

        return convertView;
    }

    class ViewHolder {
        ImageView headIV;
        RelativeLayout rl_create_group_friend_item;
        TextView nickTV;
        TextView tv_friend_username;
        CheckBox cb_create_group;
    }

}
