/*
 * Saves 25 received messages from "friend" and 1 from "other" into the app's MessageDB, then reads
 * them back through getMsg, getNewMsg, clearNewCount and deleteMsg to check paging, unread
 * counting and deletion.
 */
package com.evnorex.smartbaby.im.dataAccess.db;

import static org.junit.Assert.assertEquals;

import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDBTest {

	private static MessageItem received(int i) {
		// Only i varies here; it also becomes the text "m" + i, which the assertions read back
		// through getMessage.
		return new MessageItem("1", "", i, "m" + i, 0, true, 1, "friend", "me", "2", "", "0", "0");
	}

	@Test
	public void historyComesPageByPageOldestFirstAndUnreadUntilCleared() {
		MessageDB db = SmartBabyApplication.getInstance().getMessageDB();
		for (int i = 0; i < 25; i++)
			db.saveMsg("friend", received(i));
		db.saveMsg("other", received(99));

		// Page 0 holds the newest 20 of the 25 messages, oldest first: 25 - 20 = 5, so it runs
		// from m5 to m24. Page 1 gives all 25, so a higher page widens the window instead of
		// moving it.
		List<MessageItem> page0 = db.getMsg("friend", "me", 0);
		assertEquals(20, page0.size());
		assertEquals("m5", page0.get(0).getMessage());
		assertEquals("m24", page0.get(19).getMessage());
		assertEquals(25, db.getMsg("friend", "me", 1).size());

		// Unread counts are kept per chat: clearing "friend" leaves the one message from "other"
		// unread.
		assertEquals(25, db.getNewMsg("friend", "me").size());
		db.clearNewCount("friend", "me");
		assertEquals(0, db.getNewMsg("friend", "me").size());
		assertEquals(1, db.getNewMsg("other", "me").size());

		db.deleteMsg("friend", page0.get(0));
		assertEquals(24, db.getMsg("friend", "me", 1).size());
	}
}
