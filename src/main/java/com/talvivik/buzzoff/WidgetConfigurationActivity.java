/*
 * Lets the user choose what a newly placed home-screen widget does from a fixed list, then stores
 * the choice and asks the widget provider to redraw. The list position is saved in the "widgets"
 * preferences under "widget_" plus the widget id. That position picks the entry in labels and the
 * entry at the same index in durations.
 */
package com.talvivik.buzzoff;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

public class WidgetConfigurationActivity extends Activity {
    /**
     * Minutes for each choice, matched to labels by index; the first entry is 0, with the label
     * Smart toggle.
     */
    public final static int[] durations = {0, 5, 15, 30, 45, 60, 90, 120, 240, 480};
    public final static String[] labels = {"Smart toggle", "+5 min", "+15 min", "+30 min", "+45 min", "+1 hour",
            "+1.5 hours", "+2 hours", "+4 hours", "+8 hours"};
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_config);

        Log.d("buzzoff", "WidgetConfigurationActivity.onCreate() ");
        // Setting RESULT_CANCELED first means leaving without a choice reports cancellation to the
        // widget host.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        ListView lv = (ListView) findViewById(R.id.widgetListView);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously, so the choice is stored before the update broadcast
                // below is sent.
                getSharedPreferences("widgets", 0).edit()
                        .putInt("widget_" + widgetId, position).commit();

                RemoteViews views = new RemoteViews(getBaseContext().getPackageName(),
                        R.layout.shortcut_widget);
                // The title shows the chosen label at once, before the provider's own update runs.
                views.setTextViewText(R.id.widget_title, ((TextView) view).getText());
                AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(widgetId, views);

                Intent updateWidget = new Intent(view.getContext(), MyWidgetProvider.class);
                updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        new int[]{widgetId});
                view.getContext().sendBroadcast(updateWidget);

                Log.d("buzzoff", "WidgetConfigurationActivity() added " + widgetId + ", type " + position);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }
}
