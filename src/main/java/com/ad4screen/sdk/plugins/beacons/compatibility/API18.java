package com.ad4screen.sdk.plugins.beacons.compatibility;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.beacons.common.Utils;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Compatibility code for API 18.
 */
@TargetApi(18)
public class API18
{
    /**
     * Set an alarm to fire
     * @param context The context
     * @param type Alarm type
     * @param triggerAtMillis The trigger of the alarm
     * @param operation The operation
     */
    public static void setAlarm(final Context context, final int type, final long triggerAtMillis, final PendingIntent operation)
    {
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(type, triggerAtMillis, operation);
    }

    /**
     * BeaconDetector implementation for APIs lower than 21
     */
    public static class BeaconDetectorAPI18 implements BeaconDetector
    {
        private List<SimpleBeacon> mBeacons;
        private List<String> mUuids;

        private A4S.Callback<List<SimpleBeacon>> mCallback;

        /**
         * LeScanCallback used by BLE 'BluetoothAdapter.startLeScan' API
         */
        private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
        {

            // Duplicates are checked by equals before the UUID filter, so each beacon is added at
            // most once per scan.
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
            {
                final SimpleBeacon beacon = Utils.beaconFromLeScan(device, rssi, scanRecord);

                if (beacon != null)
                {
                    // if already existing in the NEW list, then can ignore
                    for(SimpleBeacon foundBeacon : mBeacons)
                    {
                        if(beacon.equals(foundBeacon))
                        {
                            // Found it - ignoring double entries
                            return;
                        }
                    }

                    // if a user registered interesting UUIDs, then only collect those regions
                    if(mUuids != null && !mUuids.isEmpty() && !mUuids.contains(beacon.getUuid()))
                    {
                        // Beacon uuid is not registered - exiting
                        return;
                    }

                    // A null or empty UUID list means every iBeacon is kept.
                    Log.internal("A4SBeaconService|Beacon found with UUID : " + beacon.getUuid() + " (major : " + beacon.getMajor() + ", minor : " + beacon.getMinor() + ")");
                    mBeacons.add(beacon);
                }
            }
        };

        /**
         * The callback may be null. Beacons are then collected but never delivered.
         */
        public BeaconDetectorAPI18(A4S.Callback<List<SimpleBeacon>> callback)
        {
            mBeacons = new ArrayList<SimpleBeacon>();

            mCallback = callback;
        }

        @Override
        public void startLeScan(final BluetoothAdapter bluetoothAdapter, final ArrayList<String> uuids)
        {
            // The list is cleared even when Bluetooth is unavailable, so a later stop reports an
            // empty list rather than stale results.
            mUuids = uuids;
            mBeacons.clear();

            if(!Utils.isBluetoothAvailable(bluetoothAdapter))
            {
                return;
            }

            bluetoothAdapter.startLeScan(mLeScanCallback);
        }

        @Override
        public void stopLeScan(final BluetoothAdapter bluetoothAdapter)
        {
            if(!Utils.isBluetoothAvailable(bluetoothAdapter))
            {
                // Results are still delivered when Bluetooth is off, so the caller always gets an
                // answer for a scan.
                if(mCallback != null)
                {
                    // This passes the live list, and the next startLeScan clears it.
                    mCallback.onResult(mBeacons);
                }

                return;
            }

            bluetoothAdapter.stopLeScan(mLeScanCallback);

            if(mCallback != null)
            {
                mCallback.onResult(mBeacons);
            }
        }
    }
}
