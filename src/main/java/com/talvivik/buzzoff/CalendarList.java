/*
 * Shows a multiple-choice dialog of the device calendars from MyCalendar and lets the user choose
 * which ones are used. The saved selection is loaded, ids no longer present are dropped, and rows
 * are checked by position. Taps toggle ids in selectedCalendarIds and set calendarsChanged. When
 * something changed, leaving through back or pause writes the ids and sets calendarEnable, and
 * back also schedules an update.
 */
package com.talvivik.buzzoff;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarList extends Activity
{
	/**
	 * Holds calendar ids, not list positions, and is shared by the click listener and both save
	 * paths.
	 */
	ArrayList<Integer> selectedCalendarIds;
	boolean calendarsChanged = false;

	@Override
	public void onBackPressed()
	{
		if(calendarsChanged)
		{
			MyCalendar.saveCalendarIds(this, selectedCalendarIds);
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
			e.putBoolean("calendarEnable", true);
			e.apply();
		}

		//recheck the calendar incase this was changed
		MuteController.scheduleUpdate(getApplicationContext(), 1);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if(Build.VERSION.SDK_INT > 10)
			setTheme(android.R.style.Theme_Holo_Dialog);
		else
			setTheme(android.R.style.Theme_Black);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cal_view);

		// setFinishOnTouchOutside exists only from API level 11.
		if(Build.VERSION.SDK_INT > 10)
			setFinishOnTouchOutside(true);

		setTitle(getResources().getString(R.string.calendar_filter_label));

		final HashMap<Integer, String> calendars = MyCalendar.getCalendarList(this);
		// keySet and values of the same unchanged HashMap iterate in the same order, so
		// calendarIds.get(i) is the id of the name shown at row i.
		final ArrayList<Integer> calendarIds = new ArrayList<>(calendars.keySet());
		final String[] calendarNames = calendars.values().toArray(new String[calendars.size()]);

		final ListView listview = (ListView) findViewById(R.id.calendarListView);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_multiple_choice, calendarNames);
		listview.setAdapter(adapter);
		listview.setItemsCanFocus(false);
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		selectedCalendarIds = MyCalendar.getSelectedCalendarIds(this);
		Log.d("buzzoff", "checked = " + selectedCalendarIds);
		// An empty saved list is treated as all calendars selected. This default, like the pruning
		// below, is saved only if the user later toggles a row, because calendarsChanged stays
		// false until then.
		if(selectedCalendarIds.isEmpty())
		{
			selectedCalendarIds.addAll(calendarIds);
		}
		else
		{
			//validate that all selected calendars are still available.
			for(int i = 0; i < selectedCalendarIds.size(); i++)
			{
				if(!calendarIds.contains(selectedCalendarIds.get(i)))
				{
					Log.d("buzzoff", "removing calendar_id = " + selectedCalendarIds.get(i));
					// remove(int) removes by index here, and i-- keeps the next element from being
					// skipped: with ids [3, 7, 9] and 7 gone, index 1 is removed and 9 is then
					// checked at index 1.
					selectedCalendarIds.remove(i);
					i--;
				}
			}
		}

		for(int i = 0; i < listview.getCount(); i++)
			listview.setItemChecked(i, selectedCalendarIds.contains(calendarIds.get(i)));

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Integer i = calendarIds.get(position);
				if(!selectedCalendarIds.contains(i))
				{
					selectedCalendarIds.add(i);
				}
				else
				{
					// i is an Integer, so remove(Object) drops that id rather than the element at
					// that index.
					selectedCalendarIds.remove(i);
				}

				calendarsChanged = true;
			}
		});

		findViewById(R.id.cal_btnOk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		TextView empty = (TextView) findViewById(R.id.calendarList_text);
		// With no calendars, the list is hidden and the text and title explain that none were
		// found.
		if(calendarIds.size() == 0)
		{
			listview.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
			empty.setText(getResources().getString(R.string.calendar_NotFoundDesc));
			setTitle(getResources().getString(R.string.calendar_NotFoundErr));
		}
		else
		{
			listview.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause()
	{
		if(calendarsChanged)
		{
			MyCalendar.saveCalendarIds(this, selectedCalendarIds);
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
			e.putBoolean("calendarEnable", true);
			e.apply();
		}

		super.onPause();
	}
}
