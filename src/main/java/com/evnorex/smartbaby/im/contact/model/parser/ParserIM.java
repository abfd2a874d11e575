/*
 * Parses IM XML payloads with one pull parser held in a static field, created once by the private
 * constructor of the single shared instance. parsePushIMNotify scans a whole document for known
 * element names and fills a PushIMNotify, throwing on any error. parseReceiveMessages and
 * parseReceiveGroupMessages walk a strict chat/item layout into lists, logging errors and
 * returning what they have collected. Every method resets the shared parser with setInput, so one
 * parse must finish before another starts.
 */
package com.evnorex.smartbaby.im.contact.model.parser;

import android.util.Log;

import com.evnorex.smartbaby.im.contact.model.PushIMNotify;
import com.evnorex.smartbaby.im.contact.model.ReceiveGroupMessage;
import com.evnorex.smartbaby.im.contact.model.ReceiveMessage;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParserIM {

    private static final ParserIM INSTANCE = new ParserIM();
    public static final String TAG = "ParserIM";

    /**
     * Shared by all three parse methods; stays null when the factory fails, in which case
     * parsePushIMNotify throws and the list parsers log and return an empty list.
     */
    private static XmlPullParser xmlParser;

    private ParserIM() {
        try {
            xmlParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static ParserIM getInstance() {
        return INSTANCE;
    }

    /**
     * 解析推送消息
     */
    public PushIMNotify parsePushIMNotify(String xml) throws Exception {
        PushIMNotify pin = new PushIMNotify();
        xmlParser.setInput(new StringReader(xml));// 为Pull解释器设置要解析的XML数据
        int eventType = xmlParser.getEventType();
        // Element names are matched at any depth, and unknown start tags are not skipped, so their
        // children are still examined; a later duplicate of a tag overwrites the earlier value.
        while (true) {
            if (xmlParser.next() == XmlPullParser.END_DOCUMENT)
                break;
            eventType = xmlParser.getEventType();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("fromid".equals(xmlParser.getName())) {
                        pin.setFromID(xmlParser.nextText());
                    } else if ("toid".equals(xmlParser.getName())) {
                        pin.setToID(xmlParser.nextText());
                    } else if ("unread".equals(xmlParser.getName())) {
                        // Integer.parseInt throws NumberFormatException for empty or non-numeric
                        // text, and that exception leaves the method because it declares throws
                        // Exception.
                        pin.setUnRead(Integer.parseInt(xmlParser.nextText()));
                    } else if ("isgroup".equals(xmlParser.getName())) {
                        // Only the exact text 1 sets isGroup to true; 0, an empty element or true
                        // all give false. For example, <isgroup>1</isgroup><unread>3</unread>
                        // yields isGroup true and unRead 3.
                        if (xmlParser.nextText().equals("1"))
                            pin.setIsGroup(true);
                        else
                            pin.setIsGroup(false);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
        }
        return pin;

    }

    /**
     * 解析消息列表
     */
    public ArrayList<ReceiveMessage> parseReceiveMessages(String xml) {

        ArrayList<ReceiveMessage> rmList = new ArrayList<ReceiveMessage>();

        try {
            xmlParser.setInput(new StringReader(xml));
            // Moves from START_DOCUMENT to the first event, which require then demands be the
            // start of a chat element; anything else jumps to the catch with an empty list.
            xmlParser.next();
            xmlParser.require(XmlPullParser.START_TAG, null, "chat");
            // nextTag skips whitespace and stops at the next tag, so the loop runs once per item
            // child and ends at </chat>; a non-item child throws from require.
            while (xmlParser.nextTag() != XmlPullParser.END_TAG) {
                xmlParser.require(XmlPullParser.START_TAG, null, "item");
                ReceiveMessage rm = new ReceiveMessage();
                // nextText consumes each child through its end tag (an unknown one is skipped), so
                // the first END_TAG seen here is </item>.
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    int eventType = xmlParser.getEventType();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("uid".equals(xmlParser.getName())) {
                                rm.setuID(xmlParser.nextText());
                            } else if ("fromid".equals(xmlParser.getName())) {
                                rm.setFromID(xmlParser.nextText());
                            } else if ("toid".equals(xmlParser.getName())) {
                                rm.setToID(xmlParser.nextText());
                            } else if ("time".equals(xmlParser.getName())) {
                                rm.setTime(xmlParser.nextText());
                            } else if ("msg".equals(xmlParser.getName())) {
                                rm.setMsg(xmlParser.nextText());
                            } else {
                                // Reads and discards an unknown child; nextText throws if that
                                // child contains nested elements.
                                xmlParser.nextText();
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Added only after all its children are parsed, so an error inside an item drops
                // that item while items already added are still returned.
                rmList.add(rm);
                xmlParser.require(XmlPullParser.END_TAG, null, "item");
            }
            // Trailing content after </chat> makes the END_DOCUMENT check throw, but by then the
            // list is full, so the caller still gets every item.
            xmlParser.require(XmlPullParser.END_TAG, null, "chat");
            xmlParser.next();
            xmlParser.require(XmlPullParser.END_DOCUMENT, null, null);
        } catch (XmlPullParserException e) {
            Log.e("Parser message", "Parser message error");
        } catch (Exception e) {
            Log.e("Parser message", "Parser message error");
        }
        return rmList;
    }

    /**
     * 该方法用于将群消息解析成ReceiveGroupMessage
     */
    public ArrayList<ReceiveGroupMessage> parseReceiveGroupMessages(String xml) {

        // Same chat/item walk as parseReceiveMessages, with groupid as an extra recognised child;
        // errors and partial results behave the same way.
        ArrayList<ReceiveGroupMessage> rgmList = new ArrayList<ReceiveGroupMessage>();

        try {
            xmlParser.setInput(new StringReader(xml));
            xmlParser.next();
            xmlParser.require(XmlPullParser.START_TAG, null, "chat");
            while (xmlParser.nextTag() != XmlPullParser.END_TAG) {
                xmlParser.require(XmlPullParser.START_TAG, null, "item");
                ReceiveGroupMessage rgm = new ReceiveGroupMessage();
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    int eventType = xmlParser.getEventType();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("uid".equals(xmlParser.getName())) {
                                rgm.setuID(xmlParser.nextText());
                            } else if ("groupid".equals(xmlParser.getName())) {
                                rgm.setGroupid(xmlParser.nextText());
                            } else if ("fromid".equals(xmlParser.getName())) {
                                rgm.setFromID(xmlParser.nextText());
                            } else if ("toid".equals(xmlParser.getName())) {
                                rgm.setToID(xmlParser.nextText());
                            } else if ("time".equals(xmlParser.getName())) {
                                rgm.setTime(xmlParser.nextText());
                            } else if ("msg".equals(xmlParser.getName())) {
                                rgm.setMsg(xmlParser.nextText());
                            } else {
                                xmlParser.nextText();
                            }
                            break;
                        default:
                            break;
                    }
                }
                rgmList.add(rgm);
                xmlParser.require(XmlPullParser.END_TAG, null, "item");
            }
            xmlParser.require(XmlPullParser.END_TAG, null, "chat");
            xmlParser.next();
            xmlParser.require(XmlPullParser.END_DOCUMENT, null, null);
        } catch (XmlPullParserException e) {
            Log.e("Parser message", "Parser message error");
        } catch (Exception e) {
            Log.e("Parser message", "Parser message error");
        }
        return rgmList;
    }
}
