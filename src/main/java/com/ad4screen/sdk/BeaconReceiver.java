/*
 * Answers the beacon service's broadcasts inside a client app. A QUERY gets this app's subscribed
 * beacons back as ordered-broadcast result extras, and a TRIGGER passes the transition payload to
 * A4S. Both are ignored unless the version extra equals Constants.getPluginBeaconVersion().
 */
package com.ad4screen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Broadcast receiver used to receive messages from A4S SDK. This BroadcastReceiver will be triggered by com.ad4screen.sdk.A4SBeaconService.
 * Receive 2 type of broadcasts:
 * <ul>
 * <li>com.ad4screen.sdk.intent.action.QUERY returns the beacons to whom the app is subscribed to.
 * <li>com.ad4screen.sdk.intent.action.TRIGGER updates the application on the beacons that have been detected by com.ad4screen.sdk.A4SBeaconService.
 * </ul>
 */
public class BeaconReceiver extends BroadcastReceiver
{
    /**
     * Intent extra key used to get the version of the plugin API.
     */
    private static final String KEY_VERSION = "version";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Returns immediately if the intent is null
        if(intent == null)
        {
            Log.debug("BeaconReceiver|intent is null, aborting");
            return;
        }

        // Gets the extras, that contain the version
        Bundle extras = intent.getExtras();
        if(extras == null)
        {
            Log.debug("BeaconReceiver|intent extras are null, aborting");
            return;
        }

        // Checks the version of the beacon A4SBeaconService API
        int version = extras.getInt(KEY_VERSION);
        // A missing version extra reads as 0 through getInt, and that value is compared like any
        // other.
        if(version != Constants.getPluginBeaconVersion())
        {
            Log.debug("BeaconReceiver|A4SBeaconService version is not matching required plugin version");
            return;
        }

        // Checks the action
        if("com.ad4screen.sdk.intent.action.QUERY".equals(intent.getAction()))
        {
            // This allows A4SBeaconService to know if the application is listening to beacons
            processActionQuery(context);
        }
        else if("com.ad4screen.sdk.intent.action.TRIGGER".equals(intent.getAction()))
        {
            // Update the application on the beacons that have been detected
            processActionTrigger(context, extras);
        }
    }

    /**
     * Process TRIGGER action.
     * Notify the app of the beacons that have been detected.
     */
    private void processActionTrigger(Context context, Bundle extras)
    {
        Log.debug("BeaconReceiver|Some beacons have been triggered");
        // The whole extras Bundle is passed on, including the version and the BEACON_PAYLOAD
        // bundle set by the service.
        A4S.get(context).triggerBeacons(extras);
    }

    /**
     * Process QUERY action.
     * BroadcastReceiver will fetch the list of beacon to listen.
     */
    private void processActionQuery(Context context)
    {
        Log.debug("BeaconReceiver|Retrieving beacons for application : " + context.getPackageName());

        Bundle extras = new Bundle();

        // Get the beacons subscription for the current application
        ArrayList beacons = A4S.get(context).getBeacons();
        if(beacons != null && !beacons.isEmpty())
        {
            // Keyed by package name, which the service's final result receiver uses as the key of
            // its subscription map.
            extras.putParcelableArrayList(context.getPackageName(), beacons);
            Log.debug("BeaconReceiver|" + context.getPackageName() + " has to listen for " + beacons.size() + " beacon(s)");
            // setResultExtras only has effect in an ordered broadcast, and
            // A4SBeaconService.getBeacons sends QUERY that way.
            setResultExtras(extras);
        }
        else
        {
            // No extras are set on this path, so the result extras stay as earlier receivers left
            // them.
            Log.debug("BeaconReceiver|" + context.getPackageName() + " has no beacons to listen for");
        }
    }
}
