/*
 * Holds a user id and an action name taken from a pushed chat message; only the action can be read
 * back.
 */
package com.evnorex.smartbaby.model.bean;

/**
 * An action pushed in a chat message: &lt;user id=U&gt;&lt;action&gt;A&lt;/action&gt;&lt;/user&gt;.
 */
public class ActionMsg {

	private String userid;

	private String action;

	public ActionMsg(String userid, String action) {
		this.userid = userid;
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
