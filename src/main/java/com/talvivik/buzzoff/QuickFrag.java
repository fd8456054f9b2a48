/*
 * Drives a quick mute timer screen: the four add buttons start or extend a single
 * MuteScheduler.MuteMode.NOW entry and the clear button disables it, with the timer's end kept in
 * muteUntil. Every timer change goes through onTimeButtonClick, which writes the database entry,
 * calls MuteController.scheduleUpdate and then redraws through updateView and updateTimeLabels.
 * muteUntil is loaded from preferences when the view is built, replaced by the stored entry's end
 * time in onResume, and reset to -1 by a refresh broadcast whose receiver is registered only
 * between onResume and onPause. Two checkbox rows toggle the vibrate and exception preferences,
 * and a layout listener shrinks the button array and enlarges the time labels to fit the screen's
 * shape.
 */
package com.talvivik.buzzoff;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Quick mute timer screen. Buttons add 5, 15, 60 or 240 minutes to a single MuteScheduler.MuteMode.NOW
 * entry. The two checkbox rows store the vibrate and exceptions choices in shared preferences.
 */
public class QuickFrag extends Fragment {

    private final String logTag = "buzzoff";
    /**
     * End of the current timer in epoch milliseconds: -1 after a clear or refresh, 0 when no saved
     * value exists, and only values above 0 count as active in updateView.
     */
    long muteUntil = -1L;
    private boolean vibrateNow = false;
    private boolean use24Hour = false;
    private boolean allowExceptions = false;
    View bottomHeader1, bottomHeader2;
    private View rootView;
    private ProgressBar progressBar;
    private int mediumAnimTime;
    /**
     * Last formatted end time, split by updateView into clock and AM/PM parts so that
     * updateTimeLabels can show them after a button press.
     */
    String timeText = "", ampmText = "";
    /**
     * Set after a time button adds time so that the next updateView shows the first bottom header
     * instead of writing the labels; updateView resets it after one use.
     */
    boolean timerJustSet = false;
    BroadcastReceiver refreshReceiver = null;
    /**
     * Tracks registration so that onResume registers the receiver only once and onPause
     * unregisters only what was registered.
     */
    boolean receiverRegistered = false;
    /**
     * Appended to the package name to form the refresh action that refreshReceiver matches and
     * that onResume registers.
     */
    final String refreshActionSuffix = ".intent.refresh_quick_timer";

    /**
     * When false, the vibrate row gets no click listener and its checkbox stays greyed out and
     * disabled.
     */
    boolean vibrateAvailable = true;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.quick_tab, container, false);

        vibrateAvailable = MuteController.hasVibrator(rootView.getContext());

        // Receiver that resets the timer view on refresh broadcasts
        refreshReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.d(logTag, "QuickRefreshReceiver() ");
                String action = intent.getAction();
                // Only the package-specific refresh action resets the timer, and muteUntil -1
                // makes updateView draw the inactive state.
                if (action.equals(context.getPackageName() + refreshActionSuffix)) {

                    // Reset muteUntil
                    muteUntil = -1L;
                    updateView();
                }
            }
        };



        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        use24Hour = preferences.getBoolean("is24h", use24Hour);

        vibrateNow = preferences.getBoolean("vibrateNow", false);
        CheckBox cb = (CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox);
        cb.setChecked(vibrateNow);
        // The checkboxes ignore direct taps; their parent rows take the clicks and flip the state
        // in checkBoxListener.
        cb.setClickable(false);

        allowExceptions = preferences.getBoolean("allowExceptions", true);
        cb = (CheckBox) rootView.findViewById(R.id.InstantNoException_checkbox);
        // The checkbox means "no exceptions", so it shows the inverse of allowExceptions, whose
        // default is true.
        cb.setChecked(!(allowExceptions));
        cb.setClickable(false);

        View.OnClickListener checkBoxListener = new View.OnClickListener() {
            public void onClick(View v) {

                CheckBox cb = null;

                switch (v.getId()) {
                    case R.id.InstantException_layout:
                        // Once the trial has expired, the exceptions choice cannot be changed: the
                        // promo screen opens instead, and nothing is saved or scheduled.
                        if (ExpirationManager.isTrialExpired(getActivity())) {

                            Intent intent = new Intent(v.getContext(), Promo.class);
                            startActivity(intent);
                            return;
                        }
                        cb = (CheckBox) v.findViewById(R.id.InstantNoException_checkbox);
                        // Reading the old checked state as the new allowExceptions value flips the
                        // setting: a checked box (no exceptions) turns exceptions on and is then
                        // unchecked.
                        allowExceptions = cb.isChecked();
                        cb.setChecked(!allowExceptions);
                        preferences.edit().putBoolean("allowExceptions", allowExceptions).apply();

                        break;

                    case R.id.InstantVibrate_layout:
                        cb = (CheckBox) v.findViewById(R.id.InstantVibrate_checkBox);
                        vibrateNow = !cb.isChecked();
                        cb.setChecked(vibrateNow);
                        preferences.edit().putBoolean("vibrateNow", vibrateNow).apply();
                        break;

                    default:
                        break;
                }

                // Both rows end here, as does the default case, so either toggle asks
                // MuteController to schedule an update after its preference is saved.
                MuteController.scheduleUpdate(getActivity().getApplicationContext(),1);
            }
        };

        rootView.findViewById(R.id.InstantException_layout).setOnClickListener(checkBoxListener);

        // Without a vibrator, the vibrate row stays unclickable and its label takes the disabled
        // colour.
        if (vibrateAvailable) {
            rootView.findViewById(R.id.InstantVibrate_layout).setOnClickListener(checkBoxListener);
        } else {
            int color = getResources().getColor(R.color.colorDarkDisable);
            cb = (CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox);
            cb.setTextColor(color);
        }
        // The screen's size, not the view's, decides landscape or portrait for both the height cap
        // and the button orientation below.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int widthPixels = metrics.widthPixels;
        final int heightPixels = metrics.heightPixels;
        LinearLayout buttonArray = (LinearLayout) rootView.findViewById(R.id.buttonArrayLayout);
        // addOnLayoutChangeListener exists only from API 11, so older devices keep the layout
        // unchanged.
        if (Build.VERSION.SDK_INT > 10) {
            buttonArray.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    int newWidthPx = right - left;
                    int newHeightPx = bottom - top;
                    // A zero-sized pass, such as one before the first measurement, is ignored.
                    if (newWidthPx <= 0 || newHeightPx <= 0)
                        return;

                    int oldWidthPx = oldRight - oldLeft;
                    int oldHeightPx = oldBottom - oldTop;

                    // If the new width and height differ from the previous ones
                    if (oldWidthPx != newWidthPx || oldHeightPx != newHeightPx) {

                        // Constrain the height of the button layout so when landscape, it is a quarter as tall as wide
                        if (widthPixels > heightPixels) {

                            // Ensure button array isn't taller than a quarter of its width
                            if (newHeightPx > newWidthPx / 4) {
                                newHeightPx = newWidthPx / 4;
                            }

                        } else {
                            // In portrait, the array is at most square.
                            if (newHeightPx > newWidthPx) {
                                newHeightPx = newWidthPx;
                            }
                        }


                        // If the computed new height is less than the actual layout's height
                        if (newHeightPx < bottom - top) {

                            // spread elements among this height
                            int deltaPx = bottom - top - newHeightPx;

                            // resize the buttons array to stay within the requested bounds
                            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, newHeightPx));

                            // The freed height is handed out in quarter shares: each of the two
                            // header margins and each of the two time text sizes grows by
                            // deltaPx/4. For example, a landscape array measured at 1200 by 500 px
                            // is capped at 300, which gives deltaPx 200 and adds 50 px to each.
                            // The new layout params trigger another pass whose height already
                            // equals the cap, so this branch does not run again.
                            View button = rootView.findViewById(R.id.buttonAddTimeLabel);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, button.getTop() + deltaPx / 4, 0, 0);
                            button.setLayoutParams(lp);

                            button = rootView.findViewById(R.id.InstantTopHeader);
                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, button.getTop() + deltaPx / 4, 0, 0);
                            button.setLayoutParams(lp);

                            TextView textView = (TextView) rootView.findViewById(R.id.quickTimePickerBtn);
                            Log.d(logTag, "onCreateView onLayoutChange() textSize " + textView.getTextSize());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + deltaPx / 4);
                            textView = (TextView) rootView.findViewById(R.id.quickTimeDur);
                            float actualTextSize = textView.getTextSize();
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, actualTextSize + deltaPx / 4);
                        }
                    }
                }
            });
        }
        // Landscape screens lay the time buttons out side by side.
        if (heightPixels < widthPixels) {
            buttonArray.setOrientation(LinearLayout.HORIZONTAL);
        }
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onTimeButtonClick(v);
            }
        };

        Button but;
        but = (Button) rootView.findViewById(R.id.buttonAdd5);
        but.setOnClickListener(clickListener);
        but.setText(getString(R.string.mins5_label));

        but = (Button) rootView.findViewById(R.id.buttonAdd15);
        but.setOnClickListener(clickListener);
        but.setText(getString(R.string.mins15_label));

        but = (Button) rootView.findViewById(R.id.buttonAdd60);
        but.setOnClickListener(clickListener);
        but.setText(getString(R.string.mins60_label));

        but = (Button) rootView.findViewById(R.id.buttonAdd240);
        but.setOnClickListener(clickListener);
        but.setText(getString(R.string.mins240_label));

        // The clear button shares the listener, and onTimeButtonClick tells it apart by its id.
        but = (Button) rootView.findViewById(R.id.quick_clear);
        but.setOnClickListener(clickListener);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // The bar counts minutes left, and its maximum matches the largest single step of 240.
        progressBar.setMax(240);

        bottomHeader1 = rootView.findViewById(R.id.InstantBottomHeader1);
        bottomHeader2 = rootView.findViewById(R.id.InstantBottomHeader2);
        bottomHeader1.setVisibility(View.VISIBLE);
        bottomHeader2.setVisibility(View.INVISIBLE);

        mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This saved end time is replaced in onResume by the database entry's end time; it is 0
        // when nothing is stored, which updateView treats as inactive.
        muteUntil = prefs.getLong("mute_until", 0L);

        updateView();
        return rootView;
    }

    /**
     * Writes the cached timeText and ampmText and shows the second bottom header;
     * onTimeButtonClick calls it after updateView has shown the first header because timerJustSet
     * was set.
     */
    private void updateTimeLabels() {


        TextView tv = (TextView) rootView.findViewById(R.id.quickTimePickerBtn);
        tv.setText(timeText);

        tv = (TextView) rootView.findViewById(R.id.quickTimeToLabelPm);
        tv.setText(ampmText);

        bottomHeader1.setVisibility(View.INVISIBLE);
        bottomHeader2.setVisibility(View.VISIBLE);
    }

    // First align the end time to a minute.
    // Then for longer timers, snap the end time to a quarter hour
    private long roundEndTime(long endTime, long timeLeftToEnd, int timeAdded) {

        // endTime is in epoch milliseconds, so minutes and quarter hours are counted from the
        // epoch; snapping applies only when more than 15 minutes were added, which means only the
        // 60 and 240 buttons.
        long rv = endTime;

        // Drop seconds
        rv = rv - endTime%(60*1000);

        // If more than 15 minutes were added
        if (timeAdded > 60*15*1000) {

            // If more than an hour remains
            if (timeLeftToEnd > 60*60*1000) {

                // Remainders over 9 minutes round up and all others round down; for example, a
                // remainder of 11 minutes adds 4, and a remainder of 5 minutes subtracts 5.
                long modulo = rv % (15*60*1000);

                if (modulo > 9 * 60 * 1000) {
                    // round up to the next quarter hour
                    rv += 15 * 60 * 1000 - modulo;
                }

                else {
                    // round down to the previous quarter hour
                    rv -= modulo;
                }
            }
            Log.d(logTag, "roundup " + timeLeftToEnd + "m at " + rv);
        }
        return rv;
    }

    /**
     * Opens the scheduler, applies the clear or add action and closes it, so the entry is stored
     * before MuteController.scheduleUpdate is called and the view is redrawn.
     */
    private void onTimeButtonClick(View v) {
        boolean updateLabels = false;
        MuteScheduler db = new MuteScheduler(v.getContext()).open();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (v.getId() == R.id.quick_clear) {
            muteUntil = -1;

            db.disableMode(MuteScheduler.MuteMode.NOW);
            final SharedPreferences.Editor editor = preferences.edit();
            // Removing the key lets the next read fall back to its default of true.
            editor.remove("allowExceptions");
            editor.apply();
        }
        else {
            // Only the four add buttons reach this branch; any other id would add 0 minutes.
            int addTime = 0;
            switch (v.getId()) {
                case R.id.buttonAdd5:
                    addTime = 5;
                    break;
                case R.id.buttonAdd15:
                    addTime = 15;
                    break;
                case R.id.buttonAdd60:
                    addTime = 60;
                    break;
                case R.id.buttonAdd240:
                    addTime = 240;
                    break;
            }
            // Converts minutes to milliseconds; 240 minutes is 14,400,000, well inside the int
            // range.
            addTime = addTime * 60 * 1000;

            final long now = System.currentTimeMillis();

            // No timer, or one that has already ended, counts from now; otherwise the current
            // end is extended.
            if (muteUntil < now) {
                muteUntil = now + addTime;

                // Example: at 10:00:30 with no timer, adding 60 gives 11:00:30 with exactly 60
                // minutes left, which is not over an hour, so only the seconds are dropped, giving
                // 11:00:00.
                muteUntil = roundEndTime(muteUntil, muteUntil-now, addTime);

            } else {
                muteUntil += addTime;

                // Example: an end of 10:20 at 10:00 plus 60 gives 11:20 with 80 minutes left; its
                // 5-minute remainder is under 9, so it snaps down to 11:15.
                muteUntil = roundEndTime(muteUntil, muteUntil-now, addTime);

            }

            // The entry starts one minute before now, so its start already lies in the past when
            // written, and it ends at the rounded muteUntil.
            db.addEntry(MuteScheduler.MuteMode.NOW, now-60*1000, muteUntil, 0, getResources().getString(R.string.mute_time_timer));
            updateLabels = true;
            timerJustSet = true;
            // Saves the current exception choice again, so it holds even after a clear has removed
            // the key.
            preferences.edit().putBoolean("allowExceptions", allowExceptions).apply();
        }

        db.close();

        MuteController.scheduleUpdate(v.getContext(),1);

        // updateView runs first with timerJustSet true, and only then does updateTimeLabels write
        // the new labels.
        updateView();

        if (updateLabels) {
            this.updateTimeLabels();
        }
    }

    /**
     * Redraws from muteUntil alone: it formats the end time, sets the header visibility, the clear
     * button, the progress bar and the add label, then colours and enables the checkboxes, which
     * work only while a timer is active.
     */
    public void updateView() {

        // True if the mute is active
        boolean active = (muteUntil > 0);

        Button resetButton = (Button) rootView.findViewById(R.id.quick_clear);

        long currentTime = System.currentTimeMillis();

        if (muteUntil > 0) {

            // In 12-hour mode the pattern gives text such as "03:45 PM", which is split below into
            // "03:45" and "PM"; if the split gives anything other than two parts, the whole text
            // stays in timeText.
            SimpleDateFormat fm = new SimpleDateFormat(use24Hour?"HH:mm":"hh:mm a");
            timeText = (fm.format(new Date(muteUntil)));
            ampmText = "";

            if (!use24Hour) {

                String[] parts = timeText.split(" ");
                if (parts.length == 2) {
                    ampmText = parts[1];
                    timeText = parts[0];
                }
            }

            if (timerJustSet) {
                bottomHeader1.setVisibility(View.VISIBLE);
                bottomHeader2.setVisibility(View.INVISIBLE);

            } else {

                TextView tv = (TextView) rootView.findViewById(R.id.quickTimePickerBtn);
                tv.setText(timeText);

                tv = (TextView) rootView.findViewById(R.id.quickTimeToLabelPm);
                tv.setText(ampmText);

                bottomHeader1.setVisibility(View.INVISIBLE);
                bottomHeader2.setVisibility(View.VISIBLE);
            }
            timerJustSet = false;

            resetButton.setEnabled(true);

            // Whole minutes left; for example, 90 minutes 30 seconds shows as 90. ProgressBar
            // keeps the value within 0 to 240, so an end in the past shows empty and a longer
            // timer shows full.
            long mins = (muteUntil - currentTime)/(60 * 1000);

            progressBar.setProgress((int) mins);

            ((TextView) rootView.findViewById(R.id.buttonAddTimeLabel)).setText(getString(R.string.quickbar_addlabel1));
        } else {

            bottomHeader1.setVisibility(View.INVISIBLE);
            bottomHeader2.setVisibility(View.INVISIBLE);

            resetButton.setEnabled(false);

            progressBar.setProgress(0);

            ((TextView) rootView.findViewById(R.id.buttonAddTimeLabel)).setText(getString(R.string.quickbar_addlabel0));
        }

        CheckBox cb = null;

        // A NullPointerException from any lookup here is printed, and the rest of the colouring
        // and enabling is left undone.
        try {
            int color;
            if (active) {
                color = getResources().getColor(android.R.color.secondary_text_dark);
            }
            else {
                color = getResources().getColor(R.color.colorDarkDisable);
            }

            cb = (CheckBox) rootView.findViewById(R.id.InstantNoException_checkbox);
            cb.setTextColor(color);
            cb = (CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox);
            if (!vibrateAvailable) {
                color = getResources().getColor(R.color.colorDarkDisable);
            }
            cb.setTextColor(color);

            cb = (CheckBox) rootView.findViewById(R.id.InstantNoException_checkbox);
            cb.setEnabled(active);
            cb = (CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox);
            // The vibrate checkbox stays disabled on a device without a vibrator, even while a
            // timer is active.
            cb.setEnabled(active && vibrateAvailable);


        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Release the view references
        bottomHeader1 = null;
        bottomHeader2 = null;
        progressBar = null;
        rootView = null;
    }

    @Override public void onResume() {
        super.onResume();

        // While resumed, the database entry is the source of muteUntil, overriding the preference
        // value read in onCreateView; the preferences are read again so that changes made
        // elsewhere, such as by RingerModeListener, show on return.
        MuteScheduler db = new MuteScheduler(getActivity()).open();
        MuteState se = db.findByType(MuteScheduler.MuteMode.NOW);

        muteUntil = se.getEndTime();
        db.close();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        vibrateNow = preferences.getBoolean("vibrateNow", false);
        CheckBox cb = (CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox);
        cb.setChecked(vibrateNow);

        allowExceptions = preferences.getBoolean("allowExceptions", true);
        cb = (CheckBox) rootView.findViewById(R.id.InstantNoException_checkbox);
        cb.setChecked(!allowExceptions);

        if (!receiverRegistered) {
            Log.d(logTag, "QuickTimer: registerReceiver for cancel ");
            IntentFilter filter = new IntentFilter();
            filter.addAction(getActivity().getPackageName() + refreshActionSuffix);
            getActivity().registerReceiver(refreshReceiver, filter);

            receiverRegistered = true;
        }

        use24Hour = preferences.getBoolean("is24h", use24Hour);

        updateView();
    }

    @Override public void onPause() {
        super.onPause();

        if (receiverRegistered) {
            try {
                getActivity().unregisterReceiver(refreshReceiver);
            }
            catch (IllegalArgumentException e) {
                // Thrown if the receiver isn't registered
            }

            // This is cleared even if unregistering threw, so the next onResume registers again.
            receiverRegistered = false;
        }

    }
}
