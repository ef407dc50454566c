package com.ad4screen.sdk.plugins.beacons.compatibility;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

/**
 * Listens for beacons with the Bluetooth LE API of the running SDK version.
 */
public interface BeaconDetector
{
    /**
     * Start a scan, keeping only the beacons whose uuid is in the list (all when the list is null or empty)
     * @param bluetoothAdapter The adapter to scan with
     * @param uuids Lowercase uuids to listen for
     */
    void startLeScan(BluetoothAdapter bluetoothAdapter, ArrayList<String> uuids);

    /**
     * Stop the scan and hand the detected beacons to the callback
     * @param bluetoothAdapter The adapter the scan was started with
     */
    void stopLeScan(BluetoothAdapter bluetoothAdapter);
}
