/*
 * Shows a dialog-styled screen whose text reflects the trial state reported by ExpirationManager:
 * expired, expiring soon, or the premium message. When launched with an "id" extra containing
 * "note", it saves that state to "expire_notify_state" and shows a checkbox bound to the
 * "ignore_promo" preference; otherwise the checkbox is hidden. The close button finishes the
 * activity, and onMarketClick opens a store listing through a market: URI.
 */
package com.talvivik.buzzoff;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/** 
 * Dialog to display app hyperlink and promo messages.
 */
public class Promo extends Activity
{
    final String logTag = "buzzoff";

    @SuppressLint("InlinedApi") @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The dialog theme is set before super.onCreate so it applies to this window; older API
        // levels keep the default theme.
        if (Build.VERSION.SDK_INT > 10) {
            setTheme(android.R.style.Theme_Holo_Dialog);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo);
        setTitle("Warning");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean checkOption = prefs.getBoolean("ignore_promo", false);
        final TextView promoLine = (TextView) findViewById(R.id.promo_text_id);
        // 0 is the normal premium text, 1 means expiring soon, 2 means expired.
        final int state;

        // Expiry is checked before the grace period, so an expired trial always shows the expired
        // text.
        if (ExpirationManager.isTrialExpired(this)) {
            promoLine.setText(getResources().getString(R.string.trial_expired_text));
            state = 2;
        }
        else if (ExpirationManager.isGraceExpired(this)) {
            promoLine.setText(getResources().getString(R.string.trial_expires_soon_text));
            state = 1;
        }
        else {
            promoLine.setText(getResources().getString(R.string.premium_text0));
            state = 0;
        }
        
        // mark as rated once the trial is expiring or expired
        if (state > 0)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("rated", true).apply();

        final CheckBox check = (CheckBox) findViewById(R.id.promo_ignore_checkbox);
        Bundle extras = getIntent().getExtras();
        if (extras!=null && extras.getString("id").contains("note") ) {
            Log.d(logTag, "Promo() state=" + state);
            // Stores the state that this reminder showed.
            prefs.edit().putInt("expire_notify_state", state).apply();
            check.setVisibility(View.VISIBLE);  // only show for reminders
        }
        else {
            check.setVisibility(View.GONE);     // in about box, this option not applicable
        }
        // The box shows the stored choice even when hidden.
        check.setChecked(checkOption);

        check.setOnClickListener(new View.OnClickListener() {    
            @Override
            public void onClick(View v) {
                final boolean checkOption = ((CheckBox) v).isChecked();
                Log.d(logTag, "Promo() checked=" + checkOption);
                ((CheckBox) v).setChecked(checkOption);
                // Each click saves the new value at once, so no separate save is needed when
                // closing.
                prefs.edit().putBoolean("ignore_promo", checkOption).apply();
            }
        });

        Button toMarketButton = (Button) findViewById(R.id.close_button);
        toMarketButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    

    public void onMarketClick(View target) 
    {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the store listing for the package named in the URI.
        myIntent.setData(Uri.parse("market://details?id=com.talvivik.buzzoff2"));
        startActivity(myIntent);
    }

}
