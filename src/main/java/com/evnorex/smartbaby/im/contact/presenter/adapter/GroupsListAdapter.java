/*
 * Shows a caller-supplied list of groups, one row per group with its name and its ID in brackets,
 * and changes that list in place. The remove and add methods find entries through GroupEntity
 * equality, and the add methods move an equal entry instead of adding a second copy. Every change
 * that modifies the list ends with notifyDataSetChanged.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.util.L;

import java.util.LinkedList;
import java.util.List;

public class GroupsListAdapter extends BaseAdapter
{
    private List<GroupEntity> mData;
    private Context mContext;
    private LayoutInflater mInflater;
    public GroupsListAdapter(Context context, List<GroupEntity> data)
    {
        mContext = context;
        mInflater=LayoutInflater.from(context);
        mData = data;
    }

    /**
     * Positions at or past the end are ignored instead of throwing.
     */
    public void remove(int position){
        if (position < mData.size()) {
            mData.remove(position);
            notifyDataSetChanged();
        }
    }
    /**
     * Matching uses equals, so an equal but distinct object is removed; nothing happens when no
     * entry matches.
     */
    public void remove(GroupEntity item){
        if (mData.contains(item)) {
            mData.remove(item);
            notifyDataSetChanged();
        }
    }
    /**
     * An equal entry is removed first and the item is then put in front, so it appears once, first.
     * For example, [A,B,C] with C gives [C,A,B].
     */
    public void addFirst(GroupEntity item){
        if (mData.contains(item)) {
            mData.remove(item);
        }
            mData.add(0, item);
        L.i("addFirst: " + item);
            notifyDataSetChanged();
    }
    /**
     * Each item goes to the end in iteration order, and any equal entry already in the list moves
     * there with it. For example, [A,B,C] with [A,D] gives [B,C,A,D]. A single notify covers the
     * whole batch.
     */
    public void addFirstList(LinkedList<GroupEntity> itemList){
        for (GroupEntity recentItem: itemList){
            if (mData.contains(recentItem)) {
                mData.remove(recentItem);
            }
            mData.add(recentItem);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // IDs are only positions, so an item's ID changes when entries before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        GroupEntity item = mData.get(position);
        // A new row is inflated on every call, and convertView is never reused.
        View view=mInflater.inflate(R.layout.groups_listview_item,null);
        TextView nickTV = (TextView) view.findViewById(R.id.tv_friend_nickname);
        TextView tv_friend_username = (TextView) view.findViewById(R.id.tv_friend_username);
        nickTV.setText(item.getGroupName());
        tv_friend_username.setText("(" + item.getGroupId() + ")");

        return view;

    }
}
