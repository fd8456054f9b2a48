package com.talvivik.buzzoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Handles the CANCEL, PAUSE, START and TOGGLE actions and ignores any other. getAction() is
 * assumed non-null.
 */
public class ActionHandler extends BroadcastReceiver
{
	/**
	 * Starts the night mute and schedules an immediate update.
	 */
	private void muteNight(Context context)
	{
		MuteController.applyScheduleMode(context, MuteScheduler.MuteMode.NIGHT);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// dayMuteEnable is set only when startMute did not leave a mute active.
		if(!MuteController.isMuteActive(context))
			p.edit().putBoolean("dayMuteEnable", true).apply();

		MuteController.scheduleUpdate(context, 0);
	}

	/**
	 * Ends the silence with the given delay, schedules an update and refreshes the quick timer.
	 */
	private void applyMuteAndRefresh(Context context, int delay)
	{
		MuteController.cancelSilence(context, delay);

		MuteController.scheduleUpdate(context, 0);
		context.sendBroadcast(new Intent(context.getPackageName() + ".intent.refresh_quick_timer"));
	}

	/**
	 * Extends the current segment by the timer. A new NOW segment starting now is created instead
	 * when there is no segment, when it is not in force, or when it has no end (MuteScheduler.NO_END).
	 */
	private void startTimedMute(Context context, int timerDurationMinutes)
	{
		MuteScheduler muteScheduler = new MuteScheduler(context).open();
		MuteState muteSegment = muteScheduler.findEvent(false);
		long start;
		long end;
		int segmentType;
		//There is no segment or we are in indefinite mode
		if(MuteState.NONE.equals(muteSegment) || muteSegment.getEndTime() == MuteScheduler.NO_END
				|| !muteSegment.isActive())
		{
			start = System.currentTimeMillis();
			// end is start + 1, so the new segment lasts just the timer: 30 minutes gives now + 1
			// + 1,800,000 ms.
			end = start + 1;
			segmentType = 0;
		}
		else
		{
			start = muteSegment.getStartTime();
			end = muteSegment.getEndTime();
			segmentType = muteSegment.getType();
		}

		// The product is int arithmetic, so durations above 35,791 minutes overflow before being
		// added to the long.
		long endPlusTimer = end + (1000 * 60 * timerDurationMinutes);
		// Type 0 means a NOW segment. Existing NOW segments are removed first so they are
		// replaced, not stacked.
		if(segmentType == 0)
		{
			muteScheduler.disableMode(MuteScheduler.MuteMode.NOW);
			muteScheduler.addEntry(MuteScheduler.MuteMode.NOW, start, endPlusTimer, 0, context.getResources().getString(R.string.mute_time_timer));
		}
		else
			muteScheduler.updateEndTime(segmentType, endPlusTimer);

		muteScheduler.close();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("buzzoff", "ActionHandler: " + intent.getAction());
		if(intent.getAction().equals("com.talvivik.buzzoff.intent.action.CANCEL"))
		{
			applyMuteAndRefresh(context, 0);
		}
		else if(intent.getAction().equals("com.talvivik.buzzoff.intent.action.PAUSE"))
		{
			applyMuteAndRefresh(context, 15);
		}
		else if(intent.getAction().equals("com.talvivik.buzzoff.intent.action.START"))
		{
			if(intent.getExtras() == null)
			{
				muteNight(context);
			}
			else if(intent.hasExtra("timer"))
			{
				Log.d("buzzoff", "ActionHandler: startActivity(TimerActivity)");
				context.startActivity(new Intent(context, TimerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				muteNight(context);
			}
			else if(intent.hasExtra("timer_shortcut"))
			{
				int id = intent.getIntExtra("timer_shortcut", 2);
				Log.d("buzzoff", "ActionHandler INTENT_START shortcut " + id);

				// Out-of-range ids fall back to 2, keeping lookups in durations and labels within
				// index 1..9.
				if(id < 1 || id >= 10)
				{
					id = 2;
				}

				startTimedMute(context, WidgetConfigurationActivity.durations[id]);
				// The schedule is saved by startTimedMute before muteNight applies it.
				muteNight(context);
				Toast.makeText(context, "Silence " + WidgetConfigurationActivity.labels[id], Toast.LENGTH_SHORT).show();
			}
		}
		else if(intent.getAction().equals("com.talvivik.buzzoff.intent.action.TOGGLE"))
		{
			if(MuteController.isMuted(context))
				applyMuteAndRefresh(context, 0);
			else
				muteNight(context);
		}
	}
}
