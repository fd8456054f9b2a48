/*
 * Decides, while MuteController reports the phone as muted, whether an incoming call may ring or
 * an incoming SMS may chime, and can send an automatic SMS reply to blocked senders. Phone-state
 * broadcasts are tracked as ringing → offhook or idle transitions in static fields, so the
 * decision made at ringing is reused when the call ends. Each decision comes from shouldAllowCall,
 * which combines preference flags, a repeat-call count from the MuteScheduler call log, and
 * ContactGroups membership. When a ringing call ends unanswered, its number is written to that
 * log, which feeds later repeat counts and the auto-reply spam check. On API levels below 14 it
 * also refreshes calendar muting after a quiet gap between broadcasts.
 */
package com.talvivik.buzzoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class PhoneStateListener extends BroadcastReceiver
{   
    /**
     * Updated on every qualifying broadcast, not only on a refresh, so a refresh needs two minutes
     * with no such broadcast rather than two minutes since the last refresh.
     */
    private static long lastRefreshTime = 0;
    /**
     * Static so the state survives between broadcasts, because a manifest receiver may be a new
     * object for each broadcast.
     */
    private static int callState = TelephonyManager.CALL_STATE_IDLE;  // prior state in phone state transition
    private static String lastNumber;   // of last incoming call rung on
    /**
     * Read when the ringing call goes idle, to choose whether to auto-reply and how long to keep
     * the ringer muted.
     */
    private static boolean lastAllowed; // result of last allow decision
    private int repeatWindowMs = 5*60*1000;  
    /**
     * Fixed 5-minute window (300000 ms) for the auto-reply spam check, independent of the user's
     * repeat-call window.
     */
    private final int defaultRepeatWindowMs = 5*60*1000;  

    /* Returns # of calls from number received since windowStart */
    private int countRecentCalls(Context context, String number, long windowStart)
    {
        // Must match the normalization in storeLastCalled, or stored and queried numbers would not
        // compare equal in the database.
        number = normalizeNumber(number);   /* Match number of digits determined by Android. */

        // Same leading-"0" rewrite as storeLastCalled, so a number is stored and looked up under
        // the same key.
        if (number.startsWith("0"))
           number = "1" + number;           /* Start with country code. */

        // A fresh database connection is opened for each count and closed before returning.
        MuteScheduler db = ( new MuteScheduler(context) ).open();
        int numCalls = db.countCallsSince(number, windowStart);
        db.close();
        // Callers treat 0 as "no recent call from this number".
        if (numCalls <= 0)
            numCalls = 0;   /* precaution against negative count */
        return numCalls;
    }


    /** 
     * Return number with all non-digits removed, reduced to the caller-id match length.
     */
    private String normalizeNumber(String number)
    {
        // Keeps digits only, so "+1 (555) 123-4567" becomes "15551234567"; a null number yields an
        // empty string.
        String processed = "";

        if (number != null)
            for (char c : number.toCharArray())
                if (Character.isDigit(c))
                    processed += c;

        // The digit string is cut down with the same Android helper in every path, so callers
        // compare like with like.
        return PhoneNumberUtils.toCallerIDMinMatch(processed);
    }
    
    
    /** 
     * Records the number with the current time in the database.
     */
    private void storeLastCalled(Context context, String number)
    {
        if (number!=null) {
            number = normalizeNumber(number);   /* Match number of digits determined by Android. */
        
            // Numbers shorter than 5 digits after normalization are never recorded.
            if (number!=null && number.length() >= 5) {
                if (number.startsWith("0"))
                    number = "1" + number;      /* Add country code. */
                MuteScheduler db = ( new MuteScheduler(context) ).open();
                // The timestamp is in milliseconds, compared against windowStart in
                // countRecentCalls.
                db.addCall(number, System.currentTimeMillis());
                db.close();
            }
        }
    }
    

    /* Given a ringing phone number, should we reject the ringing phone or not? 
     * isCall - true if call, false if sms message
     * Return true if we should allow it.
     */
    private boolean shouldAllowCall(Context context, String number, boolean isCall)
    {
        boolean isOk = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Separate setting for calls and SMS: "-1" allows everyone, "-3" blocks all, "0" or empty
        // means no group rule, and any other value is handed to ContactGroups.
        String flags = prefs.getString(isCall ? "groupsIdAllow" : "groupsIdAllow_sms", "0");
        
        if (flags.equals("-1")) {
            Log.d("buzzoff", "Everyone's allowed");
            isOk = true;                        // allow everyone
        }
        else if (flags.equals("-3")) {
            Log.d("buzzoff", "Block everything!");
        }
        else if (number == null || number.length() < 5) {
            // Didn't get a valid number.  Can't do anything.
        }
        else {
            // if repeated call from same number, allow it
            if (isCall && prefs.getBoolean("repeatEnable", false)) {                 
                // Minutes to milliseconds; the default of 5 gives 300000 ms.
                int window = prefs.getInt("repeatCallAllowMin", 5)*60*1000;
                repeatWindowMs = window;
                // The current call is not yet in the log, since storeLastCalled runs only when a
                // call ends, so this counts earlier calls only.
                int numRecentCalls = countRecentCalls(context, number, 
                    System.currentTimeMillis() - window);
                // require multiple calls (not just one)
                if (numRecentCalls > 0) {
                    // Adds the current call: one earlier call in the window gives 2, which meets
                    // the default threshold of 2; with no earlier call the rule cannot allow.
                    numRecentCalls++;
                    isOk = numRecentCalls >= prefs.getInt("repeatCallAllowNum", 2);
                    if (isOk)
                        Log.d("buzzoff", "Recently called number");
                }
            } 
            
            // allow calls by group membership
            if (!isOk && !flags.isEmpty() && !flags.equals("0"))  {
                // The group check runs only when the repeat rule has not already allowed the
                // number.
                isOk = (new ContactGroups(context)).isContactAllowed(number, flags);
            }
        }
        
        return isOk;
    }
    
    /** 
     * Attempt to send SMS response.
     * Return true if it looks like we sent a message.
     */
    private boolean sendAutoReplySms(Context context, String number)
    {
        boolean sent = false;
        if (number != null) {
            // Uses the fixed default window, not the user's repeatCallAllowMin setting.
            int window = defaultRepeatWindowMs;
            int numRecentCalls = countRecentCalls(context, number, System.currentTimeMillis()-window);
            // onReceive calls this before storing the call, so a first rejected call gets a reply
            // and a second call within 5 minutes gets none.
            if (numRecentCalls <= 0) {  
                // only reply if no recent call from this number is recorded: avoid spam
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // check if known number
                if (!prefs.getBoolean("smsKnownOnly", false) ||
                    (new ContactGroups(context)).isContactAllowed(number, "-2")) {
                    // check area codes
                    String pfx = prefs.getString("smsAreaPrefix", "");
                    boolean match = false;
                    if (!pfx.isEmpty()) {
                        // Prefixes are space-separated and compared against the number as
                        // received, not normalized. An empty list allows every number; an empty
                        // piece between two spaces matches none.
                        String[] areaCodes = pfx.split(" ");
                        for (String s : areaCodes) {
                            if (!s.isEmpty() && number.startsWith(s)) {
                                match = true;
                                break;          
                            }
                        }
                        Log.d("buzzoff", "sendSMS(" + number + ") prefix " + (match ? "" : "not ") + "found");
                    }
                    if (pfx.isEmpty() || match) {
                        // Profile 2 selects the night setting and text; any other profile value
                        // uses the day ones.
                        int profile = prefs.getInt("activeProfile", 0);
                        boolean autoSms = profile==2 
                            ? prefs.getBoolean("autoSmsNightReply", false) 
                            : prefs.getBoolean("autoSmsReply", false);
                        if (autoSms) {
                            // When the text preference is unset, the default comes from the string
                            // resources.
                            String msg = profile==2 ?
                                prefs.getString("autoSmsNightText", context.getResources().getString(R.string.autoSmsNight_text)) :
                                prefs.getString("autoSmsText", context.getResources().getString(R.string.autoSmsDay_text));
                            // The message must be longer than one character and the number at
                            // least 5 characters and a well-formed SMS address.
                            if (msg != null && msg.length() > 1 && 
                                number != null && number.length() >= 5 &&
                                PhoneNumberUtils.isWellFormedSmsAddress(number)) {
                                Log.d("buzzoff", "sendSMS(" + number + ")");
                                if (MainActivity.debugMode) {
                                    Toast.makeText(context, "Send SMS", Toast.LENGTH_SHORT).show();
                                }
                                SmsManager smsManager = SmsManager.getDefault();
                                // break up long messages
                                ArrayList<String> parts = smsManager.divideMessage(msg);
                                // No sent or delivery intents are passed, so "sent" only means the
                                // parts were handed to SmsManager.
                                smsManager.sendMultipartTextMessage(number, null, parts, null, null);
                                sent = true;
                            }
                            else {
                                // Reached when the text or number fails the checks above; nothing
                                // is sent and false is returned.
                                Log.d("buzzoff", "sendSMS(" + number + ") error");
                                if (MainActivity.debugMode) {
                                    Toast.makeText(context, "Error sending SMS to " + number, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        }
        return sent;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Reset calendar mute settings when phone gets certain broadcasts.
        if (Build.VERSION.SDK_INT < 14) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("calendarEnable", false) && prefs.getBoolean("dndEnable", true)) {
                long now = System.currentTimeMillis();
                long elapsed = now-lastRefreshTime;
                // Example: broadcasts at 0 s and 90 s give elapsed 90000 < 120000, so no refresh,
                // and the clock restarts from 90 s.
                if (elapsed >= 2*60*1000) {
                    Log.d("buzzoff", "refresh, elapsed " + elapsed + " ms");
                    (new MyCalendar()).refreshCalendar(context);
                    MuteController.applyMuteLogic(context, 20);
                }
                lastRefreshTime = now;
            }
        }

        // Call and SMS handling happens only while muted; otherwise the broadcast does nothing
        // beyond the calendar refresh.
        if (!MuteController.isMuted(context))  {
            ;
        }
        else {
            final String action = intent.getAction();
            
            if (action.equals("android.intent.action.PHONE_STATE")) {                                
                final Bundle bundle = intent.getExtras();
                if (bundle != null) { 
                    String number = bundle.getString("incoming_number");
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    // An empty incoming number is handled as unknown, the same as null.
                    if (number!=null && number.isEmpty())
                        number = null;
                    Log.d("buzzoff", "received PHONE_STATE " + state + ", incoming number " + number);
    
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        // Repeated RINGING broadcasts for one call are ignored, so the decision,
                        // ringer change and log entry happen once per call.
                        if (callState != TelephonyManager.CALL_STATE_RINGING) {
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            if (Build.VERSION.SDK_INT >= 25 && prefs.getBoolean("priority_intr", true)) {
                                // On API 25+ the do-not-disturb filter is set to priority before
                                // the decision, if the preference allows.
                                DoNotDisturbPolicy.setFilter(context, NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
                            }

                            // Condition the number retrieved from intent, maybe using fake # instead
                            if (number==null && 
                                prefs.getBoolean("allow_repeated_unknown", false) &&
                                prefs.getBoolean("repeatEnable", false)) {
                                // Placeholder so unknown callers share one log entry and can trip
                                // the repeat-call rule; later steps exclude this string from
                                // auto-replies.
                                number = "11111111111";
                            }
                            // Kept because the broadcast that ends the call may carry no number.
                            lastNumber = number;
                            
                            // Decide whether to allow this call
                            boolean allow = shouldAllowCall(context, number, true);
                            lastAllowed = allow; 
                            Log.d("buzzoff", allow ? "ring!" : "don't ring");
                            
                            // Decide which ringtone to play
                            if (allow) {
                                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                                // Read before restoreRinger, so the choice between ringing and
                                // vibrating reflects the mode in effect as the call arrived.
                                boolean wasVibrate = am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
                                MuteController.restoreRinger(context);
                                // On API 23+ RingtoneService plays the ring or vibration; any
                                // later non-ringing state stops it.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (!wasVibrate)
                                        context.startService((new Intent(context, RingtoneService.class)));
                                    else
                                        context.startService((new Intent(context, RingtoneService.class))
                                            .setAction("com.talvivik.buzzoff.action.VIBRATE"));
                                }
                                MuteController.scheduleUpdate(context, 30);
                            } 
                            else {
                                MuteController.muteRinger(context);
                            }
                            // Set only after the decision, which is what the check above relies on
                            // to skip duplicate RINGING broadcasts.
                            callState = TelephonyManager.CALL_STATE_RINGING;                
                            
                            if (MainActivity.debugMode) {
                                Toast.makeText(context, 
                                    (allow ? "allow  <" : "BLOCK  <") + number + ">",
                                    Toast.LENGTH_SHORT).show();
                            }
                        }
                    } 
                    else {
                        // Runs for both offhook and idle, so an allowed ring or vibration stops
                        // once the call is answered or ends.
                        context.stopService(new Intent(context, RingtoneService.class));
                        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            //Transition of ringing -> offhook are pickups of incoming calls.  Nothing done on them
                            if (callState == TelephonyManager.CALL_STATE_RINGING) {
                                // Because callState is no longer RINGING, the following idle
                                // broadcast is not handled as a missed call: answered calls get no
                                // auto-reply and are not logged.
                                callState = TelephonyManager.CALL_STATE_OFFHOOK;
                            }
                        }
                        else {      // hung up or missed a call
                            // Only a ringing → idle transition, a rejected or missed call, is
                            // logged and may get an auto-reply.
                            if (callState == TelephonyManager.CALL_STATE_RINGING) {
                                if (number==null)
                                    number = lastNumber;
                                
                                // For rejected calls, try to send auto reply (if enabled, and conditions met)
                                if (!lastAllowed && number!=null && !number.isEmpty() && !number.equals("11111111111")) {
                                    // Sent before storeLastCalled so the reply's own recent-call
                                    // check does not see this call.
                                    sendAutoReplySms(context, number);
                                }
                                
                                // Store the ringing number as our "last called"
                                Log.d("buzzoff", "call storeLastCalled(" + number + ")");
                                // The placeholder number is stored too, which is what lets
                                // repeated unknown calls reach the repeat threshold.
                                storeLastCalled(context, number);
                                
                                // Forget the last ringing number
                                number = lastNumber = null;
                                                                 
                                // Don't reenable ringtone for a few seconds after call ends.
                                // Stills a disruptive vibrate after a rejected call.
                                int delay = 20;
                                // After a blocked call on API 25+ the ringer stays muted and the
                                // next update waits 20 instead of 2.
                                if (!lastAllowed && Build.VERSION.SDK_INT >= 25) {
                                    MuteController.muteRinger(context);
                                    MuteController.scheduleUpdate(context, delay);
                                }
                                else 
                                    MuteController.scheduleUpdate(context, 2);
                            }
                            else {
                                MuteController.scheduleUpdate(context, 2);
                            }
                            // Reset after every idle broadcast, so the next ringing starts a new
                            // decision.
                            callState = TelephonyManager.CALL_STATE_IDLE;   // back to idle state
                        }
                    }
                } 
                else 
                    Log.d("buzzoff", "received PHONE_STATE, no extras.");
                
            } else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
                Log.d("buzzoff", "received SMS.");
                // Holds the last sender examined; if no PDU is allowed, the auto-reply below goes
                // to the address from the final PDU.
                String number = "";
                boolean allow = false;

                final Bundle bundle = intent.getExtras();
                if (bundle != null) { 
                    // Each element is one raw PDU, decoded separately, so a message in several
                    // parts is checked once per part.
                    final Object[] pdusObj = (Object[]) bundle.get("pdus");
                    
                    for (Object o : pdusObj) {
                        SmsMessage sms = SmsMessage.createFromPdu((byte[]) o);
                        number = sms.getOriginatingAddress();
                        Log.d("buzzoff", "sms #: " + number);
                        // Short codes of 4 or fewer characters are considered only when they are
                        // well-formed SMS addresses.
                        if (!TextUtils.isEmpty(number) && (number.length() > 4 || PhoneNumberUtils.isWellFormedSmsAddress(number))) {
                            allow = shouldAllowCall(context, number, false);
                            if (allow)
                                break;      // one number is enough to chime
                        }
                    }

                    Log.d("buzzoff", allow ? "chime!" : "don't chime");
                    if (allow) {
                        // An allowed message restores notification volume, and muting is
                        // re-applied by the scheduled update.
                        MuteController.restoreNotificationVolume(context);
                        MuteController.scheduleUpdate(context, 5);
                    }
                    else {
                        // Recheck mute logic about 20 seconds from now after message processing completes
                        MuteController.applyMuteLogic(context, 20);

                        // Although blocking SMS, we can still send auto-reply if allowed
                        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // The device's own number is excluded so the app does not reply to itself.
                        String myNumber = tmgr.getLine1Number();
                        if (!allow && number!=null && !number.isEmpty() && !number.equals("11111111111") && 
                            !number.equals(myNumber)) {
                            // SMS replies need textReply in addition to the day or night
                            // auto-reply setting checked inside sendAutoReplySms.
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("textReply", false)) {
                                boolean wasSent = sendAutoReplySms(context, number);
                                if (wasSent) {
                                    // Logging the sender after a reply makes a further message
                                    // within 5 minutes find a recent entry, so it gets no second
                                    // reply.
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("repeatEnable", false)) {
                                        Log.d("buzzoff", "sms storeLastCalled(" + number + ")");
                                        storeLastCalled(context, number);
                                    }
                                }
                            }
                        }
                    }
                    if (MainActivity.debugMode) {
                        Toast.makeText(context, 
                            (allow ? "allow  <" : "BLOCK  <") + number + ">",
                            Toast.LENGTH_SHORT).show();
                    }
                } else 
                    MuteController.applyMuteLogic(context, 20);     // delayed update
            }
        } 
    }
}
