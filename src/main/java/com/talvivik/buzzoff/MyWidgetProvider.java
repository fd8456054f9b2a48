/*
 * Draws the app's home-screen widgets and wires each widget's tap to a broadcast to ActionHandler.
 * Each widget id has a mode stored under widget_<id> in the widgets preferences. Mode 0 is the
 * on/off toggle, which shows the mute state and end time; modes 1 to 9 are shortcut buttons
 * labelled from WidgetConfigurationActivity.labels. onDeleted drops the stored mode so removed ids
 * leave no keys behind.
 */
package com.talvivik.buzzoff;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyWidgetProvider extends AppWidgetProvider {
    private static int getWidgetMode(Context context, int appWidgetId) {
        SharedPreferences settings = context.getSharedPreferences("widgets", 0);
        // A widget with no stored mode reads as 0, the toggle.
        return settings.getInt("widget_" + String.valueOf(appWidgetId), 0);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId: appWidgetIds) {
            // commit writes synchronously for each deleted id.
            context.getSharedPreferences("widgets", 0).edit().remove("widget_" + String.valueOf(appWidgetId)).commit();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The title is computed once and shared by every toggle widget in this update.
        boolean isOffState = MuteController.isMuted(context);
        String title = "Timer off";
        if (isOffState) {
            title = "Manual";
            // While muted, the title shows the end time when mute_until lies in the future, and
            // "Manual" otherwise. Spaces are removed and the text is lowercased, so 09:30 PM
            // becomes "09:30pm" after the to_label string.
            long timestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("mute_until", 0L);
            if (timestamp > System.currentTimeMillis()) {
                Date d = new Date(timestamp);
                String p = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is24h", false) ?
                        "HH:mm" : "hh:mm a";
                SimpleDateFormat sdf = new SimpleDateFormat(p);
                title = context.getResources().getString(R.string.to_label) + " " +
                        sdf.format(d).replaceAll(" ", "").toLowerCase(Locale.US);
            }
        }

        for (int widgetId: appWidgetIds) {
            RemoteViews remoteViews = null;
            Intent intent = new Intent(context, ActionHandler.class);
            int mode = getWidgetMode(context, widgetId);
            if (mode == 0) {  // toggle widget
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.toggle_widget);
                remoteViews.setTextViewText(R.id.widget_title, title);
                remoteViews.setImageViewResource(R.id.widget_icon,
                        isOffState ? R.drawable.widget_toggle_on : R.drawable.widget_toggle_off);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Titles longer than 9 characters get 10 sp instead of 11.
                    remoteViews.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP,
                            (title.length() > 9) ? 10 : 11);
                }
                // A tap cancels the mute when muted and starts a timer otherwise.
                if (isOffState) {
                    intent.setAction("com.talvivik.buzzoff.intent.action.CANCEL");
                } else {
                    intent.setAction("com.talvivik.buzzoff.intent.action.START").putExtra("timer", true);
                }
            } else if (mode > 0 && mode < 10) {  // shortcut widgets
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.shortcut_widget);
                remoteViews.setTextViewText(R.id.widget_title, WidgetConfigurationActivity.labels[mode]);
                intent.setAction("com.talvivik.buzzoff.intent.action.START").putExtra("timer_shortcut", mode);
            }
            if (remoteViews != null) {
                // Using the widget id as the request code keeps one PendingIntent per widget.
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the
                // same id.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
                appWidgetManager.updateAppWidget(widgetId, remoteViews);

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
