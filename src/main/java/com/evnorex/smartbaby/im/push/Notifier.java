/*
 * Turns incoming push events into Android status-bar notifications, and for chat pushes first
 * pulls the pending messages from the IM server and stores them. The constructor captures flag and
 * mt, which steer every later branch: flag "1" means a chat push, and mt "1" means group rather
 * than one-to-one. notify stores the push fields and runs saveDBthenNotify, whose response handler
 * sorts the messages into system, action and chat items, saves them, updates static unread
 * counters and calls one of the split*Notify builders. applicationNotify instead posts an XML
 * broadcast under a stored ID that keeps rising. The static cancel methods reset counters and
 * remove notifications by fixed IDs, using the NotificationManager the last constructor stored.
 */
package com.evnorex.smartbaby.im.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Log;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.HomeActivity;
import com.evnorex.smartbaby.activity.MessageCenterActivity;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.exception.WDMMException;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.model.ReceiveGroupMessage;
import com.evnorex.smartbaby.im.contact.model.ReceiveMessage;
import com.evnorex.smartbaby.im.contact.model.parser.ParserIM;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.view.ActivityContacts;
import com.evnorex.smartbaby.im.contact.view.ChatActivity;
import com.evnorex.smartbaby.im.dataAccess.bean.GroupMessageItem;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;
import com.evnorex.smartbaby.im.dataAccess.bean.RecentItem;
import com.evnorex.smartbaby.model.bean.ActionMsg;
import com.evnorex.smartbaby.model.bean.SysMsg;
import com.evnorex.smartbaby.model.database.DBUtil;
import com.evnorex.smartbaby.util.DOMUtils;
import com.evnorex.smartbaby.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Notifier {

	private static final String LOGTAG = LogUtil.makeLogTag(Notifier.class);

	private final Logger log = Logger.getLogger(Notifier.class);

	/**
	 * Seeded from the clock; gives a request code only where no fixed ID replaces it below.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Static so cancelFollowNotify can stop the looping ringtone started by whichever instance
	 * called startVoice.
	 */
	private static MediaPlayer mediaPlayer;
	private String mNotificationId;
	private String mApiKey;
	/**
	 * Set only on the one-to-one path and read later by the response handler and splitNotify for
	 * names and the chat target.
	 */
	private FriendEntity fromFe;
	/**
	 * Set only on the group path (mt "1"); supplies the group ID, the group name for titles, and
	 * the chat target.
	 */
	private GroupEntity currentClickGE;
	private String mTitle;
	private String msgBody;
	private String mUri;
	private String mSysMsgTitle;
	private String mAddFriendTitle;
	
	//flag =1 : from im msg
	//flag !=1 : other systembroadcast
	private String flag;
	/**
	 * "1" selects group handling in every branch below; any other value is treated as one-to-one.
	 */
	private String mt;
	
	/**
	 * Static and overwritten by every constructor, so the static cancel methods act on whatever
	 * manager the latest Notifier stored; before any construction they end in their catch blocks.
	 */
	private static NotificationManager notificationManager;
	private static Vibrator mVibrator;
	private Context context;
	private SysMsg sysMsg;//sys msg 
	
	//notify flag id
	private static int flagTodoID = 10100;
	private static int flagMessageID = 10101;
	private static int flagBroadcastID = 10102;
	private static int flagAddFriendID= 10103;
	private static int flagFollowID= 20202;
	
	//unread counters
	public static int unReadedSystemMessageNumber = 0;
	public static int unReadedMessageNumber = 0;
	/**
	 * Holds the msgBody (friend or group ID) of each distinct sender; its size decides between the
	 * single-sender and the multi-sender title.
	 */
	public static ArrayList<String>unReadedGuid = new ArrayList<String>();
	
	/**
	 * Preference key for the last ID used by splitApplicationNotify, stored so IDs keep rising
	 * across restarts.
	 */
	private static final String notify_flagid = "notify_flagid";
	private SharedPreferences sharedPrefs;

	public Notifier(Context context,String flag,String mt) {
		super();
		this.context = context;
		this.flag=flag;
		this.mt=mt;
		// The same preferences file holds the settings toggles read by the is*Enabled methods and
		// the notify_flagid counter.
		sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	/**
	 * Create a notification to be shown in the status bar.
	 * */
	public void notify(String notificationId, String apiKey, String title, String msg, String uri) {
		
		// For chat pushes msgBody carries an ID rather than text: saveDBthenNotify looks up the
		// group by it when mt is "1", otherwise the friend.
		this.mTitle = title;
		this.msgBody = msg;
		this.mNotificationId = notificationId;
		this.mApiKey = apiKey;
		this.mUri = uri;
		
		log.debug("notify()...");
		log.debug("notificationId=" + notificationId);
		log.debug("notificationApiKey=" + apiKey);
		log.debug("notificationTitle=" + title);
		log.debug("notificationMessage=" + msg);
		log.debug("notificationUri=" + uri);
		
		//save messages to sqlite, then notify
		saveDBthenNotify();
	}

	/**
	 * Returns the notification ID used, or -1 when notifications are switched off; callers pass
	 * that ID to cancelApplicationNotify.
	 */
	public int applicationNotify(String notificationId, String apiKey, String title, String msg, String uri) {
		this.mTitle = title;
		this.msgBody = msg;
		this.mNotificationId = notificationId;
		this.mApiKey = apiKey;
		this.mUri = uri;
		return splitApplicationNotify();
	}
	
	//save messages to sqlite, then notify
	private void saveDBthenNotify() {
		// Any exception raised here, such as a failed group or friend lookup, is only logged with
		// a fixed text, and no notification is posted.
		try {
			//normal im
			if (flag.equals("1")) {
				//group msg
				if (mt.equals("1")) {
					// The group found by the msgBody ID becomes the app's current group, so
					// opening the chat later targets it.
					currentClickGE = SmartBabyApplication.getInstance().getHelper().getGroupDataDao().queryForId(msgBody);
					SmartBabyApplication.getInstance().setCurrentClickGE(currentClickGE);
				}else {
					//friend chating from data
					fromFe = DBUtil.getByFriendID(msgBody);	
					//message sent by myself
					if (SmartBabyApplication.getInstance().getMeFE().getFriendid().equals(fromFe.getFriendid())) {
						// Returning here, before any request, means messages from this user's own
						// ID produce no fetch and no notification.
						return;
					}
				}
				//receive message
				if (!StringUtils.isEmpty(SmartBabyApplication.getInstance().getMeFE().getFriendid())) {
					// Form-encoded request body; for example a one-to-one push from friend A to
					// user B gives "action=receive&from=A&to=B&isgroup=0".
					String body;
					if (mt.equals("1")) {
						body = "action=receivegroup" + "&groupid=" + currentClickGE.getGroupId() + "&to="+ SmartBabyApplication.getInstance().getMeFE().getFriendid()+"&isgroup=1";
					} else {
						body = "action=receive" + "&from=" + fromFe.getFriendid() + "&to="+ SmartBabyApplication.getInstance().getMeFE().getFriendid()+"&isgroup=0";
					}
					// All saving, counting and posting happens in onSuceess; onError only logs, so
					// stored messages and counters stay as they were.
					CommandHttpRequest.sendIMPostRequest(
							body, new OnIMResponseListener() {

								@Override
								public void onError(String err) {
									Log.i("receive im", "onError");
								}

								@Override
								public void onSuceess(String response) {
									Log.i("receive im", "onSuceess");
									// Both lists start empty so the size sum further down counts
									// only the branch that ran.
									ArrayList<ReceiveGroupMessage>rgmList = new ArrayList<ReceiveGroupMessage>();
									ArrayList<ReceiveMessage>rmList = new ArrayList<ReceiveMessage>();
									//receivegroup
									if (mt.equals("1")) {
										rgmList = ParserIM.getInstance().parseReceiveGroupMessages(response);
										// An explicit iterator lets non-chat entries be removed in
										// place; afterwards rgmList holds only the chat messages
										// that were saved, which is what the unread count adds.
										for (Iterator<ReceiveGroupMessage> rgmIterator = rgmList.iterator(); rgmIterator.hasNext();) {
											ReceiveGroupMessage rgm = rgmIterator.next();
											//sys message
											SysMsg itemSysMsg = ImUtils.getSysMsgByMessage(rgm.getMsg());
											boolean isAddFriend = ImUtils.isAddFriend(rgm.getMsg());
											//add friend message: not a chat message, and no sys message to save
											if (itemSysMsg==null&&isAddFriend) {
												rgmIterator.remove();
											}else if (itemSysMsg!=null) {
												// System messages are counted apart from chat,
												// removed from the chat list and stored in their own
												// table; sysMsg keeps the last one, whose type
												// splitSysNotify reads.
												unReadedSystemMessageNumber ++;
												rgmIterator.remove();
												sysMsg = itemSysMsg;
												sysMsg.setFromID(rgm.getFromID());
												sysMsg.setToID(rgm.getToID());
												// Server time string converted to milliseconds; an
												// unparsable string falls back to the current time.
												sysMsg.setTime(dateStringToLong(rgm.getTime()));
												try {
													//save sys msg
													SmartBabyApplication.getInstance().getHelper().getSysMsgDataDao().create(sysMsg);
												} catch (Exception e2) {
													// A failed save is only logged; the system counter
													// was already raised above.
													Log.e("save sysMsg error", e2.getMessage());
												}
											}else {
												//save
												GroupMessageItem item = new GroupMessageItem(StringUtils.isEmpty(ImUtils.getAudioFileNameByMessage(rgm.getMsg()))?"1":"3", currentClickGE.getGroupName(), 
														dateStringToLong(rgm.getTime()),
														rgm.getMsg(),
														0,
														true,
														1,
														rgm.getFromID(),
														rgm.getToID(),
														rgm.getGroupid(),
														"0",
														"",
														"0",
														"0"
														);
												// The recent-list entry is keyed by msgBody, the
												// group ID, so the group appears as one
												// conversation.
												RecentItem recentItem = new RecentItem(msgBody, rgm.getToID(),0,currentClickGE.getGroupName(),rgm.getMsg(),0,dateStringToLong(rgm.getTime()),1);
												SmartBabyApplication.getInstance().getGroupMessageDB().saveGroupMsg(currentClickGE.getGroupId(), item);
												SmartBabyApplication.getInstance().getRecentDB().saveRecent(recentItem);
											}
										}
									}else {
									//receive single messages
										rmList = ParserIM.getInstance().parseReceiveMessages(response);
										for (Iterator<ReceiveMessage> rmIterator = rmList.iterator(); rmIterator.hasNext();) {
											ReceiveMessage rm = rmIterator.next();
											//action message
											ActionMsg actionMsg = ImUtils.getActionMessage(rm.getMsg());
											// Action messages are never saved as chat:
											// "curpos_get" refreshes the position view, any other
											// action refreshes contacts and may post the
											// add-friend notification, and continue skips the save
											// below.
											if (actionMsg!=null) {
												if(StringUtils.isSameIgnoreCase(actionMsg.getAction(), "curpos_get")){
													SmartBabyApplication.getInstance().positionRefreshView();
													rmIterator.remove();
												}else {
													//add friend refresh contact list
													SmartBabyApplication.getInstance().refreshNetContact();
													rmIterator.remove();
													//add friend title when not on the contacts page
													if (!SmartBabyApplication.getInstance().getInContacting()){
														// Set here only, right before splitAddFriendNotify
														// reads it for ticker, title and extras.
														mAddFriendTitle = "你收到加好友信息";
														splitAddFriendNotify();
													}
												}
												continue;
											}
											// The display name falls back to the friend ID when
											// the nickname is empty; the recent item and the title
											// use the same rule.
											MessageItem item = new MessageItem(StringUtils.isEmpty(ImUtils.getAudioFileNameByMessage(rm.getMsg()))?"1":"3", 
													StringUtils.isEmpty(fromFe.getNickname())?fromFe.getFriendid():fromFe.getNickname(),
													dateStringToLong(rm.getTime()),
													rm.getMsg(),
													0,
													true,
													1,
													rm.getFromID(),
													rm.getToID(),
													"2",
													"",
													"0", 
			                                        "0");
											RecentItem recentItem = new RecentItem(rm.getFromID(), rm.getToID(), 0, StringUtils.isEmpty(fromFe.getNickname())?fromFe.getFriendid():fromFe.getNickname(), rm.getMsg(), 0, dateStringToLong(rm.getTime()), 0);
											// Saved under the sender's friend ID, so history is
											// grouped per friend.
											SmartBabyApplication.getInstance().getMessageDB().saveMsg(fromFe.getFriendid(), item);
											SmartBabyApplication.getInstance().getRecentDB().saveRecent(recentItem);
										}
									}	
									//new message
									SmartBabyApplication.getInstance().NewMessageRefreshView();
									//chating , no notifycation
									if (!SmartBabyApplication.getInstance().getChating()) {
										//1.save
										if (!unReadedGuid.contains(msgBody)) {
											unReadedGuid.add(msgBody);
										}
										// Only surviving chat messages are added; for example 3
										// parsed group messages of which one is a system message
										// add 2.
										unReadedMessageNumber += rgmList.size()+rmList.size();
										//2.notify
										if (unReadedMessageNumber>0) {
											// With more than one sender the title gives the sender
											// count and total; otherwise it names the single group
											// or friend.
											if (unReadedGuid.size()>1) {
												mTitle = "你收到  "+unReadedGuid.size()+"个联系人"+" 的 "+unReadedMessageNumber+"条消息。";
											}else {
												//group msg
												if (mt.equals("1")) {
													mTitle = "你收到来自 "+ currentClickGE.getGroupName()+" 的 "+unReadedMessageNumber+"条群消息。";
												}else {
													//get nickname
													String s = StringUtils.isEmpty(fromFe.getNickname())?fromFe.getFriendid():fromFe.getNickname();
													mTitle = "你收到来自 "+ s+" 的 "+unReadedMessageNumber+"条消息。";
												}
											}
											splitNotify();
										}
									}else {
										SmartBabyApplication.getInstance().NewMessageRefreshView();
									}
									
									// sys msg
									if (!SmartBabyApplication.getInstance().getSysCentering()) {
										// Both checks are needed: the counter is static and may
										// carry over from earlier pushes, while sysMsg is set only
										// when this instance parsed a system message.
										if (unReadedSystemMessageNumber>0&&sysMsg!=null) {
											mSysMsgTitle = "你收到"+unReadedSystemMessageNumber+"条消息";
											splitSysNotify();
										}
									}else {
										SmartBabyApplication.getInstance().NewSysMsgRefreshView();
									}
									
								
								}

							});
				}
				// from broadcast
			}else {
				//SystemBroadcast
				splitNotify();	
			}
			
			
		} catch (Exception e1) {
			Log.i("IM message error", "IM message error");
		}
	}

	public void callBackNotify(String msgBodyCallBack) {
		
	}
	
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone; on ParseException the
	 * current time is returned, so a bad timestamp sorts as the newest.
	 */
	private long dateStringToLong(String date) {
		long time=System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	    
		try {
			Date dd = df.parse(date);
			time = dd.getTime();
		} catch (ParseException e) {
			Log.e("SimpleDateFormat", "SimpleDateFormat error");
		}
		
		return time;
	}

	/**
	 * Builds the chat or broadcast notification: lights always, plus sound and vibration when
	 * their settings toggles are on.
	 */
	private void splitNotify() {
		if (isNotificationEnabled()) {
			// Let's configure the notification.
			Notification notification = new Notification();
			notification.icon = getNotificationIcon();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			
			if (isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();
			notification.tickerText = mTitle;
			
			// The random code is kept only for non-chat pushes; chat uses flagMessageID so a newer
			// chat notification replaces the older one and cancelMessageNotify can clear it.
			int flagid = random.nextInt();
			String remind="消息提醒";
			Intent intent = null;
			//im message
			if (flag.equals("1")) {
				flagid=flagMessageID;
				//multi contact
				if (unReadedGuid.size()>1) {
					intent = new Intent(context,HomeActivity.class);
				}else {
					if(mt.equals("1")){
						SmartBabyApplication.getInstance().setGroupChating(true);
						SmartBabyApplication.getInstance().setCurrentClickGE(currentClickGE);
					}else {
						SmartBabyApplication.getInstance().setGroupChating(false);
						SmartBabyApplication.getInstance().setCurrentClickFE(fromFe);
					}				
					intent = new Intent(context,ChatActivity.class);	
				}		
			
			}else {
				//system broadcast
				intent = new Intent(context,HomeActivity.class);
			}
			// The extras hand the raw push fields to whichever activity is opened.
			intent.putExtra("NOTIFICATION_ID", mNotificationId);
			intent.putExtra("NOTIFICATION_API_KEY", mApiKey);
			intent.putExtra("NOTIFICATION_TITLE", mTitle);
			intent.putExtra("NOTIFICATION_MESSAGE", msgBody);
			intent.putExtra("NOTIFICATION_URI", mUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_CANCEL_CURRENT with request code flagid discards any earlier PendingIntent
			// under that code, so a tap delivers this post's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, flagid,intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context,remind,mTitle,contentIntent);
			// The earlier notification under the same ID is removed first, so at most one
			// notification per slot is shown.
			notificationManager.cancel(flagid);
			notificationManager.notify(flagid, notification);
		} else {
			Log.w(LOGTAG, "Notificaitons disabled.");
		}
	}

	/**
	 * Type "2" system messages ring the looping ringtone and vibrate repeatedly instead of the
	 * default sound and vibration, and cannot be swiped away.
	 */
	private void splitSysNotify() {
		if (isNotificationEnabled()) {
			// Let's configure the notification.
			Notification notification = new Notification();
			notification.icon = getNotificationIcon();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			if (isNotificationSoundEnabled()) {
				if (sysMsg.getType().equals("2")) {
					startVoice();
				}else {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
			}
			if (isNotificationVibrateEnabled()) {
				if (sysMsg.getType().equals("2")) {
					mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					// Pattern of 500 ms off, 200 on, 500 off, 200 on, repeating from index 1, so
					// vibration continues until cancelFollowNotify calls mVibrator.cancel.
					mVibrator.vibrate(new long[] { 500, 200, 500, 200 },1);
				}else {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();
			notification.tickerText = mSysMsgTitle;
			
			int flagid  = random.nextInt();
			String  remind ;
			// The heading depends on type: "2" is an alarm, "3" a reminder, anything else a plain
			// system message.
			if (sysMsg.getType().equals("2")) {
				remind = "警报";
			}else if(sysMsg.getType().equals("3")){
				remind = "提醒";
			}else {
				remind = "系统消息";
			}
			
			Intent intent = null;
			if (flag.equals("1")) {
				// Fixed flagBroadcastID so cancelSysMsgNotify can remove this notification.
				flagid=flagBroadcastID;
				intent = new Intent(context,MessageCenterActivity.class);			
			}
			intent.putExtra("NOTIFICATION_ID", mNotificationId);
			intent.putExtra("NOTIFICATION_API_KEY", mApiKey);
			intent.putExtra("NOTIFICATION_TITLE", mSysMsgTitle);
			intent.putExtra("NOTIFICATION_MESSAGE", msgBody);
			intent.putExtra("NOTIFICATION_URI", mUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, flagid, intent,PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, remind, mSysMsgTitle, contentIntent);
			
			if (sysMsg.getType().equals("2")) {
				// This assignment replaces the auto-cancel flag set earlier, so an alarm stays
				// until it is cancelled in code; the ticker is then overwritten with the category
				// word.
				notification.flags = Notification.FLAG_NO_CLEAR;
				notification.tickerText = "警报";
			}else if(sysMsg.getType().equals("3")){
				notification.tickerText = "提醒";
			}else {
				notification.tickerText = "系统消息";
			}
			
			notificationManager.cancel(flagid);
			notificationManager.notify(flagid, notification);
		} else {
			Log.w(LOGTAG, "Notificaitons disabled.");
		}
	}
	
	/**
	 * Always posts under flagAddFriendID and opens the contacts screen, so only one add-friend
	 * notification is shown at a time.
	 */
	private void splitAddFriendNotify() {
		if (isNotificationEnabled()) {
			// Let's configure the notification.
			Notification notification = new Notification();
			notification.icon = getNotificationIcon();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			
			if (isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();
			notification.tickerText = mAddFriendTitle;
			
			
			int flagid = random.nextInt();
			// Fixed ID so cancelAddFriendNotify can find this notification.
			flagid = flagAddFriendID;
			String remind = "加好友提醒";
			
			Intent intent = null;
			intent = new Intent(context,ActivityContacts.class);	
			
			intent.putExtra("NOTIFICATION_ID", mNotificationId);
			intent.putExtra("NOTIFICATION_API_KEY", mApiKey);
			intent.putExtra("NOTIFICATION_TITLE", mAddFriendTitle);
			intent.putExtra("NOTIFICATION_MESSAGE", msgBody);
			intent.putExtra("NOTIFICATION_URI", mUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, flagid,intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context,remind,mAddFriendTitle,contentIntent);
			notificationManager.cancel(flagid);
			notificationManager.notify(flagid, notification);
		} else {
			Log.w(LOGTAG, "Notificaitons disabled.");
		}
	}
	
	/**
	 * msgBody is an XML document whose "title" and "message" children become the heading and text;
	 * on WDMMException the default heading and the passed title remain.
	 */
	private int splitApplicationNotify() {
		int nofityID = -1;
		if (isNotificationEnabled()) {
			
			String title = "广播";
			try {
				Element root = DOMUtils.getDocument(msgBody).getDocumentElement();
				title = DOMUtils.getFirstChildByName(root, "title").getTextContent();
				mTitle = DOMUtils.getFirstChildByName(root, "message").getTextContent();
			} catch (WDMMException e) {
				Log.e("System_Broadcast", e.getMessage());
			}
			
			

			// Let's configure the notification.
			Notification notification = new Notification();
			notification.icon = getNotificationIcon();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			if (isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();
			notification.tickerText = mTitle;
			
			// Defaults to 100 when nothing is stored, so the first broadcast gets 101 and the next
			// 102; commit writes the new value before posting, so the next call reads it.
			int nNotifyId = sharedPrefs.getInt(notify_flagid, 100);//默认flag
			
			nNotifyId++;
			nofityID = nNotifyId;
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt(notify_flagid, nNotifyId);
			editor.commit();
			
			Intent intent = new Intent(context,HomeActivity.class);
			
			intent.putExtra("NOTIFICATION_ID", mNotificationId);
			intent.putExtra("NOTIFICATION_API_KEY", mApiKey);
			intent.putExtra("NOTIFICATION_TITLE", mTitle);
			intent.putExtra("NOTIFICATION_MESSAGE", msgBody);
			intent.putExtra("NOTIFICATION_URI", mUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					nNotifyId,
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, title, mTitle, contentIntent);
			// No cancel first: each broadcast gets a new ID, so several can be visible at once.
			notificationManager.notify(nNotifyId, notification);
		} else {
			Log.w(LOGTAG, "Notificaitons disabled.");
		}
		return nofityID;
	}
	
	/**
	 * Takes the ID returned by applicationNotify; any failure is only logged.
	 */
	public static void cancelApplicationNotify(int flagid){
		try {
			notificationManager.cancel(flagid);
		} catch (Exception e) {
			Log.e("cancelMessageNotify", "cancelMessageNotify error");
		}
	}

	/**
	 * Clears the unread count and the sender list, so the next chat push counts from zero and uses
	 * the single-sender title.
	 */
	public static void cancelMessageNotify() {
		try {
			unReadedMessageNumber = 0;
			unReadedGuid.clear();
			notificationManager.cancel(flagMessageID);
		} catch (Exception e) {
			Log.e("cancelMessageNotify", "cancelMessageNotify error");
		}
		
	}

	/**
	 * Only the system counter is reset; the chat count and sender list are left unchanged.
	 */
	public static void cancelSysMsgNotify() {
		try {
			unReadedSystemMessageNumber = 0;
			notificationManager.cancel(flagBroadcastID);
		} catch (Exception e) {
			Log.e("cancelMessageNotify", "cancelMessageNotify error");
		}
		
	}
	
	public static void cancelAddFriendNotify() {
		try {
			notificationManager.cancel(flagAddFriendID);
		} catch (Exception e) {
			Log.e("cancelMessageNotify", "cancelMessageNotify error");
		}
		
	}
	
	private int getNotificationIcon() {
		return R.drawable.ic_launcher;
	}

	/**
	 * All settings toggles default to true when their key has never been written.
	 */
	private boolean isNotificationEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_NOTIFICATION_ENABLED", true);
	}
	private boolean isNotificationSoundEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_SOUND_ENABLED", true);
	}
	private boolean isNotificationVibrateEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_VIBRATE_ENABLED", true);
	}

	private boolean isNotificationToastEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_TOAST_ENABLED", true);
	}

	/**
	 * Plays the default ringtone on the ring stream, looping until cancelFollowNotify stops it;
	 * any failure is only logged and no sound plays.
	 */
	public void startVoice() {
		try {
			//a new alarm takes over from the one still ringing
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mediaPlayer.setLooping(true);
			mediaPlayer.setVolume(0.8f, 0.9f);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.e("follow_notify", "error_follow_notify");
		}
	}
	
	/**
	 * Removes the flagFollowID notification, stops the vibration, then stops and releases the
	 * player; if no player exists the call ends in the catch after the vibration has already
	 * stopped.
	 */
	public static void cancelFollowNotify() {
		try {
			//follow notify
			notificationManager.cancel(flagFollowID);
			//no vibrator when the alarm rang with vibration switched off
			if (mVibrator != null) {
				mVibrator.cancel();
			}
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {
			Log.e("cancelMessageNotify", "cancelMessageNotify error");
		}
		
	}

}
