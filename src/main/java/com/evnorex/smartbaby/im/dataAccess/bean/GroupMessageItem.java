/*
 * Extends MessageItem with the id of the group a message belongs to; an instance is built either
 * from an existing item or from every field.
 */
package com.evnorex.smartbaby.im.dataAccess.bean;

/**
 * A group chat message: a MessageItem that also names its group.
 */
public class GroupMessageItem extends MessageItem {

	private String groupId;

	/**
	 * Copies item and adds the group.
	 */
	public GroupMessageItem(MessageItem item, String groupId) {
		// Copies each field through its getter, in the superclass constructor's order; a field
		// added to MessageItem must be added here too.
		super(item.getMsgType(), item.getName(), item.getDate(), item.getMessage(), item.getHeadImg(),
				item.isComMeg(), item.getIsNew(), item.getFromID(), item.getToID(), item.getState(),
				item.getTimeLength(), item.getIsReceivedPlaying(), item.getIsPlay());
		this.groupId = groupId;
	}

	/**
	 * Same fields as MessageItem's constructor, with groupId placed between toID and state.
	 */
	public GroupMessageItem(String msgType, String name, long date, String message, int headImg,
			boolean isComMeg, int isNew, String fromID, String toID, String groupId, String state,
			String timeLength, String isReceivedPlaying, String isPlay) {
		super(msgType, name, date, message, headImg, isComMeg, isNew, fromID, toID, state,
				timeLength, isReceivedPlaying, isPlay);
		this.groupId = groupId;
	}
}
