/*
 * SQLite open helper built on ORMLite that owns the local database file and hands out one lazily
 * created DAO per entity type. The file name comes from the remembered user name, so each account
 * gets its own database. Table creation and version upgrades run through the two lifecycle
 * callbacks. close() drops the cached DAOs so that later getter calls fetch new ones.
 */
package com.evnorex.smartbaby.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.model.bean.ChildList;
import com.evnorex.smartbaby.model.bean.SysMsg;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.util.StringUtils;

import java.sql.SQLException;

/**
 * 数据存储
 * 
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {
	// 数据库名
	private static final String DATABASE_NAME = "ChldSafe.db";
	// 数据库版本
	private static final int DATABASE_VERSION = 1;
	// DAO对象
	private Dao<Child, String> childDao = null;//根据手机号码表示各个小孩的数据库
	/**
	 * Keyed by Integer, unlike the other DAOs, which use String IDs.
	 */
	private Dao<SysMsg, Integer> sysMsgDao = null;
	private Dao<FriendEntity, String> friendDao = null;
	private Dao<GroupEntity, String> groupDao = null;
	private Dao<ChildList, String> ChildListDao = null;
	

	/**
	 * With a remembered name of "alice" the file is "alice.db"; with an empty or missing name it
	 * falls back to DATABASE_NAME, so each account writes to its own file.
	 */
	public DataHelper(Context context) {
		super(context, StringUtils.isEmpty(PreferenceUtils.getRememberUsername(context)) ? DATABASE_NAME:PreferenceUtils.getRememberUsername(context)+".db", null, DATABASE_VERSION);
	}

	/**
	 * Runs when the database file is first created; tables are created in this order, and a
	 * failure stops the tables after it and is only logged.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Child.class);
			TableUtils.createTable(connectionSource, SysMsg.class);
			TableUtils.createTable(connectionSource, FriendEntity.class);
			TableUtils.createTable(connectionSource, GroupEntity.class);
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "创建数据库失败", e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors for tables that don't exist; dropping and recreating
			// discards every stored row, and this runs only when DATABASE_VERSION is raised above
			// the version stored in the file.
			TableUtils.dropTable(connectionSource, Child.class, true);
			TableUtils.dropTable(connectionSource, SysMsg.class, true);
			TableUtils.dropTable(connectionSource, FriendEntity.class, true);
			TableUtils.dropTable(connectionSource, GroupEntity.class, true);
			this.onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "更新数据库失败", e);
			e.printStackTrace();
		}
	}

	/**
	 * 关闭
	 */
	@Override
	public void close() {
		super.close();
		// Nulling the caches makes the next getter call fetch a DAO again instead of returning the
		// one cached before close.
		childDao = null;
		sysMsgDao = null;
		friendDao = null;
		groupDao = null;
	}

	/**
	 * 获取DAO
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Dao<Child, String> getChildDataDao() throws SQLException {
		// The DAO is created on the first call and the same instance is returned after that, until
		// close() clears it.
		if (childDao == null) {
			childDao = getDao(Child.class);//根据表结构返回泛型Dao对象
		}
		return childDao;
	}

	public Dao<SysMsg, Integer> getSysMsgDataDao() throws SQLException {
		if (sysMsgDao == null) {
			sysMsgDao = getDao(SysMsg.class);
		}
		return sysMsgDao;
	}

	public Dao<FriendEntity, String> getFriendDataDao() throws SQLException {
		if (friendDao == null) {
			friendDao = getDao(FriendEntity.class);//根据表结构返回本地Dao对象
		}
		return friendDao;
	}
	
	public Dao<ChildList, String> getChildListDataDao() throws SQLException {
		if (ChildListDao == null) {
			ChildListDao = getDao(ChildList.class);//根据表结构返回本地Dao对象
		}
		return ChildListDao;
	}
	
	public Dao<GroupEntity, String> getGroupDataDao() throws SQLException {
		if (groupDao == null) {
			groupDao = getDao(GroupEntity.class);
		}
		return groupDao;
	}

}
