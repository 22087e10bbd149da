package com.elravik.framework;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {

    /**
     * Queues the runnable on the main thread, even when called from it.
     */
    public static void runOnMainThread(Runnable r) {
        // The Handler is made per call on the main looper, so any thread may call this.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
