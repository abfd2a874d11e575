/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonObject;

/**
 * One side of a friendship, as its owner (userid) sees it; each friendship has one row per side.
 * status: "0" the owner asked, "3" the other asked the owner, "2" friends, "1" refused.
 */
final class Friendship {

	static final String ASKED = "0";
	static final String REFUSED = "1";
	static final String FRIENDS = "2";
	static final String ASKED_ME = "3";

	/** the row id, stable for the row's life */
	final String id;
	/** the owner of this row */
	final String userid;
	/** the other side */
	final String friendid;
	/** who asked first */
	final String invitator;
	String status;
	/** when the row was made, yyyy-MM-dd HH:mm:ss */
	final String systime;

	Friendship(String id, String userid, String friendid, String invitator, String status, String systime) {
		this.id = id;
		this.userid = userid;
		this.friendid = friendid;
		this.invitator = invitator;
		this.status = status;
		this.systime = systime;
	}

	/**
	 * The im_ims_friend item (the FriendEntity keys); nickname is the other side's, username the other
	 * side's account name (its phone); gid (no friend groups here) is "".
	 */
	JsonObject toJson(String nickname) {
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("friendid", friendid);
		item.addProperty("gid", "");
		item.addProperty("invitator", invitator);
		item.addProperty("nickname", Watch.text(nickname));
		item.addProperty("status", status);
		item.addProperty("systime", systime);
		item.addProperty("userid", userid);
		item.addProperty("username", friendid);
		return item;
	}
}
