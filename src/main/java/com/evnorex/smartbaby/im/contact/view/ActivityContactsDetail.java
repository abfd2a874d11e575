/*
 * Shows the details of the friend the application holds as its current click target, and lets the
 * user dial that friend, text them or send them a friend request. onCreate sets up the navigation
 * bar, then initUI binds the views, initData fills them from that friend, and initEvent attaches
 * the listeners. The add button posts an IM request and closes the screen when the request
 * succeeds. A camera result that carries a file path is decoded at reduced size and shown as the
 * head icon.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.FoundFriend;
import com.evnorex.smartbaby.im.contact.util.ImageUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ActivityContactsDetail extends Activity {

    private NavigateView navigateView;

    private TextView tv_contact_detail_title;
    private TextView tv_contact_detail_nickname;
    private TextView tv_contacts_detail_telephone_content;
    private TextView tv_contacts_detail_mobile_content;
    private TextView tv_contacts_detail_email_content;
    private TextView tv_contacts_detail_company_content;
    private TextView tv_contacts_detail_depart_content;
    private ImageView iv_contact_phone;
    private ImageView rl_contacts_detail_head_icon;
    private ImageView iv_contact_email;
    private Button btn_add_friend;
    /**
     * Friend read from the application in initData; the add request reads its user ID, so it must
     * be set before any click.
     */
    private FoundFriend currentClickFF;
    /**
     * Dialog for the latest add request; both callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code matched in onActivityResult; results with any other code are ignored.
     */
    public static final int CAMERA_REQUEST_CODE = 20000;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_detail_activity);
        navigateView = (NavigateView) findViewById(R.id.contacts_detail_title_id);
        navigateView.setRightVisibile(true);
        // The later call decides, so the right button is left hidden.
        navigateView.setRightVisibile(false);
        navigateView.setNavigateListener(new NavigateView.NavigateListener() {

            @Override
            public void onRightClick(View view) {
            }

            @Override
            public void onLeftClick(View view) {
                // Back closes only this screen.
                finish();
            }
        });

        // initData and initEvent use the fields bound here, so initUI has to run first.
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        tv_contact_detail_title = (TextView) findViewById(R.id.tv_contact_detail_title);
        tv_contact_detail_nickname = (TextView) findViewById(R.id.tv_contact_detail_nickname);
        tv_contacts_detail_telephone_content = (TextView) findViewById(R.id.tv_contacts_detail_telephone_content);
        tv_contacts_detail_mobile_content = (TextView) findViewById(R.id.tv_contacts_detail_mobile_content);
        tv_contacts_detail_email_content = (TextView) findViewById(R.id.tv_contacts_detail_email_content);
        tv_contacts_detail_company_content = (TextView) findViewById(R.id.tv_contacts_detail_company_content);
        tv_contacts_detail_depart_content = (TextView) findViewById(R.id.tv_contacts_detail_depart_content);
        iv_contact_phone = (ImageView) findViewById(R.id.iv_contact_phone);
        rl_contacts_detail_head_icon = (ImageView) findViewById(R.id.rl_contacts_detail_head_icon);
        iv_contact_email = (ImageView) findViewById(R.id.iv_contact_email);
        btn_add_friend = (Button) findViewById(R.id.btn_add_friend);

    }

    private void initData() {
        // Relies on the application already holding a clicked friend; a null value would throw on
        // the next line.
        currentClickFF = SmartBabyApplication.getInstance().getCurrentClickFF();

        tv_contact_detail_nickname.setText(currentClickFF.getNickName());
        // The title line shows the friend's sex value and the mobile line shows the user ID, so
        // the mobile dial and SMS actions below use that ID as the number.
        tv_contact_detail_title.setText(currentClickFF.getSex());
        tv_contacts_detail_mobile_content.setText(currentClickFF.getUserID());

    }

    private void initEvent() {
        tv_contacts_detail_telephone_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // initData never writes this field; an empty value skips the dialer entirely.
                String telNo = tv_contacts_detail_telephone_content.getText().toString();
                if (!StringUtils.isEmpty(telNo)) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNo));
                    startActivity(intent);

                }

            }
        });

        tv_contacts_detail_mobile_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String telNo = tv_contacts_detail_mobile_content.getText().toString();
                if (!StringUtils.isEmpty(telNo)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNo));
                    startActivity(intent);

                }

            }
        });

        iv_contact_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String telNo = tv_contacts_detail_mobile_content.getText().toString();
                if (!StringUtils.isEmpty(telNo)) {
                    // The phone icon sends an SMS rather than dialing, with the mobile line (the
                    // user ID) as recipient.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telNo));
                    startActivity(intent);
                }

            }
        });

        btn_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sender is the own entry's friend ID and the target is the clicked friend's
                // user ID, giving a body such as action=addfriend&userid=A&friendid=B.
                String body = "action=addfriend&userid=" + SmartBabyApplication.getInstance().getMeFE().getFriendid() +
                        "&friendid=" + currentClickFF.getUserID();
                addFriend(body);
            }
        });

        tv_contacts_detail_email_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });

        iv_contact_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });

    }

    private void addFriend(String body) {

        // Indeterminate spinner that the user may cancel; both callbacks dismiss it before
        // reporting.
        progressDialog = ProgressDialog.show(this, "", "发送添加请求......", true, true);
        CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {

            @Override
            public void onSuceess(String info) {
                progressDialog.dismiss();
                Toast.makeText(ActivityContactsDetail.this, R.string.sended_add_friend, Toast.LENGTH_SHORT).show();
                // Only success closes the screen; on error the user stays here and can tap again.
                finish();
            }

            @Override
            public void onError(String err) {
                progressDialog.dismiss();
                Toast.makeText(ActivityContactsDetail.this, R.string.fail_add_friend, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped before the request code is checked.
        if (resultCode == RESULT_OK) {
            String filepath = "";
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    // A missing intent leaves filepath empty, and the empty check below then skips
                    // decoding.
                    if (data != null)
                        filepath = data.getStringExtra("filepath");
                    if (!StringUtils.isEmpty(filepath)) {
                        // The path itself appears in a long toast before the image is set.
                        Toast.makeText(this, filepath, Toast.LENGTH_LONG).show();
                        Bitmap bitmap = getBitMap(filepath);
                        rl_contacts_detail_head_icon.setImageDrawable(new BitmapDrawable(bitmap));
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the picture at picpath, scaled down relative to the screen width, and returns null
     * if the file cannot be opened.
     */
    public Bitmap getBitMap(String picpath) {
        Bitmap bitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and allocates
        // no pixels.
        opt.inJustDecodeBounds = true;

        InputStream stream = null;
        try {
            stream = new FileInputStream(picpath);
            // read only the bounds to derive the sample size from the screen width
            BitmapFactory.decodeStream(stream, null, opt);
            // Integer division: a 2160-pixel-wide photo on a 1080-pixel screen gives 2, while a
            // 720-pixel photo gives 0.
            int inSampleSize = opt.outWidth / SmartBabyApplication.getInstance().getWidthPix();
            // The real decode reopens the file by path through ImageUtils, so the stream above
            // serves only the bounds pass and is closed in finally either way.
            bitmap = ImageUtils.readBitMap(picpath, inSampleSize);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

}
