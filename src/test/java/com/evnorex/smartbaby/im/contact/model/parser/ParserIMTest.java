/*
 * Checks how the IM parser turns the server's XML replies into model objects: one ReceiveMessage
 * per item of a chat reply, one ReceiveGroupMessage carrying its group id for a group reply, and a
 * PushIMNotify for a push notice. Each test calls the shared parser instance directly on a literal
 * XML string, so no server or activity is involved.
 */
package com.evnorex.smartbaby.im.contact.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnorex.smartbaby.im.contact.model.PushIMNotify;
import com.evnorex.smartbaby.im.contact.model.ReceiveGroupMessage;
import com.evnorex.smartbaby.im.contact.model.ReceiveMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserIMTest {

	@Test
	public void aReceiveReplyGivesOneMessagePerItem() {
		// The second message body is entity-escaped in the XML; the parser must hand back the
		// unescaped "<voice src=a.amr />" text that the chat screen recognises as a voice message.
		List<ReceiveMessage> list = ParserIM.getInstance().parseReceiveMessages("<chat>"
				+ "<item><uid>5</uid><fromid>138</fromid><toid>139</toid><time>2026-12-01 08:00:00</time><msg>hi</msg></item>"
				+ "<item><uid>6</uid><fromid>138</fromid><toid>139</toid><time>2026-12-01 08:01:00</time>"
				+ "<msg>&lt;voice src=a.amr /&gt;</msg></item></chat>");

		assertEquals(2, list.size());
		assertEquals("138", list.get(0).getFromID());
		assertEquals("139", list.get(0).getToID());
		assertEquals("2026-12-01 08:00:00", list.get(0).getTime());
		assertEquals("hi", list.get(0).getMsg());
		assertEquals("<voice src=a.amr />", list.get(1).getMsg());
		// A chat element with no items yields an empty list rather than failing.
		assertTrue(ParserIM.getInstance().parseReceiveMessages("<chat></chat>").isEmpty());
	}

	@Test
	public void aGroupReplyKeepsTheGroup() {
		List<ReceiveGroupMessage> list = ParserIM.getInstance().parseReceiveGroupMessages(
				"<chat><item><uid>1</uid><groupid>42</groupid><fromid>138</fromid><toid>139</toid>"
						+ "<time>2026-12-01 08:00:00</time><msg>all</msg></item></chat>");

		// The group id comes from the groupid element; the other fields are read as for a
		// one-to-one message.
		assertEquals("42", list.get(0).getGroupid());
		assertEquals("all", list.get(0).getMsg());
	}

	@Test
	public void aPushNotifySaysWhoSentHowManyAndWhetherToAGroup() throws Exception {
		PushIMNotify p = ParserIM.getInstance().parsePushIMNotify(
				"<notify><fromid>42</fromid><toid>139</toid><unread>3</unread><isgroup>1</isgroup></notify>");

		assertEquals("42", p.getFromID());
		assertEquals("139", p.getToID());
		// The unread count is returned as an int, so "3" becomes 3.
		assertEquals(3, p.getUnRead());
		assertTrue(p.isGroup());
		// Only "1" marks a group notice; the word "true" does not, and missing toid and unread
		// elements do not stop parsing.
		assertFalse(ParserIM.getInstance().parsePushIMNotify(
				"<notify><fromid>1</fromid><isgroup>true</isgroup></notify>").isGroup());
	}
}
