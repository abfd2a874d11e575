/*
 * Reuses all of MessageDB's queries on the table group_message in group_message.db, so group
 * history never mixes with one-to-one history.
 */
package com.evnorex.smartbaby.im.dataAccess.db;

import android.content.Context;

import com.evnorex.smartbaby.im.dataAccess.bean.GroupMessageItem;

/**
 * Group chat history: MessageDB's store in a file of its own, each row keyed by its group id.
 */
public class GroupMessageDB extends MessageDB {

	public GroupMessageDB(Context context) {
		super(context, "group_message.db", "group_message");
	}

	/**
	 * Stores item in the group gid.
	 */
	public void saveGroupMsg(String gid, GroupMessageItem item) {
		// gid becomes the row's fid; the item's groupId field is not stored, because saveMsg
		// writes only MessageItem columns.
		saveMsg(gid, item);
	}
}
