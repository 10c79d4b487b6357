package com.galrovel.helper;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class XMLParser {

    /**
     * 解析配置: 根节点名 -> (子节点名 -> 文本)
     */
    public static Map<String, Object> parseXML(InputStream is) {
        // Only depths 1 and 2 are read. Deeper elements are skipped.
        Map<String, Object> result = new HashMap<String, Object>();
        // A single child map serves the one root element. If a child name repeats, its last text
        // wins.
        Map<String, String> children = new HashMap<String, String>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getDepth() == 1) {
                        result.put(parser.getName(), children);
                    } else if (parser.getDepth() == 2) {
                        // nextText consumes the child's end tag and returns its text, which is
                        // then trimmed. A child that holds nested elements makes it throw.
                        children.put(parser.getName(), parser.nextText().trim());
                    }
                }
                event = parser.next();
            }
            is.close();
        } catch (Exception e) {
            // Any parse or IO error is only printed. The caller gets whatever was read before the
            // error, possibly an empty map.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 移动MM渠道号: MM SDK 放在 assets/mmiap.xml 的 channel 节点里, 没有则为空
     */
    public static String getMMChannel(Context context) {
        String channel = "";
        try {
            InputStream is = context.getAssets().open("mmiap.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // The first channel element at any depth wins, and reading stops there.
                if (event == XmlPullParser.START_TAG && "channel".equals(parser.getName())) {
                    channel = parser.nextText().trim();
                    break;
                }
                event = parser.next();
            }
            is.close();
        } catch (Exception e) {
            // A missing asset or a parse error leaves the empty default.
            e.printStackTrace();
        }
        return channel;
    }
}
