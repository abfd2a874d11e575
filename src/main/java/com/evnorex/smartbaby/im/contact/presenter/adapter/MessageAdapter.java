/*
 * Binds a chat conversation to list rows, choosing a left (incoming) or right (outgoing) layout
 * and an audio or text variant per message. Text bodies are rewritten in two passes before
 * rendering: server image tags are wrapped in links, and short bracketed emoticon codes found in
 * the face map become image tags. Html.fromHtml then pulls every image through HtmlImageGetter,
 * which serves face resources, local files, cached bitmaps or a placeholder that a Volley request
 * fills in later. Link spans are swapped for MyURLSpan so tapping an image opens ZoomActivity. The
 * message list and the image-key list are the caller's own objects, so changes made here are
 * visible to the caller.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.UserInfoEntity;
import com.evnorex.smartbaby.im.contact.service.SharePreferenceUtil;
import com.evnorex.smartbaby.im.contact.service.TimeUtil;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.util.ImageUtils;
import com.evnorex.smartbaby.im.contact.view.ZoomActivity;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;
import com.evnorex.smartbaby.model.database.DBUtil;
import com.evnorex.smartbaby.util.L;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAdapter extends BaseAdapter {
	/**
	 * Lets the audio loader push a new duration text into the row that started the load, without
	 * holding the ViewHolder itself.
	 */
	public interface VoicePlayTimeTextChangedListener {
		void onTimeTextChanged(String timeText);
	}

	/**
	 * Replaces the framework URLSpan so a tap opens the zoom screen inside the app instead of
	 * handing the URL to a browser.
	 */
	private static class MyURLSpan extends ClickableSpan {

		private String mUrl;
		private Context mContext;

		MyURLSpan(String url, Context mContext) {
			mUrl = url;
			this.mContext = mContext;
		}

		@Override
		public void onClick(View widget) {
			// The URL goes to ZoomActivity through the application object, not as an intent extra;
			// an empty URL does nothing.
			if (!StringUtils.isEmpty(mUrl)) {
				SmartBabyApplication.getInstance().setCurrentCliskImageUrl(mUrl);
				Intent intent = new Intent(mContext, ZoomActivity.class);
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Called synchronously by Html.fromHtml once per img tag, so each branch must return at once;
	 * remote images can only be finished later through the returned placeholder.
	 */
	private class HtmlImageGetter implements Html.ImageGetter {

		private TextView textView;

		public HtmlImageGetter(TextView textView) {
			this.textView = textView;
		}

		public Drawable getDrawable(final String source) {

			Log.i("RG", "source---?>>>" + source);

			// Emoticon tags built by convertNormalStringToSpannableString carry the bracketed code
			// itself as the source, so a face-map key here means a bundled drawable.
			boolean isEmjoyId = SmartBabyApplication.getInstance().getFaceMap().containsKey(source);

			if (!isEmjoyId) {

				// Returned right away with no bitmap and empty bounds; it takes up no space until
				// the download callback sets both and asks for a new layout.
				final URLDrawable photoDrawable = new URLDrawable(mContext);

				textView.requestLayout();

				try {
					// The six characters of the "local:" prefix are dropped, and the rest is read
					// as a file path.
					if (source.startsWith("local:")) {

						Bitmap headBitmap = ImageUtils.readBitMap(source.substring(6), 1);
						Drawable headDrawable = new BitmapDrawable(headBitmap);
						headDrawable.setBounds(0, 0, headDrawable.getIntrinsicWidth(), headDrawable.getIntrinsicHeight());
						return headDrawable;

					} else {

						final String url = "http://203.0.113.10/fileserver/" + source;
						Bitmap cacheBitmap = SmartBabyApplication.getInstance().getImageCache().getBitmap(url);
						// On a cache miss the URL is recorded in imageKeysList and fetched; a hit
						// is sized at once in the else branch below.
						if (cacheBitmap == null) {
							imageKeysList.add(url);
							// Volley decodes at most 0.6 of the screen width, with 0 leaving the
							// height unbounded, using RGB_565 to halve memory per pixel.
							ImageRequest imageRequest = new ImageRequest(url,
									new Response.Listener<Bitmap>() {

										@Override
										public void onResponse(Bitmap response) {
											SmartBabyApplication.getInstance().getImageCache().putBitmap(url, response);

											photoDrawable.bitmap = response;

											// Images wider than 60% of the screen are scaled down,
											// keeping their aspect ratio: on a 1080-pixel screen
											// the limit is 648, so a 1296x972 bitmap gives size 2
											// and bounds 648x486.
											if (response.getWidth() > SmartBabyApplication
													.getInstance().getWidthPix() * 0.6) {

												double size = response.getWidth()
														/ (SmartBabyApplication
																.getInstance()
																.getWidthPix() * 0.6);

												photoDrawable
														.setBounds(new Rect(
																0,
																0,
																(int) (response
																		.getWidth() / size),
																(int) (response
																		.getHeight() / size)));
											} else {
												photoDrawable
														.setBounds(new Rect(
																0,
																0,
																response.getWidth(),
																response.getHeight()));
											}

											// The text layout was measured while the placeholder
											// was empty, so it has to be measured again now that
											// the bounds are set.
											HtmlImageGetter.this.textView
													.requestLayout();

										}
									},
									(int) (SmartBabyApplication.getInstance()
											.getWidthPix() * 0.6),
									0,
									Bitmap.Config.RGB_565,
									new Response.ErrorListener() {

										@Override
										public void onErrorResponse(
												VolleyError error) {

											Log.e("load chat image",
													"load chat image fail.");

										}
									});

							SmartBabyApplication.getInstance().getRequestQueue().add(imageRequest);

						}

						else {
							// Cache hit: the same 60%-width scaling as the download path, applied
							// before the drawable is returned.
							photoDrawable.bitmap = cacheBitmap;

							if (cacheBitmap.getWidth() > SmartBabyApplication
									.getInstance().getWidthPix() * 0.6) {

								double size = cacheBitmap.getWidth()
										/ (SmartBabyApplication.getInstance()
												.getWidthPix() * 0.6);

								photoDrawable.setBounds(new Rect(
										0,
										0,
										(int) (cacheBitmap.getWidth() / size),
										(int) (cacheBitmap.getHeight() / size)));
							} else {
								photoDrawable.setBounds(new Rect(0, 0,
										cacheBitmap.getWidth(), cacheBitmap
												.getHeight()));
							}

							textView.requestLayout();

						}
					}

					return photoDrawable;

				} catch (Exception e) {
					// Any failure falls through to return null.
					e.printStackTrace();
				}

			} else {
				// The face-map value is used as a drawable resource id, sized to its intrinsic
				// dimensions.
				Drawable d = mContext.getResources().getDrawable(SmartBabyApplication.getInstance().getFaceMap().get(source).intValue());

				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				try {
					return d;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

	}

	/**
	 * Placeholder whose bitmap is set later by the download callback.
	 */
	private class URLDrawable extends BitmapDrawable {

		public Bitmap bitmap;

		public URLDrawable(Context context) {

		}

		@Override
		public void draw(Canvas canvas) {
			// Until the bitmap arrives, nothing is drawn.
			if (bitmap != null) {

				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				Paint paint = new Paint();
				paint.setAntiAlias(true);

				Rect rect = new Rect(0, 0, w, h);

				// Source and destination are the same full-bitmap rectangle, so the bitmap is
				// drawn 1:1 from the top-left; the bounds only size the space that the text layout
				// reserves.
				canvas.drawBitmap(bitmap, rect, rect, paint);
			}
		}
	}

	/**
	 * Trims the ten oldest messages, but only while more than 20 remain: with 25 messages, 25 - 10
	 * = 15 > 10, leaving 15; with 20 messages, 10 > 10 fails and nothing is removed.
	 */
	public void removeHeadMsg() {

		L.i("before remove mMsgList.size() = " + mMsgList.size());

		if (mMsgList.size() - 10 > 10) {
			for (int i = 0; i < 10; i++) {
				mMsgList.remove(0);
			}
			notifyDataSetChanged();
		}
		L.i("after remove mMsgList.size() = " + mMsgList.size());
	}

	private Context mContext;

	private LinkedList<MessageItem> mMsgList;

	private LayoutInflater mInflater;

	private SharePreferenceUtil mSpUtil;

	/**
	 * Replaced in the constructor by the caller's list, so the URLs of remote chat images started
	 * here are collected there.
	 */
	private ArrayList<String> imageKeysList = new ArrayList<String>();

	/**
	 * Matches a bracketed run of non-space characters as short as possible, so "[a][b]" gives two
	 * matches, "[a]" and "[b]".
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

	public MessageAdapter(Context context, ArrayList<String> imageKeysList,
			LinkedList<MessageItem> list) {
		mContext = context;
		mMsgList = list;
		mInflater = LayoutInflater.from(context);
		mSpUtil = SmartBabyApplication.getInstance().getSpUtil();
		this.imageKeysList = imageKeysList;
	}

	public void setMessageList(LinkedList<MessageItem> list) {
		this.mMsgList = list;
		notifyDataSetChanged();
	}

	public void updateMsg(MessageItem item) {
		// New messages are appended, so the list runs oldest first.
		mMsgList.add(item);
		notifyDataSetChanged();
	}

	public void updateMsgList(LinkedList<MessageItem> itemList) {
		for (MessageItem item : itemList) {
			mMsgList.add(item);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMsgList.size();
	}

	public void removeItem(int position) {
		mMsgList.remove(position - 1);
		notifyDataSetChanged();
	}

	@Override
	public MessageItem getItem(int position) {
		return mMsgList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		MessageItem item = mMsgList.get(position);
		boolean isComMsg = item.isComMeg();

		// A new holder and view are built when there is nothing to reuse or the reused view has
		// nothing stored under the position-based key.
		if (convertView == null
				|| convertView.getTag(2130837758
						+ position) == null) {
			holder = new ViewHolder();

			// Type "3" rows use the audio layouts; only the outgoing audio layout has the
			// send-state view.
			if (item.getMsgType().equals("3")) {
				if (isComMsg)
					convertView = mInflater.inflate(R.layout.chat_audio_left,
							null);
				else {
					convertView = mInflater.inflate(R.layout.chat_audio_right,
							null);
					holder.audio_send_state = (TextView) convertView
							.findViewById(R.id.audio_send_state);
				}

				holder.user_audio_layout = (LinearLayout) convertView
						.findViewById(R.id.user_audio_layout);
				holder.user_audio_img = (ImageView) convertView
						.findViewById(R.id.user_audio_img);
				holder.user_audio_progressBar = (ProgressBar) convertView
						.findViewById(R.id.user_audio_progressBar);
				holder.audio_readed = (ImageView) convertView
						.findViewById(R.id.audio_readed);
				holder.user_audio_time = (TextView) convertView
						.findViewById(R.id.user_audio_time);
			} else {
				if (isComMsg)
					convertView = mInflater.inflate(R.layout.chat_item_left,
							null);
				else
					convertView = mInflater.inflate(R.layout.chat_item_right,
							null);
			}

			holder.head = (CircleImageView) convertView
					.findViewById(R.id.icon);
			holder.time = (TextView) convertView
					.findViewById(R.id.datetime);
			holder.msg = (TextView) convertView.findViewById(R.id.textView2);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar1);

			// Only incoming layouts have a nickname view; for outgoing rows it stays null.
			if (isComMsg)
				holder.tv_chat_nickname = (TextView) convertView
						.findViewById(R.id.tv_chat_nickname);

			convertView.setTag(2130837758
					+ position);

		} else {
			holder = (ViewHolder) convertView
					.getTag(2130837758 + position);
		}

		holder.time.setText(TimeUtil.getChatTime(item.getDate()));
		holder.time.setVisibility(View.VISIBLE);

		if (isComMsg) {

			// Defaults to the sender ID; in a group chat, a non-empty nickname from the cached
			// member list of the current group replaces it.
			String nickName = item.getFromID();

			if (SmartBabyApplication.getInstance().getGroupChating()) {
				try {
					ArrayList<UserInfoEntity> uieList = SmartBabyApplication
							.getInstance()
							.getCacheGroupMember()
							.get(SmartBabyApplication.getInstance()
									.getCurrentClickGE().getGroupId());

					for (UserInfoEntity uie : uieList) {
						if (uie.getstrUserID().equals(item.getFromID())) {
							if (!StringUtils.isEmpty(uie.getStrNickName())) {
								nickName = uie.getStrNickName();
							}
							break;
						}
					}
				} catch (Exception e) {
					// Any failure while looking up the member list, such as no cached entry for
					// the group, keeps the sender ID as the nickname.
					Log.e("getCacheGroupMember", "getCacheGroupMember_error");
				}
			} else {
				holder.tv_chat_nickname.setVisibility(View.GONE);
			}

			holder.tv_chat_nickname.setText(nickName);
		}

		// The default head is set first, so it stays if the lookup or the load below fails.
		holder.head.setBackgroundResource(SmartBabyApplication.heads[0]);

		try {
			final FriendEntity oeFromDB = DBUtil.getByFriendID(item
					.getFromID());
			final FriendEntity oeToDB = DBUtil.getByFriendID(item.getToID());

			// Incoming rows load the sender's avatar and outgoing rows the recipient's; a tap only
			// stores that entity in the application.
			if (isComMsg) {
				ImUtils.loadImageByVolley(
						"http://203.0.113.10/head/" + "userimg_"
								+ oeFromDB.getFriendid() + ".png", holder.head,
						imageKeysList, R.drawable.default_head,
						R.drawable.default_head);

				holder.head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						SmartBabyApplication.getInstance().setCurrentClickFE(
								oeFromDB);
					}
				});
			} else {
				ImUtils.loadImageByVolley("http://203.0.113.10/head/"
						+ "userimg_" + oeToDB.getFriendid() + ".png",
						holder.head, imageKeysList, R.drawable.default_head,
						R.drawable.default_head);

				holder.head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						SmartBabyApplication.getInstance().setCurrentClickFE(
								oeToDB);
					}
				});
			}
		} catch (Exception e) {
			Log.e("get net headImage error", "get net headImage error");
		}

		// Outgoing heads are hidden when the preference says so; incoming heads always show.
		if (!isComMsg && !mSpUtil.getShowHead())
			holder.head.setVisibility(View.GONE);

		final TextView tv = holder.user_audio_time; // 供回调更新语音时长

		// Bubble width starts at a third of the screen width.
		int audioWidth = SmartBabyApplication.getInstance().getWidthPix() / 3;

		if ((item.getMsgType().equals("3"))) {

			if (isComMsg) {
				// The unread marker shows unless the playing flag is "1".
				if (item.getIsReceivedPlaying().equals("1")) {
					holder.audio_readed.setVisibility(View.GONE);
				} else {
					holder.audio_readed.setVisibility(View.VISIBLE);
				}

				ImUtils.loadAudioFormServer(
						mContext,
						ImUtils.getAudioFileNameByMessage(item.getMessage()),
						item,
						new VoicePlayTimeTextChangedListener() {

							@Override
							public void onTimeTextChanged(String timeText) {
								tv.setText(timeText);
							}
						});

			} else {
				// Length text is parsed up to its "s", so "45s" gives 45; with integer division 45
				// / 30 = 1, then 1 * 1080 / 3 adds 360 on a 1080-pixel screen. A text without "s"
				// makes substring throw.
				int indexS = item.getTimeLength().indexOf("s");
				audioWidth += Integer.parseInt(item.getTimeLength().substring(
						0, indexS))
						/ 30
						* SmartBabyApplication.getInstance().getWidthPix() / 3;
			}

			ViewGroup.LayoutParams layoutParams = holder.user_audio_layout
					.getLayoutParams();
			layoutParams.width = audioWidth;
			holder.user_audio_layout.setLayoutParams(layoutParams);

			if (!StringUtils.isEmpty(item.getTimeLength())) {
				holder.user_audio_time.setText(item.getTimeLength());
			}
		} else {

			String html = item.getMessage();

			// Matches only unquoted src values, which is what incoming image tags carry.
			Pattern pattern = Pattern.compile("<img src=([^\"]*?) />");

			Matcher localMatcher = pattern.matcher(html);

			// Each server image is wrapped in a link to its file-server URL, with its src quoted,
			// so tapping goes through MyURLSpan.
			while (localMatcher.find()) {
				String target = localMatcher.group(0);
				String src = localMatcher.group(1);
				String replace = "<a href=\"" + "http://203.0.113.10/fileserver/"
						+ src + "\"><img " + "src=\"" + src
						+ "\" /></a>";
				html = html.replace(target, replace);
			}

			html = html.replace("\n", "<br>");

			// Emoticon tags are added only after the link wrapping, so they are never turned into
			// links.
			String str = convertNormalStringToSpannableString(html);
			html = "<html><body>" + str + "</body></html>";

			holder.msg.setMovementMethod(ScrollingMovementMethod.getInstance());

			// 很重要，必须加上，不然不能产生点击事件
			holder.msg.setMovementMethod(LinkMovementMethod.getInstance());

			// Each img tag in the text triggers one HtmlImageGetter.getDrawable call during this
			// parse.
			Spannable sp = (Spannable) Html.fromHtml(html, 
					new HtmlImageGetter(holder.msg), null);

			int end = sp.length();

			// 获得超链接节点
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

			// Each URLSpan is replaced over the same range by a MyURLSpan carrying its URL.
			for (URLSpan url : urls) {
				// 自定义Span
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), mContext);
				// 自定义Span替换URLSpan
				sp.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				sp.removeSpan(url);
			}
			holder.msg.setText(sp);

			holder.progressBar.setVisibility(View.GONE);

			holder.progressBar.setProgress(50);

		}
		return convertView;
	}

	/**
	 * Fields are filled only for the layout that was inflated: audio fields stay null for text
	 * rows.
	 */
	static class ViewHolder {
		ImageView audio_readed;
		CircleImageView head;
		LinearLayout user_audio_layout;
		TextView time;
		TextView msg;
		TextView tv_chat_nickname;
		ProgressBar progressBar, user_audio_progressBar;
		TextView user_audio_time;
		TextView audio_send_state;
		ImageView user_audio_img, imageView;
	}

	/**
	 * Wraps each distinct face-map code of fewer than 8 characters, brackets included, in an img
	 * tag whose src is the code itself; a message that both starts with "[" and ends with "]" gets
	 * a trailing space first.
	 */
	private String convertNormalStringToSpannableString(String hackTxt) {
		String hack = hackTxt;

		if (hack.startsWith("[") && hack.endsWith("]")) {
			hack = hack + " ";
		}

		SpannableString value = SpannableString.valueOf(hack);

		Matcher localMatcher = EMOTION_URL.matcher(value);

		Map<String, String> matchEmjoyMap = new HashMap<String, String>();

		while (localMatcher.find()) {
			String emotion = localMatcher.group(0);

			int start = localMatcher.start();
			int end = localMatcher.end();

			// "[smile]" spans 7 characters and is kept if it is in the face map; "[laughing]"
			// spans 10 and is left as text.
			if (end - start < 8 && SmartBabyApplication.getInstance().getFaceMap().containsKey(emotion)) {
				matchEmjoyMap.put(emotion, emotion);
			}
		}

		// The map removes repeats, and String.replace already changes every occurrence of each
		// code.
		Set<Map.Entry<String, String>> matchEmjoySet = matchEmjoyMap.entrySet();

		Iterator<Map.Entry<String, String>> iter = matchEmjoySet.iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String emjoySrc = entry.getValue();
			hack = hack.replace(emjoySrc, "<img " + "src=" + emjoySrc + " />");
		}
		return hack;
	}
}
