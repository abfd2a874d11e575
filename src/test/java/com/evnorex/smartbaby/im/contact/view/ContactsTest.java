/*
 * Drives the contacts, search, friend-detail, group-detail and create-group screens under
 * Robolectric against the test server from ServerTestCase, then checks what each screen shows,
 * what the server holds and what the local database keeps. Each test seeds server state through
 * the server helpers, builds the screens in the order a user would reach them, and polls with
 * await until background replies show in the views. Screens pick the current user from remembered
 * preferences, so signedIn or signIn must run before a screen is built. Dialog confirmations go
 * through confirm, which also drains the main looper.
 */
package com.evnorex.smartbaby.im.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.HomeActivity;
import com.evnorex.smartbaby.activity.LoginActivity;
import com.evnorex.smartbaby.activity.MainTopRightDialog;
import com.evnorex.smartbaby.im.contact.model.FoundFriend;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.dataAccess.bean.GroupMessageItem;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends ServerTestCase {

	private static final String ME = "13800000001";
	private static final String BOB = "13800000002";
	/**
	 * Request path counted by server.requests to check that an invalid search sends nothing.
	 */
	private static final String IM = "/Handles/IMInterface64.ashx";

	private SmartBabyApplication app;

	/**
	 * Both users get the password "secret" in the form MD5Security.code gives with length 16;
	 * signIn and signedIn pass the plain "secret", so these must stay in step.
	 */
	@Before
	public void twoUsers() throws Exception {
		app = SmartBabyApplication.getInstance();
		server.registerUser(ME, MD5Security.code("secret", 16));
		server.registerUser(BOB, MD5Security.code("secret", 16));
		server.setNickname(ME, "Ann");
		server.setNickname(BOB, "Bob");
		// Every test starts with ME remembered, so a screen built without further setup acts as
		// ME.
		signedIn(ME);
	}

	/**
	 * Only stores the credentials in preferences and sends no login request, so the app holds no
	 * token from the server; tests that need an accepted token use signIn.
	 */
	private void signedIn(String phone) {
		PreferenceUtils.rememberUserInfo(app, phone, "secret");
	}

	/** Logs in through the login screen, so the user is remembered and holds the stand-in's token. */
	private void signIn(String phone) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("flagRegister", "0")).setup().get();
		type(login, R.id.input_username_id, phone);
		type(login, R.id.input_pwd_id, "secret");
		click(login, R.id.login_submit_id_new);
		// Polls until the token the app received equals the one the server issued for this phone.
		await(() -> app.getToken().equals(server.tokenOf(phone)));
		wait(1);
		// A successful login must have started HomeActivity next.
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	private static int count(ListView list) {
		// An adapter that is not set yet counts as an empty list, so await can poll before the
		// screen has loaded anything.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the contacts page and waits until its friend list shows the given number of friends. */
	private static ActivityContacts openContacts(int friends) throws Exception {
		ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class).setup().get();
		// The wait is for an exact count, so openContacts(0) can return before the friend list has
		// loaded at all, since a missing adapter already counts as 0.
		await(() -> count(list(contacts, R.id.lv_added_friends)) == friends);
		return contacts;
	}

	/** The row the list shows at position, once it is laid out. */
	private static View row(ListView list, int position) throws Exception {
		// getChildCount counts only rows already laid out, so this waits for layout, not just for
		// adapter data.
		await(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	/** Taps the row at position, as a touch on it would. */
	private static void tap(ListView list, int position) throws Exception {
		// Passes the adapter's item id for that position, as a real tap would.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	/** Taps OK on the dialog shown last; the dialog calls its listener from the main looper. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the tasks queued on the main looper, so the listener's effects can be asserted
		// right after this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String nickname(ListView members, int position) throws Exception {
		return ((TextView) row(members, position).findViewById(R.id.tv_friend_nickname)).getText().toString();
	}

	private String toast(int id) {
		return app.getString(id);
	}

	@Test
	public void contactsShowFriendsRequestsAndGroupsFromTheServer() throws Exception {
		// A third user sends ME a request, which must show in the request list apart from the
		// friend list.
		server.registerUser("13800000003", MD5Security.code("x", 16));
		server.makeFriends(ME, BOB);
		server.askFriend("13800000003", ME);
		String group = server.newGroup("Family", ME, BOB);

		ActivityContacts contacts = openContacts(1);
		ListView friends = list(contacts, R.id.lv_added_friends);
		ListView requests = list(contacts, R.id.lv_new_friends);
		ListView groups = list(contacts, R.id.lv_groups);
		// The group list and the member cache fill from separate replies, so both are awaited
		// before asserting.
		await(() -> count(groups) == 1 && app.getCacheGroupMember().containsKey(group));

		assertEquals("Bob", ((FriendEntity) friends.getAdapter().getItem(0)).getNickname());
		assertEquals(1, count(requests));
		assertEquals(View.VISIBLE, requests.getVisibility());
		assertEquals("Family", ((GroupEntity) groups.getAdapter().getItem(0)).getGroupName());
		assertEquals(2, app.getCacheGroupMember().get(group).size());
		// Two local friend rows are expected: Bob as a friend and the pending request from the
		// third user.
		assertEquals(2, app.getHelper().getFriendDataDao().queryForAll().size());
		// Both lists must have a laid-out height above zero once they hold rows.
		assertTrue(friends.getLayoutParams().height > 0 && groups.getLayoutParams().height > 0);
	}

	@Test
	public void aRequestFromAUserWithoutANicknameShowsTheirNumber() throws Exception {
		String carol = "13800000003";
		server.registerUser(carol, MD5Security.code("x", 16));
		server.askFriend(carol, ME);
		// A local request row with status "3" and no nickname, so the row has only the number to
		// show.
		FriendEntity request = new FriendEntity();
		request.setId("8");
		request.setFriendid(carol);
		request.setStatus("3");
		app.getHelper().getFriendDataDao().create(request);

		// No wait here; nickname awaits the row's layout through row.
		ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class).setup().get();
		assertEquals(carol, nickname(list(contacts, R.id.lv_new_friends), 0));
	}

	@Test
	public void listsTheServerAnswersWithAnErrorKeepTheLocalFriendsAndGroups() throws Exception {
		server.makeFriends(ME, BOB);
		String group = server.newGroup("Family", ME, BOB);
		ActivityContacts contacts = openContacts(1);
		// Normal replies must have filled the page and the database before the server is swapped.
		await(() -> count(list(contacts, R.id.lv_groups)) == 1 && app.getCacheGroupMember().containsKey(group));

		// from here every request is answered with the server's error instead of a list
		AtomicInteger answered = new AtomicInteger();
		// Port 0 asks for a free ephemeral port; backlog 0 leaves the queue length to the system
		// default.
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = "{\"code\":\"1\",\"msg\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
			// Counts only the friend-list and group-list requests, after the reply is written, so
			// the await below holds once both error replies have been sent.
			if (body.startsWith("action=im_ims_friend&") || body.startsWith("action=getgroup&")) {
				answered.incrementAndGet();
			}
		});
		failing.start();
		// Sets the JVM's http.proxyPort to the failing server's port, so HTTP requests that go
		// through the configured proxy reach this handler.
		System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
		try {
			// Asks the page to reload its lists, which sends both counted requests.
			contacts.onNewContact();
			await(() -> answered.get() >= 2);
			// Keeps running a while after both replies so that late handling of the errors would
			// show before the asserts.
			runFor(500);
		} finally {
			failing.stop(0);
		}
		// The error replies must leave exactly the one friend row and one group row that were
		// loaded before.
		assertEquals(1, app.getHelper().getFriendDataDao().queryForAll().size());
		assertEquals(1, app.getHelper().getGroupDataDao().queryForAll().size());
		assertEquals(1, count(list(contacts, R.id.lv_added_friends)));
	}

	@Test
	public void theSearchPanelsCloseInTouchMode() throws Exception {
		// Touch mode is set before the activity is built so the screens start in it.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ActivityContacts contacts = openContacts(0);
		// Opens the search panel on the contacts page; the back control must hide it again.
		click(contacts, R.id.btn_top_search);
		click(contacts, R.id.ll_search_top_go_back);
		assertEquals(View.GONE, contacts.findViewById(R.id.ll_place_order_search).getVisibility());

		// On the separate search screen the same back control finishes the activity instead.
		SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		click(search, R.id.ll_search_top_go_back);
		assertTrue(search.isFinishing());
	}

	@Test
	public void aFoundUserOpensItsDetailAndAddingAsksThem() throws Exception {
		SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		type(search, R.id.et_find_friend_input_id, BOB);
		click(search, R.id.btn_search_top_search);
		tap(list(search, R.id.lv_search_result), 0);
		// The tap on a found user must start the contact detail screen.
		ActivityContactsDetail detail = startedNext(ActivityContactsDetail.class);

		assertEquals("Bob", text(detail, R.id.tv_contact_detail_nickname));
		assertEquals(BOB, text(detail, R.id.tv_contacts_detail_mobile_content));
		click(detail, R.id.btn_add_friend);
		await(detail::isFinishing);
		assertEquals(toast(R.string.sended_add_friend), ShadowToast.getTextOfLatestToast());
		// After the request the server records status "0" from ME's side and "3" from Bob's side.
		assertEquals("0", server.friendStatus(ME, BOB));
		assertEquals("3", server.friendStatus(BOB, ME));
	}

	@Test
	public void searchFindsOnTheContactsPageAndRefusesOneselfAFriendAndAnUnknownUser() throws Exception {
		server.makeFriends(ME, BOB);
		ActivityContacts contacts = openContacts(1);
		ListView found = list(contacts, R.id.lv_search_result);
		click(contacts, R.id.btn_top_search);
		type(contacts, R.id.et_find_friend_input_id, BOB);
		click(contacts, R.id.btn_search_top_search);
		// The result list turning visible marks the search reply as handled.
		await(() -> found.getVisibility() == View.VISIBLE);
		assertEquals(BOB, ((FoundFriend) found.getAdapter().getItem(0)).getUserID());

		// An unknown number hides the result list and shows the toast text below.
		type(contacts, R.id.et_find_friend_input_id, "13800000099");
		click(contacts, R.id.btn_search_top_search);
		await(() -> found.getVisibility() == View.GONE);
		assertEquals("未找到满足条件的好友", ShadowToast.getTextOfLatestToast());

		SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		ListView results = list(search, R.id.lv_search_result);
		// Searches for ME first, then for Bob, who is already a friend, tapping the single result
		// each time.
		for (String phone : new String[] { ME, BOB }) {
			type(search, R.id.et_find_friend_input_id, phone);
			click(search, R.id.btn_search_top_search);
			// Each search must have replaced the result with the number just typed before the tap.
			await(() -> count(results) == 1 && phone.equals(((FoundFriend) results.getAdapter().getItem(0)).getUserID()));
			tap(results, 0);
		}
		// The self-request toast is checked with showedToast because the Bob tap showed a later
		// toast.
		assertTrue(ShadowToast.showedToast(toast(R.string.can_not_add_self)));
		assertEquals(toast(R.string.added_this_friend), ShadowToast.getTextOfLatestToast());
		// Neither tap may start any screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aUserFoundOnTheContactsPageOpensItsDetail() throws Exception {
		ActivityContacts contacts = openContacts(0);
		click(contacts, R.id.btn_top_search);
		type(contacts, R.id.et_find_friend_input_id, BOB);
		click(contacts, R.id.btn_search_top_search);
		tap(list(contacts, R.id.lv_search_result), 0);
		assertEquals("Bob", text(startedNext(ActivityContactsDetail.class), R.id.tv_contact_detail_nickname));
	}

	@Test
	public void theSearchViewFindsAUserAndRefusesAnInvalidNumber() throws Exception {
		SearchViewActivity activity = Robolectric.buildActivity(SearchViewActivity.class, new Intent()).setup().get();
		SearchView searchView = (SearchView) activity.findViewById(R.id.searchview);
		ListView results = list(activity, R.id.listview);

		searchView.setQuery("abc", true);
		// A query that is not a phone number is refused locally with a toast, and no request
		// reaches the IM path.
		assertEquals("请输入有效的手机号", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requests(IM));

		searchView.setQuery(BOB, true);
		await(() -> count(results) == 1);
		assertEquals("Bob", ((TextView) row(results, 0).findViewById(R.id.tv_friend_nickname)).getText().toString());
	}

	@Test
	public void anAcceptedRequestMakesFriendsOnBothSides() throws Exception {
		server.askFriend(BOB, ME);
		ActivityContacts contacts = openContacts(0);
		ListView requests = list(contacts, R.id.lv_new_friends);
		await(() -> count(requests) == 1);

		// The agree button sits inside the request row, not on the list item itself.
		row(requests, 0).findViewById(R.id.btn_agree_friend).performClick();
		await(() -> count(list(contacts, R.id.lv_added_friends)) == 1);
		assertEquals(View.GONE, requests.getVisibility());
		// Accepting moves the pair to status "2" on the server from ME's side.
		assertEquals("2", server.friendStatus(ME, BOB));

		// Switches the remembered user to Bob; his page must list ME as his one friend.
		signedIn(BOB);
		ActivityContacts bobs = openContacts(1);
		assertEquals(ME, ((FriendEntity) list(bobs, R.id.lv_added_friends).getAdapter().getItem(0)).getFriendid());
	}

	@Test
	public void aRefusedRequestLeavesBothListsEmpty() throws Exception {
		server.askFriend(BOB, ME);
		ActivityContacts contacts = openContacts(0);
		ListView requests = list(contacts, R.id.lv_new_friends);
		await(() -> count(requests) == 1);

		row(requests, 0).findViewById(R.id.btn_refuse_friend).performClick();
		await(() -> requests.getVisibility() == View.GONE);
		// Refusing sets status "1" on both sides and keeps the local row with that status, while
		// no friend is shown.
		assertEquals("1", server.friendStatus(ME, BOB));
		assertEquals("1", server.friendStatus(BOB, ME));
		assertEquals("1", app.getHelper().getFriendDataDao().queryForAll().get(0).getStatus());
		assertEquals(0, count(list(contacts, R.id.lv_added_friends)));
	}

	/** The friend's chat (ChatActivity, not opened here) opens its details for the friend tapped on the contacts page. */
	private ActivityUserDetail friendDetail() throws Exception {
		ActivityContacts contacts = openContacts(1);
		tap(list(contacts, R.id.lv_added_friends), 0);
		Intent chat = shadowOf(contacts).getNextStartedActivity();
		// Tapping a friend opens the chat, not the detail screen.
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// Built with no intent extras; the deletion test below sets app.setCurrentClickFE directly
		// for this same screen.
		return Robolectric.buildActivity(ActivityUserDetail.class).setup().get();
	}

	@Test
	public void deletingAFriendClearsTheHistoryAndRemovesThemEverywhere() throws Exception {
		server.makeFriends(ME, BOB);
		// A stored message from Bob, so clearing the history has something to remove.
		app.getMessageDB().saveMsg(BOB, new MessageItem("1", "Bob", 1000L, "hi", 0, true, 0, BOB, ME, "2", "",
				"0", "0"));
		ActivityUserDetail detail = friendDetail();

		// The clear-history control returns "clearRecord" as the result extra.
		click(detail, R.id.ll_group_delete_record);
		confirm();
		assertTrue(app.getMessageDB().getMsg(BOB, ME, 0).isEmpty());
		assertEquals("clearRecord", shadowOf(detail).getResultIntent().getStringExtra("clearRecordOrExitGroup"));

		// ll_group_set_top is the delete control on this screen; after confirming it the
		// friendship is gone on both server sides and locally, and the result extra becomes
		// "exitGroup".
		click(detail, R.id.ll_group_set_top);
		confirm();
		await(detail::isFinishing);
		assertNull(server.friendStatus(ME, BOB));
		assertNull(server.friendStatus(BOB, ME));
		assertTrue(app.getHelper().getFriendDataDao().queryForAll().isEmpty());
		assertEquals("exitGroup", shadowOf(detail).getResultIntent().getStringExtra("clearRecordOrExitGroup"));
	}

	@Test
	public void aDeletedFriendLeavesTheContactsPage() throws Exception {
		server.makeFriends(ME, BOB);
		ActivityController<ActivityContacts> page = Robolectric.buildActivity(ActivityContacts.class).setup();
		ListView friends = list(page.get(), R.id.lv_added_friends);
		await(() -> count(friends) == 1);
		tap(friends, 0);
		// Pausing the page lets the later resume trigger its refresh after the friend is deleted
		// elsewhere.
		page.pause();
		ActivityUserDetail detail = Robolectric.buildActivity(ActivityUserDetail.class).setup().get();
		click(detail, R.id.ll_group_set_top);
		confirm();
		await(detail::isFinishing);

		page.resume();
		// With no friends left, both the list and its title must be hidden.
		await(() -> friends.getVisibility() == View.GONE);
		assertEquals(View.GONE, page.get().findViewById(R.id.tv_friends_title).getVisibility());
	}

	@Test
	public void deletingAFriendTheServerDoesNotKnowKeepsTheLocalRow() throws Exception {
		// A local friend row with id "7" that the server has no friendship for, so the delete
		// request fails.
		FriendEntity bob = new FriendEntity();
		bob.setId("7");
		bob.setFriendid(BOB);
		bob.setStatus("2");
		app.getHelper().getFriendDataDao().create(bob);
		app.setCurrentClickFE(bob);
		ActivityUserDetail detail = Robolectric.buildActivity(ActivityUserDetail.class).setup().get();

		click(detail, R.id.ll_group_set_top);
		confirm();
		// On failure the screen shows the toast below, stays open and keeps the local row.
		await(() -> "删除好友失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(detail.isFinishing());
		assertTrue(app.getHelper().getFriendDataDao().idExists("7"));
	}

	@Test
	public void theTopRightMenuOpensContactsAddFriendAndCreateGroupAndAnOutsideTouchClosesIt() {
		// items and screens are parallel arrays: the menu entry at index i must start the screen
		// at index i.
		int[] items = { R.id.ll_menu_contacts, R.id.menu_add_friend, R.id.menu_add_group };
		Class<?>[] screens = { ActivityContacts.class, SearchFriendActivity.class, ActivityCreateGroup.class };
		for (int i = 0; i < items.length; i++) {
			// A fresh menu each pass, since each click finishes the menu.
			MainTopRightDialog menu = Robolectric.buildActivity(MainTopRightDialog.class).setup().get();
			click(menu, items[i]);
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
			assertTrue(menu.isFinishing());
		}

		MainTopRightDialog menu = Robolectric.buildActivity(MainTopRightDialog.class).setup().get();
		// An ACTION_OUTSIDE touch must finish the menu without starting anything.
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(menu.isFinishing());
	}

	/**
	 * The group's chat (ChatActivity, not opened here) opens its details for the group tapped on the contacts
	 * page; returns once the details have their own getgroupmember reply (a new cache entry).
	 */
	private ActivityGroupDetail groupDetail(String group) throws Exception {
		ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class).setup().get();
		ListView groups = list(contacts, R.id.lv_groups);
		await(() -> count(groups) == 1 && app.getCacheGroupMember().containsKey(group));
		tap(groups, 0);
		Intent chat = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// Holds the current cache entry so the await below can tell when the detail screen has
		// stored its own reply.
		Object cached = app.getCacheGroupMember().get(group);
		ActivityGroupDetail detail = Robolectric.buildActivity(ActivityGroupDetail.class).setup().get();
		// Compares references, so any replaced entry counts, even one with the same members.
		await(() -> app.getCacheGroupMember().get(group) != cached);
		return detail;
	}

	@Test
	public void aGroupMadeOfTickedFriendsShowsInTheGroupsListWithItsMembers() throws Exception {
		server.makeFriends(ME, BOB);
		// Group creation is checked with a login through the screen, so the app holds the token
		// the server issued.
		signIn(ME);
		openContacts(1);

		ActivityCreateGroup create = Robolectric.buildActivity(ActivityCreateGroup.class).setup().get();
		// Tapping the first row ticks Bob as a member.
		tap(list(create, R.id.lv_create_group), 0);
		type(create, R.id.et_group_name, "Family");
		((ViewGroup) create.findViewById(R.id.create_group_title)).getChildAt(1).performClick();
		await(create::isFinishing);
		assertEquals(1, server.groupsOf(ME).size());
		String group = server.groupsOf(ME).get(0);
		assertEquals("Family", server.groupName(group));
		// The server lists the creator first, then the ticked friend.
		assertEquals(Arrays.asList(ME, BOB), server.groupMembers(group));

		ActivityContacts again = Robolectric.buildActivity(ActivityContacts.class).setup().get();
		ListView groups = list(again, R.id.lv_groups);
		// A fresh contacts page must pick up the new group with both members cached.
		await(() -> count(groups) == 1 && app.getCacheGroupMember().get(group).size() == 2);
		assertEquals("Family", ((GroupEntity) groups.getAdapter().getItem(0)).getGroupName());
	}

	@Test
	public void creatingAGroupWithNobodyTickedSendsNothing() throws Exception {
		// Any token is set, yet with nobody ticked the screen must refuse before sending.
		app.setToken("t");
		ActivityCreateGroup create = Robolectric.buildActivity(ActivityCreateGroup.class).setup().get();
		((ViewGroup) create.findViewById(R.id.create_group_title)).getChildAt(1).performClick();
		assertEquals("未选中任何群成员", ShadowToast.getTextOfLatestToast());
		// No request may reach the /appop path.
		assertEquals(0, server.requests("/appop"));
		assertFalse(create.isFinishing());
	}

	@Test
	public void theManagerSeesTheMembersAndRemovesOne() throws Exception {
		String group = server.newGroup("Family", ME, BOB);
		signIn(ME);
		ActivityGroupDetail detail = groupDetail(group);
		ListView members = list(detail, R.id.lv_group_members);
		assertEquals(2, count(members));
		// ME, who created the group, comes first with a different prefix from Bob's.
		assertEquals("(管理员) Ann", nickname(members, 0));
		assertEquals("(成员) Bob", nickname(members, 1));

		// A long press on Bob's row asks for confirmation, then removes him on the server and from
		// the list.
		row(members, 1).performLongClick();
		confirm();
		await(() -> server.groupMembers(group).size() == 1);
		assertEquals(Collections.singletonList(ME), server.groupMembers(group));
		await(() -> count(members) == 1);
	}

	@Test
	public void theManagerRemovesAMemberWithItsDeleteButton() throws Exception {
		String group = server.newGroup("Family", ME, BOB);
		signIn(ME);
		ListView members = list(groupDetail(group), R.id.lv_group_members);

		// The same removal reached through the delete button inside the row.
		row(members, 1).findViewById(R.id.btn_delete_friend).performClick();
		confirm();
		await(() -> server.groupMembers(group).size() == 1);
		assertEquals(Collections.singletonList(ME), server.groupMembers(group));
		await(() -> count(members) == 1);
	}

	@Test
	public void aRemovalTheServerRefusesShowsItsMessageAndTheMemberStays() throws Exception {
		String group = server.newGroup("Family", ME, BOB);
		// A token the server does not accept, so the removal is refused.
		app.setToken("expired");
		ActivityGroupDetail detail = groupDetail(group);
		ListView members = list(detail, R.id.lv_group_members);

		row(members, 1).performLongClick();
		confirm();
		// The refusal shows the server's message in a dialog, and the membership stays unchanged.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "未登录".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(Arrays.asList(ME, BOB), server.groupMembers(group));
		assertFalse(detail.isFinishing());
	}

	@Test
	public void aMemberLeavesTheGroup() throws Exception {
		String group = server.newGroup("Family", ME, BOB);
		// Bob is a plain member, so leaving only removes him and clears the local group table.
		signIn(BOB);
		ActivityGroupDetail detail = groupDetail(group);

		click(detail, R.id.ll_group_set_top);
		// A member gets a different confirmation text from the one the creator gets below.
		assertEquals("确定退出群组吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		await(detail::isFinishing);
		assertEquals(Collections.singletonList(ME), server.groupMembers(group));
		assertTrue(app.getHelper().getGroupDataDao().queryForAll().isEmpty());
		assertEquals("exitGroup", shadowOf(detail).getResultIntent().getStringExtra("clearRecordOrExitGroup"));
	}

	@Test
	public void theManagerLeavingDissolvesTheGroupAfterItsOwnWarning() throws Exception {
		String group = server.newGroup("Family", ME, BOB);
		// ME created the group, so leaving dissolves it for everyone.
		signIn(ME);
		ActivityGroupDetail detail = groupDetail(group);

		click(detail, R.id.ll_group_set_top);
		assertEquals("你是此群管理员，退出将解散群，确定解散？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		await(detail::isFinishing);
		// After dissolving, the server has no name for the group and Bob has no groups left.
		assertNull(server.groupName(group));
		assertTrue(server.groupsOf(BOB).isEmpty());
	}

	@Test
	public void renamingAndClearingTheHistoryOfAGroup() throws Exception {
		String group = server.newGroup("Family", ME, BOB);
		// Only remembers Bob; renaming and clearing work without a login through the screen.
		signedIn(BOB);
		// A stored group message, so clearing the history has something to remove.
		app.getGroupMessageDB().saveGroupMsg(group, new GroupMessageItem("1", "Family", 1000L, "hi", 0, true, 0,
				ME, BOB, group, "0", "", "0", "0"));
		ActivityGroupDetail detail = groupDetail(group);

		click(detail, R.id.ll_group_set_name);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Kids");
		confirm();
		await(() -> "Kids".equals(server.groupName(group)));
		// The new name must reach both the server and the local group row.
		await(() -> "Kids".equals(app.getHelper().getGroupDataDao().queryForId(group).getGroupName()));

		click(detail, R.id.ll_group_delete_record);
		confirm();
		// Clearing the history empties Bob's stored messages for the group and returns
		// "clearRecord".
		assertTrue(app.getGroupMessageDB().getMsg(group, BOB, 0).isEmpty());
		assertEquals("clearRecord", shadowOf(detail).getResultIntent().getStringExtra("clearRecordOrExitGroup"));
	}
}
