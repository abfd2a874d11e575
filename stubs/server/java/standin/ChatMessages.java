/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat messages of the IM handler: p2pmsg (from, to, msg) and sendgroupmsg (userid, groupid, msg) store
 * each message for its receivers (the friend; every other member of the group); receive (from, to) and
 * receivegroup (groupid, to) hand each one over once, as the XML ParserIM reads. Each receiver of a stored
 * message is told by a push ({@link WebPush#notify}). All methods are synchronized.
 */
final class ChatMessages {

	/** One message as sent: to is the friend, or the group's id for a group message (groupId set). */
	private static final class Sent {
		final String uid;
		final String from;
		final String to;
		final String groupId;
		final String time;
		final String msg;
		/** The receivers that have not fetched it yet. */
		final Set<String> waiting = new LinkedHashSet<String>();

		Sent(String uid, String from, String to, String groupId, String msg) {
			this.uid = uid;
			this.from = from;
			this.to = to;
			this.groupId = groupId;
			this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			this.msg = msg;
		}
	}

	private final Accounts accounts;
	private final ImData im;
	private final WebPush push;
	private final List<Sent> sent = new ArrayList<Sent>();
	private int lastUid;

	ChatMessages(Accounts accounts, ImData im, WebPush push) {
		this.accounts = accounts;
		this.im = im;
		this.push = push;
	}

	/** p2pmsg: from, to, msg -> code "0" once stored for to; "1" when from or to is neither user nor watch, or msg is empty. */
	synchronized JsonElement p2pmsg(Map<String, String> params) {
		String from = params.get("from");
		String to = params.get("to");
		String msg = params.get("msg");
		if (!isUser(from) || !isUser(to) || msg == null || msg.isEmpty()) {
			return Http.error("1", "bad message");
		}
		Sent message = new Sent(String.valueOf(++lastUid), from, to, null, msg);
		message.waiting.add(to);
		sent.add(message);
		notifyReceivers(message);
		return Http.ok();
	}

	/** sendgroupmsg: userid, groupid, msg -> code "0" once stored for the other members; "1" for a non-member. */
	synchronized JsonElement sendgroupmsg(Map<String, String> params) {
		String from = params.get("userid");
		String groupId = params.get("groupid");
		String msg = params.get("msg");
		List<String> members = im.membersOf(groupId);
		if (from == null || !members.contains(from) || msg == null || msg.isEmpty()) {
			return Http.error("1", "bad message");
		}
		Sent message = new Sent(String.valueOf(++lastUid), from, groupId, groupId, msg);
		message.waiting.addAll(members);
		message.waiting.remove(from);
		sent.add(message);
		notifyReceivers(message);
		return Http.ok();
	}

	/** receive: from, to -> (as text) &lt;chat&gt; with the messages from sent to to not fetched yet, oldest first. */
	synchronized JsonElement receive(Map<String, String> params) {
		return fetch(params.get("from"), null, params.get("to"));
	}

	/** receivegroup: groupid, to -> (as text) &lt;chat&gt; with the group's messages for to not fetched yet, oldest first. */
	synchronized JsonElement receivegroup(Map<String, String> params) {
		return fetch(null, params.get("groupid"), params.get("to"));
	}

	/** The texts sent from a user to a friend or a group (its id), oldest first, fetched or not. */
	synchronized List<String> sentTexts(String from, String to) {
		List<String> texts = new ArrayList<String>();
		for (Sent message : sent) {
			if (message.from.equals(from) && message.to.equals(to)) {
				texts.add(message.msg);
			}
		}
		return texts;
	}

	/** Stores a message from one user to another as p2pmsg does, for a test that plays the other side. */
	synchronized boolean send(String from, String to, String msg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("from", from);
		params.put("to", to);
		params.put("msg", msg);
		return "0".equals(p2pmsg(params).getAsJsonObject().get("code").getAsString());
	}

	/** addfriend: from asks to (see ImData.askFriend), and to is told by the action message "addfriend". */
	synchronized boolean askFriend(String from, String to) {
		return im.askFriend(from, to) && send(from, to, action(from, "addfriend"));
	}

	/** The message that tells of an action of the user: &lt;user id=U&gt;&lt;action&gt;A&lt;/action&gt;&lt;/user&gt;. */
	static String action(String user, String action) {
		return "<user id=" + user + "><action>" + action + "</action></user>";
	}

	/** Stores a message from a member to its group as sendgroupmsg does, for a test that plays the member. */
	synchronized boolean sendToGroup(String from, String groupId, String msg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", from);
		params.put("groupid", groupId);
		params.put("msg", msg);
		return "0".equals(sendgroupmsg(params).getAsJsonObject().get("code").getAsString());
	}

	/**
	 * A message of the group for one member only, from the group itself (the server's own messages, e.g.
	 * &lt;sysmsg&gt;); false when to is not a member.
	 */
	synchronized boolean sendFromGroup(String groupId, String to, String msg) {
		if (!im.membersOf(groupId).contains(to)) {
			return false;
		}
		Sent message = new Sent(String.valueOf(++lastUid), groupId, groupId, groupId, msg);
		message.waiting.add(to);
		sent.add(message);
		notifyReceivers(message);
		return true;
	}

	/** Pushes to each receiver of the message how many messages of that chat wait for it. */
	private void notifyReceivers(Sent message) {
		String from = message.groupId == null ? message.from : null;
		for (String receiver : message.waiting) {
			int unread = 0;
			for (Sent other : sent) {
				if (matches(other, from, message.groupId) && other.waiting.contains(receiver)) {
					unread++;
				}
			}
			push.notify(receiver, from == null ? message.groupId : from, from == null, unread);
		}
	}

	/** A friend message from from (groupId null), or a message of the group groupId. */
	private static boolean matches(Sent message, String from, String groupId) {
		return groupId == null ? message.groupId == null && message.from.equals(from) : groupId.equals(message.groupId);
	}

	/**
	 * The XML of the messages to the receiver that it has not fetched, now marked fetched: one item per message
	 * (uid, fromid, toid, time, msg; a group item also groupid), msg escaped. Friend messages are those from
	 * from; group messages those of groupId.
	 */
	private JsonElement fetch(String from, String groupId, String receiver) {
		StringBuilder xml = new StringBuilder("<chat>");
		for (Sent message : sent) {
			if (matches(message, from, groupId) && message.waiting.remove(receiver)) {
				xml.append("<item><uid>").append(message.uid).append("</uid>");
				if (message.groupId != null) {
					xml.append("<groupid>").append(escape(message.groupId)).append("</groupid>");
				}
				xml.append("<fromid>").append(escape(message.from)).append("</fromid><toid>")
						.append(escape(receiver)).append("</toid><time>").append(message.time)
						.append("</time><msg>").append(escape(message.msg)).append("</msg></item>");
			}
		}
		return new JsonPrimitive(xml.append("</chat>").toString());
	}

	private boolean isUser(String id) {
		return id != null && (accounts.nickname(id) != null || im.babyinfo(id) != null);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
