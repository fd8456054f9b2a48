/*
 * Main tabbed screen that also runs the startup checks. onCreate looks for the other edition's
 * package and shows a conflict dialog at most once a day. It records version changes and opens
 * onboarding on big upgrades, asks the mute controller to check its state and schedule an update,
 * and picks one permission prompt by API level and device. Three fragments are cached in static
 * fields and served by the pager adapter. Tabs and ViewPager keep each other in step, and the last
 * tab is saved on pause and restored on resume. The dialog fields are dismissed in onDestroy,
 * which then starts the mute service.
 */
package com.talvivik.buzzoff;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Locale;


@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

    /**
     * Recomputed on every resume: true only within 300 seconds of the stored debug_time.
     */
    public static boolean debugMode = false;
    // Set by no code of this free edition, so the trial checks stay in force.
    public static boolean isPremium = false;
	// Static in-mem data for fragment menu
	private static Fragment quickFragment = null;
    private static Fragment dndFragment = null;
    private static Fragment rulesFragment = null;
	/**
	 * Assigned in onCreate and read by onResume and the rating prompt, so onCreate must have run
	 * before either.
	 */
	private static SharedPreferences prefs;
	/**
	 * The adapter that provides fragments for each of the sections.
	 */
	SectionsPagerAdapter pagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager viewPager;

    /**
     * Kept so onDestroy can dismiss whichever dialogs are still open.
     */
    AlertDialog conflictDialog;
    AlertDialog ratingDialog;
    AlertDialog zenDialog;
    AlertDialog accessDialog;
	private int tabPosition = 0;
    boolean conflictShown = false;

    /**
     * Static, so once the other edition's package has been found it stays true for later activity
     * instances in the same process.
     */
    static boolean conflictChecked = false;
    /**
     * Holds the value MuteController reported during the most recent onCreate.
     */
    public static int interruptionState = 0;

	/**
	 * Helper code to reduce prompt noise
	 */
	private void maybeShowRatingPrompt(final Context context, boolean firstLaunch) {
        // Runs only below API 21 and until rated is stored. The first call seeds rating_warning in
        // the past, so the seven-day wait ends early. After that wait, each launch bumps
        // rating_opencnt until it reaches 10, and only then does the dialog appear. Once the count
        // is 10 it is never reset, so later prompts wait only for the next seven days.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("rated", false) || Build.VERSION.SDK_INT >= 21) {
            return;
        }
        long now = System.currentTimeMillis();
        long promoteWarningTime;
        long openCount;
        promoteWarningTime = MainActivity.prefs.getLong("rating_warning", 0);
        if (promoteWarningTime == 0) {
            // Example: with firstLaunch false the seed is now minus four days, so the prompt
            // becomes eligible three days later; with true, four days later.
            promoteWarningTime = now - (3*86400*1000); // 3 days earlier
            if (!firstLaunch)
                promoteWarningTime -= 86400*1000; // another day earlier
            prefs.edit().putLong("rating_warning", promoteWarningTime).apply();
        }

        // Check if it's time to show the prompt (7 days)
        if (now - promoteWarningTime < (86400 * 1000 * 7)) {
            return;
        }
        // and that the app has been opened enough times since
        openCount = MainActivity.prefs.getLong("rating_opencnt", 0);
        // Counting starts only after the seven-day window has passed; each launch below 10 adds
        // one and returns without a dialog.
        if (openCount < 10) {
            prefs.edit().putLong("rating_opencnt", (openCount+1)).apply();
            return;
        }
        Log.d("buzzoff", "promote() NOW");
        // The warning time is reset to now before the dialog shows, so any answer or a dismissal
        // waits another seven days.
        prefs.edit().putLong("rating_warning", now).apply();
        // The trial state is read once here; the No handler uses this snapshot, not a fresh check.
        boolean trialAllowed = ExpirationManager.isAllowed(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources()
                .getString(R.string.promote_title));
        builder.setMessage(getResources()
                .getString(R.string.promote_text))
                .setCancelable(true)
                .setNegativeButton(getResources()
                                .getString(R.string.btn_Yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // open the store page
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                // The store is opened only when some app resolves the market URI,
                                // but rated is stored and the activity finishes either way.
                                if (intent.resolveActivity(getPackageManager()) != null)
                                    startActivity(intent);
                                // don't ask again
                                prefs.edit().putBoolean("rated", true).apply();
                                finish();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.btn_No),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                if (trialAllowed == false) {
                                    // promote is only showing because of trial, so don't anoy any more
                                    prefs.edit().putBoolean("rated", true).apply();
                                }
                                dialog.cancel();
                            }});
        ratingDialog = builder.create();
        ratingDialog.show();
	}

    private void maybeShowNotificationAccessPrompt(final Context context) {
        // Below API 21 nothing is checked and no dialog is shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (Build.VERSION.SDK_INT < 21 ) {
            return;
        }
        // Check if Notification access permission needed and is not enabled
        String notificationListenerString = Settings.Secure.getString(context.getContentResolver(),"enabled_notification_listeners");
        String packageName = context.getPackageName();
        // The secure setting lists enabled listener components; a null value or one lacking
        // "package/package.NotificationListener" counts as not granted.
        String test = packageName + "/" + packageName + ".NotificationListener";
        if (notificationListenerString == null ||
                !notificationListenerString.contains(test)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getResources().getString(R.string.notification_access_title));
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(getResources()
                    .getString(R.string.notification_access_text))
                    .setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    try {
                                        Intent intent = new Intent(
                                                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                        // Opening settings may throw on devices without that
                                        // screen; the failure is only logged and the dialog still
                                        // closes.
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Log.e("buzzoff",
                                                "Error opening settings.ACTION_NOTIFICATION_LISTENER_SETTINGS UI:"
                                                        + e.toString());
                                    }
                                    dialog.dismiss();
                                }
                            });
            // A prompt left open from an earlier resume is dismissed before the new one shows.
            if (accessDialog != null) accessDialog.dismiss();
            accessDialog = builder.create();
            accessDialog.show();
            Log.i("buzzoff", "Prmpt for access to NotificationListener");
            return;
        }
    }

    private void shareApp() {
        // Shares the store link as plain text through a chooser, with share_text as the subject; a
        // toast appears when no app handles ACTION_SEND.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
        String url = "https://play.google.com/store/apps/details?id=com.talvivik.buzzoff";
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_title_full)));
        } else {
            Toast.makeText(this, "Error, app not found", Toast.LENGTH_LONG).show();
        }
    }

    // Request priority policy access
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPolicyAccess() {
        // Opens the policy access settings only while access is not granted; onCreate calls this
        // on API 23+, so the screen opens on each create until access is given.
        NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (!mNM.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e("buzzoff", "Error opening Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS UI:"
                        + e.toString());
            }
        }
    }

    void maybeShowZenConfigPrompt(final Context context ) {
        String key;
        // API 21 uses zen_config_ack and API 22 zen_config_ack2, so an acknowledgement given on
        // one release does not silence the prompt after moving to the other.
        if (Build.VERSION.SDK_INT < 21 || Build.VERSION.SDK_INT > 22) { // only API 21 and 22 show this prompt
            return;
        }
        // separate prompt flag per version
        if (Build.VERSION.SDK_INT < 22)
            key = "zen_config_ack";
        else
            key = "zen_config_ack2";

        final String prefKey = key;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean configAck = prefs.getBoolean(key, false);
        if (!configAck) { // check if user prompted for zen mode settings
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Enable Priority Interruptions");
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            LayoutInflater inflater = getLayoutInflater();
            // The checkbox decides whether the answer sticks: either button stores the ack key
            // only when it is ticked, otherwise the prompt returns on the next create.
            final View dialogView = inflater.inflate(R.layout.zen_config_view, null);
            final CheckBox chk = (CheckBox) dialogView.findViewById(R.id.zenAckCheckBox);
            ImageView iv = (ImageView) dialogView.findViewById(R.id.zenImageView);
            // zen_config for API 21 and zen_config2 for API 22, matching the key chosen above.
            int resId = R.drawable.zen_config;
            if (Build.VERSION.SDK_INT >= 22)
                resId = R.drawable.zen_config2;
            iv.setImageResource(resId);
            builder.setView(dialogView);
            builder.setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    try {
                                        Intent intent = new Intent(
                                                "android.settings.ZEN_MODE_SETTINGS");
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Log.e("buzzoff",
                                                "Error opening settings.ZEN_MODE_SETTINGS UI:"
                                                        + e.toString());
                                    }
                                    // don't ask again
                                    if (chk.isChecked())
                                        prefs.edit().putBoolean(prefKey, true).apply();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            if (chk.isChecked())
                                                prefs.edit().putBoolean(prefKey, true).apply();
                                            dialog.cancel();
                                        }});
            zenDialog = builder.create();
            zenDialog.show();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Assigned before anything else because the static prefs field is read later by onResume
		// and maybeShowRatingPrompt.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared by the conflict dialog's OK handler and the version block below.
		final SharedPreferences.Editor ed = prefs.edit();
        // Check if dual version installed
        boolean upgrade = false;

        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = null;
            String pkg = "com.talvivik.buzzoff2";
            // Throws NameNotFoundException when the other edition is absent, which skips the whole
            // conflict block and leaves conflictChecked unchanged.
            info = pm.getPackageInfo(pkg, 0);
            Log.e("buzzoff", "possible conflict with package: " + pkg + ", version: " + info.versionCode);
            long now = System.currentTimeMillis();
            // The default is two days ago, so the first detection always passes the one-day test;
            // pressing OK stores now and hides the dialog for the next 24 hours.
            long conflict = prefs.getLong("conflict", now - 2*86400*1000);
            if (now - conflict >= 86400*1000) {
                conflictShown = true;
                conflictDialog = new AlertDialog.Builder(this).create();
                conflictDialog.setTitle(R.string.pkg_conflict_title);
                conflictDialog.setMessage(getResources().getString(R.string.pkg_conflict_desc_lite));
                conflictDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ed.putLong("conflict", System.currentTimeMillis()).apply();
                        dialog.dismiss();
                    }
                });
                // The dialog is shown only while the activity is not finishing, since it needs a
                // live window.
                if (!isFinishing()) {
                    conflictDialog.show();
                }
            }
            conflictChecked = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Check for a version change since the last launch
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = null;
            String pkg = getPackageName();
            info = pm.getPackageInfo(pkg, 0);
            Log.d("buzzoff", "package: " + pkg + ", version: " + info.versionCode);

            // 0 means no version was recorded before, i.e. a fresh install.
            int lastVersion = prefs.getInt("version", 0);
            if (lastVersion != info.versionCode) {
                ed.putInt("version", info.versionCode);
                // show_groups_hint becomes true only when no earlier version was stored, and false
                // on any version change after that.
                ed.putBoolean("show_groups_hint", lastVersion <= 0).apply();
                // force newly set hint to prefs
                ed.apply();
                // The install date and the controller's upgrade hook run on every version change,
                // downgrades included.
                ExpirationManager.saveInstallDate(this);
                MuteController.onUpgrade(this);
            }
            // force a tutorial when seeing big upgrades to help with info
            if (info.versionCode > lastVersion)
                if (info.versionCode - lastVersion > 20)
                    upgrade = true;
            Log.d("buzzoff", "version: " + info.versionCode + "(" + lastVersion +")");
        } catch (PackageManager.NameNotFoundException e) {
            // could not get package info
        }
		// At this point, re-verify state of existing service (if running) to see if state snapped
		MuteController.sanityCheck(this);
        MuteController.scheduleUpdate(getApplicationContext(), 2);
        // now show start onboarding
        if (upgrade) {
            // Help and Promo are started back to back, so Promo sits on top of Help.
            Intent help = new Intent(this, Help.class);
            startActivity(help);
            Intent promo = new Intent(this, Promo.class);
            startActivity(promo);
        }
        Log.d("buzzoff", "detected MFG=" + Build.MANUFACTURER + ", brand=" + Build.BRAND + ", prod=" + Build.PRODUCT + ", dev="
                + Build.DEVICE + ", model=" + Build.MODEL + ", SDK=" + Build.VERSION.SDK_INT);
        // These branches exclude each other. On API 23+ devices whose manufacturer matches this
        // prefix and whose model is not the excluded one, the notification listener prompt
        // replaces the policy request. Other API 23+ devices get requestPolicyAccess. API 21–22
        // get the zen prompt unless priority_intr is false.
        if ((Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("lge"))&&(!Build.MODEL.toLowerCase(Locale.US).startsWith("nexus"))&&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            maybeShowNotificationAccessPrompt(this);
        } else
        // see if we need to ask for update priorities access at all ?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPolicyAccess();
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)&&(prefs.getBoolean("priority_intr", true)))
            maybeShowZenConfigPrompt(this);

		// Set up the action bar (old way)
		final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Tab navigation mode is needed for the three tabs added below.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the app.
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		// When swiping between different sections, select the corresponding tab.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					public void onPageSelected(int position) {
                            actionBar.setSelectedNavigationItem(position);
					}
                });

		// For each of the sections in the app, add a tab to the action bar.
        actionBar.addTab(
            actionBar.newTab().setText(R.string.title_section1)
                    .setTabListener(this));
        actionBar.addTab(
            actionBar.newTab().setText(R.string.title_section2)
                    .setTabListener(this));
        actionBar.addTab(
            actionBar.newTab().setText(R.string.title_section3)
                    .setTabListener(this));
        // A snapshot of the controller's state, taken once per create.
        interruptionState = MuteController.getInterruptionState();
        // upgrade is passed as firstLaunch, so a big upgrade seeds the rating timer three days
        // back and any other launch four days back.
        maybeShowRatingPrompt(this, upgrade);
	}

	/**
	 * Adapter that returns a fragment for each of the three sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each position creates its fragment once in the matching static field and returns
			// that same instance afterward; getCount limits the positions to 0–2.
			Fragment retFrag = null;
			if (position == 0)	{
                if (dndFragment == null)
                    dndFragment = new DndFrag();
                retFrag = dndFragment;
            } else if (position == 1) {
				if (quickFragment == null)
					quickFragment = new QuickFrag();
				retFrag = quickFragment;
            } else if (position == 2) {
                if (rulesFragment == null)
                    rulesFragment = new RulesFrag();
                retFrag = rulesFragment;
            }
			return retFrag;
		}

		@Override
		public int getCount() {
			// one per section
			return 3;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
	public void onDestroy() {
		super.onDestroy();

        // Each open dialog is dismissed and its reference dropped, so none is left attached to the
        // destroyed window.
        if (conflictDialog != null) {
            conflictDialog.dismiss();
            conflictDialog = null;
        }
        if (ratingDialog != null) {
            ratingDialog.dismiss();
            ratingDialog = null;
        }
        if (zenDialog != null) {
            zenDialog.dismiss();
            zenDialog = null;
        }
        if (accessDialog != null) {
            accessDialog.dismiss();
            accessDialog = null;
        }

		// Runs after the dialogs are cleared, so the mute service is started whenever this screen
		// is destroyed.
		MuteController.startMuteService(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// About and Help open their activities and Share builds the chooser; handled items
			// return true, anything else goes to the superclass.
			case R.id.about:
                Intent about = new Intent(this, About.class);
                startActivity(about);
    			break;
            case R.id.help:
                Intent tuts = new Intent(this, Help.class);
                startActivity(tuts);
            break;
            case R.id.share:
                shareApp();
            break;
            default:
				return super.onOptionsItemSelected(item);
		}
		return true;
    }

	@Override
	public void onPause() {
		super.onPause();
        // Save last tab position to prefs
        if ((tabPosition >= 0)&&(tabPosition <= 2)) {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putInt("tab_pos", tabPosition).apply();
        }
	}


    @Override
	public void onResume() {
		super.onResume();
        // Defaults to tab 1, the QuickFrag page, when nothing was saved.
        tabPosition = prefs.getInt("tab_pos", 1);
        if ((tabPosition >= 0) && (tabPosition <= 2)) {
            try {
                final ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // Selecting the tab fires onTabSelected, which moves the pager and sets
                    // tabPosition again; any exception here is swallowed so resume carries on.
                    actionBar.setSelectedNavigationItem(tabPosition);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        debugMode = false;
        // 300*1000 ms is five minutes, so debug mode lasts five minutes after debug_time was
        // stored.
        if ((System.currentTimeMillis() - prefs.getLong("debug_time", 0) < 300*1000))
            debugMode = true;

        // On API 21–22 the notification access check repeats on every resume, so the prompt stops
        // once access has been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            maybeShowNotificationAccessPrompt(this);
    }

    // From implements ActionBar.TabListener

    @Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        try {
            int position = tab.getPosition();
            // Positions outside 0–2 or a missing pager are ignored; tabPosition is the value
            // onPause saves.
            if ((position >= 0) && (position <= 2) && (viewPager != null)) {
                // Select tab and remember position
                viewPager.setCurrentItem(position);
                tabPosition = position;
            }
        } catch (Exception e) {
            Log.w("buzzoff", "onTabSelected error: " + Log.getStackTraceString(e));
        }
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
}
