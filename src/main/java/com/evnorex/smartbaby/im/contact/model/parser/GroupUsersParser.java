/*
 * Holds one member row while it is parsed. Only userInfo has a getter; it is a JSON string that
 * must be parsed a second time into UserInfoEntity.
 */
package com.evnorex.smartbaby.im.contact.model.parser;

/**
 * One member row of getgroupmember: groupId, memberType and userInfo, which is itself a JSON
 * string of UserInfoEntity.
 */
public class GroupUsersParser {

	private String groupId;

	private String memberType;

	private String userInfo;

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
}
