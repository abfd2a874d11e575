/*
 * Shows one of three fixed information pages, chosen by the "flagInformation" string extra. Two
 * pages take their body text from string literals in the code; the third reads a text asset and
 * renders it as HTML. onCreate wires the navigation bar's left button to close the screen and then
 * calls unit(), which fills the title and body. The extra must be read before unit() runs, because
 * unit() branches on it.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Introduction extends Activity {

    private NavigateView navigateView;
    /**
     * Page selector copied from the launching intent in onCreate. unit() matches it exactly
     * against its three title strings; any other value leaves the title and body as the layout
     * defines them.
     */
    private String flagInformation;
    private TextView textView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_introduction);

        flagInformation = getIntent().getStringExtra("flagInformation");

        navigateView = (NavigateView) findViewById(R.id.help_navigateview_content);
        navigateView.setRightVisibile(false);
        navigateView
                .setNavigateListener(new NavigateView.NavigateListener() {

                    @Override
                    public void onRightClick(View v) {
                    }

                    @Override
                    public void onLeftClick(View v) {
                        finish();
                    }
                });
        unit();
    }

    /**
     * Fills title and text according to the requested information page.
     */
    private void unit() {
        textView2 = (TextView)findViewById(R.id.textView2);
        if (flagInformation.equals("简介")) {
            navigateView.setTitle("简介");
            textView2
                    .setText("欢迎您使用“晓保贝”儿童智能定位手表！它能帮您知晓、保护您的亲亲宝贝哦！\n\n“晓宝贝”儿童智能定位手表是样例企业专为儿童安全及亲子交流打造的一款高品质的智能通讯定位产品。\n\n样例企业是芯片行业巨头联发科(MTK)前技术骨干创立，集智能定位产品的研发、设计及销售一体的高科技公司。该产品与智能手机APP绑定使用，实现打电话、语音聊天、GPS\\基站\\WIFI三重实时定位、轨迹查询、运动计步及超低功耗蓝牙4.0防丢等实用功能，为您的宝贝提供全方位保护！");
        } else if (flagInformation.equals("使用说明")) {
            navigateView.setTitle("使用说明");

            // readLine drops line terminators and the lines are appended with no separator, so
            // line breaks in the asset have no effect. Any layout must come from HTML tags in the
            // file, such as <br>, which Html.fromHtml renders.
            StringBuilder allStringBuf = new StringBuilder();
            BufferedReader bufferedReader = null;
            InputStream is = null;
            try {
                is = getAssets().open("usedoc.txt");
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                String readStr = null;
                while ((readStr = bufferedReader.readLine()) != null) {
                    allStringBuf.append(readStr);
                }
                bufferedReader.close();
            } catch (IOException e) {
            } finally {
                // Closing the reader also closes the stream beneath it, and both are closed here
                // whether or not reading succeeded. An IOException while opening or reading is
                // dropped, so whatever was read up to that point, possibly nothing, is still
                // shown.
                try {
                    if (bufferedReader != null)
                        bufferedReader.close();
                    if (is != null)
                        is.close();
                } catch (IOException e1) {
                }
            }
            textView2.setText(Html.fromHtml(allStringBuf.toString()));

        } else if (flagInformation.equals("安装许可协议")) {
            navigateView.setTitle("安装许可协议");
            textView2
                    .setText("本产品软件、硬件知识产权归样例企业所有。\n\n本公司有权在不另行通知的情况下，随时对本产品软件、硬件及文档进行修改、修改的内容即时生效并适用。\n\n除非使用的法律另有规定，否则不对文档的准确性、可靠性和内容做出任何类型明确或默许的保证。");
        }
    }

}
