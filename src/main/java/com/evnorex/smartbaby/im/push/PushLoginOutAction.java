/*
 * Signs the device out of the push server and, like PushLoginAction, can change the push switches.
 * loginout reads stored login details and posts the remembered user name as form field "xml" to
 * the logout endpoint. When the reply arrives on the ServiceLoader handler, it parses the nested
 * XML for recMsgPush and recSysPush and writes them into the "smt_push" preferences. settings
 * sends the same request as PushLoginAction.settings. Both methods return at once, and their
 * results reach only the log and the preferences.
 */
package com.evnorex.smartbaby.im.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnorex.smartbaby.communication.ResponseMessage;
import com.evnorex.smartbaby.im.request.AjaxRequestProcessor;
import com.evnorex.smartbaby.im.request.ServiceLoader;
import com.evnorex.smartbaby.im.request.listener.ServiceLoadingListener;
import com.evnorex.smartbaby.util.DOMUtils;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PushLoginOutAction {
    private static final Logger log = Logger.getLogger(PushLoginOutAction.class);

    /**
     * 存放push设置项的配置文件
     */
    private SharedPreferences sp;
    /**
     * Set in loginout and read later by the response listener, after loginout has already
     * returned.
     */
    private SharedPreferences.Editor editor;

    public void loginout(Context context) {

        SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        String userId = sharedPrefs.getString("USER_ID", "");
        String channelId = sharedPrefs.getString("channel_Id", "");
        String userStr = PreferenceUtils.getRememberUsername(context);
        String pwd = PreferenceUtils.getRememberUsername(context);
        sp = context.getSharedPreferences("smt_push", context.MODE_PRIVATE);
        editor = sp.edit();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // userStr becomes the whole xml field, and concatenating it with "" turns a null into the
        // text null.
        params.add(new BasicNameValuePair("xml", "" + userStr));
        String url = "http://203.0.113.10/Handles/WebPush.asmx/logout";
        AjaxRequestProcessor process = new AjaxRequestProcessor(url, "post", "text/html", params, 0);
        ServiceLoader.getInstance().disposeProcessor(process, new ServiceLoadingListener() {
            @Override
            public void onLoadingStarted() {
            }

            @Override
            public void onLoadingFailed(int errorCode, String errMsg) {
                log.error("注销push服务器失败!errorCode:" + errorCode + ".errMsg:" + errMsg);
            }

            @Override
            public void onLoadingComplete(Object msg) {
                // ProcessorTask delivers a ResponseMessage holding the body that
                // AjaxRequestProcessor read, so the cast holds on this path.
                ResponseMessage respMsg = (ResponseMessage) msg;
                String responseBody = (String) respMsg.getResponseBody();
                try {
                    Document doc = DOMUtils.getDocument(responseBody);
                    Element rootElement = doc.getDocumentElement();
                    // The root's text content is itself an XML document, so it is parsed a second
                    // time before the two flags are looked up.
                    doc = DOMUtils.getDocument(rootElement.getTextContent());
                    rootElement = doc.getDocumentElement();

                    Element recMsgPushE = DOMUtils.getFirstChildByName(rootElement, "recMsgPush");
                    Element recSysPushE = DOMUtils.getFirstChildByName(rootElement, "recSysPush");

                    String recMsgPush = recMsgPushE.getTextContent();
                    String recSysPush = recSysPushE.getTextContent();
                    // parseBoolean ignores case, so TRUE stores true and an empty element stores
                    // false; the two keys are the same ones PushLoginAction writes.
                    editor.putBoolean("enable_push_im_service", Boolean.parseBoolean(recMsgPush));
                    editor.putBoolean("enable_push_service", Boolean.parseBoolean(recSysPush));
                    // Committed only when both elements were found and read; a parse failure is
                    // logged, returns early and leaves the previous flags in place.
                    editor.commit();
                } catch (Exception e) {
                    log.error("errMsg:" + e.getMessage(), e);
                    return;
                }
                log.info("注销push服务成功!");
            }

            @Override
            public void onLoadingCancelled() {
            }
        });
    }

    public void settings(Context context, String userName, boolean recMsgPush, boolean recSysPush) {

        String stringUserName = "<userName>" + escapeXml(userName) + "</userName>";
        // The booleans are written as the literal text true or false inside their elements.
        String stringRecMsgPush = "<recMsgPush>" + recMsgPush + "</recMsgPush>";
        String stringRecSysPush = "<recSysPush>" + recSysPush + "</recSysPush>";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("settings", "<settings>" + stringUserName + stringRecMsgPush + stringRecSysPush + "</settings>"));
        String url = "http://203.0.113.10/Handles/WebPush.asmx/pushSwitch";
        AjaxRequestProcessor process = new AjaxRequestProcessor(url, "post", "text/html", params, 0);
        ServiceLoader.getInstance().disposeProcessor(process, new ServiceLoadingListener() {
            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingFailed(int errorCode, String errMsg) {
                log.error("设置push服务失败!errorCode:" + errorCode + ".errMsg:" + errMsg);
            }

            @Override
            public void onLoadingComplete(Object msg) {
                // Reached whenever the exchange ended without an IO error; the reply itself is not
                // examined.
                log.info("设置push服务成功!");
            }

            @Override
            public void onLoadingCancelled() {
            }
        });
    }

    /**
     * Escapes &, <, >, " and ' as entities, so O'Neil becomes O&apos;Neil, and null becomes the
     * text null.
     */
    private static String escapeXml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


}
