/*
 * Recharge screen that shows the selected child's avatar, IMEI and name from the launching intent,
 * and pays for a one-year renewal through the payment SDK's PayTask. On open, check() asks the SDK
 * on a worker thread whether the device has a usable payment account. pay() asks the server for an
 * order string and then hands it to PayTask on a further thread. Both workers report back only by
 * posting messages to mHandler, which runs on the main thread and updates the button or shows the
 * outcome. The "phone" extra becomes userId, which the order request sends.
 */
package com.evnorex.smartbaby.pays;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.util.ArrayList;

/**
 * 手机充值充值或升级
 * 
 * 
 * 
 */
public class RechargePay extends FragmentActivity {

	/**
	 * Message codes that let mHandler tell a payment result from an account-check result.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Cache keys of images loaded for this screen, released in onPause.
	 */
	private ArrayList<String> imageKeysList = new ArrayList<String>();// 图片集合
	
	private Child currentChild = null;
	
	private Button btnConfirm=null;
	private String userId="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_pay);
		Intent i=this.getIntent();
		String qrcode= i.getStringExtra("qrcode");
		String babyname=i.getStringExtra("babyname");
		String phone=i.getStringExtra("phone");
		String headPath=i.getStringExtra("headPath");
			userId=phone;
		ImageView ivBabyHead = (ImageView) findViewById(R.id.imageView);
		// Without a local file path, the avatar is fetched over the network by phone number, with
		// the default head as both placeholder and error image.
		if(StringUtils.isEmpty(headPath)){
			ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_" + phone + ".png", ivBabyHead,
					imageKeysList, R.drawable.default_head, R.drawable.default_head);
			}
		else{
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			// The first pass reads only the image's size without allocating pixels, so the sample
			// size can be chosen before the real decode.
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(headPath, newOpts);
			newOpts.inJustDecodeBounds = false;
			// Scales down to roughly 600 pixels tall: an 1800-pixel-high image gives 1800/600 = 3,
			// so every third pixel is kept; a 400-pixel image gives 0, which is raised to 1 to
			// decode at full size.
			int h = (int) (newOpts.outHeight / 600f);
			if (h <= 0)
				h = 1;
			newOpts.inSampleSize = h;
			Bitmap bitmap = BitmapFactory.decodeFile(headPath, newOpts);
			if (bitmap != null) {
				bitmap = getRoundedCornerBitmap(bitmap);
				ivBabyHead.setImageBitmap(bitmap);
			}
		}
		TextView tvImeiNo = (TextView) this.findViewById(R.id.imeiNo);
		// Shows the first 15 characters of the scanned code, which requires the "qrcode" extra to
		// be present and at least 15 characters long.
		tvImeiNo.setText("IMEI号：" + qrcode.substring(0, 15));
		TextView tvBabyName = (TextView) this.findViewById(R.id.babyName);
		tvBabyName.setText("宝贝：" + babyname);
		NavigateView titleNav = (NavigateView) findViewById(R.id.add_recharge_title);
		titleNav.setRightVisibile(false);
		titleNav.setNavigateListener(new NavigateView.NavigateListener() {

			@Override
			public void onRightClick(View view) {

			}

			@Override
			public void onLeftClick(View view) {
				RechargePay.this.finish();
			}
		});
		btnConfirm=(Button)this.findViewById(R.id.btnConfirm);
		currentChild=SmartBabyApplication.getInstance().getCurrentChild();
		// Runs the account check as soon as the screen opens, so the confirm button's state
		// reflects the device before the user acts.
		check(null);
	}

	public void pay(View v) {
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {

				// The renewal length is fixed at one year.
				String url = String.format("action=makeorder&userid=%s&year=%s", userId, "1");
				CommandHttpRequest.sendIMPostRequest(url, new OnIMResponseListener() {

					@Override
					public void onSuceess(final String response) {
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								PayTask alipay = new PayTask(RechargePay.this);
								// The server's order response is passed unchanged to the SDK;
								// pay() blocks until the payment flow finishes, and its result
								// string is forwarded to mHandler for the main thread to read.
								String result = alipay.pay(response);

								Message msg = new Message();
								msg.what = SDK_PAY_FLAG;
								msg.obj = result;
								mHandler.sendMessage(msg);
							}
						};
						// 必须异步调用
						Thread payThread = new Thread(payRunnable);
						payThread.start();

					}

					@Override
					public void onError(String err) {

					}
				});

			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Frees the images cached under the recorded keys and starts an empty list, so the next
		// load records only new keys.
		ImUtils.clearCacheImage(imageKeysList);
		imageKeysList = new ArrayList<String>();
	}
	/**
	 * Created when the activity is constructed, so it is tied to the main thread's looper and can
	 * touch views even though its messages come from worker threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();

				// Only a success closes the screen; pending and failed results leave it open, so
				// the user can try again.
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					Toast.makeText(RechargePay.this, "支付成功", Toast.LENGTH_SHORT).show();
					RechargePay.this.finish();
				} else {
					// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(RechargePay.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(RechargePay.this, "支付失败", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				
				// msg.obj is the boxed Boolean from check(), so its string form is "true" or
				// "false"; only true enables the confirm button.
				if(msg.obj.toString().equalsIgnoreCase("true"))
				{
					btnConfirm.setEnabled(true);
				}
				else
				{
					Toast.makeText(RechargePay.this, "您的手机没有有效的支付账号，请下载支付宝病设置一个可以支付的账号。", Toast.LENGTH_SHORT).show();
				}

				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * 查询终端设备是否存在支付宝认证账户
	 * 
	 */
	public void check(View v) {
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(RechargePay.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}

	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		// Runs on the calling thread and shows the SDK version in a toast.
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

    /**
     * Draws an opaque circle whose radius is half the shorter side, then SRC_IN keeps the source
     * pixels only inside that circle. For a 300x200 bitmap the circle has radius 100 at (150,100),
     * so 50-pixel strips at the left and right become transparent.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		int color = 0xFF424242;
		Paint paint = new Paint();
		int radius = 0;
		if(bitmap.getWidth()>bitmap.getHeight()){
			radius = bitmap.getHeight()/2 ;
		}else{
			radius = bitmap.getWidth()/2 ;
		}
		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent, so everything outside the circle stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2,radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
	 
}
