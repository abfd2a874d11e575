/*
 * Drives the home screen's recent-chats list end to end against the test server: two friends are
 * registered, each pushes unread chats while the home activity is paused, and the list is read
 * back after resume. The push path is imitated by pushFrom, which fires the notifier and waits
 * until the local message database holds the expected count. The test then taps a row and checks
 * that the chat opens with that friend's history and that returning home clears only that friend's
 * unread badge. The pause/resume pairs matter because the list is read again on resume.
 */
package com.evnorex.smartbaby.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.HomeActivity;
import com.evnorex.smartbaby.im.contact.view.ChatActivity;
import com.evnorex.smartbaby.im.push.Notifier;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TalkPageTest extends ServerTestCase {

	private static final String ME = "13800000001";
	private static final String CAROL = "13800000003";
	private static final String DAVE = "13800000004";

	private final SmartBabyApplication app = SmartBabyApplication.getInstance();

	/** What the push receiver does when the server tells of new messages from a friend. */
	private void pushFrom(String friend, int messages) throws Exception {
		new Notifier(app, "1", "0").notify("1", "key", "title", friend, "");
		await(() -> app.getMessageDB().getNewMsg(friend, ME).size() == messages);
	}

	/**
	 * Hidden views yield the empty string, so a row whose unread badge is gone reads as "Name msg
	 * " with a trailing empty part rather than a stale number.
	 */
	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view.isShown() ? view.getText().toString() : "";
	}

	@Test
	public void unreadChatsFromTwoFriendsOpenTheTalkPageNewestFirstAndARowOpensItsChat() throws Exception {
		server.registerUser(ME, MD5Security.code("secret", 16));
		server.registerUser(CAROL, MD5Security.code("x", 16));
		server.registerUser(DAVE, MD5Security.code("x", 16));
		server.setNickname(CAROL, "Carol");
		server.setNickname(DAVE, "Dave");
		server.makeFriends(ME, CAROL);
		server.makeFriends(ME, DAVE);
		PreferenceUtils.rememberUserInfo(app, ME, "secret");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Waits until both friendships reach the local friend table, so later pushes resolve to
		// known contacts.
		await(() -> app.getHelper().getFriendDataDao().countOf() == 2);
		ListView recent = (ListView) home.get().findViewById(R.id.recent_listview);

		home.pause();
		server.sendChat(CAROL, ME, "hi from carol");
		pushFrom(CAROL, 1);
		home.resume();
		// The main looper has not been idled here, so after this first resume the list is still
		// not shown.
		assertFalse(recent.isShown());

		home.pause();
		// Without the pause Dave's messages could share Carol's timestamp second, and the
		// newest-first order checked below would no longer be fixed.
		Thread.sleep(1100); // the server dates messages to the second
		server.sendChat(DAVE, ME, "dave 1");
		server.sendChat(DAVE, ME, "dave 2");
		pushFrom(DAVE, 2);
		home.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(recent.isShown());
		// Dave's row is expected first and shows his last message with 2 unread; Carol's row
		// follows with 1.
		assertEquals(2, recent.getChildCount());
		View first = recent.getChildAt(0);
		assertEquals("Dave dave 2 2", text(first, R.id.recent_list_item_name) + " "
				+ text(first, R.id.recent_list_item_msg) + " " + text(first, R.id.unreadmsg));
		View second = recent.getChildAt(1);
		assertEquals("Carol hi from carol 1", text(second, R.id.recent_list_item_name) + " "
				+ text(second, R.id.recent_list_item_msg) + " " + text(second, R.id.unreadmsg));

		// Tapping the first row opens Dave's chat, which then lists exactly his 2 messages, not
		// counting list headers.
		recent.performItemClick(first, 0, 0);
		ChatActivity chat = startedNext(ChatActivity.class);
		assertEquals(DAVE, app.getCurrentClickFE().getFriendid());
		ListView messages = (ListView) chat.findViewById(R.id.msg_listView);
		assertEquals(2, messages.getAdapter().getCount() - messages.getHeaderViewsCount());
		// Pausing and resuming home again rereads the list: Dave's badge is now hidden, so it
		// reads as empty, while Carol's stays at 1 and the order is unchanged.
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(recent.getChildAt(0), R.id.unreadmsg));
		assertEquals("1", text(recent.getChildAt(1), R.id.unreadmsg));
	}
}
