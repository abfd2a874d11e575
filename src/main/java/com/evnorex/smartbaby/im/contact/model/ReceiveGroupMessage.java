/*
 * Group variant of ReceiveMessage: carries the same five message fields through the superclass
 * plus groupid, which ParserIM fills from a groupid element.
 */
package com.evnorex.smartbaby.im.contact.model;

public class ReceiveGroupMessage extends ReceiveMessage {
    private String groupid;

    public ReceiveGroupMessage(String uID, String fromID, String toID, String time, String msg, String groupid) {
        super(uID, fromID, toID, time, msg);
        this.groupid = groupid;
    }

    public ReceiveGroupMessage() {

    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }
}
