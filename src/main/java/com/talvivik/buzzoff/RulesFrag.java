/*
 * Shows and edits the day and night mute rules on one settings tab: call and SMS allow groups,
 * vibrate, repeated calls, auto-reply SMS and the radios, LED and media switches. onCreateView
 * copies the stored preferences into public static fields and into the widgets, then wires every
 * row to one of two listeners. A toggle row flips its checkbox, mirrors the value into a static
 * field and a preference key, applies the edit, refreshes the tab through updateViews and
 * schedules a MuteController update. A group row sets dialogTarget and opens showGroupDialog,
 * which stores the chosen group name and its ids. Text dialogs edit the reply messages and an
 * area-code filter, and paid rows open Promo once the trial has expired.
 */
package com.talvivik.buzzoff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RulesFrag
		extends Fragment
{

	// ----------------------------------------------------------------------

	private final String logTag = "buzzoff";

	/**
	 * Static, so every instance of this fragment shares them; they are assigned in onCreateView,
	 * and all listeners and dialogs here rely on that having run first.
	 */
	private static SharedPreferences prefs;
	/**
	 * One editor is reused for every change; puts accumulate until a later apply() commits them
	 * together.
	 */
	private static SharedPreferences.Editor prefsEditor;
	int selectedIndex = -1;
	/**
	 * Created lazily by showGroupDialog, so it stays null until the first group dialog has been
	 * opened.
	 */
	private ContactGroups groupStore = null;
	/**
	 * Per instance, so the no-custom-groups warning appears at most once for each fragment
	 * created, not once per install.
	 */
	boolean groupPromptShown = false;
	/**
	 * True when the premium flag is set or the stored "led_support" preference is true; it decides
	 * whether the LED row is visible.
	 */
	boolean ledSupported = false;

	// ----------------------------------------------------------------------

	public static String dayCallGroup = "Nobody";
	/**
	 * Each group field holds a display name. updateViews compares it with noneLabel, knownLabel
	 * and allLabel, and treats any other name as a custom contact group.
	 */
	public static String nightCallGroup = "Nobody";
	public static String daySmsGroup = "Nobody";
	public static String nightSmsGroup = "Nobody";
	/**
	 * These initial values last only until onCreateView reads the preferences, where both vibrate
	 * keys default to false rather than true.
	 */
	public static boolean vibrateDay = true;
	public static boolean vibrateNight = true;
	public static boolean disableBt = false;
	public static boolean disableWifi = false;
	public static boolean disableData = false;
	public static boolean ledDisableNight = false;
	public static boolean disableMedia = false;
	public static boolean autoSmsDay = false;
	public static boolean autoSmsNight = false;
	public static boolean ascendRing = false;
	public static boolean restoreVibrate = false;

	public static boolean unusedToggle = false;
	/**
	 * Defaults to true both here and in onCreateView, so priority interruption stays on until the
	 * user turns it off.
	 */
	public static boolean priorityInterrupt = true;

	// ----------------------------------------------------------------------

	private View rootView;
	/**
	 * Localized labels taken from resources in onCreateView. They are the default for stored group
	 * names and the values the help texts are chosen by.
	 */
	private String noneLabel;
	private String allLabel;
	private String knownLabel;


	// ----------------------------------------------------------------------

	public View.OnClickListener rowClickListener = new View.OnClickListener()
	{

		// The trial check comes first, so after expiry a group row opens Promo and no dialog or
		// preference write follows.
		@Override
		public void onClick(View v)
		{
			// Check trial

			if (ExpirationManager.isTrialExpired(v.getContext()))
			{
				// go to promo

				Intent promoIntent = new Intent(v.getContext(), Promo.class);
				startActivity(promoIntent);
				return;
			}

			// Popup list
			switch (v.getId())
			{
				// dialogTarget selects which rule the group dialog edits: 0 day calls, 1 night
				// calls, 2 day SMS, 3 night SMS. Both the row layout and its name text map to the
				// same target.
				case R.id.allowDayCallGroupText :
				case R.id.allowDayCallLayout :
					dialogTarget = 0;
					break;

				case R.id.allowDaySmsLayout :
				case R.id.allowDaySmsGroupText :
					dialogTarget = 2;
					break;

				case R.id.allowNightSmsLayout :
				case R.id.allowNightSmsGroupText :
					dialogTarget = 3;
					break;

				// The default branch covers the night call row and its name text, which have no
				// case of their own and so get target 1.
				default :
					dialogTarget = 1;
					break;
			}

			// AlertDialog.show returns at once, so the steps below run while the group list is
			// still open, before the user picks anything.
			showGroupDialog();

			// The hint preference starts out true and is set to false before the hint is shown, so
			// the hint appears only on the first group dialog.
			boolean firstGroup = prefs.getBoolean("show_groups_hint", true);
			if (firstGroup)
			{
				prefsEditor.putBoolean("show_groups_hint", false).apply();
				showGroupHintDialog(v.getRootView().getContext());
			}

			// groupStore is not null here because showGroupDialog, called just above, creates it
			// if needed.
			if (groupStore.countCustomGroups() == 0 && ! groupPromptShown)
			{
				groupPromptShown = true;
				showGroupNotFoundDialog(v.getRootView().getContext());
			}

			// Refreshes the stored allow groups; only when that reports a change is the mute logic
			// applied again.
			if (groupStore.updateAllowGroups(getActivity().getApplicationContext()))
			{
				// Re-apply the mute logic when the allow groups were updated
				MuteController.applyMuteLogic(getActivity().getApplicationContext(), 20);
			}

		}
	};

	// ----------------------------------------------------------------------


	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState)
	{

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.rules_tab,
		                            container,
		                            false);

		/*
		 *  Load preferences
		 */

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The static editor is recreated on every onCreateView, replacing the one any earlier
		// instance held.
		prefsEditor = prefs.edit();

		// Labels must be loaded before the group names below, because a missing stored name falls
		// back to noneLabel.
		noneLabel = getResources().getString(R.string.groupNone);
		allLabel = getResources().getString(R.string.groupAll);
		knownLabel = getResources().getString(R.string.groupKnown);

		vibrateDay = prefs.getBoolean("vibrateEnable", false);
		vibrateNight = prefs.getBoolean("vibrateNight", false);
		disableBt = prefs.getBoolean("disable_bt", false);
		disableWifi = prefs.getBoolean("disable_wifi", false);
		disableData = prefs.getBoolean("disable_data", false);
		ledDisableNight = prefs.getBoolean("led_disable_night", false);
		disableMedia = prefs.getBoolean("disable_media", false);
		priorityInterrupt = prefs.getBoolean("priority_intr", true);
		restoreVibrate = prefs.getBoolean("restore_vibrate", false);
		autoSmsDay = prefs.getBoolean("autoSmsReply", false);
		autoSmsNight = prefs.getBoolean("autoSmsNightReply", false);
		dayCallGroup = prefs.getString("groupAllowed", noneLabel);
		nightCallGroup = prefs.getString("groupAllowedNight", noneLabel);
		daySmsGroup = prefs.getString("allow_day_sms_name", noneLabel);
		nightSmsGroup = prefs.getString("allow_night_sms_name", noneLabel);
		ascendRing = prefs.getBoolean("ascendRing", false);
		// The premium flag alone makes the LED row available; otherwise it depends on the stored
		// support flag.
		ledSupported = MainActivity.isPremium || prefs.getBoolean("led_support", false);

		// Check if LED is supported on the device

		rootView.findViewById(R.id.ledLayout).setVisibility((ledSupported ? View.VISIBLE : View.GONE));
		// The separator follows the LED row so no empty divider remains when the row is hidden.
		rootView.findViewById(R.id.ledLayoutSep).setVisibility((ledSupported ? View.VISIBLE : View.GONE));

		// If cellular data is not supported

		boolean networkSupport = prefs.getBoolean("network_support", true);
		// Above API 21 (so from 22 on) without premium, the whole power section is hidden and
		// network_support is not checked. Example: API 23 free build gives powerLayout GONE.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP &&  // Hidden above lollipop
		    ! MainActivity.isPremium)                                    // unless pro version
		{
			rootView.findViewById(R.id.powerLayout).setVisibility(View.GONE);
		}
		else
		{
			// Reached on API 21 and below or with premium; only the data row then depends on
			// network_support, which defaults to true.
			rootView.findViewById(R.id.dataLayout).setVisibility((networkSupport ? View.VISIBLE : View.GONE));
		}

		// If priority profile config is not supported

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&                                        // not shown before api 21
		    (MainActivity.isPremium || ! Build.MODEL.toLowerCase(Locale.US).startsWith("nexus")) &&             // not shown on nexus devices
		    ! Build.MODEL.toLowerCase(Locale.US).startsWith("pixel") &&                                     // not shown on pixel devices
		    ! Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("oneplus") &&                            // not shown on oneplus devices
		    ! (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&                                            // not shown on Xiaomi 6+
		       Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("xiaomi")))
		{

			// Samsung gets its own help text, except on CyanogenMod / Lineage builds

			if (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung")
			    && ! Build.HOST.toLowerCase(Locale.US).contains("cyanogenmod")
					&& ! Build.HOST.toLowerCase(Locale.US).contains("lineage"))
			{
				// Only on a manufacturer prefix named in the condition, and only when the build
				// host contains neither custom-ROM marker, is the alternate help text used;
				// elsewhere the layout's default help stays.
				TextView pmHelp = (TextView) rootView.findViewById(R.id.priorityHelp);
				pmHelp.setText(R.string.priority_mute_help_samsung);
			}
		}
		else
		{
			// Reached below API 21, on the excluded model or manufacturer prefixes, on the first
			// model prefix without premium, or on the last excluded manufacturer from API 23. Row
			// and divider are hidden together.
			rootView.findViewById(R.id.priorityLayout).setVisibility(View.GONE);
			rootView.findViewById(R.id.priority_divider).setVisibility(View.GONE);
		}

		// Without a vibrator the vibrate and strict-restore rows get no click listener further
		// down and their labels are greyed out.
		boolean hasVibrator = MuteController.hasVibrator(rootView.getContext());

		// Check toggles

		((CheckBox) rootView.findViewById(R.id.vibrateNightSwitch)).setChecked(vibrateNight);
		((CheckBox) rootView.findViewById(R.id.vibrateDaySwitch)).setChecked(vibrateDay);
		((CheckBox) rootView.findViewById(R.id.repeatedDaySwitch)).setChecked(prefs.getBoolean("repeatDayEnable", false));
		((CheckBox) rootView.findViewById(R.id.repeatedNightSwitch)).setChecked(prefs.getBoolean("repeatNightEnable", false));
		((CheckBox) rootView.findViewById(R.id.autoSmsDaySwitch)).setChecked(autoSmsDay);
		((CheckBox) rootView.findViewById(R.id.autoSmsNightSwitch)).setChecked(autoSmsNight);
		((CheckBox) rootView.findViewById(R.id.ascendVolSwitch)).setChecked(ascendRing);

		((CheckBox) rootView.findViewById(R.id.btOffSwitch)).setChecked(disableBt);
		((CheckBox) rootView.findViewById(R.id.mediaOffSwitch)).setChecked(disableMedia);
		((CheckBox) rootView.findViewById(R.id.priorityOffSwitch)).setChecked(priorityInterrupt);

		((CheckBox) rootView.findViewById(R.id.wifiOffSwitch)).setChecked(disableWifi);
		((CheckBox) rootView.findViewById(R.id.dataOffSwitch)).setChecked(disableData);
		((CheckBox) rootView.findViewById(R.id.ledOffSwitch)).setChecked(ledDisableNight);
		((CheckBox) rootView.findViewById(R.id.strictRestoreSwitch)).setChecked(restoreVibrate);

		// Text entry rules

		((EditText) rootView.findViewById(R.id.autoSmsDayText)).setText(
				prefs.getString("autoSmsText", getResources().getString(R.string.autoSmsDay_text)));
		((EditText) rootView.findViewById(R.id.autoSmsNightText)).setText(
				prefs.getString("autoSmsNightText", getResources().getString(R.string.autoSmsNight_text)));

		// Rules for group

		((TextView) rootView.findViewById(R.id.allowDayCallGroupText)).setText(dayCallGroup);
		((TextView) rootView.findViewById(R.id.allowNightCallGroupText)).setText(nightCallGroup);
		((TextView) rootView.findViewById(R.id.allowDaySmsGroupText)).setText(daySmsGroup);
		((TextView) rootView.findViewById(R.id.allowNightSmsGroupText)).setText(nightSmsGroup);

		// ----------------------------------------------------------------------

		// Click handler for the option rows

		View.OnClickListener optionClickListener = new View.OnClickListener()
		{
			// Every toggle row goes through this listener; the id in the switch picks the
			// checkbox, the static field and the preference key to update.
			@Override
			public void onClick(View v)
			{
				// Check trial, except for the options that stay free

				if ((v.getId() != R.id.RulesVibNightLayout &&
				     v.getId() != R.id.RulesVibDayLayout &&
				     v.getId() != R.id.mediaLayout &&
				     v.getId() != R.id.btLayout &&
				     v.getId() != R.id.wifiLayout &&
				     v.getId() != R.id.dataLayout &&
				     v.getId() != R.id.cal_busy_option_layout && v.getId() != R.id.strictRestoreLayout) &&
						 v.getId() != R.id.priorityLayout &&
				    ExpirationManager.isTrialExpired(rootView.getContext()))

				{
					// Rows not in the free list open Promo after expiry and return before any
					// preference is touched.
					Intent promoIntent = new Intent(v.getContext(), Promo.class);
					startActivity(promoIntent);
					return;
				}

				// Declared once and assigned in each toggle case below.
				CheckBox checkSwitch;

				switch (v.getId())
				{
					// Group rows open the group selector

					case R.id.allowDayCallLayout :
						// performClick on the name text sends the tap on to rowClickListener,
						// which opens the group dialog for that target.
						rootView.findViewById(R.id.allowDayCallGroupText).performClick();
						break;

					case R.id.allowNightCallLayout :
						rootView.findViewById(R.id.allowNightCallGroupText).performClick();
						break;

					case R.id.allowDaySmsLayout :
						rootView.findViewById(R.id.allowDaySmsGroupText).performClick();
						break;

					case R.id.allowNightSmsLayout :
						rootView.findViewById(R.id.allowNightSmsGroupText).performClick();
						break;

					// Repeated call settings

					case R.id.repeatedDayHelp :
					// Both repeated-call help texts open the same EmergConfig screen, where the
					// count and minutes shown in the help are set.
					case R.id.repeatedNightHelp :
						Intent emergIntent = new Intent(v.getContext(), EmergConfig.class);
						startActivity(emergIntent);
						break;

					// Toggles
					case R.id.EmergDayLayout :
						// findViewById on the clicked row searches only inside that row, so each
						// checkbox must sit inside its row layout.
						checkSwitch = (CheckBox) v.findViewById(R.id.repeatedDaySwitch);
						checkSwitch.setChecked(!checkSwitch.isChecked());
						// No static field mirrors this value; updateViews reads it back from
						// prefsEditor's pending write only after apply() below.
						prefsEditor.putBoolean("repeatDayEnable", checkSwitch.isChecked());
						break;

					case R.id.EmergNightLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.repeatedNightSwitch);
						checkSwitch.setChecked(!checkSwitch.isChecked());
						prefsEditor.putBoolean("repeatNightEnable", checkSwitch.isChecked());
						break;

					case R.id.RulesVibNightLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.vibrateNightSwitch);
						// The assignment inside the call stores the flipped value in the static
						// field and the checkbox at once. Example: checked true becomes false in
						// both, then false is put under "vibrateNight".
						checkSwitch.setChecked(vibrateNight = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("vibrateNight", vibrateNight);
						break;

					case R.id.RulesVibDayLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.vibrateDaySwitch);
						checkSwitch.setChecked(vibrateDay = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("vibrateEnable", vibrateDay);
						break;

					case R.id.smsSendDayLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.autoSmsDaySwitch);
						checkSwitch.setChecked(autoSmsDay = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("autoSmsReply", autoSmsDay);
						break;

					case R.id.smsSendNightLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.autoSmsNightSwitch);
						checkSwitch.setChecked(autoSmsNight = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("autoSmsNightReply", autoSmsNight);
						break;

					case R.id.smsReplyToTextLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.smsReplyToTextSwitch);
						checkSwitch.setChecked(!checkSwitch.isChecked());
						// "textReply" has no static field here; updateViews reads it from
						// preferences to set this checkbox and its help text.
						prefsEditor.putBoolean("textReply", checkSwitch.isChecked());
						break;

					case R.id.smsReplyKnownLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.smsReplyKnownSwitch);
						checkSwitch.setChecked(!checkSwitch.isChecked());
						prefsEditor.putBoolean("smsKnownOnly", checkSwitch.isChecked());
						break;

					case R.id.ascendVolLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.ascendVolSwitch);
						checkSwitch.setChecked(ascendRing = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("ascendRing", ascendRing);
						break;

					case R.id.btLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.btOffSwitch);
						checkSwitch.setChecked(disableBt = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("disable_bt", disableBt);
						break;

					case R.id.ledLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.ledOffSwitch);
						checkSwitch.setChecked(ledDisableNight = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("led_disable_night", ledDisableNight);
						break;

					case R.id.mediaLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.mediaOffSwitch);
						checkSwitch.setChecked(disableMedia = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("disable_media", disableMedia);
						break;

					case R.id.wifiLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.wifiOffSwitch);
						checkSwitch.setChecked(disableWifi = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("disable_wifi", disableWifi);
						break;

					case R.id.dataLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.dataOffSwitch);
						checkSwitch.setChecked(disableData = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("disable_data", disableData);
						break;

					case R.id.priorityLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.priorityOffSwitch);
						// Stored under "priority_intr", which onCreateView reads with a default of
						// true.
						checkSwitch.setChecked(priorityInterrupt = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("priority_intr", priorityInterrupt);
						break;

					// strict restore

					case R.id.strictRestoreLayout :
						checkSwitch = (CheckBox) v.findViewById(R.id.strictRestoreSwitch);
						checkSwitch.setChecked(restoreVibrate = ! checkSwitch.isChecked());
						prefsEditor.putBoolean("restore_vibrate", restoreVibrate);
						break;

					// Ids with no case return here, so nothing is applied, refreshed or scheduled
					// for them.
					default :
						return;
				}

				// One apply() commits the single put made by whichever case ran.
				prefsEditor.apply();

				// updateViews reads the preferences just applied, so it must come after apply() to
				// show the new values.
				updateViews(rootView);

				// Update mute status
				MuteController.scheduleUpdate(getActivity().getApplicationContext(), 1);

			}
		};

		// Checkboxes are toggled through their rows

		rootView.findViewById(R.id.vibrateDaySwitch).setClickable(false);
		// Checkboxes ignore taps so the row listener alone changes them; otherwise a box could
		// flip without the static field and preference being updated.
		rootView.findViewById(R.id.vibrateNightSwitch).setClickable(false);
		rootView.findViewById(R.id.repeatedDaySwitch).setClickable(false);
		rootView.findViewById(R.id.repeatedNightSwitch).setClickable(false);
		rootView.findViewById(R.id.autoSmsDaySwitch).setClickable(false);
		rootView.findViewById(R.id.autoSmsNightSwitch).setClickable(false);
		rootView.findViewById(R.id.ascendVolSwitch).setClickable(false);
		rootView.findViewById(R.id.btOffSwitch).setClickable(false);
		rootView.findViewById(R.id.ledOffSwitch).setClickable(false);
		rootView.findViewById(R.id.mediaOffSwitch).setClickable(false);
		rootView.findViewById(R.id.wifiOffSwitch).setClickable(false);
		rootView.findViewById(R.id.dataOffSwitch).setClickable(false);
		rootView.findViewById(R.id.priorityOffSwitch).setClickable(false);
		rootView.findViewById(R.id.strictRestoreSwitch).setClickable(false);

		// SMS toggles

		rootView.findViewById(R.id.smsReplyToTextSwitch).setClickable(false);
		rootView.findViewById(R.id.smsReplyKnownSwitch).setClickable(false);

		// Vibrate toggles are active only when a vibrator is present

		if (hasVibrator)
		{
			// Strict restore is tied to the vibrator check together with the two vibrate rows.
			rootView.findViewById(R.id.RulesVibDayLayout).setOnClickListener(optionClickListener);
			rootView.findViewById(R.id.RulesVibNightLayout).setOnClickListener(optionClickListener);
			rootView.findViewById(R.id.strictRestoreLayout).setOnClickListener(optionClickListener);
		}
		else
		{
			// Rows stay unclickable here simply because no listener is attached; only the text
			// color signals that.
			int disableColor = getResources().getColor(R.color.colorDarkDisable);

			((TextView) rootView.findViewById(R.id.vibrateDayLabel)).setTextColor(disableColor);
			((TextView) rootView.findViewById(R.id.vibrateNightLabel)).setTextColor(disableColor);
			((TextView) rootView.findViewById(R.id.strictRestoreLabel)).setTextColor(disableColor);
			((TextView) rootView.findViewById(R.id.strictRestoreHelp)).setTextColor(disableColor);

		}

		// Repeated-call, ascending-volume and the remaining rows below get the listener regardless
		// of vibrator support.
		rootView.findViewById(R.id.EmergDayLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.EmergNightLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.ascendVolLayout).setOnClickListener(optionClickListener);

		rootView.findViewById(R.id.repeatedDayHelp).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.repeatedNightHelp).setOnClickListener(optionClickListener);

		// SMS toggles

		rootView.findViewById(R.id.smsSendDayLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.smsSendNightLayout).setOnClickListener(optionClickListener);

		rootView.findViewById(R.id.btLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.ledLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.mediaLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.wifiLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.dataLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.priorityLayout).setOnClickListener(optionClickListener);

		rootView.findViewById(R.id.smsReplyToTextLayout).setOnClickListener(optionClickListener);
		rootView.findViewById(R.id.smsReplyKnownLayout).setOnClickListener(optionClickListener);

		// Text fields for SMS
		rootView.findViewById(R.id.autoSmsDayText).
				setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 0 selects the day message keys in showSmsReplyDialog; any other value
						// selects the night keys.
						showSmsReplyDialog(0);
					}
				});

		rootView.findViewById(R.id.autoSmsNightText).
				setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showSmsReplyDialog(1);
					}
				});


		// The area-code row opens its own dialog and is not part of the toggle listener.
		rootView.findViewById(R.id.smsReplyAreaCodeLayout).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						showSmsAreaCodeDialog();
					}
				});

		//_______________________________________________________________________________________
		// Group selectors

		rootView.findViewById(R.id.allowDayCallLayout).setOnClickListener(
				rowClickListener);
		// Both the row layouts and the name texts use rowClickListener, so a tap on either opens
		// the same group dialog.
		rootView.findViewById(R.id.allowNightCallLayout).setOnClickListener(
				rowClickListener);
		rootView.findViewById(R.id.allowDayCallGroupText).setOnClickListener(
				rowClickListener);

		rootView.findViewById(R.id.allowNightCallGroupText).setOnClickListener(
				rowClickListener);


		rootView.findViewById(R.id.allowDaySmsLayout).setOnClickListener(
				rowClickListener);

		rootView.findViewById(R.id.allowNightSmsLayout).setOnClickListener(
				rowClickListener);


		rootView.findViewById(R.id.allowDaySmsGroupText).setOnClickListener(
				rowClickListener);

		rootView.findViewById(R.id.allowNightSmsGroupText).setOnClickListener(
				rowClickListener);

		//_______________________________________________________________________________________

		updateViews(rootView);

		// Update mute status

		MuteController.scheduleUpdate(getActivity().getApplicationContext(), 1);

		// updateViews and the scheduled update have run by this point, so the returned view
		// already reflects the stored rules.
		return rootView;
	}

	//----------------------------------------------------------------------

	@Override
	public void onResume()
	{
		// Must run before any view work, as Fragment lifecycle methods require the super call.
		super.onResume();

		// Pro version always shows the LED option

		if (MainActivity.isPremium)
		{
			// Only ever switches LED support on here; clearing it is left to the next
			// onCreateView.
			ledSupported = true;
		}

		// Refreshes the tab after returning from other screens, for example EmergConfig, whose
		// count and minutes feed the repeated-call help.
		updateViews(rootView);
	}


	// ----------------------------------------------------------------------

	private void updateViews(View rootView)
	{

		// Toggle auto sms location

		EditText autoSmsDayText = (EditText) rootView.findViewById(R.id.autoSmsDayText);
		// The message field and its help text swap places: the field shows only while auto-reply
		// is on, the help only while it is off.
		TextView autoSmsDayHelp = (TextView) rootView.findViewById(R.id.autoSmsDayHelp);
		try
		{

			// A missing view is caught here so the rest of the refresh still runs.
			if (! autoSmsDay)
			{
				autoSmsDayText.setVisibility(View.GONE);
				autoSmsDayHelp.setVisibility(View.VISIBLE);
			}
			else
			{
				autoSmsDayText.setVisibility(View.VISIBLE);
				autoSmsDayHelp.setVisibility(View.GONE);
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		EditText autoSmsNightText = (EditText) rootView.findViewById(R.id.autoSmsNightText);
		TextView autoSmsNightHelp = (TextView) rootView.findViewById(R.id.autoSmsNightHelp);
		try
		{

			if (! autoSmsNight)
			{
				autoSmsNightText.setVisibility(View.GONE);
				autoSmsNightHelp.setVisibility(View.VISIBLE);
			}
			else
			{
				autoSmsNightText.setVisibility(View.VISIBLE);
				autoSmsNightHelp.setVisibility(View.GONE);
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		// Set hint based on toggle for day call group

		TextView allowDayHelp = (TextView) rootView.findViewById(R.id.allowDayHelp);
		TextView allowNightHelp = (TextView) rootView.findViewById(R.id.allowNightHelp);

		// The help text is chosen by comparing the stored name with the three labels. Example:
		// dayCallGroup equal to knownLabel gives allowKnownHelp, and a custom group name gives
		// allowHelp.
		String val = RulesFrag.dayCallGroup;
		if (val.equals(noneLabel))
		{
			allowDayHelp.setText(R.string.allowNoneHelp);
		}
		else
		{
			if (val.equals(knownLabel))
			{
				allowDayHelp.setText(R.string.allowKnownHelp);
			}
			else if (val.equals(allLabel))
			{
				allowDayHelp.setText(R.string.allowAllHelp);
			}
			else
			{
				allowDayHelp.setText(R.string.allowHelp);
			}

		}

		// Set hint based on toggle for night call group

		val = RulesFrag.nightCallGroup;
		if (val.equals(noneLabel))
		{
			allowNightHelp.setText(R.string.allowNoneHelp);
		}
		else
		{
			if (val.equals(knownLabel))
			{
				allowNightHelp.setText(R.string.allowKnownHelp);
			}
			else if (val.equals(allLabel))
			{
				allowNightHelp.setText(R.string.allowAllHelp);
			}
			else
			{
				allowNightHelp.setText(R.string.allowHelp);
			}
		}

		// toggles for sms groups

		TextView allowDaySmsHelp = (TextView) rootView.findViewById(R.id.allowDaySmsHelp);

		// set hint based on toggle for day sms group

		val = RulesFrag.daySmsGroup;
		// SMS targets use the same label comparison but their own SMS help strings.
		if (val.equals(noneLabel))
		{
			allowDaySmsHelp.setText(R.string.allowSmsHelp_None);
		}
		else
		{
			if (val.equals(knownLabel))
			{
				allowDaySmsHelp.setText(R.string.allowSmsHelp_Known);
			}
			else if (val.equals(allLabel))
			{
				allowDaySmsHelp.setText(R.string.allowSmsHelp_All);
			}
			else
			{
				allowDaySmsHelp.setText(R.string.allowSmsHelp);
			}
		}

		// set hint based on toggle for night sms group

		TextView allowNightSmsHelp = (TextView) rootView.findViewById(R.id.allowNightSmsHelp);

		val = RulesFrag.nightSmsGroup;
		if (val.equals(noneLabel))
		{
			allowNightSmsHelp.setText(R.string.allowSmsHelp_None);
		}
		else
		{
			if (val.equals(knownLabel))
			{
				allowNightSmsHelp.setText(R.string.allowSmsHelp_Known);
			}
			else if (val.equals(allLabel))
			{
				allowNightSmsHelp.setText(R.string.allowSmsHelp_All);
			}
			else
			{
				allowNightSmsHelp.setText(R.string.allowSmsHelp);
			}
		}

		// Check toggles

		((CheckBox) rootView.findViewById(R.id.repeatedDaySwitch)).setChecked(
				prefs.getBoolean("repeatDayEnable", false));
		((CheckBox) rootView.findViewById(R.id.repeatedNightSwitch)).setChecked(
				prefs.getBoolean("repeatNightEnable", false));

		// Repeated call help text

		int numCall = prefs.getInt("repeatCallAllowNum", 2);
		// Defaults of 2 calls and 5 minutes apply until EmergConfig stores other values.
		int numMin = prefs.getInt("repeatCallAllowMin", 5);

		String allowRepeatedHelp =
				getActivity().getResources().getString(R.string.allowRepeated_help);

		// The first "5" and then the first "2" in the resource text are replaced with the stored
		// minutes and count, underlined through Html.fromHtml. Example: 3 calls in 10 minutes
		// gives "<u>10</u>" and "<u>3</u>".
		allowRepeatedHelp =
				allowRepeatedHelp.replaceFirst("5", "<u>" + numMin + "</u>")
				                 .replaceFirst("2", "<u>" + numCall + "</u>");

		((TextView) rootView.findViewById(R.id.repeatedDayHelp)).setText(
				Html.fromHtml(allowRepeatedHelp));

		// Emergency Call
		((TextView) rootView.findViewById(R.id.repeatedNightHelp)).setText(
				Html.fromHtml(allowRepeatedHelp));

		// Vibrate

		vibrateDay = prefs.getBoolean("vibrateEnable", false);
		// Both vibrate flags are reloaded from preferences here, so the statics follow whatever
		// was last applied.
		vibrateNight = prefs.getBoolean("vibrateNight", false);

		((CheckBox) rootView.findViewById(R.id.vibrateDaySwitch)).setChecked(vibrateDay);
		((CheckBox) rootView.findViewById(R.id.vibrateNightSwitch)).setChecked(vibrateNight);

		// Set led visibility based on LED support

		if (ledSupported)
		{
			// Only switches the LED row on; hiding it is done in onCreateView.
			rootView.findViewById(R.id.ledLayout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.ledLayoutSep).setVisibility(View.VISIBLE);
		}

		// Set toggle for SMS


		if (prefs.getBoolean("textReply", false))
		{
			((CheckBox) rootView.findViewById(R.id.smsReplyToTextSwitch)).setChecked(true);
			((TextView) rootView.findViewById(R.id.smsReplyToTextHelp)).setText(getResources().getString(
					R.string.smsReplyToTextHelp1));
		}
		else
		{
			((CheckBox) rootView.findViewById(R.id.smsReplyToTextSwitch)).setChecked(false);
			((TextView) rootView.findViewById(R.id.smsReplyToTextHelp)).setText(getResources().getString(
					R.string.smsReplyToTextHelp2));
		}

		((CheckBox) rootView.findViewById(R.id.smsReplyKnownSwitch)).setChecked(
				prefs.getBoolean("smsKnownOnly", false));

		// Set area code for known contact filter

		String smsAreaCode = prefs.getString("smsAreaPrefix", "");
		// The help line shows at most 40 characters plus "...". Example: a 45-character list shows
		// its first 40 characters followed by "...".
		if (smsAreaCode.length() > 40)
		{
			smsAreaCode = smsAreaCode.substring(0, 40) + "...";
		}
		else if (smsAreaCode.isEmpty())
		{
			// An empty prefix list shows the area-code prompt instead of blank text.
			smsAreaCode = getResources().getString(R.string.smsAreaCodeHelp);
		}

		((TextView) rootView.findViewById(R.id.smsAreaCodeHelp)).setText(smsAreaCode);


	}

	// ----------------------------------------------------------------------

	/**
	 * Shows an error that no contact group was found
	 *
	 * @param context
	 * 		the context of the dialog
	 */

	private void showGroupNotFoundDialog(Context context)
	{
		// The context comes from the clicked view's root so the dialog attaches to the activity
		// window.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(R.string.groupNotFoundErr);
		alertDialog.setMessage(getResources().getString(R.string.groupNotFoundDescr));

		// The OK handler is empty; pressing the button just closes the dialog.
		alertDialog.setButton(getResources().getString(R.string.ok),
		                      new DialogInterface.OnClickListener()
		                      {
			                      public void onClick(DialogInterface dialog, int which)
			                      {
				                      // Nothing
			                      }
		                      });

		alertDialog.show();

	}

	// ----------------------------------------------------------------------

	/**
	 * Shows a hint dialog for the group selector
	 *
	 * @param context
	 * 		the context root
	 */

	private void showGroupHintDialog(Context context)
	{
		// Opened both on the first group tap and from the group dialog's help button.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(getResources().getString(R.string.hint));

		alertDialog.setMessage(getResources().getString(R.string.groupHintDescr));

		alertDialog.setButton(getResources().getString(R.string.ok),
		                      new DialogInterface.OnClickListener()
		                      {
			                      public void onClick(DialogInterface dialog, int which)
			                      {
				                      // Nothing
			                      }
		                      });

		alertDialog.show();
	}

	// ----------------------------------------------------------------------

	/**
	 * Dialog to prompt user to enter area codes. Adds filtering to the result
	 */

	private Dialog showSmsAreaCodeDialog()
	{
		// The dialog is a single free-text field; filtering happens only when OK is pressed.
		Log.d(logTag, "showSmsAreaCodesDialog()");

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getResources().getString(R.string.smsAreaCodeHelp) + ". " +
		               getResources().getString(R.string.smsAreaCodeHelp2));

		// Set an EditText view to get user input

		final EditText input = new EditText(getActivity());
		alert.setView(input);
		// Prefilled with the stored string so the user edits the existing list instead of retyping
		// it.
		input.setText(prefs.getString("smsAreaPrefix", ""));
		input.setSingleLine(false);

		alert.setPositiveButton(getResources().getString(R.string.ok),
		                        new DialogInterface.OnClickListener()
		                        {
			                        public void onClick(DialogInterface dialog, int whichButton)
			                        {

				                        // Empty input skips the filter and is stored as empty,
				                        // which clears the area-code filter.
				                        String areaPrefix = input.getText().toString();

				                        // Filter if the text box is empty

				                        if (! areaPrefix.isEmpty())
				                        {
					                        // copy the filtered string into codes split by space

					                        String codes = "";
					                        // Entries are split on runs of spaces, semicolons,
					                        // commas, dots or double quotes. Example: "+1-212,
					                        // 33+4" gives "+1-212" and "33+4".
					                        String[] prefixArray = areaPrefix.split("[ ;,.\"]+");
					                        for (int c = 0; c < prefixArray.length; c++)
					                        {
						                        // Everything except digits and plus signs is
						                        // removed, so "+1-212" becomes "+1212".
						                        String filteredAreaCode = prefixArray[c].replaceAll("[^+0-9]",
						                                                                            "");

						                        // Only allow + prefix to the first digit

						                        if (! filteredAreaCode.isEmpty() && filteredAreaCode.charAt(0) == '+')
						                        {
							                        // Strip any further plus
							                        filteredAreaCode =
									                        "+" + filteredAreaCode.substring(1).replace("+",
									                                                                    "");

						                        }
						                        else
						                        {
							                        // Without a leading plus, every plus is dropped:
							                        // "33+4" becomes "334". A leading plus is kept once
							                        // and later ones removed, so "+4+4" becomes "+44".
							                        filteredAreaCode =
									                        filteredAreaCode.substring(0).replace("+", "");
						                        }

						                        // copy the filtered string if greater than 1 character

						                        if (filteredAreaCode.length() > 1)
						                        {
							                        // Entries of one character are dropped, so "7" or a
							                        // lone "+" is skipped while "+5" is kept. Example:
							                        // the input above stores "+1212 334".
							                        codes += filteredAreaCode + " ";
						                        }

						                        // The check comes after the entry is handled, so up
						                        // to 102 entries (indexes 0 to 101) are processed
						                        // before the loop stops.
						                        if (c > 100)
						                        {
							                        // Avoid processing too many codes
							                        break;
						                        }
					                        }

					                        // trim removes the trailing space added after the last
					                        // code; if every entry was dropped, the stored result
					                        // is empty.
					                        areaPrefix = codes.trim();

				                        }

				                        // The filtered list is saved; the shortening below applies
				                        // only to the displayed text.
				                        prefsEditor.putString("smsAreaPrefix", areaPrefix);
				                        prefsEditor.apply();

				                        // trim the view text

				                        if (areaPrefix.length() > 40)
				                        {
					                        // Same 40-character display rule as updateViews, so
					                        // the dialog result and a later refresh look alike.
					                        areaPrefix = areaPrefix.substring(0, 40) + "...";
				                        }
				                        else if (areaPrefix.isEmpty())
				                        {
					                        areaPrefix = getResources().getString(R.string.smsAreaCodeHelp);
				                        }

				                        ((TextView) rootView.findViewById(R.id.smsAreaCodeHelp)).setText(
						                        areaPrefix);

				                        // Logs the displayed form, which may be shortened or
				                        // replaced by the prompt text.
				                        Log.d(logTag, "SMS prefix: " + areaPrefix);
			                        }
		                        });

		alert.setNegativeButton(getResources().getString(R.string.cancel),
		                        new DialogInterface.OnClickListener()
		                        {
			                        public void onClick(DialogInterface dialog, int whichButton)
			                        {
			                        }
		                        });

		// The dialog is returned as well as shown, though callers here ignore the return value.
		return alert.show();

	}

	// ----------------------------------------------------------------------

	/**
	 * Dialog to select the allowed group for the current target
	 */

	private int dialogTarget = 0;

	/**
	 * Reads the target from the dialogTarget field set by rowClickListener. Picks the title and
	 * current group, reloads the contact groups and shows a single-choice list of group names. The
	 * choice is saved only when the selected position differs from the current one.
	 */
	private Dialog showGroupDialog()
	{
		final String groupNone = getResources().getString(R.string.groupNone);
		// This value is replaced by the switch below for every target from 0 to 3.
		String currentGroup = (dialogTarget == 0 ? RulesFrag.dayCallGroup : RulesFrag.nightCallGroup);

		// Pick title and current group for the target

		int titleLabel = R.string.allowDay_longlabel;
		switch (dialogTarget)
		{
			case 0 :
				titleLabel = R.string.allowDay_longlabel;
				currentGroup = RulesFrag.dayCallGroup;
				break;
			case 1 :
				titleLabel = R.string.allowNight_longlabel;
				currentGroup = RulesFrag.nightCallGroup;
				break;
			case 2 :
				titleLabel = R.string.allowDaySms_longlabel;
				currentGroup = RulesFrag.daySmsGroup;
				break;
			case 3 :
				titleLabel = R.string.allowNightSms_longlabel;
				currentGroup = RulesFrag.nightSmsGroup;
				break;
		}

		// One ContactGroups instance is kept per fragment and reloaded on each dialog, so new
		// groups appear without recreating it.
		if (groupStore == null)
		{
			groupStore = new ContactGroups(getActivity());
		}

		groupStore.reload();

		// A stored name that no longer exists falls back to the none label so the list preselects
		// that entry.
		if (! groupStore.hasGroupNamed(currentGroup))
		{
			currentGroup = groupNone;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(titleLabel);

		// Refreshes the allow groups before the names are read, so the list matches the stored
		// ids.
		groupStore.updateAllowGroups(getActivity().getApplicationContext());
		// The list order matches this array, so the clicked position indexes it directly; it is
		// final so the click handler can use it.
		final String[] groupArray = groupStore.getGroupNames();

		ArrayList<String> al = new ArrayList<String>();
		Collections.addAll(al,
		                   groupArray);

		ArrayAdapter<String> dialogAdapter =
				new ArrayAdapter<String>(getActivity(),
				                                                  android.R.layout.simple_list_item_single_choice,
				                                                  al);

		// The preselected item is the position of the current group; the same index lookup is used
		// in the handler to detect a change.
		alert.setSingleChoiceItems(dialogAdapter,
		                           groupStore.indexOfGroup(currentGroup),
		                           new DialogInterface.OnClickListener()
		                           {
			                           @Override
			                           public void onClick(DialogInterface dialog, int which)
			                           {
				                           // The current name is read again when the click
				                           // happens, because dialogTarget or the statics may
				                           // differ from when the list was built.
				                           String currentAllowedGroup = RulesFrag.dayCallGroup;
				                           switch(dialogTarget)
				                           {
					                           case 0 :
						                           currentAllowedGroup = RulesFrag.dayCallGroup;
						                           break;
					                           case 1 :
						                           currentAllowedGroup = RulesFrag.nightCallGroup;
						                           break;
					                           case 2 :
						                           currentAllowedGroup = RulesFrag.daySmsGroup;
						                           break;
					                           case 3 :
						                           currentAllowedGroup = RulesFrag.nightSmsGroup;
					                           }

				                           // Check group changed
				                           if (groupStore.indexOfGroup(currentAllowedGroup) != which)
				                           {
					                           // Reached only when the user picks a different
					                           // position; choosing the current group just closes
					                           // the dialog.
					                           String selectedGroupName = groupArray[which];

					                           // Get the ids

					                           String selectedGroupIds = groupStore.groupIdsString(selectedGroupName);

					                           // Bit 0 of the target gives day or night and bit 1
					                           // gives calls or SMS. Example: target 3 logs "night"
					                           // and " sms".
					                           Log.d(logTag,
					                                 "Allow " + ((dialogTarget & 1) == 0 ? "day" : "night") +
					                                 ((dialogTarget & 2) == 0 ? " calls" : " sms") +
					                                 " group " + selectedGroupName +
					                                 " [" + selectedGroupIds + "]");

					                          TextView groupNameText = null;
					                          TextView groupHelpText = null;
					                          // Each target writes its own name key and ids key
					                          // and selects the name and help views to update.
					                          switch (dialogTarget)
				                           {
					                           case 0:
						                           RulesFrag.dayCallGroup = selectedGroupName;

						                           // Calls use "groupAllowed" and "allow_day_ids", the
						                           // keys onCreateView reads back for the day call
						                           // group.
						                           prefsEditor.putString("groupAllowed", selectedGroupName);
						                           prefsEditor.putString("allow_day_ids", selectedGroupIds);

						                           // Update view
						                           groupNameText =
								                           (TextView) rootView.findViewById(R.id.allowDayCallGroupText);
						                          groupHelpText =
								                           (TextView) rootView.findViewById(R.id.allowDayHelp);
						                          break;

					                           case 1:
						                           RulesFrag.nightCallGroup = selectedGroupName;

						                           prefsEditor.putString("groupAllowedNight", selectedGroupName);
						                           prefsEditor.putString("allow_night_ids", selectedGroupIds);

						                           // Update view
						                           groupNameText =
								                           (TextView) rootView.findViewById(R.id.allowNightCallGroupText);
						                          groupHelpText =
								                           (TextView) rootView.findViewById(R.id.allowNightHelp);
						                          break;

					                           case 2:
						                           RulesFrag.daySmsGroup = selectedGroupName;

						                           prefsEditor.putString("allow_day_sms_name",
						                                                 selectedGroupName);
						                           prefsEditor.putString("allow_day_sms_ids",
						                                                 selectedGroupIds);

						                           // Update sms views
						                           groupNameText =
								                           (TextView) rootView.findViewById(R.id.allowDaySmsGroupText);
						                          groupHelpText =
								                           (TextView) rootView.findViewById(R.id.allowDaySmsHelp);
						                          break;

					                           case 3:
						                           RulesFrag.nightSmsGroup = selectedGroupName;

						                           prefsEditor.putString("allow_night_sms_name",
						                                                 selectedGroupName);
						                           prefsEditor.putString("allow_night_sms_ids",
						                                                 selectedGroupIds);

						                           // Update sms views
						                           groupNameText =
								                           (TextView) rootView.findViewById(R.id.allowNightSmsGroupText);
						                          groupHelpText =
								                           (TextView) rootView.findViewById(R.id.allowNightSmsHelp);
						                          break;

					                          }

					                          // Help text depends on the selected entry and on call or sms target

					                          switch (which)
				                           {
					                           // The help text here is chosen by list position 0,
					                           // 1, 2 or any other, with targets below 2 getting
					                           // the call strings. updateViews then sets it again
					                           // by comparing names.
					                           case 0:
						                           groupHelpText.setText(dialogTarget < 2 ?
						                                              R.string.allowNoneHelp :
						                                              R.string.allowSmsHelp_None);
						                          break;

					                           case 1:
						                           groupHelpText.setText(dialogTarget < 2 ?
						                                              R.string.allowKnownHelp :
						                                              R.string.allowSmsHelp_Known);
						                          break;

					                           case 2:
						                           groupHelpText.setText(dialogTarget < 2 ?
						                                              R.string.allowAllHelp :
						                                              R.string.allowSmsHelp_All);
						                          break;

					                           default:
						                           groupHelpText.setText(dialogTarget < 2 ?
						                                              R.string.allowHelp :
						                                              R.string.allowSmsHelp);
						                          break;
				                           }

				                          // Updates the name text directly, since updateViews does
				                          // not set the group name views.
				                          groupNameText.setText(selectedGroupName);

				                          // Applies all puts from the chosen case in one commit
				                          // before the refresh reads the preferences.
				                          prefsEditor.apply();

				                          // Recomputes the help texts from the updated static
				                          // group names.
				                          updateViews(rootView);

				                          // Update mute state
				                          MuteController.applyMuteLogic(getActivity().getApplicationContext(),
				                                                        20);
			                           }

				                           // Dismisses after any pick, changed or not, so a single
				                           // tap both selects and closes.
				                           dialog.dismiss();
			                           }
		                           });

		// Cancel
		alert.setNegativeButton(getResources().getString(R.string.cancel),
		                        new DialogInterface.OnClickListener()
		                        {
			                        public void onClick(DialogInterface dialog, int whichButton)
			                        {
			                        }
		                        });

		// The help button reopens the same hint shown on the first group tap.
		alert.setNeutralButton(getResources().getString(R.string.help),
		                       new DialogInterface.OnClickListener()
		                       {
			                       @Override
			                       public void onClick(DialogInterface dialog, int which)
			                       {
				                       showGroupHintDialog(getActivity());
			                       }
		                       });

		// Returned like the other dialogs; the caller does not use it.
		return alert.show();
	}

	// ----------------------------------------------------------------------

	private Dialog showSmsReplyDialog(final int isNight)
	{
		// Day and night share this dialog; isNight picks the preference key and the default text.
		Log.d(logTag, "showSmsReplyDialog()");

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getResources().getString(R.string.autoSms_label));

		// Set an EditText view to get user input

		final EditText input = new EditText(getActivity());
		alert.setView(input);

		// 0 means day; any other value is treated as night.
		if (isNight == 0)
		{
			input.setText(prefs.getString("autoSmsText",
			                              getResources().getString(R.string.autoSmsDay_text)));
		}
		else
		{
			input.setText(prefs.getString("autoSmsNightText",
			                              getResources().getString(R.string.autoSmsNight_text)));
		}
		input.setSingleLine(false);

		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The text is stored as typed, with no trimming or length limit.
				String autoSmsAnswer = input.getText().toString();

				if (isNight == 0)
				{
					prefsEditor.putString("autoSmsText", autoSmsAnswer);
				}
				else
				{
					prefsEditor.putString("autoSmsNightText", autoSmsAnswer);
				}
				// Applied before the field is updated, so a later onCreateView reads the same
				// text.
				prefsEditor.apply();

				// Update user interface

				int autoSmsID = (isNight == 0 ? R.id.autoSmsDayText : R.id.autoSmsNightText);
				( (EditText) rootView.findViewById(autoSmsID) ).setText(autoSmsAnswer);

				// The reply text is written to the debug log in full.
				Log.d(logTag, "SMS Message: " + autoSmsAnswer);
			}

		});

		alert.setNegativeButton(getResources().getString(R.string.cancel),
		                        new DialogInterface.OnClickListener()
		                        {

			                        @Override
			                        public void onClick(DialogInterface dialog, int which)
			                        {
			                        }
		                        });

		// Cancel closes the dialog without writing anything, so the stored message stays
		// unchanged.
		return alert.show();

	}

}
