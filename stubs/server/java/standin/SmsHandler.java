/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * GET /handles/SMSVerifyCode.ashx?action=send&mobile=P makes a 6-digit code for P (tests read it with
 * {@link StandInServer#lastSmsCode}); ?action=verify&mobile=P&code=C answers {"code":0} when C matches, else {"code":1}.
 */
final class SmsHandler implements HttpHandler {

	private final Accounts accounts;

	SmsHandler(Accounts accounts) {
		this.accounts = accounts;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = Http.query(exchange);
		String action = query.get("action");
		String mobile = query.get("mobile");
		int code = 1;
		if ("send".equals(action)) {
			accounts.sendSms(mobile);
			code = 0;
		} else if ("verify".equals(action)) {
			code = accounts.verifySms(mobile, query.get("code")) ? 0 : 1;
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("code", code);
		Http.sendJson(exchange, reply);
	}
}
