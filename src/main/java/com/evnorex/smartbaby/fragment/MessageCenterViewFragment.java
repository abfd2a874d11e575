/*
 * Hosts the message center as three tabs, system messages, alarms and reminders, and each tab
 * shows its own list fragment inside R.id.realtabcontent. onCreateView sets up the tab host with
 * the child fragment manager, adds one tab per fragment class with an inflated indicator, and
 * attaches a tab-change listener. onDestroyView drops the host reference.
 */
package com.evnorex.smartbaby.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.util.StringUtils;

/**
 * 消息中心
 *
 */
public class MessageCenterViewFragment extends Fragment {

    private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.message_home, null);

        /**
         * tab内容，栏目内容区
         */
        mTabHost = (FragmentTabHost) mView.findViewById(android.R.id.tabhost);
        // setup supplies the context, fragment manager and container that addTab relies on, so it
        // has to run before any tab is added. Using the child manager nests the tab fragments in
        // this fragment's lifecycle.
        mTabHost.setup(getActivity(), getChildFragmentManager(),
                R.id.realtabcontent);

        // The tag string doubles as the id that onTabChanged receives, and each tab fragment gets
        // a new empty Bundle as its arguments.
        mTabHost.addTab(mTabHost.newTabSpec("systemMessage").setIndicator(
               getTabIndicatorView(R.string.systemMessage, 0)), MessageSystem.class,
                new Bundle());
        mTabHost.addTab(mTabHost.newTabSpec("alarm").setIndicator(
               getTabIndicatorView(R.string.alarm, 0)), MessageAlarm.class,
                new Bundle());
        mTabHost.addTab(mTabHost.newTabSpec("remind").setIndicator(
               getTabIndicatorView(R.string.remind, 0)), MessageRemind.class,
                new Bundle());

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // This lookup goes through the activity's fragment manager, while the tabs were
                // added through the child manager passed to setup.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.findFragmentByTag(tabId) != null) {
                    if(StringUtils.isSameIgnoreCase("systemMessage", tabId))
                    {
                    }
                }

            }
        });

        return mView;
    }
    /**
     * Tab选项卡构造器View
     *
     */
    private View getTabIndicatorView(int text,int Ico) {
        // Builds one indicator from tab_indicator_holo, taking a string resource for the title and
        // a drawable resource for the icon. Every call here passes 0 for the icon, which leaves
        // the ImageView with no image.
        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.tab_indicator_holo, null);
        ImageView imageView = (ImageView) v
                .findViewById(R.id.tab_indicator_image);
        imageView.setImageResource(Ico);
        TextView title = (TextView) v.findViewById(R.id.tab_indicator_title);
        title.setText(text);
        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference lets the destroyed view hierarchy be collected while the fragment
        // instance itself may live on.
        mTabHost = null;
    }

}
