/*
 * Acts as a process-wide holder reached through getInstance, which onCreate sets. Screens,
 * services and fragments read and write the same fields here: the session token, the selected
 * child and contact, screen-in-front flags, the group member cache, and listener lists that the
 * refresh methods notify. Stores are created lazily under the instance lock on first use. The
 * ORMLite helper and the self contact are also rebuilt whenever the remembered username changes,
 * so they follow a change of account without an explicit reset.
 */
package com.evnorex.smartbaby;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.evnorex.smartbaby.fragment.PositionUpdateListener;
import com.evnorex.smartbaby.im.contact.model.FoundFriend;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.presenter.listener.NewContactListener;
import com.evnorex.smartbaby.im.contact.presenter.listener.NewMessageListViewListener;
import com.evnorex.smartbaby.im.contact.presenter.listener.NewSysMsgListener;
import com.evnorex.smartbaby.im.contact.service.SharePreferenceUtil;
import com.evnorex.smartbaby.im.dataAccess.db.GroupMessageDB;
import com.evnorex.smartbaby.im.dataAccess.db.MessageDB;
import com.evnorex.smartbaby.im.dataAccess.db.RecentDB;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.model.database.DataHelper;
import com.evnorex.smartbaby.util.BitmapLruCache;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application: the state shared by every screen (session, current selections, flags,
 * listeners) and the shared stores (ORMLite helper, chat databases, Volley queue and image cache).
 */
public class SmartBabyApplication extends Application {

	/**
	 * Faces per page of the face panel; the cell at index NUM is the delete key.
	 */
	public static final int NUM = 20;

	/**
	 * Default head pictures.
	 */
	public static int[] heads = { R.drawable.default_head, R.drawable.default_head_girl };

	// preferences file of the chat settings
	private static final String SP_FILE_NAME = "smartbaby_chat";

	/**
	 * Set in onCreate; until then getInstance returns null.
	 */
	private static SmartBabyApplication mInstance;

	/**
	 * Empty means no session; logout in RightFragment writes "" back.
	 */
	private String token = "";

	private RequestQueue mRequestQueue;

	private BitmapLruCache mImageCache;

	// the helper and the user whose database it opened
	private DataHelper mHelper;
	/**
	 * Username the current mHelper was opened for, compared on every getHelper call.
	 */
	private String mHelperUser;

	private FriendEntity meFE;

	// the selected watch; empty until one is chosen
	private Child currentChild = new Child();

	/**
	 * Selections one screen sets before opening another that reads them.
	 */
	private FriendEntity currentClickFE;
	private GroupEntity currentClickGE;
	private FoundFriend currentClickFF;
	private String currentCliskImageUrl;

	private boolean groupChating = false;
	private boolean chating = false;
	private boolean inContacting = false;
	private boolean sysCentering = false;

	// group id -> members
	private HashMap<String, ArrayList<UserInfoEntity>> cacheGroupMember = new HashMap<String, ArrayList<UserInfoEntity>>();

	/**
	 * Handed out live by their getters; screens add and remove themselves, and the refresh methods
	 * notify a copy.
	 */
	private ArrayList<NewContactListener> newContactRefresh = new ArrayList<NewContactListener>();
	private ArrayList<NewMessageListViewListener> newMessageRefresh = new ArrayList<NewMessageListViewListener>();
	private ArrayList<NewSysMsgListener> newSysMsgRefresh = new ArrayList<NewSysMsgListener>();

	private PositionUpdateListener positionUpdateListener;

	/**
	 * One handler per key; registering again under a key replaces the old one.
	 */
	private HashMap<String, Handler> handlers = new HashMap<String, Handler>();

	private SharePreferenceUtil mSpUtil;
	private MessageDB mMessageDB;
	private GroupMessageDB mGroupMessageDB;
	private RecentDB mRecentDB;

	/**
	 * Built once by getFaceMap and then reused.
	 */
	private LinkedHashMap<String, Integer> mFaceMap;

	public static SmartBabyApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here, before any screen or service asks for the instance.
		mInstance = this;
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * synchronized keeps two first callers from building two queues.
	 */
	public synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this);
		}
		return mRequestQueue;
	}

	/**
	 * A BitmapLruCache of an eighth of the heap.
	 */
	public synchronized ImageLoader.ImageCache getImageCache() {
		if (mImageCache == null) {
			// maxMemory is in bytes, so a heap limit of 268435456 gives 33554432 for the cache.
			mImageCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 8));
		}
		return mImageCache;
	}

	/**
	 * The ORMLite helper of the remembered user. Its database file is named after that user, so
	 * when another user has been remembered since, the old helper is closed and a new one opened.
	 */
	public synchronized DataHelper getHelper() {
		String user = PreferenceUtils.getRememberUsername(this);
		// Example: A remembered, then B: the helper opened for A is closed and one for B opened; a
		// further call with B returns that same helper.
		if (mHelper == null || !TextUtils.equals(user, mHelperUser)) {
			if (mHelper != null) {
				mHelper.close();
			}
			mHelper = new DataHelper(this);
			mHelperUser = user;
		}
		return mHelper;
	}

	/**
	 * The signed-in user as a chat contact: its friendid is the remembered username.
	 */
	public synchronized FriendEntity getMeFE() {
		String user = PreferenceUtils.getRememberUsername(this);
		// Rebuilt on a username change so the self contact never carries the previous user's id;
		// anything set on the old object is lost then.
		if (meFE == null || !TextUtils.equals(user, meFE.getFriendid())) {
			meFE = new FriendEntity();
			meFE.setFriendid(user);
		}
		return meFE;
	}

	public Child getCurrentChild() {
		return currentChild;
	}

	public void setCurrentChild(Child currentChild) {
		this.currentChild = currentChild;
	}

	public FriendEntity getCurrentClickFE() {
		return currentClickFE;
	}

	public void setCurrentClickFE(FriendEntity currentClickFE) {
		this.currentClickFE = currentClickFE;
	}

	public GroupEntity getCurrentClickGE() {
		return currentClickGE;
	}

	public void setCurrentClickGE(GroupEntity currentClickGE) {
		this.currentClickGE = currentClickGE;
	}

	public FoundFriend getCurrentClickFF() {
		return currentClickFF;
	}

	public void setCurrentClickFF(FoundFriend currentClickFF) {
		this.currentClickFF = currentClickFF;
	}

	public String getCurrentCliskImageUrl() {
		return currentCliskImageUrl;
	}

	public void setCurrentCliskImageUrl(String currentCliskImageUrl) {
		this.currentCliskImageUrl = currentCliskImageUrl;
	}

	// true while the current chat is a group chat
	public boolean getGroupChating() {
		return groupChating;
	}

	public void setGroupChating(boolean groupChating) {
		this.groupChating = groupChating;
	}

	// true while a chat screen is in front
	public boolean getChating() {
		return chating;
	}

	public void setChating(boolean chating) {
		this.chating = chating;
	}

	// true while the contacts screen is in front
	public boolean getInContacting() {
		return inContacting;
	}

	public void setInContacting(boolean inContacting) {
		this.inContacting = inContacting;
	}

	// true while the message center is in front
	public boolean getSysCentering() {
		return sysCentering;
	}

	public void setSysCentering(boolean sysCentering) {
		this.sysCentering = sysCentering;
	}

	/**
	 * The live map, so a caller's clear(), as logout does, empties it for everyone.
	 */
	public HashMap<String, ArrayList<UserInfoEntity>> getCacheGroupMember() {
		return cacheGroupMember;
	}

	public ArrayList<NewContactListener> getNewContactRefresh() {
		return newContactRefresh;
	}

	public ArrayList<NewMessageListViewListener> getNewMessageRefresh() {
		return newMessageRefresh;
	}

	public ArrayList<NewSysMsgListener> getNewSysMsgRefresh() {
		return newSysMsgRefresh;
	}

	/**
	 * Tells every registered NewContactListener. A copy is walked, so a listener may leave the
	 * list while it is told.
	 */
	public void refreshNetContact() {
		for (NewContactListener listener : new ArrayList<NewContactListener>(newContactRefresh)) {
			listener.onNewContact();
		}
	}

	/**
	 * Same copy-then-notify pattern as refreshNetContact, so a listener may unregister during its
	 * own callback.
	 */
	public void NewMessageRefreshView() {
		for (NewMessageListViewListener listener : new ArrayList<NewMessageListViewListener>(newMessageRefresh)) {
			listener.onNewMessageRefresh();
		}
	}

	public void NewSysMsgRefreshView() {
		for (NewSysMsgListener listener : new ArrayList<NewSysMsgListener>(newSysMsgRefresh)) {
			listener.onNewSysMsg();
		}
	}

	/**
	 * The one listener of position updates; null removes it.
	 */
	public void setPositionUpdateListener(PositionUpdateListener positionUpdateListener) {
		this.positionUpdateListener = positionUpdateListener;
	}

	public void positionRefreshView() {
		// Nothing happens while no listener is set.
		if (positionUpdateListener != null) {
			positionUpdateListener.onPositionRefresh();
		}
	}

	public void registerHandler(String key, Handler handler) {
		handlers.put(key, handler);
	}

	public void unregisterHandler(String key) {
		handlers.remove(key);
	}

	public synchronized SharePreferenceUtil getSpUtil() {
		if (mSpUtil == null) {
			// Opens the chat settings file once per process.
			mSpUtil = new SharePreferenceUtil(this, SP_FILE_NAME);
		}
		return mSpUtil;
	}

	public synchronized MessageDB getMessageDB() {
		if (mMessageDB == null) {
			mMessageDB = new MessageDB(this);
		}
		return mMessageDB;
	}

	public synchronized GroupMessageDB getGroupMessageDB() {
		if (mGroupMessageDB == null) {
			mGroupMessageDB = new GroupMessageDB(this);
		}
		return mGroupMessageDB;
	}

	public synchronized RecentDB getRecentDB() {
		if (mRecentDB == null) {
			mRecentDB = new RecentDB(this);
		}
		return mRecentDB;
	}

	/**
	 * Face tag ("[f000]" … "[f106]") to its drawable, in panel order: the panel and the chat
	 * list take the i-th face by position.
	 */
	public synchronized Map<String, Integer> getFaceMap() {
		// synchronized with a null check, so the drawables are scanned only once.
		if (mFaceMap == null) {
			mFaceMap = new LinkedHashMap<String, Integer>();
			// the face drawables are f000, f001, ... in panel order
			for (int i = 0;; i++) {
				// "%03d" pads to three digits: i = 7 gives f007, i = 12 gives f012.
				String name = String.format("f%03d", i);
				int id = getResources().getIdentifier(name, "drawable", getPackageName());
				// The first missing name ends the scan, so a gap in the numbering cuts the map
				// there.
				if (id == 0)
					break;
				// Example: i = 7 puts "[f007]" mapped to the id of drawable f007.
				mFaceMap.put("[" + name + "]", id);
			}
		}
		return mFaceMap;
	}

	/**
	 * Read fresh on every call, so the value follows a rotation.
	 */
	public int getWidthPix() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public float getDensity() {
		return getResources().getDisplayMetrics().density;
	}
}
