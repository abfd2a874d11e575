/*
 * Keeps one summary row per conversation in a private SQLite database that the constructor opens
 * and gives its table, so every later call assumes the table exists. saveRecent merges an incoming
 * item into that row, getRecentList reads a user's rows back in the order they are written, and
 * delRecent drops one row. The composite primary key on id and meId allows at most one row per
 * pair, which is what lets saveRecent treat a found row as an update.
 */
package com.evnorex.smartbaby.im.dataAccess.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evnorex.smartbaby.im.dataAccess.bean.RecentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The latest message of each conversation, one row per conversation id and user meId.
 */
public class RecentDB {

	private static final String DB_NAME = "recent.db";

	private static final String TABLE = "recent";

	private SQLiteDatabase db;

	public RecentDB(Context context) {
		db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (id TEXT, meId TEXT, headIcon INTEGER, name TEXT, msg TEXT, newNum INTEGER,"
				+ " time INTEGER, isGroup INTEGER, PRIMARY KEY (id, meId))");
	}

	/**
	 * Inserts the conversation, or replaces its latest message when it is already there; newNum
	 * is added to the count already stored.
	 */
	public void saveRecent(RecentItem item) {
		String[] args = new String[] { item.getId(), item.getMeId() };
		ContentValues values = new ContentValues();
		values.put("headIcon", item.getHeadIcon());
		values.put("name", item.getName());
		values.put("msg", item.getMsg());
		values.put("time", item.getTime());
		values.put("isGroup", item.getIsGroup());
		// Only the stored unread count is read, and it is added to the new one: a stored 2 plus an
		// item with newNum 3 leaves 5.
		Cursor c = db.query(TABLE, new String[] { "newNum" }, "id = ? AND meId = ?", args, null, null, null);
		try {
			if (c.moveToFirst()) {
				values.put("newNum", c.getInt(0) + item.getNewNum());
				db.update(TABLE, values, "id = ? AND meId = ?", args);
			} else {
				// id and meId are put only on insert; on update the where clause already pins
				// them.
				values.put("id", item.getId());
				values.put("meId", item.getMeId());
				values.put("newNum", item.getNewNum());
				db.insert(TABLE, null, values);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * The conversations of the user meId, the newest first.
	 */
	public List<RecentItem> getRecentList(String meId) {
		List<RecentItem> list = new ArrayList<RecentItem>();
		Cursor c = db.rawQuery("SELECT id, meId, headIcon, name, msg, newNum, time, isGroup FROM " + TABLE
				+ " WHERE meId = ? ORDER BY time DESC", new String[] { meId });
		try {
			while (c.moveToNext()) {
				// Column indexes 0 to 7 follow the SELECT list, which must stay in the order of
				// RecentItem's constructor arguments.
				list.add(new RecentItem(c.getString(0), c.getString(1), c.getInt(2), c.getString(3),
						c.getString(4), c.getInt(5), c.getLong(6), c.getInt(7)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void delRecent(String id, String meId) {
		db.delete(TABLE, "id = ? AND meId = ?", new String[] { id, meId });
	}
}
