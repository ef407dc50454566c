/*
 * Holds one beacon heard in a scan: its uuid, major and minor, the device's name and address, the
 * rssi heard, the power it advertises, and a mutable count of scans it has been missed in.
 * Distance and proximity are worked out from the two signal values on each call, not stored.
 * toJSON and fromJSON turn a beacon into a JSON string and back. Equality and hashing use only
 * uuid, major and minor, so a beacon heard again with another rssi or miss count matches the
 * earlier entry.
 */
package com.ad4screen.sdk.plugins.beacons.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon heard during a scan, with the number of scans it has been missed since.
 */
public class SimpleBeacon
{
    /**
     * How close the beacon is, derived from its distance.
     */
    public enum Proximity
    {
        IMMEDIATE, NEAR, FAR
    }

    /**
     * Path loss exponent of the log-distance model, 2 in free space.
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private final String mName;
    private final String mAddress;
    private final String mUuid;
    private final int mMajor;
    private final int mMinor;
    private final int mRssi;
    private final int mMeasuredPower;
    /**
     * The only mutable field. It is left out of equals and hashCode, so changing it does not move
     * the beacon inside a hash set or map.
     */
    private int mNoDetectCount;

    public SimpleBeacon(String name, String address, String uuid, int major, int minor, int rssi, int measuredPower, int noDetectCount)
    {
        mName = name;
        mAddress = address;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mRssi = rssi;
        mMeasuredPower = measuredPower;
        mNoDetectCount = noDetectCount;
    }

    public String getUuid()
    {
        return mUuid;
    }

    public int getMajor()
    {
        return mMajor;
    }

    public int getMinor()
    {
        return mMinor;
    }

    public int getRssi()
    {
        return mRssi;
    }

    /**
     * @return the rssi the beacon advertises at one meter
     */
    public int getMeasuredPower()
    {
        return mMeasuredPower;
    }

    public int getNoDetectCount()
    {
        return mNoDetectCount;
    }

    public void setNoDetectCount(int noDetectCount)
    {
        mNoDetectCount = noDetectCount;
    }

    /**
     * Estimated distance in meters: the measured power is the rssi at one meter, and each tenfold of
     * distance loses 10 * PATH_LOSS_EXPONENT dB. Example: measured power -59 and rssi -79 give 10 m.
     */
    public double getDistance()
    {
        // Equal rssi and measured power give 10^0 = 1 m. An rssi stronger than the measured power
        // makes the exponent negative and the distance less than 1 m.
        return Math.pow(10.0, (mMeasuredPower - mRssi) / (10.0 * PATH_LOSS_EXPONENT));
    }

    /**
     * @return IMMEDIATE under half a meter, NEAR under 4 meters, FAR beyond
     */
    public Proximity getProximity()
    {
        final double distance = getDistance();
        // Each upper bound is exclusive: exactly 0.5 m is NEAR, and exactly 4 m is FAR.
        if(distance < 0.5)
        {
            return Proximity.IMMEDIATE;
        }
        return distance < 4.0 ? Proximity.NEAR : Proximity.FAR;
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        // A null name or address leaves the key out, because JSONObject.put removes a key that is
        // given null. fromJSON then reads it back as null through optString's fallback.
        json.put("name", mName);
        json.put("address", mAddress);
        json.put("uuid", mUuid);
        json.put("major", mMajor);
        json.put("minor", mMinor);
        json.put("rssi", mRssi);
        json.put("power", mMeasuredPower);
        json.put("noDetectCount", mNoDetectCount);
        return json;
    }

    public static SimpleBeacon fromJSON(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        // The uuid and the five numbers are required: a missing key makes getString or getInt
        // throw JSONException.
        return new SimpleBeacon(o.optString("name", null), o.optString("address", null), o.getString("uuid"),
                o.getInt("major"), o.getInt("minor"), o.getInt("rssi"), o.getInt("power"), o.getInt("noDetectCount"));
    }

    /**
     * Two beacons are the same when uuid, major and minor match, whatever was measured.
     */
    @Override
    public boolean equals(Object o)
    {
        // The check uses instanceof, not a class comparison, so an instance of a subclass with the
        // same uuid, major and minor also compares equal.
        if(!(o instanceof SimpleBeacon))
        {
            return false;
        }
        SimpleBeacon other = (SimpleBeacon) o;
        return mMajor == other.mMajor && mMinor == other.mMinor && (mUuid == null ? other.mUuid == null : mUuid.equals(other.mUuid));
    }

    @Override
    public int hashCode()
    {
        return 31 * (31 * (mUuid == null ? 0 : mUuid.hashCode()) + mMajor) + mMinor;
    }
}
