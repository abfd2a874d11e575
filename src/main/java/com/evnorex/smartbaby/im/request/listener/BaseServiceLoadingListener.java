/*
 * No-op ServiceLoadingListener; subclasses override only the loading callbacks they need and
 * inherit empty bodies for the rest.
 */
package com.evnorex.smartbaby.im.request.listener;

public class BaseServiceLoadingListener implements ServiceLoadingListener{

	@Override
	public void onLoadingStarted() {
		
	}

	@Override
	public void onLoadingFailed(int errorCode, String errMsg) {
		
	}

	@Override
	public void onLoadingComplete(Object msg) {
		
	}

	@Override
	public void onLoadingCancelled() {
		
	}

}
