/*
 * Robolectric tests of calls and texts while the phone is muted. They cover which callers ring
 * through by allowed group, known contacts or everyone, which callers get the automatic SMS reply,
 * when a repeated caller is let through, and the reply to a blocked text. Each test mutes with a
 * quick timer and simulates PHONE_STATE or SMS_RECEIVED broadcasts. It then checks the ringer mode
 * and the last SMS that ShadowSmsManager recorded.
 */
package com.talvivik.buzzoff;

import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import static com.talvivik.buzzoff.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 and 15: calls and texts while muted, and the repeated-caller settings. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Only MOM and BOB are entered as contacts, so STRANGER stays an unknown number.
     */
    static final String MOM = "+12125550101", BOB = "+12125550102", STRANGER = "+12125550199";

    @Before
    public void setUp() throws Exception {
        start();
        // The group's row id, taken from the returned URI, ties both the membership row and
        // allow_day_ids to this group.
        Uri family = insert("groups", "title", "Family");
        insert("contacts", "display_name", "Mom", "number", MOM);
        insert("contacts", "display_name", "Bob", "number", BOB);
        // The membership row names contact_id 1 and relies on the first contact inserted getting
        // that id. That puts only MOM in Family, while BOB is a known contact outside it.
        insert("data", "contact_id", "1", "mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                "data1", family.getLastPathSegment());
        // Auto reply is on, smsKnownOnly is off so any number can get it, and the reply text is
        // fixed so tests can compare it.
        prefs().edit().putString("allow_day_ids", family.getLastPathSegment())
                .putBoolean("autoSmsReply", true).putString("autoSmsText", "In a meeting").putBoolean("smsKnownOnly", false)
                .apply();
        Robolectric.buildService(AudioMuteService.class).create();
        // Clearing the recorded SMS here means a null reading later can only mean the test itself
        // sent no reply.
        sms().clearLastSentMultipartTextMessageParams();
    }

    /**
     * Arguments alternate column and value, and an odd count makes pairs[i + 1] throw. Each call
     * inserts one row into the named contacts provider table.
     */
    private static Uri insert(String table, String... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
        return app().getContentResolver().insert(Uri.parse("content://com.android.contacts/" + table), v);
    }

    /**
     * After the silent check, the loop drains the started-service queue. A later
     * getNextStartedService then sees only services that the call starts.
     */
    private void mute() {
        quickTimer(60);
        MuteController.applyMuteLogic(app(), 20);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        while (shadowOf(app()).getNextStartedService() != null) ;
    }

    /**
     * incoming_number is added only when given, which leaves the hang-up broadcast without one.
     */
    private void phone(String state, String number) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra("incoming_number", number);
        app().sendBroadcast(intent);
        idle();
    }

    /** Rings the number, tells whether the phone rang, then hangs up. */
    private boolean rings(String number) {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        // A call counts as rung if the ringer is set to normal while it rings. After the idle
        // state, three seconds of clock let the mute return.
        boolean rang = audio().getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        runUntil(now() + 3000);
        return rang;
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void allowedGroupRingsOthersStaySilentAndGetTheReply() {
        mute();
        assertTrue(rings(MOM));
        // Letting the call through starts RingtoneService, and it is the next service after the
        // drain in mute().
        assertEquals(RingtoneService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull("no reply to a call let through", sms().getLastSentMultipartTextMessageParams());
        assertEquals("muted again after the call", AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

        // The stranger stays silent and receives autoSmsText as the reply.
        assertFalse(rings(STRANGER));
        assertEquals(STRANGER, sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("In a meeting", sms().getLastSentMultipartTextMessageParams().getParts().get(0));
    }

    @Test
    public void knownContactsOrEveryoneRingByTheirRule() {
        // With -2 every known contact rings, so BOB rings even though he is not in Family. With -1
        // everyone rings. mute() runs again after each change.
        prefs().edit().putString("allow_day_ids", "-2").apply();
        mute();
        assertTrue(rings(BOB));
        assertFalse(rings(STRANGER));

        prefs().edit().putString("allow_day_ids", "-1").apply();
        mute();
        assertTrue(rings(STRANGER));
    }

    @Test
    public void autoReplyKeepsToAreaCodesAndKnownNumbers() {
        // Area prefixes are separated by spaces, and a +1 number matches neither +44 nor +33, so
        // it gets no reply.
        prefs().edit().putString("smsAreaPrefix", "+44 +33").apply();
        mute();
        assertFalse(rings(STRANGER));
        assertNull(sms().getLastSentMultipartTextMessageParams());

        // With +1 and smsKnownOnly, an unknown +1 number gets nothing. BOB, who is known but not
        // allowed to ring, gets the reply.
        prefs().edit().putString("smsAreaPrefix", "+1").putBoolean("smsKnownOnly", true).apply();
        assertFalse(rings("+12125550188"));
        assertNull("unknown numbers get no reply", sms().getLastSentMultipartTextMessageParams());
        assertFalse(rings(BOB));
        assertEquals(BOB, sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void repeatedCallerGetsThroughAsConfigured() {
        EmergConfig config = Robolectric.buildActivity(EmergConfig.class).setup().get();
        ((NumberPicker) config.findViewById(R.id.emerg_countPicker)).setValue(3);
        ((NumberPicker) config.findViewById(R.id.emerg_delayPicker)).setValue(4);
        config.findViewById(R.id.emerg_btnOk).performClick();
        // Delay picker 4 is stored as 10 minutes, while count picker 3 is stored as 3 calls.
        assertEquals(10, prefs().getInt("repeatCallAllowMin", 0));
        assertEquals(3, prefs().getInt("repeatCallAllowNum", 0));

        prefs().edit().putBoolean("repeatDayEnable", true).apply();
        mute();
        assertFalse(rings(STRANGER));
        assertFalse(rings(STRANGER));
        // Each rings() moves the clock on 3 s, so the three calls fall within seconds of each
        // other and the third one reaches the count of 3.
        assertTrue("the third call within ten minutes", rings(STRANGER));

        // Worked example: the earlier calls at t0, t0+3 s and t0+6 s are now more than 600 s
        // before the new call at about t0+669 s. The new call is therefore alone in its window.
        runUntil(now() + 11 * 60000);
        mute();
        assertFalse("calls outside the window do not count", rings(STRANGER));
    }

    @Test
    public void blockedTextGetsTheReply() {
        prefs().edit().putBoolean("textReply", true).apply();
        mute();
        // The PDU is a raw received SMS given as hex, turned into bytes and broadcast as the
        // system delivers texts. The ringer stays silent, and the reply goes to the sender address
        // parsed from it.
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
        idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals("+31641600986", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    /**
     * Each pair of hex digits becomes one byte, read in base 16 and then cast, so F0 gives 240 and
     * then -16. Because the length is halved and rounded down, a trailing odd digit is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
