/*
 * Holds one name and phone pair that is set in the constructor and exposed only through getters.
 */
package com.evnorex.smartbaby.model.bean;

/**
 * One name/phone pair of the watch's family (SOS) list or whitelist. Gson writes and reads it
 * as {"mobile":..,"name":..}.
 */
public class FamilyPhone {

	private String mobile;

	private String name;

	public FamilyPhone(String mobile, String name) {
		this.mobile = mobile;
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getName() {
		return name;
	}
}
