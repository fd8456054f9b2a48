/*
 * Records a first-run timestamp in default shared preferences and derives a 21-day trial and a
 * 14-day grace state from it, neither of which expires while MainActivity.isPremium is set.
 * shouldPromptRating combines these states with a stored notify state and an opt-out flag.
 */
package com.talvivik.buzzoff;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ExpirationManager {
    @SuppressLint("CommitPrefEdits")
    public static void saveInstallDate(final Context context) {
        Log.d("buzzoff", "saveExpiration()");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        long time = System.currentTimeMillis();
        long installDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("installDate", 0);
        // Only the first call stores a time; later calls keep it.
        if (installDate == 0) {
            editor.putLong("installDate", time);
            editor.commit();
        }
    }

    public static boolean isTrialExpired(Context context) {
        if (MainActivity.isPremium) return false;

        long time = System.currentTimeMillis();
        // A missing timestamp defaults to now, giving a difference of 0, so the trial counts as
        // not expired.
        long installDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("installDate", time);
        // 21 days is 1,814,400,000 ms; the long factor keeps the product from overflowing int.
        if (time - installDate > 21 * 24 * 60 * 60 * 1000L) {
            return true;
        }

        return false;
    }

    public static boolean isGraceExpired(Context context) {
        if (MainActivity.isPremium) return false;

        long time = System.currentTimeMillis();
        long installDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("installDate", time);
        // 14 days is 1,209,600,000 ms, so once the trial has expired the grace period has always
        // expired too.
        if (time - installDate > 14 * 24 * 60 * 60 * 1000L) {
            return true;
        }

        return false;
    }

    public static boolean isAllowed(Context context) {
        return true;
    }

    public static boolean shouldPromptRating(Context context) {
        int expirationState = PreferenceManager.getDefaultSharedPreferences(context).getInt("expire_notify_state", 0);
        // Example: at day 15 only grace has expired, so state 1 or ignore_promo blocks the prompt;
        // at day 22 both have expired, so state 1 or 2 blocks it.
        if ((isTrialExpired(context) || isGraceExpired(context)) &&
                !(isTrialExpired(context) && expirationState == 2) &&
                !(isGraceExpired(context) && expirationState == 1) &&
                !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ignore_promo", false)) {
            // Returning true also sets "rated" in preferences.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("rated", true)
                    .apply();
            return true;
        }
        return false;
    }
}
