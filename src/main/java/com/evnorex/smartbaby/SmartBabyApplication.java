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

	private static SmartBabyApplication mInstance;

	private String token = "";

	private RequestQueue mRequestQueue;

	private BitmapLruCache mImageCache;

	// the helper and the user whose database it opened
	private DataHelper mHelper;
	private String mHelperUser;

	private FriendEntity meFE;

	// the selected watch; empty until one is chosen
	private Child currentChild = new Child();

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

	private ArrayList<NewContactListener> newContactRefresh = new ArrayList<NewContactListener>();
	private ArrayList<NewMessageListViewListener> newMessageRefresh = new ArrayList<NewMessageListViewListener>();
	private ArrayList<NewSysMsgListener> newSysMsgRefresh = new ArrayList<NewSysMsgListener>();

	private PositionUpdateListener positionUpdateListener;

	private HashMap<String, Handler> handlers = new HashMap<String, Handler>();

	private SharePreferenceUtil mSpUtil;
	private MessageDB mMessageDB;
	private GroupMessageDB mGroupMessageDB;
	private RecentDB mRecentDB;

	private LinkedHashMap<String, Integer> mFaceMap;

	public static SmartBabyApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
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
		if (mFaceMap == null) {
			mFaceMap = new LinkedHashMap<String, Integer>();
			mFaceMap.put("[f000]", R.drawable.f000);
			mFaceMap.put("[f001]", R.drawable.f001);
			mFaceMap.put("[f002]", R.drawable.f002);
			mFaceMap.put("[f003]", R.drawable.f003);
			mFaceMap.put("[f004]", R.drawable.f004);
			mFaceMap.put("[f005]", R.drawable.f005);
			mFaceMap.put("[f006]", R.drawable.f006);
			mFaceMap.put("[f007]", R.drawable.f007);
			mFaceMap.put("[f008]", R.drawable.f008);
			mFaceMap.put("[f009]", R.drawable.f009);
			mFaceMap.put("[f010]", R.drawable.f010);
			mFaceMap.put("[f011]", R.drawable.f011);
			mFaceMap.put("[f012]", R.drawable.f012);
			mFaceMap.put("[f013]", R.drawable.f013);
			mFaceMap.put("[f014]", R.drawable.f014);
			mFaceMap.put("[f015]", R.drawable.f015);
			mFaceMap.put("[f016]", R.drawable.f016);
			mFaceMap.put("[f017]", R.drawable.f017);
			mFaceMap.put("[f018]", R.drawable.f018);
			mFaceMap.put("[f019]", R.drawable.f019);
			mFaceMap.put("[f020]", R.drawable.f020);
			mFaceMap.put("[f021]", R.drawable.f021);
			mFaceMap.put("[f022]", R.drawable.f022);
			mFaceMap.put("[f023]", R.drawable.f023);
			mFaceMap.put("[f024]", R.drawable.f024);
			mFaceMap.put("[f025]", R.drawable.f025);
			mFaceMap.put("[f026]", R.drawable.f026);
			mFaceMap.put("[f027]", R.drawable.f027);
			mFaceMap.put("[f028]", R.drawable.f028);
			mFaceMap.put("[f029]", R.drawable.f029);
			mFaceMap.put("[f030]", R.drawable.f030);
			mFaceMap.put("[f031]", R.drawable.f031);
			mFaceMap.put("[f032]", R.drawable.f032);
			mFaceMap.put("[f033]", R.drawable.f033);
			mFaceMap.put("[f034]", R.drawable.f034);
			mFaceMap.put("[f035]", R.drawable.f035);
			mFaceMap.put("[f036]", R.drawable.f036);
			mFaceMap.put("[f037]", R.drawable.f037);
			mFaceMap.put("[f038]", R.drawable.f038);
			mFaceMap.put("[f039]", R.drawable.f039);
			mFaceMap.put("[f040]", R.drawable.f040);
			mFaceMap.put("[f041]", R.drawable.f041);
			mFaceMap.put("[f042]", R.drawable.f042);
			mFaceMap.put("[f043]", R.drawable.f043);
			mFaceMap.put("[f044]", R.drawable.f044);
			mFaceMap.put("[f045]", R.drawable.f045);
			mFaceMap.put("[f046]", R.drawable.f046);
			mFaceMap.put("[f047]", R.drawable.f047);
			mFaceMap.put("[f048]", R.drawable.f048);
			mFaceMap.put("[f049]", R.drawable.f049);
			mFaceMap.put("[f050]", R.drawable.f050);
			mFaceMap.put("[f051]", R.drawable.f051);
			mFaceMap.put("[f052]", R.drawable.f052);
			mFaceMap.put("[f053]", R.drawable.f053);
			mFaceMap.put("[f054]", R.drawable.f054);
			mFaceMap.put("[f055]", R.drawable.f055);
			mFaceMap.put("[f056]", R.drawable.f056);
			mFaceMap.put("[f057]", R.drawable.f057);
			mFaceMap.put("[f058]", R.drawable.f058);
			mFaceMap.put("[f059]", R.drawable.f059);
			mFaceMap.put("[f060]", R.drawable.f060);
			mFaceMap.put("[f061]", R.drawable.f061);
			mFaceMap.put("[f062]", R.drawable.f062);
			mFaceMap.put("[f063]", R.drawable.f063);
			mFaceMap.put("[f064]", R.drawable.f064);
			mFaceMap.put("[f065]", R.drawable.f065);
			mFaceMap.put("[f066]", R.drawable.f066);
			mFaceMap.put("[f067]", R.drawable.f067);
			mFaceMap.put("[f068]", R.drawable.f068);
			mFaceMap.put("[f069]", R.drawable.f069);
			mFaceMap.put("[f070]", R.drawable.f070);
			mFaceMap.put("[f071]", R.drawable.f071);
			mFaceMap.put("[f072]", R.drawable.f072);
			mFaceMap.put("[f073]", R.drawable.f073);
			mFaceMap.put("[f074]", R.drawable.f074);
			mFaceMap.put("[f075]", R.drawable.f075);
			mFaceMap.put("[f076]", R.drawable.f076);
			mFaceMap.put("[f077]", R.drawable.f077);
			mFaceMap.put("[f078]", R.drawable.f078);
			mFaceMap.put("[f079]", R.drawable.f079);
			mFaceMap.put("[f080]", R.drawable.f080);
			mFaceMap.put("[f081]", R.drawable.f081);
			mFaceMap.put("[f082]", R.drawable.f082);
			mFaceMap.put("[f083]", R.drawable.f083);
			mFaceMap.put("[f084]", R.drawable.f084);
			mFaceMap.put("[f085]", R.drawable.f085);
			mFaceMap.put("[f086]", R.drawable.f086);
			mFaceMap.put("[f087]", R.drawable.f087);
			mFaceMap.put("[f088]", R.drawable.f088);
			mFaceMap.put("[f089]", R.drawable.f089);
			mFaceMap.put("[f090]", R.drawable.f090);
			mFaceMap.put("[f091]", R.drawable.f091);
			mFaceMap.put("[f092]", R.drawable.f092);
			mFaceMap.put("[f093]", R.drawable.f093);
			mFaceMap.put("[f094]", R.drawable.f094);
			mFaceMap.put("[f095]", R.drawable.f095);
			mFaceMap.put("[f096]", R.drawable.f096);
			mFaceMap.put("[f097]", R.drawable.f097);
			mFaceMap.put("[f098]", R.drawable.f098);
			mFaceMap.put("[f099]", R.drawable.f099);
			mFaceMap.put("[f100]", R.drawable.f100);
			mFaceMap.put("[f101]", R.drawable.f101);
			mFaceMap.put("[f102]", R.drawable.f102);
			mFaceMap.put("[f103]", R.drawable.f103);
			mFaceMap.put("[f104]", R.drawable.f104);
			mFaceMap.put("[f105]", R.drawable.f105);
			mFaceMap.put("[f106]", R.drawable.f106);
		}
		return mFaceMap;
	}

	public int getWidthPix() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public float getDensity() {
		return getResources().getDisplayMetrics().density;
	}
}
