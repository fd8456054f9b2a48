/*
 * Dialog-styled help screen that links email addresses in its text and hides the premium
 * information block when the running package name equals a hard-coded premium package name.
 * onMarketClick opens that premium package's store listing.
 */
package com.talvivik.buzzoff;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class Help extends Activity{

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

		// set ui
		setContentView(R.layout.help);  

		Linkify.addLinks((TextView) findViewById(R.id.help_email_id), Linkify.EMAIL_ADDRESSES);

		// Defaults to true, so if the package lookup fails the premium block stays hidden.
		boolean isPremium = true;
		
		try {
		    String myPackage = getApplicationContext().getPackageName();
		    // Looks up the app's own package, so packageName equals myPackage.
		    String first_package = getPackageManager().getPackageInfo(myPackage, 0).packageName;

		    isPremium = first_package.equals("com.talvivik.buzzoff2");
		    
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e("buzzoff", "error reading version info"+e.toString());
		}
		
		
		findViewById(R.id.help_view_premium_info).setVisibility(isPremium ? View.GONE : View.VISIBLE);
		
		
		
	}

	/**
	 * Go to market with buzzoff actual package name
	 * @param view
	 */
	public void onMarketClick(View view){
		
		// The market scheme asks an installed store app to show the premium package's listing.
		Intent intent =
				new Intent(Intent.ACTION_VIEW,
	            Uri.parse("market://details?id=com.talvivik.buzzoff2"));
        startActivity(intent);
		
	}
	
}
