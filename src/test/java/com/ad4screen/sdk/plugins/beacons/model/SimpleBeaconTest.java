/*
 * Checks distance and proximity against the log-distance formula, and a JSON round trip of a
 * beacon with a null name.
 */
package com.ad4screen.sdk.plugins.beacons.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleBeaconTest
{
    private static SimpleBeacon heard(int rssi)
    {
        return new SimpleBeacon(null, "00:11:22:33:44:55", "f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2, rssi, -59, 3);
    }

    @Test
    public void distanceAndProximityFollowTheSignalLoss()
    {
        // -79 gives 10^(20/20) = 10 m; -59 equals the measured power and gives 1 m; -50 gives
        // 10^(-9/20), about 0.35 m.
        assertEquals(10.0, heard(-79).getDistance(), 1e-9);
        assertEquals(SimpleBeacon.Proximity.FAR, heard(-79).getProximity());
        assertEquals(SimpleBeacon.Proximity.NEAR, heard(-59).getProximity());
        assertEquals(SimpleBeacon.Proximity.IMMEDIATE, heard(-50).getProximity());
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception
    {
        SimpleBeacon beacon = heard(-65);
        SimpleBeacon restored = SimpleBeacon.fromJSON(beacon.toJSON().toString());

        // The null name survives the round trip. The miss count is left out of equals, so it is
        // checked on its own.
        assertEquals(beacon.toJSON().toString(), restored.toJSON().toString());
        assertEquals(3, restored.getNoDetectCount());
        assertEquals(beacon, restored);
    }
}
