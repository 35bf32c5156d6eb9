/*
 * Keeps the settings of one repeating alarm in the "alarmprefs" shared preferences and schedules a
 * wakeup broadcast to AlarmReceiver through the platform alarm service. The constructor loads the
 * on flag, hour, minute, sound JSON and seven day flags, and each setter writes through with
 * apply. setAlarmTime and setAlarmActiveDays reschedule only while the alarm is on, by calling
 * setAlarmEnabled, which takes its fire time from getNextAlarm. Every instance builds a matching
 * PendingIntent, so the receiver's instance can replace or cancel an alarm that the fragment's
 * instance set.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import com.quavaren.wallaby.data.AlarmAudio;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManager {

    private final android.app.AlarmManager _alarmManager;
    private final SharedPreferences _sharedPreferences;

    /**
     * Mirrors the "on" preference, except that setAlarmEnabled keeps this false while no sound
     * exists.
     */
    private boolean _isAlarmOn = false;
    private int _alarmHour;
    private int _alarmMinutes;
    private SparseBooleanArray _alarmActiveDays;
    private AlarmAudio _sound;
    private PendingIntent _alarmIntent;

    public AlarmManager(Context context) {
        _alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        _sharedPreferences = context.getSharedPreferences("alarmprefs", 0);

        _isAlarmOn = _sharedPreferences.getBoolean("on", false);
        // The defaults are 6:00 with every day off.
        _alarmHour = _sharedPreferences.getInt("hours", 6);
        _alarmMinutes = _sharedPreferences.getInt("minutes", 0);
        try {
            // Any parse failure leaves _sound null and removes the stored key.
            _sound = new AlarmAudio(new JSONObject(_sharedPreferences.getString("sound", "")));
        } catch (JSONException e) {
            _sharedPreferences.edit().remove("sound").apply();
        }
        _alarmActiveDays = new SparseBooleanArray(7);
        for (int day = 0; day < 7; ++day) {
            // The day keys are d0 to d6, with index 0 for Sunday as in getNextAlarm.
            _alarmActiveDays.put(day, _sharedPreferences.getBoolean("d" + day, false));
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same pending intent on each
        // construction.
        _alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public AlarmAudio getSound() {
        return _sound;
    }

    public void setSound(@NonNull AlarmAudio sound) {
        _sound = sound;
        try {
            _sharedPreferences.edit().putString("sound", _sound.toJson().toString()).apply();
        } catch (JSONException ignored) {}
    }

    public int getAlarmHour() {
        return _alarmHour;
    }

    public int getAlarmMinutes() {
        return _alarmMinutes;
    }

    /**
     * After the alarm fires, it is re-armed if any day is active. With no days set it turns off,
     * so a non-repeating alarm fires once.
     */
    public void updateAfterAlarm() {
        boolean stillActive = false;
        for (int i = 0; i < 7; i++) {
            if (_alarmActiveDays.get(i)) {
                stillActive = true;
                break;
            }
        }
        if (stillActive) {
            setAlarmEnabled(true);
        } else {
            setAlarmEnabled(false);
        }
    }

    /**
     * Converts 24-hour time to 12-hour time: 0:07 gives "12:07 am", 12:00 gives "12:00 pm", and
     * 15:05 gives "3:05 pm". Locale.US fixes the digit style.
     */
    public String getAlarmTimeString() {
        if (_alarmHour == 0) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "am");
        } else if (_alarmHour == 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "pm");
        } else if (_alarmHour > 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", (_alarmHour - 12), _alarmMinutes, "pm");
        } else {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour, _alarmMinutes, "am");
        }
    }

    public boolean isAlarmEnabled() {
        return _isAlarmOn;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setAlarmEnabled(boolean enabled) {
        // The stored flag needs a sound, while the preference and the schedule below follow only
        // the enabled argument.
        _isAlarmOn = enabled && _sound != null;

        if (enabled) {
            _sharedPreferences.edit().putBoolean("on", true).apply();

            // setExact asks for exact delivery on API 19 and later, where plain set may be
            // delayed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                _alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
            } else {
                _alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
            }
        } else {
            _sharedPreferences.edit().putBoolean("on", false).apply();
            _alarmManager.cancel(_alarmIntent);
        }
    }

    public boolean isAlarmActiveOnDay(int day) {
        // SparseBooleanArray returns false for keys never put, so days outside 0 to 6 read as
        // inactive.
        return _alarmActiveDays.get(day);
    }

    public void setAlarmActiveDays(List<Integer> activeDays) {
        SharedPreferences.Editor updater = _sharedPreferences.edit();
        for (int day = 0; day < 7; day++) {
            // All seven days are overwritten, so days missing from the list are cleared and values
            // outside 0 to 6 are ignored.
            boolean active = activeDays.contains(day);
            _alarmActiveDays.put(day, active);
            updater.putBoolean("d" + day, active);
        }
        updater.apply();

        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    public void setAlarmTime(int alarmHour, int alarmMinutes) {
        _alarmHour = alarmHour;
        _alarmMinutes = alarmMinutes;
        _sharedPreferences.edit().putInt("hours", alarmHour).putInt("minutes", alarmMinutes).apply();

        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    /**
     * First scans from today to Saturday for an active day whose alarm time is still ahead. Then
     * it wraps from Sunday to today in the next week. With no active days it uses today, or
     * tomorrow if the time has passed. For example, on Wednesday at 8:00 with a 7:00 alarm on
     * Monday and Wednesday, today is skipped and Monday is 7 + 1 - 3 = 5 days ahead.
     */
    public Calendar getNextAlarm() {
        Calendar nextAlarm = Calendar.getInstance();
        nextAlarm.set(Calendar.MILLISECOND, 0);
        nextAlarm.set(Calendar.SECOND, 0);
        // Calendar numbers Sunday as 1, so subtracting 1 gives indexes 0 to 6.
        int today = nextAlarm.get(Calendar.DAY_OF_WEEK) - 1;    // index 0 for Sunday
        int nowHour = nextAlarm.get(Calendar.HOUR_OF_DAY);
        int nowMinute = nextAlarm.get(Calendar.MINUTE);

        // check rest of week for active day
        for (int day = today; day < 7; day++) {
            if (_alarmActiveDays.get(day)) {
                if (day != today || (_alarmHour > nowHour || (_alarmHour == nowHour && _alarmMinutes > nowMinute))) {
                    nextAlarm.add(Calendar.DAY_OF_MONTH, day - today);
                    nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
                    nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
                    return nextAlarm;
                }
            }
        }

        // check beginning of week
        for (int day = 0; day <= today; day++) {
            if (_alarmActiveDays.get(day)) {
                // When day equals today, this lands a full week later, because today's time has
                // already passed.
                nextAlarm.add(Calendar.DAY_OF_MONTH, 7 + day - today);
                nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
                nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
                return nextAlarm;
            }
        }

        // today
        nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
        nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
        // A time equal to the current minute counts as passed, since seconds were zeroed above.
        if (_alarmHour < nowHour || (_alarmHour == nowHour && _alarmMinutes <= nowMinute)) {
            nextAlarm.add(Calendar.DAY_OF_MONTH, 1);
        }
        return nextAlarm;
    }

    private long getNextAlarmTime() {
        return getNextAlarm().getTimeInMillis();
    }

}
