/*
 * Shows the system-message tab's list, filled from DBUtil's result for type "1", and marks tapped
 * entries as read in memory and in the database. Unlike the alarm and reminder tabs, it also
 * reloads in onResume, so the list is refreshed each time the fragment returns to the foreground.
 * It is registered for new-message notifications only between onResume and onPause.
 */
package com.evnorex.smartbaby.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.presenter.listener.NewSysMsgListener;
import com.evnorex.smartbaby.model.bean.SysMsg;
import com.evnorex.smartbaby.model.database.DBUtil;
import com.evnorex.smartbaby.view.adapter.MsgListAdapter;

import java.sql.SQLException;
import java.util.List;

/**
 * 消息中心--系统消息
 *
 */
public class MessageSystem extends Fragment implements NewSysMsgListener {

    private MsgListAdapter mAdapter;
    private ListView listViewSystem;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View messageSystem = inflater.inflate(R.layout.message_system, container, false);
        listViewSystem = (ListView) messageSystem.findViewById(R.id.listViewSystem);
        // On first display initData runs here and again in onResume, so the query executes twice
        // before the list is first shown.
        initData();

        return messageSystem;
    }

    private void initData() {
        try {
            // A new list is loaded on each call, and the click listener closes over it so that
            // taps update the entries currently displayed.
            final List<SysMsg> sysMsgs = DBUtil.getSysMsgByType("1");

            mAdapter = new MsgListAdapter(getActivity(), sysMsgs);
            listViewSystem.setAdapter(mAdapter);
            listViewSystem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position indexes the same list the adapter shows. A DAO failure only
                    // produces a log entry, and the adapter is still notified so the row reflects
                    // the changed flag.
                    sysMsgs.get(i).setReaded("old");
                    try {
                        SmartBabyApplication.getInstance().getHelper().getSysMsgDataDao().update(sysMsgs.get(i));
                    } catch (Exception e) {
                        Log.e("update sysMsgs error","update sysMsgs error");
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });

        } catch (SQLException e) {
            // This tab logs a failed query, then keeps the previous adapter.
            Log.e("query_sysMsgs_error","query_sysMsgs_error");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading before registering means messages stored while the fragment was paused appear
        // when it resumes.
        initData();
        SmartBabyApplication.getInstance().getNewSysMsgRefresh().add(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SmartBabyApplication.getInstance().getNewSysMsgRefresh().remove(this);
    }

    @Override
    public void onNewSysMsg() {
        initData();
    }
}
