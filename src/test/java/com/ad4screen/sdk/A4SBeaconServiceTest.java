/*
 * Drives the beacon service under Robolectric to check its scan cycle and the broadcasts it sends.
 * Each test starts with one subscription, the door beacon, on an enabled Bluetooth LE adapter. It
 * feeds adverts into the running scans through BeaconHostExample.hear and moves the main looper's
 * clock forward past scan ends. Results are read from the recorded TRIGGER broadcasts, the shadow
 * scanner's active scans, the service's preferences and the alarm manager. The timings assume a 10
 * s scan followed by a 5 s pause, so one cycle every 15 s.
 */
package com.ad4screen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.ad4screen.sdk.plugins.beacons.IBeaconService;
import com.ad4screen.sdk.plugins.model.Beacon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class A4SBeaconServiceTest
{
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /**
     * Advert heard for the subscribed beacon. The tests expect it to give UUID with major 1, minor
     * 2 and measured power -59.
     */
    static final String ADVERT = "0201061AFF4C000215F7826DA64FA24E988024BC5B71E0893E00010002C5";
    private static final String OTHER_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * Advert of a second beacon, OTHER_UUID with major 3 and minor 4. No app subscribes to it
     * until a test adds it through the binder.
     */
    private static final String OTHER_ADVERT = "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000030004BB";
    /**
     * Key under which the service is expected to save the door beacon in its preferences: uuid,
     * major and minor joined by dashes.
     */
    private static final String KEY = UUID + "-1-2";

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // A4S.get returns one shared instance, so the list is cleared first to drop subscriptions
        // left over from earlier tests.
        A4S.get(app).getBeacons().clear();
        A4S.get(app).getBeacons().add(new Beacon("door", UUID, 1, 2));
    }

    private ServiceController<A4SBeaconService> start()
    {
        ServiceController<A4SBeaconService> service = Robolectric.buildService(A4SBeaconService.class).create();
        // Idling the main looper once runs whatever create queued on it, so the first QUERY and
        // scan are in place when the test checks.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static void idleFor(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean scanning()
    {
        // getBluetoothLeScanner gives null while the adapter is off, so a disabled adapter counts
        // as not scanning.
        return adapter.getBluetoothLeScanner() != null && !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    /**
     * The beacon bundles of every TRIGGER sent to a package so far, in order.
     */
    private List<Bundle> triggered(String packageName)
    {
        List<Bundle> bundles = new ArrayList<Bundle>();
        for(Intent intent : shadowOf(app).getBroadcastIntents())
        {
            // Only TRIGGER broadcasts addressed to the given package count, and each one must
            // carry version 3.
            if("com.ad4screen.sdk.intent.action.TRIGGER".equals(intent.getAction()) && packageName.equals(intent.getPackage()))
            {
                assertEquals(3, intent.getIntExtra("version", 0));
                Bundle payload = intent.getBundleExtra("com.ad4screen.sdk.extra.BEACON_PAYLOAD");
                // The payload keys its bundles "0", "1" and so on, so reading the indices up to
                // size keeps their order.
                for(int i = 0; i < payload.size(); i++)
                {
                    bundles.add(payload.getBundle(String.valueOf(i)));
                }
            }
        }
        return bundles;
    }

    private SharedPreferences preferences()
    {
        // Name of the preferences file the tests expect the service to save missed beacons to, on
        // destroy and on task removal.
        return app.getSharedPreferences("com.a4s.sdk.beacons", Context.MODE_PRIVATE);
    }

    @Test
    public void startQueriesTheAppsAndScansForTheirBeacons()
    {
        start();

        assertTrue(scanning());
        Intent query = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.ad4screen.sdk.intent.action.QUERY", query.getAction());
        assertEquals(3, query.getIntExtra("version", 0));
    }

    @Test
    public void startStopsItselfWithoutBluetoothLeOrSubscriptions()
    {
        // Without the Bluetooth LE feature, the service stops itself before sending any QUERY.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With the feature but no subscription, it also stops itself, and no scan is started.
        A4S.get(app).getBeacons().clear();
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        assertFalse(scanning());
    }

    @Test
    public void scanLastsTenSecondsAndTheNextStartsFiveSecondsLater()
    {
        start();
        // The first scan runs from 0 s to 10 s, then pauses until 15 s, when the next scan starts.
        idleFor(9);
        assertTrue(scanning());
        idleFor(1);
        assertFalse(scanning());
        idleFor(4);
        assertFalse(scanning());
        idleFor(1);
        assertTrue(scanning());
    }

    @Test
    public void bluetoothOffRetriesWithAGrowingDelay()
    {
        shadowOf(adapter).setEnabled(false);
        start();
        idleFor(6);
        shadowOf(adapter).setEnabled(true);

        // Tries at 0 s and 5 s failed, so the next try waits 10 s.
        idleFor(8);
        assertFalse(scanning());
        idleFor(1);
        assertTrue(scanning());
    }

    @Test
    public void bluetoothOffReportsEmptyScansOnceBeaconsWereSeen()
    {
        start();
        BeaconHostExample.hear(adapter, ADVERT, -65);
        // The first scan hears the beacon and sends its enter when it ends at 10 s.
        idleFor(11);
        shadowOf(adapter).setEnabled(false);

        // Five empty scans, one each 5 s from 15 s, end in the exit.
        idleFor(24);
        List<Bundle> bundles = triggered(app.getPackageName());
        assertEquals(2, bundles.size());
        assertEquals(0, bundles.get(1).getInt("transition"));
    }

    @Test
    public void subscribedBeaconEntersOnceThenExitsAfterFiveMissedScans()
    {
        ServiceController<A4SBeaconService> service = start();
        // The second hearing of the same beacon merges with the first and keeps rssi -65.
        // OTHER_ADVERT is not subscribed, so it triggers nothing.
        BeaconHostExample.hear(adapter, ADVERT, -65);
        BeaconHostExample.hear(adapter, ADVERT, -70);
        BeaconHostExample.hear(adapter, OTHER_ADVERT, -65);
        idleFor(10);

        List<Bundle> bundles = triggered(app.getPackageName());
        assertEquals(1, bundles.size());
        Bundle enter = bundles.get(0);
        assertEquals(1, enter.getInt("transition"));
        assertEquals("door", enter.getString("id"));
        assertEquals(UUID, enter.getString("uuid"));
        assertEquals(1, enter.getInt("maj"));
        assertEquals(2, enter.getInt("min"));
        assertEquals(-59, enter.getInt("power"));
        assertEquals(-65, enter.getInt("rssi"));
        // Measured power -59 and rssi -65 give 10^(6/20), about 2 m, which is NEAR.
        assertEquals(Math.pow(10, 6 / 20.0), enter.getDouble("dist"), 1e-9);
        assertEquals("NEAR", enter.getString("acc"));
        assertEquals(System.currentTimeMillis(), enter.getLong("date"), 1000);
        // The broadcast reached BeaconReceiver, which holds the permission it was sent with.
        assertEquals(1, ShadowLog.getLogsForTag("A4S").stream().filter(l -> l.msg.startsWith("A4S|Beacon triggered")).count());

        // Four more scans end at 25, 40, 55 and 70 s without the beacon. Four misses send nothing
        // yet.
        idleFor(4 * 15);
        assertEquals(1, triggered(app.getPackageName()).size());
        // The fifth miss, in the scan that ends at 85 s, sends the exit.
        idleFor(15);
        bundles = triggered(app.getPackageName());
        assertEquals(2, bundles.size());
        assertEquals(0, bundles.get(1).getInt("transition"));
        assertEquals(UUID, bundles.get(1).getString("uuid"));

        // Once the exit is sent, the beacon is not saved any more.
        service.destroy();
        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void binderAddsAndRemovesSubscriptionsUntilTheServiceStops() throws Exception
    {
        ServiceController<A4SBeaconService> service = start();
        IBeaconService binder = IBeaconService.Stub.asInterface(service.get().onBind(new Intent(app, A4SBeaconService.class)));
        assertEquals(3L, binder.getVersion());

        binder.add("com.other.app", new Beacon[] {new Beacon("desk", OTHER_UUID, 3, 4)});
        // Waiting until the scan that starts at 15 s makes sure the scan the adverts are fed to
        // began after the add.
        idleFor(15);
        BeaconHostExample.hear(adapter, OTHER_ADVERT, -65);
        BeaconHostExample.hear(adapter, ADVERT, -65);
        // One scan hears both beacons, and each app is expected to get only its own beacon, sent
        // to its own package.
        idleFor(10);
        assertEquals("desk", triggered("com.other.app").get(0).getString("id"));

        // Both are missed five scans: each app gets the exit of its own beacon.
        idleFor(5 * 15);
        assertEquals(0, triggered("com.other.app").get(1).getInt("transition"));
        assertEquals(0, triggered(app.getPackageName()).get(1).getInt("transition"));

        binder.remove("com.other.app", new String[] {OTHER_UUID});
        // The removal happened at 100 s, before the scan that starts at 105 s. That scan no longer
        // listens for OTHER_UUID, so hearing it sends nothing new.
        idleFor(5);
        BeaconHostExample.hear(adapter, OTHER_ADVERT, -65);
        idleFor(10);
        assertEquals(2, triggered("com.other.app").size());

        service.destroy();
        ShadowLog.clear();
        // After destroy, the binder can still be called, but the service only logs that it ignores
        // the add.
        binder.add("com.other.app", new Beacon[] {new Beacon("desk", OTHER_UUID, 3, 4)});
        assertEquals("A4SBeaconService|Service stopped, ignoring add command", ShadowLog.getLogsForTag("A4S").get(0).msg);
    }

    @Test
    public void destroyStopsTheScanAndSavesBeaconsThatTheNextStartRestores()
    {
        ServiceController<A4SBeaconService> service = start();
        BeaconHostExample.hear(adapter, ADVERT, -65);
        idleFor(15);
        assertTrue(scanning());
        service.destroy();
        assertFalse(scanning());
        assertTrue(preferences().contains(KEY));

        // Restored with the two scans it missed (the stopped one and the save), so three more make the exit.
        start();
        // Scans end at 10, 25 and 40 s, adding the three misses. The enter came from the first
        // service instance, so there are two bundles in all.
        idleFor(2 * 15 + 10);
        List<Bundle> bundles = triggered(app.getPackageName());
        assertEquals(2, bundles.size());
        assertEquals(0, bundles.get(1).getInt("transition"));
    }

    @Test
    public void taskRemovedSavesAndRestartsTheServiceThirtySecondsLater()
    {
        ServiceController<A4SBeaconService> service = start();
        BeaconHostExample.hear(adapter, ADVERT, -65);
        idleFor(10);

        service.get().onTaskRemoved(null);

        assertTrue(preferences().contains(KEY));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // ELAPSED_REALTIME counts time since boot, so the restart fires 30000 ms after the removal
        // whatever the wall clock shows.
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.triggerAtTime);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(A4SBeaconService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
