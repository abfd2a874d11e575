/*
 * Single-method callback that an implementor runs whenever a position refresh is signalled.
 */
package com.evnorex.smartbaby.fragment;

/**
 * 位置刷新监听
 *
 */
public interface PositionUpdateListener {

	public abstract void onPositionRefresh();

}
