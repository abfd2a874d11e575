/*
 * Holds the nickname that Gson fills from the user info reply.
 */
package com.evnorex.smartbaby.model.bean;

/**
 * Reply of getuserinfo, read by Gson: {"nickname": ..}.
 */
public class UserName {

	private String nickname;

	public String getNickname() {
		return nickname;
	}
}
