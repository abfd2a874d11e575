/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A registered watch and the details of the child wearing it; the watch's phone number is its id. The
 * details can change later (babyinfo_set), so only the phone is final.
 */
final class Watch {

	final String phone;
	String imei;
	String imsi;
	String sn;
	String mac;
	/** the child's name, also the watch's nickname in IM */
	String name;
	String sex;
	String birthday;
	String height;
	String weight;
	/** sent and read as "class" */
	String grade;
	/** the number the app dials to call the watch */
	String mobile;
	/** what the _get cmds answer, by their data key: familyphones, normalphones, mode, steps */
	final Map<String, JsonElement> settings = new HashMap<String, JsonElement>();
	/** the commands passed on to the watch, oldest first: "cmd data" with the data as sent, less the phone */
	final List<String> pending = new ArrayList<String>();

	Watch(String phone, String imei, String imsi, String sn, String mac, String name, String sex,
			String birthday, String height, String weight, String grade, String mobile) {
		this.phone = phone;
		this.imei = imei;
		this.imsi = imsi;
		this.sn = sn;
		this.mac = mac;
		this.name = name;
		this.sex = sex;
		this.birthday = birthday;
		this.height = height;
		this.weight = weight;
		this.grade = grade;
		this.mobile = mobile;
	}

	/** One babyinfo_get item: every key present, all strings, "" for what is unknown. */
	JsonObject toBabyinfo() {
		JsonObject item = new JsonObject();
		item.addProperty("phone", phone);
		item.addProperty("mobile", text(mobile));
		item.addProperty("birthday", text(birthday));
		item.addProperty("name", text(name));
		item.addProperty("sex", text(sex));
		item.addProperty("weight", text(weight));
		item.addProperty("height", text(height));
		item.addProperty("sn", text(sn));
		item.addProperty("class", text(grade));
		item.addProperty("imei", text(imei));
		item.addProperty("imsi", text(imsi));
		item.addProperty("mac", text(mac));
		return item;
	}

	/**
	 * babyinfo_set: the details are replaced by the ones sent (all keys of a babyinfo_get item but phone);
	 * a key left out is unknown afterwards.
	 */
	void setBabyinfo(JsonObject data) {
		imei = AppOpHandler.text(data, "imei");
		imsi = AppOpHandler.text(data, "imsi");
		sn = AppOpHandler.text(data, "sn");
		mac = AppOpHandler.text(data, "mac");
		name = AppOpHandler.text(data, "name");
		sex = AppOpHandler.text(data, "sex");
		birthday = AppOpHandler.text(data, "birthday");
		height = AppOpHandler.text(data, "height");
		weight = AppOpHandler.text(data, "weight");
		grade = AppOpHandler.text(data, "class");
		mobile = AppOpHandler.text(data, "mobile");
	}

	/** null as "", so the app never reads the text "null". */
	static String text(String s) {
		return s == null ? "" : s;
	}
}
