/*
 * Checks a remote XML manifest for newer builds of the app and downloads them. update fetches the
 * manifest, turns each file element into a FileInfo, and keeps the entries marked exe whose ver
 * exceeds the installed versionCode. On Honeycomb and later it asks the user and hands the URL to
 * DownloadManager. On older systems it shows a progress dialog and streams the file on a worker
 * thread, which posts progress to progressHandler. At 100 percent the handler starts the package
 * installer for downloadFile unless the user cancelled.
 */
package com.evnorex.smartbaby.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.push.LogUtil;
import com.evnorex.smartbaby.util.DOMUtils;
import com.evnorex.smartbaby.util.FilesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VersionModel{

	/**
	 * Relative directory passed to FilesUtils.createFileInSDCard for entries whose dest does not
	 * start with a dot.
	 */
	private static final String DOWNLOAD_SAVE_DIR = "/smt/files/download/";
	private Context mContext;
	private ProgressBar progressBar;
	private TextView progressText;
	private AlertDialog dialog;
	/**
	 * Set by downloadAndInstall on the worker thread and read by apkInstall on the handler thread
	 * once progress reaches 100; null means nothing was downloaded.
	 */
	private File downloadFile;
	/**
	 * Sent as msg.what and kept negative so it cannot collide with progress values, which run from
	 * 10 to 100.
	 */
	private static final int DOWNLOAD_FAILURE_CODE = -1;
	
	/**
	 * Built without a Looper argument, so it binds to the thread that constructs VersionModel; the
	 * worker thread only posts what values, and all dialog and view updates run here.
	 */
	private Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DOWNLOAD_FAILURE_CODE) {
				dialog.dismiss();
				Toast.makeText(mContext, "版本升级失败！", Toast.LENGTH_SHORT).show();
			} else {
				int progress = msg.what;
				progressBar.setProgress(progress);
				progressText.setText(progress+"%");
				// Only the exact value 100 ends the download UI, which is why downloadAndInstall
				// sends 100 after its loop whenever its steps fell short.
				if (progress == 100) {
					dialog.dismiss();
					// The flag only gates the install step; the download loop never reads it, so a
					// cancelled download still runs to the end.
					if(!cancelled){
						apkInstall();
					}
				}
			}
		}
	};
	
	/**
	 * The stored context is later used for dialogs, toasts and the installer, and apkInstall casts
	 * it to Activity, so callers pass an Activity.
	 */
	public void update(Context context) {
		mContext = context;
		CommandHttpRequest.sendRequestWithUrl("http://203.0.113.10/update.xml", new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {
				try {
					List<FileInfo> fileInfoLists = new ArrayList<>();
					Document document = DOMUtils.getDocument(response);
					List<Element> elementLists = DOMUtils.getElementsByTagName(document.getDocumentElement(), "file");
					for (Element e : elementLists) {
						FileInfo fileInfo = new FileInfo();
						fileInfo.setName(e.getAttribute("name"));
						fileInfo.setUpdateUrl(e.getAttribute("url"));
						fileInfo.setVer(e.getAttribute("ver"));
						fileInfo.setDest(e.getAttribute("dest"));
						// Boolean.parseBoolean yields true only for "true" in any letter case, so
						// a missing or different exe value skips the entry.
						String isExecute = e.getAttribute("exe");
						fileInfo.setExecute(Boolean.parseBoolean(isExecute));
						fileInfo.setContext(e.getTextContent());
						fileInfoLists.add(fileInfo);
					}
					for(final FileInfo fileInfo : fileInfoLists){
						if(fileInfo.isExecute()){
							PackageInfo pf = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
							int versioncode = pf.versionCode;
							// An entry proceeds only when its ver is strictly greater: installed
							// 12 with ver 12 is skipped, while ver 13 proceeds. A ver that is not
							// an integer throws NumberFormatException, which the outer catch turns
							// into the failure toast, and the remaining entries are not processed.
							if(versioncode >= Integer.parseInt(fileInfo.getVer())){
								continue;
							}
							if (SmartBabyApplication.getAndroidSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
								beginDownload(mContext,fileInfo);
							} else {
								// Must run before the thread starts, because it assigns dialog,
								// progressBar and progressText, which handleMessage uses.
								showProgressDialog();
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											downloadAndInstall(fileInfo);
										} catch (IOException e) {
											LogUtil.crash(mContext, Log.getStackTraceString(e));
											// Any IOException, including the destination checks,
											// reaches the handler as the failure code, which
											// closes the dialog and shows the toast.
											progressHandler.sendEmptyMessage(DOWNLOAD_FAILURE_CODE);
										}
									}
								}).start();
							}
						}
					}	
				} catch (Exception e) {
					LogUtil.crash(mContext, Log.getStackTraceString(e));
					Toast.makeText(mContext, "版本升级失败！", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onError(String err) {
				Toast.makeText(mContext, "版本升级失败，请检查网络！", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Once set it stays true for this instance; no method in this class clears it.
	 */
	private boolean cancelled;
	@SuppressLint("InflateParams")
	private void showProgressDialog() {
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.download_notify, null);
		progressBar = (ProgressBar) v
				.findViewById(R.id.download_notify_progress);
		progressText = (TextView) v.findViewById(R.id.download_notify_precent);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		// A back-press cancel and the negative button both route to cancelApkDownload.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelApkDownload();
			}
		});
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelApkDownload();
			}
		};
		dialog = builder
				.setNegativeButton("取消下载", listener)
				.setView(v)
				.setTitle("版本升级中..").create();
		dialog.show();
	}
	
	private void cancelApkDownload() {
		cancelled = true;
	}
	
	/**
	 * Resolves the target file, then streams the URL into it with a 1 KB buffer while posting
	 * stepped progress to progressHandler. It returns false only when the URL is null.
	 */
	private boolean downloadAndInstall(FileInfo fileInfo) throws IOException {
		String httpUrl = fileInfo.getUpdateUrl();
		String name = fileInfo.getName();
		String dest = fileInfo.getDest();
		if (httpUrl == null) {
			return false;
		}
		// a dest starting with "." is relative to the app's private files dir
		if (dest.startsWith(".")) {
			File filesDir = mContext.getFilesDir();
			// substring(1) drops the leading dot, so dest "./apk" with name "a.apk" gives
			// filesDir/apk/a.apk.
			File folder = new File(filesDir,dest.substring(1));
			File target = new File(folder, name);
			// Checked before mkdirs, so a dest or name containing .. that escapes filesDir is
			// rejected before any folder is created.
			if (!isInsideDir(filesDir, target)) {
				throw new IOException("Invalid download destination: " + dest + " " + name);
			}
			if (!folder.exists()) {
				folder.mkdirs();
			}
			downloadFile = target;
		} else {
			// Outside the private dir only a bare file name is accepted, so the file lands
			// directly in the download directory.
			if (!isPlainFileName(name)) {
				throw new IOException("Invalid download file name: " + name);
			}
			downloadFile = FilesUtils.createFileInSDCard(
					DOWNLOAD_SAVE_DIR, name);
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(httpUrl);
			conn = (HttpURLConnection) url.openConnection();
			// With a length of -1 the percentage goes negative, so the loop sends only the first
			// step of 10, and the 100 is sent after the loop.
			int totalSize = conn.getContentLength();
			is = conn.getInputStream();
			fos = new FileOutputStream(downloadFile);
			byte[] buf = new byte[1024];
			int len = -1;
			int downloadCount = 0;
			int progress = 0;
			while ((len = is.read(buf)) != -1) {
				if (downloadFile != null) {
					// The 100L makes the product a long, so files larger than about 21 MB do not
					// overflow int when multiplied by 100.
					progress += len;
					// progress is reported in steps of 10 percent
					if (downloadCount == 0 || (int) (progress * 100L / totalSize) - 10 >= downloadCount) {
						// Example with totalSize 10240 and 1024-byte reads: the first read sends
						// 10 because downloadCount is 0, and the second reaches 20 percent, where
						// 20 - 10 >= 10 sends 20. A single read that jumps 30 percent still
						// advances only one step, and later reads catch up.
						downloadCount += 10;
						progressHandler.sendEmptyMessage(downloadCount);
					}
				}
				fos.write(buf, 0, len);
			}
			// the end of the file is 100 percent, also when the size is unknown or the steps fell short
			if (downloadCount < 100) {
				progressHandler.sendEmptyMessage(100);
			}
		} finally {
			conn.disconnect();
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
		}
		return true;
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symlinks. The appended separator stops a
	 * sibling such as files2 from matching a base named files, and it also makes the base itself
	 * count as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}
	
	/**
	 * new File(name).getName() drops any parent part, so "sub/a.apk" or "../a.apk" fails the
	 * equality. "." and ".." are checked separately because getName returns them unchanged.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.equals(new File(name).getName());
	}
	
	
	/**
	 * Asks the user first. On accept the file goes to the public Downloads directory under
	 * fileInfo.getName(), and the system notification stays after completion. On this path the
	 * class never starts the install itself.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void beginDownload(final Context context,final FileInfo fileInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Dialog noticeDialog;
		builder.setTitle("版本升级");
		builder.setMessage("发现新版本");
		builder.setPositiveButton("下载",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (!isPlainFileName(fileInfo.getName())) {
					Toast.makeText(context, "版本升级失败！", Toast.LENGTH_SHORT).show();
					return;
				}
				DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri uri = Uri.parse(fileInfo.getUpdateUrl());
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);

				request.setTitle(context.getResources().getString(R.string.app_name));
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileInfo.getName());

				request.setDescription("新版本下载中,请稍等..");
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setMimeType("application/vnd.android.package-archive");

				request.allowScanningByMediaScanner();
				request.setVisibleInDownloadsUi(true);
				downloadManager.enqueue(request);
			}
		});
		// Not cancellable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setNegativeButton("下次更新",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * Opens the system installer for the downloaded file through a file URI. If mContext is not an
	 * Activity, the cast throws ClassCastException.
	 */
	private boolean apkInstall() {
		if (downloadFile == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(downloadFile),
				"application/vnd.android.package-archive");
		Activity ca = (Activity) mContext;
		ca.startActivityForResult(intent, 1000);
		return true;
	}
}
