package com.ad4screen.sdk.plugins.beacons.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.beacons.compatibility.API18;
import com.ad4screen.sdk.plugins.beacons.compatibility.API21;
import com.ad4screen.sdk.plugins.beacons.compatibility.BeaconDetector;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;

import java.util.List;

public class Utils
{
    final private static char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex, two characters per byte with no separators. Byte i sits at characters 2i and
     * 2i+1, which the UUID substrings rely on. Example: {0x4C, -1} gives "4cff".
     */
    public static final String scanRecordAsHex(final byte[] data)
    {
        final StringBuilder hex = new StringBuilder(data.length * 2);

        for (final byte b : data)
        {
            // The mask is needed because byte is sign-extended: -1 >> 4 is still -1, and & 0x0F
            // turns it into 15.
            hex.append(hexDigits[(b >> 4) & 0x0F]);
            hex.append(hexDigits[b & 0x0F]);
        }

        return hex.toString();
    }

    /**
     * Walks advertising structures laid out as length, type, data. Returns null if the first
     * manufacturer-specific field is not an iBeacon, or if there is no such field.
     */
    public static SimpleBeacon beaconFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        final String advData = scanRecordAsHex(scanRecord);

        int index = 0;
        int fieldLength;
        int fieldType;

        String uuid;
        int major;
        int minor;
        int txPower;

        while (index < scanRecord.length)
        {
            fieldLength = unsignedByteToInt(scanRecord[index]);

            // A zero length marks the end of the meaningful data, and the rest is padding.
            if (fieldLength == 0)
            {
                break;
            }

            index++;

            if (index >= scanRecord.length)
            {
                break;
            }

            fieldType = unsignedByteToInt(scanRecord[index]);
            if (fieldType == 0xFF) //Check for Manufacturer Specific Data Field
            {
                // The length covers the type byte plus 25 data bytes: a 2-byte company id, 0x02,
                // 0x15, a 16-byte UUID, major, minor and tx power.
                if (fieldLength == 26) //Length of an iBeacon manufacturer data field
                {
                    int beaconCid = (unsignedByteToInt(scanRecord[index + 1]) << 8)
                            | unsignedByteToInt(scanRecord[index + 2]);

                    // The company id is read big-endian, so a little-endian 0x004C shows up as
                    // 0x4C00.
                    if((beaconCid == 0x4C00) && (unsignedByteToInt(scanRecord[index+3]) == 0x2) && (unsignedByteToInt(scanRecord[index+4]) == 0x15))
                    {
                        // We have found our Beacon indeed, Lets get UUID / Major / Minor / Tx-Power ..

                        uuid = String.format("%s-%s-%s-%s-%s", advData.substring((index + 5)*2, (index + 9)*2), advData.substring((index + 9)*2, (index + 11)*2), advData.substring((index + 11)*2, (index + 13)*2), advData.substring((index + 13)*2, (index + 15)*2), advData.substring((index + 15)*2, (index + 21)*2));
                        // Major and minor are unsigned big-endian 16-bit values from 0 to 65535.
                        // Example: bytes 0x01 0x02 give 258.
                        major = unsignedByteToInt(scanRecord[index + 21]) * 0x100 + unsignedByteToInt(scanRecord[index + 22]);
                        minor = unsignedByteToInt(scanRecord[index + 23]) * 0x100 + unsignedByteToInt(scanRecord[index + 24]);
                        // Kept signed on purpose, since 0xC5 becomes -59 rather than 197.
                        txPower = scanRecord[index + 25];

                        return new SimpleBeacon(device.getName(), device.getAddress(), uuid, major, minor, rssi, txPower, 0);
                    }
                }

                // Only the first manufacturer-specific field is examined, and any other payload
                // ends parsing.
                return null;
            }
            else
            {
                // Index points at the type byte, and the length covers the type and data bytes,
                // so adding fieldLength lands on the next length byte.
                index += fieldLength;
            }
        }

        return null;
    }

    public static boolean isBluetoothAvailable(BluetoothAdapter adapter) {
        try
        {
            // A missing BLUETOOTH permission raises SecurityException, which is treated as
            // unavailable.
            return adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON;
        }
        catch (SecurityException e)
        {
            Log.debug("BLUETOOTH permission denied", e);
            return false;
        }
    }

    /**
     * Checks if a service has been declared in the main application
     *
     * @param context Application context
     * @param serviceClass The service class
     * @return true if the service has been declared in the main application
     */
    public static boolean isServiceDeclared(final Context context, Class<? extends Service> serviceClass)
    {
        if(context == null)
        {
            return false;
        }

        final Context appContext = context.getApplicationContext();

        try {
            // Any failure, including NameNotFoundException, counts as not declared.
            appContext.getPackageManager().getServiceInfo(new ComponentName(appContext, serviceClass), PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Load metadata, declared in the android manifest, from the main application
     *
     * @param context Application context
     * @param metadata Metadata name or key
     * @param serviceClass The service class
     * @return metadata value
     */
    public static String loadServiceMetadata(final Context context, final String metadata, Class<? extends Service> serviceClass)
    {
        if(context == null)
        {
            return null;
        }

        final Context appContext = context.getApplicationContext();
        try
        {
            final ServiceInfo service = appContext.getPackageManager().getServiceInfo(new ComponentName(appContext, serviceClass), PackageManager.GET_META_DATA);

            if(service.metaData == null)
            {
                return null;
            }

            if(!service.metaData.containsKey(metadata))
            {
                return null;
            }

            // toString lets non-string metadata such as integers or booleans come back as text.
            return service.metaData.get(metadata).toString();
        }
        catch (Exception e)
        {
            Log.internal("Could not load service metadata", e);
            return null;
        }
    }

    /**
     * Returns a beacon detector adapted depending of the SDK version
     *
     * @param callback the callback to notify of the beacons detection results
     * @return a beacon detector
     */
    public static BeaconDetector getBeaconDetector(A4S.Callback<List<SimpleBeacon>> callback)
    {
        // BluetoothLeScanner exists only from API 21, so older devices use the adapter's
        // startLeScan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return new API18.BeaconDetectorAPI18(callback);
        }
        else
        {
            return new API21.BeaconDetectorAPI21(callback);
        }
    }

    private static int unsignedByteToInt(byte b)
    {
        return b & 0xFF;
    }
}
