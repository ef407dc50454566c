/*
 * Static holder; cannot be instantiated.
 */
package com.ad4screen.sdk;

/**
 * Stand-in for the host SDK's constants, not the real SDK.
 */
public final class Constants
{
    private Constants()
    {
    }

    /**
     * @return the version of the beacon plug-in API the SDK speaks
     */
    public static int getPluginBeaconVersion()
    {
        return 3;
    }
}
