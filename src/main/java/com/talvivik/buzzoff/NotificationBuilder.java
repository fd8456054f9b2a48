/*
 * Builds the app's two status-bar notifications through static methods. createPromoNotification
 * makes a low-priority, auto-cancelling notice that opens Promo, with text chosen from the trial
 * state. createTimerNotification makes a high-priority notification for an active mute that shows
 * its end time and opens either the timer or the cancel screen. While the trial is active it also
 * offers cancel and pause buttons that broadcast to ActionHandler.
 */
package com.talvivik.buzzoff;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationBuilder {
    public NotificationBuilder(){}

    public static Notification createPromoNotification(Context context){
        String info = "";
        // The expired check comes first; if neither the trial nor the grace period has ended, the
        // text stays empty.
        if(ExpirationManager.isTrialExpired(context)){
            info = context.getResources().getString(R.string.trial_expired_notify);
        }else if(ExpirationManager.isGraceExpired(context)){
            info = context.getResources().getString(R.string.trial_about_to_expire_notify);
        }
        Intent intent = new Intent(context, Promo.class);
        intent.putExtra("id", "note");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching pending intent and
        // replaces its extras.
        PendingIntent contentIntent= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.statusbar).setContentTitle(context.getResources().getString(R.string.title_activity_main)).setContentText(info);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }


    public static Notification createTimerNotification(
            Context context,
            long millisAlarm) {

        // The title comes from the "event_info" preference, falling back to the generic
        // mute-enabled text.
        String notificationTitle = PreferenceManager.getDefaultSharedPreferences(context).getString("event_info",context.getString(R.string.statusbar_mute_enabled));
        String title = context.getResources().getString(R.string.statusbar_text1);
        // Zero or NO_END means the mute has no end time, so the text without a time is used.
        if( millisAlarm==0 || millisAlarm == MuteScheduler.NO_END){
            title = context.getResources().getString(R.string.statusbar_text2);
        }else{
            Date date = new Date( millisAlarm );
            // Honors the "is24h" preference: an end at 14:05 shows as "14:05", or as "02:05 PM" in
            // 12-hour form under the default locale.
            String pattern = (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is24h", false))?"HH:mm":"hh:mm a";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            String stringDate = sdf.format(date);
            title = context.getResources().getString(R.string.statusbar_text1) + " " + stringDate;
        }
        // allowExceptions defaults to true; the help text is appended only when it is turned off.
        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowExceptions",true)){
            title += ".\t\n" + context.getString(R.string.allowNoneHelp);
        }

        // Bring up the activity that will allow the user to cancel/override the mute timer
        NotificationCompat.BigTextStyle style =
            new NotificationCompat.BigTextStyle();


        // Once the trial has expired, tapping the notification opens the cancel screen instead of
        // the timer screen.
        Class clazz = (ExpirationManager.isTrialExpired(context))? CancelActivity.class : TimerActivity.class;
        Intent intent = new Intent(context, clazz);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK); //alwasy want a new fresh clear task
        intent.putExtra("NotifID", 1);
        PendingIntent contentIntent= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setPriority(Notification.PRIORITY_HIGH);

        builder.setSmallIcon(R.drawable.statusbar).setContentTitle(notificationTitle).setContentText(title);
        if(!ExpirationManager.isTrialExpired(context)){
            Intent cancelInt = new Intent(context,ActionHandler.class);
            cancelInt.setAction("com.talvivik.buzzoff.intent.action.CANCEL");
            // Both broadcasts use request code 0, but their different actions keep them as
            // separate pending intents.
            PendingIntent cancelIntent = PendingIntent.getBroadcast(context,0, cancelInt, 0);
            Intent snoozeInt = new Intent(context,ActionHandler.class);
            snoozeInt.setAction("com.talvivik.buzzoff.intent.action.PAUSE");
            PendingIntent snoozeIntent = PendingIntent.getBroadcast(context,0,snoozeInt,0);
            // The expanded text and the buttons are set only while the trial is active, and the
            // pause button also needs a positive end time.
            style.bigText(title);
            builder.setStyle(style).addAction(R.drawable.ic_action_stop, context.getString(R.string.cancel), cancelIntent);
            if(millisAlarm > 0){
                builder.addAction(R.drawable.ic_action_pause, context.getString(R.string.btn_Wait), snoozeIntent);
            }
        }
        builder.setContentIntent(contentIntent);

        Notification notif = builder.build();
        // FLAG_NO_CLEAR stops the user's clear-all action from removing the notification.
        notif.flags |= Notification.FLAG_NO_CLEAR;
        return notif;
    }
}
