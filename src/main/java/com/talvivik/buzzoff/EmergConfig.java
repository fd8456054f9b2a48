/*
 * Dialog-styled activity that edits the repeated-call allowance: how many calls (2 to 5) within
 * how many minutes (one of delayOptions). onCreate loads the stored values from default shared
 * preferences into two pickers; OK writes them back with repeatEnable set to true and closes, and
 * Cancel closes without saving. The unknown-caller checkbox saves its own state on each tap, apart
 * from OK or Cancel.
 */
package com.talvivik.buzzoff;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;

public class EmergConfig extends Activity{

	/**
	 * The delay picker's values are indexes into this array; its strings are shown and parsed back
	 * to minutes on OK.
	 */
	final String [] delayOptions = {"1", "2", "3", "5", "10", "15", "20", "30"};
	
	/**
	 * Defaults used when the preference keys are absent.
	 */
	int repeatMinutes = 5;
	int repeatCount   = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
		// version of call
		if (Build.VERSION.SDK_INT > 10) {
			setTheme(android.R.style.Theme_Holo_Dialog);
		}
		else{
			
			setTheme(R.style.myDlgBackgroundStyle);
		}
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.emerg_view);  
		
		if (Build.VERSION.SDK_INT > 10) {
			setFinishOnTouchOutside(true);
		}
		
		setTitle( getResources().getString(R.string.repeat_timer_title) );
		
		// load config
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		repeatMinutes = prefs.getInt("repeatCallAllowMin", repeatMinutes);
		repeatCount   = prefs.getInt("repeatCallAllowNum", repeatCount);
		
		// set counts from 2-5
		final NumberPicker numPicker = (NumberPicker) findViewById(R.id.emerg_countPicker);
		numPicker.setMinValue(2);
		numPicker.setMaxValue(5);
		numPicker.setValue(repeatCount);
		numPicker.setWrapSelectorWheel(false);
		
		// options spinner
		final NumberPicker delayPicker = (NumberPicker) findViewById(R.id.emerg_delayPicker);
		delayPicker.setMinValue(0);
		delayPicker.setMaxValue(delayOptions.length-1);
		delayPicker.setWrapSelectorWheel(false);
		delayPicker.setDisplayedValues( delayOptions );
		// Index 3 ("5") is the fallback when the stored minutes match no option; the loop below
		// overrides it on a match. Example: stored 10 selects index 4.
		delayPicker.setValue(3);
		delayPicker.setWrapSelectorWheel(false);
		
		// set current time
		String newValue = ""+repeatMinutes;
		
		for( int i = 0 ; i < delayOptions.length ; i++ ){
			
			
			if( delayOptions[i].equals(newValue) ){
				delayPicker.setValue(i);
				break;
			}
			
		}
		
		// unknown caller toggle
		CheckBox unknownCalls = (CheckBox)findViewById(R.id.repeatedUnknownToggle);
		unknownCalls.setChecked(prefs.getBoolean("allow_repeated_unknown", false));
		// setOnClickListener below makes the view clickable again, so taps still reach the
		// listener.
		unknownCalls.setClickable(false);
		unknownCalls.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				prefs.edit().putBoolean("allow_repeated_unknown", 
							((CheckBox)v).isChecked()
						).apply();
				
			}
			
		} );
		
		Button cancelButton = (Button)findViewById(R.id.emerg_btnCancel);
		cancelButton.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				finish();
	
			}});

		Button okButton = (Button)findViewById(R.id.emerg_btnOk);
		
		// get values from UI
		okButton.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				try{
					// The picker value is an index, so index 5 saves 15 minutes.
					repeatMinutes = Integer.parseInt(delayOptions[delayPicker.getValue()]);
					repeatCount   = numPicker.getValue();
	
					Log.d("buzzoff", this + ": count="+repeatCount+", time="+repeatMinutes );
					prefs.edit()
						.putInt("repeatCallAllowMin", repeatMinutes)
						.putInt("repeatCallAllowNum", repeatCount)
						.putBoolean("repeatEnable", true)
						.apply();
					
				}
				catch( NullPointerException e ){
					
					// On this exception nothing is saved, but the activity still closes.
					e.printStackTrace();
				}
				// close activity
				finish();
	
			
			}});
		
		
	}

	}
