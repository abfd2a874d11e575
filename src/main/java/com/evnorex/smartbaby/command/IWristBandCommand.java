/*
 * Single-method contract that the wrist-band command classes in this package implement.
 */
package com.evnorex.smartbaby.command;

public interface IWristBandCommand {
	public void execCommand();
}
