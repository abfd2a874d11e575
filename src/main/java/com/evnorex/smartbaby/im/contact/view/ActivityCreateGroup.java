/*
 * Lets the user pick accepted friends from the local database and create a named group on the
 * server, with themselves as manager. Friends load once in initUI, taps toggle entries in
 * selectedFriends, and the navigation bar's right button sends the create command. On a success
 * code it fetches the group list again, replaces the local group table with it, requests each
 * group's members into the application-wide member cache and closes. imageKeysList is shared with
 * the list adapter; it is emptied on resume and used to clear cached images on pause.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.model.parser.GroupUsersParser;
import com.evnorex.smartbaby.im.contact.presenter.adapter.CreateGroupAdapter;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.util.InputTools;
import com.evnorex.smartbaby.im.contact.util.JsonContactUtil;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCreateGroup extends Activity {

    private EditText et_group_name;
    private ListView lv_create_group;
    /**
     * Friends shown in the list, in row order; onItemClick indexes it by row position.
     */
    private List<FriendEntity> addedFriendList = new ArrayList<>();
    /**
     * Friends ticked so far, in tap order; createGroup turns them into the users array.
     */
    private List<FriendEntity> selectedFriends = new ArrayList<>();
    private InputMethodManager imm;
    /**
     * The same list object is handed to the adapter, so clearing it in place keeps the adapter's
     * reference pointing at the live list.
     */
    private ArrayList<String> imageKeysList = new ArrayList<>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_group_activity);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initUI();
        initEvent();
    }

    private void initUI() {
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        lv_create_group = (ListView) findViewById(R.id.lv_create_group);
        try {
            loadDBContacts();
        } catch (Exception e) {
            Log.e("error_error", "error_query_friend_data");
        }
    }

    private void initEvent() {
        NavigateView navigateView =
                (NavigateView) findViewById(R.id.create_group_title);
        navigateView.setRightVisibile(true);
        navigateView.setRightText("创建");
        navigateView.setNavigateListener(new NavigateView.NavigateListener() {

            @Override
            public void onRightClick(View view) {
                createGroup();
            }

            @Override
            public void onLeftClick(View view) {
                // peekDecorView returns null when the window has no decor yet, and then there is
                // no keyboard to hide.
                View v = getWindow().peekDecorView();
                if (null != v) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageKeysList.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the images whose keys were recorded since the last onResume emptied the list.
        ImUtils.clearCacheImage(imageKeysList);
    }

    private void loadDBContacts() {
        try {
            Dao<FriendEntity, String> friendDao = SmartBabyApplication.getInstance().getHelper().getFriendDataDao();
            List<FriendEntity> feList = friendDao.queryForAll();
            // An empty table leaves the list without an adapter.
            if (feList.size() > 0) {
                for (FriendEntity fe : feList) {
                    // Keeps only entries with status "2" and skips user ID "10000"; a null status
                    // or user ID throws here, and initUI's generic catch handles it.
                    if (fe.getStatus().equals("2") && !fe.getUserid().equals("10000")) {
                        addedFriendList.add(fe);

                    }

                }

                // If no friend passes the filter, neither an adapter nor a click listener is set.
                if (addedFriendList.size() > 0) {
                    CreateGroupAdapter mAdapter = new CreateGroupAdapter(ActivityCreateGroup.this, imageKeysList, addedFriendList);
                    lv_create_group.setAdapter(mAdapter);

                    lv_create_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            CheckBox cb_create_group = (CheckBox) view.findViewById(R.id.cb_create_group);
                            // Toggle: contains and remove depend on FriendEntity equality, and the
                            // tapped row's checkbox is set to match.
                            if (selectedFriends.contains(addedFriendList.get(position))) {
                                selectedFriends.remove(addedFriendList.get(position));
                                cb_create_group.setChecked(false);
                            } else {
                                selectedFriends.add(addedFriendList.get(position));
                                cb_create_group.setChecked(true);
                            }

                        }
                    });
                }


            }

        } catch (SQLException e1) {
            Log.e("error_error", "error_query_friend_data");
        }
    }

    private void createGroup() {

        // Placeholder name used when the text field is empty.
        String group_name = "未命名";
        if (!StringUtils.isEmpty(et_group_name.getText().toString())) {
            group_name = et_group_name.getText().toString();
        }
        if (selectedFriends.size() > 0) {

            String member_string = "";
            for (FriendEntity fe : selectedFriends) {
                // Each friend ID is appended with a leading comma.
                member_string += ",\"" + fe.getFriendid() + "\"";
            }

            if (selectedFriends.size() > 0) {

                // Drops the leading comma: IDs a and b build ,"a","b", which becomes "a","b" for
                // the JSON array.
                member_string = member_string.substring(1);

            }

            // quote adds the surrounding quotes and escapes characters such as quotes and
            // backslashes, so any typed name stays valid inside the JSON text.
            String s = JSONObject.quote(group_name);
            String friendid = SmartBabyApplication.getInstance().getMeFE().getFriendid();
            Map<String, String> params = new HashMap<String, String>();
            // The command is JSON text built by hand and sent as the single form field data, for
            // example {"cmd": "ngroup_create","data": {"name": "X","manager": "M","users":
            // ["a"]}}.
            params.put("data", "{\"cmd\": \"ngroup_create\",\"data\": {\"name\": " + s + ",\"manager\": \"" + friendid + "\",\"users\": [" + member_string + "]}}");
            CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop", params, new OnCommandResponseListener() {
                @Override
                public void onSuceess(JSONObject response) {
                    try {
                        // Only code "0" counts as success; a missing code or msg field throws
                        // JSONException, which is only printed.
                        if (response.getString("code").equals("0")) {
                            Toast.makeText(ActivityCreateGroup.this, "创建成功", Toast.LENGTH_SHORT).show();
                            InputTools.HideKeyboard(et_group_name);
                            loadNetGroup();
                        } else {
                            Alert.show(ActivityCreateGroup.this, "创建失败", response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String err) {
                    // Failure of the request itself shows the alert with an empty message.
                    Alert.show(ActivityCreateGroup.this, "创建失败", "");
                }
            });
        } else {

            // With nothing ticked, no request is sent.
            Toast.makeText(this, "未选中任何群成员", Toast.LENGTH_SHORT).show();
        }


    }

    private void loadNetGroup() {

        // The group list is fetched for the remembered login name, not for the own friend ID used
        // as manager.
        String userid = PreferenceUtils.getRememberUsername(this);
        String body = "action=getgroup&userid=" + userid;
        CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
            @Override
            public void onSuceess(String response) {

                List<GroupEntity> geList = JsonUtils.fromJsonArray(response, new TypeToken<List<GroupEntity>>() {
                });
                // An unreadable list keeps the local group table.
                if (geList == null) {
                    return;
                }

                try {
                    Dao<GroupEntity, String> groupDao = SmartBabyApplication.getInstance().getHelper().getGroupDataDao();
                    List<GroupEntity> groupList = groupDao.queryForAll();
                    // The whole table is deleted before the groups are added back, so the server
                    // list fully replaces the local groups; a failure here is only logged, and the
                    // inserts still run.
                    groupDao.delete(groupList);
                } catch (Exception e) {
                    Log.e("drop_group","drop_group_table_error");
                }

                for (int i = 0; i < geList.size(); i++) {
                    try {
                        Dao<GroupEntity, String> groupDao = SmartBabyApplication.getInstance().getHelper().getGroupDataDao();
                        // idExists skips a group ID that repeats within the response instead of
                        // failing on a duplicate key.
                        if (!groupDao.idExists(geList.get(i).getGroupId())) {
                            groupDao.create(geList.get(i));
                        }
                        // The member fetch runs even when the group was already present; a
                        // SQLException from the DAO skips it for that group only.
                        cacheGroupMember(geList.get(i).getGroupId());
                    } catch (SQLException e) {
                        Toast.makeText(ActivityCreateGroup.this, "error_add_group_data", Toast.LENGTH_LONG).show();
                    }
                }

                // Closes without waiting for the member requests; their callbacks write only to
                // the application cache.
                finish();
            }

            @Override
            public void onError(String err) {
                Log.e("获取群组列表失败!", "获取好友列表失败!");
            }
        });
    }

    /**
     * Fetches one group's members and stores them in the application-wide map keyed by group ID,
     * replacing any earlier list.
     */
    private void cacheGroupMember(final String groupID) {
        String body = "action=getgroupmember&groupid=" + groupID;
        CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
            @Override
            public void onSuceess(String response) {
                List<GroupUsersParser> gupList = JsonContactUtil.parserGroupUsersParser(response);
                ArrayList<UserInfoEntity> uieList = new ArrayList<UserInfoEntity>();
                for (GroupUsersParser gup : gupList) {
                    // Each member's userInfo is a nested JSON string, parsed on its own into a
                    // UserInfoEntity.
                    UserInfoEntity uie = JsonUtils.fromJson(gup.getUserInfo(), UserInfoEntity.class);
                    uieList.add(uie);
                }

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
