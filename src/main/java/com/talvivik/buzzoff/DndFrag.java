/*
 * Shows the mute schedule screen: a master switch, calendar-following options and a table of day
 * and night schedule rows. It turns taps into preference writes, scheduler mode changes and
 * launches of the row editor, the calendar rules screen or a calendar app. onCreateView inflates
 * the layout, builds the table rows, loads the preferences into the static flags, opens the
 * MuteScheduler and wires the listeners before the first refreshViews. refreshViews repaints the
 * options area and the table from those flags and the stored schedules. The lifecycle methods
 * close and reopen the scheduler handle, which is static and so shared by every instance of this
 * fragment, as are both flags.
 */
package com.talvivik.buzzoff;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvivik.buzzoff.MuteScheduler.MuteMode;

/**
 * Lets lint accept calls up to Ice Cream Sandwich level in this class; the SDK check in
 * startCalendarApp still guards the calendar provider path at run time.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DndFrag  extends Fragment {
	
	/**
	 * Added to day indices to choose the first displayed day; onCreateView sets it from
	 * MuteController.isMondayFirst() before any row is built, replacing the -1.
	 */
	int weekStartOffset = -1;
	/**
	 * Static, so it is shared across instances and read by the listeners; loaded from dndEnable in
	 * onCreateView and onResume and changed by the enable switch.
	 */
	private static boolean dndEnabled = true;
	/**
	 * Loaded from calendarEnable only in onCreateView; after that only a tap on the calendar
	 * follow row changes it.
	 */
	private static boolean calendarEnabled = true;
	/**
	 * This is opened during view creation or reopening and is closed and nulled in onStop() and onDestroy().
	 * Callers must only use it while it is non-null.
	 */
	private static MuteScheduler scheduleManager;

	/**
	 * Kept so listeners and onResume can repaint the same inflated view later.
	 */
	private View rootView;
	/**
	 * Read from the is24h preference in onCreateView and passed to MuteController.formatTime for
	 * every time cell.
	 */
	boolean is24Hour = false;
	
	private void startCalendarApp(){

		try {
			
			// Newer versions use the public calendar provider URI; older ones target an explicit
			// activity in the stock calendar package.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) { 
			
				Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
				// With the next line this builds the provider URI followed by /time/<current epoch
				// millis>, which asks a calendar viewer to open at the present moment.
				builder.appendPath("time");
				ContentUris.appendId(builder, System.currentTimeMillis());
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
				// If no activity can handle the intent, nothing starts and no message is shown;
				// only a thrown exception reaches the toast below.
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				    startActivity(intent);
				}
				
			}
			else { // for old android versions
				
				Intent intent = new Intent();
				intent.putExtra("beginTime", System.currentTimeMillis());
				// SINGLE_TOP with REORDER_TO_FRONT brings a running calendar activity forward
				// instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClassName("com.android.calendar", "com.android.calendar.AgendaActivity"); // old android hidden class name
				
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				    startActivity(intent);
				}
				
			}
			
		} 
		catch (Exception e ){
			// Any exception from building or starting either intent ends here; it is logged and
			// reported with a long toast.
			Log.e("ERROR", "Error in startCalendarApp code:"  + e.toString());
			// no calendar app
			Toast.makeText(getActivity(), "Error starting calendar. Make sure you have Google Calendar app installed.", Toast.LENGTH_LONG).show();
		}
	
	}
	

	/**
	 * Day vs Night Dialog
	 * @return dialog that asks if user wants to add a new day or night schedule
	 */
	private Dialog showDayVsNightDialog() {
		
		Log.d("buzzoff", "showDayVsNightDialog()");
		// Each button maps to the row editor's type extra: negative (day) sends 1 and positive
		// (night) sends 0. Both send days 0, an empty day mask.
		AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getText(R.string.day_or_night_title));
		builder.setMessage(getResources().getText(R.string.day_or_night_text));
		
		// day button
		builder.setNegativeButton(getResources().getText(R.string.day_button), new DialogInterface.OnClickListener(){
		
             @Override
             public void onClick(DialogInterface dialog, int which) {

             	Log.d("buzzoff", "Adding new day schedule");


             	Intent myIntent = new Intent(getActivity(), SchedRowView.class);
             	// Type 1 marks a day schedule, the same value the row click listener derives from
             	// the 1<<8 tag bit.
             	myIntent.putExtra("days", 0);     
             	myIntent.putExtra("type", 1);     
             	startActivity(myIntent);
             }
        });
		
		// night button
		builder.setPositiveButton(getResources().getText(R.string.night_button), new DialogInterface.OnClickListener(){
         
            @Override
            public void onClick(DialogInterface dialog, int which) {

            	Log.d("buzzoff", "Adding new night schedule");
  
            	Intent myIntent = new Intent(getActivity(), SchedRowView.class);
            	myIntent.putExtra("days", 0);     
            	// Type 0 marks a night schedule, as for a row tag without bit 8.
            	myIntent.putExtra("type", 0);     
            	startActivity(myIntent);

            }
		});	  

		// show() creates and displays the dialog; the add row button, the only caller, ignores the
		// returned Dialog.
		return builder.show();
		

	}

	
	/**
	 * Refresh views
	 * @param rootView is the root view
	 */
	private void refreshViews(View rootView){
		
		updateDayOptionsView(rootView);
		updateTableView(rootView);
		
	}
	
	/**
	 * Update table view
	 * @param rootView
	 */
	private void updateTableView(View rootView){
		
		int enabledColor;
		int enableColorHi;
		int disableColor;
		
		// With the master switch off all three colors become colorDarkDisable, so times, dash and
		// day labels look alike whatever days are selected.
		if( dndEnabled ){
			enabledColor = getResources().getColor(android.R.color.primary_text_dark);
			enableColorHi = getResources().getColor(R.color.highlighed);
			disableColor = getResources().getColor(R.color.colorDarkDisable);
			
		}
		else{
			enabledColor = getResources().getColor(R.color.colorDarkDisable);
			enableColorHi = getResources().getColor(R.color.colorDarkDisable);
			disableColor = getResources().getColor(R.color.colorDarkDisable);
		}
		
		TableLayout tlayout = (TableLayout)rootView.findViewById(R.id.tableLayout1);


		// show headings
		TableRow trow = (TableRow) tlayout.getChildAt(0);
		trow.setVisibility(View.VISIBLE);
		
		
		// query database for display list
		
    	// convert db rows to ui classes
    	int numNight = scheduleManager.getScheduleCount(MuteScheduler.MuteMode.NIGHT);
    	int numDay = scheduleManager.getScheduleCount(MuteScheduler.MuteMode.DAY);
    	
    	int numRows = numNight + numDay;
    	
    	int rowNum = 0;

    	for( int i = 0 ; i < numRows ; i++ ){

    		
			// get schedule object
			int index;
			MuteState sched;
    		MuteMode type = MuteMode.DAY;
    		
    		// get days first
    		if( i < numDay ){
    			type = MuteMode.DAY;// DAY
    			index =  i;
    		}
    		else{
    			type = MuteMode.NIGHT;// NIGHT
    			index =  (i-numDay);
    		}
			
			sched = scheduleManager.getScheduleAt(index,type);
    		
    		// The value is used as a seven-bit day mask, bit n matching days[n] of the days string
    		// array. A mask of 0 skips the schedule and uses no table row.
    		int daysOn = sched.getCount();
    		
    		// don't display if not on any days
    		if( daysOn == 0 ){
    			continue;
    		}

    		// Times are minutes since midnight; a negative start or end skips the row, as an empty
    		// mask does.
    		int startTime = (int) sched.getStartTime();
    		int endTime = (int) sched.getEndTime();
    		
    		// clear old bad values
    		if( startTime < 0 || endTime < 0){
    			continue;
    		}
    		
    		// wrap values so they are representative of either night or day (1440 minutes per day)
    		startTime = startTime % 1440;
    		endTime = endTime % 1440;
    		
    		
			// Rows are filled in order by rowNum, which counts only displayed schedules, so
			// skipped ones leave no gaps. The visibility set here is overridden by the second pass
			// below.
			trow = (TableRow) tlayout.getChildAt(rowNum);
      		trow.setVisibility( (i < 6 ? View.VISIBLE : View.GONE) );// only show 6 rows
      		
      		// Cells 0 to 2 hold start time, dash and end time; cells 3 to 9 hold the seven day
      		// labels.
      		TextView fromDisplay = ((TextView)(trow.getChildAt(0)));
      		TextView dash		 = ((TextView)(trow.getChildAt(1)));
      		TextView toDisplay   = ((TextView)(trow.getChildAt(2)));
      		
      		String newRow = MuteController.formatTime(startTime/60, startTime%60 , is24Hour);
      		
    		fromDisplay.setText(newRow);

    		newRow = MuteController.formatTime(endTime/60, endTime%60  , is24Hour);
    		
    		toDisplay.setText(newRow);
    		
    		fromDisplay.setTextColor(enabledColor);
    		toDisplay.setTextColor(enabledColor);
    		dash.setTextColor(enabledColor);

    		// The tag packs the day mask in the low bits and sets bit 8 for day schedules, for the
    		// row click listener to unpack. Example: mask 31 on a day schedule becomes 31|256 =
    		// 287; on a night schedule it stays 31.
    		trow.setTag( daysOn | ((type==MuteMode.DAY) ? (1 << 8): 0 ));

    		rowNum++;
    		
    		// True for a night schedule whose end is later than its start; it shifts every
    		// highlighted day one column right, wrapping at the end of the week.
    		boolean wrapsDays = type==MuteMode.NIGHT && endTime > startTime;
    		
			// highlight days
			for( int day = 0 ; day < 7 ; day++ ){
				
				// The column for bit day is (7-weekStartOffset+day+shift)%7+3, which puts
				// days[day] under its own label. Example: weekStartOffset 1, day 0 and no shift
				// give 6+3 = column 9, the last label, which shows days[0]; with the shift it
				// wraps to column 3.
				boolean enabled = (daysOn & (1 << day)) > 0 ;
				
				((TextView)trow.getChildAt((7-weekStartOffset+day+(wrapsDays?1:0))%7+3)).setTextColor( enabled ? enableColorHi : disableColor);
			}
    		
    	}
    	
    	
    	// This second pass covers every child, including the heading row. Rows past the rowNum
    	// filled ones are hidden, and all time cells get the current enabled color.
    	for( int i = 0 ; i < tlayout.getChildCount() ; i++ ){
    		
			trow = (TableRow) tlayout.getChildAt(i);
      		trow.setVisibility( (i < rowNum ? View.VISIBLE : View.GONE) );// only show enough rows
      		trow.setEnabled(dndEnabled);
      		
      		((TextView)(trow.getChildAt(0))).setTextColor(enabledColor);
      		((TextView)(trow.getChildAt(1))).setTextColor(enabledColor);
      		((TextView)(trow.getChildAt(2))).setTextColor(enabledColor);
    		
    	}

		Log.d("buzzoff", "updateNightView() ");
		
		// update db
		scheduleManager.close();
		
		// The add row control shows only with the master switch on and at most six displayed
		// schedules; INVISIBLE keeps its layout space.
		rootView.findViewById(R.id.nightAddRowLayout).setVisibility( dndEnabled && rowNum <= 6  ? View.VISIBLE : View.INVISIBLE );
		
		LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.nightOptionsLayout);
		
		// If nightOptionsLayout is missing, the null is caught and logged and the method returns
		// normally.
		try{
			linearLayout.setEnabled(dndEnabled);
		} catch( NullPointerException e){
			Log.e("buzzoff", "updateTableView error: " + Log.getStackTraceString(e));
		}
		
	}
	
	/**
	 * Update day options visuals
	 * @param rootView is the root view
	 */
	private void updateDayOptionsView(View rootView){
		
		RelativeLayout calendarSelectLayout = (RelativeLayout)rootView.findViewById(R.id.calendarSelectLayout);
		RelativeLayout calendarFollowLayout = (RelativeLayout)rootView.findViewById(R.id.calendarFollowLayout);
		RelativeLayout calendarRulesLayout = (RelativeLayout)rootView.findViewById(R.id.calendarRulesLayout);
		
		int disableColor = getResources().getColor(R.color.colorDarkDisable);
		
		// The try covers every lookup below, so one missing view id skips the remaining color
		// updates and only logs.
		try{
		
			int enabledColor = disableColor;
			int subLabelColor = disableColor;// for things like which calendar is selected
			
			if( dndEnabled ){
				enabledColor = getResources().getColor(android.R.color.primary_text_dark);
				subLabelColor = getResources().getColor(android.R.color.secondary_text_dark);
			}      			
			else{
				enabledColor = disableColor;
				subLabelColor = disableColor;
			}
			
			// The follow-calendar row depends only on the master switch, so calendar following can
			// be switched on whenever the master switch is on.
			calendarFollowLayout.setEnabled(dndEnabled);
			((TextView)rootView.findViewById(R.id.calendarLabel)).setTextColor(enabledColor);
			((TextView)rootView.findViewById(R.id.calendarLabelHelp)).setTextColor(subLabelColor);
			
			// labels and sub labels for calendar select and calendar rules
			enabledColor = dndEnabled && calendarEnabled ? getResources().getColor(android.R.color.primary_text_dark) : disableColor ;
			// Calendar select and rules rows need both flags; with either off, their labels use
			// the disabled color.
			subLabelColor = dndEnabled && calendarEnabled ? getResources().getColor(android.R.color.secondary_text_dark) : disableColor ;

	    	// The CalendarTitle heading below ignores calendarEnabled and uses the secondary color
	    	// whenever the master switch is on.
	    	calendarSelectLayout.setEnabled(dndEnabled && calendarEnabled);
	    	calendarRulesLayout.setEnabled(dndEnabled && calendarEnabled);
	    	
			((TextView)rootView.findViewById(R.id.CalendarTitle)).setTextColor(dndEnabled ? 
					                                                           getResources().getColor(android.R.color.secondary_text_dark) : 
					                                                           subLabelColor);

			((TextView)rootView.findViewById(R.id.calendarEditLabel)).setTextColor(enabledColor);
			((TextView)rootView.findViewById(R.id.calendarEditHelp)).setTextColor(subLabelColor);
			((TextView)rootView.findViewById(R.id.calendarRulesLabel)).setTextColor(enabledColor);
			((TextView)rootView.findViewById(R.id.calendarRulesHelp)).setTextColor(subLabelColor);

			((CheckBox)rootView.findViewById(R.id.calendarSwitch)).setEnabled(dndEnabled);
			
		} catch (NullPointerException e){
			Log.e("buzzoff", "updateDayOptionsView error: " + Log.getStackTraceString(e));
		}
	
	}

	/**
	 * Refresh and show views
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState
		    ){

    	// attachToRoot is false because the container attaches the returned view itself.
    	rootView =        inflater.inflate(R.layout.sched_tab, container, false);

		// Must be set before the rows are built below, since the day label indexes use it.
		weekStartOffset = MuteController.isMondayFirst();
		
		// row onclicks
		View.OnClickListener clickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent myIntent = new Intent(v.getContext(), SchedRowView.class);
				// Rows built below start with tag 0, and updateTableView replaces it with the
				// packed mask; a tag at or above 256 carries the day flag.
				int daysBmp = (Integer)v.getTag();
				int type = 0;
				
				// Example: tag 287 is at least 256, so the mask becomes 287 & 255 = 31 with type 1
				// (day); tag 31 stays 31 with type 0 (night).
				if( daysBmp >= (1<<8) ){
					daysBmp = daysBmp & ((1<<8)-1);// clear bit and set day type
					type = 1;
				}
				
				
				Log.d("buzzoff", "nights of the week: " + daysBmp);
				
            	myIntent.putExtra("days", daysBmp);     
            	myIntent.putExtra("type", type);     
            	startActivity(myIntent);
            	
			}};
			

		// add row onclick
		View.OnClickListener addRowListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				showDayVsNightDialog();
				
			}};
			
		
		rootView.findViewById(R.id.nightAddRowButton).setOnClickListener(addRowListener);

		is24Hour = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("is24h", false);
		
		
		// set day text
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float screenDensity = metrics.density;
		// Converts pixels to dp. Example: 1080 px at density 3.0 is 360 dp, so day names are cut
		// to 1 character; 600 dp gives 3 characters; 900 dp or more keeps full names.
		int dpWidth   = (int) (metrics.widthPixels / screenDensity);
		
		String days[] = getResources().getStringArray(R.array.days);
		
		if( dpWidth < 900 ){
			
			int trim = 1;
			
			if ( dpWidth >= 500 ) { // 3 characters of day name on wider screens
				trim = 3;
			}
			else{
				trim = 1;
			}
			
			for( int i  = 0 ; i < 7 ; i++ ){
				
	    		// Cuts each of the first seven names in place; subSequence throws if a name is
	    		// shorter than trim.
	    		days[i] = days[i].subSequence(0, trim).toString();
	    	
			}
			
		}
		
		
		// Fourteen row views are appended after the rows already in the layout; updateTableView
		// fills them by child index and hides those left over.
		TableLayout tlayout = (TableLayout)rootView.findViewById(R.id.tableLayout1);

		// add extra rows to table
    	for( int i = 0 ; i < 14 ; i++ ){


    		// create new inflated row
      		TableRow newRow = (TableRow) View.inflate(getActivity(), R.layout.night_row, null);
      		newRow.setPadding(0, 5, 0, 5);// scale for non-relative widgets
      		// Tag 0 makes an unfilled row open the editor as a night schedule with no days.
      		newRow.setTag(0);
      		newRow.setClickable(true);
      		// All rows share one listener, which reads the tapped row's own tag. In the labels
      		// below only the seventh index wraps with %7; with weekStartOffset 1 they read days[1]
      		// to days[6], then days[0].
      		newRow.setOnClickListener(clickListener);
      		    		
    		// set days of the week
    		((TextView)newRow.findViewById(R.id.day1t1)).setText(days[weekStartOffset+0]);
    		((TextView)newRow.findViewById(R.id.day2t1)).setText(days[weekStartOffset+1]);
    		((TextView)newRow.findViewById(R.id.day3t1)).setText(days[weekStartOffset+2]);
    		((TextView)newRow.findViewById(R.id.day4t1)).setText(days[weekStartOffset+3]);
    		((TextView)newRow.findViewById(R.id.day5t1)).setText(days[weekStartOffset+4]);
    		((TextView)newRow.findViewById(R.id.day6t1)).setText(days[weekStartOffset+5]);
    		((TextView)newRow.findViewById(R.id.day7t1)).setText(days[((weekStartOffset+6)%7)]);

    		tlayout.addView(newRow);
    		
    	}
		
		

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// When the key is absent this reads false, as onResume() and the mute engine do.
		dndEnabled = pref.getBoolean("dndEnable", false);
		// calendarEnabled is read only here; onResume does not reload it.
		calendarEnabled = pref.getBoolean("calendarEnable", false);
		
		Log.d("buzzoff", "dndfrag sched:" + dndEnabled + ", calendar:" + calendarEnabled );
		
    	// This is opened before the listeners and the refresh below use it; a handle still open
    	// from an earlier view is closed first.
    	if( scheduleManager != null ) scheduleManager.close();
    	scheduleManager = new MuteScheduler(getActivity()).open();
	    
		final Switch cSwitch = (Switch)rootView.findViewById(R.id.EnableSwitch);
		// Set before the listener is attached, so this initial state does not fire the preference
		// and scheduler writes below.
		cSwitch.setChecked(dndEnabled);
		
		((CheckBox)rootView.findViewById(R.id.calendarSwitch)).setChecked(calendarEnabled);
		((CheckBox)rootView.findViewById(R.id.calendarSwitch)).setEnabled(dndEnabled);
		
		cSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	
	        	// Order here: store the preference, change scheduler modes, update calendar hints,
	        	// repaint, then request a schedule update with 1 for on or -1 for off.
	        	Activity context = getActivity();
	        	
	        	dndEnabled = isChecked;
	        	
        		PreferenceManager.getDefaultSharedPreferences(context)
        			.edit()
        			.putBoolean("dndEnable", dndEnabled)
        			.apply();
	        		        	

	        	// Turning off disables all three modes.
	        	if( !dndEnabled ){
	        		
	        		scheduleManager.disableMode(MuteScheduler.MuteMode.CALENDAR);
	        		scheduleManager.disableMode(MuteScheduler.MuteMode.DAY);
	        		scheduleManager.disableMode(MuteScheduler.MuteMode.NIGHT);
	        		
	        		// After trial expiry the dayMuteEnable preference is also cleared.
	        		if (ExpirationManager.isTrialExpired(context)) {
		    	        PreferenceManager.getDefaultSharedPreferences(context).edit()
		    	        	.putBoolean("dayMuteEnable", false)
		    	        	.apply();
	        		}
	        		
	        	}
	        	else {
	        		
	        		// Turning on enables night and day, then the calendar flag decides which of
	        		// calendar and day stays on: with calendar following on, day is disabled
	        		// again; otherwise calendar is.
	        		scheduleManager.enableMode(MuteMode.NIGHT);
	        		scheduleManager.enableMode(MuteMode.DAY);

	        		if( !calendarEnabled){
	        			scheduleManager.disableMode(MuteScheduler.MuteMode.CALENDAR);
	        		} else if( calendarEnabled  ){// disable day with calendar on
		        		scheduleManager.disableMode(MuteScheduler.MuteMode.DAY);
	        		}

	        		MuteController.applyScheduleMode(context, MuteMode.NIGHT);
	        		MuteController.applyScheduleMode(context, MuteMode.DAY);	        		
	        	}
	        	
	        	// calendar changed
	        	MyCalendar calendar = new MyCalendar();
            	// The second argument is true whenever either flag is off.
            	calendar.applySettings(context, !calendarEnabled || !dndEnabled);
            	
            	refreshViews(rootView);

	        	MuteController.scheduleUpdate(getActivity().getApplicationContext(), dndEnabled ? 1 : -1);
	        	
	        }
	    });    
		

		View.OnClickListener btnListener = new View.OnClickListener() {

	            public void onClick(View v) {

	            	int id = v.getId();
	            	
	            	Activity context = getActivity();
	            	
	            	SharedPreferences.Editor prefMan = PreferenceManager.getDefaultSharedPreferences(context).edit();

	            	switch( id ){
		        		
	            	case R.id.calendarSelectLayout://from options button
	            				
	            	    startCalendarApp();
		        		break;
	            		
	            	case R.id.calendarRulesLayout:

						Intent myIntent = new Intent(context, CalendarRules.class);
		                startActivity(myIntent);
	            		break;
	            		
	            	// The checkbox is not clickable itself, so taps on its row land here.
	            	case R.id.calendarFollowLayout:
	            		
	            		// Sets only the in-memory master flag; the dndEnable preference and the
	            		// switch are left as they are.
	            		dndEnabled = true;
	            		
	            		// Each tap flips calendar following; the checkbox, preference and calendar
	            		// mode follow the new value.
	            		calendarEnabled = !calendarEnabled;
	            		
	                	((CheckBox)rootView.findViewById(R.id.calendarSwitch)).setChecked(calendarEnabled);
	                	prefMan.putBoolean("calendarEnable", calendarEnabled);

	                	if( !calendarEnabled  ){
	                		
	                		scheduleManager.disableMode(MuteScheduler.MuteMode.CALENDAR);
	                	}
	                	else{
	                		
	                		scheduleManager.enableMode(MuteMode.CALENDAR);
	                	}
	                	
	                	// Stored before applySettings runs so the new flag is already written.
	                	prefMan.apply();
	        			new MyCalendar().applySettings(context , !calendarEnabled || !dndEnabled);// update calendar hint alerts
	        			
	                	updateDayOptionsView(rootView);//visuals
	        			
	                	if( id == R.id.calendarFollowLayout ){
		            		
		            		// Set to true after each toggle of calendar following.
		            		PreferenceManager.getDefaultSharedPreferences(context).edit()
		            									.putBoolean("info_sem", true)// to know if we have already toggled once in this session
		        										.apply();
		            		
	                	}
	                	
	            		break;
	            	
	            	// Unknown ids return before the shared apply and schedule update.
	            	default:
	            		return;
	            	
	            	}
	            	
    		    	prefMan.apply();

	            	MuteController.scheduleUpdate(getActivity().getApplicationContext(), (R.id.EnableSwitch == id && !dndEnabled) ? -1 : 1);
	            	
	            }
	        };

        cSwitch.setClickable(true);
        // The calendar checkbox only displays state; its row's click listener toggles it.
        rootView.findViewById(R.id.calendarSwitch).setClickable(false);
		
		rootView.findViewById(R.id.calendarFollowLayout).setOnClickListener(btnListener);
		rootView.findViewById(R.id.calendarSelectLayout).setOnClickListener(btnListener);
		rootView.findViewById(R.id.calendarRulesLayout).setOnClickListener(btnListener);
		
		

		// The first paint comes after the scheduler is opened and the flags are loaded;
		// updateTableView closes the scheduler at its end.
		refreshViews(rootView);
		
        MuteController.scheduleUpdate(getActivity().getApplicationContext(),  1);// refresh on show
		
		return rootView;

	}


	@Override
	public void onStart() {
		
		super.onStart();
        // This reopens the shared handle if onStop() or onDestroy() closed it.
        if( scheduleManager == null ){
        	scheduleManager = new MuteScheduler(getActivity()).open();
        }
		
	}


	@Override
	public void onStop() {
		
		super.onStop();

		// db close
        if( scheduleManager != null ){
        	scheduleManager.close();
        	// Nulling lets onStart and onResume see the closed handle and reopen it.
        	scheduleManager = null;
        }

	}

	@Override
	public void onResume() {
		super.onResume();
		

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Only the master flag is reread; calendarEnabled keeps its value from onCreateView or the
		// last tap.
		dndEnabled = pref.getBoolean("dndEnable", false);
		
		// reopen db		
        if( scheduleManager == null ){
        	scheduleManager = new MuteScheduler(getActivity()).open();
        }
		
		refreshViews(rootView);// refresh once we know prefs are loaded in case prefs changed when not focused

	}


	@Override
	public void onPause() {

		super.onPause();

	}


	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// db close
        if( scheduleManager != null ){
        	scheduleManager.close();// releases instance stuff and closes db
        	scheduleManager = null;
        }
        
	}

}
