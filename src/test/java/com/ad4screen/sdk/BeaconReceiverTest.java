/*
 * Checks BeaconReceiver by sending it QUERY and TRIGGER broadcasts directly, with the category and
 * version extra the service uses. A version 3 QUERY must be answered in the ordered broadcast's
 * result extras, with the app's subscriptions under its package name. A TRIGGER must reach the A4S
 * object, which logs each beacon bundle.
 */
package com.ad4screen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ad4screen.sdk.plugins.model.Beacon;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverTest
{
    private static final Beacon DOOR = new Beacon("door", A4SBeaconServiceTest.UUID, 1, 2);

    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        A4S.get(app).getBeacons().clear();
        A4S.get(app).getBeacons().add(DOOR);
    }

    private static Intent intent(String action, Integer version)
    {
        Intent intent = new Intent("com.ad4screen.sdk.intent.action." + action);
        intent.addCategory("com.ad4screen.sdk.intent.category.BEACON_NOTIFICATIONS");
        // A null version leaves the extra out entirely, to test how the receiver handles a missing
        // version.
        if(version != null)
        {
            intent.putExtra("version", version);
        }
        return intent;
    }

    /**
     * Sends an ordered QUERY as the service does and gives the result extras BeaconReceiver left.
     */
    private Bundle query(Integer version)
    {
        final Bundle[] result = new Bundle[1];
        app.sendOrderedBroadcast(intent("QUERY", version), null, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The final receiver of an ordered broadcast sees the extras that earlier
                // receivers set. getResultExtras(false) gives null when none were set, which the
                // tests read as no answer.
                result[0] = getResultExtras(false);
            }
        }, null, Activity.RESULT_OK, null, null);
        // Ordered delivery runs on the main looper, so the looper is idled before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void queryAnswersWithTheAppSubscriptions()
    {
        List<Beacon> beacons = query(3).getParcelableArrayList(app.getPackageName());
        assertEquals(1, beacons.size());
        assertEquals(DOOR, beacons.get(0));
    }

    @Test
    public void queryGivesNoResultWithoutSubscriptionsOrTheRightVersion()
    {
        // Version 2, a missing version and an empty subscription list all leave the result extras
        // unset.
        assertNull(query(2));
        assertNull(query(null));
        A4S.get(app).getBeacons().clear();
        assertNull(query(3));
    }

    @Test
    public void triggerHandsTheBeaconsToTheSdk()
    {
        Bundle beacon = new Bundle();
        beacon.putString("uuid", A4SBeaconServiceTest.UUID);
        Bundle payload = new Bundle();
        payload.putBundle("0", beacon);
        Intent trigger = intent("TRIGGER", 3).putExtra("com.ad4screen.sdk.extra.BEACON_PAYLOAD", payload);
        // Only this version 3 trigger, sent with the app's A4S_SEND permission, is expected to be
        // logged. The version 2 trigger sent without the permission must be dropped.
        app.sendBroadcast(trigger, app.getPackageName() + ".permission.A4S_SEND");
        app.sendBroadcast(intent("TRIGGER", 2).putExtra("com.ad4screen.sdk.extra.BEACON_PAYLOAD", payload));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> logged = new ArrayList<String>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("A4S"))
        {
            if(item.msg.startsWith("A4S|Beacon triggered"))
            {
                logged.add(item.msg);
            }
        }
        assertEquals(1, logged.size());
        // A4S logs the bundle through its toString, so the expected text is built the same way.
        assertEquals("A4S|Beacon triggered : " + beacon, logged.get(0));
    }
}
