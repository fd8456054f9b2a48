/*
 * Decides whether the phone should be muted right now and carries that decision out.
 * applyMuteLogic asks MuteScheduler for the current or next event and picks a profile. It then
 * changes the ringer, the streams, the LED, wifi, data, Bluetooth and media, and records the
 * result in the default SharedPreferences. Runs that find an event arm an AlarmReceiver alarm
 * through setAlarm at the next event start, event end or hourly refresh. Each radio, LED or volume
 * that a mute turns off is recorded under a preference key, and the matching restore path reads
 * and clears that key, so mutes and unmutes must both go through these helpers to stay paired.
 * Ringer changes pass through setRingerMode, which marks them as self-made, while the static
 * mutedState cache mirrors "saved_mute_state", and the remaining members migrate and sanity-check
 * preferences and probe device capabilities.
 */
package com.talvivik.buzzoff;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// Contains the core routines to mute or unmute the ringer and notifications
// based on the time of day or calendar event
final public class MuteController {
  /**
   * Log names indexed by the profile numbers that applyMuteLogic keeps in "activeProfile" and that
   * vibrateOrNot receives; modeName sends anything outside 0 to 4 to the last entry.
   */
  private static final String[] MODE_NAMES = { "none", "day", "night", "calendar", "instant", "unknown" };

  /**
   * Reports whether the default locale's calendar starts its week on Monday, as 1 or 0 rather than
   * a boolean; Calendar.getInstance() reads the current default locale on each call.
   */
  public static int isMondayFirst()
  {
    if( Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY ) return 1;
    else return 0;
  }
  // turn a mode constant into a readable name
  private final static String modeName(int mode) {
    // Out-of-range modes are named "unknown", so the array lookup cannot throw.
    if( mode > 4 || mode < 0 )  mode = 5;
    return MODE_NAMES[mode];
  }

  // Turn hours and minutes into a newly allocated "hh:mm" formatted string
  public final static String formatTime(int hours, int minutes, boolean is24h) {
    // Builds a Date for the current moment and overwrites only its hour and minute, so just those
    // two fields reach the output.
    Date d = new Date();
    d.setHours(hours);
    d.setMinutes(minutes);
    SimpleDateFormat sdf;
    if (is24h) sdf = new SimpleDateFormat("HH:mm");
    else sdf = new SimpleDateFormat("hh:mm a");
    // The 12-hour pattern puts a space before the AM/PM marker; removing spaces and lowercasing
    // turns hour 21, minute 5 into "09:05pm" in an English locale, while 24-hour mode gives
    // "21:05".
    return sdf.format(d).replaceAll(" ","").toLowerCase();
  }

  // Turn a timestamp into a newly allocated "MM/dd-HH:mm:ss" formatted string
  public final static String formatTimestamp(long timestamp) {
    Date d = new Date(timestamp);
    SimpleDateFormat sdf;
    // Locale.UK keeps digits and layout independent of the user's locale; HH is the 24-hour field,
    // so an evening time prints its hour as 13 to 23, and the default time zone applies.
    sdf = new SimpleDateFormat("MM/dd-HH:mm:ss", Locale.UK);
    return sdf.format(d);
  }

  // return the list of allowed group ids for the given mode, for calls or sms
  private static final String getAllowedGroupIds(Context context, int id, boolean phone) {
    // Profile 2 reads the night keys and any other profile reads the day keys; phone picks the
    // call list over the SMS list, and the groupNone resource string is returned when the key is
    // missing.
    String groups_id = PreferenceManager.getDefaultSharedPreferences(context).getString(
      id == 2 ? (phone ? "allow_night_ids" : "allow_night_sms_ids") : (phone ? "allow_day_ids" : "allow_day_sms_ids"),
      context.getResources().getString(R.string.groupNone)
    );

    // set the calendar allowed groups if id==3
    if( 3 == id ) {
      final String calendar_allow_ids = PreferenceManager.getDefaultSharedPreferences(context).getString("allow_cal_ids", null);
      if( null != calendar_allow_ids && ! calendar_allow_ids.isEmpty() )
        groups_id = calendar_allow_ids;
    }

    // With "allowExceptions" turned off, the chosen list is discarded and the fixed "-3" value is
    // returned for both calls and SMS.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowExceptions", true) ?
      groups_id : "-3";
  }

  // indicate that the next ringer mode state change will be from us
  public final static void setIgnoreRingerChange(Context context) {
    // setRingerMode sets this flag before it changes the ringer. When monitor_ringer_state is on,
    // scheduleRingerMonitor clears it 100 ms later, so only changes in that window are treated as
    // ours.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PrefKeys.ignoreRingerChangeKey, true).apply();
  }

  // turn off other services and set the ringer mute state
  public static void applyMuteLogic(Context context, int id) {
    // based on the time of day and id, enable or disable the ringer
    boolean muteon = true;
    // These defaults describe the unmuted state and only the muteon branch below changes them, so
    // the no-event branch passes false to the LED, wifi and data helpers, which then restore
    // anything they had turned off.
    String groups_id = "0";
    String groups_id_sms = "0";
    boolean repeatEnable = false;
    boolean led_disable = false;
    boolean wifi_disable = false;
    boolean data_disable = false;
    boolean noVibrate = false;
    boolean vibrate = false;


    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final boolean dndEnable = prefs.getBoolean("dndEnable", false);
    // The store stays open until the event lookup finishes; each early return below closes it
    // first.
    final MuteScheduler db = new MuteScheduler(context).open();
    final boolean manual = prefs.getBoolean("dayMuteEnable", false);

    // Id 9 disables the NOW mode in the store and then continues through the full evaluation below
    // with id 9.
    if( 9 == id ) {
      db.disableMode(MuteScheduler.MuteMode.NOW);
    } else if( 5 == id ) {
      // check if the event is ending soon
      MuteState eventFound = db.findEvent(false /*don't care about all day*/);
      // Id 5 is the end-of-event check. If the found event has type 4 and ends after now but less
      // than 60001 ms ahead, wifi and data are restored, a new id 5 alarm is set for the exact
      // end, and the run stops without changing the mute. Example: now 1,000,000 and end 1,030,000
      // take this path; when that alarm fires at 1,030,000 the end is no longer in the future, so
      // the run falls through to the normal logic.
      long eventEnd = eventFound.getEndTime();
      if( ! MuteState.NONE.equals(eventFound) &&
          4 == eventFound.getType() &&
          System.currentTimeMillis() < eventEnd &&
          eventEnd < System.currentTimeMillis() + 60 * 1000 + 1 ) {
        disableWifi(context, false);
        disableMobileData(context, false);
        setAlarm(context, id, eventEnd);  // alarm again at the end of the event
        db.close();
        return ;
      }
    } else if( 11 == id ) {
      // Id 11 deletes the CANCEL events, arms an id 20 alarm about 2 s later and returns without
      // touching the audio or the stored state.
      db.disableMode(MuteScheduler.MuteMode.CANCEL);  // remove CANCEL events
      setAlarm(context, 20, System.currentTimeMillis() + 2 * 1000);  // alarm to update again in a second or so
      db.close();
      return ;
    }

    // Both scheduled modes follow "dndEnable" on every run, so the store's DAY and NIGHT modes are
    // brought in line with the preference before the event lookup.
    if( dndEnable ) {
      db.enableMode(MuteScheduler.MuteMode.NIGHT);
      db.enableMode(MuteScheduler.MuteMode.DAY);
    } else {
      db.disableMode(MuteScheduler.MuteMode.NIGHT);
      db.disableMode(MuteScheduler.MuteMode.DAY);
    }

    // The lookup runs after the mode changes above; only a real event gets a label from the store.
    MuteState eventFound = db.findEvent(false /*don't care about all day*/);
    if( ! MuteState.NONE.equals(eventFound) ) {
      eventFound.setLabel(db.labelFor(eventFound.getType()));
    }
    db.close();

    Log.d("buzzoff", "mute logic: now " + System.currentTimeMillis());
    Log.i("buzzoff", "mute logic: this id=" + id + ", cur event=" + eventFound.getType() + " @" + eventFound.getStartTime() + "-" + eventFound.getEndTime() + " (" + formatTimestamp(eventFound.getStartTime()) + "-" + formatTimestamp(eventFound.getEndTime()) + ")");

    // This branch covers an upcoming but not yet active event, a forced id 21 run, and no event at
    // all; here only the manual "dayMuteEnable" preference decides whether to mute. An upcoming
    // event gets an alarm at its start with its type as the id, while with no event only API
    // levels below 14 get a re-check alarm two hours out.
    if( ! eventFound.isActive() || 21 == id || MuteState.NONE.equals(eventFound) ) {
      Log.d("buzzoff", "mute logic: no events, manual mode=" + manual);
      if( ! MuteState.NONE.equals(eventFound) ) {
        muteAudio(context, manual, manual ? vibrateOrNot(context, 1) : false);
        setAlarm(context, eventFound.getType(), eventFound.getStartTime());
      } else {
        muteAudio(context, manual, manual ? vibrateOrNot(context, 1) : false);
        if( Build.VERSION.SDK_INT < 14 ) setAlarm(context, 20, System.currentTimeMillis() + 2 * 3600 * 1000);  // alarm to re-check in 2 hrs
      }
      // Without manual mute, the profile keys are removed and the mute service is stopped. With
      // it, the method stores profile 1, the day call and SMS lists, the day repeat setting,
      // mute_until 0 and the all-day label, then starts the service.
      if( ! manual ) {
        prefs.edit().remove("mute_until").remove("activeProfile").remove("groupsIdAllow").remove("groupsIdAllow_sms").remove("repeatEnable").remove("event_info").apply();
        stopMuteService(context);
      } else {
        prefs.edit().putLong("mute_until", 0).putInt("activeProfile", 1).putString("groupsIdAllow", prefs.getString("allow_day_ids", context.getResources().getString(R.string.groupNone))).putString("groupsIdAllow_sms", prefs.getString("allow_day_sms_ids", context.getResources().getString(R.string.groupNone))).putBoolean("repeatEnable", prefs.getBoolean("repeatDayEnable", false)).putString("event_info", context.getString(R.string.mute_time_allday)).apply();
        startMuteService(context);
      }
      // turn the led, vibrate ring, wifi and data back on
      disableLed(context, led_disable);
      disableVibrateRing(context, false);
      disableWifi(context, wifi_disable);
      disableMobileData(context, data_disable);

      updateWidgets(context, manual);
      return ;
    }

    if( ! MuteState.NONE.equals(eventFound) ) {
      // on a refresh during an active event, use the event's own type
      int nid = id;
      // A periodic id 20 refresh during an active event takes the event's own type, so the profile
      // follows the event; any other id keeps its value and picks the profile itself.
      if( 20 == id && eventFound.isActive() ) nid = eventFound.getType();
      // The stored profile is the fallback, so an id outside 2, 4, 6 and 8 keeps whatever profile
      // the last mute saved, or 0 if none. Ids 2, 4, 6 and 8 map to profiles 1 to 4, which
      // modeName logs as day, night, calendar and instant; for example, a refresh inside an active
      // event of type 4 yields profile 2, night.
      int activeProfile = prefs.getInt("activeProfile", 0);
      switch( nid ) {
      case 2: activeProfile = 1; break;
      case 4: activeProfile = 2; break;
      case 6: activeProfile = 3; break;
      case 8: activeProfile = 4; break;
      }
      // Id 10 is the single id that unmutes here; every other id reaching this point mutes.
      muteon = nid != 10;
      if( muteon ) {
        // The manual fallback runs only for a negative stored profile, since every mapped profile
        // is 1 to 4 and the missing-key default is 0.
        if( activeProfile >= 0 ) vibrate = vibrateOrNot(context, activeProfile);
        else if( manual ) vibrate = vibrateOrNot(context, 1);

        // Only the night profile uses the night repeat setting; every other profile, calendar and
        // instant included, uses the day one.
        if( activeProfile == 2 ) repeatEnable = prefs.getBoolean("repeatNightEnable", false);
        else repeatEnable = prefs.getBoolean("repeatDayEnable", false);

        // set allowed group ids
        groups_id = getAllowedGroupIds(context, activeProfile, true);
        groups_id_sms = getAllowedGroupIds(context, activeProfile, false);
        Log.i("buzzoff", "allowExceptionsOrNot(" + modeName(activeProfile) + ") calls_group=[" + groups_id + "], sms_group=[" + groups_id_sms + "]");

        // check if we should disable the led or wifi
        if( activeProfile >= 0 && isNightId(context, activeProfile) ) {
          led_disable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("led_disable_night", false);
          if( eventFound.getEndTime() > System.currentTimeMillis() + 60 * 1000 + 1 ) {
            wifi_disable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disable_wifi", false);
            data_disable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disable_data", false);
          }
        }
        // noVibrate later makes disableVibrateRing turn vibrate-when-ringing off for a silent mute
        // and restore it for a vibrating one.
        noVibrate = ! vibrate;
      }

      // set the muted ringer state
      prefs.edit().putInt("activeProfile", activeProfile).apply();
      muteAudio(context, muteon, vibrate);
      if( 9 == id || 7 == id ) {
        // alarm to update again in a second or so
        setAlarm(context, 20, System.currentTimeMillis() + 2 * 1000);
      }
      // An event found but not yet active gets an alarm at its start, with its type as the id; an
      // active one gets type + 1 at its end. A type 4 event that disabled both wifi and data is
      // refreshed one minute early instead, which lands inside the id 5 window: with an end at
      // 3,600,000 the alarm fires at 3,540,000, wifi and data come back, and a second id 5 alarm
      // fires at 3,600,000.
      if( ! eventFound.isActive() ) {
        setAlarm(context, eventFound.getType(), eventFound.getStartTime());
      } else {
        if( eventFound.getType() == 4 && wifi_disable && data_disable ) {
          setAlarm(context, eventFound.getType()+1, eventFound.getEndTime() - 60*1000);  // refresh 1 min before the end
        } else {
          setAlarm(context, eventFound.getType()+1, eventFound.getEndTime());  // alarm to update at the end of this event
        }
      }

      // save the muted state
      if( muteon ) {
        long muteUntil = eventFound.getEndTime();
        prefs.edit().putString("groupsIdAllow", groups_id).putString("groupsIdAllow_sms", groups_id_sms).putBoolean("repeatEnable", repeatEnable).putInt("activeProfile", activeProfile).putLong("mute_until", muteUntil).putString("event_info", eventFound.getLabel()).apply();
        disableLed(context, led_disable);
        disableVibrateRing(context, noVibrate);
        disableWifi(context, wifi_disable);
        disableMobileData(context, data_disable);
        // The meeting toast appears only for id 6 runs with "info_sem" on, outside manual mute,
        // and when "meeting_info" is longer than 4 characters.
        if( prefs.getBoolean("info_sem", false) && 6 == nid ) {
          String info = prefs.getString("meeting_info", null);
          if( muteon && ! manual && info != null && info.length() > 4 ) {
            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
          }
        }
        startMuteService(context);
      } else {
        // Unmute clears the same keys as the no-event branch and passes false to every helper, so
        // anything they had saved is restored before the service stops.
        prefs.edit().remove("mute_until").remove("activeProfile").remove("groupsIdAllow").remove("groupsIdAllow_sms").remove("repeatEnable").remove("event_info").apply();
        // unmute: re-enable led
        disableLed(context, false);
        disableVibrateRing(context, false);
        disableWifi(context, false);
        disableMobileData(context, false);
        stopMuteService(context);
      }

      updateWidgets(context, muteon);
    }
  }

  // set an alarm to re-run the mute logic
  public final static void setAlarm(Context context, int id, long alarm_time) {
    // All request codes from 0 to 20 are cancelled first, so after this call at most one alarm
    // from that range is pending; a negative id just clears them.
    cancelAlarms(context);

    if( id >= 0 ) {
      long cm = System.currentTimeMillis();
      // if the alarm is more than 60 min out from now, set it to the next full hour and re-check then
      if( alarm_time - cm > 60 * 60 * 1000 ) {
        alarm_time = cm + 60 * 60 * 1000 - (cm % (60 * 60 * 1000));
        Log.d("buzzoff", "setAlarm refresh at " + formatTimestamp(alarm_time));
        id = 20;
      } else {
        Log.d("buzzoff", "setAlarm id=" + id + " at " + formatTimestamp(alarm_time));
      }
      AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // The id goes into both the "name" extra and the request code, so each id has its own
      // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extra of an existing one.
      Intent intent = new Intent(context, AlarmReceiver.class).putExtra("name", id);

      // Up to API 22 the plain set call is used, which the platform may batch from API 19 on;
      // later versions use exact alarms.
      if( Build.VERSION.SDK_INT<= 22 )
        am.set( AlarmManager.RTC_WAKEUP, alarm_time, PendingIntent.getBroadcast(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT));
      else {
        // the refresh alarm is not allowed to fire while idle
        if( id == 20 )
          am.setExact( AlarmManager.RTC_WAKEUP, alarm_time, PendingIntent.getBroadcast(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT));
        else
          am.setExactAndAllowWhileIdle( AlarmManager.RTC_WAKEUP, alarm_time, PendingIntent.getBroadcast(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT));
      }
    }
  }

  // indicate that a schedule mode is active or not
  public static void applyScheduleMode(Context context, MuteScheduler.MuteMode mode) {

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final boolean dndEnable = prefs.getBoolean("dndEnable", false);
    final MuteScheduler db = new MuteScheduler(context).open();
    // Only NIGHT and DAY are synced with "dndEnable"; any other mode just opens and closes the
    // store.
    if( MuteScheduler.MuteMode.NIGHT == mode ) {
      if( dndEnable )  db.enableMode(MuteScheduler.MuteMode.NIGHT); else db.disableMode(MuteScheduler.MuteMode.NIGHT);
    } else if( MuteScheduler.MuteMode.DAY == mode ) {
      if( dndEnable ) db.enableMode(MuteScheduler.MuteMode.DAY); else db.disableMode(MuteScheduler.MuteMode.DAY);
    }
    db.close();
  }

  /**
   * Start and end are minutes from midnight. Negative values are ignored, both values are wrapped
   * into one day, and an end before the start moves to the next day: start 1290 and end 420 (21:30
   * to 07:00) are stored as 1290 and 1860. Only DAY and NIGHT are stored.
   */
  public final static void setDefaultSchedule(Context context, MuteScheduler.MuteMode mode, int start, int end) {
    if( start < 0 || end < 0 ) return ;
    int start_t = start % (60 * 24);
    int end_t  = end % (60 * 24);
    if( end_t < start_t ) end_t += 60 * 24;
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    switch( mode ) {
    case DAY: prefs.edit().putInt("defaultDayStart", start_t).putInt("defaultDayEnd", end_t).apply(); break;
    case NIGHT: prefs.edit().putInt("defaultNightStart", start_t).putInt("defaultNightEnd", end_t).apply(); break;
    }
  }

  private static void updateWidgets(Context context, boolean muteon) {
    Intent intent = new Intent(context, MyWidgetProvider.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    // pass the ids of all our widgets so each one is updated
    int[] ids = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context.getApplicationContext(), MyWidgetProvider.class));
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
    context.sendBroadcast(intent);
  }

  private final static void muteAudio(Context context, boolean mute, boolean alwaysVibrate) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    Log.i("buzzoff", "muteAudio(" + mute + ", " + alwaysVibrate + ")");

    // isVibrateMuted reads "vibrate_state", and the unmute branch below runs only while
    // "saved_mute_state" is true, so repeated unmutes with no mute in between leave the volumes
    // alone.
    if( mute ) {
      // keep track of the mute state (and if we set ringer to vibrate)
      prefs.edit().putBoolean("saved_mute_state", true).putBoolean("vibrate_state", alwaysVibrate).apply();
      muteAllChannels(context, alwaysVibrate);  // mute all streams

      // on lollipop, intialize unmute alarm
      if( Build.VERSION.SDK_INT >= 21 ) {

        AlarmScheduler as = new AlarmScheduler();
        // From API 21, an unmute is scheduled at the time AlarmScheduler.getNextAlarmTime returns,
        // 10 s earlier below API 23; a zero result schedules nothing.
        long nextAlarmTime = as.getNextAlarmTime(context);
        if( nextAlarmTime != 0 ) {
          if( Build.VERSION.SDK_INT < 23 ) {
            as.scheduleUnmute(context, nextAlarmTime - 10 * 1000);
          } else
            as.scheduleUnmute(context, nextAlarmTime);
        }
      }
    } else if( prefs.getBoolean("saved_mute_state", false) ) {
      // Passing false also deletes the saved volumes, so the next mute captures fresh ones.
      restoreVolumes(context, false);  // restore the saved volumes
      // remove the unmute alarm, if any
      if( Build.VERSION.SDK_INT >= 21 ) {
        AlarmScheduler as = new AlarmScheduler();
        as.cancelUnmute(context);
      }
      prefs.edit().putBoolean("saved_mute_state", false).remove("vibrate_state").apply();
    }

    // The cache is set on both paths after the audio work. disableMedia and disableBluetooth then
    // take mute as their reset flag and act only when their own preferences ask.
    mutedState = mute;
    muteStateKnown = true;

    disableMedia(context, mute);
    disableBluetooth(context, mute);
  }

  // return the default scheduled event specified in the preferences
  public static final MuteState getDefaultSchedule(Context context, MuteScheduler.MuteMode mode) {
    int start=0, end=60;  // defaults to the first hour after midnight
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Times are minutes from midnight. The night default end of 31 * 60 is 07:00 the next day, the
    // same form setDefaultSchedule stores for an end before the start, and other modes get 00:00
    // to 01:00.
    switch( mode ) {
    case NIGHT: start = prefs.getInt("defaultNightStart", 21 * 60); end = prefs.getInt("defaultNightEnd", 31 * 60); break; // 9pm-7am
    case DAY:  start = prefs.getInt("defaultDayStart", 9 * 60); end = prefs.getInt("defaultDayEnd", 17 * 60); break;  // 9am-5pm
    }

    return new MuteState(0, start, end);
  }

  // fire a timer to cancel the "ignore_ringer_change" flag
  public final static void scheduleRingerMonitor(final Context context) {
    // With "monitor_ringer_state" off, this method leaves the flag in place; each call otherwise
    // starts a new Timer whose task runs once.
    if( PreferenceManager.getDefaultSharedPreferences(context).getBoolean("monitor_ringer_state", false) ) {
      new Timer().schedule(new TimerTask() {
          @Override
          public void run() {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if( prefs.getBoolean(PrefKeys.ignoreRingerChangeKey, false) ) {
              prefs.edit().remove(PrefKeys.ignoreRingerChangeKey).apply();
              Log.d("buzzoff", "cancel ignore_this_ringer_change");
            }
            cancel();
          }
        },100);
    }
  }

  // schedule an update of the mute state.
  // If a delay is specified, the update is that many seconds in the future,
  // otherwise it is a fraction of a second in the future.
  // A negative delay requests the cancel logic.
  public static void scheduleUpdate(final Context context, int delaySeconds) {
    // On API 22 and above, delays under 5 s run through a Handler on the calling thread, which
    // needs a Looper there. Zero or a negative delay waits 250 ms, and 1 to 4 s wait that many
    // seconds. Other cases use an alarm at 350 ms or at the given seconds. A negative delay picks
    // id 21 on both paths, which makes applyMuteLogic take its no-event branch; for example, -1 on
    // API 23 runs applyMuteLogic(context, 21) 250 ms later.
    if( delaySeconds < 5 && Build.VERSION.SDK_INT >= 22 ) {
      int delay = 250;  // ms
      if( delaySeconds > 0 ) delay = delaySeconds * 1000;
      new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Log.d("buzzoff", "scheduleUpdate.run(" + context + ", " + delaySeconds + ") ");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The calendar is refreshed before the re-evaluation only when both "dndEnable" and
            // "calendarEnable" are set.
            if( prefs.getBoolean("dndEnable", false) && prefs.getBoolean("calendarEnable", false) ) {
              MyCalendar c = new MyCalendar();
              c.refreshCalendar(context);
            }
            applyMuteLogic(context, delaySeconds < 0 ? 21 : 20);
          }
        }, delay);
    } else {
      setAlarm(context, delaySeconds < 0 ? 21 : 20,
               System.currentTimeMillis() + (delaySeconds > 0 ? delaySeconds * 1000 : 350));
    }
  }

  // Restore the saved volumes and ringer mode
  private final static void restoreVolumes(Context context, boolean isUnmute) {
    // With isUnmute true, the saved values are kept, and a saved vibrate (-1) becomes normal ring
    // at half the maximum, e.g. 3 for a maximum of 7. With false, vibrate mode is restored for -1
    // and the saved keys are deleted afterwards. A saved -2 or 0 sets normal mode without changing
    // the ring volume.
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // -1 means the ringer was on vibrate
    int notifVolume = prefs.getInt("saved_notif_volume_state", 0);
    if( notifVolume == -1 && isUnmute ) {
      notifVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING)/2;
    }
    Log.i("buzzoff", "restore volume " + notifVolume);

    if( notifVolume == -1 && ! isUnmute ) {
      setRingerMode(context, AudioManager.RINGER_MODE_VIBRATE);
    } else {
      setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);

      // Below API 23 the saved notification level is written back only if that stream is still at
      // 0, so a level raised meanwhile is kept; from API 23 ADJUST_UNMUTE undoes the ADJUST_MUTE
      // that muteAllChannels applied.
      final int notifStreamVolume = prefs.getInt("saved_notif_volume", 0);
      if( notifStreamVolume > 0 ) {
        Log.d("buzzoff", "restore notification volume");
        if( Build.VERSION.SDK_INT >= 23 )
          am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
        else if( am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 )
          am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifStreamVolume, 0);
      }

      // restore the ring volume
      if( notifVolume > 0 ) {
        Log.d("buzzoff", "restore ring volume");
        am.setStreamVolume(AudioManager.STREAM_RING, notifVolume, 0);
      }
      final int systemVolume = prefs.getInt("saved_system_volume", 0);
      if( systemVolume > 0 && am.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0 )
      {
        Log.d("buzzoff", "restore system volume");
        if( Build.VERSION.SDK_INT >= 23 )
          am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
        else
          am.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume, 0);
      }
    }
    // Removing these keys, which then read as 0, is what lets muteAllChannels capture fresh values
    // on the next mute; "allowExceptions" also goes back to true.
    if( ! isUnmute ) {
      prefs.edit()
	.remove("saved_notif_volume_state")
	.remove("saved_notif_volume")
	.remove("saved_system_volume")
	.remove("saved_alarm_volume").apply();
      prefs.edit().putBoolean("allowExceptions", true).apply();
    }
  }

  // Mute the ringer --- this is the opposite of the restoreRinger() call
  public final static void muteRinger(Context context) {
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    boolean priority = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("priority_intr", true);

    // A ringer already on vibrate stays on vibrate. It still goes through setRingerMode so the
    // change is flagged.
    if( am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ) {
      setRingerMode(context, AudioManager.RINGER_MODE_VIBRATE);
    } else if( Build.VERSION.SDK_INT >= 23 && priority )  {
      DoNotDisturbPolicy.setFilter(context, NotificationManager.INTERRUPTION_FILTER_NONE);
    } else {
      setRingerMode(context, AudioManager.RINGER_MODE_SILENT);
    }
  }

  // Restore the ringer --- this is the opposite of the muteRinger() call
  public final static void restoreRinger(Context context) {
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean priority = prefs.getBoolean("priority_intr", true);

    // Mirrors muteRinger: a vibrating ringer or a non-priority setup returns to normal, while API
    // 23 and above with "priority_intr" and a non-vibrating ringer only clears the notification
    // policy.
    if( am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE )
      setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
    else if( Build.VERSION.SDK_INT >= 23 && priority )
      DoNotDisturbPolicy.clearPolicy(context);
    else
      setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);

    // "ascendRing" replaces the volume restore with a gradual ramp. Otherwise a saved -1 becomes
    // half the maximum. Below API 23 a positive level is written only if the ring stream is at 0,
    // while from API 23 a positive saved level leads to ADJUST_UNMUTE instead.
    if( prefs.getBoolean("ascendRing", false) ) {
      rampRingerVolume(context);  // restore ringer in increasing volume
    } else {
      int savedVolume = prefs.getInt("saved_notif_volume_state", 0);
      if( savedVolume == -1 ) {  // was vibrate, restore at 1/2 volume
        savedVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING)/2;
      }

      // restore the ring volume
      if( savedVolume > 0 )
      {
        Log.d("buzzoff", "restore ring");
        if( Build.VERSION.SDK_INT >= 23 )
          am.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
        else if( am.getStreamVolume(AudioManager.STREAM_RING) == 0 )
          am.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
      }
    }
    disableVibrateRing(context, false);  // disable vibrate ring
  }

  // Cancel the specified event and re-enable audio
  public static final void cancelSilence(Context context, int snooze_minutes) {
    // Only the store and preferences change here; nothing in this method touches the audio. A
    // snooze of 0 first disables the NOW mode.
    final MuteScheduler db = new MuteScheduler(context).open();

    Log.d("buzzoff", "cancel silence, pause=" + snooze_minutes);

    if( snooze_minutes == 0 ) db.disableMode(MuteScheduler.MuteMode.NOW);

    MuteState event = db.findEvent(false /*don't care about all day*/);
    // reset_time is now rounded down to the whole minute, e.g. 125,432 ms becomes 120,000, so
    // pauses end on minute boundaries.
    long reset_time = (System.currentTimeMillis() - System.currentTimeMillis() % (60 * 1000));
    long endTime = 0;
    int id = -1;

    // With no active event there is nothing to pause: a snooze of 0 under manual mute turns
    // "dayMuteEnable" off, and endTime stays 0, so the section below is skipped.
    if( MuteState.NONE.equals(event) || ! event.isActive() )
    {
      Log.d("buzzoff", "cancel: no next events");

      if( snooze_minutes == 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dayMuteEnable", false) ) {
        Log.d("buzzoff", "cancel allday mute");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dayMuteEnable", false).apply();
      } else {
        reset_time += snooze_minutes * 60 * 1000;
      }
    } else {
      endTime = event.getEndTime();
      id = event.getType();
    }

    if( endTime > 0 ) {
      long reset_time_end = endTime - reset_time + (1 * 60 * 1000);
      // A snooze pauses the active event until the rounded time plus the snooze, e.g. 15 minutes
      // at 10:07:42 gives 10:22:00.
      if( snooze_minutes > 0 ) {
        db.schedulePause(id, reset_time + (snooze_minutes * 60 * 1000));  // add a pause event for X mins - time now
        Log.d("buzzoff", "cancel sched id=" + id + " pause until " + formatTimestamp(reset_time + (snooze_minutes * 60 * 1000)));
      } else if( id == 2 && endTime == MuteScheduler.NO_END ) { // all day event
        MuteState next = db.findEvent(true /*all day*/);
        if( MuteState.NONE.equals(next) ) {
          if( PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dndEnable", false) ) next = db.nextDayEvent();
          if( ! MuteState.NONE.equals(next) ) {
            db.schedulePause(id, reset_time + (next.getStartTime() - reset_time));
            Log.d("buzzoff", "cancel sched id=" + id + " all day " + formatTimestamp(reset_time + (next.getStartTime() - reset_time)));
          } else {
            db.disableMode(MuteScheduler.MuteMode.DAY);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dayMuteEnable", false).apply();
            Log.d("buzzoff", "cancel: no next events, disable allday");
          }
        } else {
          long nextTime = next.isActive() ? next.getEndTime() : next.getStartTime();
          db.schedulePause(id, reset_time + (nextTime - reset_time));
          Log.d("buzzoff", "cancel sched id=" + id + " all day " + formatTimestamp(reset_time + (nextTime - reset_time)));
        }
      } else {
        // Any other active event is cancelled outright by its type rather than paused.
        db.cancelEvent(id);
        Log.d("buzzoff", "cancel sched id=" + id + " for " + reset_time + "-" + endTime);
      }
    }

    // The store wrote each change above when it was made.
    db.close();
  }

  // Reset the night schedule and re-apply it
  public static void clearScheduleMode(Context context, MuteScheduler.MuteMode mode) {
    // Only NIGHT is reset and then re-synced with "dndEnable"; other modes just open and close the
    // store.
    final MuteScheduler db = new MuteScheduler(context).open();
    if( MuteScheduler.MuteMode.NIGHT == mode ) {
      db.reset(mode);
      applyScheduleMode(context, mode);
    }
    db.close();
  }

  // Restore the saved volumes, keeping the saved state
  public final static void restoreAudioState(Context context) {
    // Passing true keeps the saved values for a later restore and turns a saved vibrate into
    // normal ring at half volume.
    restoreVolumes(context, true);
  }

  // Restore the saved volumes and clear the saved state
  public final static void restoreAndClearVolumes(Context context) {
    restoreVolumes(context, false);
  }

  /**
   * Per-process cache of the mute state, filled by muteAudio or on the first isMuted call; static
   * fields start over when the process restarts, which is why isMuted reloads from preferences.
   */
  private static boolean mutedState = false;
  private static boolean muteStateKnown = false;
  // return TRUE if audio is currently muted or already turned off
  public final static boolean isMuted(Context context) {
    if( ! muteStateKnown )
    {
      // A missing "saved_mute_state" key counts as muted here.
      mutedState = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saved_mute_state", true);
      muteStateKnown = true;
    }
    return mutedState;
  }

  // the interruption filter the last known mute state stands for, UNKNOWN before it is known
  public final static int getInterruptionState() {
    // Reads only the cache, so it reports UNKNOWN until muteAudio or isMuted has run; a mute maps
    // to PRIORITY whichever filter setRingerMode actually chose.
    if( ! muteStateKnown ) return NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    return mutedState ? NotificationManager.INTERRUPTION_FILTER_PRIORITY : NotificationManager.INTERRUPTION_FILTER_ALL;
  }

  // return TRUE if audio is muted with the ringer on vibrate
  public final static boolean isVibrateMuted(Context context) {
    // Uses the cached flag without loading it, so before the cache is filled this returns false.
    boolean vibrateState = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibrate_state", false);
    return mutedState && vibrateState;
  }

  /**
   * reset true turns vibrate-when-ringing off and records in "vibrate_ring_state" that it had been
   * on; reset false turns it back on only when that key is set. Below API 23 nothing happens.
   */
  private final static void disableVibrateRing(Context context, boolean reset) {
    if ( Build.VERSION.SDK_INT < 23 ) return ;
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Log.d("buzzoff", "disableVibrRing(" + reset + ")");
    boolean changed = (reset && ! prefs.getBoolean("vibrate_ring_state", false))
      || (! reset && prefs.getBoolean("vibrate_ring_state", false));
    if( changed ) {
      boolean vibrateWhenRinging = false;
      try {
        vibrateWhenRinging = Settings.System.getInt(context.getContentResolver(),
                                                    Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
        // The setting is written only when it differs from the target, !reset. A failed read or
        // write is logged and the key is still updated, so a read failure during reset leaves
        // nothing to restore.
        if( vibrateWhenRinging != ! reset ) {
          Settings.System.putInt(context.getContentResolver(),
                                 Settings.System.VIBRATE_WHEN_RINGING, reset ? 0 : 1);
        }
      } catch (RuntimeException e) {
        Log.d("buzzoff", "disableVibrRing(Settings.System.VIBRATE_WHEN_RINGING) write exception");
      }
      SharedPreferences.Editor editor = prefs.edit();
      if( reset && vibrateWhenRinging ) editor.putBoolean("vibrate_ring_state", true);
      else editor.remove("vibrate_ring_state");
      editor.apply();
    }
  }

  /**
   * reset true, with "led_disable_night" on and no saved state, turns the LED off; a saved state
   * is restored once that pair of conditions no longer holds. "led_state_saved" makes repeated
   * calls in the same state do nothing.
   */
  private final static void disableLed(Context context, boolean reset) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean changed = false;
    boolean ledon = false;
    if( reset && prefs.getBoolean("led_disable_night", false) && ! prefs.getBoolean("led_state_saved", false) ) {
      changed = true;
      ledon = false;
    } else if( ! (reset && prefs.getBoolean("led_disable_night", false)) && prefs.getBoolean("led_state_saved", false) ) {
      changed = true;
      ledon = true;
    }
    // The setting key depends on the manufacturer and model strings: two manufacturer prefixes use
    // their own keys unless the model or host string marks a different build, and everything else
    // uses the standard pulse key.
    String led_str = "notification_light_pulse";
    if( changed ) {
      /* Due to system differences and custom ROMS the LED can be one of a few choices */
      if( Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("lg") &&
          ! Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") && ! Build.HOST.equals("cyanogenmod") ) led_str = "lge_notification_light_pulse";
      else if( Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") &&
               ! Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") && ! Build.HOST.equals("cyanogenmod") ) led_str = "led_indicator_charing";

      int led_pulse = -1;
      // The current value is read with a default of 1; if the read fails, the method returns
      // before recording anything, so the next call tries again.
      try {
        led_pulse = Settings.System.getInt(context.getContentResolver(),
                                           led_str, 1);
      } catch (RuntimeException e) {
        Log.d("buzzoff", "disableLED(" + led_pulse + ") read exception " + led_str);
        if( MainActivity.debugMode ) {
          Toast.makeText(context, "disable led read error " + led_str, Toast.LENGTH_SHORT).show();
        }
        return ;
      }
      Log.d("buzzoff", "disableLED(" + !ledon + "), led_pulse = " + led_pulse);
      if( led_pulse >= 0 )
      {
        try {
          // On the second branch's devices, three vendor keys are written together. Elsewhere the
          // key is written only when its value disagrees with the target, e.g. turning off with a
          // stored 1 writes 0, while restoring with a stored 1 writes nothing.
          if( Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") &&
              ! Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") && ! Build.HOST.equals("cyanogenmod") )
          {
            Settings.System.putInt(context.getContentResolver(),
                                   "led_indicator_missed_event", ledon ? 1 : 0);
            Settings.System.putInt(context.getContentResolver(),
                                   "led_indicator_low_battery", ledon ? 1 : 0);
            Settings.System.putInt(context.getContentResolver(),
                                   "led_indicator_charing", ledon ? 1 : 0);
          }
          else if( ! ledon != (led_pulse == 0) )
          {
            Settings.System.putInt(context.getContentResolver(), led_str, ledon ? 1 : 0);
          }
        } catch (RuntimeException e) {
          Log.d("buzzoff", "disableLED(" + led_pulse + ") write exception");
          if( MainActivity.debugMode ) {
            Toast.makeText(context, "disable led write error", Toast.LENGTH_SHORT).show();
          }
          return ;
        }
      }

      // keep track of the current LED's state (so we can restore later)
      final SharedPreferences.Editor edit = prefs.edit();
      if( ! ledon ) edit.putBoolean("led_state_saved", true);
      else edit.remove("led_state_saved");
      edit.apply();
    }
  }

  // true for the night mode id
  private static boolean isNightId(Context context, int id) {
    // Only profile 2 counts as night.
    return id == 2;
  }

  // set the ringer mode --- use this instead of setRingMode() to keep track of this action
  private synchronized static final void setRingerMode(Context context, int ringerMode) {
    Log.d("buzzoff", "setRingerMode(" + ringerMode + ")");
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // An unchanged mode is skipped below API 21, and below API 23 also for vibrate on a device
    // with a vibrator; otherwise the mode is applied again even when equal, which also re-runs the
    // notification-policy steps below.
    if( am.getRingerMode() == ringerMode && (Build.VERSION.SDK_INT < 21 || (Build.VERSION.SDK_INT < 23 && ringerMode == AudioManager.RINGER_MODE_VIBRATE && hasVibrator(context))) ) {
      Log.d("buzzoff", "setRingerMode() no change, oldMode=" + am.getRingerMode());
      return ;  // no change needed
    }

    setIgnoreRingerChange(context);
    boolean priorityIntr = true;

    // Normal and vibrate clear the notification policy first from API 21, before setting the
    // ringer mode.
    if( ringerMode == AudioManager.RINGER_MODE_NORMAL ) {
      if( Build.VERSION.SDK_INT >= 21 ) DoNotDisturbPolicy.clearPolicy(context);
      am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    } else if( ringerMode == AudioManager.RINGER_MODE_VIBRATE ) {
      if( Build.VERSION.SDK_INT >= 21 ) DoNotDisturbPolicy.clearPolicy(context);
      am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    } else {
      // Any other requested mode is treated as silent. On API 22 a vibrating ringer is set to
      // normal first when the target is not silent. Below API 23 the ringer goes silent directly,
      // while from API 23 a vibrating ringer is moved to normal instead of silent.
      if( Build.VERSION.SDK_INT == 22 && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && ringerMode != AudioManager.RINGER_MODE_SILENT ) {
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      }
      if( Build.VERSION.SDK_INT < 23 ) {
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
      } else if( am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && ringerMode == AudioManager.RINGER_MODE_SILENT ) {
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      }
      // Lollipop support
      if( Build.VERSION.SDK_INT >= 21 ) {
        priorityIntr = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("priority_intr", true);
        int filter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
        if( ! priorityIntr ) filter = NotificationManager.INTERRUPTION_FILTER_NONE;
        if( priorityIntr ) DoNotDisturbPolicy.setFilter(context, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowExceptions", true) ? filter : NotificationManager.INTERRUPTION_FILTER_NONE);
        else am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
      }
    }

    // The flag set above is cleared about 100 ms later, and only when monitoring is enabled.
    scheduleRingerMonitor(context);  // timer to cancel the ignore_this_ringer_change
  }

  // Turn on or off the wifi
  private final static void disableWifi(Context context, boolean reset) {
    // reset true asks to turn wifi off, which happens only with "disable_wifi" set, no saved
    // state, "screen_on" false and the screen actually off. A saved state is turned back on when
    // not resetting, when "disable_wifi" was cleared, or when "screen_on" is set.
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean changed = false;
    boolean wifion = true;
    if( reset && prefs.getBoolean("disable_wifi", false) && ! prefs.getBoolean("saved_wifi_state", false) && ! prefs.getBoolean("screen_on", false) ) {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if( pm.isScreenOn() ) return ;  // don't fool with wifi while screen is on
      changed = true;
      wifion = false;
    } else if( prefs.getBoolean("saved_wifi_state", false) &&
               (! reset || ! prefs.getBoolean("disable_wifi", false) || prefs.getBoolean("screen_on", false)) )
    {
      changed = true;
      wifion = true;
    }

    if( changed ) {
      WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      boolean cancelled = false;  // wifi was already off, nothing to restore later
      try {
        // Restoring calls setWifiEnabled(true) unconditionally, while turning off acts only if
        // wifi is on. Wifi that was already off sets cancelled, so nothing is saved and it is not
        // turned on later. Otherwise the saved flag follows the target even if the call threw.
        if( wifion || wfm.isWifiEnabled() ) {
          Log.d("buzzoff", "disableWifi() setWifiEnabled(" + wifion + ")");
          wfm.setWifiEnabled(wifion);
        } else {
          cancelled = true;
        }
      } catch ( SecurityException e ) {
        Log.e("buzzoff", "disableWiFi error: " + android.util.Log.getStackTraceString(e));
      } catch ( RuntimeException e ) {
        Log.e("buzzoff", "disableWiFi error: " + android.util.Log.getStackTraceString(e));
      }
      if( false == cancelled ) {
        // keep track of the current wifi state
        if( ! wifion ) {
          prefs.edit().putBoolean("saved_wifi_state", true).apply();
        } else {
          prefs.edit().remove("saved_wifi_state").apply();
        }
      }
    }
  }

  // Turn on or off the cellular data access
  private final static void disableMobileData(Context context, boolean reset) {
    // Returns at once from API 21; below that, it follows the same turn-off and restore rules as
    // disableWifi, using "disable_data" and "saved_data_state".
    if( Build.VERSION.SDK_INT >= 21 ) return ; // only supported before Lollipop
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean changed = false;
    boolean enabled = ! reset;
    if( reset && prefs.getBoolean("disable_data", false) && ! prefs.getBoolean("saved_data_state", false) && ! prefs.getBoolean("screen_on", false) ) {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if( pm.isScreenOn() ) return ;  // don't fool with data cxn while screen is on
      changed = true;
      enabled = false;
    } else if( prefs.getBoolean("saved_data_state", false) &&
               (! reset || ! prefs.getBoolean("disable_data", false) || prefs.getBoolean("screen_on", false)) ) {
      changed = true;
      enabled = true;
    }

    if( changed ) {
      Log.d("buzzoff", "disableData() setMobileDataEnable(" + enabled + ")");
      String methodName = "setMobileDataEnabled";
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      boolean mobileDataEnabled = false;  // Assume disabled
      try {
        // The getMobileDataEnabled method and the setMobileDataEnabled method of the manager's
        // "mService" object are reached by reflection; any failure is printed and swallowed.
        Class cmClass = Class.forName(cm.getClass().getName());
        Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
        method.setAccessible(true);  // Make the method callable
        // get the setting for "mobile data"
        mobileDataEnabled = (Boolean)method.invoke(cm);
        if( enabled != mobileDataEnabled ) {
          Field iConnectivityManagerField = cmClass.getDeclaredField("mService");
          iConnectivityManagerField.setAccessible(true);
          Object iConnectivityManager = iConnectivityManagerField.get(cm);
          Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
          Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod(methodName, boolean.class);
          setMobileDataEnabledMethod.setAccessible(true);
          // Call the method on the connectivity service with the value of enabled
          setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        }
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
      // The saved flag is set only when turning off data that was on. If reflection fails before
      // the read, mobileDataEnabled stays false and the flag is cleared, so there is nothing to
      // restore later.
      if( enabled || ! mobileDataEnabled ) {
        prefs.edit().remove("saved_data_state").apply();
      } else {
        prefs.edit().putBoolean("saved_data_state", true).apply();
      }
    }
  }

  // turn off or restore the media volume
  private final static void disableMedia(Context context, boolean reset) {
    // reset true mutes media when "disable_media" is set and no volume is saved; a saved volume
    // above 0 is restored when not resetting or when the preference was cleared. A media stream
    // already at 0 saves nothing, so nothing is raised later.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean changed = true;
    boolean media_on = false;
    if( reset && prefs.getBoolean("disable_media", false) && 0 == prefs.getInt("saved_media_state", 0) ) {
      media_on = false;
    } else if( 0 < prefs.getInt("saved_media_state", 0) && (! reset || ! prefs.getBoolean("disable_media", false)) ) {
      media_on = true;
    } else {
      changed = false;
    }
    if( changed ) {
      final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

      // get the current stream values
      int mediaStreamVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
      if( ! media_on && mediaStreamVol > 0 ) {
        Log.d("buzzoff", "disableMedia() commit, saved=" + mediaStreamVol);
        // From API 23, ADJUST_MUTE and ADJUST_UNMUTE keep the stream's own level, so the saved
        // number matters only below API 23, where setStreamVolume writes it back.
        if( Build.VERSION.SDK_INT >= 23 )
          am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        else
          am.setStreamVolume(AudioManager.STREAM_MUSIC,0, 0);
        prefs.edit().putInt("saved_media_state",mediaStreamVol).apply();
      } else if( media_on ) {
        int saved_stream_volume = prefs.getInt("saved_media_state", 33);
        Log.d("buzzoff", "disableMedia() restore=" + saved_stream_volume);
        if( Build.VERSION.SDK_INT >= 23 )
          am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        else
          am.setStreamVolume(AudioManager.STREAM_MUSIC, saved_stream_volume, 0);
        prefs.edit().remove("saved_media_state").apply();
      }
    }
  }

  /**
   * Profile 2 reads "vibrateNight", 4 reads "vibrateNow" and any other value reads
   * "vibrateEnable"; each defaults to false when unset.
   */
  private final static boolean vibrateOrNot(Context context, int id) {
    boolean vibrate = true;
    switch( id ) {
    case 2: vibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibrateNight",false); break;
    case 4: vibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibrateNow",false); break;
    default: vibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibrateEnable", false);
    }
    Log.d("buzzoff", "vibrateOrNot(id=" + modeName(id) + ") " +  vibrate);
    return vibrate;
  }

  // Restore the ringer mode and the notification volume
  public final static void restoreNotificationVolume(Context context) {
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean priority = prefs.getBoolean("priority_intr", true);

    // Same ringer restore as restoreRinger, followed by the notification stream only: below API 23
    // its saved level is written back if it is at 0, from API 23 it is unmuted, and the ring
    // volume is not touched.
    if( am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE )
      setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
    else if( Build.VERSION.SDK_INT >= 23 && priority )
      DoNotDisturbPolicy.clearPolicy(context);
    else
      setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);

    final int notifStreamVolume = prefs.getInt("saved_notif_volume", 0);
    if( notifStreamVolume > 0 ) {
      Log.d("buzzoff", "restore notification volume");
      if( Build.VERSION.SDK_INT >= 23 )
        am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
      else if( am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 )
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifStreamVolume, 0);
    }
    disableVibrateRing(context, false);  // disable vibrate ring
  }

  /**
   * reset true turns Bluetooth off when "disable_bt" is set and no state is saved; a saved state
   * is turned back on when not resetting or when "disable_bt" was cleared.
   */
  private final static void disableBluetooth(Context context, boolean reset) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    boolean changed = false;
    boolean bton = false;
    if( reset && prefs.getBoolean("disable_bt", false) && ! prefs.getBoolean("saved_bt_state", false) ) {
      changed = true;
    } else if( prefs.getBoolean("saved_bt_state", false) && (! reset || ! prefs.getBoolean("disable_bt", false) ) ) {
      changed = true;
      bton = true;
    }
    if( changed ) {
      // Without an adapter nothing changes, and the saved flag stays as it was.
      BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();  // this is null if BT is not available
      if( btAdapter != null ) {
        boolean prevBt = btAdapter.isEnabled();
        if( bton != prevBt ) {
          Log.d("buzzoff", "disableBT(" + !bton + "), btAdapter.isEnabled = " + prevBt + ", state = " + btAdapter.getState());
          // enable() and disable() return false if the action cannot be started
          if( ! bton ) {
            Log.d("buzzoff", "btAdapter.disable()");
            if( ! btAdapter.disable() ) Log.e("buzzoff", "error shutting off BT");
          } else {
            Log.d("buzzoff", "btAdapter.enable()");
            if( ! btAdapter.enable() ) Log.e("buzzoff", "error turning on BT");
          }
        }
        // The flag is saved only when this call turned off a radio that was on; in every other
        // case it is cleared, so a failed enable() or a radio that was already off is not retried.
        if( ! bton && prevBt ) {
          prefs.edit().putBoolean("saved_bt_state", true).apply();
        } else {
          prefs.edit().remove("saved_bt_state").apply();
        }
      }
    }
  }

  // Ensure all the alarms are purged
  private final static void cancelAlarms(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Each alarm set by setAlarm is matched by request code and target component; Intent matching
    // ignores extras, so the rebuilt intent cancels the pending one.
    for( int i=0; i<=20; i++ ) {
      am.cancel(PendingIntent.getBroadcast(context,i,new Intent(context, AlarmReceiver.class).putExtra("name", i), 0));
    }
  }

  // raise the ring volume step by step while the ringer stays normal
  static private void rampRingerVolume(final Context context) {
    // The ring volume drops to 1 at once; after 6 s a timer raises it every 2 s by a fifth of the
    // maximum, or by 1 when the maximum is under 6, while the ringer stays normal. With a maximum
    // of 15 the levels go 1, 4, 7, 10, 13. The ramp stops at the maximum, when the ringer leaves
    // normal, or when the volume is no higher than before the last step, e.g. after the user
    // lowers it.
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    am.setStreamVolume(AudioManager.STREAM_RING,1, 0);

    new Timer().scheduleAtFixedRate(new TimerTask() {
        int maxVolume = 0;
        int step = 1;
        int lastSetVolume = -1;
        @Override
        public void run() {
          final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
          if( am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
            int currentVol = am.getStreamVolume(AudioManager.STREAM_RING);
            if( maxVolume <= 0 ) {
              maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
              step = maxVolume < 6 ? 1 : (maxVolume/5);
            }
            if( currentVol < maxVolume && currentVol > lastSetVolume ) {
              lastSetVolume = currentVol;
              am.setStreamVolume(AudioManager.STREAM_RING, currentVol + step, 0);
            } else {
              cancel();
            }
          } else {
            cancel();
          }
        }
      },6000,2000);
  }

  /**
   * A "saved_notif_volume_state" of 0 means nothing is saved, so the ring level is captured only
   * on the first mute after a restore cleared it. A silent ring stream records -1 when the ringer
   * was on vibrate and "restore_vibrate" is set; otherwise it records "default_timer_volume", or
   * -2 when that is missing.
   */
  static private void muteAllChannels(Context context, boolean vibrate) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    Log.d("buzzoff", "muteAllChannels(vibrate=" + vibrate + ")");
    // saved state: >0 ring volume to restore, -1: was vibrate, -2: no volume
    boolean saveState = false;
    int volume = prefs.getInt("saved_notif_volume_state", 0);
    if( volume == 0 ) {  // no saved_volume info, save it
      volume = am.getStreamVolume(AudioManager.STREAM_RING);
      if( volume == 0 ) {
        int prev_state = am.getRingerMode();
        if( prev_state == AudioManager.RINGER_MODE_VIBRATE && prefs.getBoolean("restore_vibrate", false) ) {  // was vibrate
          volume = -1;
        } else {
          /* Use value or default (-2) for this */
          volume = prefs.getInt("default_timer_volume", -2);
        }
      }
      saveState = true;
    }

    // remember the alarm volume so it can be put back after muting
    int alarmVolume = prefs.getInt("saved_alarm_volume", 0);
    if( alarmVolume == 0 ) {
      alarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
      if( alarmVolume > 0 )
        prefs.edit().putInt("saved_alarm_volume", alarmVolume).apply();
    }
    setRingerMode(context, vibrate ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);
    // Streams whose bit is set in MODE_RINGER_STREAMS_AFFECTED follow the ringer mode, and the
    // rest are zeroed by hand below. On API 23 and above with "priority_intr", for one
    // manufacturer prefix outside the listed custom-build hosts, system and notification are
    // treated as unaffected so they are cleared here too. Example: a mask of 0x26 (bits 1, 2 and
    // 5) becomes 0x04.
    int streams = Settings.System.getInt(context.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
    // on these devices always clear the system and notification streams ourselves
    if( Build.VERSION.SDK_INT >= 23 && prefs.getBoolean("priority_intr", true) &&
        Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") &&
        ! Build.HOST.toLowerCase(Locale.US).contains("cyanogenmod") &&
        ! Build.HOST.toLowerCase(Locale.US).contains("lineage") ) {
      streams = streams & ~(1 << AudioManager.STREAM_SYSTEM) & ~(1 << AudioManager.STREAM_NOTIFICATION);
    }

    // The ring stream is zeroed by hand only up to API 23, and only when the ringer mode does not
    // control it.
    if( (streams & (1 << AudioManager.STREAM_RING)) == 0 && am.getStreamVolume(AudioManager.STREAM_RING) > 0 && Build.VERSION.SDK_INT <= 23 ) {
      Log.d("buzzoff", "clear ring volume");
      am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
    }

    // mute the notifications stream
    if( (streams & (1 << AudioManager.STREAM_NOTIFICATION)) == 0 ) {
      int vol = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
      if( vol > 0 ) {
        Log.d("buzzoff", "clear notification volume");
        if( Build.VERSION.SDK_INT >= 23 )
          am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
        else
          am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0,0);

        // The notification and system levels are saved only when no earlier level is stored, so a
        // repeated mute keeps the original values.
        int saved_volume = prefs.getInt("saved_notif_volume", 0);
        if( saved_volume == 0 )
          prefs.edit().putInt("saved_notif_volume", vol).apply();
      }
    }
    if( (streams & (1 << AudioManager.STREAM_SYSTEM)) == 0 ) {
      int vol = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
      if( vol > 0 ) {
        Log.d("buzzoff", "clear system volume");
        if( Build.VERSION.SDK_INT >= 23 )
          am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
        else
          am.setStreamVolume(AudioManager.STREAM_SYSTEM, 0,  0);
        int saved_volume = prefs.getInt("saved_system_volume", 0);
        if( saved_volume == 0 )
          prefs.edit().putInt("saved_system_volume", vol).apply();
      }
    }

    // restore the saved alarm volume
    if( alarmVolume > 0 && am.getStreamVolume(AudioManager.STREAM_ALARM) == 0 ) {
      Log.d("buzzoff", "restored alarm volume " + alarmVolume);
      am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0);
    }

    // A level captured on this call is stored, and a positive one also becomes
    // "default_timer_volume". Example: a ring at 5 saves 5; after a restore clears it, a later
    // mute with the ring at 0 and no vibrate saves that remembered 5 again.
    if( volume != 0 && saveState ) {
      Log.i("buzzoff", "save volume " + volume);
      prefs.edit().putInt("saved_notif_volume_state", volume).apply();
      if( volume > 0 ) prefs.edit().putInt("default_timer_volume", volume).apply();  // remember volume for triggers
    }
  }

  public final static void detectLedSupport(Context context) {
    boolean support = false;
    // The device's model, manufacturer, device and product strings are checked against a fixed
    // list after lowercasing with Locale.US, so the result does not depend on the user's locale;
    // any exception stores false.
    try {
      if( Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") ||
          (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("lg") &&
           (Build.DEVICE.toLowerCase(Locale.US).startsWith("g2") || Build.DEVICE.toLowerCase(Locale.US).startsWith("g5") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("g4") || Build.DEVICE.toLowerCase(Locale.US).startsWith("g3") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("p1") || Build.DEVICE.toLowerCase(Locale.US).startsWith("pplus") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("hammerhead") || Build.DEVICE.toLowerCase(Locale.US).startsWith("mako") )) ||
          (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("asus") &&
           (Build.DEVICE.toLowerCase(Locale.US).startsWith("razor") || Build.DEVICE.toLowerCase(Locale.US).startsWith("deb") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("flo") || Build.DEVICE.toLowerCase(Locale.US).startsWith("tilapia") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("grouper") )) ||
          (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony") &&
           (Build.DEVICE.toLowerCase(Locale.US).startsWith("c21") || Build.DEVICE.toLowerCase(Locale.US).startsWith("d2") ||
            Build.MODEL.toLowerCase(Locale.US).startsWith("c2") || Build.MODEL.toLowerCase(Locale.US).startsWith("d2") ||
            Build.MODEL.toLowerCase(Locale.US).startsWith("c5") || Build.MODEL.toLowerCase(Locale.US).startsWith("c6") ||
            Build.MODEL.toLowerCase(Locale.US).startsWith("d5") || Build.MODEL.toLowerCase(Locale.US).startsWith("d6") ||
            Build.MODEL.toLowerCase(Locale.US).startsWith("e5") )) ||
          (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("htc") &&
           (Build.PRODUCT.toLowerCase(Locale.US).startsWith("m7_google") || Build.DEVICE.toLowerCase(Locale.US).startsWith("htc_m8") )) ||
          (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("motorola") &&
           (Build.DEVICE.toLowerCase(Locale.US).startsWith("vanquish") || Build.DEVICE.toLowerCase(Locale.US).startsWith("ghost") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("kinzie") || Build.DEVICE.toLowerCase(Locale.US).startsWith("lux") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("peregrine") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("xt531") || Build.DEVICE.toLowerCase(Locale.US).startsWith("xt103") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("falcon") || Build.DEVICE.toLowerCase(Locale.US).startsWith("quark") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("shamu") || Build.DEVICE.toLowerCase(Locale.US).startsWith("victara") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("obake") )) ||
          Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("oneplus") ||
          (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("huawei") &&
           (Build.PRODUCT.toLowerCase(Locale.US).startsWith("p6") || Build.DEVICE.toLowerCase(Locale.US).startsWith("hwnxt") ||
            Build.PRODUCT.toLowerCase(Locale.US).startsWith("g550") || Build.PRODUCT.toLowerCase(Locale.US).startsWith("p7") )) ||
          (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("zte") && Build.PRODUCT.toLowerCase(Locale.US).startsWith("u895")) ||
          (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") &&
           (Build.PRODUCT.toLowerCase(Locale.US).startsWith("jgedlte") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("maguro") || Build.DEVICE.toLowerCase(Locale.US).startsWith("toro") ||
            Build.DEVICE.toLowerCase(Locale.US).startsWith("manta") || Build.DEVICE.toLowerCase(Locale.US).startsWith("crespo") )) ||
          Build.MODEL.toUpperCase(Locale.US).contains("SM-G900") ||
          Build.MODEL.toUpperCase(Locale.US).contains("SM-N910") || Build.MODEL.toUpperCase(Locale.US).contains("SM-N920") ||
          Build.MODEL.toUpperCase(Locale.US).contains("SM-G920") || Build.MODEL.toUpperCase(Locale.US).contains("SM-G925") ||
          Build.MODEL.toUpperCase(Locale.US).contains("SM-G928") ||
          Build.MODEL.toUpperCase(Locale.US).contains("SM-G930") || Build.MODEL.toUpperCase(Locale.US).contains("SM-G935") ||
          Build.MODEL.toUpperCase(Locale.US).contains("SM-G950") || Build.MODEL.toUpperCase(Locale.US).contains("SM-G955") ||
          isCyanogenMod(context)
          )
        support = true;
    } catch (Exception e) {
      Log.w("buzzoff", "error parsing model" + Arrays.toString(e.getStackTrace()));
      support = false;
    }
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("led_support", support).apply();
  }

  // perform updates that might be needed when migrating to a new version
  public final static void onUpgrade(Context context) {
    // All preference edits go into one editor that is applied near the end, so the reads in
    // between still see the old values; LED and voice detection, store sanitising and the ringer
    // reset come after that.
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor edit_prefs = prefs.edit();
    boolean nightTime = true;
    boolean calendarEnable = true;

    // choose the priority interruption mode by device
    boolean priority = true;
    // Without a stored "priority_intr", API 22 and lower get false, and API 23 and above get true
    // only for a fixed list of build strings. With a stored value, some manufacturers are forced
    // to false, others on API 23 and above to true, and any other device keeps its value.
    if( ! prefs.contains("priority_intr") ) {
      if( Build.VERSION.SDK_INT <= 22 )
        priority = false;
      else if( Build.VERSION.SDK_INT >= 23 ) {
        priority = (Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") || Build.MODEL.toLowerCase(Locale.US).startsWith("pixel") ||
                    isCyanogenMod(context) || Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("oneplus") ||
                    (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("moto") && Build.VERSION.SDK_INT > 23) ||
                    Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony"));
      }
      edit_prefs.putBoolean("priority_intr", priority);
    } else {
      if( Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") && Build.VERSION.SDK_INT >= 23 ) {
        priority = false;
        edit_prefs.putBoolean("priority_intr", priority);
      } else if( (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony") && Build.VERSION.SDK_INT == 22) ||
                 (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("moto") && Build.VERSION.SDK_INT == 23) ||
                 (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("huawei")) ||
                 (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("xiaomi")) ) {
        priority = false;
        edit_prefs.putBoolean("priority_intr", priority);
      } else if( Build.VERSION.SDK_INT >= 23 &&
                 (Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") || Build.MODEL.toLowerCase(Locale.US).startsWith("pixel") ||
                  isCyanogenMod(context) || Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("oneplus") ||
                  (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("moto") && Build.VERSION.SDK_INT > 23) ||
                  Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony")) ) {
        priority = true;
        edit_prefs.putBoolean("priority_intr", priority);
      }
    }

    // the day vibrate default depends on whether the device has a vibrator
    boolean hasVibrator = hasVibrator(context);
    // Without a vibrator, the three vibrate preferences are rewritten to false below, whatever
    // they held.
    boolean vibrateDay = hasVibrator;

    // new controls to turn on/off day or night mute
    if( ! prefs.contains("dndEnable") ) {
      nightTime = false;
      edit_prefs.putBoolean("dndEnable", nightTime);
    } else {
      try {
        nightTime = prefs.getBoolean("dndEnable", true);
      } catch ( RuntimeException e ) {
        edit_prefs.putBoolean("dndEnable", true);
      }
    }
    if( ! prefs.contains("calendarEnable") ) {
      edit_prefs.putBoolean("calendarEnable", true);
    } else {
      try {
        calendarEnable = prefs.getBoolean("calendarEnable", true);
      } catch ( RuntimeException e ) {
        edit_prefs.putBoolean("calendarEnable", true);
      }
    }
    if( ! prefs.contains("dayMuteEnable") ) {
      edit_prefs.putBoolean("dayMuteEnable", false);
    } else {
      prefs.getBoolean("dayMuteEnable", false);
    }
    if( ! prefs.contains("vibrateEnable") || ! hasVibrator ) {
      edit_prefs.putBoolean("vibrateEnable", vibrateDay);
    } else {
      try {
        prefs.getBoolean("vibrateEnable", vibrateDay);
      } catch (RuntimeException e) {
        edit_prefs.putBoolean("vibrateEnable", vibrateDay);
      }
    }
    if( ! prefs.contains("vibrateNight") || ! hasVibrator ) {
      edit_prefs.putBoolean("vibrateNight", false);
    } else {
      try {
        prefs.getBoolean("vibrateNight", false);
      } catch ( RuntimeException e ) {
        edit_prefs.putBoolean("vibrateNight", false);
      }
    }
    if( ! prefs.contains("vibrateNow") || ! hasVibrator ) {
      edit_prefs.putBoolean("vibrateNow", false);
    } else {
      try {
        prefs.getBoolean("vibrateNow", false);
      } catch ( RuntimeException e ) {
        edit_prefs.putBoolean("vibrateNow", false);
      }
    }

    // separate day and night repeat settings, seeded from the old one
    boolean repeatEnable = prefs.getBoolean("repeatEnable", false);
    if( ! prefs.contains("repeatDayEnable") ) {
      edit_prefs.putBoolean("repeatDayEnable", repeatEnable);
    }
    if( ! prefs.contains("repeatNightEnable") ) {
      edit_prefs.putBoolean("repeatNightEnable", repeatEnable);
    }

    // ensure the boolean options are properly set
    boolean autoSmsEnable = false;
    if( ! prefs.contains("autoSmsReply") ) {
      edit_prefs.putBoolean("autoSmsReply", autoSmsEnable);
      edit_prefs.putBoolean("autoSmsNightReply", autoSmsEnable);
    } else {
      try {
        autoSmsEnable = prefs.getBoolean("autoSmsReply", false);
      } catch ( RuntimeException e ) {
        edit_prefs.putBoolean("autoSmsReply", false);
      }
      if( ! prefs.contains("autoSmsNightReply") ) {
        edit_prefs.putBoolean("autoSmsNightReply", autoSmsEnable);
      }
    }
    if( ! prefs.contains("disable_bt") ) {
      edit_prefs.putBoolean("disable_bt", false);
    } else {
      try {
        prefs.getBoolean("disable_bt",false);
      } catch ( RuntimeException e ) {
        edit_prefs.putBoolean("disable_bt", false);
      }
    }
    if( ! prefs.contains("disable_wifi") ) {
      edit_prefs.putBoolean("disable_wifi", false);
    } else {
      // Stored wifi and data switches are rewritten: wifi is forced off from API 23 and data above
      // API 21, in line with disableMobileData returning at once from API 21.
      boolean disable_wifi = prefs.getBoolean("disable_wifi", false);
      edit_prefs.putBoolean("disable_wifi", (Build.VERSION.SDK_INT >= 23 ) ? false : disable_wifi);
    }
    if( ! prefs.contains("disable_data") ) {
      edit_prefs.putBoolean("disable_data", false);
    } else {
      boolean disable_data = prefs.getBoolean("disable_data", false);
      edit_prefs.putBoolean("disable_data", (Build.VERSION.SDK_INT > 21 ) ? false : disable_data);
    }

    // set initial default for text reply message
    try {
      prefs.getString("autoSmsText", context.getResources().getString(R.string.autoSmsDay_text));
    } catch (RuntimeException e) {
      edit_prefs.putString("autoSmsText", context.getResources().getString(R.string.autoSmsDay_text));
    }

    // disable LED at night support
    try {
      prefs.getBoolean("led_disable_night", false);
    } catch (RuntimeException e) {
      edit_prefs.putBoolean("led_disable_night", false);
    }

    // replace old fixed group names with the current resource names
    String favorites = context.getResources().getString(R.string.groupFavorites);
    // Legacy fixed group names in the four name keys are replaced by the localized favorites and
    // emergency resource strings; the first match ignores case, the second does not.
    if( prefs.getString("groupAllowed", "").equalsIgnoreCase("Starred in Android") ) {
      edit_prefs.putString("groupAllowed", favorites);
    }
    if( prefs.getString("groupAllowedNight", "").equalsIgnoreCase("Starred in Android") ) {
      edit_prefs.putString("groupAllowedNight", favorites);
    }
    if( prefs.getString("allow_day_sms_name", "").equalsIgnoreCase("Starred in Android") ) {
      edit_prefs.putString("allow_day_sms_name", favorites);
    }
    if( prefs.getString("allow_night_sms_name", "").equalsIgnoreCase("Starred in Android") ) {
      edit_prefs.putString("allow_night_sms_name", favorites);
    }
    String emergency = context.getResources().getString(R.string.groupEmergency);
    if( prefs.getString("groupAllowed", "").equals("ICE") ) {
      edit_prefs.putString("groupAllowed", emergency);
    }
    if( prefs.getString("groupAllowedNight", "").equals("ICE") ) {
      edit_prefs.putString("groupAllowedNight", emergency);
    }
    if( prefs.getString("allow_day_sms_name", "").equals("ICE") ) {
      edit_prefs.putString("allow_day_sms_name", emergency);
    }
    if( prefs.getString("allow_night_sms_name", "").equals("ICE") ) {
      edit_prefs.putString("allow_night_sms_name", emergency);
    }

    if( ! prefs.contains("monitor_ringer_state") ) {
      edit_prefs.putBoolean("monitor_ringer_state", true);
    }
    // no ringer state monitoring on these versions
    if( Build.VERSION.SDK_INT == 21 || (Build.VERSION.SDK_INT > 23 && Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung")) ) {
      edit_prefs.putBoolean("monitor_ringer_state", false);
    }
    edit_prefs.apply();

    Log.i("buzzoff", "Controller.onUpgrade(), dndEnable:" + nightTime);
    detectLedSupport(context);
    detectVoiceCapable(context);

    // Check for null values and re-set to defaults
    try {
      MuteScheduler db = new MuteScheduler(context).open();
      db.sanitize(context, calendarEnable, nightTime);
      db.close();
    } catch( RuntimeException e ) {
      Log.e("buzzoff", "Controller.onUpgrade(), error in db.sanitize");
    }

    // re-enable the ringer and schedule an update
    if( Build.VERSION.SDK_INT >= 23 && priority && isMuted(context) ) {
      setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
      scheduleUpdate(context, 10);
    }
  }

  // sanity-check some of the current preferences
  public static void sanityCheck(Context context) {
    // Edits collect in one editor that is applied only when something changed; the calendar,
    // stream and default-calendar checks run afterwards and write on their own.
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = prefs.edit();
    boolean changed = false;

    final String ALLOW_NONE = context.getResources().getString(R.string.groupNone);
    String allow_day = ALLOW_NONE;
    String allow_night = ALLOW_NONE;
    String allow_day_sms = ALLOW_NONE;
    String allow_night_sms = ALLOW_NONE;

    boolean dndEnable = prefs.getBoolean("dndEnable", true);
    boolean calendarEnable = prefs.getBoolean("calendarEnable", true);
    boolean manual = prefs.getBoolean("dayMuteEnable", false);
    boolean repeatEnable = prefs.getBoolean("repeatEnable", false);
    boolean autoSmsEnable = prefs.getBoolean("autoSmsReply", false);
    boolean vibrateNow = prefs.getBoolean("vibrateNow",false);
    boolean led_disable_night = prefs.getBoolean("led_disable_night",false);

    final boolean is24h = DateFormat.is24HourFormat(context);
    // "is24h" mirrors the system clock format and is rewritten whenever the two differ.
    if( ! prefs.contains("is24h") || prefs.getBoolean("is24h", false) != is24h ) {
      changed = true;
      editor.putBoolean("is24h", is24h);
    }

    // convert the old group ids to new
    if( ! prefs.contains("allow_day_ids") && ! prefs.contains("allow_night_ids") ) {
      String groups_id = "0";
      if( prefs.contains("groupsIdAllow") ) {
        groups_id = prefs.getString("groupsIdAllow", "0");
        allow_night = prefs.getString("groupAllowed", context.getResources().getString(R.string.groupNone));
        allow_day = allow_night;
      }
      if( groups_id.isEmpty() || groups_id.equals("0") ) {
        groups_id = "0";
        allow_night = context.getResources().getString(R.string.groupNone);
        allow_day = allow_night;
      }
      editor.putString("allow_day_ids", groups_id);
      editor.putString("allow_night_ids", groups_id);
      editor.putString("groupAllowed", allow_day);
      editor.putString("groupAllowedNight", allow_night);
      changed = true;
      Log.d("buzzoff", "updated stored call group ids");
    } else {
      allow_day = prefs.getString("groupAllowed", context.getResources().getString(R.string.groupNone));
      allow_night = prefs.getString("groupAllowedNight", context.getResources().getString(R.string.groupNone));
    }

    // convert the old SMS group ids to new
    if( ! prefs.contains("allow_day_sms_ids") && ! prefs.contains("allow_night_sms_ids") ) {
      String allow_day_sms_id = "0"; String allow_night_sms_id = "0";
      allow_day_sms = context.getResources().getString(R.string.groupNone);
      allow_night_sms = context.getResources().getString(R.string.groupNone);

      // The SMS lists copy the call ids only with "allowSms" on, and only for sides whose call
      // group is not groupNone; an empty id on either side resets both sides to "0".
      if( prefs.getBoolean("allowSms", false) ) {
        if( ! allow_day.equals(context.getResources().getString(R.string.groupNone)) ) {
          allow_day_sms_id = prefs.getString("allow_day_ids", context.getResources().getString(R.string.groupNone));
          allow_day_sms = allow_day;
        }
        if( ! allow_night.equals(context.getResources().getString(R.string.groupNone)) ) {
          allow_night_sms_id = prefs.getString("allow_night_ids", context.getResources().getString(R.string.groupNone));
          allow_night_sms = allow_night;
        }
      }

      if( allow_night_sms_id.isEmpty() || allow_day_sms_id.isEmpty() ) {
        allow_day_sms_id = "0"; allow_night_sms_id = "0";
        allow_night_sms = context.getResources().getString(R.string.groupNone);
        allow_day_sms = allow_night_sms;
      }
      editor.putString("allow_day_sms_ids", allow_day_sms_id);
      editor.putString("allow_night_sms_ids", allow_night_sms_id);
      editor.putString("allow_day_sms_name", allow_day_sms);
      editor.putString("allow_night_sms_name", allow_night_sms);
      changed = true;
      Log.d("buzzoff", "updated stored sms group ids");
    } else {
      allow_day_sms = prefs.getString("allow_day_sms_name", context.getResources().getString(R.string.groupNone));
      allow_night_sms = prefs.getString("allow_night_sms_name", context.getResources().getString(R.string.groupNone));
    }

    if( ! prefs.contains("smsKnownOnly") ) {
      editor.putBoolean("smsKnownOnly", true);
      changed = true;
    }

    if( ! prefs.contains("textReply") ) {
      editor.putBoolean("textReply", false);
      changed = true;
    }

    Log.d("buzzoff", "sanity_check " +
          "dnd:" + dndEnable + ", calendar:" + calendarEnable +
          ", manual: " + manual +
          ", repeat:" + repeatEnable +
          ", autoSms:" + autoSmsEnable +
          ", allowDayCall:" + allow_day +
          ", allowNightCall:" + allow_night +
          ", allowDaySms: " + allow_day_sms +
          ", allowNightSms: " + allow_night_sms);

    // disable the "premium" features if needed
    if( ExpirationManager.isTrialExpired(context) ) {
      Log.w("buzzoff", "disabling premium features");
      if( autoSmsEnable ) { editor.putBoolean("autoSmsReply", false); editor.putBoolean("autoSmsNightReply", false); changed = true; }
      if( ! allow_day.equalsIgnoreCase(context.getResources().getString(R.string.groupNone)) ) { editor.putString("groupAllowed", context.getResources().getString(R.string.groupNone)); editor.putString("allow_day_ids", "0"); changed = true; }
      if( ! allow_night.equalsIgnoreCase(context.getResources().getString(R.string.groupNone)) ) { editor.putString("groupAllowedNight", context.getResources().getString(R.string.groupNone)); editor.putString("allow_night_ids", "0"); changed = true; }
      if( ! allow_day_sms.equalsIgnoreCase(context.getResources().getString(R.string.groupNone)) ) { editor.putString("allow_day_sms_name", context.getResources().getString(R.string.groupNone)); editor.putString("allow_day_sms_ids", "0"); changed = true; }
      if( ! allow_night_sms.equalsIgnoreCase(context.getResources().getString(R.string.groupNone)) ) { editor.putString("allow_night_sms_name", context.getResources().getString(R.string.groupNone)); editor.putString("allow_night_sms_ids", "0"); changed = true; }
      if( vibrateNow ) { editor.putBoolean("vibrateNow", false); changed = true; }
      if( prefs.getBoolean("allowExceptions", true) ) { editor.putBoolean("allowExceptions", false); changed = true; }
      if( prefs.contains("ascendRing") ) { editor.remove("ascendRing"); changed = true; }
      if( prefs.getBoolean("repeatDayEnable", true) ) { editor.putBoolean("repeatDayEnable", false); changed = true; }
      if( prefs.getBoolean("repeatNightEnable", true) ) { editor.putBoolean("repeatNightEnable", false); changed = true; }
      if( led_disable_night ) { editor.putBoolean("led_disable_night", false); changed = true; }
      if( ! prefs.getString("calendar_ignore_keywords", "").isEmpty() ) {
        editor.putString("calendar_ignore_keywords", ""); changed = true;
      }
      MyCalendar.resetKeywordPatterns(context);
      if( prefs.getInt("calendar_start_early", 0) > 0 ) { editor.putInt("calendar_start_early", 0); changed = true; }
      if( prefs.getInt("calendar_end_late", 0) > 0 ) { editor.putInt("calendar_end_late", 0); changed = true; }
    }

    if( changed ) {
      editor.apply();
    }

    // handle user modifying calendar settings
    MyCalendar c = new MyCalendar();
    // Passing true disables the calendar handling when either the calendar or DND preference is
    // off.
    c.applySettings(context, (! calendarEnable || ! dndEnable) );

    // if needed restore the default calendar if no calendars are selected
    ArrayList cals = MyCalendar.getSelectedCalendarIds(context);
    Log.d("buzzoff", "calendar_list checked: " + cals);
    if( cals.isEmpty() ) {
      HashMap calList = MyCalendar.getCalendarList(context);
      ArrayList ids = new ArrayList(calList.keySet());
      if( ids.size() > 0 ) {
        MyCalendar.saveCalendarIds(context, ids);
        Log.d("buzzoff", "calendar_list saved: " + ids);
      }
    }

    // clear the alarm stream from Settings.System.MODE_RINGER_STREAMS_AFFECTED
    try {
      int streams_affected = Settings.System.getInt(context.getContentResolver(),
                                                    Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
      if( (streams_affected & (1 << AudioManager.STREAM_ALARM)) > 0 ) {
        streams_affected = streams_affected & ~(1 << AudioManager.STREAM_ALARM);
        Log.w("buzzoff", "resetting MODE_RINGER_STREAMS_AFFECTED to " + Integer.toHexString(streams_affected));
        Settings.System.putInt(context.getContentResolver(),
                               Settings.System.MODE_RINGER_STREAMS_AFFECTED, streams_affected);
      }
    } catch (RuntimeException e) {
      Log.d("buzzoff", "sanity_check(MODE_RINGER_STREAMS_AFFECTED) write exception");
    } catch (Exception e) {
      Log.w("buzzoff", "sanity_check error: " + Arrays.toString(e.getStackTrace()));
    }
  }

  // return TRUE if the device runs CyanogenMod or LineageOS
  public static boolean isCyanogenMod(Context context) {
    // The cheap checks come first: the build host, os.version and a system feature. Only then is
    // the first line of /proc/version read; a missing line or an unreadable file is logged and
    // returns false.
    boolean result = false;
    if( Build.HOST.toLowerCase(Locale.US).contains("cyanogenmod") ||
        Build.HOST.toLowerCase(Locale.US).contains("lineage") ||
        System.getProperty("os.version").toLowerCase(Locale.US).contains("cyanogenmod") ||
        context.getPackageManager().hasSystemFeature("com.cyanogenmod.android") ) {
      result = true;
    } else
    try {
      BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
      String procstr = br.readLine().toLowerCase(Locale.US);
      br.close();
      if( procstr.contains("cyanogenmod") || procstr.contains("-cm11") || procstr.contains("-cm-") ) result = true;
    } catch ( Exception e ) {
      Log.w("buzzoff", "error reading /proc/version" + Arrays.toString(e.getStackTrace()));
    }
    return result;
  }

  // start the stop audio service
  public static final void startMuteService(Context context) {
    context.startService(new Intent(context, AudioMuteService.class));
  }

  // stop the stop audio service
  public static final void stopMuteService(Context context) {
    context.stopService(new Intent(context, AudioMuteService.class));
  }


  public static boolean isMuteActive(Context context) {
    // Only an event that is active now counts; an upcoming one does not.
    final MuteScheduler db = new MuteScheduler(context).open();
    MuteState event = db.findEvent(false /*don't care about all day*/);
    boolean activeMute = ! MuteState.NONE.equals(event) && event.isActive();
    db.close();

    return activeMute;
  }

  // Does this device have a vibrator?
  public static boolean hasVibrator(final Context context) {
    // Below API 16, and when the service is missing, a vibrator is assumed.
    if( Build.VERSION.SDK_INT < 16 ) return true;
    Vibrator v = (Vibrator) context.getSystemService( Context.VIBRATOR_SERVICE );
    return v == null ? true : v.hasVibrator();
  }

  // ringer stream rules (DTMF bit) and the telephony service decide the phone and data support
  private static void detectVoiceCapable(Context context) {
    // A phone is assumed when the ringer affects DTMF or the telephony service reports a phone
    // type, and data support when there is a phone or a known network type. An exception leaves
    // data false while phone keeps its earlier value, and without data the data-disable
    // preferences are removed.
    int streams = Settings.System.getInt(context.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
    boolean phone = (streams & (1 << AudioManager.STREAM_DTMF)) != 0;
    boolean data;
    try {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if( tm != null ) {
        if( ! phone && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) phone = true;
        data = phone || tm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN;
      } else {
        data = false;
      }
    } catch ( Exception e ) {
      Log.e("buzzoff", "detectVoiceCapable error: " + Arrays.toString(e.getStackTrace()));
      data = false;
    }
    Log.i("buzzoff", "PhoneDetected=" + phone + ", DataCapable=" + data + ", ringer_streams=0x" + Integer.toHexString(streams));
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("phone_support", phone)
      .putBoolean("network_support", data).apply();
    if( ! data ) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().remove("disable_data")
        .remove("saved_data_state").apply();
    }
  }

  public static void upgradeV5Prefs(Context context) {
    // "dayMuteEnable" survives only if the old "dayEnable" was also on.
    boolean dndEnable = true;
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor edit_prefs = prefs.edit();


    // manual mute only stays on if day mode was active
    if( ! prefs.getBoolean("dayMuteEnable", false) ||
        ! prefs.getBoolean("dayEnable", false) ) {
      edit_prefs.putBoolean("dayMuteEnable", false);
    }

    // overwrite the DND based on previous pref values
    boolean dndCalendar = prefs.getBoolean("dayEnable", false) && prefs.getBoolean("calendarEnable", false);
    // "calendarEnable" is rewritten in every case as dayEnable and calendarEnable together, so
    // without a stored "dayEnable" it becomes false.
    edit_prefs.putBoolean("calendarEnable", dndCalendar);
    // DND is recomputed only when an old day or night key exists; e.g. day on, calendar on and
    // night off give calendar true and DND true, after which both old keys are removed.
    if( prefs.contains("dayEnable") || prefs.contains("nightEnable") ) {
      dndEnable = dndCalendar || prefs.getBoolean("nightEnable", false);
      edit_prefs.putBoolean("dndEnable", dndEnable);
      edit_prefs.remove("dayEnable");
      edit_prefs.remove("nightEnable");
    }

    edit_prefs.apply();
    Log.d("buzzoff", "v5_to_v8_prefs_update(): dnd " + dndEnable);
  }
}
