/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/** The accounts the stand-in knows, kept in memory: users, tokens, SMS codes. All methods are synchronized. */
final class Accounts {

	/** One registered user; the phone number is the user id. */
	private static final class User {
		final String phone;
		String pwdmd5;
		String nickname = "";

		User(String phone, String pwdmd5) {
			this.phone = phone;
			this.pwdmd5 = pwdmd5;
		}
	}

	private final Map<String, User> users = new HashMap<String, User>();
	/** token -> phone */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** phone -> the last token issued */
	private final Map<String, String> lastToken = new HashMap<String, String>();
	/** phone -> the last code sent (what the phone received) */
	private final Map<String, String> smsSent = new HashMap<String, String>();
	/** phone -> the code still waiting to be verified */
	private final Map<String, String> smsPending = new HashMap<String, String>();
	/** phones whose code was verified and which may now reset their password once */
	private final Set<String> smsVerified = new HashSet<String>();
	private final Random random = new Random();

	/** Adds a user; false when the phone is already registered. */
	synchronized boolean register(String phone, String pwdmd5) {
		if (users.containsKey(phone)) {
			return false;
		}
		users.put(phone, new User(phone, pwdmd5));
		return true;
	}

	/** The stored password MD5, or null for an unknown phone. */
	synchronized String pwdmd5(String phone) {
		User user = users.get(phone);
		return user == null ? null : user.pwdmd5;
	}

	/** The nickname ("" until one is set), or null for an unknown phone. */
	synchronized String nickname(String phone) {
		User user = users.get(phone);
		return user == null ? null : user.nickname;
	}

	/** False for an unknown phone. */
	synchronized boolean setNickname(String phone, String nickname) {
		User user = users.get(phone);
		if (user == null) {
			return false;
		}
		user.nickname = nickname;
		return true;
	}

	/** Replaces the password when the old one matches; false otherwise. */
	synchronized boolean changePassword(String phone, String oldpwd, String newpwd) {
		User user = users.get(phone);
		if (user == null || !Objects.equals(user.pwdmd5, oldpwd)) {
			return false;
		}
		user.pwdmd5 = newpwd;
		return true;
	}

	/** A new token for the user when the password matches, else null. */
	synchronized String login(String phone, String pwdmd5) {
		User user = users.get(phone);
		if (user == null || !Objects.equals(user.pwdmd5, pwdmd5)) {
			return null;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, phone);
		lastToken.put(phone, token);
		return token;
	}

	/** The phone a token was issued to, or null. */
	synchronized String phoneOfToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	synchronized String lastToken(String phone) {
		return lastToken.get(phone);
	}

	/** Makes a new 6-digit code for the phone, as the SMS would carry it. */
	synchronized String sendSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsSent.put(phone, code);
		smsPending.put(phone, code);
		smsVerified.remove(phone);
		return code;
	}

	synchronized String lastSms(String phone) {
		return smsSent.get(phone);
	}

	/** True when the code is the one waiting for the phone; the code is then used up and the phone may reset. */
	synchronized boolean verifySms(String phone, String code) {
		String pending = smsPending.get(phone);
		if (pending == null || !pending.equals(code)) {
			return false;
		}
		smsPending.remove(phone);
		smsVerified.add(phone);
		return true;
	}

	/** Sets a new password for a user whose SMS code was just verified; false otherwise. Uses up the verification. */
	synchronized boolean resetPassword(String phone, String pwdmd5) {
		User user = users.get(phone);
		if (user == null || !smsVerified.remove(phone)) {
			return false;
		}
		user.pwdmd5 = pwdmd5;
		return true;
	}
}
