/*
 * Calls CommandHttpRequest and Command directly against the test server, with no screen involved.
 * send wraps cmd and data in one JSON object, puts its text under the "data" parameter and waits
 * on an AtomicReference. The listener fills that reference from the callback: a JSONObject on
 * success, or an "error ..." string on failure. A string makes the cast in send throw a
 * ClassCastException, which fails the test. The tests cover the login token, the token naming the
 * user for pwd_set, failing watch commands and the IM post request.
 */
package com.evnorex.smartbaby.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.Command;
import com.evnorex.smartbaby.util.MD5Security;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class CommandHttpRequestTest extends ServerTestCase {

	/** Sends a cmd the way the screens build it: the JSON text under "data". */
	private JSONObject send(String url, String cmd, Map<String, Object> data) throws Exception {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("cmd", cmd);
		// The inner data is nested as a JSON object, and the whole body is then sent as text under
		// the parameter named data.
		body.put("data", new JSONObject(data));
		Map<String, String> params = new HashMap<String, String>();
		params.put("data", new JSONObject(body).toString());
		final AtomicReference<Object> reply = new AtomicReference<Object>();
		CommandHttpRequest.sendRequest(url, params, new OnCommandResponseListener() {
			public void onSuceess(JSONObject response) {
				reply.set(response);
			}

			public void onError(String message) {
				reply.set("error " + message);
			}
		});
		// The reply arrives from the request's callback, and the AtomicReference makes the value
		// set there visible to this thread.
		await(() -> reply.get() != null);
		return (JSONObject) reply.get();
	}

	private JSONObject login(String user, String pwd) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("user", user);
		data.put("pwdmd5", MD5Security.code(pwd, 16));
		// The login and the pwd_set call below use different hosts, and the same test server
		// answers both.
		return send("http://203.0.113.10:5888/appop", "login", data);
	}

	@Test
	public void loginGivesATokenOnlyForTheRightPassword() throws Exception {
		server.registerUser("13800000001", MD5Security.code("secret", 16));

		String token = login("13800000001", "secret").getJSONObject("data").getString("token");
		// The right password gives a non-empty token equal to the one the server keeps for the
		// user.
		assertNotEquals("", token);
		assertEquals(server.tokenOf("13800000001"), token);

		// The wrong password still gets a reply, with an empty token instead of an error.
		assertEquals("", login("13800000001", "wrong").getJSONObject("data").getString("token"));
	}

	@Test
	public void theTokenHeaderNamesTheUserForPwdSet() throws Exception {
		server.registerUser("13800000002", MD5Security.code("old", 16));
		// The token is set on the application before the call; pwd_set's data names no user, so
		// the server can only find the user through the token.
		SmartBabyApplication.getInstance().setToken(
				login("13800000002", "old").getJSONObject("data").getString("token"));
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("oldpwd", MD5Security.code("old", 16));
		data.put("newpwd", MD5Security.code("new", 16));

		// Code "0" is the success reply, and the server then keeps the new password's MD5Security
		// form.
		assertEquals("0", send("http://203.0.113.1:5888/appop", "pwd_set", data).getString("code"));
		assertEquals(MD5Security.code("new", 16), server.pwdmd5Of("13800000002"));
	}

	@Test
	public void aWatchCommandTheServerNeverAnswersReportsAFailure() throws Exception {
		// With the server stopped, no command gets an answer, so each of them must end in
		// onCommandFailure.
		server.stop();
		final AtomicInteger failures = new AtomicInteger();
		Command.CommandListener listener = new Command.CommandListener() {
			public void onCommandSuccess() {
			}

			public void onCommandFailure() {
				failures.incrementAndGet();
			}
		};

		new Command().setShutDownPhone("13900000009", listener);
		new Command().setWorkModel("13900000009", "1", listener);
		new Command().setPedometer("13900000009", 1, listener);
		// The count reaches 3 only when each of the three commands has failed once.
		await(() -> failures.get() == 3);
	}

	@Test
	public void imPostRequestReachesTheImHandler() throws Exception {
		server.registerUser("13800000003", MD5Security.code("pw", 16));
		server.setNickname("13800000003", "Mum");
		final AtomicReference<String> reply = new AtomicReference<String>();
		// The IM request sends a key=value string, and its listener receives the raw response
		// text, parsed here as JSON.
		CommandHttpRequest.sendIMPostRequest("action=getuserinfo&userid=13800000003",
				new OnIMResponseListener() {
					public void onSuceess(String response) {
						reply.set(response);
					}

					public void onError(String message) {
						reply.set("error " + message);
					}
				});
		await(() -> reply.get() != null);

		assertEquals("Mum", new JSONObject(reply.get()).getString("nickname"));
	}
}
