/*
 * When started with the VIBRATE action on API 23 or later, turns on the system
 * vibrate-when-ringing setting for 20 seconds and then restores the earlier value. For other
 * actions or older versions, it still waits 20 seconds but changes nothing. As an IntentService it
 * handles requests one at a time on a worker thread, so each request holds the queue for the full
 * wait.
 */
package com.talvivik.buzzoff;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class RingtoneService extends IntentService {

    public RingtoneService()
    {
        super("RingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d("buzzoff", "RingerService() started");
        // -1 means no earlier value was read, which skips the restore step.
        int ret_ringvibe = -1;

        if (Build.VERSION.SDK_INT >= 23) {

            if (intent != null && "com.talvivik.buzzoff.action.VIBRATE".equals(intent.getAction()))
            {
                Log.i("buzzoff", "RingerService() enable ring_vibrate");

                try{
                    // A missing setting reads as 1. If the write then throws, for example without
                    // permission to change system settings, the exception is logged, the saved
                    // value is still written back later, and the wait runs as usual.
                    ret_ringvibe = Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
                    Settings.System.putInt(getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
                }
                catch (RuntimeException ce)
                {
                    Log.e("buzzoff", "RingerService() getSystemSettings exception");

                }
            }
        }

        try{
            Thread.sleep(20000);
        } catch(InterruptedException e) {
            // Restore interrupted state
            Thread.currentThread().interrupt();
        }

        //---Restore---
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ret_ringvibe >= 0)
            {
                try{
                    Settings.System.putInt(getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, ret_ringvibe);
                }
                catch (RuntimeException ce)
                {
                    Log.e("buzzoff", "RingerService() putSystemSettings exception");
                }
            }
        }
        // IntentService stops the service itself once no request is queued.
        Log.d("buzzoff", "RingerService() bye");
    }
}
