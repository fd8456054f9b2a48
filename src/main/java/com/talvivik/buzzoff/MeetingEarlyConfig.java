/*
 * Dialog-style screen that sets how many minutes early a calendar mute starts. When the launching
 * intent carries a "late" extra, it sets how many minutes late the mute ends instead. The stored
 * minutes are matched to a NumberPicker whose positions index the labels array. OK parses the
 * chosen label back into minutes and saves it under the same key; Cancel just closes.
 */
package com.talvivik.buzzoff;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

public class MeetingEarlyConfig extends Activity {

    /**
     * Picker positions 0–5 index these labels, and the label text, not the index, is what gets
     * stored.
     */
    final String labels[] = { "1", "2", "3", "5", "10", "15" };
    int delayMinutes = 5;
    boolean isLate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if (Build.VERSION.SDK_INT > 10 ) {
    		setTheme(android.R.style.Theme_Holo_Dialog);
    	} else {
            setTheme(R.style.myDlgBackgroundStyle);
    	}
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_early_view);
		
        if (Build.VERSION.SDK_INT > 10) 
        	setFinishOnTouchOutside(true);
        
    	Intent intent = getIntent();
    	// Any non-null "late" string extra selects late mode; the extra's value itself is not
    	// used.
    	if (intent.getStringExtra("late") != null) {
    		isLate = true;
    	}
    	String title, text;
    	title = getResources().getString(isLate ? R.string.calendarLate_label : R.string.calendarEarly_label);
    	text = getResources().getString(isLate ?	R.string.calendarLate_config_text : R.string.calendarEarly_config_text);
    	setTitle(title);
    	TextView tv = (TextView) findViewById(R.id.meetingEarlyLabel_textView);
		tv.setText(text);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);    	
   		delayMinutes = prefs.getInt(!isLate ? "calendar_start_early" : "calendar_end_late", delayMinutes);

   		final NumberPicker picker = (NumberPicker) findViewById(R.id.meetingEarly_delayPicker);
		// set default position to 5 min
		picker.setMinValue(0);
		picker.setMaxValue(labels.length - 1);
        picker.setWrapSelectorWheel(false);
        picker.setDisplayedValues(labels);
        // Index 3 is the "5" label, the fallback when the stored value matches no label; e.g. a
        // stored 7 leaves the picker on 5.
        picker.setValue(3);
        picker.setWrapSelectorWheel(false); 
		// Matching compares strings, so a stored 10 becomes "10" and selects index 4.
		String newValue = "" + delayMinutes;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(newValue)) {
				picker.setValue(i);
				break;
			}
		}
		
		final Button cancelButton = (Button) this.findViewById(R.id.meetingEarly_btnCancel);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		final Button okButton = (Button) this.findViewById(R.id.meetingEarly_btnOk);
		okButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					// Example: the picker at index 5 parses "15", and 15 is saved under the early
					// or late key chosen at create.
					delayMinutes = Integer.parseInt(labels[picker.getValue()]);
					Log.d("buzzoff", this + " time=" + delayMinutes);
					prefs.edit().putInt(!isLate ? "calendar_start_early" : "calendar_end_late", delayMinutes).apply();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				finish();
			}
		});
    }
}
