/*
 * Turns a JSON array string into a list of GroupUsersParser objects, copying each element's
 * groupId, memberType and userInfo as strings. Null or empty input gives an empty list, and null
 * is never returned.
 */
package com.evnorex.smartbaby.im.contact.util;

import android.util.Log;

import com.evnorex.smartbaby.im.contact.model.parser.GroupUsersParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonContactUtil {


    public static ArrayList<GroupUsersParser> parserGroupUsersParser(String json) {
        ArrayList<GroupUsersParser> GroupUsersList = new ArrayList<GroupUsersParser>();

        if (json != null && !"".equals(json)) {
            JSONArray jsonArray = null;
            try {
                // If parsing fails, jsonArray stays null; the loop then throws a
                // NullPointerException, which the second handler catches, so an empty list is
                // returned.
                jsonArray = new JSONArray(json);
            } catch (JSONException e) {
                Log.e("ParserGroupUsersJson_error1", e.getMessage());
            }
            try {
                // getString throws on a missing key, which ends the loop but keeps the elements
                // already added; a bad third element leaves two entries.
                for (int i = 0; i < jsonArray.length(); i++) {
                    GroupUsersParser groupUser = new GroupUsersParser();
                    groupUser.setGroupId(jsonArray.getJSONObject(i).getString("groupId"));
                    groupUser.setMemberType(jsonArray.getJSONObject(i).getString("memberType"));
                    groupUser.setUserInfo(jsonArray.getJSONObject(i).getString("userInfo"));
                    GroupUsersList.add(groupUser);
                }
            } catch (Exception e) {
                Log.e("ParserUsersJson_error2", e.getMessage());
            }
        }
        return GroupUsersList;
    }

}
