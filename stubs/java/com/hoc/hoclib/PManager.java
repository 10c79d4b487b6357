// Stand-in for the hoclib plug-in manager, which the app hands its base context: it does nothing.
package com.hoc.hoclib;

import android.content.Context;

public class PManager {
    private static final PManager instance = new PManager();

    public static PManager getInstance() {
        return instance;
    }

    public void attachBaseContext(Context base) {
    }
}
