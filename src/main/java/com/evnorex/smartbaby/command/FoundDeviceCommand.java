/*
 * Wrist-band command; execCommand is empty, so calling it has no effect.
 */
package com.evnorex.smartbaby.command;

public class FoundDeviceCommand implements IWristBandCommand {

	@Override
	public void execCommand() {
	}

}
