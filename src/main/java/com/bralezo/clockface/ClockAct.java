/*
 * Lets the user pick a time and arm a one-shot wake-up alarm: checking the box runs setAlarm and
 * unchecking it runs cancelAlarm. setAlarm finds the next occurrence of the picked time, writes
 * trigger_alarm as 1 and schedules alarmIntent. onCreate must run first, since it fills the views,
 * the AlarmManager, alarmIntent and the static instance returned by getInstance.
 */
package com.bralezo.clockface;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.bralezo.clockface.reciver.AlarmReceiver;

import java.util.Calendar;

/**
 * Main screen: checking the box arms an alarm at the picked time that broadcasts "ON" to
 * AlarmReceiver; unchecking it cancels the alarm.
 */
public class ClockAct extends Activity {
    public static String disable_alarm_temporary = "disable_alarm_temporary";
    public static String external_alarm          = "external_alarm";
    /**
     * Set to the most recently created activity in onCreate, and null before any onCreate has run.
     */
    static ClockAct      instance;
    public TimePicker    timePicker;
    public CheckBox      alarmCheck;
    public AlarmManager  alarmManager;
    /**
     * Built once, so setAlarm and cancelAlarm work on the same PendingIntent and cancel matches
     * what set scheduled.
     */
    PendingIntent alarmIntent;

    public static ClockAct getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);
        instance     = this;
        timePicker   = findViewById(R.id.time_picker);
        alarmCheck   = findViewById(R.id.alarm_check);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("ON");
        alarmIntent  = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setAlarm();
                } else {
                    cancelAlarm();
                }
            }
        });
    }

    /**
     * Picking 07:30 at 09:00 gives a time already past, so the alarm is set for tomorrow at 07:30.
     * Picking the current minute also moves a day ahead, because zeroed seconds make it not later
     * than now and the check uses <=.
     */
    public void setAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time that has already passed today rings tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
        pref.putInt("trigger_alarm", 1);
        pref.commit();
        // set replaces any earlier alarm with the same PendingIntent, so re-checking the box
        // leaves a single pending alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    public void uncheckAlarm() {
        // Only changes the box; the listener from onCreate then calls cancelAlarm, and nothing
        // happens if the box is already unchecked.
        alarmCheck.setChecked(false);
    }

    public void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
    }
}
