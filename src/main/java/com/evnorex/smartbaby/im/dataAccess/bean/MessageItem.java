/*
 * Holds one chat message as flat fields, mostly strings, that MessageDB writes to and reads from
 * columns of the same names. Only timeLength, isReceivedPlaying and isPlay can change after
 * construction; MessageDB.updateState writes the last two back to the stored row.
 */
package com.evnorex.smartbaby.im.dataAccess.bean;

/**
 * One chat message, as shown in the chat list and kept by MessageDB / GroupMessageDB.
 * fromID is always the other side (friend or group) and toID the signed-in user; isComMeg tells
 * whether the message came in (true) or was sent (false).
 */
public class MessageItem {

	// "1" text or picture, "3" voice
	private String msgType;

	private String name;

	/**
	 * Message time in milliseconds; together with message, fromID and isComMeg it is how MessageDB
	 * finds this row again.
	 */
	private long date;

	private String message;

	private int headImg;

	/**
	 * Stored in MessageDB as 1 or 0.
	 */
	private boolean isComMeg;

	// 1 while not yet shown in an open chat, then 0
	private int isNew;

	private String fromID;

	private String toID;

	// kept as given by the sender of the item: "2" text, "1" sent voice, "0" received group item
	private String state;

	// voice length, e.g. "5s"
	private String timeLength;

	// "1" once a received voice message has been played
	private String isReceivedPlaying;

	// "1" while playing
	private String isPlay;

	/**
	 * Leaves every field null, 0 or false.
	 */
	public MessageItem() {
	}

	public MessageItem(String msgType, String name, long date, String message, int headImg,
			boolean isComMeg, int isNew, String fromID, String toID, String state,
			String timeLength, String isReceivedPlaying, String isPlay) {
		this.msgType = msgType;
		this.name = name;
		this.date = date;
		this.message = message;
		this.headImg = headImg;
		this.isComMeg = isComMeg;
		this.isNew = isNew;
		this.fromID = fromID;
		this.toID = toID;
		this.state = state;
		this.timeLength = timeLength;
		this.isReceivedPlaying = isReceivedPlaying;
		this.isPlay = isPlay;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getName() {
		return name;
	}

	public long getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}

	public int getHeadImg() {
		return headImg;
	}

	public boolean isComMeg() {
		return isComMeg;
	}

	public int getIsNew() {
		return isNew;
	}

	public String getFromID() {
		return fromID;
	}

	public String getToID() {
		return toID;
	}

	public String getState() {
		return state;
	}

	public String getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(String timeLength) {
		this.timeLength = timeLength;
	}

	public String getIsReceivedPlaying() {
		return isReceivedPlaying;
	}

	public void setIsReceivedPlaying(String isReceivedPlaying) {
		this.isReceivedPlaying = isReceivedPlaying;
	}

	public String getIsPlay() {
		return isPlay;
	}

	public void setIsPlay(String isPlay) {
		this.isPlay = isPlay;
	}
}
