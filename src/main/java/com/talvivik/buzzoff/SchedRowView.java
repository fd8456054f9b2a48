/*
 * Lets the user edit one mute schedule row, night or day type, for the days given as a bitmask in
 * the launching intent, and writes it back through MuteScheduler when the activity pauses.
 * onCreate loads the row's times from the database, or the default schedule for a new row, then
 * builds a rotated grid of day labels and checkboxes and wires the time pickers. The picker
 * listeners, the day click handlers and refreshDisplay all update the shared start and end minutes
 * and the days mask. Times are minutes counted from the start of a day; end is kept after start,
 * possibly on the next day. Saving happens in onPause unless the trash button already deleted the
 * row; onStop and onDestroy close the database, and the other methods reopen it when it is null.
 */
package com.talvivik.buzzoff;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class SchedRowView extends Activity
	{
	private final String logTag="buzzoff";
	/**
	 * Static, so every instance of this activity shares it; it is null after onStop or onDestroy,
	 * which is why the save, delete and restart paths reopen it when null.
	 */
	private static MuteScheduler database;
	boolean dirty=false;
	/**
	 * Static and shared like the database; the value may exceed one day's minutes to mark a time
	 * that falls on the following day.
	 */
	private static int startMinutes;
	private static int endMinutes;
	final int minutesPerDay=24*60;	

	/**
	 * Rotation offset for the grid: column c shows day (c+firstDayOfWeek)%7, and day bit d lives
	 * in checkbox (7-firstDayOfWeek+d)%7.
	 */
	int firstDayOfWeek=0;
	/**
	 * Bit per day number the user clicked; saveChanges treats an unchecked day as deselected only
	 * if its bit is set here.
	 */
	int changedDays=0;
	boolean is24Hour=false;
	boolean isNightMode=true;

	int days=0;
	/**
	 * The mask as passed in; deleteSchedule removes these days whatever the checkboxes show now.
	 */
	int originalDays=0;
	
	TextView fromButton;
	TextView toButton;

	MuteScheduler.MuteMode scheduleType;
	/**
	 * Times as loaded; if the saved times differ, saveChanges stops deleting deselected days.
	 */
	private int initialStartMinutes;
	private int initialEndMinutes;
	/**
	 * Set by deleteSchedule so that onPause does not write the deleted row back.
	 */
	boolean saved=false;
	
	@Override
	@SuppressLint({ "NewApi", "DefaultLocale" }) 
	protected void onCreate(Bundle savedInstanceState)
		{
		// The theme is set before super.onCreate and setContentView so that it applies to this
		// window.
		if(Build.VERSION.SDK_INT>10)
			{
			this.setTheme(android.R.style.Theme_Holo_Dialog);
			}
		else
			this.setTheme(android.R.style.Theme_Black);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.night_time_view);

		Intent i=this.getIntent();

		Bundle extras=i.getExtras();
		// Bit d of days stands for day number d; type 0 selects night mode, and any other value
		// selects day mode.
		days=extras.getInt("days");
		isNightMode=extras.getInt("type")==0;
		scheduleType=(isNightMode)?MuteScheduler.MuteMode.NIGHT:MuteScheduler.MuteMode.DAY;

		int firstday_of_week=-1;
		// Finds the lowest set day, which stays -1 for a new row with no days; for example
		// days=0x14 gives 2.
		for(int d=0;d<7;d++)
			{
			if((days&(1<<d))>0)
				{
				firstday_of_week=d;
				break;
				}
			}

		originalDays=days;

		String[] dayNames=getResources().getStringArray(R.array.days);

		this.setTitle(getResources().getString(isNightMode
				?R.string.night_title1 // night mute
				:R.string.dayHours_title));
		
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		is24Hour=prefs.getBoolean("is24h",is24Hour);

		firstDayOfWeek=MuteController.isMondayFirst();
		
		fromButton=(TextView)findViewById(R.id.timePicker1btn);
		toButton=(TextView)findViewById(R.id.timePicker2btn);

		changedDays=0;
		((TextView)findViewById(R.id.timePicker1btnPm)).setText("");
		((TextView)findViewById(R.id.timePicker2btnAm)).setText("");

		// Opened here and closed in onStop or onDestroy.
		database=new MuteScheduler(this).open();

		final TableLayout tb=(TableLayout)findViewById(R.id.nightTableLayout1);
		// Row 0 holds the day labels, row 1 the next day's labels (shown only in night mode), and
		// row 2 the checkboxes.
		final TableRow dr=(TableRow)tb.getChildAt(0);
		final TableRow numbers=(TableRow)tb.getChildAt(1);
		numbers.setVisibility(isNightMode?LinearLayout.VISIBLE:LinearLayout.GONE);
		final TableRow cbs=(TableRow)tb.getChildAt(2);
		final LinearLayout lin=(LinearLayout)findViewById(R.id.NightTimeOptionsLayout);
		lin.setVisibility(isNightMode?LinearLayout.VISIBLE:LinearLayout.GONE);
		final CheckBox endWithAlarm=(CheckBox)findViewById(R.id.nightTime_endWithAlarm);
		endWithAlarm.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PrefKeys.nightEndWithAlarm,false));
		endWithAlarm.setOnClickListener(new View.OnClickListener()
			{
				
			@Override
			public void onClick(View v)
				{
				CheckBox self=(CheckBox)findViewById(R.id.nightTime_endWithAlarm);
				SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(v.getContext());
				// This option is stored at once on each click, apart from the schedule save in
				// onPause.
				prefs.edit().putBoolean(PrefKeys.nightEndWithAlarm,self.isChecked()).apply();
				}
			});
		
		// clicking on a day label toggles its checkbox and updates the display
		View.OnClickListener oclDayClick=new View.OnClickListener() 
			{
			
			@Override
			public void onClick(View v)
				{
				// The tag is the column index set in the grid loop below, so the checkbox in the
				// same column is toggled.
				int d0=((Integer)v.getTag()).intValue();
				CheckBox cb=(CheckBox)cbs.getChildAt(d0%7);
				cb.toggle();

				// Maps the column to a day number; for example, with firstDayOfWeek=1, column 0 is
				// day 1.
				int dayno=(d0+firstDayOfWeek)%7;
				changedDays|=1<<dayno;
				
				if(cb.isChecked())
					{
					days|=1<<dayno;
					}
				else
					{
					days&=~(1<<dayno);
					}
				
				refreshDisplay();
				}
			};

		// A checkbox toggles itself; the day is recorded as with a label click, so that saveChanges
		// counts an unchecked day as deselected.
		View.OnClickListener oclCheckboxClick=new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				int dayno=(((Integer)v.getTag()).intValue()+firstDayOfWeek)%7;
				changedDays|=1<<dayno;
				if(((CheckBox)v).isChecked())
					days|=1<<dayno;
				else
					days&=~(1<<dayno);
				refreshDisplay();
				}
			};
		ImageButton trashBtn=(ImageButton)findViewById(R.id.nightSchedTrashBtn);
		trashBtn.setOnClickListener(new View.OnClickListener()
			{
			
			@Override
			public void onClick(View v)
				{
				deleteSchedule();
				finish();
				}
			});


		// fetch times for this day
		MuteState scheduleEntry;
		if(days==0)
			scheduleEntry=MuteController.getDefaultSchedule(getApplicationContext(),scheduleType);
		else
			{
			// For an existing row, the stored entry of its lowest day supplies the times for all
			// its days.
			scheduleEntry=database.getScheduleForDay(firstday_of_week,scheduleType);
			}
		startMinutes=(int)scheduleEntry.getStartTime();
		endMinutes=(int)scheduleEntry.getEndTime();

		// The sign is dropped, so only the magnitude of a stored time is used.
		if(startMinutes<0)
			startMinutes=-startMinutes;
		if(endMinutes<0)
			endMinutes=-endMinutes;
	
		// keep a record to revert back to
		this.initialStartMinutes=startMinutes;
		this.initialEndMinutes=endMinutes;

		if(firstday_of_week==-1) // if no day is specified, then add a new days
			{
			// Night mode offers all seven days as candidates; day mode offers only bits 1 to 5
			// (0x3e).
			int unused_days=(isNightMode)?(1+2+4+8+16+32+64):0x3e;

			int present_schedules=database.getScheduleCount(scheduleType);
			
			if(present_schedules==0)
				{
				days=unused_days;
				}
			else
				{ // look at the first recorded schedule
				int days_programmed=0;

				for(int i_entry=0;i_entry<present_schedules;i_entry++)
					{
					MuteState se=database.getScheduleAt(i_entry, scheduleType);
					// The entry's count is OR-ed in as that entry's day mask.
					int day=se.getCount();
					days_programmed|=day;
					}

				// XOR with 127 inverts the seven day bits, leaving the candidate days that no
				// stored schedule covers; for example, night with 0x03 programmed gives 0x7c and
				// then firstday_of_week 2.
				days=unused_days&(days_programmed^(1+2+4+8+16+32+64));
				Log.d(logTag,"days_programmed="+Integer.toHexString(days_programmed)+", available="+Integer.toHexString(days));
				}

			// If every candidate day is taken, days stays 0 and no checkbox is checked.
			if(days>0)
				{
				 // find out which day is off
				for(int i_day=0;i_day<7;i_day++)
					{
					if((days&(1<<i_day))>0)
						{
						firstday_of_week=i_day;
						Log.d(logTag,"found day off:"+i_day);
						break;
						}
					}
				}
			Log.d(logTag,"add new row for day "+((firstday_of_week==-1)?0:firstday_of_week));
			}

		// set checkboxes from days field
		for(int column=0;column<7;column++)
			{
			// column is a day number for the checkbox position and a column for the labels and tags.
			boolean checked=(days&(1<<column))>0;
			((CheckBox)cbs.getChildAt((7-firstDayOfWeek+column)%7)).setChecked(checked);
			((TextView)dr.getChildAt(column)).setText(dayNames[(column+0+firstDayOfWeek)%7].toUpperCase().subSequence(0,3));
			((TextView)numbers.getChildAt(column)).setText(dayNames[(column+1+firstDayOfWeek)%7].toUpperCase().subSequence(0,3));
			// Every widget in a column carries the column index, which the click handlers turn
			// back into a day number.
			cbs.getChildAt(column).setTag(Integer.valueOf(column));
			dr.getChildAt(column).setTag(Integer.valueOf(column));
			numbers.getChildAt(column).setTag(Integer.valueOf(column));
			cbs.getChildAt(column).setOnClickListener(oclCheckboxClick);
			dr.getChildAt(column).setOnClickListener(oclDayClick);
			numbers.getChildAt(column).setOnClickListener(oclDayClick);
			}

		Log.d(logTag,"days 0x"+this.days+": "+startMinutes+" to "+endMinutes);
		// Hours are taken as /60%24, so a time stored past one day still shows its clock time.
		setFromTimeText(startMinutes/60%24,startMinutes%60,is24Hour);
		setToTimeText(endMinutes/60%24,endMinutes%60,is24Hour);
		final Button save=(Button)findViewById(R.id.buttonTimeOk);
		save.setOnClickListener(new View.OnClickListener() 
			{
			@Override
			public void onClick(View v)
				{
				// The button only finishes the activity; the save itself runs in onPause, which
				// finishing triggers.
				if(dirty)
					{
					}

				finish();
				}
			});
		
		findViewById(R.id.nightFromRow).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				// With managed dialogs, onCreateDialog runs once per id, so later openings reuse
				// the picker with the time it last held.
				showDialog(FROM_DIALOG_ID);
				}
			});
		
		findViewById(R.id.nightToRow).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				showDialog(TO_DIALOG_ID);
				}
			});

		refreshDisplay();
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		int hours=0;
		int minutes=0;

		final String dialogSetTo=getResources().getString(isNightMode
				?R.string.night_title1 // night mute
				:R.string.dayHours_title)+" "+getResources().getString(R.string.to_label);

		final String dialogSetFrom=getResources().getString(isNightMode
				?R.string.night_title1 // night mute
				:R.string.dayHours_title)+" "+getResources().getString(R.string.from_label);
		
		String title;

		// The id picks both the current time shown and the title; an unknown id yields no dialog.
		switch(id)
			{
			case FROM_DIALOG_ID:
				{
				hours=(startMinutes/60)%24;
				minutes=startMinutes%60;
				title=dialogSetFrom;
				break;
				}
			case TO_DIALOG_ID:
				{
				hours=(endMinutes/60)%24;
				minutes=endMinutes%60;
				title=dialogSetTo;
				break;
				}
			default:
				return null;
			}

		int theme=(Build.VERSION.SDK_INT<21
						?TimePickerDialog.THEME_HOLO_DARK
						:TimePickerDialog.THEME_DEVICE_DEFAULT_DARK);

		TimePickerDialog tpd=new TimePickerDialog(this,
			theme,
			(id==FROM_DIALOG_ID)?fromListener:toListener,hours,minutes,is24Hour);
		tpd.setTitle(title);

		return tpd;
		}

	private TimePickerDialog.OnTimeSetListener fromListener
	=new TimePickerDialog.OnTimeSetListener()
		{
		boolean ignoreNext=false;

		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
			// Below API 14 every second callback is ignored; from 14 on, each callback is handled.
			if(!ignoreNext||Build.VERSION.SDK_INT>=14)
				{
				ignoreNext=true;

				setFromTimeText(hourOfDay,minute,is24Hour);

				// once selected again - are stopping before start date?
				int st=hourOfDay*60+minute;
				// A start earlier than the end's time of day is moved a day on; refreshDisplay
				// then reduces both values modulo a day and sets the offset again.
				if(st<(endMinutes%minutesPerDay))
					{
					startMinutes=st+minutesPerDay;
					}
				else
					{
					startMinutes=st;
					}

				Log.d(logTag,"from: "+st+" in "+this);
				refreshDisplay();
				}
			else
				ignoreNext=false;
			}
		};
			
	private TimePickerDialog.OnTimeSetListener toListener
	=new TimePickerDialog.OnTimeSetListener()
		{
		boolean ignoreNext=false;

		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
			if(!ignoreNext||Build.VERSION.SDK_INT>=14)
				{
				// below API 14, every second event is ignored
				ignoreNext=true;
				setToTimeText(hourOfDay,minute,is24Hour);
				int st=hourOfDay*60+minute;
	
				// An end later than the start's time of day is moved to the next day before
				// refreshDisplay normalizes it.
				if((startMinutes%minutesPerDay)<st)
					endMinutes=st+minutesPerDay;
				else
					endMinutes=st;
	
				Log.d(logTag,"to: "+st+" in "+this);
				refreshDisplay();
				}
			else
				ignoreNext=false;
			}
		};
	
	/**
	 * In 12-hour mode the formatted time is split at the space into the time and its suffix for
	 * the separate view; anything other than two parts goes whole into the main view and clears
	 * the suffix.
	 */
	private void setFromTimeText(int hourOfDay, int minute,boolean is24HFormat)
		{
		String timeText=MuteController.formatTime(hourOfDay,minute,is24HFormat);
		if(!is24HFormat)
			{
			String[] splits=timeText.split(" ");
			String updnText="";
			if(splits.length==2)
				{
				timeText=splits[0];
				updnText=splits[1];
				}
			TextView upDownB=(TextView)findViewById(R.id.timePicker1btnPm);
			upDownB.setText(updnText);
			}
		TextView timeB=(TextView)findViewById(R.id.timePicker1btn);
		timeB.setText(timeText);
		}
	
	private void setToTimeText(int hourOfDay, int minute,boolean is24HFormat)
		{
		String timeText=MuteController.formatTime(hourOfDay, minute, is24HFormat);
		if(!is24HFormat)
			{
			String[] splits=timeText.split(" ");
			String updnText="";
			if(splits.length==2)
				{
				timeText=splits[0];
				updnText=splits[1];
				}

			TextView upDownB=(TextView)findViewById(R.id.timePicker2btnAm);
			upDownB.setText(updnText);
			}
		
		TextView timeB=(TextView)findViewById(R.id.timePicker2btn);
		timeB.setText(timeText);
		}

	private void refreshDisplay()
		{
		// Normalizes so that end follows start. Example: 22:00 to 07:00 gives 1320 and 420, so end
		// becomes 1860; 08:00 to 17:00 gives 480 and 1020, so both move a day, to 1920 and 2460.
		startMinutes%=minutesPerDay;
		endMinutes%=minutesPerDay;
		
		if(endMinutes<startMinutes)
			endMinutes+=minutesPerDay;
		else if(endMinutes>startMinutes)
			{
			endMinutes+=minutesPerDay;
			startMinutes+=minutesPerDay;
			}
		else if(endMinutes==startMinutes)
			{
			// For example, both at 1320 makes end 1321.
			if((endMinutes/60)<47) // equal times: move one end by a minute
				endMinutes++;
			else
				startMinutes--;
			}

		setFromTimeText((startMinutes/60)%24,startMinutes%60,is24Hour);
		setToTimeText((endMinutes/60)%24,endMinutes%60,is24Hour);

		final TableLayout tb=(TableLayout)findViewById(R.id.nightTableLayout1);
		final TableRow dr=(TableRow)tb.getChildAt(0);
		final TableRow numbers=(TableRow)tb.getChildAt(1);
		final TableRow cbs=(TableRow)tb.getChildAt(2);
		for(int i=0;i<7;i++)
			{
			// Day number i lives in this checkbox and label column.
			final int di=(7-firstDayOfWeek+i)%7;
			final boolean dayEnabled=((CheckBox)cbs.getChildAt(di)).isChecked();

			int mactive=0;
			int nactive=0;
			
			if(dayEnabled)
				{
				// Night mode crossing midnight, or day mode, shows both rows bright; night mode
				// with start moved to the next day dims the start row, since the whole mute falls
				// on the following day.
				if(startMinutes<minutesPerDay && isNightMode ||
				   !isNightMode)
					{
					mactive=nactive=getResources().getColor(android.R.color.primary_text_dark);
					}
				else
					{
					mactive=getResources().getColor(R.color.colorDarkDisable);
					nactive=getResources().getColor(android.R.color.primary_text_dark);
					}
				}
			else
				{
				mactive=nactive=getResources().getColor(R.color.colorDarkDisable);
				}

			((TextView)dr.getChildAt(di)).setTextColor(mactive);
			((TextView)numbers.getChildAt(di)).setTextColor(nactive);
			}
		}
	
	private void deleteSchedule()
		{
		if(database==null)
			database=new MuteScheduler(this).open();

		// Removes the rows for originalDays, then recomputes the next schedule and applies the
		// mode again.
		database.deleteDays(originalDays,scheduleType);
		database.updateNextSchedule(scheduleType);
		
		saved=true;
		MuteController.applyScheduleMode(getApplicationContext(),scheduleType);
		MuteController.scheduleUpdate(getApplicationContext(),1);
		}

	/**
	 * Uses the same normalization as refreshDisplay, except that in day mode an end later than
	 * start stays unshifted: 08:00 to 17:00 is saved as 480 and 1020, while in night mode it is
	 * saved as 1920 and 2460.
	 */
	private void saveChanges()
		{
		if(database==null)
			database=new MuteScheduler(this).open();
		startMinutes%=minutesPerDay;
		endMinutes%=minutesPerDay;
		
		if(endMinutes<startMinutes)
			endMinutes+=minutesPerDay;
		else if(endMinutes>startMinutes && isNightMode)
			{
			endMinutes+=minutesPerDay;
			startMinutes+=minutesPerDay;
			}
		else if(endMinutes==startMinutes)
			{
			if((endMinutes/60)<47) // equal times: move one end by a minute
				endMinutes++;
			else
				startMinutes--;
			}
		
		final TableLayout tb=(TableLayout)findViewById(R.id.nightTableLayout1);
		final TableRow cbs=(TableRow)tb.getChildAt(2);

		int selected_days=0;
		int deselected_days=0;
		
		// e_day is a day number, and dix is the checkbox column that shows it.
		for(int e_day=0;e_day<7;e_day++)
			{
			int dix=(7-firstDayOfWeek+e_day)%7;
			if(!((CheckBox)cbs.getChildAt(dix)).isChecked()) // deselected
				{
				// A day counts as deselected only if its label or checkbox was clicked and its bit
				// in days is now clear.
				if((changedDays&(1<<e_day))>0)
					{
					if((days&(1<<e_day))==0)
						deselected_days|=1<<e_day;
					}
				}
			else
				{
				// Every checked day counts as both changed and selected.
				changedDays|=1<<(e_day);
				selected_days|=1<<(e_day);
				}
			}

		// When the times were edited, deselected days are not deleted, so only the checked days
		// are rewritten.
		if((startMinutes!=this.initialStartMinutes)||(endMinutes!=this.initialEndMinutes))
			deselected_days=0;

		changedDays|=days;
		days&=deselected_days;
		days|=selected_days;
		
		if(changedDays>0)
			{
			// The old rows of every affected day are deleted first, so that saveSchedule replaces
			// them rather than adding duplicates.
			database.deleteDays(selected_days|deselected_days,scheduleType);

			if(selected_days>0)
				{
				Log.d(logTag,"persisting "+( isNightMode
							?"night"
							:"day")+" time, days=0x"+Integer.toHexString(selected_days)+": "+startMinutes+" to "+endMinutes);
				database.saveSchedule(selected_days, startMinutes, endMinutes,
						scheduleType);
				// The saved times become the defaults that a new row of this mode starts from.
				MuteController.setDefaultSchedule(getApplicationContext(),scheduleType,startMinutes,endMinutes);
				}
			}

		Log.d(logTag,"SchedRowView.update() ");
		database.close();
		if(MainActivity.debugMode)
			{
			// Shows each time as day offset:hour:minute.
			Toast.makeText(this," night: "+(startMinutes/minutesPerDay)+":"+(startMinutes/60)%24+":"+(startMinutes%60)
				+" to "+(endMinutes/minutesPerDay)+":"+(endMinutes/60)%24+":"+(endMinutes%60)
				,Toast.LENGTH_SHORT).show();
			}

		database.updateNextSchedule(isNightMode?MuteScheduler.MuteMode.NIGHT:MuteScheduler.MuteMode.DAY);
		MuteController.applyScheduleMode(getApplicationContext(),
			isNightMode?MuteScheduler.MuteMode.NIGHT:MuteScheduler.MuteMode.DAY);
		MuteController.scheduleUpdate(getApplicationContext(),1);
		}
	
	@Override
	public void onDestroy()
		{
		super.onDestroy();
		if(database!=null)
			{
			database.close();
			database=null;
			}
		}

	@Override
	public void onPause()
		{
		super.onPause();
		// Runs on any exit, whether by the save button, the back key or a switch to another app,
		// unless the row was deleted.
		if(!saved)
			saveChanges();
		}

	@Override
	public void onRestart()
		{
		super.onRestart();
		
		Log.d(logTag,"onRestart() "+this+" open db");
		if(database==null)
			{
			database=new MuteScheduler(this).open();
			}

		int firstday_with_schedule=0;
		// Reloads the times from the lowest set day, or from day 0 when no day is set, reading
		// what onPause saved.
		for(firstday_with_schedule=0;firstday_with_schedule<7;firstday_with_schedule++)
			{
			if((days&(1<<firstday_with_schedule))>0)
				break;
			}
		if(firstday_with_schedule>=7)
			firstday_with_schedule=0;
		MuteState scheduleEntry=database.getScheduleForDay(firstday_with_schedule, scheduleType);
		startMinutes=(int)scheduleEntry.getStartTime();
		endMinutes=(int)scheduleEntry.getEndTime();
		if(startMinutes<0)
			startMinutes=-startMinutes;
		if(endMinutes<0)
			endMinutes=-endMinutes;
		}

	@Override
	public void onStop()
		{
		super.onStop();
		// onPause has already saved by this point, so the database can be closed and cleared.
		if(database!=null)
			{
			database.close();
			database=null;
			}
		}

	/**
	 * These ids also choose fromListener or toListener in onCreateDialog.
	 */
	static final int FROM_DIALOG_ID=0;
	static final int TO_DIALOG_ID=1;
	}
