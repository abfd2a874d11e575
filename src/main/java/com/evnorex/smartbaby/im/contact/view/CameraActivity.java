/*
 * Lets the user take a photo with the camera or pick one from the gallery, then shows it decoded
 * at reduced size and returns its file path to the caller in the "filepath" extra. onCreate
 * launches the camera or the picker according to the "startCamera" extra, and onActivityResult
 * turns the result into uploadPath, the path that the preview, zoom and confirm steps all read.
 * Unless "fromChating" is true, the preview is followed by a system crop request whose 150x150
 * bitmap is saved to the temp photo file and returned at once. Otherwise, confirming writes the
 * zoomed bitmap to a file and returns that path.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.util.ImageUtils;
import com.evnorex.smartbaby.util.FilesUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照和相册结果页面
 */
public class CameraActivity extends Activity {

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the crop
     * code is declared further down the class.
     */
    private static final int CARMERA_REQUEST_CODE = 1000;
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1001;
    /**
     * Values stored in flag when the camera or picker is launched; prepareSendServer reads flag to
     * choose which file the scaled bitmap is written to.
     */
    private static final int CHOOSEPHOTO_FLAG = 0x01;
    private static final int CAMERA_FLAG = 0x02;
    /**
     * Relative to the external storage root kept in sdcardPath, so the temp photo is always
     * sdcardPath + this folder + tempPhotoName.
     */
    private static final String SD_CARD_TEMP_PHOTO_PATH = "/smt/files/images/";
    // 压缩处理后的图片
    private WeakReference<Bitmap> weakResizeBmp;
    private TextView cameraProgressText;
    private ImageView cameraImg;
    /**
     * Only a placeholder: onCreate replaces it with a restored or newly built name before either
     * launcher uses it.
     */
    private String tempPhotoName = "123.jpg"; // 拍照或选择的临时照片的图片名
    private String sdcardPath;
    private ZoomControls camera_zoomControls;
    private NavigateView navigateView;
    // 图片来源：CHOOSEPHOTO_FLAG为相册选择，CAMERA_FLAG为拍照
    private int flag;
    // 传递过来需要压缩的图片路径
    private String uploadPath;

    /**
     * Read from the "fromChating" extra; when true the crop step is skipped and the user confirms
     * the scaled picture instead.
     */
    boolean isFromChating = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        // 初始化
        cameraImg = (ImageView) findViewById(R.id.camera_img);
        cameraProgressText = (TextView) findViewById(R.id.camera_progress_text);
        sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // 标题栏
        navigateView = (NavigateView) findViewById(R.id.camera_title_id);
        navigateView.setLeftText("返回");
        navigateView.setRightVisibile(true);
        navigateView.setRightText("确定");
        navigateView.setTitle("拍照");
        navigateView.setNavigateListener(new NavigateView.NavigateListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view) {
                prepareSendServer();
            }
        });
        // Confirm stays disabled until onActivityResult has decoded a picture and shown it.
        navigateView.setRightEnable(false);
        // 取消按钮
        Button cameraCancel = (Button) findViewById(R.id.camera_cancel);
        cameraCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 删除图片
                File f = new File(sdcardPath + SD_CARD_TEMP_PHOTO_PATH
                        + tempPhotoName);
                // Only the temp photo in external storage is removed; a thumbnail copied into the
                // cache folder is left in place.
                if (f.exists())
                    f.delete();
                finish();
            }
        });
        // 设置
        camera_zoomControls = (ZoomControls) findViewById(R.id.camera_zoomControls);
        camera_zoomControls.setOnZoomInClickListener(inListener);
        camera_zoomControls.setOnZoomOutClickListener(outListener);
        // scaleIndex starts at 0, the full-size entry of the scale table, so zooming in is not
        // possible at first.
        camera_zoomControls.setIsZoomInEnabled(false);

        // After recreation the name must match the file given to the camera as EXTRA_OUTPUT, or
        // the captured photo could not be found in onActivityResult.
        if (savedInstanceState != null) {
            // 从销毁时保存的值中获取照片名
            tempPhotoName = savedInstanceState.getString("photoname");
        } else {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // A 14-digit timestamp followed by the friend id and ".jpg", so each new session gets
            // a fresh file name.
            tempPhotoName = sDateFormat.format(new Date()) + SmartBabyApplication.getInstance().getMeFE().getFriendid() + ".jpg";
        }

        Intent intent = getIntent();
        isFromChating = intent != null ? intent.getBooleanExtra("fromChating", false) : false;
        navigateView.setTitle("");

        // 判断点击的是打开摄像机还是本地手机相册
        boolean isStartCamera = true;
        if (intent != null)
            isStartCamera = intent.getBooleanExtra("startCamera", true);
        if (savedInstanceState == null) {// 当在拍照的时候按一下Home，然后再回来默认是不会执行以下操作的
            if (isStartCamera)
                this.startCameraActivity();
            else
                this.startChoosePhotoActivity();
        }
    }

    /**
     * 确认发送给服务器
     */
    private void prepareSendServer() {
        // 如果未选择图片或未拍照
        if (StringUtils.isEmpty(uploadPath))
            finish();
        else {
            // For a camera photo the captured file itself is overwritten; for a gallery photo the
            // original is kept, and the scaled copy goes to the temp photo file, which then
            // becomes uploadPath.
            File file = new File(uploadPath);
            try {
                // Stays null when external storage is not mounted for a gallery photo, and then
                // nothing is written and the original path is returned.
                FileOutputStream fos = null;
                // 如果是拍照
                if (flag == CAMERA_FLAG)
                    fos = new FileOutputStream(file);
                else if (flag == CHOOSEPHOTO_FLAG) {
                    if (this.isHasSdcard()) {
                        // 保存照片
                        File f = FilesUtils.createFileInSDCard(SD_CARD_TEMP_PHOTO_PATH,
                                tempPhotoName);
                        fos = new FileOutputStream(f);
                        // 需要压缩的图片的路径
                        uploadPath = f.getAbsolutePath();
                    }
                }
                // 照片压缩处理过后保存到文件中
                if (fos != null && weakResizeBmp != null && weakResizeBmp.get() != null && !weakResizeBmp.get().isRecycled()) {
                    weakResizeBmp.get().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {

            }
            // Reached after a failed write as well, since the IOException above is ignored and the
            // current path is still returned.
            Intent intent = new Intent();
            intent.putExtra("filepath", uploadPath);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Pairs with the restore in onCreate so the temp photo name survives the activity being
        // destroyed while the camera is open.
        icicle.putString("photoname", tempPhotoName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    // 从本地相册选取图片作为头像
    public void startChoosePhotoActivity() {
        flag = CHOOSEPHOTO_FLAG;
        Intent intent;
        // Below API 19 the generic content picker is used; from API 19 the document picker is
        // used, whose URIs onActivityResult resolves through DocumentsContract.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

        }

        this.startActivityForResult(intent, CHOOSE_PHOTO_REQUEST_CODE);
    }

    // 拍照获取图片
    public void startCameraActivity() {
        // Set before launching so prepareSendServer later knows the picture came from the camera.
        flag = CAMERA_FLAG;
        // 通过拍照获取的话，则直接将拍照后的照片保存本地SD卡中
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断存储卡是否可用，存储照片文件
        if (this.isHasSdcard()) {
            // 获取photo文件夹下的一个文件，名字为：当前时间 + 用户好友id + .jpg
            File f = FilesUtils.createFileInSDCard(SD_CARD_TEMP_PHOTO_PATH, tempPhotoName);
            // With storage mounted the camera writes the full photo into the temp file; without it
            // no EXTRA_OUTPUT is given and onActivityResult reads the picture from the returned
            // intent.
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        }
        this.startActivityForResult(intent, CARMERA_REQUEST_CODE);
    }

    @TargetApi(19)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed step, the crop included, closes the page without setting a
        // result here.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        switch (requestCode) {
            case CARMERA_REQUEST_CODE:
                String cropImagePath;
                Uri originalUri;
                // sd卡是否存在
                if (isHasSdcard()) {
                    // 存储卡存在
                    // 设置需要压缩的图片
                    cropImagePath = sdcardPath + SD_CARD_TEMP_PHOTO_PATH + tempPhotoName;
                    uploadPath = cropImagePath;

                    originalUri = Uri.fromFile(new File(uploadPath));
                } else {
                    // 存储卡不存在
                    if (data != null) {
                        Bundle extra = data.getExtras();
                        // Without EXTRA_OUTPUT the camera may give only a thumbnail, in the "data"
                        // extra; it is kept in the app's cache folder.
                        if (data.getData() != null) {
                            this.uploadImage(data);
                        } else if (extra != null && extra.get("data") instanceof Bitmap) {
                            File f = new File(getCacheDir(), tempPhotoName);
                            try {
                                FileOutputStream out = new FileOutputStream(f);
                                ((Bitmap) extra.get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                                uploadPath = f.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        originalUri = data.getData();
                    }

                }
                break;
            case CHOOSE_PHOTO_REQUEST_CODE:
                if (Build.VERSION.SDK_INT >= 19) {
                    //    Get Image Uri.
                    Uri mUri = data.getData();
                    // Only the media provider's ids ("image:7") are media-store ids. A picture from
                    // another provider, such as downloads, is copied into the temp photo file.
                    if (!"com.android.providers.media.documents".equals(mUri.getAuthority())) {
                        try {
                            // Copied in 1 KB chunks into the temp photo file, which then stands in
                            // as uploadPath for decoding and cropping.
                            InputStream in = getContentResolver().openInputStream(mUri);
                            File f = FilesUtils.createFileInSDCard(SD_CARD_TEMP_PHOTO_PATH, tempPhotoName);
                            FileOutputStream out = new FileOutputStream(f);
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                            out.close();
                            in.close();
                            uploadPath = f.getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Leaves the switch, skipping the media-store lookup; the decode step
                        // after the switch still runs on the copied file.
                        break;
                    }
                    // The id is split at the colon and its second part is matched against _ID in
                    // the external images table; "image:7" gives "7".
                    String wholeID = DocumentsContract.getDocumentId(mUri);

                    //    Split at colon, use second item in the array.
                    String id = wholeID.split(":")[1];

                    String[] column = {MediaStore.Images.Media.DATA};

                    //    where id is equal to
                    String sel = MediaStore.Images.Media._ID + "=?";

                    Cursor cursor = getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);

                    int columnIndex = cursor.getColumnIndex(column[0]);

                    // If the query returns no row, uploadPath keeps whatever value it had before.
                    if (cursor.moveToFirst()) {
                        uploadPath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                } else {
                    if (Build.VERSION.SDK_INT < 19) {
                        Uri mUri = data.getData();
                        // 从相册选取图片后，需要通过查询获得图片的真实路径
                        ContentResolver resolver = getContentResolver();
                        // The DATA column of the first row holds the file path that decoding
                        // needs.
                        Cursor cursor = resolver.query(mUri, null, null, null, null);
                        cursor.moveToFirst();
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        cursor.close();

                        uploadPath = path;
                    }
                }
                break;
            case CROP_PHOTO_REQUEST_CODE:
                // The image is in the "data" extra because startCatImage asks for return-data.
                Bitmap cropBmp = data.getParcelableExtra("data");
                //回到主界面后 最终展示的头像
                cameraImg.setImageBitmap(cropBmp);
                FileOutputStream fos = null;
                try {
                    // 保存照片
                    File f = FilesUtils.createFileInSDCard(SD_CARD_TEMP_PHOTO_PATH, tempPhotoName);
                    fos = new FileOutputStream(f);
                    // Written at full quality over the temp photo file, replacing any copy saved
                    // there earlier.
                    cropBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    uploadPath = f.getAbsolutePath();

                    // 返回，结束
                    Intent intent = new Intent();
                    intent.putExtra("filepath", uploadPath);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
        }
        // Crop results have already been returned, so only camera and gallery results are decoded
        // and previewed here.
        if (requestCode != CROP_PHOTO_REQUEST_CODE) {
            Bitmap bmp = this.getBitMap(uploadPath);
            // A picture whose path is unknown or that cannot be decoded closes the page, as a
            // cancelled step does.
            if (bmp == null) {
                finish();
                return;
            }
            int bmpHeight = bmp.getHeight();
            int bmpWidth = bmp.getWidth();
            Matrix matrix = new Matrix();
            // Applies the current zoom entry; on a first result scaleIndex is 0, so the factor is
            // 1.
            matrix.postScale(scale[scaleIndex], scale[scaleIndex]);
            // The previous scaled bitmap is recycled before it is replaced, which frees its pixels
            // instead of waiting for collection.
            if (weakResizeBmp != null && weakResizeBmp.get() != null && !weakResizeBmp.get().isRecycled())
                weakResizeBmp.get().recycle();
            weakResizeBmp = null;
            weakResizeBmp = new WeakReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0,
                    bmpWidth, bmpHeight, matrix, true));
            cameraImg.setImageBitmap(weakResizeBmp.get());
            navigateView.setRightEnable(true);
            // 不是来自聊天时，裁剪头像
            if (!isFromChating)
                startCatImage(Uri.fromFile(new File(uploadPath)));
        }
    }

    private static final int CROP_PHOTO_REQUEST_CODE = 200; // 为了回调选取的照片

    /**
     * 利用系统自带的裁剪功能, 裁剪头像
     * @param mUri 原图的URI
     */
    public void startCatImage(Uri mUri) {
        // A null URI launches nothing, and the page stays on the preview.
        if (mUri != null) {
            Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");
            intent.setDataAndType(mUri, "image/*");
            intent.putExtra("crop", "true");
            // Asks for a square crop area and a 150x150 output returned as a bitmap in the result
            // intent rather than saved to a file.
            intent.putExtra("aspectX", 1); // 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 150); // 输出图片大小
            intent.putExtra("outputY", 150);
            intent.putExtra("return-data", true); // bitmap形式
            startActivityForResult(intent, CROP_PHOTO_REQUEST_CODE);
        }
    }

    /**
     * Used only on the camera path without mounted storage, when the camera returned a content
     * URI; the first row's DATA column becomes uploadPath.
     */
    private void uploadImage(Intent data) {
        Uri uri = data.getData();
        // 因为本地图片和SD卡上的图片都是content://格式的URI，所以我们
        // 需要先把真实路径取出来，之后把这个路径用来在内存和SD卡上区分两张图片，最后根据这个路径就可以
        // 去解析这张图片了
        ContentResolver cr = this.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        // 设置路径
        uploadPath = path;
    }

    // 判断系统sd卡是否存在
    private boolean isHasSdcard() {
        // 判断sdcard系统中是否存在----并且是客可以用的
        String status = Environment.getExternalStorageState();
        // A read-only mount does not equal MEDIA_MOUNTED, so it counts as no storage here.
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    private int scaleIndex = 0;
    /**
     * Zoom factors from full size down to a tenth; zooming in moves toward index 0, zooming out
     * toward index 5.
     */
    private float[] scale = {1f, 0.75f, 0.6f, 0.5f, 0.2f, 0.1f};

    // 图片变大
    private View.OnClickListener inListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each button is disabled when its end of the table is reached, which keeps scaleIndex
            // within 0 to 5; going in from 1 to 0 disables zoom in.
            scaleIndex--;
            if (scaleIndex == 0)
                camera_zoomControls.setIsZoomInEnabled(false);
            else
                camera_zoomControls.setIsZoomOutEnabled(true);

            scaleBitmap();
        }
    };

    // 图片变小
    private View.OnClickListener outListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            scaleIndex++;
            // Going out from 4 to 5 reaches the last entry, 0.1, and disables zoom out; any other
            // step out enables zoom in again.
            if (scaleIndex == scale.length - 1)
                camera_zoomControls.setIsZoomOutEnabled(false);
            else
                camera_zoomControls.setIsZoomInEnabled(true);
            scaleBitmap();
        }
    };

    /**
     * Decodes the file again on each click, so every factor applies to the decoded picture rather
     * than to the previous scaled result; at 0.75 a 1080x1440 decode becomes 810x1080 and the text
     * reads "75%:810x1080".
     */
    private void scaleBitmap() {
        Bitmap bmp = this.getBitMap(uploadPath);
        if (bmp != null) {
            int bmpHeight = bmp.getHeight();
            int bmpWidth = bmp.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(scale[scaleIndex], scale[scaleIndex]);
            if (weakResizeBmp != null && weakResizeBmp.get() != null && !weakResizeBmp.get().isRecycled())
                weakResizeBmp.get().recycle();
            weakResizeBmp = null;
            weakResizeBmp = new WeakReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0,
                    bmpWidth, bmpHeight, matrix, true));
            cameraImg.setImageBitmap(weakResizeBmp.get());
            // 设置图片大小
            cameraProgressText.setText((int) (scale[scaleIndex] * 100) + "%:"
                    + weakResizeBmp.get().getWidth() + "x" + weakResizeBmp.get().getHeight());
        }
    }

    public Bitmap getBitMap(String pathName) {
        Bitmap scaledBitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // This first pass only fills outWidth and outHeight without allocating pixels, so the real
        // width is known before the full decode.
        opt.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = new FileInputStream(pathName);
            BitmapFactory.decodeStream(is, null, opt);
            // Integer division by the screen width in pixels; a 4000-pixel-wide photo on a
            // 1080-pixel screen gives 3, and a photo narrower than the screen gives 0.
            int inSampleSize = opt.outWidth / SmartBabyApplication.getInstance().getWidthPix();
            scaledBitmap = ImageUtils.readBitMap(pathName, inSampleSize);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return scaledBitmap;
    }
}
