/*
 * Keeps a foreground mute notification in step with MuteController's mute state, and forwards
 * phone, SMS and interruption-filter broadcasts to their handlers. onCreate registers three
 * dynamic receivers and starts NotificationListener; onDestroy unregisters the same three, drops
 * the notification and stops the listener. Each onStartCommand rechecks the mute state and the
 * mute_until preference. It then shows or updates the notification, or schedules a fresh update
 * when the stored end time is already past. The foregroundActive flag links showMuteNotification
 * and stopMuteNotification, so startForeground is called once and later changes go through notify.
 */
package com.talvivik.buzzoff;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Service that shows the mute notification and listens for phone, screen and interruption filter events.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioMuteService extends Service
{
	/**
	 * True between a startForeground call and the matching stopForeground; it decides whether the
	 * next show enters the foreground or just replaces the notification.
	 */
	private boolean foregroundActive = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		//this is not used, just needed to overwrite
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.d("buzzoff", "onCreate(pid=" + android.os.Process.myPid() + ", uid=" + android.os.Process.myUid()
				+ ", tid=" + android.os.Process.myTid() + ")");
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
			intentFilter.addAction("android.intent.action.PHONE_STATE");
			// The highest priority puts this receiver first among ordered receivers for these
			// broadcasts.
			intentFilter.setPriority(Integer.MAX_VALUE);
			registerReceiver(this.phoneStateReceiver, intentFilter);
		}

		{
			IntentFilter screenIntentFilter = new IntentFilter();
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
			registerReceiver(this.screenStateReceiver, screenIntentFilter);
		}

		{
			// Raises the priority of the calling thread, which here is the thread running
			// onCreate.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		}

		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
			registerReceiver(this.interruptionFilterReceiver, intentFilter);
		}

		// NotificationListener's lifetime follows this service: it is started here and stopped in
		// onDestroy.
		startService(new Intent(getApplicationContext(), NotificationListener.class));
	}

	@Override
	public void onDestroy()
	{
		Log.d("buzzoff", "AudioMuteService onDestroy()");
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// these three calls must match the registrations in onCreate one for one.
		unregisterReceiver(this.screenStateReceiver);
		unregisterReceiver(this.phoneStateReceiver);
		unregisterReceiver(this.interruptionFilterReceiver);
		stopMuteNotification(this);
		stopService(new Intent(getApplicationContext(), NotificationListener.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("buzzoff", "AudioMuteService onStartCommand(" + startId + ": " + intent + ", " + flags + ")");
		// Either flag means the system restarted the service after it was stopped, so an update is
		// scheduled again to resume the mute timer.
		if((flags & START_FLAG_REDELIVERY) != 0 || (flags & START_FLAG_RETRY) != 0)
		{
			Log.i("buzzoff", "Restarting the timer");
			MuteController.scheduleUpdate(this, 60);
		}

		boolean isMuted = MuteController.isMuted(this);
		long muteUntil = PreferenceManager.getDefaultSharedPreferences(this).getLong("mute_until", 0);
		// Still muted with mute_until already past means the update did not run. The values 0 and
		// MuteScheduler.NO_END are excluded from this check.
		if(isMuted && (muteUntil < System.currentTimeMillis()) && muteUntil != 0 && muteUntil != MuteScheduler.NO_END)
		{
			// Fix possible frozen notification state.
			Log.e("buzzoff", "AudioMuteService past due. Restart timer");
			// For example, still muted with mute_until one minute in the past: an update is
			// rescheduled and the notification is removed instead of showing a stale end time.
			MuteController.scheduleUpdate(this, 30);
			stopMuteNotification(this);
		}
		else
		{
			//Only show it if muted and in the future
			if(isMuted) showMuteNotification(this);
			else stopMuteNotification(this);
		}

		// START_STICKY asks the system to recreate the service after it is killed, in which case
		// onStartCommand can receive a null intent; the intent is only logged here.
		return START_STICKY;
	}

	private void showMuteNotification(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		long muteUntil = p.getLong("mute_until", 0);

		if(!foregroundActive)
		{
			Log.d("buzzoff", "AudioMuteService startForeground");
			// Id 1 is used both here and in notify below, so an update replaces the foreground
			// notification instead of adding a second one.
			startForeground(1, NotificationBuilder.createTimerNotification(this, muteUntil));
		}
		else
		{
			//Already in the foreground: update the notification.
			Log.d("buzzoff", "AudioMuteService update");
			NotificationManager noti = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			noti.notify(1, NotificationBuilder.createTimerNotification(this, muteUntil));
		}
		foregroundActive = true;

		// The promo uses id 2, apart from the mute notification, so stopForeground does not remove
		// it.
		if(ExpirationManager.shouldPromptRating(context))
		{
			NotificationManager noti = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			noti.notify(2, NotificationBuilder.createPromoNotification(this));
		}
	}

	private void stopMuteNotification(Context context)
	{
		if(foregroundActive)
		{
			Log.d("buzzoff", "AudioMuteService stop");
			// Passing true also removes the id 1 notification.
			stopForeground(true);
			foregroundActive = false;
		}
	}

	//Schedule a restart of the service two seconds after its task is removed.
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Log.d("buzzoff", "AudioMuteService onTaskRemoved()");
		Intent intent = new Intent(getApplicationContext(), this.getClass());
		intent.setPackage(getPackageName());
		// Request code 1 with FLAG_ONE_SHOT, so this PendingIntent can be sent only once.
		PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, intent,
			PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake the device, so the restart can wait
		// until the device is awake.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, restartServicePI);
	}

	private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each broadcast gets a new handler instance whose onReceive is called directly, so no
			// handler state carries over between broadcasts; the interruption filter receiver
			// works the same way.
			final PhoneStateListener phone = new PhoneStateListener();
			phone.onReceive(context, intent);
		}
	};

	private final BroadcastReceiver interruptionFilterReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final InterruptionFilterChangedReceiver receiver = new InterruptionFilterChangedReceiver();
			receiver.onReceive(context, intent);
		}
	};

	private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean shutdown = false;

			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				Log.d("buzzoff", "screen On");
			}
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				Log.d("buzzoff", "screen Off");
			}

			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

			//only apply delayed screen mutes during night mode
			if(p.getInt("activeProfile", 0) == 2)
			{
				// Only while activeProfile is 2: screen_on follows the screen, and when either
				// sleep toggle is on an update is scheduled with delay 7 on screen on and 15 on
				// screen off. In any other profile screen_on is removed.
				boolean sleep_data = p.getBoolean("disable_data", false);
				boolean sleep_wifi = p.getBoolean("disable_wifi", false);

				//only schedule an update if data or wifi is disabled while sleeping.
				shutdown = sleep_data || sleep_wifi;

				if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
					p.edit().putBoolean("screen_on", true).apply();
				else
					p.edit().remove("screen_on").apply();

				if(shutdown)
					MuteController.scheduleUpdate(context,
							intent.getAction().equals(Intent.ACTION_SCREEN_ON) ? 7 : 15);
			}
			else
			{
				//clear this when mode changes.
				p.edit().remove("screen_on").apply();
			}
		}
	};
}
