/*
 * A plain holder for one push notice, with a getter and a setter per field. unRead stays 0 and
 * isGroup stays false until they are set.
 */
package com.evnorex.smartbaby.im.contact.model;

/**
 * The pushed notice of new chat messages: who sent (friend id, or group id for a group), to whom,
 * how many are unread and whether it is a group.
 */
public class PushIMNotify {

	private String fromID;

	private String toID;

	/**
	 * A count sent with the notice, kept as given; nothing here checks that it is positive.
	 */
	private int unRead;

	private boolean isGroup;

	public PushIMNotify() {
	}

	public String getFromID() {
		return fromID;
	}

	public void setFromID(String fromID) {
		this.fromID = fromID;
	}

	public String getToID() {
		return toID;
	}

	public void setToID(String toID) {
		this.toID = toID;
	}

	public int getUnRead() {
		return unRead;
	}

	public void setUnRead(int unRead) {
		this.unRead = unRead;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}
}
