/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST /Handles/IMInterface64.ashx. Most callers send a form "action=A&k=v..." (values URL-decoded); renickname
 * arrives as a JSON body {"cmd":A,"data":{k:v}}. Both become (action name, parameters) and go through one
 * dispatch by action name; later actions are added to {@link #actions}. A reply is JSON, or text when the action
 * gives a string (makeorder's order string, receive's XML).
 */
final class ImHandler implements HttpHandler {

	/** One action: its parameters in, the reply out. */
	interface Action {
		JsonElement run(Map<String, String> params);
	}

	private final Accounts accounts;
	private final ImData im;
	private final ChatMessages chat;
	private final Map<String, Action> actions = new HashMap<String, Action>();

	ImHandler(Accounts accounts, ImData im, ChatMessages chat) {
		this.accounts = accounts;
		this.im = im;
		this.chat = chat;
		actions.put("getuserinfo", this::getUserInfo);
		actions.put("renickname", this::renickname);
		actions.put("im_ims_friend", this::friends);
		actions.put("getgroup", this::getGroup);
		actions.put("getgroupmember", this::getGroupMember);
		actions.put("finduser", this::findUser);
		actions.put("addfriend", this::addFriend);
		actions.put("confirmfriendrequest", p -> answerFriend(p, true));
		actions.put("rejectfriendrequest", p -> answerFriend(p, false));
		actions.put("removefriend", this::removeFriend);
		actions.put("group_rename", this::groupRename);
		actions.put("makeorder", this::makeOrder);
		actions.put("p2pmsg", chat::p2pmsg);
		actions.put("sendgroupmsg", chat::sendgroupmsg);
		actions.put("receive", chat::receive);
		actions.put("receivegroup", chat::receivegroup);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = Http.body(exchange).trim();
		String name;
		Map<String, String> params;
		if (body.startsWith("{")) {
			JsonObject request = JsonParser.parseString(body).getAsJsonObject();
			name = AppOpHandler.text(request, "cmd");
			params = new LinkedHashMap<String, String>();
			if (request.has("data") && request.get("data").isJsonObject()) {
				JsonObject data = request.getAsJsonObject("data");
				for (String key : data.keySet()) {
					params.put(key, AppOpHandler.text(data, key));
				}
			}
		} else {
			params = Http.form(body, true);
			name = params.get("action");
			// msg comes last, as typed (it may hold & and =): all that follows "&msg=" is its value
			int msg = body.indexOf("&msg=");
			if (msg >= 0) {
				params.put("msg", body.substring(msg + "&msg=".length()));
			}
		}
		Action action = name == null ? null : actions.get(name);
		JsonElement reply = action == null ? Http.error("1", "unknown cmd") : action.run(params);
		if (reply.isJsonPrimitive()) {
			// a text answer (makeorder's order string, receive's XML), sent as it is
			Http.send(exchange, 200, "text/plain; charset=utf-8", reply.getAsString().getBytes(StandardCharsets.UTF_8));
		} else {
			Http.sendJson(exchange, reply);
		}
	}

	/** userid -> {"userid":U,"nickname":N}; code "1" with msg for an unknown user. */
	private JsonElement getUserInfo(Map<String, String> params) {
		String userid = params.get("userid");
		String nickname = accounts.nickname(userid);
		if (nickname == null) {
			return Http.error("1", "用户不存在");
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("userid", userid);
		reply.addProperty("nickname", nickname);
		return reply;
	}

	/** userid, nickname -> code "0" once stored; "1" with msg for an unknown user. */
	private JsonElement renickname(Map<String, String> params) {
		if (accounts.setNickname(params.get("userid"), params.get("nickname"))) {
			return Http.ok();
		}
		return Http.error("1", "用户不存在");
	}

	/** userid -> array of the user's friendship rows (FriendEntity keys); [] when there are none. */
	private JsonElement friends(Map<String, String> params) {
		return im.friendsJson(params.get("userid"));
	}

	/** userid -> array of {groupId, groupName, creatorId} of the groups the user is in; [] when none. */
	private JsonElement getGroup(Map<String, String> params) {
		return im.groupsJson(params.get("userid"));
	}

	/** userid (a watch), year -> the order string as plain text; code "1" with msg for an unknown watch. */
	private JsonElement makeOrder(Map<String, String> params) {
		String order = im.makeOrder(params.get("userid"), params.get("year"));
		if (order == null) {
			return Http.error("1", "设备不存在");
		}
		return new JsonPrimitive(order);
	}

	/** groupid -> array of {groupId, memberType, userInfo: "<UserInfoEntity JSON>"}; [] for an unknown group. */
	private JsonElement getGroupMember(Map<String, String> params) {
		return im.membersJson(params.get("groupid"));
	}

	/** username, pageindex (0 when absent), pagecount (10 when absent) -> array of {userID, nickName, sex}. */
	private JsonElement findUser(Map<String, String> params) {
		return im.findUserJson(params.get("username"), number(params.get("pageindex"), 0),
				number(params.get("pagecount"), 10));
	}

	/**
	 * userid asks friendid (who is told by a message) -> code "0"; "1" with msg for an unknown user, oneself or a
	 * friend already.
	 */
	private JsonElement addFriend(Map<String, String> params) {
		if (chat.askFriend(params.get("userid"), params.get("friendid"))) {
			return Http.ok();
		}
		return Http.error("1", "无法添加该好友");
	}

	/** userid answers the request of friendid -> code "0"; "1" with msg when there is no such request. */
	private JsonElement answerFriend(Map<String, String> params, boolean accept) {
		if (im.answerFriend(params.get("userid"), params.get("friendid"), accept)) {
			return Http.ok();
		}
		return Http.error("1", "没有该好友请求");
	}

	/** userid, friendid -> code "0" once both rows are gone; "1" with msg when they are not friends. */
	private JsonElement removeFriend(Map<String, String> params) {
		if (im.removeFriend(params.get("userid"), params.get("friendid"))) {
			return Http.ok();
		}
		return Http.error("1", "不是好友");
	}

	/** JSON {groupid, newname} -> code "0" once renamed; "1" with msg for an unknown group. */
	private JsonElement groupRename(Map<String, String> params) {
		if (im.renameGroup(params.get("groupid"), params.get("newname"))) {
			return Http.ok();
		}
		return Http.error("1", "群组不存在");
	}

	/** A number parameter; def when absent or not a number. */
	private static int number(String value, int def) {
		try {
			return value == null ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
