/*
 * Callbacks for collecting image keys and clearing cached images; imageKeysList is one static list
 * that every implementer shares.
 */
package com.evnorex.smartbaby.im.contact.presenter.listener;

import java.util.ArrayList;

public interface ClearImageListener {
	public static ArrayList<String> imageKeysList = new ArrayList<String>();

	public void addImagekey(String key);

	public void clearCacheImage(ArrayList<String> imageKeysList);

}
