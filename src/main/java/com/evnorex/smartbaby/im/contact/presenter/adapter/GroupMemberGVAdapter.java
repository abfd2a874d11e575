/*
 * Grid adapter that shows group members from a list of UserInfoEntity as grid_item_layout cells,
 * each with a head image and a name, recycling cells through a ViewHolder tag. The list it holds
 * is the caller's when one is given. addItem, addItems and remove change that list in place, each
 * followed by notifyDataSetChanged. refresh redraws the grid after outside edits to the list
 * returned by getUserInfoEntitys.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberGVAdapter extends BaseAdapter {

    private Context mContext;
    private List<UserInfoEntity> userInfos;
    private LayoutInflater inflater;
    public Bitmap publicbitmap;
    private ArrayList<String> imageKeysList = new ArrayList<String>();

    public GroupMemberGVAdapter(Context context, ArrayList<String> imageKeysList, List<UserInfoEntity> UserInfoEntitys) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.imageKeysList = imageKeysList;
        // A null list is replaced by an empty one, so the other methods never meet a null list.
        if (UserInfoEntitys != null) {
            this.userInfos = UserInfoEntitys;
        } else {
            this.userInfos = new ArrayList<UserInfoEntity>();
        }
    }

    /**
     * 添加项
     */
    public void addItem(UserInfoEntity UserInfoEntity) {
        if (UserInfoEntity != null) {
            userInfos.add(UserInfoEntity);
            notifyDataSetChanged();
        }
    }
    //刷新列表
    public void refresh(){
        notifyDataSetChanged();
    }

    public List<UserInfoEntity> getUserInfoEntitys() {
        // Returns the live list, not a copy, so changes made through it need refresh to show.
        return userInfos;
    }

    public void remove(int position) {
        // There is no range check, so List.remove throws for an out-of-range position.
        userInfos.remove(position);
        notifyDataSetChanged();
    }

    /**
     * 添加项
     */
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

    @Override
    public long getItemId(int position) {
        // Uses the numeric user id as the item id; for example, strUserID 10086 gives 10086. A
        // null or non-numeric id throws NumberFormatException.
        return Long.parseLong(userInfos.get(position).getstrUserID());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if ((convertView != null) && (convertView.getTag() != null)) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.grid_item_layout, null);
            holder = new ViewHolder();
            holder.iv_head = (CircleImageView) convertView.findViewById(R.id.iv_head);   //头像
            holder.tv_member_name = (TextView) convertView.findViewById(R.id.tv_member_name);   //名字
            convertView.setTag(holder);
        }

        final UserInfoEntity uie = this.userInfos.get(position);//获取列表中的数据

        // Shows the nickname when present and the user name otherwise; the head image uses
        // photo_76_3 as placeholder.
        if (StringUtils.isEmpty(uie.getStrNickName())) {
            holder.tv_member_name.setText(uie.getStrUserName());
        } else {
            holder.tv_member_name.setText(uie.getStrNickName());
        }
        ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + uie.getstrUserID() + ".png", holder.iv_head,
                imageKeysList, R.drawable.photo_76_3, R.drawable.photo_76_3);
        // Setting a listener makes the head image clickable, so taps on it are taken by the image
        // and do nothing.
        holder.iv_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return convertView;
    }

    class ViewHolder {
        CircleImageView iv_head;
        TextView tv_member_name;
        CheckBox cb_member_check;
    }
}
