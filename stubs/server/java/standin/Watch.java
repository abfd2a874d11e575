/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonObject;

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

	/** null as "", so the app never reads the text "null". */
	static String text(String s) {
		return s == null ? "" : s;
	}
}
