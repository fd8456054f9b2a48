/*
 * Settings screen for calendar-driven muting. It reads and writes the default SharedPreferences
 * for the early and late offsets, the ignore-busy flag and two keyword lists, and shows their
 * current values. onCreate must run first, because it fills the static prefs and editor that
 * refreshViews and the keyword dialog depend on. Each saved change is followed by
 * MuteController.scheduleUpdate so muting is recomputed. When ExpirationManager reports an expired
 * trial, most rows open Promo instead; the ignore-busy row and the plain keyword row are exempt.
 */
package com.talvivik.buzzoff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class CalendarRules extends Activity {
	private final String tag = "buzzoff";
	/**
	 * Static and shared by every instance; assigned in onCreate and null before it runs.
	 */
	private static SharedPreferences.Editor prefsEditor;
	private static SharedPreferences prefs;
	/**
	 * Public static mirrors of the stored offsets, loaded in onCreate and rewritten by the offset
	 * switches; the switches only ever write 0 (off) or 5.
	 */
	public static int calendarStartEarly = 0;
	public static int calendarEndLate = 0;

	/**
	 * Type 0 edits calendar_keywords and any other value edits calendar_ignore_keywords; the field
	 * is prefilled with the stored list or, if none, the resource default.
	 */
	private Dialog showKeywordsDialog(final int type) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final EditText input = new EditText(this);
		alert.setView(input);

		if (type == 0) {
			alert.setTitle(getResources().getString(R.string.calKeywords_help));
			input.setText(prefs.getString("calendar_keywords",
					getResources().getString(R.string.calKeywords_list)));
		} else {
			alert.setTitle(getResources().getString(
					R.string.calKeywordsIgnore_help));
			input.setText(prefs.getString("calendar_ignore_keywords",
					getResources().getString(R.string.calKeywordsIgnore_list)));
		}
		// Multi-line input lets the user paste a list that spans lines.
		input.setSingleLine(false);

		alert.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String words = input.getText().toString();
						// Runs of space, semicolon, comma, period and double quote separate words,
						// so "a, meet; call." gives [a, meet, call], and a leading separator
						// yields an empty first token.
						String[] values = words.split("[ ;,.\"]+");
						words = "";
						// Tokens of one character or fewer, including that empty token, are
						// dropped, so the example above is saved as "meet call".
						for(int i = 0; i < values.length; i++) {
							if (values[i].length() > 1) {
								words += values[i] +" ";
							}
							// Breaking once index 10 is processed means at most 11 tokens are
							// examined; later words are silently discarded.
							if (i >= 10) {
								break;
							}
						}
						// Removes the trailing space left by the loop; input with no token longer
						// than one character stores an empty list.
						words = words.trim();
						if (type == 0) {
							prefsEditor.putString("calendar_keywords", words)
									.apply();
							((TextView) findViewById(R.id.calKeywordsHelp))
									.setText(words);
						} else {
							prefsEditor.putString("calendar_ignore_keywords",
									words).apply();
							((TextView) findViewById(R.id.calKeywordsIgnoreHelp))
									.setText(words);
						}
						// Recomputes muting so the new keyword list takes effect.
						MuteController.scheduleUpdate(
								getApplicationContext(), 1);
						dialog.dismiss();
					}
				});

		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		return alert.show();
	}

	/**
	 * Rebuilds every summary line from prefs, so it can be called after any change and again on
	 * resume.
	 */
	private void refreshViews() {
		int early = prefs.getInt("calendar_start_early", 0);
		// The first "#" in the help string becomes the underlined minute count, e.g. early = 5
		// gives "<u>5</u>", which Html.fromHtml then renders.
		final String helpEarly = getResources()
				.getString(R.string.calendarEarly_help)
				.replaceFirst("#", "<u>" + early + "</u>");
		((TextView) findViewById(R.id.calendarTimeAdjustEarlyHelp))
				.setText(Html.fromHtml(helpEarly));
		((CheckBox) findViewById(R.id.calendarTimeEarlyOffsetSwitch))
				.setChecked(early > 0);

		int late = prefs.getInt("calendar_end_late", 0);
		final String helpLate = getResources()
				.getString(R.string.calendarLate_help)
				.replaceFirst("#", "<u>" + late + "</u>");
		((TextView) findViewById(R.id.calendarTimeAdjustLateHelp))
				.setText(Html.fromHtml(helpLate));
		((CheckBox) findViewById(R.id.calendarTimeLateOffsetSwitch))
				.setChecked(late > 0);

		String list = prefs.getString("calendar_keywords",
				getResources().getString(R.string.calKeywords_list));
		((TextView) findViewById(R.id.calKeywordsHelp)).setText(list);

		list = prefs.getString("calendar_ignore_keywords",
				getResources().getString(R.string.calKeywordsIgnore_list));
		((TextView) findViewById(R.id.calKeywordsIgnoreHelp)).setText(list);

		ArrayList<Integer> selectedIds = MyCalendar
				.getSelectedCalendarIds(this);
		// Equals the number of selected calendar ids.
		int numTracked = selectedIds.isEmpty() ? 0 : selectedIds.size();

		String help;
		// Zero calendars shows calendar_help0; otherwise the underlined count is followed by the
		// singular text for 1 and the plural text for more.
		if (numTracked == 0)
			help = ((getResources().getString(R.string.calendar_help0)));
		else
			help = (getResources().getString(R.string.calendar_help) + " <u>"
					+ numTracked + "</u> " + (numTracked == 1 ? getResources()
					.getString(R.string.calendar_help1) : getResources()
					.getString(R.string.calendar_help2)));
		((TextView) findViewById(R.id.calendarSelectHelp)).setText(Html
				.fromHtml(help));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_rules);

		// Fills the statics that every other method here reads.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		calendarStartEarly = prefs.getInt("calendar_start_early", 0);
		calendarEndLate = prefs.getInt("calendar_end_late", 0);

		((CheckBox) findViewById(R.id.calendarTimeEarlyOffsetSwitch))
				.setChecked(calendarStartEarly > 0);
		((CheckBox) findViewById(R.id.calendarTimeLateOffsetSwitch))
				.setChecked(calendarEndLate > 0);
		((CheckBox) findViewById(R.id.calBusySwitch)).setChecked(prefs
				.getBoolean("calendarIgnoreBusy", false));

		// One listener serves every row and switch and dispatches on the clicked view's id.
		final View.OnClickListener rowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				// Every id except the ignore-busy row is gated on the trial; an expired trial
				// opens Promo and saves nothing.
				if (id != R.id.cal_busy_option_layout
						&& ExpirationManager.isTrialExpired(view.getContext())) {
					Intent view_promo = new Intent(view.getContext(),
							Promo.class);
					startActivity(view_promo);
					return;
				}

				switch (id) {
				case R.id.cal_busy_option_layout:
					// The view here is the row layout; the checkbox is made non-clickable below,
					// so the row flips it by hand.
					CheckBox busy = (CheckBox) view
							.findViewById(R.id.calBusySwitch);
					busy.setChecked(!busy.isChecked());
					prefsEditor.putBoolean("calendarIgnoreBusy",
							busy.isChecked());
					prefsEditor.apply();
					refreshViews();
					MuteController.scheduleUpdate(getApplicationContext(), 1);
					break;
				case R.id.calendarTimeEarly_layout:
				case R.id.calendarTimeLate_layout:
					Intent intent = new Intent(view.getContext(),
							MeetingEarlyConfig.class);
					// Only the late row adds the extra; the early row starts the same activity
					// without it.
					if (id != R.id.calendarTimeEarly_layout) {
						intent.putExtra("late", "y");
					}
					startActivity(intent);
					// This runs immediately after startActivity returns, before the new screen is
					// used; values changed there are picked up by onResume's refresh.
					prefsEditor.apply();
					refreshViews();
					MuteController.scheduleUpdate(getApplicationContext(), 1);
					break;
				case R.id.calendarTimeEarlyOffsetSwitch:
					CheckBox early = (CheckBox) view
							.findViewById(R.id.calendarTimeEarlyOffsetSwitch);
					// A click on a CheckBox toggles it before the listener runs, so isChecked is
					// the new state: checked stores 5, unchecked stores 0.
					calendarStartEarly = early.isChecked() ? 5 : 0;
					early.setChecked(calendarStartEarly > 0);
					prefsEditor.putInt("calendar_start_early",
							calendarStartEarly);
					prefsEditor.apply();
					refreshViews();
					MuteController.scheduleUpdate(getApplicationContext(), 1);
					break;
				case R.id.calendarTimeLateOffsetSwitch:
					CheckBox late = (CheckBox) view
							.findViewById(R.id.calendarTimeLateOffsetSwitch);
					calendarEndLate = late.isChecked() ? 5 : 0;
					late.setChecked(calendarEndLate > 0);
					prefsEditor.putInt("calendar_end_late", calendarEndLate);
					prefsEditor.apply();
					refreshViews();
					MuteController.scheduleUpdate(getApplicationContext(), 1);
					break;
				case R.id.calendarSelectLayout:
					Intent pickCal = new Intent(view.getContext(),
							CalendarList.class);
					startActivity(pickCal);
					prefsEditor.apply();
					refreshViews();
					MuteController.scheduleUpdate(getApplicationContext(), 1);
					break;
				// Ids not listed above do nothing.
				default:
					return;
				}
			}
		};

		findViewById(R.id.calendarSelectLayout)
				.setOnClickListener(rowClickListener);
		// Taps on the busy checkbox then fall through to its row layout, which handles the toggle.
		findViewById(R.id.calBusySwitch).setClickable(false);
		findViewById(R.id.calendarTimeEarlyOffsetSwitch)
				.setOnClickListener(rowClickListener);
		findViewById(R.id.calendarTimeLateOffsetSwitch)
				.setOnClickListener(rowClickListener);
		findViewById(R.id.cal_busy_option_layout)
				.setOnClickListener(rowClickListener);
		findViewById(R.id.calendarTimeEarly_layout)
				.setOnClickListener(rowClickListener);
		findViewById(R.id.calendarTimeLate_layout)
				.setOnClickListener(rowClickListener);

		findViewById(R.id.cal_keywords_layout)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showKeywordsDialog(0);
					}
				});

		findViewById(R.id.cal_keywords_ignore_layout)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only the ignore-keywords list is gated on the trial; the plain keyword
						// row is not.
						if (ExpirationManager.isTrialExpired(view.getContext())) {
							Intent promo = new Intent(view.getContext(),
									Promo.class);
							startActivity(promo);
							return;
						}
						showKeywordsDialog(1);
					}
				});
		// Shows the stored values and recomputes muting once the screen is built.
		refreshViews();
		MuteController.scheduleUpdate(getApplicationContext(), 1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes after returning from MeetingEarlyConfig, CalendarList or Promo so changes made
		// there are shown.
		refreshViews();
	}
}
