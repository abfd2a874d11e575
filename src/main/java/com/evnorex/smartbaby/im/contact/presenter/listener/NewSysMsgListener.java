/*
 * Single no-argument callback signalling that a new system message arrived.
 */
package com.evnorex.smartbaby.im.contact.presenter.listener;

/**
 * @ClassName: NewSysMsgListener
 */
public interface NewSysMsgListener {
	public void onNewSysMsg();

}
