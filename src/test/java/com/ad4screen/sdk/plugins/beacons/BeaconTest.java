/*
 * Checks the plug-in entry class: it reports version 3, and it says the service is declared only
 * when a context is given and the package manager lists A4SBeaconService.
 */
package com.ad4screen.sdk.plugins.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.ad4screen.sdk.A4SBeaconService;
import com.ad4screen.sdk.plugins.BeaconPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest
{
    @Test
    public void pluginGivesItsVersionAndWhetherTheServiceIsDeclared()
    {
        Application app = RuntimeEnvironment.getApplication();
        BeaconPlugin plugin = new Beacon();

        assertEquals(3, plugin.getPluginVersion());
        assertTrue(plugin.isBeaconServiceDeclared(app));
        assertFalse(plugin.isBeaconServiceDeclared(null));
        // Removing the service from the shadow package manager simulates a manifest that does not
        // declare it.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, A4SBeaconService.class));
        assertFalse(plugin.isBeaconServiceDeclared(app));
    }
}
