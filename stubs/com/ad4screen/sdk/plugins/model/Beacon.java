/*
 * Immutable Parcelable value; CREATOR reads fields in the order writeToParcel writes them, and
 * hashCode leaves out mId, which equals still permits.
 */
package com.ad4screen.sdk.plugins.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the host SDK's beacon subscription, not the real SDK: the app's id for the beacon and the
 * uuid, major and minor it listens for.
 */
public class Beacon implements Parcelable
{
    public static final Creator<Beacon> CREATOR = new Creator<Beacon>()
    {
        @Override
        public Beacon createFromParcel(Parcel in)
        {
            return new Beacon(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Beacon[] newArray(int size)
        {
            return new Beacon[size];
        }
    };

    private final String mId;
    private final String mUuid;
    private final int mMajor;
    private final int mMinor;

    public Beacon(String id, String uuid, int major, int minor)
    {
        mId = id;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
    }

    public String getId()
    {
        return mId;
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

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mId);
        dest.writeString(mUuid);
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
    }

    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof Beacon))
        {
            return false;
        }
        Beacon other = (Beacon) o;
        return mMajor == other.mMajor && mMinor == other.mMinor
                && (mId == null ? other.mId == null : mId.equals(other.mId))
                && (mUuid == null ? other.mUuid == null : mUuid.equals(other.mUuid));
    }

    @Override
    public int hashCode()
    {
        return 31 * (31 * (mUuid == null ? 0 : mUuid.hashCode()) + mMajor) + mMinor;
    }
}
