package com.talvivik.buzzoff.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Stand-in for the phone's SMS service, which belongs to the host and which Robolectric lacks:
 * it splits a text into the parts SmsManager sends (160 characters each); the sent messages are
 * kept by Robolectric's ShadowSmsManager. robolectric.properties installs it.
 */
@Implements(SmsManager.class)
public class SmsServiceStub extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        for (int i = 0; i < text.length(); i += 160)
            parts.add(text.substring(i, Math.min(text.length(), i + 160)));
        return parts;
    }
}
