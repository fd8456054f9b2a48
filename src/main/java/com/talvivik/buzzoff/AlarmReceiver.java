package com.talvivik.buzzoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AlarmReceiver extends BroadcastReceiver
{
	final String tag = "buzzoff";

	// Keep track of the last check of the calendar, so it is not refreshed
	// again within 10 seconds.
	private static long lastCalendarCheck = 0;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every alarm needs extras: a missing bundle throws here, and a missing "name" reads as 0.
		final int alarmId = intent.getExtras().getInt("name");

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

		//Recheck the get calendar events
		long now = System.currentTimeMillis();
		// lastCalendarCheck is static, so the 10-second throttle holds only within one process;
		// the first alarm after a restart always refreshes, and so does one after the clock was set back.
		if(Math.abs(now - lastCalendarCheck) > 10L * 1000 && p.getBoolean("dndEnable", false)
				&& p.getBoolean("calendarEnable", false))
		{
			new MyCalendar().refreshCalendar(context);
			lastCalendarCheck = now;
		}

		MuteController.applyMuteLogic(context, alarmId);

		if(p.getBoolean("info_sem", false))
		{
			p.edit().remove("info_sem").apply();
		}

		//The management alarm fired reschedule from now.
		if(alarmId == 5)
		{
			// The store writes the dropped segments at once; close() releases it.
			MuteScheduler s = new MuteScheduler(context).open();
			s.reschedule();
			s.close();
		}

		//Update groups the alarm has fired
		if(4 == alarmId)
		{
			ContactGroups groups = new ContactGroups(context);
			// Mute logic runs a second time only when the allowed groups actually changed.
			if(groups.updateAllowGroups(context))
				MuteController.applyMuteLogic(context, alarmId);
		}
	}
}
