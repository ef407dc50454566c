package com.ad4screen.sdk.plugins.beacons;

import android.content.Context;

import com.ad4screen.sdk.A4SBeaconService;
import com.ad4screen.sdk.plugins.BeaconPlugin;
import com.ad4screen.sdk.plugins.beacons.common.Utils;

/**
 * Implementation of the iBeacons plugin
 */
public class Beacon implements BeaconPlugin
{
    public static final int PLUGIN_VERSION = 3; //!< Current version of the plugin

    /**
     * Checks if A4SBeaconService has been declared in the main application
     * @param context Application Context
     * @return true if A4SBeaconService has been declared in the main application
     */
    @Override
    public boolean isBeaconServiceDeclared(Context context)
    {
        // Looks the service up by component name in the package manager, so a missing manifest
        // declaration yields false instead of an exception.
        return Utils.isServiceDeclared(context, A4SBeaconService.class);
    }

    /**
     * Returns current Beacon plugin version
     * @return plugin version (Integer)
     */
    @Override
    public int getPluginVersion()
    {
        return PLUGIN_VERSION;
    }
}
