/*
 * Exercises the chat screen end to end against the test server: sending and receiving text, faces,
 * voice clips and pictures, failures on the way, and editing of the history. Each test starts from
 * two registered friends with the user's login remembered and external storage mounted, then opens
 * ChatActivity as the contacts page does by setting the current friend on the application before
 * building the activity. Helpers map an adapter index to the on-screen row, accounting for list
 * headers and scrolling, and drive faces, touches and drawing the way the screen would receive
 * them. Results are checked on three sides: what the server received, what the local message and
 * recent databases keep, and what the rows show.
 */
package com.evnorex.smartbaby.im.contact.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.chat.thread.PlayThread;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;
import com.evnorex.smartbaby.im.dataAccess.bean.RecentItem;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.rendara.AmrEncodeRecorder;
import org.rendara.AmrEngine;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ChatTest extends ServerTestCase {

	private static final String ME = "13800000001";
	private static final String FRIEND = "13800000002";

	private final SmartBabyApplication app = SmartBabyApplication.getInstance();

	/**
	 * Runs before every test, so each one begins logged in as ME with FRIEND on the friend list
	 * and storage available for audio and pictures.
	 */
	@Before
	public void twoFriends() throws Exception {
		server.registerUser(ME, MD5Security.code("secret", 16));
		server.registerUser(FRIEND, MD5Security.code("x", 16));
		server.makeFriends(ME, FRIEND);
		PreferenceUtils.rememberUserInfo(app, ME, "secret");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens the chat with the friend as the contacts page does. */
	private ChatActivity chatWithFriend() {
		FriendEntity friend = new FriendEntity();
		friend.setFriendid(FRIEND);
		friend.setNickname("Bob");
		// Clearing the group flag makes the activity pick the one-to-one path and use the friend
		// set just after.
		app.setGroupChating(false);
		app.setCurrentClickFE(friend);
		return Robolectric.buildActivity(ChatActivity.class).setup().get();
	}

	/** The row the chat list shows for the adapter's item at index, once laid out. */
	private static View row(ChatActivity chat, int index) {
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		shadowOf(Looper.getMainLooper()).idle();
		// Children of a ListView exist only for visible rows, so the child index is the adapter
		// index shifted by the headers and by how far the list has scrolled; for example item 1
		// with one header and first visible position 0 is child 2.
		View row = list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertNotNull("row " + index + " is not shown", row);
		return row;
	}

	/** Taps the adapter's item at index as a finger would: the list reports its position, header included. */
	private static void tapRow(ChatActivity chat, int index) {
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(row(chat, index), position, list.getItemIdAtPosition(position));
	}

	/** A long press on the adapter's item at index, as the list reports it (header included). */
	private static void longPress(ChatActivity chat, int index) {
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		// Scrolling to the item first makes sure its row exists, since row() fails for rows that
		// are not laid out.
		list.setSelection(index);
		int position = index + list.getHeaderViewsCount();
		// The listener is called directly with the header-adjusted position, matching what the
		// list would pass on a real long press.
		list.getOnItemLongClickListener().onItemLongClick(list, row(chat, index), position,
				list.getItemIdAtPosition(position));
	}

	/** The grid of a page of the face panel, once the pager shows that page. */
	private GridView facePage(ChatActivity chat, int page) {
		ViewPager pager = (ViewPager) chat.findViewById(R.id.face_pager);
		// Switching without animation and idling the looper lets the pager create the page before
		// its children are searched.
		pager.setCurrentItem(page, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The first face of a page sits at page times NUM in the application's face map order; the
		// grid whose first item equals it is the wanted page, whatever its child index in the
		// pager.
		Object first = new ArrayList<Integer>(app.getFaceMap().values()).get(page * SmartBabyApplication.NUM);
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			if (first.equals(grid.getAdapter().getItem(0))) {
				return grid;
			}
		}
		throw new AssertionError("page " + page + " is not shown");
	}

	private static void touch(View view, int action) {
		// A touch at the view's origin with no meta state is enough for buttons that only look at
		// the action.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** The width of the picture the view draws, from Robolectric's description of the canvas. */
	private static float drawnWidth(View view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		// Robolectric describes what was drawn on its shadow canvas as text; the first width=
		// value found is taken as the picture's drawn width.
		Matcher width = Pattern.compile("width=([0-9.]+)").matcher(shadowOf(canvas).getDescription());
		assertTrue(width.find());
		return Float.parseFloat(width.group(1));
	}

	/**
	 * Returns the digest as 32 lowercase hex digits, the form the server uses for uploaded file
	 * names, so a name can be checked against its content.
	 */
	private static String md5(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** A microphone for AudioRecord: a tone, in real time (20 ms per 320 bytes). */
	private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		@Override
		public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
			try {
				Thread.sleep(sizeInBytes / 16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Each 16-bit sample is written low byte first; the loop stops before a lone trailing
			// byte, which is left untouched.
			for (int i = 0; i + 1 < sizeInBytes; i += 2) {
				short sample = (short) (8000 * Math.sin(i / 10.0));
				audioData[offsetInBytes + i] = (byte) sample;
				audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
			}
			return sizeInBytes;
		}
	}

	/** The device's media store as the album leaves it: the picture with _id 7 is at path. */
	public static class MediaStoreWithOnePicture extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; the query returns it as the only
		 * column of the matching row.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only the first selection argument is checked, so any query about id 7 finds the
			// picture and any other id gets an empty cursor with the requested columns.
			if ("7".equals(args[0])) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void sentTextShowsInFullIsKeptAndReachesTheFriend() throws Exception {
		// An older message with many blank lines is stored first so the new message lands below a
		// tall row; the check further down proves the list still scrolls the new row fully into
		// view.
		app.getMessageDB().saveMsg(FRIEND, new MessageItem("1", "Bob", 1, "a long one\n\n\n\n\n\n\n\n\n\n\n\nend", 0,
				true, 0, FRIEND, ME, "2", "", "0", "0"));
		ChatActivity chat = chatWithFriend();
		View send = chat.findViewById(R.id.send_btn);
		// With empty input the send button is either hidden or disabled.
		assertFalse(send.isShown() && send.isEnabled());

		type(chat, R.id.msg_et, "x=1&y=2 hi");
		assertTrue(send.isShown() && send.isEnabled());
		click(chat, R.id.send_btn);

		await(() -> server.chatSent(ME, FRIEND).size() == 1);
		// The ampersand and equals sign must reach the server unchanged, so the text is not
		// mangled as form data on the way.
		assertEquals("x=1&y=2 hi", server.chatSent(ME, FRIEND).get(0));
		View row = row(chat, 1);
		assertEquals("x=1&y=2 hi", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		assertTrue(row.getBottom() <= chat.findViewById(R.id.msg_listView).getHeight());
		List<MessageItem> kept = app.getMessageDB().getMsg(FRIEND, ME, 0);
		// The history now holds the older message plus the sent one, in that order.
		assertEquals(2, kept.size());
		assertEquals("x=1&y=2 hi", kept.get(1).getMessage());
		RecentItem recent = app.getRecentDB().getRecentList(ME).get(0);
		assertEquals(FRIEND + " x=1&y=2 hi", recent.getId() + " " + recent.getMsg());
		// After sending, the input is empty again and the send button returns to its hidden or
		// disabled state.
		assertFalse(send.isShown() && send.isEnabled());
	}

	@Test
	public void facesGoIntoTheTextTheDeleteCellTakesTheLastAndASentFaceShowsItsImage() throws Exception {
		ChatActivity chat = chatWithFriend();
		click(chat, R.id.face_btn);
		assertTrue(chat.findViewById(R.id.face_ll).isShown());
		TextView input = (TextView) chat.findViewById(R.id.msg_et);

		GridView second = facePage(chat, 1);
		// Cell 2 of the second page inserts [f022] and cell 0 of the first page inserts [f000],
		// each appended at the cursor.
		second.performItemClick(null, 2, 2);
		GridView first = facePage(chat, 0);
		first.performItemClick(null, 0, 0);
		assertEquals("[f022][f000]", input.getText().toString());
		// Cell NUM, one past the last face cell, is the delete cell; it removes the whole last
		// bracket [f000] rather than one character.
		first.performItemClick(null, SmartBabyApplication.NUM, SmartBabyApplication.NUM);
		assertEquals("[f022]", input.getText().toString());

		click(chat, R.id.send_btn);
		await(() -> server.chatSent(ME, FRIEND).size() == 1);
		assertEquals("[f022]", server.chatSent(ME, FRIEND).get(0));
		TextView shown = (TextView) row(chat, 0).findViewById(R.id.textView2);
		// The sent face is displayed as an image span whose source is the face code itself.
		ImageSpan[] images = ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertEquals("[f022]", images[0].getSource());
	}

	@Test
	public void aTextThatCannotReachTheServerIsReportedAsNotSent() throws Exception {
		ChatActivity chat = chatWithFriend();
		// Stopping the server before the send makes the request fail, which must surface as the
		// network failure toast instead of a silent loss.
		server.stop();
		type(chat, R.id.msg_et, "hi");
		click(chat, R.id.send_btn);
		await(() -> chat.getString(R.string.fail_network).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theFaceDeleteCellTakesOneCharacterFromABracketWithoutAFace() throws Exception {
		ChatActivity chat = chatWithFriend();
		click(chat, R.id.face_btn);
		EditText input = (EditText) chat.findViewById(R.id.msg_et);
		// The text ends in a bracket that is not a face code, so the delete cell must fall back to
		// removing just the last character, leaving ":-".
		input.setText(":-]");
		input.setSelection(3);
		GridView first = facePage(chat, 0);
		first.performItemClick(null, SmartBabyApplication.NUM, SmartBabyApplication.NUM);
		assertEquals(":-", input.getText().toString());
	}

	@Test
	public void aRecordingWhoseFileCannotBeOpenedNeverReadsTheMicrophone() throws Exception {
		List<AudioRecord> read = new ArrayList<AudioRecord>();
		// The provider is asked for a source per AudioRecord created, so an empty list proves no
		// AudioRecord was ever read.
		ShadowAudioRecord.setSourceProvider(record -> {
			read.add(record);
			return new Microphone();
		});
		AmrEngine.getSingleEngine().startRecording();
		// The parent directory "missing" is never created, so the recorder cannot open its output
		// file.
		File missing = new File(ImUtils.createAudioPath(app), "missing/a.amr");
		AmrEncodeRecorder recorder = new AmrEncodeRecorder(missing.getPath(), new Handler(Looper.getMainLooper()));
		recorder.start();
		// The recorder thread must end on its own within five seconds despite the failure.
		recorder.join(5000);
		AmrEngine.getSingleEngine().stopRecording();
		assertFalse(recorder.isAlive());
		assertTrue(read.isEmpty());
	}

	@Test
	public void aRecordingCutShortByAnEmptyReadReleasesTheMicrophone() throws Exception {
		List<AudioRecord> read = new ArrayList<AudioRecord>();
		ShadowAudioRecord.setSourceProvider(record -> {
			read.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
					// Every read returns zero bytes, which ends the recording loop early.
					return 0;
				}
			};
		});
		AmrEngine.getSingleEngine().startRecording();
		File clip = new File(ImUtils.createAudioPath(app), "empty.amr");
		AmrEncodeRecorder recorder = new AmrEncodeRecorder(clip.getPath(), new Handler(Looper.getMainLooper()));
		recorder.start();
		// Waits until an AudioRecord exists before stopping, so the stop does not race the
		// recorder's start.
		await(() -> !read.isEmpty());
		AmrEngine.getSingleEngine().stopRecording();
		recorder.join(5000);
		// Even when cut short, the recorder must release the AudioRecord, leaving it
		// uninitialized.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, read.get(0).getState());
	}

	@Test
	public void aRecordingHeldOverASecondIsSentAsVoiceAShortPressAfterItSendsNothing() throws Exception {
		ShadowAudioRecord.setSource(new Microphone());
		ChatActivity chat = chatWithFriend();
		click(chat, R.id.sound_input_btn);
		View record = chat.findViewById(R.id.btn_audio_record);
		File recordings = new File(ImUtils.getAudioFilePathInSDCard());

		touch(record, MotionEvent.ACTION_DOWN);
		// The recording file appears once pressing starts, which is the signal that recording is
		// under way before the hold is timed.
		await(() -> recordings.exists() && recordings.list().length == 1);
		runFor(2500);
		touch(record, MotionEvent.ACTION_UP);
		await(() -> server.chatSent(ME, FRIEND).size() == 1);
		// The sent text names the uploaded clip by the md5 of its bytes; the upload must start
		// with the AMR file header and its name must match its content.
		Matcher voice = Pattern.compile("<voice src=([0-9a-f]{32}\\.amr) />").matcher(server.chatSent(ME, FRIEND).get(0));
		assertTrue(voice.matches());
		byte[] uploaded = server.uploaded(voice.group(1));
		assertTrue(new String(uploaded, "ISO-8859-1").startsWith("#!AMR\n"));
		assertEquals(voice.group(1), md5(uploaded) + ".amr");
		// About 2.5 s of tone shows as 2s on the row.
		assertEquals("2s", ((TextView) row(chat, 0).findViewById(R.id.user_audio_time)).getText().toString());
		MessageItem kept = app.getMessageDB().getMsg(FRIEND, ME, 0).get(0);
		assertEquals("3", kept.getMsgType());
		// The local history keeps message type 3 and refers to the file in the recordings
		// directory, not to the uploaded name.
		assertEquals("<voice src=" + recordings.list()[0] + " />", kept.getMessage());

		// A press released at once is too short to count, so nothing more is sent and the short
		// clip's file is not kept.
		touch(record, MotionEvent.ACTION_DOWN);
		touch(record, MotionEvent.ACTION_UP);
		runFor(1500);
		assertEquals(1, server.chatSent(ME, FRIEND).size());
		assertEquals(1, recordings.list().length);
	}

	@Test
	public void aReceivedVoiceIsFetchedFromTheFileServerAndPlaysWhenTapped() throws Exception {
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		// Builds a clip of the AMR header followed by 150 identical 32-byte frames, served by the
		// file server as v1.amr.
		amr.write("#!AMR\n".getBytes("ISO-8859-1"));
		byte[] frame = new byte[32];
		frame[0] = 0x3C;
		for (int i = 0; i < 150; i++) {
			amr.write(frame);
		}
		server.putHead("v1.amr", amr.toByteArray());
		app.getMessageDB().saveMsg(FRIEND, new MessageItem("3", "Bob", System.currentTimeMillis(),
				"<voice src=v1.amr />", 0, true, 1, FRIEND, ME, "2", "", "0", "0"));
		File fetched = new File(ImUtils.getAudioFilePathInSDCard(), "v1.amr");
		// Tells the shadow media player that the fetched file lasts 3000 ms, so once downloaded
		// the row can show 3s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fetched.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

		ChatActivity chat = chatWithFriend();
		// The duration label appears only after the clip is fetched, so waiting for 3s also waits
		// for the download, whose bytes must match the server's exactly.
		await(() -> "3s".equals(((TextView) row(chat, 0).findViewById(R.id.user_audio_time)).getText().toString()));
		assertArrayEquals(amr.toByteArray(), Files.readAllBytes(fetched.toPath()));
		// The unplayed marker is visible before the clip is tapped.
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.audio_readed).getVisibility());

		tapRow(chat, 0);
		assertTrue(PlayThread.getInstance().isPlaying());
		assertEquals(fetched.getPath(), PlayThread.getInstance().getCurrentPlayPath());
		// Tapping plays the local copy, hides the unplayed marker and records in the history that
		// the clip was played.
		assertEquals(View.GONE, row(chat, 0).findViewById(R.id.audio_readed).getVisibility());
		assertEquals("1", app.getMessageDB().getMsg(FRIEND, ME, 0).get(0).getIsReceivedPlaying());
	}

	@Test
	public void aCameraPictureIsShownUploadedAndSentAndZoomsWhenTapped() throws Exception {
		ChatActivity chat = chatWithFriend();
		click(chat, R.id.more_btn);
		click(chat, R.id.camera_btn);
		// The camera button starts CameraActivity for a result; that intent is reused to build the
		// activity and later to deliver its result back to the chat.
		Intent toCamera = shadowOf(chat).getNextStartedActivityForResult().intent;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();

		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture intent names a file to write into; the test writes a 64x48 JPEG there,
		// standing in for the camera.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
		((ViewGroup) camera.findViewById(R.id.camera_title_id)).getChildAt(1).performClick();
		assertTrue(camera.isFinishing());
		shadowOf(chat).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

		await(() -> server.chatSent(ME, FRIEND).size() == 1);
		Matcher img = Pattern.compile("<img src=([0-9a-f]{32}\\.jpg) />").matcher(server.chatSent(ME, FRIEND).get(0));
		assertTrue(img.matches());
		// The uploaded bytes must equal the captured file exactly, and the sent text names them by
		// md5.
		assertArrayEquals(Files.readAllBytes(new File(output.getPath()).toPath()), server.uploaded(img.group(1)));
		TextView shown = (TextView) row(chat, 0).findViewById(R.id.textView2);
		Spanned text = (Spanned) shown.getText();
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, images.length);
		// The row shows the picture from its local path, marked with the local: prefix, instead of
		// fetching it back.
		assertEquals("local:" + output.getPath(), images[0].getSource());

		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(shown);
		ZoomActivity zoom = startedNext(ZoomActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		View picture = zoom.findViewById(R.id.zoomView);
		float fitted = drawnWidth(picture);
		click(zoom, R.id.zoomIn);
		// Zooming steps by a quarter of the fitted width: one zoom in gives 1.25 times, and two
		// zoom outs after it give 1.25 - 0.5 = 0.75 times, within half a pixel.
		assertEquals(fitted * 1.25f, drawnWidth(picture), 0.5f);
		click(zoom, R.id.zoomOut);
		click(zoom, R.id.zoomOut);
		assertEquals(fitted * 0.75f, drawnWidth(picture), 0.5f);
	}

	@Test
	public void aCameraPictureThatCannotBeReadClosesTheCameraPage() throws Exception {
		ChatActivity chat = chatWithFriend();
		click(chat, R.id.more_btn);
		click(chat, R.id.camera_btn);
		Intent toCamera = shadowOf(chat).getNextStartedActivityForResult().intent;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();

		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		// Nothing was written to the output file, so the picture cannot be read and the camera
		// page closes as cancelled.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}

	@Test
	public void withNoCardTheCamerasThumbnailIsSent() throws Exception {
		ChatActivity chat = chatWithFriend();
		click(chat, R.id.more_btn);
		click(chat, R.id.camera_btn);
		Intent toCamera = shadowOf(chat).getNextStartedActivityForResult().intent;
		// Storage is unmounted only after the chat has started the camera, so CameraActivity
		// itself sees no card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();

		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		// Without a card the capture request names no output file, and the picture instead comes
		// back as the small bitmap in the result's data extra.
		assertFalse(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)));
		((ViewGroup) camera.findViewById(R.id.camera_title_id)).getChildAt(1).performClick();
		shadowOf(chat).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

		await(() -> server.chatSent(ME, FRIEND).size() == 1);
		assertTrue(server.chatSent(ME, FRIEND).get(0).matches("<img src=[0-9a-f]{32}\\.jpg />"));
	}

	@Test
	public void aPictureFromTheDownloadsIsSent() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// A downloads document URI with id 12; its content is supplied below through the shadow
		// content resolver.
		Uri download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "12");
		ChatActivity chat = chatWithFriend();
		click(chat, R.id.more_btn);
		click(chat, R.id.photo_btn);
		Intent toCamera = shadowOf(chat).getNextStartedActivityForResult().intent;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();

		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		// Registering the stream makes opening the URI return the prepared JPEG bytes.
		shadowOf(camera.getContentResolver()).registerInputStream(download, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(download));
		((ViewGroup) camera.findViewById(R.id.camera_title_id)).getChildAt(1).performClick();
		shadowOf(chat).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

		await(() -> server.chatSent(ME, FRIEND).size() == 1);
		assertTrue(server.chatSent(ME, FRIEND).get(0).matches("<img src=[0-9a-f]{32}\\.jpg />"));
	}

	@Test
	public void anAlbumPictureInAGroupChatGoesToTheGroupAndItsHistory() throws Exception {
		server.registerWatch("13900000009", "860000000000001", "460000000000001", "SN1", "AA:BB:CC:DD:EE:FF",
				"Lily", "girl", "2019-01-01", "110", "20", "1", "13900000009");
		// Binding a watch to the user yields the group id that the group chat and its history use.
		String groupId = server.bindWatch("13900000009", ME);
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
		album.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(album)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MediaStoreWithOnePicture.path = album.getPath();
		// Registering under the media store authority makes the album lookup for image:7 resolve
		// to the file written above.
		Robolectric.setupContentProvider(MediaStoreWithOnePicture.class, MediaStore.AUTHORITY);
		app.setGroupChating(true);
		// With the group flag set, the activity chats with the current group entity, built here
		// from JSON, instead of a friend.
		app.setCurrentClickGE(JsonUtils.fromJson("{\"groupId\":\"" + groupId + "\",\"groupName\":\"Lily\",\"creatorId\":\""
				+ ME + "\"}", GroupEntity.class));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();

		click(chat, R.id.more_btn);
		click(chat, R.id.photo_btn);
		Intent toCamera = shadowOf(chat).getNextStartedActivityForResult().intent;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		// The photo button asks for a document picker rather than the camera.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
				DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:7")));
		((ViewGroup) camera.findViewById(R.id.camera_title_id)).getChildAt(1).performClick();
		shadowOf(chat).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

		await(() -> server.chatSent(ME, groupId).size() == 1);
		Matcher img = Pattern.compile("<img src=([0-9a-f]{32}\\.jpg) />").matcher(server.chatSent(ME, groupId).get(0));
		assertTrue(img.matches());
		assertEquals(img.group(1), md5(server.uploaded(img.group(1))) + ".jpg");
		// The picture is kept in the group message history, not the one-to-one one, with its local
		// path in the message text.
		List<MessageItem> kept = app.getGroupMessageDB().getMsg(groupId, ME, 0);
		assertEquals(1, kept.size());
		assertTrue(kept.get(0).getMessage().startsWith("<img src=local:"));
		RecentItem recent = app.getRecentDB().getRecentList(ME).get(0);
		// The recent list entry is marked as a group and carries the group's name.
		assertEquals(groupId + " Lily 1", recent.getId() + " " + recent.getName() + " " + recent.getIsGroup());
	}

	@Test
	public void aReceivedPictureIsFetchedFromTheFileServerAndZoomsWhenTapped() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		server.putHead("p1.jpg", jpeg.toByteArray());
		app.getMessageDB().saveMsg(FRIEND, new MessageItem("1", "Bob", System.currentTimeMillis(),
				"<img src=p1.jpg />", 0, true, 1, FRIEND, ME, "2", "", "0", "0"));
		ChatActivity chat = chatWithFriend();

		TextView shown = (TextView) row(chat, 0).findViewById(R.id.textView2);
		ImageSpan image = ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class)[0];
		// The row first shows a placeholder; once the file is fetched the span's drawable takes
		// the picture's 64-pixel width, and it must take only one request to the file server.
		await(() -> image.getDrawable().getBounds().width() == 64);
		assertEquals(1, server.requests("/fileserver/p1.jpg"));

		Spanned text = (Spanned) shown.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(shown);
		ZoomActivity zoom = startedNext(ZoomActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The zoom page scales the 64-pixel-wide picture up to fit, so it draws wider than the
		// original.
		assertTrue(drawnWidth(zoom.findViewById(R.id.zoomView)) > 64);
	}

	@Test
	public void theZoomButtonsDoNothingBeforeThePictureIsThere() throws Exception {
		// gone.jpg was never put on the file server, so the zoom page has no picture to scale.
		app.getMessageDB().saveMsg(FRIEND, new MessageItem("1", "Bob", System.currentTimeMillis(),
				"<img src=gone.jpg />", 0, true, 1, FRIEND, ME, "2", "", "0", "0"));
		ChatActivity chat = chatWithFriend();

		TextView shown = (TextView) row(chat, 0).findViewById(R.id.textView2);
		Spanned text = (Spanned) shown.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(shown);
		ZoomActivity zoom = startedNext(ZoomActivity.class);
		click(zoom, R.id.zoomIn);
		click(zoom, R.id.zoomOut);
		// The zoom buttons must be harmless without a picture, and the page stays open.
		assertFalse(zoom.isFinishing());
	}

	@Test
	public void pullingDownLoadsTheOlderPageALongPressCopiesOrDeletesAMessage() throws Exception {
		File voice = new File(ImUtils.createAudioPath(app), "old.amr");
		assertTrue(voice.createNewFile());
		// One voice message at time 1 and 24 texts at times 2 to 25 make 25 messages; the voice
		// file exists so deleting the message can be seen to remove it.
		app.getMessageDB().saveMsg(FRIEND, new MessageItem("3", "", 1, "<voice src=old.amr />", 0, false, 0,
				FRIEND, ME, "1", "1s", "0", "1"));
		for (int i = 2; i <= 25; i++) {
			app.getMessageDB().saveMsg(FRIEND, new MessageItem("1", "", i, " text " + i + " ", 0, true, 0,
					FRIEND, ME, "2", "", "0", "0"));
		}
		ChatActivity chat = chatWithFriend();
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		// Only the newest 20 of the 25 are shown at first.
		assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount());

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A downward drag from the top of the list, 390 pixels over three events, pulls in the
		// older page so all 25 are listed.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 400, 0));
		assertEquals(25, list.getAdapter().getCount() - list.getHeaderViewsCount());

		longPress(chat, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		// Item 1 is " text 2 "; the copy action puts it on the clipboard without its surrounding
		// spaces.
		assertEquals("text 2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longPress(chat, 0);
		// Deleting item 0, the voice message, also deletes its audio file and drops it from both
		// the list and the stored history.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(voice.exists());
		assertEquals(24, list.getAdapter().getCount() - list.getHeaderViewsCount());
		List<MessageItem> kept = app.getMessageDB().getMsg(FRIEND, ME, 1);
		assertEquals(24, kept.size());
		// The stored text keeps its spaces; only the clipboard copy is trimmed.
		assertEquals(" text 2 ", kept.get(0).getMessage());
	}
}
