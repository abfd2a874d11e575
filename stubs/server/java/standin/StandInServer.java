/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's server, kept in memory, reached as the JVM's HTTP proxy: the app keeps its fixed addresses
 * (203.0.113.10 / 203.0.113.1), {@link #useAsProxy()} points http.proxyHost/http.proxyPort here, and each
 * proxied request arrives with its absolute URI, whose path picks the handler. Both hosts are one API.
 * Everything it answers comes from what was sent to it or put in by the methods below.
 */
public class StandInServer {

	private final int requestedPort;
	private final Accounts accounts = new Accounts();
	private final FileHandler files = new FileHandler();
	private HttpServer http;
	private ExecutorService executor;

	/** A server on a free port of 127.0.0.1. */
	public StandInServer() {
		this(0);
	}

	/** A server on the given port of 127.0.0.1 (0 = a free port). */
	public StandInServer(int port) {
		requestedPort = port;
	}

	/** Starts listening; the SOCKS listener for the raw upload to 203.0.113.10:5889 will start here too. */
	public StandInServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		http.createContext("/appop", new AppOpHandler(accounts));
		http.createContext("/Handles/IMInterface64.ashx", new ImHandler(accounts));
		http.createContext("/handles/SMSVerifyCode.ashx", new SmsHandler(accounts));
		http.createContext("/", files);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The port the HTTP proxy listens on. */
	public int getPort() {
		return http.getAddress().getPort();
	}

	/**
	 * Sends every http:// request of this JVM here: http.proxyHost=127.0.0.1, http.proxyPort=getPort(), and an
	 * empty http.nonProxyHosts so no host (127.x included) is bypassed. The properties stay after stop(), so a
	 * request sent later fails instead of going out.
	 */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.setProperty("http.nonProxyHosts", "");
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
}
