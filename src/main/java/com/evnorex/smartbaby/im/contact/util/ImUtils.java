/*
 * Helpers for the chat module: they build the external-storage folders for voice recordings and
 * logs, and pull voice file names, system messages and friend-request actions out of tagged
 * message text by regex. They also load images through the application's shared Volley queue and
 * cache, and download and time voice clips. loadImageByVolley records each URL in a list the
 * caller owns, and clearCacheImage later uses that list to evict those entries from the
 * application's bitmap cache. loadAudioFormServer keeps each download inside the audio folder,
 * fetches missing files on a background thread, measures them with getAmrDuration and posts the
 * seconds back through a Handler.
 */
package com.evnorex.smartbaby.im.contact.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lidroid.xutils.HttpUtils;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.presenter.adapter.MessageAdapter;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;
import com.evnorex.smartbaby.model.bean.ActionMsg;
import com.evnorex.smartbaby.model.bean.SysMsg;
import com.evnorex.smartbaby.util.BitmapLruCache;
import com.evnorex.smartbaby.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImUtils {
    public ImUtils() {
    }


    /**
     * 语音文件存放在SDCard里 路径
     */
    public static String getAudioFilePathInSDCard() {
        // The same folder is the base that loadAudioFormServer saves into and checks file names
        // against, so changing it moves both.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "evnorex" + File.separator
                + "RecordAudio";

    }

    /**
     * 获取log日志路径
     */
    public static String getLogPathInSDCard() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "smarttimefiles" + File.separator
                + "log";

    }

    /**
     * 创建语音文件存放路径
     */
    public static File createAudioPath(Context mContext) {
        return createPath(mContext, getAudioFilePathInSDCard());
    }

    /**
     * 创建log日志路径
     */
    public static File createLogPath(Context mContext) {
        return createPath(mContext, getLogPathInSDCard());
    }

    /**
     * 创建目录，SD卡不可用时提示并返回null
     */
    public static File createPath(Context mContext, String path) {

        // The file stays null, and null is returned, when storage is not mounted, is not writable,
        // or any step throws; callers must handle null.
        File file = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                if (IOUtils.isWriteableSDCard()) {
                    // The result of mkdirs is not checked, so the File is returned whether the
                    // folder already existed, was created, or could not be made.
                    file = new File(path);
                    // 通过mkdirs() 创建此抽象路径名指定的目录，包括所有必需但不存在的父目录
                    file.mkdirs();
                } else {
                    // Toasts are shown from here, so this should be called from the UI thread.
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.sdcard_not_enough_space),
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.sdcard_notexist_toast),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception is only logged, under the tag createAudioPath whichever path was asked
            // for, and null is returned.
            Log.i("createAudioPath", "sdcard is  null " + e.getMessage());
        }
        return file;
    }

    /**
     * 解析文件名
     */
    public static String getAudioFileNameByMessage(String audioSrc) {
        // Group 1 is the shortest run after "voice src=" up to " />" and may not hold a double
        // quote: "<voice src=a1.amr />" gives "a1.amr"; a quoted value or no tag leaves "".
        Pattern patternVoice = Pattern.compile("<voice src=([^\"]*?) />");
        Matcher localMatcherVoice = patternVoice.matcher(audioSrc);
        String file_name = "";

        if (localMatcherVoice.find()) {
            localMatcherVoice.group(0);
            file_name = localMatcherVoice.group(1);
        }
        return file_name;
    }

    public static SysMsg getSysMsgByMessage(String messageSrc) {
        // Only the first match is used: "<sysmsg type=2>hi</sysmsg>" yields type "2" and message
        // "hi"; null when there is no tag or a captured part holds a double quote.
        Pattern pattern = Pattern.compile("<sysmsg type=([^\"]*?)>([^\"]*?)</sysmsg>");
        Matcher matcher = pattern.matcher(messageSrc);
        String type = null;
        String message = null;
        SysMsg msg = null;
        if (matcher.find()) {
            matcher.group(0);
            type = matcher.group(1);
            message = matcher.group(2);
            msg = new SysMsg(type, message);
        }

        return msg;
    }

    /**
     * 是否为好友请求
     *
     * @param messageSrc
     * @return
     */
    public static boolean isAddFriend(String messageSrc) {
        // Same pattern as getActionMessage, so this is true exactly when that method returns a
        // non-null ActionMsg; "<user id=42><action>add</action></user>" matches.
        Pattern pattern = Pattern.compile("<user id=([^\"]*?)><action>([^\"]*?)</action></user>");
        Matcher matcher = pattern.matcher(messageSrc);
        return matcher.find();
    }

    /**
     * 获取好友请求对象
     *
     * @param messageSrc
     * @return
     */
    public static ActionMsg getActionMessage(String messageSrc) {
        Pattern pattern = Pattern.compile("<user id=([^\"]*?)><action>([^\"]*?)</action></user>");
        Matcher matcher = pattern.matcher(messageSrc);
        String userid = null;
        String action = null;
        ActionMsg msg = null;
        // Group 1 is the user id and group 2 the action text, from the first match only; null is
        // returned when nothing matches.
        if (matcher.find()) {
            userid = matcher.group(1);
            action = matcher.group(2);
            msg = new ActionMsg(userid, action);
        }

        return msg;
    }

    /**
     * volley加载图片
     *
     * @param imageUrl          图片地址
     * @param mImageView        图片显示view
     * @param imageKeysList     缓存集合索引
     * @param defaultImageResId 默认图片
     * @param errorImageResId   加载失败图片
     */
    public static void loadImageByVolley(String imageUrl, ImageView mImageView, ArrayList<String> imageKeysList,
                                         int defaultImageResId, int errorImageResId) {
        loadImageByVolley(imageUrl, mImageView, imageKeysList, defaultImageResId, errorImageResId, null);
    }

    /**
     * As above; onLoaded, if not null, runs once a picture that was not at hand when called has been
     * shown and kept in the cache (a picture too big for the cache never runs it).
     */
    public static void loadImageByVolley(final String imageUrl, ImageView mImageView, ArrayList<String> imageKeysList,
                                         int defaultImageResId, int errorImageResId, final Runnable onLoaded) {
        // The URL is recorded before loading so clearCacheImage can evict it later; repeated calls
        // add duplicates, which only cause repeated removals.
        imageKeysList.add(imageUrl);

        // A new loader is built on every call, but it shares the application's request queue and
        // image cache, so bitmaps cached by one call are reused by the next.
        final ImageLoader imageLoader = new ImageLoader(
                SmartBabyApplication.getInstance().getRequestQueue(),
                SmartBabyApplication.getInstance().getImageCache());

        // Volley's stock listener shows the default image, then the loaded bitmap or the error
        // image, on the view.
        final ImageLoader.ImageListener listener = ImageLoader.getImageListener(mImageView,
                defaultImageResId, errorImageResId);

        // Without onLoaded the stock listener is used directly; otherwise a wrapper forwards every
        // callback to it first.
        imageLoader.get(imageUrl, onLoaded == null ? listener : new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                listener.onResponse(response, isImmediate);
                // The cache check uses width and height 0, the size the two-argument get requests,
                // so it looks up the same entry this load stored.
                if (!isImmediate && imageLoader.isCached(imageUrl, 0, 0)) {
                    onLoaded.run();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only passed on; onLoaded never runs for them.
                listener.onErrorResponse(error);
            }
        });
    }

    /**
     * 清理图片缓存
     *
     * @param imageKeysList
     */
    public static void clearCacheImage(ArrayList<String> imageKeysList) {
        try {
            for (String imagekey : imageKeysList) {
                // Each key is "#W0#H0" followed by the URL, e.g. "#W0#H0a.png" for "a.png"; the
                // extra 12 in the capacity is only a sizing hint.
                StringBuilder cacheKey = new StringBuilder(imagekey.length() + 12).append("#W").append(0).append("#H")
                        .append(0).append(imagekey);

                // If the cache is not a BitmapLruCache the cast throws, and like any failure it
                // stops the loop, leaving later keys cached; the list itself is never emptied.
                BitmapLruCache cache = (BitmapLruCache) SmartBabyApplication.getInstance().getImageCache();
                cache.remove(cacheKey.toString());
            }
        } catch (Exception e) {
            Log.e("refreshNetContact", "refreshNetContact error");
        }
    }


    public static void loadAudioFormServer(final Context context, final String fileName, final MessageItem entity, final MessageAdapter.VoicePlayTimeTextChangedListener listener) {
        new HttpUtils();
        final String loadUrl = "http://203.0.113.10/fileserver/" + fileName;
        // The local copy keeps the server's file name inside the audio folder, so a file already
        // on disk is found again by the same name.
        final String localSave = ImUtils.getAudioFilePathInSDCard() + File.separator + fileName;
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the listener runs on that thread.
        final Handler h = new Handler();

        // Shut down once the task is queued, so its thread ends when the task does.
        ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File audioFile = new File(localSave);
                    // The canonical-path check rejects names such as "../x.amr" that resolve
                    // outside the audio folder; nothing is downloaded or reported then.
                    if (!isInsideFolder(new File(ImUtils.getAudioFilePathInSDCard()), audioFile)) {
                        return;
                    }
                    // Only a missing file is downloaded; after a download the entity's time length
                    // is reset to "" before the new length is measured.
                    if (!audioFile.exists()) {
                        FileDownload.downloadFile(context, loadUrl, localSave);
                        audioFile = new File(localSave);
                        entity.setTimeLength("");
                    }
                    final int timeLength = getAmrDuration(audioFile);
                    // A length of zero or less is not reported, so the listener keeps its earlier
                    // text.
                    if (timeLength > 0) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTimeTextChanged(String.valueOf(timeLength) + "s");
                            }
                        });
                    }
                } catch (Exception e) {
                    // Download or measuring failures are only printed, and the listener is not
                    // called.
                    e.printStackTrace();
                }
            }
        });
        // shutdown lets the queued task finish and then ends the thread; it does not wait for the
        // task.
        loader.shutdown();
    }

    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Adding the separator makes the folder itself and siblings such as "RecordAudio2"
            // fail; an IOException while resolving also gives false.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static int getAmrDuration(File file) throws IOException {
        long duration = -1;
        // The table has 16 entries and is indexed by a 4-bit field below, so every index stays in
        // range.
        int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        RandomAccessFile randomAccessFile = null;
        int frameCount;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            long length = file.length();//文件的长度
            // Reading starts at byte 6, so the first six bytes are skipped; each step then reads
            // one frame header byte.
            int pos = 6;//设置初始位置
            frameCount = 0;//初始帧数
            int packedPos = -1;
            byte[] datas = new byte[1];//初始数据值
            // Using <= lets the loop reach pos == length, where the read fails and the break sets
            // the extra term; if a step jumps past the length, duration stays -1.
            while (pos <= length) {
                randomAccessFile.seek(pos);
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    duration = length > 0 ? ((length - 6) / 650) : 0;
                    break;
                }
                // Bits 3 to 6 of the header byte give the index; the 0x0F mask keeps it between 0
                // and 15 even for a negative byte, and pos moves by the table entry plus the
                // header byte.
                packedPos = (datas[0] >> 3) & 0x0F;
                pos += packedSize[packedPos] + 1;
                frameCount++;
            }
        } catch (Throwable e) {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            throw e;
        }
        // Each frame counts as 20 ms: a 1606-byte file of 50 headers with index 7 (step 32) stops
        // at pos 1606, giving 1600/650 = 2, plus 1000, so 1002 ms.
        duration += frameCount * 20;//帧数*20
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
        // duration / 1000 is long division, so it truncates before Math.round: 1002 and 1999 ms
        // both give 1 second.
        return Math.round(duration / 1000);
    }
}
