/*
 * Keeps a Bluetooth LE scan loop running for the beacons that client apps subscribe to, and
 * broadcasts enter and exit transitions back to each app. On creation it sends an ordered QUERY
 * broadcast. The answers fill a per-package subscription map, and the service then alternates
 * 10-second scans with waits, driven by two runnables on a main-looper Handler. Each scan result
 * goes through the callback, which ages remembered beacons, persists them in shared preferences
 * and sends each subscribed app one TRIGGER broadcast. Bound apps change subscriptions through the
 * binder stub, and the loop stops the service once the subscription map is empty.
 */
package com.ad4screen.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.ad4screen.sdk.plugins.beacons.IBeaconService;
import com.ad4screen.sdk.plugins.beacons.common.Utils;
import com.ad4screen.sdk.plugins.beacons.compatibility.API18;
import com.ad4screen.sdk.plugins.beacons.compatibility.API19;
import com.ad4screen.sdk.plugins.beacons.compatibility.BeaconDetector;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;
import com.ad4screen.sdk.plugins.model.Beacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Service used by beacons plugin to detect the beacons to whom the app is subscribed to.
 * It will shutdown itself when there are no more beacons to listen for.
 */
@TargetApi(18)
public class A4SBeaconService extends Service
{
    /**
     * Time between scanning attempts.
     */
    private static final int INITIAL_TIME_BETWEEN_SCAN = 5000;

    /**
     * Once a beacon is registered in receiver, remove the beacon if not detected for this number of attempts.
     */
    private static final int MAX_NO_DETECT_FOR_EXIT = 5;

    /**
     * Select the maximum time between scans.
     */
    private static final int MAX_TIME_BETWEEN_SCAN = 320000;

    /**
     * Scan time.
     */
    private static final int SCAN_PERIOD = 10000;

    /**
     * How long the system waits before force restarting the service when the task is removed.
     */
    private static final int SERVICE_AUTO_RESTART_TIME = 30000;

    /**
     * Tells if the service is currently stopped.
     */
    private static boolean sIsStopped = true;

    /**
     * Handler used to run beacon scanning.
     */
    private Handler mHandler;

    /**
     * Used to listen for beacons.
     */
    private BeaconDetector mBeaconDetector;

    /**
     * Used to store the detected beacon and be able to tell if a beacon transitions from detected to not detected.
     */
    SharedPreferences mPreferences;

    /**
     * Stores the beacon subscriptions coming from registered applications.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Beacon>> mBeaconsHashMap;

    /**
     * Stores the detected beacons.
     */
    private CopyOnWriteArrayList<SimpleBeacon> mPreviousBeacons;

    /**
     * BluetoothManager object used to get BluetoothAdapter.
     */
    private BluetoothManager mBluetoothManager;

    /**
     * Stops the current scan and schedules the next one.
     */
    private final Runnable mStopScanRunnable = new StopScanRunnable();

    /**
     * Starts a new scan. Also used to retry periodically while bluetooth is disabled.
     */
    private final Runnable mStartScanRunnable = new StartScanRunnable();

    /**
     * Time between scanning attempts. Needs to be incremented to avoid bluetooth spam when it is not enabled.
     */
    private int mTimeBetweenScan = INITIAL_TIME_BETWEEN_SCAN;

    /**
     * Is bluetooth scanning currently running.
     */
    private boolean mIsScanning = false;

    /**
     * Callback called after the beacon scan.
     */
    private A4S.Callback<List<SimpleBeacon>> mCallback = new BeaconsReceivedCallback();

    /**
     * Checks for Bluetooth LE before anything else. Without it the service stops at once and
     * init() never runs, so the handler, maps and preferences stay null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Test for bluetooth low energy presence
        if(!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            Log.debug("A4SBeaconService|Bluetooth low energy not supported by this device");
            stopSelf();
            return;
        }

        // Initialize the service and retrieve the beacons
        init();
        // Must follow init(), because the ordered-broadcast result receiver writes into
        // mBeaconsHashMap and then calls startListening() to begin the first scan.
        getBeacons();
    }

    /**
     * Initialize the service
     */
    public void init()
    {
        // Passes mCallback, the BeaconsReceivedCallback whose onResult turns each list of found
        // beacons into TRIGGER broadcasts.
        mBeaconDetector = Utils.getBeaconDetector(mCallback);
        // Set up a Handler to stop scanning after 10 seconds.
        mHandler = new Handler(getMainLooper());
        // Concurrent collections are used because the binder methods add and remove entries on
        // binder threads while the scan loop reads them on the main thread.
        mBeaconsHashMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<Beacon>>();
        mPreviousBeacons = new CopyOnWriteArrayList<SimpleBeacon>();
        // This private preferences file holds one JSON string per remembered beacon, keyed
        // uuid-major-minor as written by saveDetectedBeacons and removed by the callback.
        mPreferences = getSharedPreferences("com.a4s.sdk.beacons", MODE_PRIVATE);
        // Retrieving previous detected beacons in order to be able to detect beacons transitioning from in area to out of area
        Map<String, ?> prefs = mPreferences.getAll();
        // Every key is read back as a string. An entry that fails to parse is logged and skipped,
        // so one bad entry does not stop the others from loading.
        for(String key:prefs.keySet())
        {
            try
            {
                SimpleBeacon b = SimpleBeacon.fromJSON(mPreferences.getString(key, ""));
                mPreviousBeacons.add(b);
            }
            catch(JSONException je)
            {
                Log.error("Cannot restore the previously detected beacon "+key, je);
            }
        }
        // Retrieving the BluetoothManager
        mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        // The service is now started
        sIsStopped = false;
    }

    /**
     * Register the beacons to listen and start the scan.
     */
    private void startListening()
    {
        // Runs at startup and again after every wait. An empty subscription map ends both the loop
        // and the service, so once every app has removed its beacons the service shuts down at the
        // next attempt.
        if(!mBeaconsHashMap.isEmpty())
        {
            int numberOfBeaconToWatch = 0;

            for(CopyOnWriteArrayList<Beacon> beacons : mBeaconsHashMap.values())
            {
                // Counts subscriptions, not distinct beacons, so a beacon registered by two apps
                // is counted twice.
                numberOfBeaconToWatch += beacons.size();
            }

            Log.info("A4SBeaconService|Now listening for " + numberOfBeaconToWatch + " beacons");

            // Get the BluetoothAdapter through the BluetoothManager.
            BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

            // Checks if the device has bluetooth enabled
            if (!Utils.isBluetoothAvailable(bluetoothAdapter))
            {
                Log.info("A4SBeaconService|Bluetooth is not available... aborting scan.");
                Log.debug("A4SBeaconService|Next scan attempt in " + mTimeBetweenScan + " ms");
                // The retry is posted before the delay is updated, so this attempt waits the old
                // value. With nothing remembered, the delays run 5000, 10000, 20000, 40000, 80000,
                // 160000 and 320000 ms. Doubling then gives 640000, which is over the cap, so the
                // next delay resets to 5000.
                mHandler.postDelayed(mStartScanRunnable, mTimeBetweenScan);

                // Set the new time between scans
                if(mPreviousBeacons.isEmpty())
                {
                    // The backoff grows only while no beacon is remembered. With remembered
                    // beacons, retries keep their current spacing so that missed detections go on
                    // being counted.
                    mTimeBetweenScan *= 2;
                }
                // Reset the time between scan to avoid alarm overflow
                if(mTimeBetweenScan > MAX_TIME_BETWEEN_SCAN)
                {
                    mTimeBetweenScan = INITIAL_TIME_BETWEEN_SCAN;
                }

                // No beacons detected if bluetooth is not available
                if(mCallback != null && !mPreviousBeacons.isEmpty())
                {
                    // An empty result passed to the callback adds one to every remembered beacon's
                    // no-detect count. Beacons therefore still get exit transitions after
                    // MAX_NO_DETECT_FOR_EXIT retries while Bluetooth is off.
                    mCallback.onResult(new ArrayList<SimpleBeacon>());
                }
                return;
            }

            // Bluetooth now available, resetting scan time
            mTimeBetweenScan = INITIAL_TIME_BETWEEN_SCAN;

            // mIsScanning stops a second scan from overlapping a running one. sIsStopped keeps a
            // late runnable or QUERY result from restarting a stopped service.
            if (!mIsScanning && !sIsStopped)
            {
                Log.info("A4SBeaconService|Start scanning for beacons...");
                mIsScanning = true;
                // Scans for the lowercased UUIDs of all subscriptions. The stop runnable posted
                // next ends the scan after SCAN_PERIOD, 10000 ms, and schedules the following
                // wait.
                mBeaconDetector.startLeScan(bluetoothAdapter, getUuids());
                mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            }
            else
            {
                Log.debug("A4SBeaconService|Already scanning or service is stopped.");
            }
        }
        else
        {
            Log.debug("A4SBeaconService|No beacons to listen for. Stopping service now...");
            // stop() clears the pending runnables, persists remembered beacons and calls
            // stopSelf().
            stop();
            return;
        }
    }

    /**
     * Get all uuids of beacons registered by all apps
     * @return a List with all uuids of devices the service watches
     */
    private ArrayList<String> getUuids()
    {
        // UUIDs are lowercased with Locale.US so the result does not depend on the device
        // language. Null entries and null UUIDs are skipped, and duplicates across apps are kept.
        ArrayList<String> uuids = new ArrayList<String>();

        // For each application
        for(CopyOnWriteArrayList<Beacon> beacons : mBeaconsHashMap.values())
        {
            // For each beacon the application registered
            for(Beacon b : beacons)
            {
                if(b != null && b.getUuid() != null)
                {
                    uuids.add(b.getUuid().toLowerCase(Locale.US));
                }
            }
        }

        return uuids;
    }

    /**
     * Get all uuids of beacons registered by the specified package name
     * @param packageName, packageName we want uuids of
     * @return a List with all uuids of devices the service watches
     */
    private ArrayList<String> getUuidsForPackage(String packageName)
    {
        // Uses the same lowercasing as getUuids, so one app's list can be checked against the
        // scanned and remembered beacons in the callback.
        ArrayList<String> uuids = new ArrayList<String>();
        CopyOnWriteArrayList<Beacon> beacons = mBeaconsHashMap.get(packageName);

        // The app may have removed its last beacon from a binder thread meanwhile.
        if(beacons == null)
        {
            return uuids;
        }

        // For each beacon the application registered
        for(Beacon b : beacons)
        {
            if(b != null && b.getUuid() != null)
            {
                uuids.add(b.getUuid().toLowerCase(Locale.US));
            }
        }

        return uuids;
    }

    /**
     * Stop the scan.
     */
    private void stopListening()
    {
        // Get the BluetoothAdapter to be able to stop the scan
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

        // There is no scan currently running.
        if (!mIsScanning)
        {
            // Calling this with no scan running does nothing. That happens when stop() runs during
            // a wait between scans.
            Log.debug("A4SBeaconService|No scan in progress...");
            return;
        }

        Log.info("A4SBeaconService|Stop scanning for beacons...");

        // Stop the scan
        try
        {
            // A failure here is only logged. mIsScanning is cleared either way, so the next
            // startListening can begin a fresh scan.
            mBeaconDetector.stopLeScan(bluetoothAdapter);
        }
        catch (Exception e)
        {
            Log.info("A4SBeaconService|Stop scanning failed", e);
        }
        mIsScanning = false;
    }

    /**
     * Retrieve the beacons to whom all the registered apps are subscribed to.
     */
    private void getBeacons()
    {
        // Subscriptions are collected from all apps through the broadcast below rather than
        // through binding.
        Log.debug("A4SBeaconService|Retrieving beacons for all apps...");

        // Send a broadcast to all apps asking for the beacons they are subscribed to.
        Intent brcastIntent = new Intent("com.ad4screen.sdk.intent.action.QUERY");
        brcastIntent.addCategory("com.ad4screen.sdk.intent.category.BEACON_NOTIFICATIONS");
        brcastIntent.putExtra("version", 3);
        // In an ordered broadcast each app's receiver can set result extras, and this anonymous
        // receiver runs last. It starts with RESULT_OK and no extras. If no app answers,
        // getResultExtras(true) gives an empty Bundle, the map stays empty and startListening
        // stops the service.
        sendOrderedBroadcast(brcastIntent, null, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The map is rebuilt from scratch, so the QUERY answers replace any subscriptions
                // that arrived earlier through the binder.
                mBeaconsHashMap.clear();

                Bundle results = getResultExtras(true);

                // Store the beacons subscription for all apps
                for(String key : results.keySet())
                {
                    // Each result key is taken as a package name whose value is that app's Beacon
                    // list. Missing or empty lists leave the app out of the map.
                    ArrayList<Beacon> beacons = results.getParcelableArrayList(key);
                    if(beacons != null && !beacons.isEmpty())
                    {
                        Log.debug("A4SBeaconService|Received " + beacons.size() + " beacon(s) to listen for application : " + key);
                        // The list is copied into a CopyOnWriteArrayList so that later binder add
                        // and remove calls can change it while the loop iterates.
                        mBeaconsHashMap.put(key, new CopyOnWriteArrayList<Beacon>(beacons));
                    }
                    else
                    {
                        Log.debug("A4SBeaconService|No beacons received for application : " + key);
                    }
                }
                // Start to scan for beacons
                startListening();
            }
        }, new Handler(), Activity.RESULT_OK, null, null);
    }

    /**
     * Binding alone would end the service when the last client unbinds. Starting it as well keeps
     * the scan loop alive, and onStartCommand returns START_STICKY. Every bind returns a new stub,
     * but all stubs work on the same map.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Ensure to start the service in the background by calling startService()
        startService(new Intent(this, A4SBeaconService.class));
        return new BeaconService();
    }

    /**
     * Stop the beacon detection loop
     */
    private void stop()
    {
        // Both runnables are removed first, so a pending one cannot start another scan after the
        // loop ends.
        mHandler.removeCallbacks(mStopScanRunnable);
        mHandler.removeCallbacks(mStartScanRunnable);

        stopListening();

        // sIsStopped is static, so the binder methods and onDestroy see the stop. onDestroy then
        // skips a second stop().
        sIsStopped = true;
        mHandler = null;

        // Saving also adds one to each remembered beacon's no-detect count (see
        // saveDetectedBeacons).
        saveDetectedBeacons();

        Log.debug("A4SBeaconService|Service is now stopped");

        stopSelf();
    }

    /**
     * Save all beacons detected so far to preferences
     */
    private void saveDetectedBeacons()
    {
        // Each save counts as one more missed detection, so a beacon saved with count 2 is written
        // back with 3. Iterating a CopyOnWriteArrayList walks a snapshot, so removing and
        // re-adding each beacon inside the loop does not disturb the loop. The re-add moves the
        // beacon to the end of the list.
        try
        {
            // Gets an editor to modify the list of the SharedPreferences
            SharedPreferences.Editor editor = mPreferences.edit();
            // Updates it to always have the updated list of previously detected beacons
            for(SimpleBeacon b : mPreviousBeacons)
            {
                mPreviousBeacons.remove(b);
                b.setNoDetectCount(b.getNoDetectCount() + 1);
                mPreviousBeacons.add(b);
                // The uuid-major-minor key overwrites any earlier entry for the same beacon, so
                // the file holds one entry per beacon.
                editor.putString(b.getUuid() + "-" + b.getMajor() + "-" + b.getMinor(), b.toJSON().toString());
            }

            // commit() writes synchronously, so the file is up to date before stopSelf() or the
            // task-removal alarm runs.
            editor.commit();
        }
        catch (JSONException e)
        {
            Log.error("A4SBeaconService|Failed to save last detected Beacons", e);
        }
    }

    @Override
    public void onDestroy()
    {
        if(!sIsStopped)
        {
            stop();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        // If the service has been stopped, nothing to do
        if(sIsStopped)
        {
            super.onTaskRemoved(rootIntent);
            return;
        }

        // State is persisted first because the process may go away with the task, and the
        // restarted service reloads these beacons in init().
        saveDetectedBeacons();

        // Schedule a restart of the service.
        Intent i = new Intent(getApplicationContext(), getClass());
        i.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets the PendingIntent fire only once. The explicit class and package make
        // it target only this service.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1, i, PendingIntent.FLAG_ONE_SHOT);
        // The comparison is strictly greater than KITKAT, so KitKat itself goes through
        // API18.setAlarm. Both alarms use ELAPSED_REALTIME, which does not wake the device, so the
        // restart may come later than 30000 ms if the device sleeps.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
        {
            API19.setAlarm(getApplicationContext(), AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + SERVICE_AUTO_RESTART_TIME, pi);
        }
        else
        {
            API18.setAlarm(getApplicationContext(), AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + SERVICE_AUTO_RESTART_TIME, pi);
        }
        Log.debug("A4SBeaconService|Task removed, service will restart automatically in " + (SERVICE_AUTO_RESTART_TIME / 1000) + " secs");

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called by the Android system to launch the service.
     *
     * @return START_STICKY which means that if the service is killed, it will be relaunched by the system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // No work is done per start. The loop is driven by onCreate and the Handler, so repeated
        // startService calls from onBind only keep the service in the started state.
        return Service.START_STICKY;
    }

    /**
     * Beacon service implementation providing add, remove and getVersion methods for binding programs (registered apps).
     */
    private final class BeaconService extends IBeaconService.Stub
    {
        /**
         * Remove a list of Beacons from the Service.
         */
        @Override
        public void remove(String app, String[] uuids) throws RemoteException
        {
            // Requests after stop() are dropped. A new instance rebuilds its subscriptions from
            // the QUERY broadcast instead.
            if(sIsStopped)
            {
                Log.internal("A4SBeaconService|Service stopped, ignoring remove command");
                return;
            }

            if(mBeaconsHashMap.containsKey(app))
            {
                CopyOnWriteArrayList<Beacon> beacons = mBeaconsHashMap.get(app);

                // The iterator walks a snapshot, so removing entries inside the loop is allowed.
                // Each beacon stops at its first matching UUID, and the UUID comparison here is
                // case-sensitive.
                for(Beacon b : beacons)
                {
                    for(int j = 0; j < uuids.length; j++)
                    {
                        if(b != null && b.getUuid() != null && b.getUuid().equals(uuids[j]))
                        {
                            Log.internal("A4SBeaconService|Unregistered to beacon : " + b.getUuid());
                            beacons.remove(b);
                            break;
                        }
                    }
                }

                // Dropping the empty entry lets startListening see an empty map and stop the
                // service once every app has unsubscribed.
                if(beacons.isEmpty())
                {
                    Log.internal("A4SBeaconService|No more beacon to listen for application : " + app);
                    mBeaconsHashMap.remove(app);
                }
            }
        }

        /**
         * Add a list of beacons to the service.
         */
        @Override
        public void add(String app, Beacon[] beacons) throws RemoteException
        {
            // New subscriptions are not scanned at once. The next startListening picks them up
            // through getUuids.
            if(sIsStopped)
            {
                Log.internal("A4SBeaconService|Service stopped, ignoring add command");
                return;
            }

            // A null or empty array creates no map entry, so an app that never adds beacons does
            // not count as a subscriber.
            if(beacons == null || beacons.length == 0)
            {
                Log.internal("A4SBeaconService|No beacons to register for " + app);
            }
            else
            {
                if(app == null)
                {
                    Log.internal("A4SBeaconService|Invalid packageName");
                    return;
                }

                CopyOnWriteArrayList<Beacon> beaconsToWatch;

                // If the package name is known, then it already as listen for beacons in the past...
                if(mBeaconsHashMap.containsKey(app))
                {
                    // ...push new beacons to the list.
                    beaconsToWatch = mBeaconsHashMap.get(app);
                }
                else
                {
                    // ...create a new list with new beacons
                    beaconsToWatch = new CopyOnWriteArrayList<Beacon>();
                    mBeaconsHashMap.put(app, beaconsToWatch);
                }

                for(int j = 0; j < beacons.length; j++)
                {
                    Beacon b = beacons[j];

                    // Duplicates are filtered with Beacon.equals, so adding the same beacon twice
                    // keeps a single entry.
                    if(!beaconsToWatch.contains(b))
                    {
                        beaconsToWatch.add(b);
                        Log.internal("A4SBeaconService|Registered to beacon : " + b.getUuid());
                    }
                    else
                    {
                        Log.internal("A4SBeaconService|Already registered to beacon : " + b.getUuid());
                    }
                }
            }
        }

        /**
         * Returns the required version of AIDL library
         *
         * @return The required version of AIDL library
         */
        @Override
        public long getVersion() throws RemoteException
        {
            // Matches the version 3 that the service puts in its QUERY and TRIGGER broadcasts.
            return 3L;
        }
    }

    /**
     * Runnable used to stop the scan and restart it after a specific time.
     */
    private final class StopScanRunnable implements Runnable
    {
        /**
         * Ends the 10000 ms scan window and then waits mTimeBetweenScan. startListening reset that
         * value to INITIAL_TIME_BETWEEN_SCAN before it started this scan.
         */
        @Override
        public void run()
        {
            stopListening();
            mHandler.postDelayed(mStartScanRunnable, mTimeBetweenScan);
        }
    }

    /**
     * Runnable used to start the scan.
     */
    private final class StartScanRunnable implements Runnable
    {
        /**
         * Runs on the main-looper Handler, like the stop runnable, so every step of the scan loop
         * happens on one thread.
         */
        @Override
        public void run()
        {
            startListening();
        }
    }

    /**
     * Callback executed after each scan.
     */
    private final class BeaconsReceivedCallback implements A4S.Callback<List<SimpleBeacon>>
    {
        /**
         * Ages remembered beacons and merges in the new results. Then, for each app, it builds one
         * TRIGGER broadcast with enter transitions for detected beacons that app subscribes to and
         * exit transitions for remembered beacons missed MAX_NO_DETECT_FOR_EXIT times.
         */
        @Override
        public void onResult(List<SimpleBeacon> beacons)
        {
            SharedPreferences.Editor editor = mPreferences.edit();

            // Aging runs before merging. A beacon found in this scan is therefore replaced by the
            // fresh object from the results instead of keeping an incremented count.
            Log.info("A4SBeaconService|Found " + beacons.size() + " beacons");

            // For any previously detected beacon, increment its noDetectionCounter.
            incrementPreviousDetectedBeacons();

            // Save any new beacon to send them the watching apps.
            addNewDetectedBeacons(beacons);

            Set<String> keys = mBeaconsHashMap.keySet();
            // Every app checks the same previous beacons, even those an earlier app removed.
            List<SimpleBeacon> previousBeacons = new ArrayList<SimpleBeacon>(mPreviousBeacons);

            Log.info("A4SBeaconService|Currently registered applications to beacon detection : " + mBeaconsHashMap.size());

            // If an app removes its last beacon during this loop, getUuidsForPackage and
            // getBeaconId return an empty list and null rather than failing.
            for(String key : keys)
            {
                Log.internal("Searching matching beacons for application : " + key);

                // Get the beacons subscription for the current application in the loop
                ArrayList<String> uuids = getUuidsForPackage(key);

                // Prepare a broadcast intent for the corresponding application.
                Intent brcastIntent = new Intent("com.ad4screen.sdk.intent.action.TRIGGER");
                brcastIntent.addCategory("com.ad4screen.sdk.intent.category.BEACON_NOTIFICATIONS");
                brcastIntent.setPackage(key);
                Bundle extras = new Bundle();

                int position = 0;

                // Add all beacons detected by this app
                for(SimpleBeacon beacon : beacons)
                {
                    // A detected beacon is reported as an enter, with transition 1, on every scan
                    // it appears in, not only on the first.
                    if(!uuids.contains(beacon.getUuid()))
                    {
                        continue;
                    }

                    Log.internal("Beacon "+beacon.getUuid()+" has been detected, enter transition will be transferred to "+key);
                    Bundle toAdd = createBeaconBundle(key, beacon);
                    toAdd.putInt("transition", 1);
                    // Entries are keyed "0", "1" and so on, enters first and then exits, so
                    // position ends as the number of entries in the payload.
                    extras.putBundle(String.valueOf(position), toAdd);
                    position++;
                }

                // For all beacons previously detected, check if each of them is registered for this app. So we can detect the out of range transition
                for(SimpleBeacon b : previousBeacons)
                {
                    String preferenceKey = b.getUuid() + "-" + b.getMajor() + "-" + b.getMinor();
                    // Example: with MAX_NO_DETECT_FOR_EXIT at 5, a beacon at count 4 that is
                    // missing from this scan reaches 5 during aging and is handled here. It is
                    // dropped from memory and preferences whether or not this app subscribes to
                    // it.
                    if(b.getNoDetectCount() >= MAX_NO_DETECT_FOR_EXIT)
                    {
                        if(uuids.contains(b.getUuid()))
                        {
                            Log.internal("Beacon "+b.getUuid()+" is now not in range, exit transition will be transferred to "+key);
                            Bundle toAdd = createBeaconBundle(key, b);
                            // Transition 0 marks an exit, as opposed to 1 for an enter.
                            toAdd.putInt("transition", 0);
                            extras.putBundle(String.valueOf(position), toAdd);
                            position++;

                            // We can now remove the beacon as we are sure the app is informed of the exit from the range.
                            mPreviousBeacons.remove(b);
                            editor.remove(preferenceKey);
                        }
                        else
                        {
                            // We can remove it because this app is no longer interested in this beacon.
                            mPreviousBeacons.remove(b);
                            editor.remove(preferenceKey);
                        }
                    }
                }

                // Commits once per app, including the removals of beacons that produced no
                // broadcast.
                editor.commit();

                // Notify the watching app
                if(!extras.isEmpty())
                {
                    // Apps with nothing to report get no broadcast. The permission argument limits
                    // delivery to receivers that hold the app's own A4S_SEND permission.
                    brcastIntent.setPackage(key);
                    brcastIntent.putExtra("version", 3);
                    brcastIntent.putExtra("com.ad4screen.sdk.extra.BEACON_PAYLOAD", extras);
                    Log.info("Sending broadcast to " + key + " containing " + position + " beacon(s)");
                    sendBroadcast(brcastIntent, key + ".permission.A4S_SEND");
                }
            }
        }

        /**
         * Add new detected beacons.
         *
         * @param beacons the new detected beacons.
         */
        private void addNewDetectedBeacons(List<SimpleBeacon> beacons)
        {
            // remove relies on SimpleBeacon.equals to find the remembered copy. The scanned object
            // takes its place at the end of the list.
            for(SimpleBeacon beacon : beacons)
            {
                mPreviousBeacons.remove(beacon);
                mPreviousBeacons.add(beacon);
            }
        }

        /**
         * Update all beacons previously detected.
         */
        private void incrementPreviousDetectedBeacons()
        {
            // Beacons found in this scan are also incremented here, but addNewDetectedBeacons
            // replaces them right after.
            for(SimpleBeacon beacon : mPreviousBeacons)
            {
                beacon.setNoDetectCount(beacon.getNoDetectCount() + 1);
            }
        }

        /**
         * Create a Bundle for the broadcast intent.
         */
        private Bundle createBeaconBundle(String packageName, SimpleBeacon simpleBeacon)
        {
            Bundle extra = new Bundle();
            // id is the subscribing app's own Beacon id. It is null when no subscription of that
            // app matches on major and minor as well as on UUID.
            extra.putString("id", getBeaconId(simpleBeacon, packageName));
            extra.putString("uuid", simpleBeacon.getUuid());
            extra.putInt("maj", simpleBeacon.getMajor());
            extra.putInt("min", simpleBeacon.getMinor());
            extra.putInt("power", simpleBeacon.getMeasuredPower());
            extra.putDouble("dist", simpleBeacon.getDistance());
            extra.putString("acc", simpleBeacon.getProximity().toString());
            extra.putInt("rssi", simpleBeacon.getRssi());
            // date is the time this bundle is built, not the time the beacon was detected.
            extra.putLong("date", System.currentTimeMillis());
            return extra;
        }

        /**
         * Fetch the beacon id for the beacon and the calling application.
         */
        private String getBeaconId(SimpleBeacon beacon, String packageName)
        {
            CopyOnWriteArrayList<Beacon> beacons = mBeaconsHashMap.get(packageName);

            // The app may have removed its last beacon from a binder thread meanwhile.
            if(beacons == null)
            {
                return null;
            }

            for(Beacon b : beacons)
            {
                // Matches on case-insensitive UUID plus exact major and minor, and the first match
                // wins.
                if(b != null && b.getUuid() != null && b.getUuid().equalsIgnoreCase(beacon.getUuid()) && b.getMajor() == beacon.getMajor() && b.getMinor() == beacon.getMinor())
                {
                    return b.getId();
                }
            }

            return null;
        }

        /**
         * Not used here
         */
        @Override
        public void onError(int errorCode, String errorMessage)
        {
            // Not handled
        }
    }
}
