/*
 * Single no-argument callback that implementers receive for new-message list events.
 */
package com.evnorex.smartbaby.im.contact.presenter.listener;

public interface NewMessageListViewListener  {
    /**
     * 刷新数据接口
     */
    public void onNewMessageRefresh();

}
