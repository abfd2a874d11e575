/*
 * Stores chat messages in an SQLite table opened by the constructor, one row per MessageItem plus
 * its conversation id fid. Reads filter by fid and by the signed-in user's id. Updates and deletes
 * find a row by five of its values, because the item carries no row id. Rows come back oldest
 * first, ordered by insertion (_id) rather than by date.
 */
package com.evnorex.smartbaby.im.dataAccess.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;

import java.util.LinkedList;

/**
 * One-to-one chat history. Every row belongs to a conversation fid (the friend's id; the group's id
 * in GroupMessageDB) of the user toID (the signed-in user), so one file serves every account.
 */
public class MessageDB {

	/**
	 * Set only by the constructors, which pass fixed names, because it is joined straight into
	 * SQL.
	 */
	private final String table;

	// getMsg(…, page) returns the newest (page + 1) * PAGE_SIZE rows
	private static final int PAGE_SIZE = 20;

	// a row is identified by its conversation, time, text, sender and direction
	private static final String WHERE_ITEM = "fid = ? AND date = ? AND message = ? AND fromID = ? AND isComMeg = ?";

	private SQLiteDatabase db;

	public MessageDB(Context context) {
		// Uses message.db with the table message.
		this(context, "message.db", "message");
	}

	protected MessageDB(Context context, String dbName, String table) {
		this.table = table;
		// Creates the file in the app's private database folder when it is missing.
		db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS makes reopening harmless, but an existing table keeps its old columns, so
		// adding a column needs a separate ALTER.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, fid TEXT, msgType TEXT, name TEXT,"
				+ " date INTEGER, message TEXT, headImg INTEGER, isComMeg INTEGER, isNew INTEGER,"
				+ " fromID TEXT, toID TEXT, state TEXT, timeLength TEXT, isReceivedPlaying TEXT,"
				+ " isPlay TEXT)");
	}

	/**
	 * Stores item in the conversation fid.
	 */
	public void saveMsg(String fid, MessageItem item) {
		ContentValues values = new ContentValues();
		// fid comes from the caller rather than the item, so one item can be filed under any
		// conversation.
		values.put("fid", fid);
		values.put("msgType", item.getMsgType());
		values.put("name", item.getName());
		values.put("date", item.getDate());
		values.put("message", item.getMessage());
		values.put("headImg", item.getHeadImg());
		// Stored as 1 or 0; readItem and itemArgs use the same encoding.
		values.put("isComMeg", item.isComMeg() ? 1 : 0);
		values.put("isNew", item.getIsNew());
		values.put("fromID", item.getFromID());
		values.put("toID", item.getToID());
		values.put("state", item.getState());
		values.put("timeLength", item.getTimeLength());
		values.put("isReceivedPlaying", item.getIsReceivedPlaying());
		values.put("isPlay", item.getIsPlay());
		db.insert(table, null, values);
	}

	/**
	 * The newest (page + 1) * 20 messages of the conversation, oldest first. Page 0 is the newest
	 * page; each higher page adds the 20 before it.
	 */
	public LinkedList<MessageItem> getMsg(String fid, String me, int page) {
		LinkedList<MessageItem> list = new LinkedList<MessageItem>();
		// Example: page 1 asks for the 40 rows with the highest _id. They arrive newest first and
		// addFirst reverses them, so the list ends with the newest message.
		Cursor c = db.query(table, null, "fid = ? AND toID = ?", new String[] { fid, me }, null, null,
				"_id DESC", String.valueOf((page + 1) * PAGE_SIZE));
		try {
			while (c.moveToNext()) {
				list.addFirst(readItem(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The messages of the conversation not yet marked read by clearNewCount, oldest first.
	 */
	public LinkedList<MessageItem> getNewMsg(String fid, String me) {
		LinkedList<MessageItem> list = new LinkedList<MessageItem>();
		// Only rows still flagged as new, in insertion order.
		Cursor c = db.query(table, null, "fid = ? AND toID = ? AND isNew = 1", new String[] { fid, me },
				null, null, "_id ASC");
		try {
			while (c.moveToNext()) {
				list.add(readItem(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Marks every message of the conversation as read.
	 */
	public void clearNewCount(String fid, String me) {
		ContentValues values = new ContentValues();
		values.put("isNew", 0);
		// Limited to toID me, so unread counts of other accounts in the same file stay.
		db.update(table, values, "fid = ? AND toID = ? AND isNew = 1", new String[] { fid, me });
	}

	/**
	 * Saves the play state of item (isReceivedPlaying, isPlay).
	 */
	public void updateState(String fid, MessageItem item) {
		ContentValues values = new ContentValues();
		values.put("isReceivedPlaying", item.getIsReceivedPlaying());
		values.put("isPlay", item.getIsPlay());
		// Every row that matches all five values is updated, so two identical messages in the same
		// millisecond would both change.
		db.update(table, values, WHERE_ITEM, itemArgs(fid, item));
	}

	public void deleteMsg(String fid, MessageItem item) {
		// Matches rows the same way as updateState.
		db.delete(table, WHERE_ITEM, itemArgs(fid, item));
	}

	/**
	 * Deletes the whole history of the conversation fid.
	 */
	public void deleteAllGroupMsg(String fid) {
		// Matches on fid alone, so it clears that conversation for every account stored in the
		// file.
		db.delete(table, "fid = ?", new String[] { fid });
	}

	private static String[] itemArgs(String fid, MessageItem item) {
		// The order must match the ? placeholders in WHERE_ITEM. The date goes in as text, and the
		// column's INTEGER affinity turns it back into a number for the comparison.
		return new String[] { fid, String.valueOf(item.getDate()), item.getMessage(), item.getFromID(),
				item.isComMeg() ? "1" : "0" };
	}

	private static MessageItem readItem(Cursor c) {
		// Columns are looked up by name, so their order in the table doesn't matter.
		return new MessageItem(c.getString(c.getColumnIndex("msgType")),
				c.getString(c.getColumnIndex("name")),
				c.getLong(c.getColumnIndex("date")),
				c.getString(c.getColumnIndex("message")),
				c.getInt(c.getColumnIndex("headImg")),
				c.getInt(c.getColumnIndex("isComMeg")) == 1,
				c.getInt(c.getColumnIndex("isNew")),
				c.getString(c.getColumnIndex("fromID")),
				c.getString(c.getColumnIndex("toID")),
				c.getString(c.getColumnIndex("state")),
				c.getString(c.getColumnIndex("timeLength")),
				c.getString(c.getColumnIndex("isReceivedPlaying")),
				c.getString(c.getColumnIndex("isPlay")));
	}
}
