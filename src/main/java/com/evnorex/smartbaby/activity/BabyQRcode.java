/*
 * Reads the current child from the application, encodes its QR content with ZXing into a square
 * black-and-white bitmap, and writes the IMEI, IMSI and serial beneath it. The bitmap side is
 * QR_SIZE_DP converted to pixels, so it is drawn at the screen's density.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.presenter.customview.Util;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.view.customview.NavigateView;

/**
 * 当前宝贝手表的二维码：把二维码内容（IMEI+IMSI）画成二维码图片，下面写出IMEI、IMSI和SN号。
 */
public class BabyQRcode extends Activity {

	private static final String TAG = BabyQRcode.class.getName();

	// 二维码图片的边长（dp），与布局中的图片一样大
	private static final int QR_SIZE_DP = 220;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_detail_qrcode);

		NavigateView navigateView = (NavigateView) findViewById(R.id.baby_QRcode_title);
		navigateView.setRightVisibile(false);
		navigateView.setNavigateListener(new NavigateView.NavigateListener() {
			@Override
			public void onRightClick(View v) {
			}

			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});

		// The child must already be selected; nothing is loaded here.
		Child child = SmartBabyApplication.getInstance().getCurrentChild();
		// qrCode needs at least 30 characters: the rows below take characters 0–14 as the IMEI and
		// 15–29 as the IMSI.
		String qrCode = child.getQRCode();

		ImageView iv_baby_QRcode = (ImageView) findViewById(R.id.iv_baby_QRcode);
		try {
			iv_baby_QRcode.setImageBitmap(createQRCode(qrCode, Util.dpToPx(getResources(), QR_SIZE_DP)));
		} catch (WriterException e) {
			// On an encoding error the image stays empty while the text rows are still set.
			Log.e(TAG, "QR code encode error", e);
		}

		((TextView) findViewById(R.id.baby_IMEI)).setText("IMEI号：" + qrCode.substring(0, 15));
		((TextView) findViewById(R.id.baby_IMSI)).setText("IMSI号：" + qrCode.substring(15, 30));
		((TextView) findViewById(R.id.baby_SN)).setText("SN号：" + child.getSerial());
	}

	// 把文字编成 size x size 像素的黑白二维码
	private Bitmap createQRCode(String text, int size) throws WriterException {
		// Width and height both equal size, so the matrix maps one cell to one pixel.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Row-major: pixel (x, y) lands at y * size + x, the layout setPixels reads with
				// stride size.
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// One copy of the whole array into the bitmap.
		bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
		return bitmap;
	}
}
