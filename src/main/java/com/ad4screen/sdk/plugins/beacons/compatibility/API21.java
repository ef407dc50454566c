/*
 * Collects iBeacon sightings through the BluetoothLeScanner API between a start and a stop call,
 * then hands the collected list to a callback. startLeScan stores the UUID filter and empties the
 * list. Each scan result is parsed, dropped if it is a duplicate or does not match the filter, and
 * otherwise appended. stopLeScan delivers the same list object to the callback, if one is set, on
 * every call, even when Bluetooth is off or no scanner is available.
 */
package com.ad4screen.sdk.plugins.beacons.compatibility;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.beacons.common.Utils;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Compatibility code for API 21 and later.
 */
@TargetApi(21)
public class API21
{
    /**
     * BeaconDetector implementation for APIs 21 and above
     */
    public static class BeaconDetectorAPI21 implements BeaconDetector
    {
        /**
         * Shared between the scan callback and stopLeScan; because the next startLeScan clears it,
         * a list already passed to the callback is emptied by that later start.
         */
        private List<SimpleBeacon> mBeacons;
        private ArrayList<String> mUuids;

        private A4S.Callback<List<SimpleBeacon>> mCallback;

        /**
         * ScanCallback used by BLE 'BluetoothLeScanner.startScan' API
         */
        private final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result)
            {
                // beaconFromLeScan returns null for any record that is not an Apple iBeacon
                // manufacturer field of length 26, so non-beacon devices are ignored here.
                final SimpleBeacon beacon = Utils.beaconFromLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());

                if (beacon != null)
                {
                    // if already existing in the NEW list, then can ignore
                    for(SimpleBeacon foundBeacon : mBeacons)
                    {
                        // Linear scan, so a beacon equal to one already collected in this scan
                        // session is kept only once.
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

                    Log.internal("A4SBeaconService|Beacon found with UUID : " + beacon.getUuid() + " (major : " + beacon.getMajor() + ", minor : " + beacon.getMinor() + ")");
                    mBeacons.add(beacon);
                }
            }
        };

        public BeaconDetectorAPI21(A4S.Callback<List<SimpleBeacon>> callback)
        {
            mBeacons = new ArrayList<SimpleBeacon>();

            mCallback = callback;
        }

        @Override
        public void startLeScan(final BluetoothAdapter bluetoothAdapter, final ArrayList<String> uuids)
        {
            // A null or empty list disables UUID filtering in the scan callback, so every beacon
            // is accepted.
            mUuids = uuids;
            // Cleared before the availability check, so a start that cannot scan still leaves an
            // empty list for the following stop.
            mBeacons.clear();

            if(!Utils.isBluetoothAvailable(bluetoothAdapter))
            {
                return;
            }

            final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if(bluetoothLeScanner == null)
            {
                return;
            }

            bluetoothLeScanner.startScan(mScanCallback);
        }

        @Override
        public void stopLeScan(final BluetoothAdapter bluetoothAdapter)
        {
            if(!Utils.isBluetoothAvailable(bluetoothAdapter))
            {
                // Still reports, so the caller gets whatever was collected, possibly nothing.
                notifyResult();
                return;
            }

            final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if(bluetoothLeScanner == null)
            {
                notifyResult();
                return;
            }

            // Flushing first pushes batched results through mScanCallback, so they are included in
            // the list delivered below.
            bluetoothLeScanner.flushPendingScanResults(mScanCallback);
            bluetoothLeScanner.stopScan(mScanCallback);

            if(mCallback != null)
            {
                mCallback.onResult(mBeacons);
            }
        }

        private void notifyResult()
        {
            if(mCallback != null)
            {
                mCallback.onResult(mBeacons);
            }
        }
    }
}
