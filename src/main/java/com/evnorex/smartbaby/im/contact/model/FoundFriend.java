/*
 * Holds one search hit; it has only getters, so its fields are set by reflection. equals and
 * hashCode both use userID alone, two null ids count as equal and hash to 0, so the pair stays
 * consistent in sets and maps.
 */
package com.evnorex.smartbaby.im.contact.model;

/**
 * A user found by finduser (Gson: userID, nickName, sex). Two entries are equal when their
 * userID is, so a list holds each user once.
 */
public class FoundFriend {

	private String userID;

	private String nickName;

	private String sex;

	public String getUserID() {
		return userID;
	}

	public String getNickName() {
		return nickName;
	}

	public String getSex() {
		return sex;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FoundFriend)) {
			return false;
		}
		String other = ((FoundFriend) o).userID;
		return userID == null ? other == null : userID.equals(other);
	}

	@Override
	public int hashCode() {
		return userID == null ? 0 : userID.hashCode();
	}
}
