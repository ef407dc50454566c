/*
 * Each static helper forwards to android.util.Log; internal uses the verbose level.
 */
package com.ad4screen.sdk;

/**
 * Stand-in for the host SDK's logger, not the real SDK: writes to android.util.Log under the tag "A4S".
 */
public final class Log
{
    private static final String TAG = "A4S";

    private Log()
    {
    }

    public static void debug(String message)
    {
        android.util.Log.d(TAG, message);
    }

    public static void debug(String message, Throwable t)
    {
        android.util.Log.d(TAG, message, t);
    }

    public static void info(String message)
    {
        android.util.Log.i(TAG, message);
    }

    public static void info(String message, Throwable t)
    {
        android.util.Log.i(TAG, message, t);
    }

    public static void error(String message, Throwable t)
    {
        android.util.Log.e(TAG, message, t);
    }

    public static void internal(String message)
    {
        android.util.Log.v(TAG, message);
    }

    public static void internal(String message, Throwable t)
    {
        android.util.Log.v(TAG, message, t);
    }
}
