/*
 * Static state every plugin reads: the params table and a debug flag, plus a network check and log
 * helpers; LogD prints only in debug mode while LogE always prints.
 */
package com.elravik.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Hashtable;

/**
 * The developer params ("order_url", "<plugin class>_notify_url") and debug flag, set before a plugin is created.
 */
public class PluginHelper {

    private static Hashtable<String, String> sParamsInfo = new Hashtable<String, String>();
    private static boolean sDebug = false;

    public static void setParamsInfo(Hashtable<String, String> paramsInfo) {
        // The table is kept by reference, so later puts and removes by the caller, as the tests
        // make, show through getParamsInfo.
        sParamsInfo = paramsInfo;
    }

    public static Hashtable<String, String> getParamsInfo() {
        return sParamsInfo;
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static boolean getDebugModeStatus() {
        return sDebug;
    }

    public static boolean networkReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and so false; the tests clear it to reach "Network not
        // available!".
        return info != null && info.isConnected();
    }

    public static void LogD(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
