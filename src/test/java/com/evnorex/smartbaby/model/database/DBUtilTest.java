/*
 * Checks DBUtil's lookups against the per-account database that SmartBabyApplication's helper
 * opens for the account rememberUserInfo stored. The lookups are friends by friend id, system
 * messages by type and children by watch phone. It also checks the switch to another database when
 * a different account is remembered.
 */
package com.evnorex.smartbaby.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.model.bean.SysMsg;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {

	private DataHelper helper;

	@Before
	public void logIn() {
		// The account is remembered before getHelper is called, so the helper is that account's
		// database.
		PreferenceUtils.rememberUserInfo(SmartBabyApplication.getInstance(), "13800000001", "pw");
		helper = SmartBabyApplication.getInstance().getHelper();
	}

	@Test
	public void aFriendRowIsFoundByFriendidThroughTheRawQuery() throws Exception {
		FriendEntity row = new FriendEntity();
		row.setId("7");
		row.setFriendid("13800000002");
		row.setGid("g");
		row.setInvitator("13800000001");
		row.setNickname("Dad");
		row.setStatus("2");
		row.setSystime("2026-01-01");
		row.setUserid("13800000001");
		row.setUsername("dad");
		helper.getFriendDataDao().create(row);

		// The row is written through the DAO and read back through DBUtil, so each field checked
		// below must come back from its own column.
		FriendEntity found = DBUtil.getByFriendID("13800000002");

		assertEquals("7", found.getId());
		assertEquals("13800000001", found.getInvitator());
		assertEquals("Dad", found.getNickname());
		assertEquals("2", found.getStatus());
		assertEquals("dad", found.getUsername());
		// Looking up the logged-in user's own number is expected to give getMeFE's entity, though
		// no row was stored for it.
		assertEquals(SmartBabyApplication.getInstance().getMeFE(), DBUtil.getByFriendID("13800000001"));
	}

	@Test
	public void systemMessagesAreListedByType() throws Exception {
		helper.getSysMsgDataDao().create(new SysMsg("1", "system one"));
		helper.getSysMsgDataDao().create(new SysMsg("2", "alarm"));
		helper.getSysMsgDataDao().create(new SysMsg("1", "system two"));

		List<SysMsg> system = DBUtil.getSysMsgByType("1");

		assertEquals(2, system.size());
		// Of the two type "1" rows, the one stored last comes first.
		assertEquals("system two", system.get(0).getMessage());
		assertEquals(1, DBUtil.getSysMsgByType("2").size());
	}

	@Test
	public void aChildIsFoundByItsWatchPhone() throws Exception {
		Child child = new Child();
		child.setPhone("13900000009");
		child.setName("Lily");
		helper.getChildDataDao().create(child);

		assertEquals("Lily", DBUtil.getChildByPhone("13900000009").getName());
		// A phone with no stored child gives null.
		assertNull(DBUtil.getChildByPhone("13900000000"));
	}

	@Test
	public void eachAccountHasItsOwnDatabase() throws Exception {
		Child child = new Child();
		child.setPhone("13900000009");
		helper.getChildDataDao().create(child);

		// Remembering another account switches the database: the child stored before is no longer
		// found, and getMeFE follows the new account.
		PreferenceUtils.rememberUserInfo(SmartBabyApplication.getInstance(), "13800000005", "pw");

		assertNull(DBUtil.getChildByPhone("13900000009"));
		assertEquals("13800000005", SmartBabyApplication.getInstance().getMeFE().getFriendid());
	}
}
