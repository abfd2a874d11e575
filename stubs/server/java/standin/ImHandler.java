/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST /Handles/IMInterface64.ashx. Most callers send an unencoded form "action=A&k=v..."; renickname
 * arrives as a JSON body {"cmd":A,"data":{k:v}}. Both become (action name, parameters) and go through one
 * dispatch by action name; later actions are added to {@link #actions}. A reply is JSON, or text when the action
 * gives a string (XML).
 */
final class ImHandler implements HttpHandler {

	/** One action: its parameters in, the reply out. */
	interface Action {
		JsonElement run(Map<String, String> params);
	}

	private final Accounts accounts;
	private final ImData im;
	private final Map<String, Action> actions = new HashMap<String, Action>();

	ImHandler(Accounts accounts, ImData im, ChatMessages chat) {
		this.accounts = accounts;
		this.im = im;
		actions.put("getuserinfo", this::getUserInfo);
		actions.put("renickname", this::renickname);
		actions.put("im_ims_friend", this::friends);
		actions.put("getgroup", this::getGroup);
		actions.put("getgroupmember", this::getGroupMember);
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
			params = Http.form(body, false);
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
			// an XML reply (receive, receivegroup) goes as text
			Http.send(exchange, 200, "text/xml; charset=utf-8", reply.getAsString().getBytes(StandardCharsets.UTF_8));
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

	/** groupid -> array of {groupId, memberType, userInfo: "<UserInfoEntity JSON>"}; [] for an unknown group. */
	private JsonElement getGroupMember(Map<String, String> params) {
		return im.membersJson(params.get("groupid"));
	}
}
