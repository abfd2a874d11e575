/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Small helpers the handlers share: reading a request, parsing a form, sending a reply. */
final class Http {

	private Http() {
	}

	/** The request body as UTF-8 text (read fully, so the connection can be kept alive). */
	static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Splits "a=1&b=2"; values are URL-decoded only when decode is true. */
	static Map<String, String> form(String text, boolean decode) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return params;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode ? decode(name) : name, decode ? decode(value) : value);
		}
		return params;
	}

	/** The query of the request URI (absolute when it came through the proxy), decoded. */
	static Map<String, String> query(HttpExchange exchange) {
		return form(exchange.getRequestURI().getRawQuery(), true);
	}

	/** A reply {"code":code,"msg":msg}. */
	static JsonObject error(String code, String msg) {
		JsonObject reply = new JsonObject();
		reply.addProperty("code", code);
		reply.addProperty("msg", msg);
		return reply;
	}

	/** A reply {"code":"0"}. */
	static JsonObject ok() {
		JsonObject reply = new JsonObject();
		reply.addProperty("code", "0");
		return reply;
	}

	static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8",
				json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
