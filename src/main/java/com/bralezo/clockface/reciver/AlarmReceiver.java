/*
 * Turns "ON" and "OFF" broadcasts into a repeating alarm and its shutdown. ON clears the "cancel"
 * preference, posts an ongoing notification whose STOP action sends OFF back to this receiver, and
 * starts a shared timer whose task vibrates and re-posts that notification. OFF cancels the timer
 * and calls stopAlarm, which resets the alarm preferences, removes notifications and calls into
 * ClockAct. The task reads the vibrator and preferences of the receiver instance that scheduled
 * it, so onReceive sets both before scheduling.
 */
package com.bralezo.clockface.reciver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.text.Html;

import com.bralezo.clockface.ClockAct;
import com.bralezo.clockface.R;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive; showNotification and stopAlarm use it, so they must run after onReceive
     * has stored it.
     */
    public Context       context;
    public Vibrator      vibrator = null;
    /**
     * Static, so the receiver instance that handles OFF can still cancel the timer started by the
     * instance that handled ON.
     */
    static Timer timer;
    public SharedPreferences preferences;
    public NotificationManager notificationManager;
    Notification alarmNotification;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        preferences          = PreferenceManager.getDefaultSharedPreferences(context);
            if (intent.getAction().equals("ON")) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor pref = preferences.edit();
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // With "cancel" false, ticks may vibrate; commit writes it before the first tick,
                // scheduled at 0 ms, reads it.
                pref.putBoolean("cancel", false);
                pref.commit();
                showNotification();
                // A second ON stops the earlier timer, so only one task vibrates at a time.
                if (timer!=null) {
                    timer.cancel();
                }
                timer = new Timer();
                // Runs immediately, then every 3000 ms; each tick vibrates for 500 ms and
                // re-posts the notification until "OFF" cancels the timer.
                timer.scheduleAtFixedRate(new RepeatAlarmTask(this), 0, 3000);
            } else if (intent.getAction().equals("OFF")) {
                // The task stops through the timer cancel here and through the "cancel" and
                // "trigger_alarm" values that stopAlarm writes.
                vibrator = null;
                if (timer!=null) {
                    timer.cancel();
                }
                timer    = null;
                stopAlarm();
            }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        // When no default alarm sound is set, the default notification sound is used instead.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("OFF");
            // Tapping STOP delivers an "OFF" broadcast to this class, which ends up in stopAlarm.
            PendingIntent stopIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            CharSequence contentTitle = Html.fromHtml("<b><font color='#004D40'>ClockVault</font></b>");
            CharSequence contentText  = Html.fromHtml("<b><font color='#28A1DF'>Wake Up! Wake Up!</font></b>");
            // The second setContentTitle overrides the first, so the coloured HTML title is the
            // one shown.
            alarmNotification = new Notification.Builder(context)
                                    .setSmallIcon(R.drawable.icon_bell_enabled)
                                    .setContentTitle("Clock Alarm")
                                    .setContentTitle(contentTitle)
                                    .setContentText(contentText)
                                    .addAction(R.drawable.close, "STOP",stopIntent)
                                    .setOngoing(true)
                                    .setAutoCancel(true)
                                    .setSound(alarmSound)
                                    .build();
            // Every tick posts with the same id 7, so the notification is replaced instead of
            // stacked.
            notificationManager.notify(7, alarmNotification);
    }

    public void stopAlarm() {
        // Any exception aborts the remaining steps silently, including the ClockAct calls.
        try {
            SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // With trigger_alarm at 0, the outer check in run fails for any tick still under way.
            pref.putInt("trigger_alarm", 0);
            pref.commit();
            pref.putBoolean(ClockAct.disable_alarm_temporary, false);
            pref.commit();
            pref.putBoolean(ClockAct.external_alarm, false);
            pref.commit();
            pref.putBoolean("cancel", true);
            pref.commit();
            if (vibrator != null) {
                vibrator.cancel();
            }
            vibrator             = null;
            timer                = null;
            notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the alarm.
            notificationManager.cancelAll();
            notificationManager.cancel(7);
            ClockAct.getInstance().uncheckAlarm();
            ClockAct.getInstance().cancelAlarm();
        } catch (Exception e) {

        }
    }

    // Vibrates and re-posts the notification while the alarm is triggered and not cancelled.
    class RepeatAlarmTask extends TimerTask {

        final AlarmReceiver receiver;

        RepeatAlarmTask(AlarmReceiver alarmReceiver) {
            receiver = alarmReceiver;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void run() {
            // A missing key reads as 0, so ticks do nothing until trigger_alarm has been set to 1.
            if (receiver.preferences.getInt("trigger_alarm", 0) == 1) {
                try {
                    // Both flags are read on every tick, so a tick under way when OFF cancels the
                    // timer stays quiet.
                    if (receiver.vibrator != null && !receiver.preferences.getBoolean("cancel",true)) {
                        receiver.vibrator.vibrate(500);
                        receiver.showNotification();
                    }
                } catch (Exception e) { }
            }
        }
    }
}
