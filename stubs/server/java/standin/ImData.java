/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The IM and watch data the stand-in keeps in memory: registered watches, friendships and groups. Users are
 * the {@link Accounts}; a watch takes part in IM under its phone, with the child's name as its nickname.
 * All methods are synchronized; the JSON they build is a copy, so it can be sent after the lock is gone.
 */
final class ImData {

	private final Accounts accounts;
	/** phone -> watch */
	private final Map<String, Watch> watches = new HashMap<String, Watch>();
	/** owner -> (other -> the owner's row), in the order made */
	private final Map<String, Map<String, Friendship>> friendships = new HashMap<String, Map<String, Friendship>>();
	/** group id -> group, in the order made */
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** watch phone -> the order strings made for it (makeorder), oldest first */
	private final Map<String, List<String>> orders = new HashMap<String, List<String>>();
	private int lastRowId;
	private int lastGroupId;
	private int lastOrderId;

	ImData(Accounts accounts) {
		this.accounts = accounts;
	}

	/** Adds a watch; false when the phone is already registered as one. */
	synchronized boolean registerWatch(Watch watch) {
		if (watches.containsKey(watch.phone)) {
			return false;
		}
		watches.put(watch.phone, watch);
		return true;
	}

	/** The babyinfo_get item of a watch, or null when the phone is not a watch. */
	synchronized JsonObject babyinfo(String phone) {
		Watch watch = watches.get(phone);
		return watch == null ? null : watch.toBabyinfo();
	}

	/** True when the phone is a registered watch. */
	synchronized boolean isWatch(String phone) {
		return watches.containsKey(phone);
	}

	/** babyinfo_set: replaces the watch's details with the ones sent; false when the phone is not a watch. */
	synchronized boolean setBabyinfo(String phone, JsonObject data) {
		Watch watch = watches.get(phone);
		if (watch == null) {
			return false;
		}
		watch.setBabyinfo(data);
		return true;
	}

	/**
	 * A cmd the server passes on to the watch: kept as its pending "cmd data" (the data as sent, less the phone);
	 * when key is not null, data[key] also becomes the watch's setting under that key. False when the phone is
	 * not a watch.
	 */
	synchronized boolean sendToWatch(String phone, String cmd, JsonObject data, String key) {
		Watch watch = watches.get(phone);
		if (watch == null) {
			return false;
		}
		JsonObject sent = data.deepCopy();
		sent.remove("phone");
		watch.pending.add(cmd + " " + sent);
		if (key != null && data.has(key)) {
			watch.settings.put(key, data.get(key).deepCopy());
		}
		return true;
	}

	/** Sets the watch's setting under key, as its _set cmd would; false when the phone is not a watch. */
	synchronized boolean putSetting(String phone, String key, JsonElement value) {
		Watch watch = watches.get(phone);
		if (watch == null) {
			return false;
		}
		watch.settings.put(key, value.deepCopy());
		return true;
	}

	/** A copy of the watch's setting under key; null when it was never set or the phone is not a watch. */
	synchronized JsonElement setting(String phone, String key) {
		Watch watch = watches.get(phone);
		JsonElement value = watch == null ? null : watch.settings.get(key);
		return value == null ? null : value.deepCopy();
	}

	/** The commands waiting for the watch, oldest first; empty for an unknown phone. */
	synchronized List<String> pending(String phone) {
		Watch watch = watches.get(phone);
		return watch == null ? new ArrayList<String>() : new ArrayList<String>(watch.pending);
	}

	/**
	 * makeorder: a new order (a new numeric id) to renew the watch for the years given, as the Alipay order string
	 * the app hands to the payment; null when the phone is not a watch.
	 */
	synchronized String makeOrder(String phone, String years) {
		Watch watch = watches.get(phone);
		if (watch == null) {
			return null;
		}
		String order = "out_trade_no=\"" + (++lastOrderId) + "\"&subject=\"" + Watch.text(watch.name)
				+ "\"&body=\"" + phone + "\"&years=\"" + years + "\"";
		List<String> list = orders.get(phone);
		if (list == null) {
			list = new ArrayList<String>();
			orders.put(phone, list);
		}
		list.add(order);
		return order;
	}

	/** The order strings made for the watch, oldest first. */
	synchronized List<String> ordersOf(String phone) {
		List<String> list = orders.get(phone);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/**
	 * What a bind does: a new family group named after the child, created by the user, whose members are the
	 * user and the watch. Returns its id; null when the watch or the user is not registered.
	 */
	synchronized String bindWatch(String watchPhone, String userPhone) {
		Watch watch = watches.get(watchPhone);
		if (watch == null || accounts.nickname(userPhone) == null) {
			return null;
		}
		Group group = newGroup(watch.name, userPhone);
		group.members.add(watchPhone);
		return group.id;
	}

	/** A new group with a new numeric id; the creator is its first member. */
	synchronized Group newGroup(String name, String creatorId) {
		Group group = new Group(String.valueOf(++lastGroupId), name, creatorId);
		group.members.add(creatorId);
		groups.put(group.id, group);
		return group;
	}

	/** Both sides get a row with status "2"; false when either id is neither a user nor a watch. */
	synchronized boolean makeFriends(String a, String b) {
		if (!known(a) || !known(b)) {
			return false;
		}
		setFriendship(a, b, a, Friendship.FRIENDS);
		setFriendship(b, a, a, Friendship.FRIENDS);
		return true;
	}

	/** Sets the status of the owner's row about the other, making the row (with a new id) when there is none. */
	synchronized Friendship setFriendship(String owner, String other, String invitator, String status) {
		Map<String, Friendship> rows = friendships.get(owner);
		if (rows == null) {
			rows = new LinkedHashMap<String, Friendship>();
			friendships.put(owner, rows);
		}
		Friendship row = rows.get(other);
		if (row == null) {
			String systime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			row = new Friendship(String.valueOf(++lastRowId), owner, other, invitator, status, systime);
			rows.put(other, row);
		} else {
			row.status = status;
		}
		return row;
	}

	/** The status of the owner's row about the other, or null when there is none. */
	synchronized String friendStatus(String owner, String other) {
		Map<String, Friendship> rows = friendships.get(owner);
		Friendship row = rows == null ? null : rows.get(other);
		return row == null ? null : row.status;
	}

	/** im_ims_friend: the user's rows, each with the other side's nickname. */
	synchronized JsonArray friendsJson(String userid) {
		JsonArray list = new JsonArray();
		Map<String, Friendship> rows = friendships.get(userid);
		if (rows != null) {
			for (Friendship row : rows.values()) {
				list.add(row.toJson(nickname(row.friendid)));
			}
		}
		return list;
	}

	/**
	 * finduser: the user or watch whose id (its phone) is the text, as {userID, nickName, sex}, on page 0 when
	 * pagecount is above 0; [] otherwise. A user's sex is not kept, so it is "".
	 */
	synchronized JsonArray findUserJson(String username, int pageindex, int pagecount) {
		JsonArray list = new JsonArray();
		if (username != null && known(username) && pageindex == 0 && pagecount > 0) {
			Watch watch = watches.get(username);
			JsonObject item = new JsonObject();
			item.addProperty("userID", username);
			item.addProperty("nickName", Watch.text(nickname(username)));
			item.addProperty("sex", watch == null ? "" : Watch.text(watch.sex));
			list.add(item);
		}
		return list;
	}

	/**
	 * addfriend: the asker's row becomes "0", the other's "3" (also after a refusal). False when either is
	 * unknown, both are the same, or they are friends already.
	 */
	synchronized boolean askFriend(String from, String to) {
		if (!known(from) || !known(to) || from.equals(to) || Friendship.FRIENDS.equals(friendStatus(from, to))) {
			return false;
		}
		setFriendship(from, to, from, Friendship.ASKED);
		setFriendship(to, from, from, Friendship.ASKED_ME);
		return true;
	}

	/**
	 * confirmfriendrequest / rejectfriendrequest by the one who was asked: both rows become "2", or both "1".
	 * False when the user has no request ("3") from the asker.
	 */
	synchronized boolean answerFriend(String userid, String asker, boolean accept) {
		if (!Friendship.ASKED_ME.equals(friendStatus(userid, asker))) {
			return false;
		}
		String status = accept ? Friendship.FRIENDS : Friendship.REFUSED;
		setFriendship(userid, asker, asker, status);
		setFriendship(asker, userid, asker, status);
		return true;
	}

	/** removefriend: both rows are gone; false when the two are not friends. */
	synchronized boolean removeFriend(String userid, String friendid) {
		if (!Friendship.FRIENDS.equals(friendStatus(userid, friendid))) {
			return false;
		}
		friendships.get(userid).remove(friendid);
		friendships.get(friendid).remove(userid);
		return true;
	}

	/**
	 * ngroup_create: a new group of the manager and the users (ids in order, repeats once). Returns its id;
	 * null, making nothing, when the manager or a user is neither user nor watch.
	 */
	synchronized String createGroup(String name, String manager, List<String> users) {
		if (!known(manager)) {
			return null;
		}
		for (String user : users) {
			if (!known(user)) {
				return null;
			}
		}
		Group group = newGroup(name, manager);
		group.members.addAll(users);
		return group.id;
	}

	/** group_rename: false for an unknown group. */
	synchronized boolean renameGroup(String groupId, String name) {
		Group group = groups.get(groupId);
		if (group == null) {
			return false;
		}
		group.name = name;
		return true;
	}

	/** The ids of the groups the user (or watch) is a member of, in the order made. */
	synchronized List<String> groupsOf(String member) {
		List<String> ids = new ArrayList<String>();
		for (Group group : groups.values()) {
			if (group.members.contains(member)) {
				ids.add(group.id);
			}
		}
		return ids;
	}

	/** getgroup: the groups the user is a member of. */
	synchronized JsonArray groupsJson(String userid) {
		JsonArray list = new JsonArray();
		for (String id : groupsOf(userid)) {
			list.add(groups.get(id).toJson());
		}
		return list;
	}

	/** The group's name, or null for an unknown group. */
	synchronized String groupName(String groupId) {
		Group group = groups.get(groupId);
		return group == null ? null : group.name;
	}

	/** The group's creator, or null for an unknown group. */
	synchronized String groupCreator(String groupId) {
		Group group = groups.get(groupId);
		return group == null ? null : group.creatorId;
	}

	/** Adds a member to a group (as its creator would); false for an unknown group or one already a member. */
	synchronized boolean addMember(String groupId, String member) {
		Group group = groups.get(groupId);
		return group != null && group.members.add(member);
	}

	/** group_delete by the creator: the group and all its memberships are gone. False for an unknown group. */
	synchronized boolean dissolveGroup(String groupId) {
		return groups.remove(groupId) != null;
	}

	/** group_delete of one member (who leaves, or is removed); false for an unknown group or a non-member. */
	synchronized boolean removeMember(String groupId, String member) {
		Group group = groups.get(groupId);
		return group != null && group.members.remove(member);
	}

	/** The group's member ids, or an empty list for an unknown group. */
	synchronized List<String> membersOf(String groupId) {
		Group group = groups.get(groupId);
		return group == null ? new ArrayList<String>() : new ArrayList<String>(group.members);
	}

	/**
	 * getgroupmember: one {groupId, memberType, userInfo} per member, userInfo being the member's UserInfoEntity
	 * JSON as a string; memberType "1" for the creator, "0" for the others. Empty for an unknown group.
	 */
	synchronized JsonArray membersJson(String groupId) {
		JsonArray list = new JsonArray();
		Group group = groups.get(groupId);
		if (group != null) {
			for (String member : group.members) {
				JsonObject item = new JsonObject();
				item.addProperty("groupId", group.id);
				item.addProperty("memberType", member.equals(group.creatorId) ? "1" : "0");
				item.addProperty("userInfo", userInfo(member).toString());
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * The UserInfoEntity of a user or watch, every key present: strUserID, strTelephone = its phone;
	 * strNickName = the nickname (a watch: the child's name); strUserName = a watch's child's name, "" for a
	 * user (no real name is kept); strMobile = a user's phone, a watch's mobile; the rest "".
	 */
	private JsonObject userInfo(String id) {
		Watch watch = watches.get(id);
		JsonObject info = new JsonObject();
		info.addProperty("userPostGuid", "");
		info.addProperty("userGuid", "");
		info.addProperty("strUserID", id);
		info.addProperty("strNickName", Watch.text(nickname(id)));
		info.addProperty("strUserName", watch == null ? "" : Watch.text(watch.name));
		info.addProperty("strTelephone", id);
		info.addProperty("strEmail", "");
		info.addProperty("szDepart", "");
		info.addProperty("str170phone", "");
		info.addProperty("strMobile", watch == null ? id : Watch.text(watch.mobile));
		info.addProperty("szCompanyName", "");
		info.addProperty("strTitle", "");
		return info;
	}

	/** A user's nickname, a watch's child's name, or null for neither. */
	private String nickname(String id) {
		String nickname = accounts.nickname(id);
		if (nickname != null) {
			return nickname;
		}
		Watch watch = watches.get(id);
		return watch == null ? null : watch.name;
	}

	private boolean known(String id) {
		return accounts.nickname(id) != null || watches.containsKey(id);
	}
}
