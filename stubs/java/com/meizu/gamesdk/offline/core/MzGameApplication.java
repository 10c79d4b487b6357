// Stand-in for the Meizu offline game SDK's application class: a plain Application.
package com.meizu.gamesdk.offline.core;

import android.app.Application;

public class MzGameApplication extends Application {
}
