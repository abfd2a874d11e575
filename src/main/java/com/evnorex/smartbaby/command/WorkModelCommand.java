/*
 * Wrist-band command whose execCommand has an empty body and does nothing.
 */
package com.evnorex.smartbaby.command;

public class WorkModelCommand implements IWristBandCommand {

	@Override
	public void execCommand() {
	}


}
