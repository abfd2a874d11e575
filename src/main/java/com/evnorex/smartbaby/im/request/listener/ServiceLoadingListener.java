/*
 * Callbacks reporting that a service load started, failed with a code and message, completed with
 * a result object, or was cancelled.
 */
package com.evnorex.smartbaby.im.request.listener;

public interface ServiceLoadingListener{
	
	public void onLoadingStarted();
	
	public void onLoadingFailed(int errorCode,String errMsg);
	
	public void onLoadingComplete(Object msg);
	
	public void onLoadingCancelled();
}
