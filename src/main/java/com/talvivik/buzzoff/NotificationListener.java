/*
 * Runs as the app's notification listener so it can change the system interruption filter.
 * Requests arrive three ways. The first is a broadcast with filterAction and a filter extra,
 * handled by FilterReceiver. The second is a start command carrying that same action. The third is
 * the app's own status-bar notification being posted during a non-vibrate mute, which asks for
 * INTERRUPTION_FILTER_NONE. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.talvivik.buzzoff;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

public class NotificationListener extends NotificationListenerService {
    private static String logTag = "buzzoff.NotifListener";
    /**
     * Action shared by the broadcast and start-command paths, built from this class's package
     * name.
     */
    public static final String filterAction = NotificationListener.class.getPackage().getName() + ".ACTION_REQUEST_INTERRUPTION_FILTER";
    FilterReceiver filterReceiver;

    @Override
    public void onCreate() {
        // Raises this thread's priority to the urgent-audio level.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        filterReceiver = new FilterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(filterAction);
        // On Android 13+ the receiver is registered as not exported; below that, senders need the
        // app's signature permission. Either way only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(filterReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(filterReceiver, filter, getPackageName() + ".permission.REQUEST_INTERRUPTION_FILTER", null);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy()");
        unregisterReceiver(filterReceiver);
        super.onDestroy();
    }
    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        Log.d(logTag, "onInterruptionFilterChanged(" + interruptionFilter + ")");
    }

    @Override
    public void onListenerConnected() {
        Log.d(logTag, "onListenerConnected()");
    }

    @Override
    public void onListenerHintsChanged(int hints) {
        Log.d(logTag, "onListenerHintsChanged(" + hints + ")");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT < 21) {
           return;
        }
        // Only the app's own notifications are considered, and of those only one whose text begins
        // with statusbar_text1 counts as the mute notification.
        if (!sbn.getPackageName().contains(getPackageName())) {
            return;
        }
        Log.d(logTag, "onNotificationPosted(" + sbn + ")");
        Notification notification = sbn.getNotification();
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        if (text.startsWith(getResources().getString(R.string.statusbar_text1))) {
            // our notification received
            if (MuteController.isMuted(this) && !MuteController.isVibrateMuted(this)) {
                // A vibrate mute leaves the filter alone; any other active mute silences all
                // interruptions.
                requestInterruptionFilter(INTERRUPTION_FILTER_NONE);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // The base method is called only above API 19.
        if (Build.VERSION.SDK_INT > 19) {
            super.onNotificationRemoved(sbn);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int res;
        // A restart with no intent or action just asks to stay sticky. Below API 21 the base class
        // handles the command without any filter request.
        if (intent == null || intent.getAction() == null) {
            Log.i(logTag, "onStartCommand(" + intent + ", " + flags + ", " + startId + ") sticky");
            res = START_STICKY;
        } else {
            Log.i(logTag, "onStartCommand(" + intent.getAction() + ", " + flags + ", " + startId + ")");
            if (Build.VERSION.SDK_INT < 21) {
                return super.onStartCommand(intent, flags, startId);
            }
            // The filter is applied only when the action matches and the extra is present, so a
            // missing extra never falls through to the NONE default.
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) &&
                    filterAction.equals(intent.getAction()) && intent.hasExtra("filter")) {
                int filter = intent.getIntExtra("filter", INTERRUPTION_FILTER_NONE);
                Log.i(logTag, "requestInterruptionFilter(" + filter + ")");
                requestInterruptionFilter(filter);
            }
            res = super.onStartCommand(intent, flags, startId);
        }
        return res;
    }

    /**
     * An inner, non-static class, so it calls the enclosing service's requestInterruptionFilter. A
     * missing extra passes -1 through unchanged. A SecurityException from the request is logged
     * instead of ending the receiver.
     */
    public class FilterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT < 21) {
                return;
            }
            if (NotificationListener.filterAction.equals(intent.getAction())) {
                int filter = intent.getIntExtra("filter", -1);
                Log.d(logTag, "onReceive filter " + filter);
                try {
                    requestInterruptionFilter(filter);
                } catch (SecurityException e) {
                    Log.e(logTag, "onReceive " + e.toString());
                }
            }
        }
    }
}
