/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's server, kept in memory, reached as the JVM's HTTP proxy: the app keeps its fixed addresses
 * (203.0.113.10 / 203.0.113.1), {@link #useAsProxy()} points http.proxyHost/http.proxyPort here, and each
 * proxied request arrives with its absolute URI, whose path picks the handler. Both hosts are one API.
 * The raw file upload socket (203.0.113.10:5889) arrives through the JVM's SOCKS proxy, a second listener
 * ({@link SocksListener}). Everything it answers comes from what was sent to it or put in by the methods below.
 */
public class StandInServer {

	private final int requestedPort;
	private final Positions positions = new Positions();
	private final Accounts accounts = new Accounts();
	private final ImData im = new ImData(accounts);
	private final FileHandler files = new FileHandler();
	private final WebPush push = new WebPush();
	private final ChatMessages chat = new ChatMessages(accounts, im, push);
	private final AppOpHandler appOp = new AppOpHandler(accounts, im, positions);
	private HttpServer http;
	// path -> requests answered
	private final Map<String, Integer> answeredPaths = new HashMap<String, Integer>();
	private final Filter answered = new Filter() {
		@Override
		public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
			chain.doFilter(exchange);
			synchronized (answeredPaths) {
				answeredPaths.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
			}
		}

		@Override
		public String description() {
			return "counts the answered requests";
		}
	};
	private SocksListener socks;
	private ExecutorService executor;

	/** A server on a free port of 127.0.0.1. */
	public StandInServer() {
		this(0);
	}

	/** A server on the given port of 127.0.0.1 (0 = a free port). */
	public StandInServer(int port) {
		requestedPort = port;
	}

	/** Starts listening: the HTTP proxy, and the SOCKS listener (a free port) for the raw upload to 203.0.113.10:5889. */
	public StandInServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		http.createContext("/appop", appOp).getFilters().add(answered);
		http.createContext("/Handles/IMInterface64.ashx", new ImHandler(accounts, im, chat)).getFilters().add(answered);
		http.createContext("/handles/SMSVerifyCode.ashx", new SmsHandler(accounts)).getFilters().add(answered);
		http.createContext("/Handles/WebPush.asmx/", push).getFilters().add(answered);
		http.createContext("/", files).getFilters().add(answered);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.start();
		socks = new SocksListener(files, executor);
		socks.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		try {
			socks.close();
		} catch (IOException e) {
			// already closed
		}
		executor.shutdownNow();
	}

	/** How many requests for this path it has answered, so a test knows the app's request came and went. */
	public int requests(String path) {
		synchronized (answeredPaths) {
			Integer n = answeredPaths.get(path);
			return n == null ? 0 : n;
		}
	}

	/** The next request of this /appop cmd is answered millis late, so that a later request's answer lands first. */
	public void delayNext(String cmd, long millis) {
		appOp.delayNext(cmd, millis);
	}

	/** The port the HTTP proxy listens on. */
	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The port the SOCKS listener (the raw upload) listens on. */
	public int getSocksPort() {
		return socks.getPort();
	}

	/**
	 * Sends every http:// request of this JVM here: http.proxyHost=127.0.0.1, http.proxyPort=getPort(), and an
	 * empty http.nonProxyHosts so no host (127.x included) is bypassed. Plain sockets come here too:
	 * socksProxyHost=127.0.0.1, socksProxyPort=getSocksPort() (sockets to localhost/127.x still go direct).
	 * The properties stay after stop(), so a request sent later fails instead of going out.
	 */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("socksProxyHost", "127.0.0.1");
		System.setProperty("socksProxyPort", String.valueOf(getSocksPort()));
	}

	/** Registers a user as the reg cmd does; false when the phone is already registered. */
	public boolean registerUser(String phone, String pwdmd5) {
		return accounts.register(phone, pwdmd5);
	}

	/** The password MD5 stored for the phone, or null for an unknown phone. */
	public String pwdmd5Of(String phone) {
		return accounts.pwdmd5(phone);
	}

	/** The last token login gave the phone, or null. */
	public String tokenOf(String phone) {
		return accounts.lastToken(phone);
	}

	/** The last code sent to the phone by action=send, as the SMS would show it; null when none was sent. */
	public String lastSmsCode(String phone) {
		return accounts.lastSms(phone);
	}

	/** The user's nickname ("" until set), or null for an unknown phone. */
	public String nicknameOf(String phone) {
		return accounts.nickname(phone);
	}

	/** Sets the nickname as renickname does; false for an unknown phone. */
	public boolean setNickname(String phone, String nickname) {
		return accounts.setNickname(phone, nickname);
	}

	/**
	 * Lists a file in update.xml as &lt;file name url ver dest exe/&gt;, its url being
	 * http://203.0.113.10/update/&lt;name&gt;, where its bytes are served.
	 */
	public void offerUpdate(String name, int ver, String dest, boolean exe, byte[] bytes) {
		files.offer(name, ver, dest, exe, bytes);
	}

	/** Stores an image served at /head/&lt;name&gt; and /fileserver/&lt;name&gt;. */
	public void putHead(String name, byte[] bytes) {
		files.put(name, bytes);
	}

	/** The bytes uploaded (or put) under the name, as /fileserver/ and /head/ serve them; null when absent. */
	public byte[] uploaded(String name) {
		return files.get(name);
	}

	/**
	 * Registers a watch and its child's details, as babyinfo_get returns them (grade is sent as "class",
	 * mobile is the number dialled to call the watch); null is sent as "". False when the phone is already a watch.
	 */
	public boolean registerWatch(String phone, String imei, String imsi, String sn, String mac, String name,
			String sex, String birthday, String height, String weight, String grade, String mobile) {
		return im.registerWatch(new Watch(phone, imei, imsi, sn, mac, name, sex, birthday, height, weight, grade,
				mobile));
	}

	/**
	 * Binds a registered watch to a registered user as the server does: a new family group, named after the
	 * child and created by the user, with the user and the watch as members. Returns the new group's id; null
	 * when the watch or the user is unknown. Each call makes a new group.
	 */
	public String bindWatch(String watchPhone, String userPhone) {
		return im.bindWatch(watchPhone, userPhone);
	}

	/**
	 * The commands the stand-in keeps for the watch to fetch, oldest first, each "cmd data": the data as the app
	 * sent it, less the phone, e.g. "dev_switch {\"action\":0}". Empty for an unknown watch.
	 */
	public List<String> pendingCommands(String watchPhone) {
		return im.pending(watchPhone);
	}

	/**
	 * Sets a watch's setting as its _set cmd would: key is the data key the _get cmd answers (familyphones,
	 * normalphones, mode, steps), json its value. False for an unknown watch.
	 */
	public boolean putWatchSetting(String watchPhone, String key, String json) {
		return im.putSetting(watchPhone, key, JsonParser.parseString(json));
	}

	/** A watch's setting (see {@link #putWatchSetting}) as JSON text; null when unset or the watch is unknown. */
	public String watchSetting(String watchPhone, String key) {
		JsonElement value = im.setting(watchPhone, key);
		return value == null ? null : value.toString();
	}

	/**
	 * A detail of the watch's child as babyinfo_get sends it (name, mobile, sn, height, class, ...); null for an
	 * unknown watch.
	 */
	public String watchDetail(String watchPhone, String key) {
		JsonObject item = im.babyinfo(watchPhone);
		return item == null ? null : item.get(key).getAsString();
	}

	/** Adds a member to a group, as its creator would; false for an unknown group or one already a member. */
	public boolean addGroupMember(String groupId, String member) {
		return im.addMember(groupId, member);
	}

	/** The order strings makeorder made for the watch, oldest first. */
	public List<String> ordersOf(String watchPhone) {
		return im.ordersOf(watchPhone);
	}

	/** Makes a and b friends (status "2" on both sides, a the inviter); false when either is neither user nor watch. */
	public boolean makeFriends(String a, String b) {
		return im.makeFriends(a, b);
	}

	/**
	 * from asks to as addfriend does (from's row "0", to's "3", and to is told by a message); false when either
	 * is unknown, the same or a friend.
	 */
	public boolean askFriend(String from, String to) {
		return chat.askFriend(from, to);
	}

	/** Makes a group as ngroup_create does, creator first; its id, or null when an id is neither user nor watch. */
	public String newGroup(String name, String creator, String... members) {
		return im.createGroup(name, creator, java.util.Arrays.asList(members));
	}

	/** The status of owner's friendship row about other ("0" asked, "3" was asked, "2" friends, "1" refused), or null. */
	public String friendStatus(String owner, String other) {
		return im.friendStatus(owner, other);
	}

	/** The ids of the groups the user (or watch) is a member of, oldest first. */
	public List<String> groupsOf(String member) {
		return im.groupsOf(member);
	}

	/** The group's name, or null for an unknown group. */
	public String groupName(String groupId) {
		return im.groupName(groupId);
	}

	/** The group's creator (its manager), or null for an unknown group. */
	public String groupCreator(String groupId) {
		return im.groupCreator(groupId);
	}

	/** The group's member ids in the order they joined, creator first; empty for an unknown group. */
	public List<String> groupMembers(String groupId) {
		return im.membersOf(groupId);
	}

	/** The messages sent (p2pmsg, sendgroupmsg) from a user to a friend or a group (its id), oldest first. */
	public List<String> chatSent(String from, String to) {
		return chat.sentTexts(from, to);
	}

	/** Stores a message from one user (or watch) to another as p2pmsg does; false when either is unknown. */
	public boolean sendChat(String from, String to, String msg) {
		return chat.send(from, to, msg);
	}

	/**
	 * Records a position report of a registered watch as the watch sends it: degrees, and the time in unix
	 * seconds. curpos_get answers the newest, track_get those of a day. False when the phone is not a watch.
	 */
	public boolean reportPosition(String watchPhone, double lat, double lng, long time) {
		if (im.babyinfo(watchPhone) == null) {
			return false;
		}
		positions.report(watchPhone, lat, lng, time);
		return true;
	}

	/** The watch's fences as fence_get answers them: [[{"lat":..,"lng":..}...]...], degrees x 100000. */
	public String fencesOf(String watchPhone) {
		return positions.fences(watchPhone).toString();
	}

	/** The watch's safe area as safearea_set stored it: [{"lat":..,"lng":..}...], degrees x 100000. */
	public String safeAreaOf(String watchPhone) {
		return positions.safeArea(watchPhone).toString();
	}

	/** Stores a message from a member to its group as sendgroupmsg does; false for a non-member. */
	public boolean sendGroupChat(String from, String groupId, String msg) {
		return chat.sendToGroup(from, groupId, msg);
	}

	/**
	 * Tells a user of an action of another user or watch, as a message &lt;user id=from&gt;&lt;action&gt;action
	 * &lt;/action&gt;&lt;/user&gt; (curpos_get: the watch has sent its position); false when either is unknown.
	 */
	public boolean sendAction(String from, String to, String action) {
		return chat.send(from, to, ChatMessages.action(from, action));
	}

	/**
	 * Sends a member of a group a system (type "1"), alarm ("2") or remind ("3") message, as the server's
	 * operators do: &lt;sysmsg type=T&gt;text&lt;/sysmsg&gt; among the group's messages, for that member only;
	 * false when to is not a member.
	 */
	public boolean sendSystemMessage(String groupId, String to, String type, String text) {
		return chat.sendFromGroup(groupId, to, "<sysmsg type=" + type + ">" + text + "</sysmsg>");
	}

	/** The push channel the user's app registered at login (WebPush.asmx/login); null before it or after logout. */
	public String pushChannelOf(String user) {
		return push.channelOf(user);
	}

	/** Sets the push settings the server answers at login, as WebPush.asmx/pushSwitch would. */
	public void setPushSettings(String user, boolean recMsgPush, boolean recSysPush) {
		push.setSettings(user, recMsgPush, recSysPush);
	}
}
