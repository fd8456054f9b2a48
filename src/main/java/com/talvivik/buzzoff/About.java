/*
 * Shows an about dialog with version, edition, contact and device details, and for the free
 * edition the trial status. onCreate reads the package info to decide the edition. The premium
 * package name hides the upsell panel and skips the trial section. Otherwise ExpirationManager
 * decides between an expired notice, an expiring-soon notice, a debug install date, or hiding the
 * trial text. onDebugClick sets the shared MainActivity.debugMode flag after repeated taps, and
 * onMarketClick opens the store page for the premium package.
 */
package com.talvivik.buzzoff;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class About extends Activity
{
	/**
	 * Counts taps for this activity instance only, so it starts over at zero whenever the dialog
	 * is recreated.
	 */
	int debugTapCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// setTheme has to run before super.onCreate and setContentView so the layout is inflated
		// with it; the Holo themes exist only above API level 10.
		if(Build.VERSION.SDK_INT > 10)
			setTheme(android.R.style.Theme_Holo_Dialog);
		else
			setTheme(R.style.myDlgBackgroundStyle);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		String version_text = "" + getString(R.string.about_version);
		String contentText = getString(R.string.about_text);

		// Set version information and edition
		boolean isPro = false;
		try
		{
			// Flags 0 asks only for basic fields such as packageName and versionName.
			PackageInfo app = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			if(app.packageName.equals("com.talvivik.buzzoff2"))
				isPro = true;

			version_text += (" " + app.versionName);
			contentText += " - " + (isPro ? "Premium" : "Free");
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e("buzzoff", "error reading version info" + e.toString());
			version_text += "unknown";
		}

		((TextView) findViewById(R.id.about_content)).setText(contentText);
		((TextView) findViewById(R.id.version_content)).setText(version_text);

		// Setup the upsell to Pro dialog.
		findViewById(R.id.about_dlg_premium_info).setVisibility(isPro ? View.GONE : View.VISIBLE);

		// mail to
		TextView email = (TextView) findViewById(R.id.about_email);
		email.setText("email: " + getString(R.string.email_address));
		Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);

		((TextView) findViewById(R.id.about_phone)).setText("Device: " + android.os.Build.MANUFACTURER + " - "
				+ android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")");

		// Trial abilities
		if(!isPro)
		{
			TextView trialTextView = (TextView) findViewById(R.id.trial_text_id);

			// The checks run in order, so an expired trial wins over the grace warning, and the
			// debug install date is shown only when neither applies.
			if(ExpirationManager.isTrialExpired(getApplicationContext()))
			{
				trialTextView.setText(getResources().getString(R.string.trial_expired_text));
				findViewById(R.id.trial_text_id).setVisibility(View.VISIBLE);
			}
			else if(ExpirationManager.isGraceExpired(getApplicationContext()))
			{
				trialTextView.setText(getResources().getString(R.string.trial_expires_soon_text));
				findViewById(R.id.trial_text_id).setVisibility(View.VISIBLE);
			}
			else if(MainActivity.debugMode)
			{
				// show the install date in debug mode
				long firstRunStamp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getLong("installDate", System.currentTimeMillis());
				// When installDate is missing, the default is the current time, so the text shows
				// the moment the dialog was opened.
				Date d = new Date(firstRunStamp);
				// A fixed UK locale keeps the digits and pattern the same on every device; for
				// example, 5 March at 14:07 shows as 03/05-14:07.
				SimpleDateFormat df = new SimpleDateFormat("MM/dd-HH:mm", Locale.UK);
				trialTextView.setText("Installed: " + df.format(d));
			}
			else
				findViewById(R.id.trial_text_id).setVisibility(View.GONE);
		}
	}

	public void onDebugClick(View v)
	{
		debugTapCount++;
		// The check is >=, so every tap after the third sets the flag again, shows another toast
		// and overwrites debug_time with the current time.
		if(debugTapCount >= 3)
		{
			MainActivity.debugMode = true;
			Toast.makeText(v.getContext(), "Debug enabled", Toast.LENGTH_SHORT).show();
			Context c = v.getContext();
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
			e.putLong("debug_time", System.currentTimeMillis());
			e.apply();
		}
	}

	public void onMarketClick(View v)
	{
		Intent goMarket = new Intent(Intent.ACTION_VIEW);
		goMarket.setData(Uri.parse("market://details?id=com.talvivik.buzzoff2"));

		// When no app handles the market scheme, startActivity throws ActivityNotFoundException;
		// it is only logged, so the tap has no visible effect.
		try
		{
			startActivity(goMarket);
		}
		catch(ActivityNotFoundException ex)
		{
			Log.e("buzzoff", "onMarketClick " + ex.toString());
		}
	}
}
