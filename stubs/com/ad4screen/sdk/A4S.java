/*
 * Keeps one shared instance whose subscription list callers fill directly, and logs one info line
 * per beacon bundle in a trigger's payload.
 */
package com.ad4screen.sdk;

import android.content.Context;
import android.os.Bundle;

import com.ad4screen.sdk.plugins.model.Beacon;

import java.util.ArrayList;

/**
 * Stand-in for the host ad and marketing SDK's entry point, not the real SDK: it only holds the app's
 * beacon subscriptions, filled by its caller, and logs each beacon bundle that a TRIGGER hands it.
 */
public class A4S
{
    /**
     * Extra of the TRIGGER broadcast holding one bundle per beacon transition.
     */
    private static final String EXTRA_BEACON_PAYLOAD = "com.ad4screen.sdk.extra.BEACON_PAYLOAD";

    private static A4S sInstance;

    private final ArrayList<Beacon> mBeacons = new ArrayList<Beacon>();

    /**
     * Result of an asynchronous call.
     */
    public interface Callback<T>
    {
        void onResult(T result);

        void onError(int errorCode, String errorMessage);
    }

    public static synchronized A4S get(Context context)
    {
        if(sInstance == null)
        {
            sInstance = new A4S();
        }
        return sInstance;
    }

    /**
     * @return the beacons the app subscribes to
     */
    public ArrayList<Beacon> getBeacons()
    {
        return mBeacons;
    }

    public void triggerBeacons(Bundle extras)
    {
        Bundle payload = extras.getBundle(EXTRA_BEACON_PAYLOAD);
        if(payload == null)
        {
            Log.debug("A4S|No beacon payload in trigger");
            return;
        }
        for(String key : payload.keySet())
        {
            Log.info("A4S|Beacon triggered : " + payload.getBundle(key));
        }
    }
}
