/*
 * Shows the signed-in user's contacts in three lists: confirmed friends, pending friend entries,
 * and groups. It also hosts a search overlay that looks users up by name on the IM server. On
 * every resume it registers itself for contact-update callbacks and asks the server for the friend
 * and group lists. It replaces the local ORMLite friend and group tables with that data, then
 * redraws all three lists from the database through onRefresh. Chat targets and the "in contacts"
 * flag are passed through the SmartBabyApplication singleton rather than intent extras, so the
 * chat screen depends on that shared state being set first.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.FoundFriend;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.model.parser.GroupUsersParser;
import com.evnorex.smartbaby.im.contact.presenter.adapter.FoundFriendsAdapter;
import com.evnorex.smartbaby.im.contact.presenter.adapter.FriendsListAdapter;
import com.evnorex.smartbaby.im.contact.presenter.adapter.GroupsListAdapter;
import com.evnorex.smartbaby.im.contact.presenter.adapter.NewFriendsAdapter;
import com.evnorex.smartbaby.im.contact.presenter.listener.NewContactListener;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.util.JsonContactUtil;
import com.evnorex.smartbaby.im.push.Notifier;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.ListViewUtil;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.util.Utilities;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人界面
 */
public class ActivityContacts extends Activity implements NewContactListener {
    private ListView lv_groups;
    private ListView lv_friends;
    private ListView lv_new_friends;

    private TextView tv_groups_title;
    private TextView tv_friends_title;
    private TextView tv_new_friends;
    /**
     * Shared by findContact and deleteFriend; each call replaces this field with a new dialog, and
     * each callback dismisses whatever the field holds when the response arrives.
     */
    private ProgressDialog progressDialog;
    private LinearLayout ll_search_top_go_back;
    private LinearLayout ll_place_order_search;
    private Button btn_search_top_search;
    private Button btn_top_search;
    /**
     * Result of the last user search; it is a field rather than a local because the result list's
     * click listener reads it at click time, and onKeyDown empties it on back.
     */
    private List<FoundFriend> ffList;
    private ListView lv_search_result;
    private FoundFriendsAdapter mFoundFriendAdapter;
    private EditText et_find_friend;
    private EditText et_find_friend_input_id;
    private InputMethodManager imm;
    //已添加好友列表
    private List<FriendEntity> addedFriendList = new ArrayList<FriendEntity>();
    //新朋友列表+ 系导消息
    private List<FriendEntity> newFreindList = new ArrayList<FriendEntity>();
    /**
     * GroupsListAdapter is the only adapter here that is not given this list.
     */
    private ArrayList<String> imageKeysList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // initUI must run before initEvent, because initEvent attaches listeners to views that
        // initUI looks up and would otherwise hit null fields.
        initUI();
        initEvent();
    }

    private void initUI() {
        lv_groups = (ListView) findViewById(R.id.lv_groups);
        lv_friends = (ListView) findViewById(R.id.lv_added_friends);
        lv_new_friends = (ListView) findViewById(R.id.lv_new_friends);
        tv_groups_title = (TextView) findViewById(R.id.tv_groups_title);
        tv_friends_title = (TextView) findViewById(R.id.tv_friends_title);
        tv_new_friends = (TextView) findViewById(R.id.tv_new_friends);

        // The two database loads run after the list and title views above are found, because both
        // loads set those views' visibility; the search views looked up below are not touched by
        // them.
        try {
            loadDBContacts();
            loadDBGroups();
        } catch (Exception e) {
            // Any failure in either load, including unchecked ones, is only logged, so the screen
            // still opens with whatever lists were already filled.
            Log.e("error_error", "error_query_friend_data");
        }

        btn_top_search = (Button) findViewById(R.id.btn_top_search);
        btn_search_top_search = (Button) findViewById(R.id.btn_search_top_search);
        et_find_friend = (EditText) findViewById(R.id.et_find_friend);
        et_find_friend_input_id = (EditText) findViewById(R.id.et_find_friend_input_id);
        lv_search_result = (ListView) findViewById(R.id.lv_search_result);

        ll_search_top_go_back = (LinearLayout) findViewById(R.id.ll_search_top_go_back);
        ll_place_order_search = (LinearLayout) findViewById(R.id.ll_place_order_search);
    }

    /**
     * Wires the navigation bar's left button to close the screen and routes every search entry
     * point (top button, tap or focus on the placeholder field) to enterSearchLayout. Keyboard
     * search action and the search button both send the same finduser query.
     */
    private void initEvent() {
        NavigateView navigateView = (NavigateView) this.findViewById(R.id.contact_activity_title);
        navigateView.setRightVisibile(false);
        navigateView.setNavigateListener(new NavigateView.NavigateListener() {
            @Override
            public void onRightClick(View v) {

            }

            @Override
            public void onLeftClick(View v) {
                ActivityContacts.this.finish();
            }
        });

        et_find_friend_input_id.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; any other editor action returns
                // false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String keys = et_find_friend_input_id.getText().toString();
                    if (!StringUtils.isEmpty(keys)) {
                        // The typed name is URL-encoded so characters such as '&' or '=' cannot
                        // break the form body, and the request asks for page 0 with pagecount 10;
                        // an empty field sends nothing.
                        String body = "action=finduser&username=" + Utilities.urlEncode(keys) + "&pageindex=0&pagecount=10";
                        findContact(body);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        btn_search_top_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keys = et_find_friend_input_id.getText().toString();
                if (!StringUtils.isEmpty(keys)) {
                    String body = "action=finduser&username=" + Utilities.urlEncode(keys) + "&pageindex=0&pagecount=10";
                    findContact(body);
                }

            }
        });

        ll_search_top_go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchLayout();
            }
        });

        ll_place_order_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchLayout();
            }
        });

        btn_top_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSearchLayout();
            }

        });

        et_find_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSearchLayout();
            }
        });

        // Gaining focus also opens the overlay, which is why hideSearchLayout clears this field's
        // focus.
        et_find_friend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    enterSearchLayout();
                }
            }
        });

    }

    /**
     * Reads every friend row and splits it by status string. "2" goes to the added-friends list,
     * "0" or "3" to the new-friends list, and any other status is shown in neither. Both lists are
     * cleared first, so calling this again does not duplicate entries. For example, rows with
     * statuses 2, 0, 5 give one added friend and one new friend.
     */
    private void loadDBContacts() {
        try {
            Dao<FriendEntity, String> friendDao = SmartBabyApplication.getInstance().getHelper().getFriendDataDao();
            final List<FriendEntity> feList = friendDao.queryForAll();
            addedFriendList.clear();
            newFreindList.clear();
            for (FriendEntity fe : feList) {
                // The comparison calls equals on the stored status, so a row whose status is null
                // throws here instead of being skipped.
                if (fe.getStatus().equals("2")) {
                    addedFriendList.add(fe);
                } else if (fe.getStatus().equals("0") || fe.getStatus().equals("3")) {
                    newFreindList.add(fe);
                }
            }
            // An empty list hides both its title and its ListView, so no empty section header is
            // left on screen.
            if (addedFriendList.size() > 0) {
                tv_friends_title.setVisibility(View.VISIBLE);
                lv_friends.setVisibility(View.VISIBLE);
                FriendsListAdapter mAdapter = new FriendsListAdapter(this, imageKeysList, addedFriendList);
                lv_friends.setAdapter(mAdapter);
                ListViewUtil.setListViewHeightBasedOnChildren(lv_friends);
                lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // 如果点击的是自己
                        if (SmartBabyApplication.getInstance().getMeFE().getFriendid().equals(addedFriendList.get(position).getFriendid())) {
                            Toast.makeText(ActivityContacts.this, R.string.can_not_chat_to_self, Toast.LENGTH_LONG).show();
                        } else {
                            // The group-chat flag is cleared before the friend is stored, so
                            // ChatActivity, which gets no extras, sees a one-to-one chat with this
                            // friend.
                            SmartBabyApplication.getInstance().setGroupChating(false);
                            SmartBabyApplication.getInstance().setCurrentClickFE(addedFriendList.get(position));
                            startActivity(new Intent(ActivityContacts.this, ChatActivity.class));
                        }


                    }
                });
            } else {
                tv_friends_title.setVisibility(View.GONE);
                lv_friends.setVisibility(View.GONE);
            }
            if (newFreindList.size() > 0) {
                tv_new_friends.setVisibility(View.VISIBLE);
                lv_new_friends.setVisibility(View.VISIBLE);
                NewFriendsAdapter mAdapter = new NewFriendsAdapter(this, imageKeysList, newFreindList);
                lv_new_friends.setAdapter(mAdapter);
                ListViewUtil.setListViewHeightBasedOnChildren(lv_new_friends);
            } else {
                tv_new_friends.setVisibility(View.GONE);
                lv_new_friends.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            Log.e("error_error", "error_query_friend_data");
        }
    }


    /**
     * Shows every stored group, or hides the group title and list when the table is empty.
     */
    private void loadDBGroups() {
        try {
            Dao<GroupEntity, String> groupDao = SmartBabyApplication.getInstance().getHelper().getGroupDataDao();
            // The final local list is captured by the click listener, so a click uses the rows
            // from this load even after a later reload builds a new adapter.
            final List<GroupEntity> geList = groupDao.queryForAll();
            if (geList.size() > 0) {
                tv_groups_title.setVisibility(View.VISIBLE);
                lv_groups.setVisibility(View.VISIBLE);
                GroupsListAdapter mAdapter = new GroupsListAdapter(this, geList);
                lv_groups.setAdapter(mAdapter);
                ListViewUtil.setListViewHeightBasedOnChildren(lv_groups);
                lv_groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Sets the group-chat flag and the clicked group on the application before
                        // launching ChatActivity, mirroring the friend-click path with the flag
                        // set to true.
                        SmartBabyApplication.getInstance().setGroupChating(true);
                        SmartBabyApplication.getInstance().setCurrentClickGE(geList.get(i));
                        startActivity(new Intent(ActivityContacts.this, ChatActivity.class));
                    }
                });
            } else {
                tv_groups_title.setVisibility(View.GONE);
                lv_groups.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            Log.e("error_error", "error_query_friend_data");
        }
    }

    /**
     * The input field is cleared and previous results hidden on each entry, so reopening the
     * overlay always starts from a blank search.
     */
    private void enterSearchLayout() {
        ll_place_order_search.setVisibility(View.VISIBLE);
        et_find_friend_input_id.setText("");
        et_find_friend_input_id.requestFocus();
        lv_search_result.setVisibility(View.GONE);
        // toggleSoftInput flips the keyboard's state rather than forcing it open.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Focus is cleared on both text fields; without clearing et_find_friend, it could regain focus
     * and its focus listener would reopen the overlay at once.
     */
    private void hideSearchLayout() {
        ll_place_order_search.setVisibility(View.GONE);
        et_find_friend_input_id.clearFocus();
        et_find_friend.clearFocus();
        imm.hideSoftInputFromWindow(et_find_friend_input_id.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //关闭搜索框
            if (ll_place_order_search.getVisibility() == View.VISIBLE) {
                hideSearchLayout();
                // super is skipped here, so this back press closes only the search overlay and
                // leaves the activity open.
                return false;
            } else {
                if (ffList != null) {
                    // Leaving with the overlay closed drops the last search results before the
                    // default back handling runs.
                    ffList.clear();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 删除好友请求
     *
     * @param body
     */
    private void deleteFriend(String body, final String friendid) {
        // The dialog is cancelable (last argument true), so the user can dismiss it while the
        // request is still pending.
        progressDialog = ProgressDialog.show(this, "", "正在删除......", true, true);
        CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
            @Override
            public void onSuceess(String response) {
                progressDialog.dismiss();
                // The success toast is shown before the local rows are removed, so a database
                // failure below is only logged and the user still sees success.
                Toast.makeText(ActivityContacts.this, R.string.sended_del_friend, Toast.LENGTH_SHORT).show();
                try {
                    // Removes the friend row by this id and the recent-chat records for the pair
                    // formed by this friend and the current user.
                    SmartBabyApplication.getInstance().getHelper().getFriendDataDao().deleteById(friendid);
                    SmartBabyApplication.getInstance().getRecentDB().delRecent(friendid, SmartBabyApplication.getInstance().getMeFE().getFriendid());
                } catch (SQLException e) {
                    Log.e("deleteFriendDB", "deleteFriend_error");
                }
            }

            @Override
            public void onError(String err) {
                progressDialog.dismiss();
                Toast.makeText(ActivityContacts.this, R.string.fail_del_friend, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * web服务器请求
     *
     * @param body 请求字符串
     */
    private void findContact(String body) {
        // The caller builds the whole form body; this method only sends it and fills or hides the
        // results list.
        progressDialog = ProgressDialog.show(this, "", "获取好友列表......", true, true);
        CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
            @Override
            public void onSuceess(String response) {
                progressDialog.dismiss();
                // A null result and an empty array are handled alike below: the list is hidden and
                // the "no matching friend" toast is shown.
                ffList = JsonUtils.fromJsonArray(response, new TypeToken<List<FoundFriend>>() {
                });
                if (ffList != null) {
                    if (ffList.size() > 0) {
                        mFoundFriendAdapter = new FoundFriendsAdapter(ActivityContacts.this, imageKeysList, ffList);
                        lv_search_result.setAdapter(mFoundFriendAdapter);
                        mFoundFriendAdapter.notifyDataSetChanged();
                        lv_search_result.setVisibility(View.VISIBLE);
                        lv_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(final AdapterView<?> adapterView, View view, final int i, long l) {
                                // Reads the ffList field at click time, so the index refers to the
                                // results of the latest successful search.
                                SearchFriendActivity.openFoundFriend(ActivityContacts.this, ffList.get(i));
                            }
                        });
                    } else {
                        lv_search_result.setVisibility(View.GONE);
                        Toast.makeText(ActivityContacts.this, "未找到满足条件的好友", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    lv_search_result.setVisibility(View.GONE);
                    Toast.makeText(ActivityContacts.this, "未找到满足条件的好友", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String err) {
                progressDialog.dismiss();
                // A failed request shows the same "no matching friend" toast as an empty result,
                // so the user cannot tell a network error from no match.
                Toast.makeText(ActivityContacts.this, "未找到满足条件的好友", Toast.LENGTH_SHORT).show();
                Log.e("获取好友列表失败!", "获取好友列表失败!");
                lv_search_result.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key list is emptied on every resume; the adapters keep filling this same list, which
        // onPause hands to clearCacheImage.
        imageKeysList.clear();
        Notifier.cancelAddFriendNotify();  //取消添加好友通知
        // Marks the contacts screen as active on the application; onPause clears the flag, so it
        // is true only while this screen is in the foreground.
        SmartBabyApplication.getInstance().setInContacting(true);
        // 注册联系人更新的监听器
        SmartBabyApplication.getInstance().getNewContactRefresh().add(this);
        // Refreshes from the network on every resume, not only on update callbacks, so the lists
        // catch up after returning from chat or search.
        onNewContact();
    }

    @Override
    public void onPause() {
        super.onPause();
        SmartBabyApplication.getInstance().setInContacting(false);
        // 移出联系人更新的监听器
        SmartBabyApplication.getInstance().getNewContactRefresh().remove(this);
        // Releases cached images for every key the adapters recorded since the last resume.
        ImUtils.clearCacheImage(imageKeysList);
    }

    /**
     * Redraws both sections from the local database only; each network loader calls it after
     * writing its table, so one onNewContact leads to two redraws.
     */
    public void onRefresh() {
        loadDBContacts();  //加载联系人信息
        loadDBGroups();  //加载群组信息
    }

    @Override
    public void onNewContact() {
        try {
            loadNetContact();  //加载联系人信息
            loadNetGroup();  //加载群组信息
        } catch (Exception e) {
            // This catches only failures while sending; errors inside the asynchronous callbacks
            // are not caught here.
            Toast.makeText(this, "error load friend", Toast.LENGTH_LONG).show();
        }
    }

    private void loadNetContact() {
        // The remembered username is sent as the userid parameter without URL encoding.
        String userid = PreferenceUtils.getRememberUsername(this);
        String bady = "action=im_ims_friend&userid=" + userid;
        CommandHttpRequest.sendIMPostRequest(bady, new OnIMResponseListener() {
            @Override
            public void onSuceess(String response) {

                List<FriendEntity> feList = JsonUtils.fromJsonArray(response, new TypeToken<List<FriendEntity>>() {
                });
                // An unreadable list keeps the local table and what the screen shows.
                if (feList == null) {
                    return;
                }
                //删除本地数据库
                try {
                    Dao<FriendEntity, String> friendDao = SmartBabyApplication.getInstance().getHelper().getFriendDataDao();
                    List<FriendEntity> friendList = friendDao.queryForAll();
                    // Wipes the whole friend table before inserting the server's list, so friends
                    // missing from the response disappear locally. A failed wipe is only logged
                    // and the inserts still run.
                    friendDao.delete(friendList);
                } catch (Exception e) {
                    Log.e("drop_friend", "drop_friend_table_error");
                }

                for (int i = 0; i < feList.size(); i++) {
                    try {
                        Dao<FriendEntity, String> friendDao = SmartBabyApplication.getInstance().getHelper().getFriendDataDao();
                        // 用户已存在,更新用户状态信息
                        if (friendDao.idExists(feList.get(i).getId())) {
                            FriendEntity dbFriend = friendDao.queryForId(feList.get(i).getId());
                            if (!dbFriend.getStatus().equals(feList.get(i).getStatus())) {
                                friendDao.update(feList.get(i));
                            }
                        }
                        // 用户不存在,创建用户
                        else {
                            friendDao.create(feList.get(i));
                        }
                    } catch (SQLException e) {
                        // A failed row shows a toast and the loop goes on to the next friend, so
                        // one bad row does not stop the others.
                        Toast.makeText(ActivityContacts.this, "error_add_friend_data", Toast.LENGTH_LONG).show();
                    }
                }
                // Redraws from the table just written, not from feList, so the screen shows
                // exactly what was stored.
                onRefresh();
            }

            @Override
            public void onError(String err) {
                Log.e("获取好友列表失败!", "获取好友列表失败!");
            }
        });
    }

    private void loadNetGroup() {
        String userid = PreferenceUtils.getRememberUsername(this);
        String body = "action=getgroup&userid=" + userid;
        CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
            @Override
            public void onSuceess(String response) {
                List<GroupEntity> geList = JsonUtils.fromJsonArray(response, new TypeToken<List<GroupEntity>>() {
                });
                // An unreadable response returns early, leaving the group table and the screen
                // untouched.
                if (geList == null) {
                    return;
                }
                //删除本地数据库
                try {
                    Dao<GroupEntity, String> groupDao = SmartBabyApplication.getInstance().getHelper().getGroupDataDao();
                    List<GroupEntity> groupList = groupDao.queryForAll();
                    // Clears the group table so groups the user has left are removed locally; a
                    // failed clear is logged and the inserts proceed.
                    groupDao.delete(groupList);
                } catch (Exception e) {
                    Log.e("drop_group", "drop_group_table_error");
                }

                for (int i = 0; i < geList.size(); i++) {
                    try {
                        Dao<GroupEntity, String> groupDao = SmartBabyApplication.getInstance().getHelper().getGroupDataDao();
                        // Existing groups are never updated, only skipped; this matters only when
                        // the clear above failed or the response repeats a group id.
                        if (!groupDao.idExists(geList.get(i).getGroupId())) {
                            groupDao.create(geList.get(i));
                        }

                        // Fetches members for every group in the response, whether or not it was
                        // just inserted. If the create above throws, this group's member fetch is
                        // skipped.
                        cacheGroupMember(geList.get(i).getGroupId());
                    } catch (SQLException e) {
                        Toast.makeText(ActivityContacts.this, "error_add_group_data", Toast.LENGTH_LONG).show();
                    }
                }
                onRefresh();
            }

            @Override
            public void onError(String err) {
                Log.e("获取群组列表失败!", "获取好友列表失败!");
            }
        });
    }

    /**
     * 缓存群组用户联系人信息
     */
    private void cacheGroupMember(final String groupID) {
        // One request is sent per group, so a user in N groups triggers N member requests after
        // each group refresh.
        String body = "action=getgroupmember&groupid=" + groupID;
        CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
            @Override
            public void onSuceess(String response) {
                List<GroupUsersParser> gupList = JsonContactUtil.parserGroupUsersParser(response);
                ArrayList<UserInfoEntity> uieList = new ArrayList<UserInfoEntity>();
                for (GroupUsersParser gup : gupList) {
                    // Each member's user info arrives as its own JSON string and is parsed
                    // separately; a group with three members yields a list of three entries.
                    UserInfoEntity uie = JsonUtils.fromJson(gup.getUserInfo(), UserInfoEntity.class);
                    uieList.add(uie);
                }

                // The group's cached member list is swapped for the new one only once the whole
                // response is parsed; a failed request leaves the old entry in place.
                SmartBabyApplication.getInstance().getCacheGroupMember().remove(groupID);
                SmartBabyApplication.getInstance().getCacheGroupMember().put(groupID, uieList);
            }

            @Override
            public void onError(String err) {
                Log.e("获取群用户列表失败!", "获取好友列表失败!");
            }
        });
    }
}
