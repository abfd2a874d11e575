/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.baidu.android.pushservice.PushManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * POST /Handles/WebPush.asmx/login and /logout (form, URL-encoded) and the pushes the server sends. login
 * (xml=&lt;login&gt;&lt;userId/&gt;&lt;channelId/&gt;...&lt;name/&gt;...&lt;/login&gt;) keeps the push channel of
 * the user named in name; logout (xml=the user's name) drops it. Both answer as an ASMX method does: a
 * &lt;string&gt; whose text is the XML of the user's push settings (&lt;settings&gt;&lt;userName/&gt;
 * &lt;recMsgPush/&gt;&lt;recSysPush/&gt;&lt;/settings&gt;, true until set). When the server stores a message for a
 * user it pushes &lt;notify&gt;&lt;fromid/&gt;&lt;toid/&gt;&lt;unread/&gt;&lt;isgroup/&gt;&lt;/notify&gt; to the user's
 * channel through the push stand-in (PushManager.pushToChannel). All methods are synchronized.
 */
final class WebPush implements HttpHandler {

	/** One method: the form in, the user whose settings are answered out (null: unknown request). */
	interface Method {
		String run(Map<String, String> form) throws Exception;
	}

	private final Map<String, Method> methods = new HashMap<String, Method>();
	/** user -> the channel id of the app that logged in last */
	private final Map<String, String> channels = new HashMap<String, String>();
	/** user -> {recMsgPush, recSysPush} */
	private final Map<String, boolean[]> settings = new HashMap<String, boolean[]>();

	WebPush() {
		methods.put("login", this::login);
		methods.put("logout", this::logout);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Method method = methods.get(path.substring(path.lastIndexOf('/') + 1));
		String user = null;
		try {
			user = method == null ? null : method.run(Http.form(Http.body(exchange), true));
		} catch (Exception e) {
			// a form that is not the XML the app sends
		}
		if (user == null) {
			Http.send(exchange, 500, "text/plain; charset=utf-8", "bad request".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Http.send(exchange, 200, "text/xml; charset=utf-8", answer(user).getBytes(StandardCharsets.UTF_8));
	}

	/** xml=&lt;login&gt;...&lt;/login&gt; -> the user (name) now has the channel (channelId). */
	private synchronized String login(Map<String, String> form) throws Exception {
		Element login = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(form.get("xml")))).getDocumentElement();
		String user = child(login, "name");
		if (user == null) {
			return null;
		}
		channels.put(user, child(login, "channelId"));
		return user;
	}

	/** xml=the user's name -> the user has no channel any more. */
	private synchronized String logout(Map<String, String> form) {
		String user = form.get("xml");
		channels.remove(user);
		return user;
	}

	/** The ASMX answer: &lt;string&gt; around the escaped settings XML of the user. */
	private synchronized String answer(String user) {
		boolean[] set = settingsOf(user);
		String inner = "<settings><userName>" + escape(user) + "</userName><recMsgPush>" + set[0]
				+ "</recMsgPush><recSysPush>" + set[1] + "</recSysPush></settings>";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + escape(inner)
				+ "</string>";
	}

	/** Sets the user's push settings, as the pushSwitch method would. */
	synchronized void setSettings(String user, boolean recMsgPush, boolean recSysPush) {
		settings.put(user, new boolean[] { recMsgPush, recSysPush });
	}

	/** The channel id the user's app registered at login, or null (never logged in, or logged out). */
	synchronized String channelOf(String user) {
		return channels.get(user);
	}

	/**
	 * Tells the user's app of unread messages from a friend (from) or of a group (from = its id, group true);
	 * false when the user has no channel or no app holds it.
	 */
	synchronized boolean notify(String user, String from, boolean group, int unread) {
		String xml = "<notify><fromid>" + escape(from) + "</fromid><toid>" + escape(user) + "</toid><unread>" + unread
				+ "</unread><isgroup>" + (group ? "1" : "0") + "</isgroup></notify>";
		return PushManager.pushToChannel(channels.get(user), xml);
	}

	private boolean[] settingsOf(String user) {
		boolean[] set = settings.get(user);
		return set == null ? new boolean[] { true, true } : set;
	}

	private static String child(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
