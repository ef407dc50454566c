package com.ad4screen.sdk.plugins.beacons.compatibility;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Compatibility code for API 19 and later.
 */
@TargetApi(19)
public class API19
{
    /**
     * Set an alarm to fire at an exact time
     * @param context The context
     * @param type Alarm type
     * @param triggerAtMillis The trigger of the alarm
     * @param operation The operation
     */
    public static void setAlarm(final Context context, final int type, final long triggerAtMillis, final PendingIntent operation)
    {
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExact(type, triggerAtMillis, operation);
    }
}
