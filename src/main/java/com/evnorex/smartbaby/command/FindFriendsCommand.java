/*
 * Wrist-band command whose execCommand has an empty body, so calling it does nothing.
 */
package com.evnorex.smartbaby.command;

public class FindFriendsCommand implements IWristBandCommand {

	@Override
	public void execCommand() {
	}
}
