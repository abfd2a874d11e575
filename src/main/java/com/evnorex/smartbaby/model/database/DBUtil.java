/*
 * Static lookups over the app's ORMLite helper, each fetching one kind of record through the DAOs
 * that SmartBabyApplication's helper hands out: a friend, a child, a list of system messages or a
 * group. getByFriendID returns the signed-in user's own entity when the ID matches it, and
 * otherwise fills a fresh FriendEntity from a raw row. The other lookups use the DAO query methods
 * directly.
 */
package com.evnorex.smartbaby.model.database;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.model.bean.SysMsg;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>
 * Title:DBUtil
 * </p>
 * <p>
 * Description: 该类为ormlite数据库工具类，提供所有基本的方法
 * </p>
 * 
 */
public class DBUtil {

	/**
	 * If the query finds no row or fails, the error is logged and the entity comes back with only
	 * its friend ID set, plus any fields set before the failure; it is not null.
	 */
	public static FriendEntity getByFriendID(String friendID) throws SQLException {

		FriendEntity fe;

		if (friendID.equals(SmartBabyApplication.getInstance().getMeFE().getFriendid()))
			fe = SmartBabyApplication.getInstance().getMeFE();
		else {
			fe = new FriendEntity();
			fe.setFriendid(friendID);
			try {
				// friendID is passed as a bound argument instead of being concatenated into the SQL
				String[] arrs = SmartBabyApplication.getInstance().getHelper().getFriendDataDao()
						.queryRaw("SELECT * FROM Friend WHERE friendid = ?", friendID).getFirstResult();
				// Columns are read by position from the SELECT * row, so indexes 1 to 8 depend on
				// the Friend table's column order; index 0 is not read.
				fe.setGid(arrs[1]);
				fe.setId(arrs[2]);
				fe.setInvitator(arrs[3]);
				fe.setNickname(arrs[4]);
				fe.setStatus(arrs[5]);
				fe.setSystime(arrs[6]);
				fe.setUserid(arrs[7]);
				fe.setUsername(arrs[8]);
			} catch (Exception e) {
				Log.e("getByFriendID", "error getByFriendID");
			}
		}

		return fe;
	}
	/**
	 * 依据手机号码获取对应的宝贝记录
	 * 
	 * @param phone
	 * @return
	 * @throws Exception
	 */
	public static Child getChildByPhone(String phone) throws Exception {
		// The phone number is the primary key; null is returned both when no row matches and when
		// the query throws.
		Child child = null;
		try {
			child = SmartBabyApplication.getInstance().getHelper().getChildDataDao().queryForId(phone);
		} catch (Exception e) {
			Log.e("getChildByPhone", "getChildByPhone");
		}
		return child;
	}
	
	/**
	 * 根据类型查询系统信息
	 * 
	 * @param type
	 * @return
	 */
	public static List<SysMsg> getSysMsgByType(String type) throws SQLException {
		// Matches rows whose "type" column equals the argument; the list is then reversed in
		// place, so callers get the opposite of the DAO's order.
		Map<String, Object> fieldValues = new HashMap<String, Object>();
		fieldValues.put("type", type);
		List<SysMsg> sysmsgList = SmartBabyApplication.getInstance().getHelper().getSysMsgDataDao()
				.queryForFieldValues(fieldValues);
		Collections.reverse(sysmsgList);
		return sysmsgList;

	}
	/**
	 * Returns null when no group has this ID.
	 */
	public static GroupEntity getByGroupID(String groupID) throws SQLException {
		Dao<GroupEntity, String> groupDao = SmartBabyApplication.getInstance().getHelper().getGroupDataDao();
		return groupDao.queryForId(groupID);
	}

}
