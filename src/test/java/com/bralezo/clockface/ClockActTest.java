/*
 * Robolectric tests that drive ClockAct end to end. ring arms the alarm, fires its scheduled
 * PendingIntent and waits for vibration and a re-posted notification 7, and stop sends that
 * notification's first action. The tests then check the notification, the preferences written on
 * STOP, the unchecked box, the cleared alarm and the end of the timer thread.
 */
package com.bralezo.clockface;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.bralezo.clockface.reciver.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockActTest {
    ClockAct                  activity;
    CheckBox                  alarmCheck;
    ShadowAlarmManager        alarms;
    ShadowNotificationManager notifications;
    ShadowVibrator            vibrator;

    @Before
    public void launch() {
        // setup drives the activity through onCreate, so the listener and alarmIntent exist before
        // any test runs.
        activity      = Robolectric.buildActivity(ClockAct.class).setup().get();
        alarmCheck    = activity.findViewById(R.id.alarm_check);
        alarms        = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        vibrator      = shadowOf(activity.getSystemService(Vibrator.class));
    }

    // Arms the alarm at the current minute, which has begun and so rings tomorrow, fires it and
    // waits for the timer's first tick to vibrate and re-post notification 7.
    Notification ring() throws Exception {
        Calendar now = Calendar.getInstance();
        TimePicker timePicker = activity.findViewById(R.id.time_picker);
        timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        alarmCheck.setChecked(true);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        long ahead = scheduled.get(0).triggerAtTime - now.getTimeInMillis();
        // The trigger is the start of the current minute plus one day. At 10:15:42.300 it is
        // tomorrow at 10:15:00.000, so ahead is 86,400,000 − 42,300 = 86,357,700, which lies
        // inside the checked range.
        assertTrue(ahead > AlarmManager.INTERVAL_DAY - 60000 && ahead <= AlarmManager.INTERVAL_DAY);
        assertEquals(0, scheduled.get(0).triggerAtTime % 60000);
        // Only AlarmReceiver's "ON" posts notification 7.
        scheduled.get(0).operation.send();
        shadowOf(activity.getMainLooper()).idle();
        Notification posted = notifications.getNotification(7);
        // Polls up to 100 times at 20 ms, about two seconds, until notification 7 is a different
        // object from the first one posted.
        for (int i = 0; i < 100 && notifications.getNotification(7) == posted; i++) {
            Thread.sleep(20);
        }
        // 500 ms is the vibration expected from the timer's first tick.
        assertEquals(500, vibrator.getMilliseconds());
        return notifications.getNotification(7);
    }

    void stop(Notification notification) throws Exception {
        // The first action is STOP, as alarmRings checks, and idling the looper delivers its
        // broadcast.
        notification.actions[0].actionIntent.send();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void alarmRings() throws Exception {
        Notification notification = ring();
        assertEquals("STOP", notification.actions[0].title.toString());
        stop(notification);
    }

    @Test
    public void stopButtonEndsAlarm() throws Exception {
        stop(ring());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(0, notifications.size());
        assertEquals(0, preferences.getInt("trigger_alarm", -1));
        assertTrue(preferences.getBoolean("cancel", false));
        // Both keys default to true in these reads, so the test passes only if false was actually
        // written.
        assertFalse(preferences.getBoolean(ClockAct.disable_alarm_temporary, true));
        assertFalse(preferences.getBoolean(ClockAct.external_alarm, true));
        // The unchecked box means the listener ran cancelAlarm, which the empty schedule below
        // confirms.
        assertFalse(alarmCheck.isChecked());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // STOP reaches a new receiver, which still ends the ringing timer.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Timer- is the default name prefix of java.util.Timer threads, and join waits up to a
            // second for each one to finish.
            if (thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void unarmedOnShowsNotificationWithoutVibrating() throws Exception {
        // Sends ON without checking the box, so setAlarm never stored trigger_alarm. The
        // notification must still appear, but with no vibration within 300 ms.
        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class).setAction("ON"));
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(notifications.getNotification(7));
        Thread.sleep(300);
        assertEquals(0, vibrator.getMilliseconds());
    }
}
