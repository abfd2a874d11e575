/*
 * Runs the app's push path end to end against the server object inherited from WatchTestCase. Each
 * test sets up users, friendships and groups on the server, logs in, and waits until the server
 * holds the app's push channel. The server then pushes chats, group chats, friend requests, system
 * messages, alarms or watch actions. The test checks the notifications posted under the fixed ids
 * below, what a tap on each opens, and the lists and stored rows that follow. Every check waits
 * through await because the app handles a push some time after it is sent, and static state in
 * Notifier and PositionFragment is reset by hand because it survives from one test to the next.
 */
package com.evnorex.smartbaby.im.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.HomeActivity;
import com.evnorex.smartbaby.activity.MessageCenterActivity;
import com.evnorex.smartbaby.activity.WatchTestCase;
import com.evnorex.smartbaby.fragment.PositionFragment;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.view.ActivityContacts;
import com.evnorex.smartbaby.im.contact.view.ChatActivity;
import com.evnorex.smartbaby.model.bean.SysMsg;
import com.evnorex.smartbaby.model.database.DBUtil;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

public class PushTest extends WatchTestCase {

	private static final String BOB = "13800000002";
	private static final String CAROL = "13800000003";
	// the notification ids Notifier posts under
	private static final int MESSAGES = 10101;
	private static final int SYSTEM = 10102;
	private static final int FRIEND_REQUESTS = 10103;

	/**
	 * The application singleton supplies the per-account database helper and the system services
	 * whose shadows are read.
	 */
	private final SmartBabyApplication app = SmartBabyApplication.getInstance();

	@Before
	public void aFriend() throws Exception {
		server.registerUser(BOB, MD5Security.code("x", 16));
		server.setNickname(BOB, "Bob");
		// The friendship makes the app's friend table non-empty after login, which logInForPush
		// waits for.
		server.makeFriends(USER, BOB);
		// Notifier counts unread messages in static fields, which outlive a test
		Notifier.cancelMessageNotify();
		Notifier.cancelSysMsgNotify();
	}

	/** Logs in as USER; returns the home screen once the server has the app's push channel. */
	private HomeActivity logInForPush() throws Exception {
		HomeActivity home = logIn(USER, "secret");
		// A push channel shows the app has registered for pushes, and a non-empty friend table
		// shows the contacts were stored, so no test pushes before both have happened.
		await(() -> server.pushChannelOf(USER) != null && app.getHelper().getFriendDataDao().countOf() > 0);
		return home;
	}

	/** The notification shown under the id, or null. */
	private Notification notification(int id) {
		// Robolectric's shadow returns null for an id with nothing posted, so null here means
		// never shown or already cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private Notification awaitNotification(int id) throws Exception {
		// Polls until a notification exists under the id, then looks it up once more to return it.
		await(() -> notification(id) != null);
		return notification(id);
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Opens what a tap on the notification opens; it must be of class cls. */
	private static <T extends Activity> T tap(Notification notification, Class<T> cls) {
		// The saved intent is what the PendingIntent would start. Its component is checked first,
		// so a tap that targets another screen fails here instead of being built as cls with the
		// wrong intent.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so whatever it does on
		// arriving from the notification has run when it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// A hidden view reads as "", so when the unread badge is hidden, Bob's row saying hello
		// joins to "Bob hello " instead of "Bob hello 1".
		return view.isShown() ? view.getText().toString() : "";
	}

	/** The chat's messages, its header left out. */
	private static int messages(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		// The adapter counts header views too: one header and one message give a count of 2 and a
		// result of 1.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	@Test
	public void afterLoginThePushIdsAndSettingsAreRegisteredAndLogoutLeaves() throws Exception {
		// The first flag is expected in enable_push_im_service and the second in
		// enable_push_service. Each getBoolean below defaults to the opposite of its expected
		// value, so a key that was never written fails the check.
		server.setPushSettings(USER, true, false);
		HomeActivity home = logIn(USER, "secret");
		SharedPreferences client = app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		SharedPreferences push = app.getSharedPreferences("smt_push", Context.MODE_PRIVATE);
		// The settings are written some time after login, so the test waits for the key before
		// reading either flag.
		await(() -> push.contains("enable_push_service"));
		assertNotNull(server.pushChannelOf(USER));
		// The channel id the app kept in client_preferences must be the one the server was given.
		assertEquals(client.getString("channel_Id", null), server.pushChannelOf(USER));
		assertTrue(push.getBoolean("enable_push_im_service", false));
		assertFalse(push.getBoolean("enable_push_service", true));

		click(home, R.id.exitAccount);
		// Exactly one logout call is expected, and after it the server must hold no channel for
		// USER.
		await(() -> server.requests("/Handles/WebPush.asmx/logout") == 1);
		assertNull(server.pushChannelOf(USER));
	}

	@Test
	public void aFriendsMessageIsNotifiedListedInTheChatsAndOpensItsChatWhereTheNextShowsAtOnce() throws Exception {
		HomeActivity home = logInForPush();

		server.sendChat(BOB, USER, "hello");
		Notification notification = awaitNotification(MESSAGES);
		assertEquals("你收到来自 Bob 的 1条消息。", text(notification));
		click(home, R.id.tv_main_talk);
		// Idling the main looper lets the tab switch and the list's adapter finish before row 0 is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		View row = ((ListView) home.findViewById(R.id.recent_listview)).getChildAt(0);
		assertEquals("Bob hello 1", text(row, R.id.recent_list_item_name) + " " + text(row, R.id.recent_list_item_msg)
				+ " " + text(row, R.id.unreadmsg));

		// Opening the chat from the notification is expected to cancel it. A message that arrives
		// while that chat is open then shows in the list and posts no new notification.
		ChatActivity chat = tap(notification, ChatActivity.class);
		assertEquals(1, messages(chat));
		assertNull(notification(MESSAGES));
		server.sendChat(BOB, USER, "again");
		await(() -> messages(chat) == 2);
		assertNull(notification(MESSAGES));
	}

	@Test
	public void aGroupMessageIsNotifiedListedInTheChatsAndOpensTheGroupChatWhereTheNextShowsAtOnce() throws Exception {
		// The group exists before login so the app's group download includes it, and the test
		// waits until the group row is stored.
		String walkers = server.newGroup("Walkers", BOB, USER);
		HomeActivity home = logInForPush();
		await(() -> app.getHelper().getGroupDataDao().idExists(walkers));

		server.sendGroupChat(BOB, walkers, "walk at 6");
		Notification notification = awaitNotification(MESSAGES);
		assertEquals("你收到来自 Walkers 的 1条群消息。", text(notification));
		click(home, R.id.tv_main_talk);
		shadowOf(Looper.getMainLooper()).idle();
		View row = ((ListView) home.findViewById(R.id.recent_listview)).getChildAt(0);
		assertEquals("Walkers walk at 6 1", text(row, R.id.recent_list_item_name) + " "
				+ text(row, R.id.recent_list_item_msg) + " " + text(row, R.id.unreadmsg));

		ChatActivity chat = tap(notification, ChatActivity.class);
		// The application's current group shows that the tap opened the Walkers group chat rather
		// than a friend chat.
		assertEquals("Walkers", app.getCurrentClickGE().getGroupName());
		assertEquals(1, messages(chat));
		server.sendGroupChat(BOB, walkers, "or 7");
		await(() -> messages(chat) == 2);
		assertNull(notification(MESSAGES));
	}

	@Test
	public void aFriendRequestRefreshesTheContactsAndIsNotifiedUntilTheContactsAreOpened() throws Exception {
		server.registerUser(CAROL, MD5Security.code("x", 16));
		server.setNickname(CAROL, "Carol");
		logInForPush();

		server.askFriend(CAROL, USER);
		// A friend request has its own notification id and leaves MESSAGES empty. The app also
		// stores a row for Carol, which the test waits for until its status is "3".
		Notification notification = awaitNotification(FRIEND_REQUESTS);
		assertEquals("你收到加好友信息", text(notification));
		await(() -> "3".equals(DBUtil.getByFriendID(CAROL).getStatus()));
		assertNull(notification(MESSAGES));

		// Opening the contacts from the notification cancels it, and the new-friends list shows
		// Carol by nickname once it has loaded.
		ActivityContacts contacts = tap(notification, ActivityContacts.class);
		assertNull(notification(FRIEND_REQUESTS));
		ListView requests = (ListView) contacts.findViewById(R.id.lv_new_friends);
		await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 1);
		assertEquals("Carol", ((FriendEntity) requests.getAdapter().getItem(0)).getNickname());
	}

	@Test
	public void aPositionActionMakesThePositionPageFetchTheChildsPositionAgain() throws Exception {
		// PositionFragment.newInstance keeps one page in a static field; a home screen of an earlier test, never
		// destroyed, still holds it, where a new app process would have none
		Field page = PositionFragment.class.getDeclaredField("fragment");
		// The field is static, so set takes null as the instance; clearing it gives this home
		// screen a new page, as in a fresh process.
		page.setAccessible(true);
		page.set(null, null);
		// Remembering the account and building HomeActivity directly, instead of calling logIn,
		// keeps the ActivityController so the screen can be paused and resumed.
		PreferenceUtils.rememberUserInfo(app, USER, "secret");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		await(() -> server.pushChannelOf(USER) != null && app.getHelper().getChildDataDao().countOf() == 1);
		home.pause().resume();
		((ViewGroup) home.get().findViewById(R.id.babyList)).getChildAt(0).performClick();
		// The click shows the locating toast. The toast count and the /appop request count are
		// noted here so that the waits below see only what the pushed action adds.
		assertEquals("正在定位Lily的位置", ShadowToast.getTextOfLatestToast());
		int located = ShadowToast.shownToastCount();
		int requests = server.requests("/appop");

		// A curpos_get action pushed from WATCH should show the toast once more and send at least
		// one more /appop request, with no chat notification.
		server.sendAction(WATCH, USER, "curpos_get");
		await(() -> ShadowToast.shownToastCount() == located + 1);
		assertEquals("正在定位Lily的位置", ShadowToast.getTextOfLatestToast());
		await(() -> server.requests("/appop") > requests);
		assertNull(notification(MESSAGES));
	}

	/** The rows the message centre's shown tab lists, each "text" or "text (new)". */
	private static String listed(MessageCenterActivity centre) {
		// Idling first lets the list redraw after a click or a new message before its rows are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) centre.findViewById(R.id.listViewSystem);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows are joined with ", ", and a row gets " (new)" while its tv_msg_end view is
			// shown, e.g. "Update ready (new), Service tonight".
			rows.append(i == 0 ? "" : ", ").append(text(row, R.id.tv_msg_head))
					.append(row.findViewById(R.id.tv_msg_end).isShown() ? " (new)" : "");
		}
		return rows.toString();
	}

	@Test
	public void aSystemMessageOpensTheMessageCentreWhereATapMarksItReadAndTheNextShowsAtOnce() throws Exception {
		logInForPush();
		// groupId comes from WatchTestCase. The system message is addressed through it, so the app
		// must have stored that group first.
		await(() -> app.getHelper().getGroupDataDao().idExists(groupId));

		server.sendSystemMessage(groupId, USER, "1", "Service tonight");
		Notification notification = awaitNotification(SYSTEM);
		// The title and the text are joined with a space so both are compared at once.
		assertEquals("系统消息 你收到1条消息", notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
				+ text(notification));

		MessageCenterActivity centre = tap(notification, MessageCenterActivity.class);
		// Opening the message centre from the notification cancels it and lists the message as
		// new.
		assertNull(notification(SYSTEM));
		assertEquals("Service tonight (new)", listed(centre));
		ListView list = (ListView) centre.findViewById(R.id.listViewSystem);
		// Clicking the row marks it read: the list drops " (new)" and the stored row's read field
		// becomes "old".
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Service tonight", listed(centre));
		SysMsg stored = app.getHelper().getSysMsgDataDao().queryForAll().get(0);
		assertEquals("1 Service tonight old", stored.getType() + " " + stored.getMessage() + " " + stored.getReaded());

		// A system message that arrives while the centre is open goes to the top of its list as
		// new and posts no notification.
		server.sendSystemMessage(groupId, USER, "1", "Update ready");
		await(() -> app.getHelper().getSysMsgDataDao().countOf() == 2);
		assertEquals("Update ready (new), Service tonight", listed(centre));
		assertNull(notification(SYSTEM));
	}

	@Test
	public void anAlarmRingsAndVibratesUnclearablyEvenWithAChatMessageAfterItAndEachKindHasItsTabNewestFirst()
			throws Exception {
		// Bob joins groupId so his group chat below reaches USER.
		server.addGroupMember(groupId, BOB);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the app creates is collected, so the test can check which one plays
		// and when it ends.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The default ringtone is given a 1000 ms duration with no preparation delay, so the
		// shadow player can load it; no other source is registered.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		logInForPush();
		await(() -> app.getHelper().getGroupDataDao().idExists(groupId));

		// A type "3" message posts a system notification with one ticker text, and it neither
		// plays a sound nor vibrates.
		server.sendSystemMessage(groupId, USER, "3", "Pay the bill");
		assertEquals("提醒", awaitNotification(SYSTEM).tickerText);
		assertTrue(players.isEmpty());
		assertFalse(vibrator.isVibrating());
		// A type "2" message is followed by a group chat. The chat gets its own MESSAGES
		// notification, while SYSTEM now counts 2 messages, takes the other ticker text and has
		// exactly FLAG_NO_CLEAR as its flags. The type "2" message also loops the ringtone and
		// vibrates with repeat index 1.
		server.sendSystemMessage(groupId, USER, "2", "Lily left school");
		server.sendGroupChat(BOB, groupId, "on my way");
		await(() -> notification(MESSAGES) != null && app.getHelper().getSysMsgDataDao().countOf() == 2);
		assertEquals("你收到来自 Lily 的 1条群消息。", text(notification(MESSAGES)));
		assertEquals("警报", notification(SYSTEM).tickerText);
		assertEquals("你收到2条消息", text(notification(SYSTEM)));
		assertEquals(Notification.FLAG_NO_CLEAR, notification(SYSTEM).flags);
		assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
		assertTrue(vibrator.isVibrating());
		assertEquals(1, vibrator.getRepeat());
		// Two more messages, of types "2" and "1", bring the stored count to four, so each tab
		// below has rows to list.
		server.sendSystemMessage(groupId, USER, "2", "Lily is home");
		server.sendSystemMessage(groupId, USER, "1", "Service tonight");
		await(() -> app.getHelper().getSysMsgDataDao().countOf() == 4);

		MessageCenterActivity centre = tap(notification(SYSTEM), MessageCenterActivity.class);
		// The centre opens on the first tab, which lists only the type "1" message. The second tab
		// lists both type "2" messages newest first, and the third lists the type "3" one.
		assertEquals("Service tonight (new)", listed(centre));
		TabWidget tabs = ((TabHost) centre.findViewById(android.R.id.tabhost)).getTabWidget();
		// The first tab's right edge must meet the second tab's left edge, with no gap between
		// them.
		assertEquals(tabs.getChildTabViewAt(0).getRight(), tabs.getChildTabViewAt(1).getLeft());
		tabs.getChildTabViewAt(1).performClick();
		assertEquals("Lily is home (new), Lily left school (new)", listed(centre));
		tabs.getChildTabViewAt(2).performClick();
		assertEquals("Pay the bill (new)", listed(centre));
	}

	@Test
	public void messagesOfTwoChatsAreNotifiedTogetherAndTheTapOpensTheHomeScreenAtTheChats() throws Exception {
		String walkers = server.newGroup("Walkers", BOB, USER);
		logInForPush();
		await(() -> app.getHelper().getGroupDataDao().idExists(walkers));

		server.sendChat(BOB, USER, "hello");
		awaitNotification(MESSAGES);
		server.sendGroupChat(BOB, walkers, "walk at 6");
		// With messages from two chats pending, the text counts contacts and messages together, 2
		// and 2 here, and the test waits until the text takes that form.
		await(() -> "你收到  2个联系人 的 2条消息。".equals(text(notification(MESSAGES))));

		// A tap on this combined notification opens HomeActivity, which should show the chats
		// list.
		HomeActivity home = tap(notification(MESSAGES), HomeActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.findViewById(R.id.recent_listview).isShown());
	}

	@Test
	public void aFriendRequestWhileTheContactsAreOpenShowsThereAtOnceWithoutANotification() throws Exception {
		server.registerUser(CAROL, MD5Security.code("x", 16));
		logInForPush();
		// The contacts screen is open before the request arrives, so the request appears in its
		// list directly and no FRIEND_REQUESTS notification is posted.
		ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class).setup().get();
		ListView requests = (ListView) contacts.findViewById(R.id.lv_new_friends);

		server.askFriend(CAROL, USER);
		await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 1);
		assertNull(notification(FRIEND_REQUESTS));
	}

	@Test
	public void anAddFriendMessageInAGroupLeavesTheGroupsOtherMessagesNotified() throws Exception {
		String walkers = server.newGroup("Walkers", BOB, USER);
		logInForPush();
		await(() -> app.getHelper().getGroupDataDao().idExists(walkers));

		// The first group-chat body is an addfriend action rather than text. The notification that
		// follows counts only the plain message, 1, under the group's name.
		server.sendGroupChat(BOB, walkers, "<user id=" + BOB + "><action>addfriend</action></user>");
		server.sendGroupChat(BOB, walkers, "walk at 6");
		assertEquals("你收到来自 Walkers 的 1条群消息。", text(awaitNotification(MESSAGES)));
	}

	@Test
	public void twoAlarmsWithVibrationOffRingOneAfterTheOtherAndTheHomeScreenSilencesThem() throws Exception {
		// Notifier keeps an alarm's vibrator in a static field, which an earlier test's alarm may have set; a new
		// app process has none
		Field vibrator = Notifier.class.getDeclaredField("mVibrator");
		// mVibrator is static, so set takes null as the instance; clearing it means no vibrator
		// set by an earlier test's alarm is left in Notifier.
		vibrator.setAccessible(true);
		vibrator.set(null, null);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Vibration is switched off through the preference, so the alarms below only ring.
		app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("SETTINGS_VIBRATE_ENABLED", false).commit();
		PreferenceUtils.rememberUserInfo(app, USER, "secret");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		await(() -> server.pushChannelOf(USER) != null && app.getHelper().getGroupDataDao().idExists(groupId));

		server.sendSystemMessage(groupId, USER, "2", "Lily left school");
		// Each alarm creates its own player. The second alarm should release the first, leaving it
		// in state END, and play itself.
		await(() -> players.size() == 1);
		server.sendSystemMessage(groupId, USER, "2", "Lily is home");
		await(() -> players.size() == 2);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(players.get(1).isPlaying());
		// Pausing and resuming the home screen should release the alarm that is still playing.
		home.pause().resume();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}
}
