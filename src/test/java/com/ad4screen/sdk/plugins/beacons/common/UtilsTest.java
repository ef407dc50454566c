/*
 * Tests the Utils helpers: parsing a beacon advert into a SimpleBeacon, choosing and running a
 * BeaconDetector, and reading a service's manifest metadata. Adverts are given as hex and turned
 * into bytes with BeaconHostExample.bytes. The detector test drives the API 18 scan path directly
 * through the shadow adapter's LE scan callback.
 */
package com.ad4screen.sdk.plugins.beacons.common;

import static com.ad4screen.sdk.BeaconHostExample.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.A4SBeaconService;
import com.ad4screen.sdk.plugins.beacons.compatibility.API18;
import com.ad4screen.sdk.plugins.beacons.compatibility.API21;
import com.ad4screen.sdk.plugins.beacons.compatibility.BeaconDetector;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    @Test
    public void beaconFromLeScanReadsAStandardIBeaconAdvertOnly()
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        // The uuid, major, minor and power come from the advert bytes. The rssi is the one passed
        // in, since it is not part of the advert.
        SimpleBeacon beacon = Utils.beaconFromLeScan(device, -65, bytes("0201061AFF4C000215F7826DA64FA24E988024BC5B71E0893E00010002C5"));
        assertEquals(UUID, beacon.getUuid());
        assertEquals(1, beacon.getMajor());
        assertEquals(2, beacon.getMinor());
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals(-65, beacon.getRssi());
        // The same field with no flags field before it
        assertEquals(UUID, Utils.beaconFromLeScan(device, -65, bytes("1AFF4C000215F7826DA64FA24E988024BC5B71E0893E00010002C5")).getUuid());

        // A manufacturer field of another company
        assertNull(Utils.beaconFromLeScan(device, -65, bytes("0201061AFF59000215F7826DA64FA24E988024BC5B71E0893E00010002C5")));
    }

    @Test
    public void detectorsReportEachSubscribedBeaconOnce()
    {
        // The API 21 detector is expected even for a null argument.
        assertTrue(Utils.getBeaconDetector(null) instanceof API21.BeaconDetectorAPI21);

        final List<SimpleBeacon> found = new ArrayList<SimpleBeacon>();
        // The callback only gathers what stopLeScan hands it, and errors are ignored here.
        BeaconDetector detector = new API18.BeaconDetectorAPI18(new A4S.Callback<List<SimpleBeacon>>()
        {
            @Override
            public void onResult(List<SimpleBeacon> result)
            {
                found.addAll(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage)
            {
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

        // The filter list holds only UUID, so the third advert below, which has another uuid, must
        // be dropped.
        detector.startLeScan(adapter, new ArrayList<String>(Arrays.asList(UUID)));
        // The API 18 detector registers a single BluetoothAdapter.LeScanCallback, which is fetched
        // here to feed adverts by hand.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(device, -65, bytes("0201061AFF4C000215F7826DA64FA24E988024BC5B71E0893E00010002C5"));
        // The same beacon again with a weaker rssi is merged with the first hearing, which keeps
        // -65.
        callback.onLeScan(device, -70, bytes("0201061AFF4C000215F7826DA64FA24E988024BC5B71E0893E00010002C5"));
        callback.onLeScan(device, -65, bytes("0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000030004BB"));
        detector.stopLeScan(adapter);

        assertEquals(1, found.size());
        assertEquals(-65, found.get(0).getRssi());
        // stopLeScan must also unregister the callback from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void loadServiceMetadataGivesTheValueAsText() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(Utils.loadServiceMetadata(null, "interval", A4SBeaconService.class));
        // A missing context and missing manifest metadata both give null.
        assertNull(Utils.loadServiceMetadata(app, "interval", A4SBeaconService.class));

        ServiceInfo service = app.getPackageManager().getServiceInfo(new ComponentName(app, A4SBeaconService.class), PackageManager.GET_META_DATA);
        service.metaData = new Bundle();
        service.metaData.putInt("interval", 5);
        // The metadata is stored as an int, and loadServiceMetadata returns it as the string "5".
        shadowOf(app.getPackageManager()).addOrUpdateService(service);

        assertEquals("5", Utils.loadServiceMetadata(app, "interval", A4SBeaconService.class));
        assertNull(Utils.loadServiceMetadata(app, "other", A4SBeaconService.class));
    }
}
