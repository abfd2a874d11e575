/*
 * Serves as the ORMLite row for a system message, with a database-assigned id, sender and receiver
 * ids, a time and a read flag.
 */
package com.evnorex.smartbaby.model.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A system message taken from &lt;sysmsg type=T&gt;text&lt;/sysmsg&gt;. type "1" system, "2"
 * alarm, "3" remind; DBUtil.getSysMsgByType queries the column "type".
 */
@DatabaseTable
public class SysMsg {

	/**
	 * generatedId leaves id null until the row is inserted, when the database assigns it.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField(columnName = "type")
	private String type;

	@DatabaseField
	private String message;

	@DatabaseField
	private String fromID;

	@DatabaseField
	private String toID;

	/**
	 * time is a primitive long, so a message whose time is never set is stored as 0.
	 */
	@DatabaseField
	private long time;

	// "new" until the user opens it, then "old"
	@DatabaseField
	private String readed;

	public SysMsg() {
	}

	/**
	 * Messages built here start as unread; the no-arg constructor is left to ORMLite, which fills
	 * readed from the row.
	 */
	public SysMsg(String type, String message) {
		this.type = type;
		this.message = message;
		this.readed = "new";
	}

	public Integer getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getReaded() {
		return readed;
	}

	public void setReaded(String readed) {
		this.readed = readed;
	}
}
