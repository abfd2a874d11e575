/*
 * Holds one line of the recent-conversations list; it is set once through the constructor and read
 * through getters.
 */
package com.evnorex.smartbaby.im.dataAccess.bean;

/**
 * The latest message of one conversation of the signed-in user (meId): a friend, or a group when
 * isGroup is 1. newNum counts the messages not yet read.
 */
public class RecentItem {

	/**
	 * Id of the friend, or of the group when isGroup is 1.
	 */
	private String id;

	private String meId;

	private int headIcon;

	private String name;

	private String msg;

	/**
	 * 0 when every message has been read.
	 */
	private int newNum;

	private long time;

	/**
	 * An int flag rather than a boolean: 1 for a group, anything else for a friend.
	 */
	private int isGroup;

	public RecentItem() {
	}

	public RecentItem(String id, String meId, int headIcon, String name, String msg, int newNum,
			long time, int isGroup) {
		this.id = id;
		this.meId = meId;
		this.headIcon = headIcon;
		this.name = name;
		this.msg = msg;
		this.newNum = newNum;
		this.time = time;
		this.isGroup = isGroup;
	}

	public String getId() {
		return id;
	}

	public String getMeId() {
		return meId;
	}

	public int getHeadIcon() {
		return headIcon;
	}

	public String getName() {
		return name;
	}

	public String getMsg() {
		return msg;
	}

	public int getNewNum() {
		return newNum;
	}

	public long getTime() {
		return time;
	}

	public int getIsGroup() {
		return isGroup;
	}
}
