/*
 * Single no-argument callback signalling that a new contact arrived.
 */
package com.evnorex.smartbaby.im.contact.presenter.listener;

/**
 * @ClassName: NewContactListener
 */
public interface NewContactListener {
	public void onNewContact();

}
