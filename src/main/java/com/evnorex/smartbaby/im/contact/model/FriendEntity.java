/*
 * An ORMLite-mapped row of the Friend table with a getter and a setter per column. The no-argument
 * constructor lets ORMLite and Gson create empty instances and fill the fields afterwards, so it
 * must stay.
 */
package com.evnorex.smartbaby.im.contact.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A contact of the signed-in user, from im_ims_friend (Gson: the JSON keys are the field names)
 * and stored in the table "Friend", keyed by id.
 * <p>
 * DBUtil.getByFriendID reads "SELECT * FROM Friend" by column position, so the columns must stay
 * in this order: friendid, gid, id, invitator, nickname, status, systime, userid, username.
 * <p>
 * status: "0" I asked, "3" asked me, "2" friend, "1" refused.
 */
@DatabaseTable(tableName = "Friend")
public class FriendEntity {

	/**
	 * The column name is given explicitly but equals the field name, which is what the other
	 * columns get by default.
	 */
	@DatabaseField(columnName = "friendid")
	private String friendid;

	@DatabaseField
	private String gid;

	/**
	 * The primary key: queryForId, createOrUpdate and deleteById match rows on this value, so two
	 * friends with the same id share one row.
	 */
	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String invitator;

	@DatabaseField
	private String nickname;

	@DatabaseField
	private String status;

	@DatabaseField
	private String systime;

	/**
	 * Stored as text like every column here. Ids are compared as strings, not numbers.
	 */
	@DatabaseField
	private String userid;

	@DatabaseField
	private String username;

	/**
	 * Needed by ORMLite and Gson, which build the object before setting its fields.
	 */
	public FriendEntity() {
	}

	public String getFriendid() {
		return friendid;
	}

	public void setFriendid(String friendid) {
		this.friendid = friendid;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInvitator() {
		return invitator;
	}

	public void setInvitator(String invitator) {
		this.invitator = invitator;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSystime() {
		return systime;
	}

	public void setSystime(String systime) {
		this.systime = systime;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
