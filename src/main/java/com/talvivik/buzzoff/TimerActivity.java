/*
 * A dialog that shows, changes and commits a timed mute end time in quarter-hour steps, and closes
 * itself after seven seconds without a touch. onResume loads the mute entry that is in force into
 * muteStart, muteEnd and muteType. The more and less buttons, including hold-to-repeat, change
 * muteEnd through extendMute and shortenMute; both end with refreshDisplay and resetTimeout. OK
 * hands the result to applyMute, which writes a MuteScheduler entry or the all-day flag, and clear
 * runs cancelMute; each then finishes. Default shared preferences carry choices and volumes
 * between this dialog and MuteController, and each commit asks MuteController to update through
 * scheduleUpdate.
 */
package com.talvivik.buzzoff;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * TimerActivity is a dialog activity that lets the user quickly set or change the mute end time.
 */
public class TimerActivity extends Activity {

    private ProgressBar progressBar1;
    /**
     * Registered in onCreate and unregistered in both finish and onStop; it closes the dialog when
     * the ringer returns to normal after it was seen in another mode.
     */
    BroadcastReceiver ringerReceiver;
    private View rootView;
    /**
     * muteEnd of zero or less means no timed mute. muteStart stays 0 unless an existing entry was
     * loaded, and in that case applyMute starts the new entry at the current minute.
     */
    long muteEnd = -1, muteStart = 0;
    /**
     * 0 means applyMute adds a new NOW entry; any other value is the type of the loaded entry,
     * whose end time applyMute updates instead.
     */
    int muteType = 0;
    String statusText = "";
    private boolean vibrateNow = false;
    private boolean use24Hour = false;
    private boolean allowExceptions = false;
    /**
     * idleHeader is shown when there is no timed mute and activeHeader when there is one;
     * refreshDisplay switches between them.
     */
    View idleHeader, activeHeader;
    String timeText = "", amPmText = "";
    /**
     * Idle time before autoFinishTask closes the dialog; every touch or change restarts it through
     * resetTimeout.
     */
    private final int timeoutMs = 7000;
    private Handler timeoutHandler = new Handler();

    private SharedPreferences prefs;


    /**
     * Shows the ring stream volume on the seek bar and stores the user's choice under
     * default_timer_volume, which applyMute and cancelMute later copy into
     * saved_notif_volume_state. Example: a silent ringer, nothing saved and a maximum of 7 shows 7
     * / 2 = 3.
     */
    private void setupVolumeBar() {

        AudioManager amanager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        final int streamType = AudioManager.STREAM_RING;
        int maxVol = amanager.getStreamMaxVolume(streamType);
        final int currentVol = amanager.getStreamVolume(streamType);
        int shownVol;

        // If the ringer is silent, show the last saved volume instead.
        if(currentVol == 0) {
            int savedVol = prefs.getInt("saved_notif_volume_state", 0);

            // Fall back to the timer default volume, or a mid-range volume if none was saved.
            if(savedVol == 0) {
                savedVol = prefs.getInt("default_timer_volume", maxVol / 2);
            }
            shownVol = savedVol;
        } else {
            // Only a non-zero current volume is recorded as the timer default.
            prefs.edit().putInt("default_timer_volume", currentVol).apply();
            shownVol = currentVol;
        }

        SeekBar volBar = (SeekBar) findViewById(R.id.volBar1);
        volBar.setProgress(shownVol);
        volBar.setMax(maxVol);
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Never let the bar reach zero
                if (progress == 0)
                    seekBar.setProgress(1);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

                int progress = seekBar.getProgress();
                if (progress > 0) {
                    prefs.edit().putInt("default_timer_volume", progress).apply();
                    // currentVol was captured when the dialog opened, so this checks the ringer
                    // state at that moment, not the current one.
                    if (currentVol == 0) {
                        // The ringer is silent, so remember this as the volume to restore
                        prefs.edit().putInt("saved_notif_volume_state", progress).apply();
                    }
                }
                resetTimeout();
            }
        });
    }

    private void cleanup() {

    }

    /**
     * Commits the dialog's choice. With no end time it turns on the all-day flag, first passing an
     * active silence through openPromoOrSetup. Otherwise it writes the timed entry and stores
     * vibrate. Both paths then ask MuteController to update and copy the timer volume into
     * saved_notif_volume_state.
     */
    private void applyMute() {
        Log.d("buzzoff", "TimerActivity: GoAction");
        if (muteEnd <= 0) {

            Log.i("buzzoff", "start allday mute");
            if (MuteController.isMuted(this)) {
                openPromoOrSetup();
            }

            prefs.edit().putBoolean("dayMuteEnable", true).apply();
            Toast.makeText(TimerActivity.this, getString(R.string.statusbar_text2), Toast.LENGTH_SHORT).show();


        } else {

            prefs.edit().putBoolean("dayMuteEnable", false).apply();

            MuteScheduler muteScheduler = new MuteScheduler(this).open();
            long saveStart = muteStart;

            // Floors the current time to the whole minute, e.g. 10:07:42.5 becomes 10:07:00.
            if (muteStart == 0)
                saveStart = System.currentTimeMillis() - (System.currentTimeMillis() % 60000);

            statusText = muteScheduler.labelFor(muteType);
            if (statusText.isEmpty())
                statusText = getString(R.string.mute_time_timer);

            // A new timer entry is added as mode NOW after disableMode is called for that mode; a
            // loaded entry only has its end time changed through updateEndTime.
            if (muteType == 0) {
                muteScheduler.disableMode(MuteScheduler.MuteMode.NOW);

                muteScheduler.addEntry(MuteScheduler.MuteMode.NOW, saveStart, muteEnd, 0, getResources().getString(R.string.mute_time_timer));
            } else {
                muteScheduler.updateEndTime(muteType, muteEnd);
            }
            muteScheduler.close();

            // Writes vibrateNow only when it differs from the stored value; the ringer receiver
            // can also change it while the dialog is open.
            if (vibrateNow != prefs.getBoolean("vibrateNow", false)) {
                prefs.edit().putBoolean("vibrateNow", vibrateNow).apply();
            }

            Date d = new Date(muteEnd);
            SimpleDateFormat timeFormatter = new SimpleDateFormat(use24Hour ?
                    "HH:mm" : "hh:mm a");
            Toast.makeText(TimerActivity.this, getString(R.string.statusbar_text1) + " " + timeFormatter.format(d), Toast.LENGTH_SHORT).show();

        }

        MuteController.scheduleUpdate(getApplicationContext(), 1);

        int vol = prefs.getInt("default_timer_volume", 0);
        if (vol > 0) {
            Log.i("buzzoff", "save volume from timer " + vol);
            prefs.edit().putInt("saved_notif_volume_state", vol).apply();
        }

        // Without a timed mute refreshDisplay forced the field to true, so the stored choice stays.
        if (muteEnd > 0)
            prefs.edit().putBoolean("allowExceptions", allowExceptions).apply();

    }


    /**
     * Turns off the all-day flag and clears muteEnd. If a mute is in effect, it goes through
     * openPromoOrSetup and requests an update. Otherwise it copies the timer volume into
     * saved_notif_volume_state before restoreAndClearVolumes runs.
     */
    private void cancelMute() {
        Log.d("buzzoff", "TimerActivity: CancelAction");
        prefs.edit().putBoolean("dayMuteEnable", false).apply();

        muteEnd = -1;

        if (MuteController.isMuted(this)) {
            openPromoOrSetup();
            MuteController.scheduleUpdate(getApplicationContext(), 1);
            Toast.makeText(TimerActivity.this, "Mute event cancelled", Toast.LENGTH_SHORT).show();
        } else {
            int vol = prefs.getInt("default_timer_volume", 0);
            if(vol > 0) {
                Log.i("buzzoff", "save volume from timer " + vol);
                prefs.edit().putInt("saved_notif_volume_state", vol).apply();
            }
            MuteController.restoreAndClearVolumes(this);
        }
    }

    /**
     * Opens the Promo screen when the trial check reports expiry; cancelSilence is called only
     * when the trial has not expired.
     */
    private void openPromoOrSetup() {
        boolean expired = ExpirationManager.isTrialExpired(getApplicationContext());
        if (expired) {
            startActivity(new Intent(TimerActivity.this, Promo.class));
        }
        else {
            MuteController.cancelSilence(this, 0);
        }
    }

    /**
     * Removing the callback first keeps a single pending autoFinishTask, so the dialog closes
     * timeoutMs after the latest interaction, not the first.
     */
    public void resetTimeout() {
        timeoutHandler.removeCallbacks(autoFinishTask);
        timeoutHandler.postDelayed(autoFinishTask, timeoutMs);
    }

    /**
     * Add some quarters to the mute end time!
     *
     * @param quarters number of quarter hours to add
     */
    final void extendMute(int quarters) {

        // Remainders are taken on epoch milliseconds. Example with no mute: now 10:11:20 plus one
        // quarter gives 10:26; its remainder of 11 minutes is over nine, so it rounds up to 10:30.
        // From 10:07, 10:22 has a remainder of 7 and drops to 10:15. A first tap therefore lands 6
        // to 20 minutes away.
        long newTime;

        // Mute end time is stored in milliseconds, so we use that time as now
        long now = System.currentTimeMillis();

        // If mute mode was off, we start from the current time
        if (muteEnd <= 0) {

            // Chop any extra milliseconds off when we set this. We only really want full minutes.
            muteEnd = (now - (now % 60000)) + (15 * quarters * 60000);

            // Snap the end time to a clock quarter hour
            long remainder = muteEnd % 900000;
            if (remainder > 540000)
                muteEnd += (15 * 60000) - remainder;
            else
                muteEnd -= remainder;
        } else {

            newTime = muteEnd + (15 * quarters * 60000);
            // The remainder comes from the old end, but whole quarters were added, so it equals
            // the remainder of newTime; a loaded end that is off a quarter snaps the same way.
            // Example: 10:45 plus one quarter is 11:00.
            long remainder = muteEnd % 900000;

            // Snap the new end time to a clock quarter hour
            if (remainder > 540000) {
                newTime = newTime + ((15 * 60000) - remainder);
            } else {
                newTime -= remainder;
            }


            // Only accept end times less than 24 hours away
            if (newTime < now + (24 * 60 * 60000))
                muteEnd = newTime;

        }


        // The display and timeout are refreshed even when the 24-hour limit rejected the change.
        refreshDisplay();
        resetTimeout();

    }


    /**
     * Redraws everything from muteEnd alone: the time text, the headers, the remaining-quarters
     * bar and the exception checkbox. Without a timed mute it sets allowExceptions to true in
     * memory only, and applyMute does not save it in that case.
     */
    public void refreshDisplay() {
        boolean active = (muteEnd > 0);
        long now = System.currentTimeMillis();

        if (muteEnd > 0) {

            SimpleDateFormat timeFormatter = new SimpleDateFormat(use24Hour ?
                    "HH:mm" : "hh:mm a");
            String timeString = timeFormatter.format(new Date(muteEnd));
            timeText = timeString;
            amPmText = "";

            if (!use24Hour) {
                // With the 12-hour pattern the text is split at its space, e.g. "09:45 PM" becomes
                // "09:45" and "PM"; any other shape leaves the whole string in timeText.
                String[] pieces = timeString.split(" ");
                if (pieces.length == 2) {
                    timeText = pieces[0];
                    amPmText = pieces[1];
                }
            }
            ((TextView) findViewById(R.id.quickTimePickerBtn)).setText(timeText);
            ((TextView) findViewById(R.id.quickTimeToLabelPm)).setText(amPmText);
            idleHeader.setVisibility(View.GONE);
            activeHeader.setVisibility(View.VISIBLE);


            // Example: 40 minutes left gives 40 / 15 = 2, plus 1 = 3 quarters; the +1 keeps the
            // bar from showing empty during the last partial quarter.
            long quarterHoursRemaining = ((muteEnd - now) / (15 * 60000)) + 1;
            progressBar1.setProgress((int) quarterHoursRemaining);

            findViewById(R.id.volBar1).setEnabled(true);
            findViewById(R.id.volLabel).setEnabled(true);

            // Reloaded from preferences because the idle branch may have overwritten the field
            // earlier.
            allowExceptions = prefs.getBoolean("allowExceptions", true);
            CheckBox allowExceptionCBox = (CheckBox) findViewById(R.id.InstantNoException_checkbox);
            allowExceptionCBox.setEnabled(true);
            allowExceptionCBox.setChecked(!allowExceptions);


        } else {
            idleHeader.setVisibility(View.VISIBLE);
            activeHeader.setVisibility(View.GONE);
            progressBar1.setProgress(0);

            allowExceptions = true;
            CheckBox allowExceptionCBox = (CheckBox) findViewById(R.id.InstantNoException_checkbox);
            allowExceptionCBox.setEnabled(false);
            allowExceptionCBox.setChecked(!allowExceptions);
        }

        // The exception checkbox text is dimmed when there is no timed mute; the ringer checkbox
        // always uses the normal color.
        int color = getResources().getColor(active ?
                android.R.color.secondary_text_dark : R.color.colorDarkDisable);
        ((CheckBox) rootView.findViewById(R.id.InstantNoException_checkbox)).setTextColor(color);
        ((CheckBox) rootView.findViewById(R.id.IgnoreRingerChanges_checkbox)).
                setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
    }


    /**
     * Moves muteEnd back by whole quarters, with no snapping. Example at 10:00 with an end of
     * 10:12 and one quarter: 9:57 is three minutes past, which is under five, so the end becomes
     * 10:02. An end of 10:10 gives 9:55, five minutes past, so the mute clears to 0.
     */
    final void shortenMute(int quarters) {
        if (muteEnd > 0) {
            long now = System.currentTimeMillis();
            long newTime;

            // Just in case
            if (muteEnd < now)
                return;

            // Take the mute end time and subtract the quarters
            newTime = muteEnd - (15 * quarters * 60000);

            // Hold steps pass four quarters, so a held button that reaches the current time always
            // clears the mute.
            if (newTime <= now) {

                // Within five minutes of the final quarter, keep five minutes from the new end time; otherwise clear
                if (quarters > 1)
                    muteEnd = 0;
                else if (now - newTime < 300000)
                    muteEnd = (newTime + 300000);
                else
                    muteEnd = 0;

            } else

                muteEnd = newTime;

        }


        refreshDisplay();
        resetTimeout();
    }

    /**
     * Hold-to-repeat: a long press sets holdingUp or holdingDown and starts RepeatTask. Release
     * clears that flag and sets the matching skip flag, so the click that follows the release does
     * not add another quarter.
     */
    final Handler repeatHandler = new Handler();
    boolean holdingUp = false;
    boolean holdingDown = false;
    boolean skipUpClick = false;
    boolean skipDownClick = false;

    /**
     * Gap between repeat steps; each step moves four quarters, which is one hour.
     */
    final long repeatDelayMs = 250;

    /**
     * Each run posts a fresh instance while its flag is set, so the chain stops at the first run
     * after release. If both flags were set, only holdingUp would be served.
     */
    class RepeatTask implements Runnable {

        public void run() {

            if (holdingUp) {
                extendMute(4);
                repeatHandler.postDelayed(new RepeatTask(), repeatDelayMs);
            } else if (holdingDown) {
                shortenMute(4);
                repeatHandler.postDelayed(new RepeatTask(), repeatDelayMs);
            }
        }
    }

    /**
     * Unregisters here and in onStop. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, which is why both calls ignore exceptions.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            unregisterReceiver(ringerReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Wires up the views, receiver, auto-close timer and listeners; mute values are loaded later
     * in onResume, which also runs the first refreshDisplay.
     */
    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {


        // Use a dialog theme, Holo where the platform supports it
        if (Build.VERSION.SDK_INT > 10) {
            // setTheme has to come before super.onCreate and setContentView for the dialog style
            // to apply.
            setTheme(android.R.style.Theme_Holo_Dialog);
        } else {
            setTheme(android.R.style.Theme_Dialog);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_view);
        // The window's root view, used to catch touches anywhere in the dialog and to look up
        // child views.
        rootView = getWindow().findViewById(android.R.id.content).getRootView();
        if (Build.VERSION.SDK_INT > 10) {
            // setFinishOnTouchOutside needs API 11, so it sits behind the same version check.
            setFinishOnTouchOutside(true);
        }

        // Lets the dialog appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        this.ringerReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                AudioManager am = ((AudioManager) context.getSystemService(AUDIO_SERVICE));
                if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    // Only finish when the ringer returns to normal after a change away from it was seen
                    if (ringerChangeCount > 0) {
                        finish();
                    }
                } else {
                    // Any mode other than normal records that a change was seen and whether the
                    // new mode is vibrate; applyMute later stores that value.
                    ringerChangeCount = 1;
                    vibrateNow = (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        this.registerReceiver(ringerReceiver, filter);

        // First auto-close deadline; resetTimeout replaces it on each later interaction.
        timeoutHandler.postDelayed(autoFinishTask, timeoutMs);

        // The ignore-ringer option is hidden.
        findViewById(R.id.IgnoreRingerChanges_checkbox).setVisibility(View.GONE);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetTimeout();
                // Returning false lets the touch still reach the views below after the timeout is
                // reset.
                return false;
            }
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        vibrateNow = prefs.getBoolean("vibrateNow", false);
        allowExceptions = prefs.getBoolean("allowExceptions", true);
        CheckBox allowExceptionCBox = (CheckBox) findViewById(R.id.InstantNoException_checkbox);
        // The box shows the inverse of allowExceptions: checked means exceptions are not allowed.
        allowExceptionCBox.setChecked(!allowExceptions);
        allowExceptionCBox.setClickable(false);

        View.OnClickListener optionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before onClick runs, so isChecked already gives the
                // new state and setChecked only restates it.
                switch (v.getId()) {
                    case R.id.IgnoreRingerChanges_checkbox:
                        CheckBox ignoreCbox = (CheckBox) v.findViewById(R.id.IgnoreRingerChanges_checkbox);
                        boolean checked = ignoreCbox.isChecked();
                        Log.d("buzzoff", "IgnoreRingerChanges_checkbox: " + checked);

                        ignoreCbox.setChecked(checked);

                        if (checked) {
                            Toast.makeText(v.getContext(), "Visit options to re-enable Ringer Mode tracking", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.InstantException_layout:
                    case R.id.InstantNoException_checkbox:
                        CheckBox allowExceptionCBox = (CheckBox) v.findViewById(R.id.InstantNoException_checkbox);
                        allowExceptions = !allowExceptionCBox.isChecked();
                        allowExceptionCBox.setChecked(!allowExceptions);
                        prefs.edit().putBoolean("allowExceptions", allowExceptions).apply();
                        Toast.makeText(v.getContext(), allowExceptions ? "Whitelist enabled" :
                                "All calls/sms will be blocked", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.InstantVibrate_layout:
                        CheckBox vibrateCBox = (CheckBox) v.findViewById(R.id.InstantVibrate_checkBox);
                        // This case is reached through the layout, so the box has not toggled yet;
                        // the new state is the inverse of its current one.
                        vibrateNow = !vibrateCBox.isChecked();
                        vibrateCBox.setChecked(vibrateNow);
                        prefs.edit().putBoolean("vibrateNow", vibrateNow).apply();
                        break;
                }

                // Every option click requests an update from MuteController, whichever case ran.
                MuteController.scheduleUpdate(getApplicationContext(), 1);
                resetTimeout();
            }
        };

        findViewById(R.id.InstantNoException_checkbox).setOnClickListener(optionClickListener);
        findViewById(R.id.IgnoreRingerChanges_checkbox).setOnClickListener(optionClickListener);
        setupVolumeBar();

        Button moreBtn = (Button) rootView.findViewById(R.id.buttonMore);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set by the touch listener after a hold, so the click that arrives on release is
                // dropped.
                if (skipUpClick) {
                    skipUpClick = false;
                    return;
                }
                extendMute(1);
            }
        });

        moreBtn.setOnLongClickListener(new View.OnLongClickListener() {
                                           @Override
                                           public boolean onLongClick(View v) {
                                               // Returning false leaves the long press unconsumed,
                                               // so a click still follows on release; skipUpClick
                                               // absorbs it.
                                               holdingUp = true;
                                               repeatHandler.post(new RepeatTask());
                                               return false;
                                           }
                                       }
        );

        moreBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (holdingUp) {
                        holdingUp = false;
                        skipUpClick = true;
                    }
                }
                return false;
            }
        });

        Button lessBtn = (Button) rootView.findViewById(R.id.buttonLess);
        lessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipDownClick) {
                    skipDownClick = false;
                    return;
                }
                shortenMute(1);
            }
        });

        lessBtn.setOnLongClickListener(new View.OnLongClickListener() {
                                           @Override
                                           public boolean onLongClick(View v) {
                                               // Same hold handling as the more button, but repeats
                                               // shortenMute and sets skipDownClick.
                                               holdingDown = true;
                                               repeatHandler.post(new RepeatTask());
                                               return false;
                                           }
                                       }
        );

        lessBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (holdingDown) {
                        holdingDown = false;
                        skipDownClick = true;
                    }
                }
                return false;
            }
        });

        View clearButton = findViewById(R.id.quick_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clear cancels the mute and closes; OK below commits with applyMute and closes.
                cancelMute();
                finish();
            }
        });

        View okButton = findViewById(R.id.quick_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyMute();
                finish();
            }
        });

        progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // Progress counts the quarter hours left, so a full bar of 48 quarters stands for twelve
        // hours.
        progressBar1.setMax(48);
        idleHeader = rootView.findViewById(R.id.InstantBottomHeader1);
        activeHeader = rootView.findViewById(R.id.InstantBottomHeader2);
        idleHeader.setVisibility(View.VISIBLE);
        // Headers start in the idle state; the refreshDisplay call in onResume sets the real one.
        activeHeader.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the current field value when is24h is not set.
        use24Hour = prefs.getBoolean("is24h", use24Hour);

        MuteScheduler muteScheduler = new MuteScheduler(this).open();
        MuteState muteState = muteScheduler.findEvent(false);

        // Entries with no end (MuteScheduler.NO_END) are not restored here
        if (!MuteState.NONE.equals(muteState) && muteState.getEndTime() != MuteScheduler.NO_END && muteState.isActive()) {

            // Only an entry in force right now is loaded. Its type becomes muteType, so
            // applyMute updates that entry rather than adding a NOW one.
            muteStart = muteState.getStartTime();
            muteEnd = muteState.getEndTime();
            muteType = muteState.getType();

            Log.d("buzzoff", "Timer:onRestore(): " + muteState.describe());
            statusText = muteScheduler.labelFor(muteState.getType());
            if (statusText.isEmpty()) statusText = getString(R.string.mute_time_timer);
            setTitle(statusText);

        } else if ((MuteState.NONE.equals(muteState) || !muteState.isActive()) && prefs.getBoolean("dayMuteEnable", false)) {
            // All-day mode: no timed entry is in force but dayMuteEnable is set. muteEnd is not
            // assigned here, so refreshDisplay goes by its current value.
            statusText = "Manual mode";
            ((TextView) findViewById(R.id.quickTimeDur)).setText("Manual");
            setTitle(getString(R.string.mute_time_timer));
        } else {
            Log.d("buzzoff", "unknown mode: " + muteState.describe());
            statusText = getString(R.string.mute_time_timer);
        }
        muteScheduler.close();

        refreshDisplay();

    }


    /**
     * Runs timeoutMs after the last interaction. It requests an update and closes without
     * applyMute, so an end time not confirmed with OK is not written.
     */
    private Runnable autoFinishTask = new Runnable() {
        public void run() {
            MuteController.scheduleUpdate(getApplicationContext(), 1);
            finish();
        }
    };

    /**
     * Stays 0 until the receiver sees a ringer mode other than normal, then becomes 1.
     */
    int ringerChangeCount = 0;

    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceiver(ringerReceiver);
        } catch (Exception e) {
        }

        cleanup();

    }
}
