/*
 * Runs one chat screen, either one-to-one or group as chosen by the application's getGroupChating
 * flag, which each load, save and send step checks again. History pages flow from MessageDB or
 * GroupMessageDB into a MessageAdapter. Text goes out as a form-encoded HTTP post, while photos
 * from CameraActivity and voice clips are saved locally, added to the recent list and uploaded by
 * FileUploadProcessor. A recording passes from the record button's touch listener to a
 * RecordThread, then to the UI handler, AmrEngine, the popup and its one-second Timer. Along the
 * way it shares flags that decide whether a clip is sent and keep it from being sent twice.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.chat.component.ChatOnItemClickListener;
import com.evnorex.smartbaby.chat.thread.PlayThread;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.presenter.adapter.FaceAdapter;
import com.evnorex.smartbaby.im.contact.presenter.adapter.FacePageAdeapter;
import com.evnorex.smartbaby.im.contact.presenter.adapter.MessageAdapter;
import com.evnorex.smartbaby.im.contact.presenter.customview.CirclePageIndicator;
import com.evnorex.smartbaby.im.contact.presenter.customview.JazzyViewPager;
import com.evnorex.smartbaby.im.contact.presenter.listener.NewMessageListViewListener;
import com.evnorex.smartbaby.im.contact.presenter.xlistview.MsgListView;
import com.evnorex.smartbaby.im.contact.service.FileUploadProcessor;
import com.evnorex.smartbaby.im.contact.service.HomeWatcher;
import com.evnorex.smartbaby.im.contact.service.SharePreferenceUtil;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.util.InputTools;
import com.evnorex.smartbaby.im.contact.util.ToastUtils;
import com.evnorex.smartbaby.im.dataAccess.bean.GroupMessageItem;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;
import com.evnorex.smartbaby.im.dataAccess.bean.RecentItem;
import com.evnorex.smartbaby.im.dataAccess.bean.User;
import com.evnorex.smartbaby.im.dataAccess.db.GroupMessageDB;
import com.evnorex.smartbaby.im.dataAccess.db.MessageDB;
import com.evnorex.smartbaby.im.dataAccess.db.RecentDB;
import com.evnorex.smartbaby.im.push.Notifier;
import com.evnorex.smartbaby.util.L;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.util.Utilities;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.rendara.AmrEncodeRecorder;
import org.rendara.AmrEngine;

/**
 * Implements the touch and click callbacks for its own widgets, the HomeWatcher callbacks, the
 * pull-to-refresh callbacks of MsgListView and the application's new-message callback, which is
 * registered only between onResume and onPause.
 */
public class ChatActivity extends Activity implements View.OnTouchListener, View.OnClickListener, HomeWatcher.OnHomePressedListener, MsgListView.IXListViewListener, NewMessageListViewListener {
    private View view = null;
    private PopupWindow popup = null;
    /**
     * True once the UI handler has actually started a recording for the current press. ACTION_DOWN
     * resets it, and ACTION_UP and onTerminateProgram read it to decide whether stopRecorded must
     * run; the boxed Boolean is auto-unboxed in those tests.
     */
    private Boolean ismIsRecordAudio = false;
    /**
     * Send guard for the current clip. sendAudioFile sends nothing while it is true and sets it
     * true after sending, so the several paths that can end a recording (release, popup dismissal,
     * the 60-second limit) send the clip at most once. ACTION_DOWN and timerExecuteMethod reset
     * it.
     */
    private Boolean currentAudioSended = false;
    private TextView tvTime;
    private TextView delTime;
    private ImageView changeVolume;
    /**
     * Created anew in timerExecuteMethod for each shown popup and cancelled by dismisPopupWindow.
     */
    private Timer timer = null;
    /**
     * RecordThread requires the held time to be strictly greater than this many milliseconds, so a
     * hold of exactly 1000 ms does not yet start recording.
     */
    private static final long ONTUCH_TIME_LENGH = 1000; // 录音触发事件
    /**
     * True while the finger is down: ACTION_DOWN sets it and ACTION_UP clears it. It is volatile
     * because RecordThread polls it from another thread in a loop that must see the UI thread's
     * write.
     */
    private volatile boolean isOntuchUp = false;
    /**
     * Wall-clock time of the last ACTION_DOWN; RecordThread subtracts it from the current time to
     * get how long the button has been held.
     */
    private long touchDownTime = 0;
    public static final int NEW_MESSAGE = 0x000001;// 收到消息
    /**
     * Posted by RecordThread and handled by handler, which starts the recording.
     */
    private static final int SHOW_POPU_MSG = 10001;
    /**
     * Handled by handler with an Integer volume in msg.obj; that handler is passed to each
     * AmrEncodeRecorder.
     */
    public static final int AUDIO_CHANGE_SETPICTURE = 10002;
    public static final int CAMERA_REQUEST_CODE = 20000;
    /**
     * Seconds counters for the popup timer: add_duration is the next value shown, back_duration
     * the countdown for the last seconds, and iNumber the second last shown. stopRecorded sends
     * only when iNumber is above zero, and sendAudioFile overwrites iNumber with the clip's
     * measured duration.
     */
    private int add_duration = 0;
    private int back_duration = 5;
    private int iNumber = 0;
    /**
     * Monitor for RecordThread. new String creates an object distinct from the interned literal,
     * so no code that locks on a string literal contends with it.
     */
    private String recordLock = new String("");
    /**
     * Request code for the user and group detail screens; onActivityResult uses the returned
     * option to clear the history or close the chat.
     */
    public static final int CLEAR_RECORD = 8000;
    /**
     * Last list loaded by initMsgData; onActivityResult clears it when the history is cleared.
     */
    LinkedList<MessageItem> msgList = new LinkedList<MessageItem>();
    private EditText msgEt;
    private ImageButton faceBtn, moreBtn, camera_btn, photo_btn;
    private Button send_btn, btn_audio_record, text_input_btn, sound_input_btn;
    private InputMethodManager imm;
    /**
     * 是否表情是否显示
     */
    private boolean isFaceShow = false;
    /**
     * 是否更多面板是否显示
     */
    private boolean isMoreShow = false;
    /**
     * Created anew in each onResume and stopped in onPause.
     */
    private HomeWatcher mHomeWatcher;
    private MsgListView mMsgListView;
    private WindowManager.LayoutParams params;
    private MessageAdapter adapter;
    private SmartBabyApplication mApplication;
    private SharePreferenceUtil mSpUtil;
    private MessageDB mMsgDB;
    private GroupMessageDB mGroupMsgDB;
    private RecentDB mRecentDB;
    private User mFromUser;
    private LinearLayout faceLinearLayout;
    private LinearLayout moreLinearLayout;

    /**
     * Copied once in initData. getGridView pairs keys.get(i) with the i-th value of the same map,
     * so the pairing holds only while the map's iteration order stays unchanged.
     */
    private List<String> keys; // 表情Map集合的key
    /**
     * Static, so shared by every instance of this activity. initData resets it to page 0,
     * onRefresh raises it by one per pull, and every history query reads it.
     */
    private static int MsgPagerNum;
    private FriendEntity currentClickFE;
    private GroupEntity currentClickGE;

    /**
     * Indexed by mSpUtil.getFaceEffect() in initFacePage, so the stored setting must lie in 0..11
     * for these twelve entries.
     */
    private JazzyViewPager.TransitionEffect[] mEffects = {
            JazzyViewPager.TransitionEffect.Standard,
            JazzyViewPager.TransitionEffect.Tablet,
            JazzyViewPager.TransitionEffect.CubeIn,
            JazzyViewPager.TransitionEffect.CubeOut,
            JazzyViewPager.TransitionEffect.FlipVertical,
            JazzyViewPager.TransitionEffect.FlipHorizontal,
            JazzyViewPager.TransitionEffect.Stack,
            JazzyViewPager.TransitionEffect.ZoomIn,
            JazzyViewPager.TransitionEffect.ZoomOut,
            JazzyViewPager.TransitionEffect.RotateUp,
            JazzyViewPager.TransitionEffect.RotateDown,
            JazzyViewPager.TransitionEffect.Accordion,};

    private JazzyViewPager faceViewPager;
    /**
     * Updated by the indicator's page listener; the face click handler multiplies it by NUM to
     * find which face was tapped.
     */
    private int currentPage = 0; // 当前表情页
    private NavigateView navigateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initData sets the users, databases and face keys. initView needs
        // mFromUser for the title and the message databases for refreshView. initFacePage needs
        // faceViewPager and faceLinearLayout from initView and mSpUtil from initData. The handler
        // is registered under the class name so other code can post refresh requests to
        // refreshHandler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_main);
        CLASS_NAME = getClass().getName();
        initData();
        initView();
        ininPopupWindow();
        initFacePage();
        SmartBabyApplication.getInstance().registerHandler(CLASS_NAME, refreshHandler);
    }

    /**
     * Key under which refreshHandler is registered and unregistered; set in onCreate from the
     * runtime class name.
     */
    public static String CLASS_NAME;

    @Override
    protected void onDestroy() {
        SmartBabyApplication.getInstance().unregisterHandler(CLASS_NAME);
        // PlayThread is a shared singleton, so leaving this screen stops any clip still playing.
        PlayThread playThread = PlayThread.getInstance();
        playThread.stopThread();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent tIntent) {
        super.onNewIntent(tIntent);
        // A relaunch whose intent carries both notification extras keeps the current state; any
        // other new intent reloads the current friend or group and rebuilds the list and title.
        if (tIntent != null) {
            String title = tIntent.getStringExtra("NOTIFICATION_TITLE");
            String context = tIntent.getStringExtra("NOTIFICATION_MESSAGE");
            if (title != null && context != null) {
                return;
            }
        }
        initData();
        initView();
    }


    /**
     * Any message, whatever its what value, reloads the current page from the database into a new
     * adapter. The handler is created during activity construction, so it runs on the main thread.
     */
    public Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    refreshView();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The list is emptied on every resume, not replaced, since the adapter records into it;
        // onPause passes it to clearCacheImage.
        imageKeysList.clear();
        // HomeWatcher is recreated on every resume and paired with stopWatch in onPause, so
        // watching only runs while this screen is in the foreground.
        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(this);
        mHomeWatcher.startWatch();
        Notifier.cancelMessageNotify();
        // Joins the application's new-message listener list; onPause removes it again, so
        // onNewMessageRefresh is reached only while this screen is resumed.
        SmartBabyApplication.getInstance().setChating(true);
        SmartBabyApplication.getInstance().getNewMessageRefresh().add(this);
        // Opening the conversation zeroes its unread count for the current user; the group branch
        // also resets the title to the group name.
        if (SmartBabyApplication.getInstance().getGroupChating()) {
            mGroupMsgDB.clearNewCount(currentClickGE.getGroupId(), SmartBabyApplication.getInstance().getMeFE().getFriendid());
            navigateView.setTitle(currentClickGE.getGroupName());
        } else {
            mMsgDB.clearNewCount(currentClickFE.getFriendid(), SmartBabyApplication.getInstance().getMeFE().getFriendid());
        }
    }

    private ArrayList<String> imageKeysList = new ArrayList<String>();

    @Override
    protected void onPause() {
        // Panels and keyboard are closed before pausing, so the screen comes back with both panel
        // flags false.
        imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0); // 强制隐藏键盘
        faceLinearLayout.setVisibility(View.GONE);
        isFaceShow = false;
        moreLinearLayout.setVisibility(View.GONE);
        isMoreShow = false;
        super.onPause();
        mHomeWatcher.setOnHomePressedListener(null);
        mHomeWatcher.stopWatch();
        // Releases the cached images whose keys the adapters recorded in imageKeysList while this
        // screen was visible.
        ImUtils.clearCacheImage(imageKeysList);
        SmartBabyApplication.getInstance().setChating(false);
        SmartBabyApplication.getInstance().getNewMessageRefresh().remove(this);


    }

    /**
     * Reads the clicked friend and group from the application, builds mFromUser, takes the shared
     * databases and face keys, and loads the first history page. onNewIntent calls it again, so
     * every field set here is overwritten on reload.
     */
    private void initData() {
        currentClickFE = SmartBabyApplication.getInstance().getCurrentClickFE();
        currentClickGE = SmartBabyApplication.getInstance().getCurrentClickGE();
        mFromUser = (User) getIntent().getSerializableExtra("user");
        initFromUser();
        if (mFromUser == null) {
            finish();
        }
        mApplication = SmartBabyApplication.getInstance();
        mSpUtil = mApplication.getSpUtil();
        mMsgDB = mApplication.getMessageDB();
        mGroupMsgDB = mApplication.getGroupMessageDB();
        mRecentDB = mApplication.getRecentDB();

        Set<String> keySet = SmartBabyApplication.getInstance().getFaceMap().keySet();
        keys = new ArrayList<String>();
        keys.addAll(keySet);
        // Paging restarts so the adapter starts with page 0 and onRefresh counts up from there.
        MsgPagerNum = 0;
        // initView's refreshView builds another adapter from a fresh query, so this one is
        // replaced before the list first shows it.
        adapter = new MessageAdapter(this, imageKeysList, initMsgData());

    }

    /**
     * Builds mFromUser from whichever entity matches the chat mode, assigning it in every branch.
     * For a friend with an empty nickname the friend id doubles as the nick, so the title shows
     * the id.
     */
    private void initFromUser() {
        if (SmartBabyApplication.getInstance().getGroupChating()) {
            mFromUser = new User(currentClickGE.getGroupId(), "", currentClickGE.getGroupName(), 1, 0);
        } else {
            if (StringUtils.isEmpty(currentClickFE.getNickname())) {
                mFromUser = new User(currentClickFE.getFriendid(), "", currentClickFE.getFriendid(), 1, 0);
            } else {
                mFromUser = new User(currentClickFE.getFriendid(), "", currentClickFE.getNickname(), 1, 0);
            }

        }
    }


    /**
     * Loads page MsgPagerNum of the conversation between the current user and the clicked friend
     * or group, stores it in msgList and returns it. initData, refreshView and onRefresh all read
     * history through here.
     */
    private LinkedList<MessageItem> initMsgData() {
        if (SmartBabyApplication.getInstance().getGroupChating()) {
            msgList = mGroupMsgDB.getMsg(currentClickGE.getGroupId()
                    , SmartBabyApplication.getInstance().getMeFE().getFriendid(), MsgPagerNum);
        } else {
            msgList = mMsgDB.getMsg(currentClickFE.getFriendid()
                    , SmartBabyApplication.getInstance().getMeFE().getFriendid(), MsgPagerNum);
        }
        return msgList;
    }

    private void initFacePage() {
        // Six pages, each a GridView whose FaceAdapter receives its page index 0 to 5.
        List<View> lv = new ArrayList<View>();
        for (int i = 0; i < 6; i++) {
            lv.add(getGridView(i));
        }

        FacePageAdeapter adapter = new FacePageAdeapter(lv, faceViewPager);
        faceViewPager.setAdapter(adapter);
        faceViewPager.setCurrentItem(currentPage);
        faceViewPager.setTransitionEffect(mEffects[mSpUtil.getFaceEffect()]);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(faceViewPager);
        adapter.notifyDataSetChanged();
        faceLinearLayout.setVisibility(View.GONE);
        // The page listener is attached through the indicator, and the only state it keeps is
        // currentPage.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }


            @Override
            public void onPageScrolled(int position, float pos, int arg2) {

            }


            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
    }

    private GridView getGridView(int i) {
        // Each page is a seven-column grid that cannot scroll, because forbidenScroll swallows
        // move events.
        GridView gv = new GridView(this);
        gv.setNumColumns(7);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setCacheColorHint(0);
        gv.setHorizontalSpacing(1);
        gv.setVerticalSpacing(1);
        gv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        gv.setGravity(Gravity.CENTER);
        gv.setAdapter(new FaceAdapter(this, i));
        gv.setOnTouchListener(forbidenScroll());
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The cell at index NUM is the delete button. When the text from the character
                // before the cursor to the end is exactly "]" and holds a "[", everything from the
                // last "[" to the cursor is removed as one face tag. Otherwise one character is
                // removed. Nothing happens at cursor position 0.
                if (position == SmartBabyApplication.NUM) {// 如果是删除按钮
                    int selection = msgEt.getSelectionStart();
                    String text = msgEt.getText().toString();
                    if (selection > 0) {
                        int start = text.lastIndexOf("[");
                        // Example: for text "hi[ab]" with the cursor at 6, substring(5) equals "]"
                        // and lastIndexOf("[") is 2, so delete(2, 6) leaves "hi". With the cursor
                        // at 3, substring(2) is "[ab]", so only the "[" is removed.
                        if ("]".equals(text.substring(selection - 1)) && start >= 0) {
                            msgEt.getText().delete(start, selection);
                        } else {
                            msgEt.getText().delete(selection - 1, selection);
                        }
                    }
                } else {
                    // 表情的位置
                    int count = currentPage * SmartBabyApplication.NUM + position;
                    // Flat index into the face map: page p and cell c give p * NUM + c, since each
                    // page holds NUM faces before its delete cell. The count-th value of the map
                    // is a drawable resource id matched by position to keys.get(count); a failed
                    // decode falls to the plain-text branch.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                            (Integer) SmartBabyApplication.getInstance().getFaceMap().values()
                                    .toArray()[count]);
                    if (bitmap != null) {

                        int rawHeigh = bitmap.getHeight();
                        int rawWidth = bitmap.getWidth();

                        // Every face is scaled to 40 by 40 pixels, ignoring its aspect ratio.
                        // Example: an 80 by 60 bitmap gets widthScale 0.5 and heightScale about
                        // 0.667, both giving 40.
                        int newHeight = 40;
                        int newWidth = 40;

                        // 计算缩放因子
                        float heightScale = ((float) newHeight) / rawHeigh;
                        float widthScale = ((float) newWidth) / rawWidth;

                        // 新建立矩阵
                        Matrix matrix = new Matrix();
                        matrix.postScale(widthScale, heightScale);

                        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                rawWidth, rawHeigh, matrix, true);
                        ImageSpan imageSpan = new ImageSpan(ChatActivity.this, newBitmap);
                        String emojiStr = keys.get(count);
                        SpannableString spannableString = new SpannableString(
                                emojiStr);
                        // The span runs from the tag's first "[" to its first "]" inclusive, so
                        // the whole tag text is drawn as the image while the text itself stays in
                        // the field. Each key must contain both brackets, or setSpan gets an index
                        // of -1 and throws.
                        spannableString.setSpan(imageSpan, emojiStr.indexOf('['),
                                emojiStr.indexOf(']') + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The imaged tag is appended at the end of the text, not at the cursor.
                        msgEt.append(spannableString);
                    } else {
                        // Fallback without a bitmap: the tag text is inserted at the cursor and
                        // the cursor moves past it. Example: "hello" with the cursor at 2 and a
                        // 4-character tag leaves the cursor at 6. Because ori is plain toString
                        // text, setText also drops the image spans of faces already in the field.
                        String ori = msgEt.getText().toString();
                        int index = msgEt.getSelectionStart();
                        StringBuilder stringBuilder = new StringBuilder(ori);
                        stringBuilder.insert(index, keys.get(count));
                        msgEt.setText(stringBuilder.toString());
                        msgEt.setSelection(index + keys.get(count).length());
                    }
                }
            }
        });

        return gv;
    }

    private void initView() {
        // Finds and wires every widget. refreshView can run this early because it needs only the
        // list view and the databases.
        imm = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        params = getWindow().getAttributes();
        mMsgListView = (MsgListView) findViewById(R.id.msg_listView);
        mMsgListView.setOnTouchListener(this);
        // Only pull-down refresh stays on; it reaches onRefresh, which loads the next history
        // page.
        mMsgListView.setPullLoadEnable(false);
        mMsgListView.setXListViewListener(this);
        refreshView();

        send_btn = (Button) findViewById(R.id.send_btn);
        btn_audio_record = (Button) findViewById(R.id.btn_audio_record);
        text_input_btn = (Button) findViewById(R.id.text_input_btn);
        sound_input_btn = (Button) findViewById(R.id.sound_input_btn);
        faceBtn = (ImageButton) findViewById(R.id.face_btn);
        moreBtn = (ImageButton) findViewById(R.id.more_btn);
        camera_btn = (ImageButton) findViewById(R.id.camera_btn);
        photo_btn = (ImageButton) findViewById(R.id.photo_btn);
        msgEt = (EditText) findViewById(R.id.msg_et);
        faceLinearLayout = (LinearLayout) findViewById(R.id.face_ll);
        moreLinearLayout = (LinearLayout) findViewById(R.id.more_ll);
        faceViewPager = (JazzyViewPager) findViewById(R.id.face_pager);

        msgEt.setOnTouchListener(this);
        navigateView = (NavigateView) findViewById(R.id.contacts_chat_title_id);
        navigateView.setRightVisibile(true);
        navigateView.setRightDrawable(getResources().getDrawable(R.drawable.tongyong_topbar_group9));
        navigateView.setTitle(mFromUser.getNick());
        navigateView.setNavigateListener(new NavigateView.NavigateListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view) {
                // Both detail screens return through onActivityResult with CLEAR_RECORD.
                if (SmartBabyApplication.getInstance().getGroupChating()) {
                    startActivityForResult(new Intent(ChatActivity.this, ActivityGroupDetail.class), CLEAR_RECORD);
                } else {
                    startActivityForResult(new Intent(ChatActivity.this, ActivityUserDetail.class), CLEAR_RECORD);
                }
            }
        });
        msgEt.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only when a panel is open or the window's soft input state is
                // visible. In that case both panels close, and the keyboard is not touched here.
                // The listener does not check the key action, so both the down and the up event
                // run this.
                boolean flag = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            || isFaceShow || isMoreShow) {
                        faceLinearLayout.setVisibility(View.GONE);
                        isFaceShow = false;
                        moreLinearLayout.setVisibility(View.GONE);
                        isMoreShow = false;
                        flag = true;
                    }
                }
                return flag;
            }
        });

        msgEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text shows the send button in place of the voice toggle, and empty
                // text swaps them back. The text-mode button stays hidden in both cases.
                if (s.length() > 0) {
                    send_btn.setVisibility(View.VISIBLE);
                    sound_input_btn.setVisibility(View.GONE);
                    text_input_btn.setVisibility(View.GONE);
                    send_btn.setEnabled(true);

                } else {
                    send_btn.setVisibility(View.GONE);
                    sound_input_btn.setVisibility(View.VISIBLE);
                    text_input_btn.setVisibility(View.GONE);
                    send_btn.setEnabled(false);
                }

            }
        });
        faceBtn.setOnClickListener(this);
        moreBtn.setOnClickListener(this);
        camera_btn.setOnClickListener(this);
        photo_btn.setOnClickListener(this);
        send_btn.setOnClickListener(this);
        btn_audio_record.setOnClickListener(this);
        text_input_btn.setOnClickListener(this);
        sound_input_btn.setOnClickListener(this);
        msgEt.addTextChangedListener(new TextChangeListener(msgEt));

        // A long press opens the copy and delete dialog for that row; returning false leaves the
        // event unconsumed.
        mMsgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                operate(position);
                return false;
            }
        });

        btn_audio_record.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Each press resets the per-press flags and starts a fresh RecordThread;
                    // recording itself begins only if the hold passes one second. Returning true
                    // consumes all touches on this button, so its click listener is not triggered.
                    case MotionEvent.ACTION_DOWN:
                        ismIsRecordAudio = false;
                        isOntuchUp = true;
                        touchDownTime = System.currentTimeMillis();
                        currentAudioSended = false;
                        btn_audio_record.setText(R.string.released_send);
                        RecordThread recordThread = new RecordThread();
                        recordThread.start();
                        break;
                    // Releasing always closes the popup and resets the counter. stopRecorded is
                    // called only if the recording started. The popup dismiss path may already
                    // have sent the clip by then.
                    case MotionEvent.ACTION_UP:
                        isOntuchUp = false;
                        add_duration = 0;
                        dismisPopupWindow();
                        btn_audio_record.setText(R.string.pressed_record);
                        if (ismIsRecordAudio) {
                            stopRecorded();
                            currentAudioSended = true;
                        }
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Shows a copy or delete dialog for one row that cannot be dismissed by touching outside it.
     * Delete removes a voice clip's local file, then the database row, then the adapter row at the
     * same position.
     */
    public Dialog operate(final int position) {
        final MessageItem item = adapter.getItem(position);

        Dialog dialog = new AlertDialog.Builder(ChatActivity.this)
                .setTitle("操作")
                .setNegativeButton("取消", null)
                .setItems(new String[]{"复制", "删除"},
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:// 单击复制
                                        // copy trims the text, so the message must be non-null
                                        // here.
                                        copy(item.getMessage(), getBaseContext());
                                        Toast.makeText(getBaseContext(), "消息已复制到粘贴板", Toast.LENGTH_LONG)
                                                .show();
                                        break;

                                    case 1:
                                        try {
                                            // Type "3" is the type sendAudioFile gives voice
                                            // messages. The clip's file name is taken from the
                                            // message text and looked up in the audio folder, and
                                            // any failure is only logged, so the row is still
                                            // deleted.
                                            if (item.getMsgType().equals("3")) {
                                                String fileName = ImUtils.getAudioFileNameByMessage(item.getMessage());
                                                String localSave = ImUtils.getAudioFilePathInSDCard() + File.separator + fileName;
                                                File audioFile = new File(localSave);
                                                if (audioFile.exists()) {
                                                    audioFile.delete();
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e("audioFile_delete", "error audioFile_delete");
                                        }


                                        // The row is removed from the conversation's own table,
                                        // group or friend, before the list drops it.
                                        if (SmartBabyApplication.getInstance().getGroupChating()) {
                                            mGroupMsgDB.deleteMsg(currentClickGE.getGroupId(), item);
                                        } else {
                                            mMsgDB.deleteMsg(currentClickFE.getFriendid(), item);
                                        }
                                        adapter.removeItem(position);
                                        Toast.makeText(getBaseContext(), "消息已被删除", Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Uses the older android.text ClipboardManager API; content must be non-null because it is
     * trimmed before being stored.
     */
    @SuppressWarnings("deprecation")
    public static void copy(String content, Context context) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
    }

    /**
     * 禁止GridView滑动
     */
    private View.OnTouchListener forbidenScroll() {
        // Consuming ACTION_MOVE stops the grid from scrolling, while down and up still pass
        // through so taps select faces.
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public void onClick(View v) {


        // Opening the face panel hides the keyboard, blocks the UI thread for 88 ms, then switches
        // the row to text mode with the face panel shown and the more panel and send button
        // hidden. A second tap only hides the panel.
        if (v.getId() == R.id.face_btn) {
            if (!isFaceShow) {
                InputTools.HideKeyboard(msgEt);
                msgEt.clearFocus();
                imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0); // 强制隐藏键盘
                try {
                    Thread.sleep(88);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                msgEt.setVisibility(View.VISIBLE);
                sound_input_btn.setVisibility(View.VISIBLE);
                btn_audio_record.setVisibility(View.GONE);
                text_input_btn.setVisibility(View.GONE);

                isFaceShow = true;
                moreLinearLayout.setVisibility(View.GONE);
                isMoreShow = false;

                sound_input_btn.setVisibility(View.VISIBLE);
                btn_audio_record.setVisibility(View.GONE);
                text_input_btn.setVisibility(View.GONE);
                send_btn.setVisibility(View.GONE);
                faceLinearLayout.setVisibility(View.VISIBLE);

            } else {
                faceLinearLayout.setVisibility(View.GONE);
                isFaceShow = false;
            }

        } else if (v.getId() == R.id.more_btn) {

            // Opening the more panel hides the keyboard, blocks the UI thread for 80 ms, and
            // closes the face panel, so the two panels are not shown together.
            if (!isMoreShow) {
                imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0);
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                moreLinearLayout.setVisibility(View.VISIBLE);
                isMoreShow = true;
                faceLinearLayout.setVisibility(View.GONE);
                isFaceShow = false;

            } else {
                moreLinearLayout.setVisibility(View.GONE);
                isMoreShow = false;
            }
        } else if (v.getId() == R.id.camera_btn) {

            // The camera button needs mounted external storage. The photo button starts the same
            // screen with startCamera false and no storage check. Both return through
            // CAMERA_REQUEST_CODE with a "filepath" extra.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent tIntent = new Intent(this, CameraActivity.class);
                tIntent.putExtra("startCamera", true);
                tIntent.putExtra("fromChating", true);
                startActivityForResult(tIntent, CAMERA_REQUEST_CODE);
            } else {
                Toast.makeText(this, "no sdcard", Toast.LENGTH_LONG).show();
            }

        } else if (v.getId() == R.id.photo_btn) {
            Intent tIntent = new Intent(this, CameraActivity.class);
            tIntent.putExtra("startCamera", false);
            tIntent.putExtra("fromChating", true);
            startActivityForResult(tIntent, CAMERA_REQUEST_CODE);
        } else if (v.getId() == R.id.sound_input_btn) {
            // Voice mode: both panels close, the hold-to-record button replaces the text field,
            // and the keyboard hides.
            moreLinearLayout.setVisibility(View.GONE);
            isMoreShow = false;

            faceLinearLayout.setVisibility(View.GONE);
            isFaceShow = false;

            btn_audio_record.setVisibility(View.VISIBLE);
            text_input_btn.setVisibility(View.VISIBLE);
            sound_input_btn.setVisibility(View.GONE);

            msgEt.setVisibility(View.GONE);
            InputTools.HideKeyboard(msgEt);
            send_btn.setVisibility(View.GONE);
        } else if (v.getId() == R.id.text_input_btn) {
            // Text mode: the field comes back focused with the keyboard shown. The send button
            // stays hidden until a text change runs afterTextChanged again.
            moreLinearLayout.setVisibility(View.GONE);
            isMoreShow = false;

            faceLinearLayout.setVisibility(View.GONE);
            isFaceShow = false;
            sound_input_btn.setVisibility(View.VISIBLE);
            btn_audio_record.setVisibility(View.GONE);
            text_input_btn.setVisibility(View.GONE);
            msgEt.setVisibility(View.VISIBLE);
            msgEt.clearFocus();
            msgEt.setFocusable(true);
            msgEt.requestFocus();
            InputTools.ShowKeyboard(msgEt);
            send_btn.setVisibility(View.GONE);
        } else if (v.getId() == R.id.send_btn) {
            // The send button is visible only after afterTextChanged saw non-empty text, so msg is
            // non-empty here. The item goes into the list first; clearing the field then triggers
            // afterTextChanged, which hides the send button.
            String msg = msgEt.getText().toString();
            MessageItem item = new MessageItem();
            if (SmartBabyApplication.getInstance().getGroupChating()) {
                item = new MessageItem("1", mSpUtil.getNick(),
                        System.currentTimeMillis(), msg, mSpUtil.getHeadIcon(), false, 0, currentClickGE.getGroupId()
                        , SmartBabyApplication.getInstance().getMeFE().getFriendid(), "2"
                        , "0", "0", "1");
            } else {
                item = new MessageItem("1", mSpUtil.getNick(),
                        System.currentTimeMillis(), msg, mSpUtil.getHeadIcon(), false, 0, currentClickFE.getFriendid()
                        , SmartBabyApplication.getInstance().getMeFE().getFriendid(), "2"
                        , "0", "0", "1");
            }
            adapter.updateMsg(item);
            mMsgListView.setSelection(adapter.getCount());
            msgEt.setText("");

            RecentItem recentItem = new RecentItem();
            String body = "";
            if (SmartBabyApplication.getInstance().getGroupChating()) {
                // Form body for the group-send action. msg is URL-encoded, so its & and = stay text.
                body = "action=sendgroupmsg"
                        + "&"
                        + "userid="
                        + SmartBabyApplication.getInstance().getMeFE().getFriendid()
                        + "&"
                        + "groupid="
                        + currentClickGE.getGroupId()
                        + "&"
                        + "msg=" + Utilities.urlEncode(msg);
                recentItem = new RecentItem(currentClickGE.getGroupId()
                        , SmartBabyApplication.getInstance().getMeFE().getFriendid()
                        , mFromUser.getHeadIcon(), mFromUser.getNick(), msg,
                        0, System.currentTimeMillis(), 1);
                GroupMessageItem groupItem = new GroupMessageItem(item, currentClickGE.getGroupId());
                mGroupMsgDB.saveGroupMsg(currentClickGE.getGroupId(), groupItem);

            } else {
                // Example: from user 7 to friend 9 with msg "a b", the body is
                // action=p2pmsg&from=7&to=9&msg= followed by the encoded "a b".
                body = "action=p2pmsg"
                        + "&"
                        + "from="
                        + SmartBabyApplication.getInstance().getMeFE().getFriendid()
                        + "&" + "to="
                        + currentClickFE.getFriendid() + "&"
                        + "msg=" + Utilities.urlEncode(msg);
                recentItem = new RecentItem(currentClickFE.getFriendid()
                        , SmartBabyApplication.getInstance().getMeFE().getFriendid()
                        , mFromUser.getHeadIcon(), mFromUser.getNick(), msg,
                        0, System.currentTimeMillis(), 0);
                mMsgDB.saveMsg(currentClickFE.getFriendid(), item);

            }

            // Local history and the recent entry are saved before the post, so a network failure
            // only shows a toast and the message stays stored.
            mRecentDB.saveRecent(recentItem);
            CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {
                @Override
                public void onSuceess(String response) {
                    Log.i("send im", "onSuceess");
                }

                @Override
                public void onError(String err) {
                    Log.i("send im", "onError");
                    Toast.makeText(ChatActivity.this, R.string.fail_network, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * A touch on the list hides the keyboard and both panels, and a touch on the field shows the
     * keyboard and hides the panels. Returning false lets the list still scroll and the field
     * still place its cursor.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.msg_listView) {
            imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0); // 隐藏键盘
            faceLinearLayout.setVisibility(View.GONE);
            isFaceShow = false;
            moreLinearLayout.setVisibility(View.GONE);
            isMoreShow = false;
        } else if (v.getId() == R.id.msg_et) {
            imm.showSoftInput(msgEt, 0);// 显示键盘
            faceLinearLayout.setVisibility(View.GONE);
            isFaceShow = false;
            moreLinearLayout.setVisibility(View.GONE);
            isMoreShow = false;
        }
        return false;
    }

    @Override
    public void onHomePressed() {

    }

    @Override
    public void onHomeLongPressed() {

    }

    /**
     * Loads the next page into the same adapter and sets the selection to the new count minus the
     * old count minus one. Example: 20 rows before and 35 after selects row 14.
     */
    @Override
    public void onRefresh() {
        MsgPagerNum++;
        LinkedList<MessageItem> msgList = initMsgData();
        int position = adapter.getCount();
        adapter.setMessageList(msgList);
        mMsgListView.stopRefresh();
        mMsgListView.setSelection(adapter.getCount() - position - 1);
        L.i("MsgPagerNum = " + MsgPagerNum + ", adapter.getCount() = "
                + adapter.getCount());
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onNewMessageRefresh() {
        // Fetches only the conversation's new messages, clears their unread count and appends
        // them, then scrolls to the bottom. In the friend branch, mFromUser's user id is the
        // friend id that initFromUser set.
        LinkedList<MessageItem> msglist = new LinkedList<MessageItem>();
        if (SmartBabyApplication.getInstance().getGroupChating()) {
            msglist = mGroupMsgDB.getNewMsg(currentClickGE.getGroupId()
                    , SmartBabyApplication.getInstance().getMeFE().getFriendid());
            mGroupMsgDB.clearNewCount(currentClickGE.getGroupId(), SmartBabyApplication.getInstance().getMeFE().getFriendid());
        } else {
            msglist = mMsgDB.getNewMsg(currentClickFE.getFriendid()
                    , SmartBabyApplication.getInstance().getMeFE().getFriendid());
            mMsgDB.clearNewCount(mFromUser.getUserId(), SmartBabyApplication.getInstance().getMeFE().getFriendid());
        }
        adapter.updateMsgList(msglist);
        mMsgListView.setSelection(adapter.getCount());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. For CLEAR_RECORD, data must carry the
        // "clearRecordOrExitGroup" extra: "clearRecord" empties the loaded list, and any other
        // value closes the chat.
        if (resultCode == RESULT_OK) {
            if (CLEAR_RECORD == requestCode) {
                //清空聊天记录
                String option = data.getStringExtra("clearRecordOrExitGroup");
                if (option.equals("clearRecord")) {
                    msgList.clear();
                    adapter.notifyDataSetInvalidated();
                } else {
                    finish();
                }
            }
            if (requestCode == CAMERA_REQUEST_CODE) {
                // The image message is "<img src=local:" plus the path plus " />", so a path
                // "/a/b.jpg" gives "<img src=local:/a/b.jpg />". An empty or missing path sends
                // nothing.
                String filepath = "";
                if (data != null) {
                    filepath = data.getStringExtra("filepath");
                }

                if (!StringUtils.isEmpty(filepath)) {
                    String msg = "<img src=" + "local:" + filepath + " />";
                    MessageItem item = new MessageItem();
                    if (SmartBabyApplication.getInstance().getGroupChating()) {
                        item = new MessageItem("1", mSpUtil.getNick(),
                                System.currentTimeMillis(), msg, mSpUtil.getHeadIcon(), false, 0, currentClickGE.getGroupId()
                                , SmartBabyApplication.getInstance().getMeFE().getFriendid(), "2"
                                , "0", "0", "1");
                    } else {
                        item = new MessageItem("1", mSpUtil.getNick(),
                                System.currentTimeMillis(), msg, mSpUtil.getHeadIcon(), false, 0, currentClickFE.getFriendid()
                                , SmartBabyApplication.getInstance().getMeFE().getFriendid(), "2"
                                , "0", "0", "1");
                    }
                    adapter.updateMsg(item);
                    mMsgListView.setSelection(adapter.getCount());
                    RecentItem recentItem = new RecentItem();
                    if (SmartBabyApplication.getInstance().getGroupChating()) {
                        recentItem = new RecentItem(currentClickGE.getGroupId()
                                , SmartBabyApplication.getInstance().getMeFE().getFriendid()
                                , mFromUser.getHeadIcon(), mFromUser.getNick(), msg,
                                0, System.currentTimeMillis(), 1);
                        GroupMessageItem groupItem = new GroupMessageItem(item, currentClickGE.getGroupId());
                        mGroupMsgDB.saveGroupMsg(currentClickGE.getGroupId(), groupItem);
                    } else {
                        recentItem = new RecentItem(currentClickFE.getFriendid()
                                , SmartBabyApplication.getInstance().getMeFE().getFriendid()
                                , mFromUser.getHeadIcon(), mFromUser.getNick(), msg,
                                0, System.currentTimeMillis(), 0);
                        mMsgDB.saveMsg(currentClickFE.getFriendid(), item);
                    }
                    mRecentDB.saveRecent(recentItem);

                    // The upload takes the full path and the bare file name; the local message and
                    // recent entry were stored first.
                    File file = new File(filepath);
                    FileUploadProcessor processor = new FileUploadProcessor();
                    processor.uploadFile(filepath, file.getName(), false, ChatActivity.this);
                }
            }
        }
    }

    /**
     * Polls until the record button has been held longer than ONTUCH_TIME_LENGH (1000 ms), then
     * asks the UI handler to start recording. A new thread is started on every touch-down. Locking
     * on the per-activity recordLock object means a second touch-down's thread waits until the earlier
     * thread leaves this block. The loop does not sleep, so it spins for up to one second of a
     * long press.
     */
    public class RecordThread extends Thread {
        @Override
        public void run() {
            super.run();
            synchronized (recordLock) {
                // wait until the button has been held long enough to start recording
                while (isOntuchUp) {
                    long heldTime = System.currentTimeMillis() - touchDownTime;
                    // A release between the loop test and this point ends the thread without
                    // posting.
                    if (!isOntuchUp) {
                        return;
                    }
                    if (heldTime > ONTUCH_TIME_LENGH) {
                        // Recording is started through the UI handler because that step shows the
                        // popup and changes views.
                        Message tMessage = new Message();
                        tMessage.what = SHOW_POPU_MSG;
                        handler.sendMessage(tMessage);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stops the engine and closes the popup, then sends the clip only if at least one timer second
     * was shown and the clip was not yet sent. Example: released half a second after the popup
     * appears, iNumber is still 0 and nothing is sent. It can run more than once per release,
     * since the popup's dismiss listener also calls it; currentAudioSended keeps the later calls
     * from sending.
     */
    private void stopRecorded() {
        AmrEngine.getSingleEngine().stopRecording();
        dismisPopupWindow();
        if (iNumber > 0 && !currentAudioSended) {
            sendAudioFile();
            currentAudioSended = true;
        }
    }

    /**
     * Rebuilds the list from the current page: a new adapter, a new click listener told whether
     * this is a group chat, then a scroll to the last row.
     */
    private void refreshView() {
        adapter = new MessageAdapter(ChatActivity.this, imageKeysList, initMsgData());
        mMsgListView.setAdapter(adapter);
        mMsgListView.setOnItemClickListener(new ChatOnItemClickListener(ChatActivity.this, adapter, SmartBabyApplication.getInstance().getGroupChating()));
        adapter.notifyDataSetChanged();
        mMsgListView.setSelection(adapter.getCount());
    }

    /**
     * The timer is cancelled only when popup exists, which ininPopupWindow ensures from onCreate.
     * Ticks already posted to handler can still run after the cancel.
     */
    private void dismisPopupWindow() {
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }

            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Created on the main thread with the activity, so recording start and volume updates run
     * there; each AmrEncodeRecorder also gets this handler.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // SHOW_POPU_MSG starts a recording: it creates the file, stops any playing clip,
            // starts the encoder and the engine, and then shows the popup with its timer. A
            // finger lifted before this message is handled, or a file that cannot be created,
            // starts nothing.
            switch (msg.what) {
                case SHOW_POPU_MSG:
                    // The press is checked again on the UI thread, since the finger may have
                    // lifted after RecordThread posted.
                    File localFile = isOntuchUp ? savaAudioFile() : null;
                    if (localFile != null) {
                        // ACTION_UP reads this flag to decide whether stopRecorded must run. A
                        // press released before this point leaves it false, so it produces no
                        // voice message.
                        ismIsRecordAudio = true;
                        PlayThread playThread = PlayThread.getInstance();
                        // Any playing clip is stopped so that playback and recording do not
                        // overlap.
                        if (playThread.isPlaying()) {
                            playThread.stopThread();
                        }
                        // The encoder writes to the temp file from savaAudioFile, whose path
                        // PATH_NAME also holds for sendAudioFile.
                        AmrEncodeRecorder localAmrEncodeRecorder = new AmrEncodeRecorder(localFile.getAbsolutePath(), this);
                        AmrEngine.getSingleEngine().startRecording();
                        localAmrEncodeRecorder.start();
                        showPopupWindow();
                        return;
                    }
                    break;

                case AUDIO_CHANGE_SETPICTURE:
                    // msg.obj must be an Integer; its value widens to float for
                    // changeVolumeMethod.
                    int tVolume = (Integer) msg.obj;
                    changeVolumeMethod(tVolume);
                    break;

            }
        }
    };

    /**
     * Maps a volume to one of four images: up to 2000 picks the first, above 2000 up to 3000 the
     * second, above 3000 and below 6000 the third, and 6000 or more the fourth. Example: 4500
     * shows the third, exactly 6000 the fourth.
     */
    private void changeVolumeMethod(float tVolume) {
        if (tVolume <= 2000) {
            changeVolume.setImageResource(R.drawable.audio_signal_first);
        } else if (tVolume > 2000 && tVolume <= 3000) {
            changeVolume.setImageResource(R.drawable.audio_signal_second);
        } else if (tVolume > 3000 && tVolume < 6000) {
            changeVolume.setImageResource(R.drawable.audio_signal_third);
        } else {
            changeVolume.setImageResource(R.drawable.audio_signal_fourth);
        }
    }

    private void showPopupWindow() {
        // Without mounted storage only a toast appears and the timer does not start, so that press
        // has no on-screen count and no 60-second stop.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            popup.showAtLocation(btn_audio_record, Gravity.CENTER_HORIZONTAL, 0, 0);
            timerExecuteMethod();
        } else {
            Toast.makeText(this, getResources().getString(R.string.sdcard_notexist_toast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the recording popup once, from onCreate, and keeps its time, countdown and volume
     * views. Because every dismissal calls onTerminateProgram, closing the popup by any route may
     * also end and send the recording.
     */
    protected void ininPopupWindow() {
        view = LayoutInflater.from(this).inflate(R.layout.chat_activity_items, null);
        changeVolume = (ImageView) view.findViewById(R.id.voice_change_img);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        delTime = (TextView) view.findViewById(R.id.delTime);
        popup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup takes key input while shown.
        popup.setFocusable(true);
        popup.update();
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onTerminateProgram();
            }
        });
    }

    /**
     * Per-recording file state set by savaAudioFile; sendAudioFile reads PATH_NAME.
     */
    File mRecAudioFile = null;
    private String audioName = null;
    private String PATH_NAME = null;

    /**
     * Creates an empty .amr temp file in the audio folder. Its name comes from the current time to
     * the second and the user id, plus the random part that createTempFile adds. It returns null
     * when creation throws IOException, which makes the handler skip recording. audioName is the
     * part after the last "/" with its extension lower-cased; for example "/d/x_7123.amr" gives
     * "x_7123.amr".
     */
    private File savaAudioFile() {
        try {
            this.mRecAudioFile = ImUtils.createAudioPath(this);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = new Date(System.currentTimeMillis());
            String timeResult = sdf.format(now);
            this.mRecAudioFile = File.createTempFile(
                    timeResult + "_" + SmartBabyApplication.getInstance().getMeFE().getFriendid(), ".amr",
                    this.mRecAudioFile);
            PATH_NAME = mRecAudioFile.getAbsolutePath();
            String extralName = PATH_NAME.substring(
                    PATH_NAME.lastIndexOf(".") + 1, PATH_NAME.length())
                    .toLowerCase();
            String fileName = PATH_NAME.substring(
                    PATH_NAME.lastIndexOf("/") + 1, PATH_NAME.lastIndexOf(".") + 1);
            audioName = fileName + extralName;
            return this.mRecAudioFile;
        } catch (IOException localIOException) {
            Log.i("DemoActivity", "sdcard is  null "
                    + localIOException.getMessage());
        }
        return null;
    }

    /**
     * Resets the counters and ticks every second starting now. Each tick is posted to handler so
     * the views change on the UI thread. synchronized holds the activity's monitor only while
     * scheduling.
     */
    private synchronized void timerExecuteMethod() {
        currentAudioSended = false;
        add_duration = 0;
        back_duration = 6;
        delTime.setVisibility(View.GONE);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Post-increment: the first tick shows 00:00, the second 00:01, and so on,
                        // padded with a zero below 10.
                        iNumber = add_duration++;
                        if (iNumber < 10) {
                            tvTime.setText("00" + ":" + "0" + iNumber);
                        } else {
                            tvTime.setText("00" + ":" + iNumber);
                        }
                        // back_duration starts at 6 and drops before display, so seconds 55 to 59
                        // show 5 down to 1 second left; at 60 the text is cleared.
                        if (iNumber >= 55 && iNumber <= 60) {
                            delTime.setVisibility(View.VISIBLE);
                            back_duration--;
                            delTime.setText("The recording " + back_duration + " seconds left");
                        }
                        // At 60 the clip is stopped, the popup closed and the clip sent.
                        // Dismissing the popup also runs onTerminateProgram, and
                        // currentAudioSended stops a second send from this line or from the later
                        // ACTION_UP.
                        if (iNumber == 60) {
                            AmrEngine.getSingleEngine().stopRecording();
                            delTime.setText("");
                            delTime.setVisibility(View.GONE);
                            add_duration = 0;
                            dismisPopupWindow();
                            sendAudioFile();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Builds a voice message "<voice src=NAME />" of type "3" from the file name only, with a
     * duration text such as "12s". It then saves the message, adds the recent entry and uploads
     * PATH_NAME. Nothing happens while PATH_NAME is null, which is the case before the first
     * recording.
     */
    private void sendAudioFile() {
        if (PATH_NAME != null) {
            File file = new File(PATH_NAME);
            if (!file.exists()) {
                ToastUtils.showToast(ChatActivity.this, getResources().getString(R.string.send_file_empty));
            }

            if (!currentAudioSended) {
                String msg = "<voice src=" + file.getName() + " />";
                MessageItem item = new MessageItem();
                try {
                    // The measured AMR duration replaces the timer count; if reading fails, the
                    // last timer second is kept.
                    iNumber = ImUtils.getAmrDuration(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (SmartBabyApplication.getInstance().getGroupChating()) {
                    item = new MessageItem("3", mSpUtil.getNick(),
                            System.currentTimeMillis(), msg, mSpUtil.getHeadIcon(), false, 0, currentClickGE.getGroupId()
                            , SmartBabyApplication.getInstance().getMeFE().getFriendid(), "1"
                            , iNumber + "s", "0", "1");
                } else {
                    item = new MessageItem("3", mSpUtil.getNick(),
                            System.currentTimeMillis(), msg, mSpUtil.getHeadIcon(), false, 0, currentClickFE.getFriendid()
                            , SmartBabyApplication.getInstance().getMeFE().getFriendid(), "1"
                            , iNumber + "s", "0", "1");
                }
                adapter.updateMsg(item);
                mMsgListView.setSelection(adapter.getCount());
                RecentItem recentItem = new RecentItem();
                if (SmartBabyApplication.getInstance().getGroupChating()) {
                    recentItem = new RecentItem(currentClickGE.getGroupId()
                            , SmartBabyApplication.getInstance().getMeFE().getFriendid()
                            , mFromUser.getHeadIcon(), mFromUser.getNick(), msg,
                            0, System.currentTimeMillis(), 1);
                    GroupMessageItem groupItem = new GroupMessageItem(item, currentClickGE.getGroupId());
                    mGroupMsgDB.saveGroupMsg(currentClickGE.getGroupId(), groupItem);
                } else {
                    recentItem = new RecentItem(currentClickFE.getFriendid()
                            , SmartBabyApplication.getInstance().getMeFE().getFriendid()
                            , mFromUser.getHeadIcon(), mFromUser.getNick(), msg,
                            0, System.currentTimeMillis(), 0);
                    mMsgDB.saveMsg(currentClickFE.getFriendid(), item);
                }
                mRecentDB.saveRecent(recentItem);
                FileUploadProcessor processor = new FileUploadProcessor();
                processor.uploadFile(PATH_NAME, file.getName(), false, ChatActivity.this);

                currentAudioSended = true;
            }
        }
    }


    private class TextChangeListener implements TextWatcher {

        public TextChangeListener(EditText editText) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                                      int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Runs on every popup dismissal: it stops a started recording through stopRecorded and stops
     * any clip being played.
     */
    private void onTerminateProgram() {
        if (ismIsRecordAudio) {
            stopRecorded();
        }
        PlayThread playThread = PlayThread.getInstance();
        if (playThread.isPlaying()) {
            playThread.stopThread();
        }
    }
}
