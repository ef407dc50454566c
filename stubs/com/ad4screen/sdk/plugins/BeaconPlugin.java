/*
 * Declares only two methods.
 */
package com.ad4screen.sdk.plugins;

import android.content.Context;

/**
 * Stand-in for the host SDK's plug-in interface, not the real SDK: what the SDK asks of the beacon plug-in it loads.
 */
public interface BeaconPlugin
{
    boolean isBeaconServiceDeclared(Context context);

    int getPluginVersion();
}
