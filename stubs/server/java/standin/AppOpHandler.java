/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /appop (on 203.0.113.10:5888 and 203.0.113.1:5888, one API): the body is {"cmd":C,"data":{...}},
 * the header "token" names the logged-in user. One dispatch by cmd; later commands are added to {@link #cmds}.
 */
final class AppOpHandler implements HttpHandler {

	/** One command: its data object and the token header in, the reply out. */
	interface Cmd {
		JsonObject run(JsonObject data, String token);
	}

	private final Accounts accounts;
	private final ImData im;
	private final Positions positions;
	private final Map<String, Cmd> cmds = new HashMap<String, Cmd>();
	// cmd -> how many milliseconds its next answer waits
	private final Map<String, Long> delays = new ConcurrentHashMap<String, Long>();

	AppOpHandler(Accounts accounts, ImData im, Positions positions) {
		this.accounts = accounts;
		this.im = im;
		this.positions = positions;
		cmds.put("login", this::login);
		cmds.put("reg", this::reg);
		cmds.put("resetpwd", this::resetpwd);
		cmds.put("pwd_set", this::pwdSet);
		cmds.put("babyinfo_get", this::babyinfoGet);
		cmds.put("group_delete", this::groupDelete);
		cmds.put("curpos_get", this::curposGet);
		cmds.put("track_get", this::trackGet);
		cmds.put("fence_set", this::fenceSet);
		cmds.put("fence_get", this::fenceGet);
		cmds.put("safearea_set", this::safeareaSet);
		cmds.put("ngroup_create", this::ngroupCreate);
		cmds.put("babyinfo_set", this::babyinfoSet);
		cmds.put("familyphone_get", setting("familyphones", new JsonArray()));
		cmds.put("normalphone_get", setting("normalphones", new JsonArray()));
		cmds.put("workmode_get", setting("mode", new JsonPrimitive(0)));
		cmds.put("steps_target_get", setting("steps", null));
		cmds.put("familyphone_set", toWatch("familyphone_set", "familyphones"));
		cmds.put("normalphone_set", toWatch("normalphone_set", "normalphones"));
		cmds.put("workmode_set", toWatch("workmode_set", "mode"));
		cmds.put("steps_target", toWatch("steps_target", "steps"));
		cmds.put("dev_switch", toWatch("dev_switch", null));
		cmds.put("dev_find", toWatch("dev_find", null));
		cmds.put("dev_shutdown", toWatch("dev_shutdown", null));
		cmds.put("dev_monitor", toWatch("dev_monitor", null));
		cmds.put("alarm_set", toWatch("alarm_set", null));
		cmds.put("steps_query", toWatch("steps_query", null));
		cmds.put("pedometer_set", toWatch("pedometer_set", null));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// strict JSON, as a server's parser reads it (a number such as 0571 is no JSON)
		JsonObject request = new Gson().getAdapter(JsonObject.class).fromJson(Http.body(exchange));
		String name = request.has("cmd") ? request.get("cmd").getAsString() : "";
		JsonObject data = request.has("data") && request.get("data").isJsonObject()
				? request.getAsJsonObject("data") : new JsonObject();
		Cmd cmd = cmds.get(name);
		JsonObject reply = cmd == null ? Http.error("1", "unknown cmd")
				: cmd.run(data, exchange.getRequestHeaders().getFirst("token"));
		Long delay = delays.remove(name);
		if (delay != null) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Http.sendJson(exchange, reply);
	}

	/** The next request of cmd is answered millis late (its answer is made when it comes). */
	void delayNext(String cmd, long millis) {
		delays.put(cmd, millis);
	}

	/** {user, pwdmd5} -> data.token, "" when the user or password is wrong. */
	private JsonObject login(JsonObject data, String token) {
		String newToken = accounts.login(text(data, "user"), text(data, "pwdmd5"));
		JsonObject reply = newToken == null ? Http.error("1", "用户名或密码错误") : Http.ok();
		JsonObject out = new JsonObject();
		out.addProperty("token", newToken == null ? "" : newToken);
		reply.add("data", out);
		return reply;
	}

	/** {user, pwdmd5} -> code "0", or "1" with msg when the phone is taken. */
	private JsonObject reg(JsonObject data, String token) {
		if (accounts.register(text(data, "user"), text(data, "pwdmd5"))) {
			return Http.ok();
		}
		return Http.error("1", "该手机号已注册");
	}

	/** {user, pwdmd5} -> code "0" only right after the user's SMS code was verified. */
	private JsonObject resetpwd(JsonObject data, String token) {
		if (accounts.resetPassword(text(data, "user"), text(data, "pwdmd5"))) {
			return Http.ok();
		}
		return Http.error("1", "验证码未通过验证");
	}

	/** {oldpwd, newpwd}, the user known by the token -> code "0" when oldpwd matches. */
	private JsonObject pwdSet(JsonObject data, String token) {
		String phone = accounts.phoneOfToken(token);
		if (phone == null) {
			return Http.error("2", "未登录");
		}
		if (accounts.changePassword(phone, text(data, "oldpwd"), text(data, "newpwd"))) {
			return Http.ok();
		}
		return Http.error("1", "旧密码不正确");
	}

	/**
	 * {phone: [watch phones, numbers or strings]} -> data = one item per phone that is a registered watch
	 * (phone, mobile, birthday, name, sex, weight, height, sn, class, imei, imsi, mac; all strings).
	 */
	private JsonObject babyinfoGet(JsonObject data, String token) {
		JsonArray items = new JsonArray();
		for (String phone : texts(data, "phone")) {
			JsonObject item = im.babyinfo(phone);
			if (item != null) {
				items.add(item);
			}
		}
		JsonObject reply = Http.ok();
		reply.add("data", items);
		return reply;
	}

	/**
	 * {groupid (a number), user}, the caller known by the token. user == the caller: the creator dissolves the
	 * group (for a family group this unbinds the watch), anyone else leaves it; user != the caller: only the
	 * creator may remove that member. Code "0", or "1" with msg (unknown group, not the creator, not a member).
	 */
	private JsonObject groupDelete(JsonObject data, String token) {
		String phone = accounts.phoneOfToken(token);
		if (phone == null) {
			return Http.error("2", "未登录");
		}
		String groupId = text(data, "groupid");
		String user = text(data, "user");
		String creator = im.groupCreator(groupId);
		if (creator == null) {
			return Http.error("1", "群组不存在");
		}
		if (phone.equals(user) && phone.equals(creator)) {
			im.dissolveGroup(groupId);
			return Http.ok();
		}
		if (!phone.equals(user) && !phone.equals(creator)) {
			return Http.error("1", "只有群主可以删除群成员");
		}
		if (!im.removeMember(groupId, user)) {
			return Http.error("1", "该用户不在群中");
		}
		return Http.ok();
	}

	/**
	 * {name, manager, users: [ids]}, the caller known by the token and being the manager -> a new group of the
	 * manager and the users, code "0"; "1" with msg when another user is the manager or a user is unknown.
	 */
	private JsonObject ngroupCreate(JsonObject data, String token) {
		String phone = accounts.phoneOfToken(token);
		if (phone == null) {
			return Http.error("2", "未登录");
		}
		if (!phone.equals(text(data, "manager"))) {
			return Http.error("1", "只能创建自己管理的群");
		}
		String groupId = im.createGroup(text(data, "name"), phone, texts(data, "users"));
		if (groupId == null) {
			return Http.error("1", "用户不存在");
		}
		return Http.ok();
	}

	/**
	 * {phone, mobile, imei, imsi, sn, mac, name, sex, [birthday, weight, height, class]}, a logged-in caller ->
	 * code "0" once the watch's details are replaced by these; "1" with msg for an unknown watch or an empty
	 * name or mobile.
	 */
	private JsonObject babyinfoSet(JsonObject data, String token) {
		if (accounts.phoneOfToken(token) == null) {
			return Http.error("2", "未登录");
		}
		if (isEmpty(text(data, "name")) || isEmpty(text(data, "mobile"))) {
			return Http.error("1", "姓名和电话不能为空");
		}
		if (!im.setBabyinfo(text(data, "phone"), data)) {
			return Http.error("1", "设备不存在");
		}
		return Http.ok();
	}

	/**
	 * A cmd the server passes on to the watch ({phone, ...}, a logged-in caller): kept as the watch's pending
	 * command; when key is not null, data[key] is also kept as the watch's setting that the matching _get answers.
	 * Code "0"; "1" with msg for an unknown watch.
	 */
	private Cmd toWatch(String name, String key) {
		return (data, token) -> {
			if (accounts.phoneOfToken(token) == null) {
				return Http.error("2", "未登录");
			}
			if (!im.sendToWatch(text(data, "phone"), name, data, key)) {
				return Http.error("1", "设备不存在");
			}
			return Http.ok();
		};
	}

	/**
	 * A _get cmd ({phone}, a logged-in caller) -> data = {key: the watch's setting}, unset as the given value;
	 * with no such value an unset setting is code "1" with msg, as is an unknown watch.
	 */
	private Cmd setting(String key, JsonElement unset) {
		return (data, token) -> {
			if (accounts.phoneOfToken(token) == null) {
				return Http.error("2", "未登录");
			}
			String phone = text(data, "phone");
			if (!im.isWatch(phone)) {
				return Http.error("1", "设备不存在");
			}
			JsonElement value = im.setting(phone, key);
			if (value == null && unset == null) {
				return Http.error("1", "未设置");
			}
			JsonObject out = new JsonObject();
			out.add(key, value == null ? unset.deepCopy() : value);
			JsonObject reply = Http.ok();
			reply.add("data", out);
			return reply;
		};
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * {phone: [watch phone], push} -> data = the newest report of the (first) watch {lat, lng (degrees x 100000),
	 * time (unix seconds)}, all 0 when it has reported none; "1" with msg for an unknown watch. push (ask the watch
	 * to report now) has no watch to reach here.
	 */
	private JsonObject curposGet(JsonObject data, String token) {
		List<String> phones = texts(data, "phone");
		if (phones.isEmpty() || im.babyinfo(phones.get(0)) == null) {
			return Http.error("1", "设备不存在");
		}
		JsonObject reply = Http.ok();
		reply.add("data", positions.newest(phones.get(0)));
		return reply;
	}

	/** {phone, date: yyyyMMdd} -> data.geos = the watch's reports {lat, lng, time} of that day, in time order. */
	private JsonObject trackGet(JsonObject data, String token) {
		String phone = text(data, "phone");
		String date = text(data, "date");
		if (phone == null || im.babyinfo(phone) == null) {
			return Http.error("1", "设备不存在");
		}
		if (date == null || !date.matches("\\d{8}")) {
			return Http.error("1", "日期格式错误");
		}
		JsonObject out = new JsonObject();
		out.add("geos", positions.ofDay(phone, date));
		JsonObject reply = Http.ok();
		reply.add("data", out);
		return reply;
	}

	/** {phone, geos: [[{lat, lng}...]...]} -> the watch's fences replaced; code "0" with msg "成功". */
	private JsonObject fenceSet(JsonObject data, String token) {
		String phone = text(data, "phone");
		if (phone == null || im.babyinfo(phone) == null) {
			return Http.error("1", "设备不存在");
		}
		try {
			positions.setFences(phone, data.getAsJsonArray("geos"));
		} catch (RuntimeException e) {
			return Http.error("1", "坐标格式错误");
		}
		JsonObject reply = Http.ok();
		reply.addProperty("msg", "成功");
		return reply;
	}

	/** {phone: [watch phones]} -> data = one {phone, geos: the watch's fences} per registered watch. */
	private JsonObject fenceGet(JsonObject data, String token) {
		JsonArray items = new JsonArray();
		for (String phone : texts(data, "phone")) {
			if (im.babyinfo(phone) != null) {
				JsonObject item = new JsonObject();
				item.addProperty("phone", phone);
				item.add("geos", positions.fences(phone));
				items.add(item);
			}
		}
		JsonObject reply = Http.ok();
		reply.add("data", items);
		return reply;
	}

	/** {phone, geo: [{lat, lng}...]} -> the watch's safe area replaced; code "0" with msg "成功". */
	private JsonObject safeareaSet(JsonObject data, String token) {
		String phone = text(data, "phone");
		if (phone == null || im.babyinfo(phone) == null) {
			return Http.error("1", "设备不存在");
		}
		try {
			positions.setSafeArea(phone, data.getAsJsonArray("geo"));
		} catch (RuntimeException e) {
			return Http.error("1", "坐标格式错误");
		}
		JsonObject reply = Http.ok();
		reply.addProperty("msg", "成功");
		return reply;
	}

	/** A data field as a list of texts: each element of an array, or the one value; empty when absent. */
	static List<String> texts(JsonObject data, String name) {
		List<String> list = new ArrayList<String>();
		JsonElement e = data.get(name);
		if (e != null && e.isJsonArray()) {
			for (JsonElement item : e.getAsJsonArray()) {
				list.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
			}
		} else if (e != null && !e.isJsonNull()) {
			list.add(text(data, name));
		}
		return list;
	}

	/** A data field as text; null when absent. */
	static String text(JsonObject data, String name) {
		JsonElement e = data.get(name);
		if (e == null || e.isJsonNull()) {
			return null;
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}
}
