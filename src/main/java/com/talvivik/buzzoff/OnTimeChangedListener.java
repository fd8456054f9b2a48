package com.talvivik.buzzoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnTimeChangedListener extends BroadcastReceiver {
    private static long lastChangeTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // called when time changed
        Log.d("buzzoff", "Local time changed");
        long t = System.currentTimeMillis();
        // At most one update per 15 minutes. The first change after process start always passes
        // because lastChangeTime starts at 0. A clock set back counts by the size of its step.
        if (Math.abs(t-lastChangeTime) > 60*1000*15){  // more than 15 minutes since the previous change
            lastChangeTime = t;
            MuteController.scheduleUpdate(context, 20);
        }
    }
}
