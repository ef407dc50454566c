package com.ad4screen.sdk.plugins.beacons;

import com.ad4screen.sdk.plugins.model.Beacon;

/**
 * Interface the registered applications bind to in order to add or remove beacon subscriptions.
 */
interface IBeaconService
{
    void remove(String app, in String[] uuids);

    void add(String app, in Beacon[] beacons);

    long getVersion();
}
