/*
 * Binds a group's members to list rows that show each member's display name with a role prefix,
 * their ID in brackets and an avatar loaded by URL. The member list and the creator's ID are set
 * at construction, and the add, remove and refresh methods change or redraw that same list before
 * calling notifyDataSetChanged. Rows are recycled through a ViewHolder kept in the view's tag.
 * When the adapter was built with the manager flag, a row's delete button passes the row position
 * back to the hosting ActivityGroupDetail, which must be the context given to the constructor.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.view.ActivityGroupDetail;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberLVAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private List<UserInfoEntity> userInfos;
    private ProgressDialog progressDialog;

    private boolean isManager;

    /**
     * Creator ID of the group that is current in the application when the adapter is built.
     * getView calls equals on it for every row, so it must not be null.
     */
    private String createID;


    private ArrayList<String> imageKeysList = new ArrayList<String>();


    class ViewHolder {
        CircleImageView iv_friend_head;
        TextView tv_friend_nickname;
        TextView tv_friend_username;
        CheckBox cb_member_check;
        Button btn_delete_friend;
    }

    public Bitmap publicbitmap;


    /**
     * The caller's list is kept by reference, so changes the caller makes appear after refresh; a
     * null list becomes an empty one. The creator ID is read only here, so the application's
     * current group must be set before construction.
     */
    public GroupMemberLVAdapter(Context context, ArrayList<String> imageKeysList,
                                List<UserInfoEntity> UserInfoEntitys,
                                boolean isManager) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.isManager = isManager;
        this.imageKeysList = imageKeysList;
        createID = SmartBabyApplication.getInstance().getCurrentClickGE().getCreatorId();
        if (UserInfoEntitys != null) {
            userInfos = UserInfoEntitys;
        } else {
            userInfos = new ArrayList<UserInfoEntity>();
        }
    }

    public void addItem(UserInfoEntity UserInfoEntity) {
        if (UserInfoEntity != null) {
            userInfos.add(UserInfoEntity);
            notifyDataSetChanged();
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public List<UserInfoEntity> getUserInfoEntitys() {
        return userInfos;
    }

    /**
     * The position must lie in 0..getCount()-1, or List.remove throws IndexOutOfBoundsException.
     */
    public void remove(int position) {
        userInfos.remove(position);
        notifyDataSetChanged();
    }

    public void addItems(List<UserInfoEntity> UserInfoEntitys) {
        if (UserInfoEntitys != null) {
            userInfos.addAll(UserInfoEntitys);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return userInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return userInfos.get(position);
    }

    /**
     * Row IDs are the members' user IDs parsed as numbers; an ID that is not a decimal long makes
     * Long.parseLong throw NumberFormatException.
     */
    @Override
    public long getItemId(int position) {
        return Long.parseLong(userInfos.get(position).getstrUserID());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {// 第一个条件说明这个convertView之前没有加载过布局
            // 第二个条件说明这个convertView的tag为空，tag始终为空的话至始至终都无法复用这个convertView
            convertView = inflater.inflate(R.layout.group_member_listview,
                    null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.iv_friend_head = (CircleImageView) convertView
                    .findViewById(R.id.iv_friend_head);
            viewHolder.tv_friend_nickname = (TextView) convertView.findViewById(R.id.tv_friend_nickname);
            viewHolder.tv_friend_username = (TextView) convertView.findViewById(R.id.tv_friend_username);
            viewHolder.btn_delete_friend = (Button) convertView.findViewById(R.id.btn_delete_friend);
            convertView.setTag(viewHolder);
            holder = viewHolder;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserInfoEntity uie = userInfos.get(position);


        // The name falls back to the user name when StringUtils.isEmpty reports the nickname
        // empty, and then gets a prefix: the creator's row gets the admin label and every other
        // row the member label. For example, the creator with an empty nickname and user name Ann
        // shows the admin prefix followed by Ann.
        String nickName;
        if (StringUtils.isEmpty(uie.getStrNickName()))
            nickName = uie.getStrUserName();
        else
            nickName = uie.getStrNickName();
        if (createID.equals(uie.getstrUserID()))
            nickName = "(管理员) " + nickName;
        else
            nickName = "(成员) " + nickName;
        holder.tv_friend_nickname.setText(nickName);
        holder.tv_friend_username.setText("(" + uie.getstrUserID() + ")");


        // A new listener is set on every bind, so a recycled button carries this row's position
        // and not the position of the row it was first built for.
        holder.btn_delete_friend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the manager removes members, as with the long press on the row.
                if (isManager)
                    groupRemoveUser(position);
            }
        });
        // The avatar URL embeds the user ID, and the adapter's imageKeysList is passed to the
        // loader with each request.
        ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + uie.getstrUserID() + ".png", holder.iv_friend_head,
                imageKeysList, R.drawable.photo_76_3, R.drawable.photo_76_3);
        holder.iv_friend_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return convertView;
    }//getview


    /**
     * The context is cast to ActivityGroupDetail, so this throws ClassCastException under any
     * other host. The position is the adapter index, which matches the index in userInfos.
     */
    private void groupRemoveUser(int position) {
        ((ActivityGroupDetail) mContext).removeMember(position);
    }


}
