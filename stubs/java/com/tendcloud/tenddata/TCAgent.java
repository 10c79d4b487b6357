// Stand-in for the analytics service: it keeps and prints each event with its parameters.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TCAgent {
    public static final List<String> events = new ArrayList<String>();

    public static void init(Context context, String appId, String channelId) {
        System.out.println("TCAgent.init(" + appId + ", " + channelId + ")");
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, String> params) {
        String line = eventId + " " + params;
        synchronized (events) {
            events.add(line);
        }
        System.out.println("TCAgent.onEvent(" + line + ")");
    }
}
