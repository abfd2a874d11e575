/*
 * Holds the id, nick and head icon of a chat partner; because it is Serializable it can travel in
 * an Intent extra or a Bundle.
 */
package com.evnorex.smartbaby.im.dataAccess.bean;

import java.io.Serializable;

/**
 * The other side of an open chat (a friend, or a group), as the chat title shows it.
 */
public class User implements Serializable {

	/**
	 * A fixed version, so a serialized User can still be read back after compatible changes such
	 * as added fields.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;

	private String channelId;

	private String nick;

	private int headIcon;

	private int group;

	public User(String userId, String channelId, String nick, int headIcon, int group) {
		this.userId = userId;
		this.channelId = channelId;
		this.nick = nick;
		this.headIcon = headIcon;
		this.group = group;
	}

	public String getUserId() {
		return userId;
	}

	public String getNick() {
		return nick;
	}

	public int getHeadIcon() {
		return headIcon;
	}
}
