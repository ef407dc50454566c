/*
 * Runs the beacon plug-in end to end on a simulated device as a command-line example. main passes
 * its arguments through a system property, runs the single test with JUnitCore and prints each
 * failure's trace. The test turns the arguments into subscriptions and adverts, creates and binds
 * the service, then plays one scan that hears the adverts and five that hear nothing. bytes and
 * hear also serve the other tests.
 */
package com.ad4screen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ad4screen.sdk.plugins.BeaconPlugin;
import com.ad4screen.sdk.plugins.beacons.IBeaconService;
import com.ad4screen.sdk.plugins.model.Beacon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

/**
 * Start of the plug-in in its host. Robolectric is Android here and the A4S stand-in is the SDK; this
 * class does only the device's and the SDK's part.
 * Arguments: the app's subscriptions as id,uuid,major,minor, and the adverts (hex) heard in the first scan.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconHostExample
{
    /**
     * Signal strength every advert is heard with.
     */
    static final int RSSI = -65;

    /**
     * System property carrying main's arguments, since Robolectric runs this class in a class loader of its own.
     */
    private static final String ARGS = "beacons.example.args";

    public static void main(String[] args)
    {
        // The arguments are joined with single spaces here and split again on runs of spaces in
        // run, so an argument that contains a space is split in two.
        System.setProperty(ARGS, String.join(" ", args));
        List<Failure> failures = JUnitCore.runClasses(BeaconHostExample.class).getFailures();
        for(Failure failure : failures)
        {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a main looper thread behind.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    public static byte[] bytes(String hex)
    {
        // Two hex digits make one byte, high digit first. An odd final digit is dropped, and a
        // pair that is not hex throws NumberFormatException. Example: "FF" parses to 255, which
        // the cast stores as -1.
        byte[] bytes = new byte[hex.length() / 2];
        for(int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Hands an advert, as hex, to each scan the radio is running.
     */
    static void hear(BluetoothAdapter adapter, String hex, int rssi)
    {
        // Every advert comes from the same device address with timestamp 0, so beacons differ only
        // by the advert's content.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes(hex)), rssi, 0L);
        // With no active scan the advert is dropped, so callers first idle the looper until a scan
        // is running.
        for(ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())
        {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // The device: Bluetooth LE, switched on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        // The SDK: the app's subscriptions, the plug-in class, the service and its binder
        List<String> adverts = new ArrayList<String>();
        for(String arg : System.getProperty(ARGS, "").split(" +"))
        {
            String[] fields = arg.split(",");
            // An argument with exactly four comma-separated fields is a subscription
            // id,uuid,major,minor, and any other non-empty argument is an advert. With no
            // arguments the property is empty, split gives one empty string, and nothing is added.
            if(fields.length == 4)
            {
                A4S.get(app).getBeacons().add(new Beacon(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3])));
            }
            else if(!arg.isEmpty())
            {
                adverts.add(arg);
            }
        }
        // The class is loaded by name and cast, so this throws at run time if the class is missing
        // or is not a BeaconPlugin.
        BeaconPlugin plugin = (BeaconPlugin) Class.forName("com.ad4screen.sdk.plugins.beacons.Beacon").getDeclaredConstructor().newInstance();
        System.out.println("isBeaconServiceDeclared: " + plugin.isBeaconServiceDeclared(app));
        System.out.println("getPluginVersion: " + plugin.getPluginVersion());
        ServiceController<A4SBeaconService> service = Robolectric.buildService(A4SBeaconService.class).create();
        IBeaconService binder = IBeaconService.Stub.asInterface(service.get().onBind(new Intent(app, A4SBeaconService.class)));
        System.out.println("getVersion: " + binder.getVersion());

        // Android: QUERY, the first scan hearing the adverts, then five scans hearing nothing
        shadowOf(Looper.getMainLooper()).idle();
        for(String advert : adverts)
        {
            hear(adapter, advert, RSSI);
        }
        // The wait is 10 s for the first scan plus 15 s for each of five more, enough for every
        // heard beacon to be missed five times and get its exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10 + 5 * 15));
        service.destroy();
    }
}
