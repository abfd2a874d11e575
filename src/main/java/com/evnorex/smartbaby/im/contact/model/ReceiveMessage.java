/*
 * Holds one received message, built either field by field or through the five-argument constructor
 * in the order uID, fromID, toID, time, msg.
 */
package com.evnorex.smartbaby.im.contact.model;

/**
 * One &lt;item&gt; of a receive reply: uid, fromid, toid, time (yyyy-MM-dd HH:mm:ss) and msg.
 */
public class ReceiveMessage {

	private String uID;

	private String fromID;

	private String toID;

	/**
	 * Kept as the text the server sent; nothing here parses it into a date.
	 */
	private String time;

	private String msg;

	public ReceiveMessage() {
	}

	/**
	 * The argument order matters because all five are strings: swapping fromID and toID would
	 * compile without complaint.
	 */
	public ReceiveMessage(String uID, String fromID, String toID, String time, String msg) {
		this.uID = uID;
		this.fromID = fromID;
		this.toID = toID;
		this.time = time;
		this.msg = msg;
	}

	public void setuID(String uID) {
		this.uID = uID;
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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
