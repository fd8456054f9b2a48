/*
 * Dialog-styled confirmation for ending the current mute. It finds the active event through
 * MuteScheduler, builds a message with its time range and label, and offers three buttons: cancel
 * now, cancel with 15 passed as the minute count, or just close. If the trial has expired while a
 * mute is set, it opens MainActivity and Promo instead.
 */
package com.talvivik.buzzoff;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CancelActivity extends Activity {
	SharedPreferences prefs;

	/**
	 * The minute count goes unchanged to cancelSilence: 0 from Yes, 15 from Maybe; muting is then
	 * recomputed.
	 */
	private void cancelMute(int minutes) {
		MuteController.cancelSilence(this, minutes);
		MuteController.scheduleUpdate(getApplicationContext(), 1);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and the layout inflation; Holo is used above
		// API 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			setTheme(android.R.style.Theme_Holo_Dialog);
		} else {
			setTheme(android.R.style.Theme_Dialog);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancel_view);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Available from API 11 only; a touch outside the dialog does not close it.
			this.setFinishOnTouchOutside(false);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A running timer is recognised by the timer label appearing inside the stored event_info
		// text.
		boolean is_timer = prefs.getString("event_info", "").contains(
				getResources().getString(R.string.mute_time_timer));
		// When the trial has expired and mute_until is set, it stores the tab to show (1 for a
		// timer, 0 otherwise), opens MainActivity and then Promo, and returns before the database
		// is opened or any button is wired.
		if (ExpirationManager.isTrialExpired(this.getApplicationContext())
				&& prefs.getLong("mute_until", 0) != 0) {
			int tab_pos = is_timer ? 1 : 0;
			prefs.edit().putInt("tab_pos", tab_pos).apply();
			Intent main = new Intent(this, MainActivity.class);
			startActivity(main);
			Intent promo = new Intent(this, Promo.class);
			startActivity(promo);
			return;
		}

		// Opened here and closed only after the message text is built.
		MuteScheduler db = (new MuteScheduler(this)).open();
		MuteState cur = db.findEvent(false);

		String event_info = "";
		// MuteScheduler.NO_END marks the end time of a placeholder event
		if (!MuteState.NONE.equals(cur)
				&& cur.getEndTime() != MuteScheduler.NO_END
				&& cur.isActive()) {
			// type 8: timer, 4: night, 6: calendar
			if (cur.getType() == 8) {
				// Timer events hide the Maybe button; the divider is hidden only on API 14 and up.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					findViewById(R.id.cancelMute_btnDivider).setVisibility(
							View.GONE);
				findViewById(R.id.cancelMute_btnMaybe).setVisibility(View.GONE);
			}
			// If the database has no label, types 8, 4 and 6 fall back to string resources, and
			// any other type keeps the empty label.
			String label = db.labelFor(cur.getType());
			if (label.isEmpty()) {
				switch (cur.getType()) {
				case 8:
					label = getString(R.string.mute_time_timer);
					break;
				case 4:
					label = getString(R.string.mute_time_night);
					break;
				case 6:
					label = getString(R.string.mute_time_calendar);
					break;
				default:
					break;
				}
			}
			Date start = new Date(cur.getStartTime());
			Date end = new Date(cur.getEndTime());

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			boolean Time24h = settings.getBoolean("is24h", false);
			// The is24h pref chooses between "HH:mm" and "hh:mm a".
			String time_pattern = Time24h ? "HH:mm" : "hh:mm a";

			SimpleDateFormat df = new SimpleDateFormat(time_pattern);
			// In an English locale, 9:30 AM to 10:15 AM gives "09:30 AM-10:15 AM", with spaces
			// removed and lowercased to "09:30am-10:15am", followed by ": label" and a blank line.
			event_info = (df.format(start) + "-" + df.format(end))
					.replaceAll(" ", "").toLowerCase(Locale.getDefault())
					+ ": " + label + "\n\n";
			// Calendar events use the stored meeting_info text instead, falling back to the
			// computed line, with a blank line appended.
			if (cur.getType() == 6) {
				event_info = PreferenceManager.getDefaultSharedPreferences(this)
						.getString("meeting_info", event_info) + "\n\n";
			}
		} else if ((MuteState.NONE.equals(cur)
				|| !cur.isActive())
				&& PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("dayMuteEnable", false)) {
			// Reached when no event is active but dayMuteEnable is on; it hides Maybe and shows
			// the default text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				findViewById(R.id.cancelMute_btnDivider).setVisibility(
						View.GONE);
			findViewById(R.id.cancelMute_btnMaybe).setVisibility(View.GONE);
			event_info = getString(R.string.cancel_text_default) + ".\n\n";
		} else {
			// Any other state is only logged, and the message shows just the question.
			Log.d("buzzoff", "unknown mode: " + cur.describe());
		}

		// The event line, if any, comes before the question.
		String text = event_info + getString(R.string.cancel_text_ask);
		((TextView) findViewById(R.id.cancelMute_text)).setText(text);
		db.close();

		findViewById(R.id.cancelMute_btnYes)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						cancelMute(0);
						finish();
					}
				});

		findViewById(R.id.cancelMute_btnMaybe)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						cancelMute(15);
						finish();
					}
				});

		findViewById(R.id.cancelMute_btnNo)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closing whenever the dialog leaves the foreground means it is never resumed with event
		// text that onCreate computed earlier.
		finish();
	}
};
