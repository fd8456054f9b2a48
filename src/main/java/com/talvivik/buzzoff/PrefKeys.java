/*
 * Holds preference key strings in static fields, so all callers read and write the same keys.
 */
package com.talvivik.buzzoff;

/**
 * Preference keys.
 */
public class PrefKeys {

    public static String nightStartWhenCharging = "nightTime_startWhenCharging";

    public static String nightEndWithAlarm = "nightTime_endWithAlarm";

    public static String ignoreRingerChangeKey = "ignore_this_ringer_change";

}
