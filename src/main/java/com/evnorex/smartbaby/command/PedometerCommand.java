/*
 * Wrist-band command; execCommand has an empty body and does nothing when called.
 */
package com.evnorex.smartbaby.command;

public class PedometerCommand implements IWristBandCommand {

	@Override
	public void execCommand() {
	}

}
