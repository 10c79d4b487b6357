// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it prints each
// message that the Android side sends to a scene object, as obj.method(msg), and keeps them.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + "." + method + "(" + msg + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println(line);
    }
}
