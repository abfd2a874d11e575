/*
 * Serves both as the Gson model of a child's watch record from the server and as the ORMLite row
 * stored for it, so each field carries a column annotation and, where keys differ, its JSON name.
 * The list-like data, family and ordinary phone numbers, stays as JSON text in single string
 * columns rather than in separate tables. Every value, including height, weight and mode, is kept
 * as a String.
 */
package com.evnorex.smartbaby.model.bean;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A child wearing a watch. The watch's phone number is the key of the table. Where the server's
 * JSON key differs from the field name it is given with @SerializedName; QRCode is imei+imsi
 * (30 characters) and headPath is a local file, neither comes as one key.
 */
@DatabaseTable
public class Child {

	// 手表号码，主键
	@DatabaseField(id = true)
	private String phone;

	// 家长联系的手机号
	@DatabaseField
	private String mobile;

	@DatabaseField
	private String name;

	// "boy" / "girl"
	@DatabaseField
	private String sex;

	// yyyy-MM-dd
	@DatabaseField
	private String birthday;

	@DatabaseField
	private String height;

	@DatabaseField
	private String weight;

	// 班级
	@SerializedName("class")
	@DatabaseField
	private String grade;

	@SerializedName("sn")
	@DatabaseField
	private String serial;

	// imei + imsi
	@DatabaseField
	private String QRCode;

	@SerializedName("mac")
	@DatabaseField
	private String bleMac;

	// 本地头像文件路径
	@DatabaseField
	private String headPath;

	// "1" 省电, "2" 体验, "3" 跟踪
	@SerializedName("mode")
	@DatabaseField
	private String workModel;

	// JSON text of the FamilyPhone list (familyphones)
	@DatabaseField
	private String family;

	// JSON text of the FamilyPhone list (normalphones)
	@DatabaseField
	private String normalphones;

	// "true" when the watch is to be shut down
	@DatabaseField
	private String closeDevice;

	/**
	 * ORMLite builds objects through this no-arg constructor when reading rows, then fills the
	 * fields.
	 */
	public Child() {
	}

	/**
	 * The key of the table, which is the phone number.
	 */
	public String getId() {
		// getId and getPhone return the same field; the phone is the primary key, so two Child
		// objects with one phone map to one row.
		return phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getQRCode() {
		return QRCode;
	}

	public void setQRCode(String QRCode) {
		this.QRCode = QRCode;
	}

	public String getBleMac() {
		return bleMac;
	}

	public void setBleMac(String bleMac) {
		this.bleMac = bleMac;
	}

	public String getHeadPath() {
		return headPath;
	}

	public void setHeadPath(String headPath) {
		this.headPath = headPath;
	}

	public String getWorkModel() {
		return workModel;
	}

	public void setWorkModel(String workModel) {
		this.workModel = workModel;
	}

	public String getFamily() {
		return family;
	}

	/**
	 * Takes the list already serialized as JSON text, for example by JsonUtils.list2Json of a
	 * FamilyPhoneList; nothing here checks the format.
	 */
	public void setFamily(String family) {
		this.family = family;
	}

	public String getNormalphones() {
		return normalphones;
	}

	public void setNormalphones(String normalphones) {
		this.normalphones = normalphones;
	}

	public String getCloseDevice() {
		return closeDevice;
	}

	/**
	 * Stored as text, so shutdown is marked by the string "true" and not by a boolean.
	 */
	public void setCloseDevice(String closeDevice) {
		this.closeDevice = closeDevice;
	}
}
