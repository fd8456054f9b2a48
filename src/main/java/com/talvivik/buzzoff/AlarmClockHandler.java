/*
 * Reacts to an alarm-clock broadcast by restoring the saved audio state and asking MuteController
 * for a later update. In the night-end case it also ends the silence; on API levels below 23 it
 * restores audio when the next alarm is imminent.
 */
package com.talvivik.buzzoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public final class AlarmClockHandler extends BroadcastReceiver
{
	final String tag = "buzzoff";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		AlarmScheduler alarmScheduler = new AlarmScheduler();
		long nextAlarm = alarmScheduler.getNextAlarmTime(context);
		long now = System.currentTimeMillis();

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

		//check if we should end night and wake up
		boolean nightEndWithAlarm = p.getBoolean(PrefKeys.nightEndWithAlarm, false);
		// The night-end branch takes priority, and the alarm test below runs only when it is not
		// taken. That test holds when nextAlarm is nonzero and less than 20 s ahead or already
		// past: 15 s ahead gives 15000 + 10000 = 25000 < 30000 and restores, while 25 s ahead
		// gives 35000 and does nothing.
		if(nightEndWithAlarm && p.getInt("activeProfile", 0) == 2)
		{
			// Audio is restored first, then the silence is cancelled, then the update is
			// scheduled.
			MuteController.restoreAudioState(context);

			MuteController.cancelSilence(context, 0);

			MuteController.scheduleUpdate(context, 10);
		}
		else if(Build.VERSION.SDK_INT < 23 && nextAlarm != 0 && nextAlarm + 10000 - now < 30000)
		{
			//If the next alarm (plus 10 seconds processing time) is due within 30 seconds,
			// restore
			MuteController.restoreAudioState(context);
			MuteController.scheduleUpdate(context, 30);
		}
	}
}
