/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every GET that is not an API call: /update.xml (the files offered, see {@link #offer}), /update/&lt;name&gt;
 * (an offered file's bytes), /head/&lt;name&gt; and /fileserver/&lt;name&gt; (one store of uploaded files).
 * Anything else is a 404.
 */
final class FileHandler implements HttpHandler {

	/** Where the offered files are served; update.xml points its url attributes here. */
	static final String UPDATE_URL = "http://203.0.113.10/update/";

	/** One file listed in update.xml. */
	private static final class Offer {
		final int ver;
		final String dest;
		final boolean exe;
		final byte[] bytes;

		Offer(int ver, String dest, boolean exe, byte[] bytes) {
			this.ver = ver;
			this.dest = dest;
			this.exe = exe;
			this.bytes = bytes;
		}
	}

	/** name -> offer, in the order offered */
	private final Map<String, Offer> offers = new LinkedHashMap<String, Offer>();
	/** name -> bytes: heads and other uploaded files */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	synchronized void offer(String name, int ver, String dest, boolean exe, byte[] bytes) {
		offers.put(name, new Offer(ver, dest, exe, bytes));
	}

	/** Stores a file under its name: heads put in by tests, and files uploaded through {@link SocksListener}. */
	void put(String name, byte[] bytes) {
		files.put(name, bytes);
	}

	/** A stored file's bytes, or null when none has the name. */
	byte[] get(String name) {
		return files.get(name);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Http.body(exchange);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/update.xml")) {
			Http.send(exchange, 200, "text/xml; charset=utf-8", updateXml().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/update/")) {
			Offer offer = offerOf(path.substring("/update/".length()));
			sendBytes(exchange, path, offer == null ? null : offer.bytes);
		} else if (path.startsWith("/head/")) {
			sendBytes(exchange, path, files.get(path.substring("/head/".length())));
		} else if (path.startsWith("/fileserver/")) {
			sendBytes(exchange, path, files.get(path.substring("/fileserver/".length())));
		} else {
			Http.notFound(exchange);
		}
	}

	private synchronized Offer offerOf(String name) {
		return offers.get(name);
	}

	/** &lt;update&gt; with one &lt;file name url ver dest exe/&gt; per offer; no children when nothing is offered. */
	private synchronized String updateXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><update>");
		for (Map.Entry<String, Offer> e : offers.entrySet()) {
			Offer offer = e.getValue();
			xml.append("<file name=\"").append(escape(e.getKey()))
					.append("\" url=\"").append(escape(UPDATE_URL + e.getKey()))
					.append("\" ver=\"").append(offer.ver)
					.append("\" dest=\"").append(escape(offer.dest))
					.append("\" exe=\"").append(offer.exe)
					.append("\"/>");
		}
		return xml.append("</update>").toString();
	}

	private static void sendBytes(HttpExchange exchange, String path, byte[] bytes) throws IOException {
		if (bytes == null) {
			Http.notFound(exchange);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(path);
		Http.send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
