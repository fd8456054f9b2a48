/*
 * Drives the app from outside under Robolectric: home-screen widgets through
 * ShadowAppWidgetManager, ringer and Do Not Disturb changes made behind the app's back and
 * announced by broadcast, the notification listener's filter requests, the trial's day thresholds,
 * the About screen's debug taps and the backup agent's preference group. Each test starts from
 * Fixture's start() with is24h stored true. Most tests check results through the shared
 * preferences, the ringer mode or the listener's current filter after runUntil or idle. Tests that
 * make an outside change right after one of the app's own first wait in awaitOwnChangeForgotten.
 */
package com.talvivik.buzzoff;

import android.app.NotificationManager;
import android.app.backup.BackupAgentHelper;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.Map;

import static com.talvivik.buzzoff.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13, 16, 17, 20 and 21: widgets, outside ringer and DND changes, the listener, the trial, backup. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    /**
     * The system NotificationManager; the DND test grants policy access through its shadow and
     * changes the interruption filter on it.
     */
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        start();
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        prefs().edit().putBoolean("is24h", true).apply();
    }

    /** The home screen redraws a widget from each update it gets. */
    private ShadowAppWidgetManager widgets() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Without this the shadow reapplies each update to the views it already holds; recreating
        // them means widgetTitle reads only what the latest update set.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        return widgets;
    }

    private String widgetTitle(ShadowAppWidgetManager widgets, int id) {
        // Both toggle_widget and shortcut_widget are read this way, so each must hold a
        // widget_title TextView.
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString();
    }

    @Test
    public void toggleWidgetShowsAndFlipsTheState() {
        // Stored before the widget is created; the test then expects its first title to be Timer
        // off.
        prefs().edit().putBoolean("saved_mute_state", false).apply();
        ShadowAppWidgetManager widgets = widgets();
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.toggle_widget);
        assertEquals("Timer off", widgetTitle(widgets, id));

        // The click goes through the views the shadow built; runUntil is given a time three
        // seconds past now() so work the click starts has room to finish before the ringer is
        // read.
        widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
        runUntil(now() + 3000);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals("Manual", widgetTitle(widgets, id));

        // The same button a second time turns the mute off again, so the ringer must be back to
        // normal.
        widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
        runUntil(now() + 3000);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void shortcutWidgetIsConfiguredAndStartsATimedMute() {
        ShadowAppWidgetManager widgets = widgets();
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.shortcut_widget);
        // The configuration activity learns which widget it sets up from EXTRA_APPWIDGET_ID.
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Position 5 is the sixth list entry, zero-based; the test expects that choice to title
        // the widget +1 hour.
        shadowOf((ListView) config.findViewById(R.id.widgetListView)).performItemClick(5);
        idle();
        // RESULT_OK tells the host the configuration was accepted.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("+1 hour", widgetTitle(widgets, id));

        widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
        runUntil(now() + 3000);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        // The long times are compared as doubles with a delta of 1000, so the NOW mute's end may
        // differ from time(0, 13, 0) by up to one second.
        assertEquals(time(0, 13, 0), new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW).getEndTime(), 1000);
    }

    /** The app ignores ringer changes for 100 ms after one of its own. */
    private void awaitOwnChangeForgotten() throws InterruptedException {
        // Polls at most 100 times with real 20 ms sleeps, about 2 seconds in all, and leaves as
        // soon as the flag reads false.
        for (int i = 0; i < 100 && prefs().getBoolean(PrefKeys.ignoreRingerChangeKey, false); i++) Thread.sleep(20);
        // If the flag is still set after the last poll, the test fails here instead of having the
        // next outside change silently ignored.
        assertFalse("the app's own change is forgotten", prefs().getBoolean(PrefKeys.ignoreRingerChangeKey, false));
    }

    @Test
    public void ringerChangedOutsideTheAppIsFollowedButNotTheAppsOwn() throws Exception {
        // the first launch sets the defaults, and its update sets the ringer itself
        Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(now() + 3000);
        // Without this wait the broadcast below would fall inside the ignore window of the
        // launch's own ringer change.
        awaitOwnChangeForgotten();

        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The ringer is changed first and the broadcast is sent by hand; setPackage restricts it
        // to this app's receivers.
        app().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).setPackage(app().getPackageName()));
        runUntil(now() + 3000);
        assertTrue("vibrate kept as the day setting", prefs().getBoolean("vibrateEnable", false));
        assertTrue("mute started", prefs().getBoolean("dayMuteEnable", false));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());

        // No wait follows this, so the broadcast below arrives while the app's own change is still
        // being ignored, and dayMuteEnable must stay true.
        MuteController.restoreRinger(app());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        app().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).setPackage(app().getPackageName()));
        runUntil(now() + 3000);
        assertTrue("the app's own change is ignored", prefs().getBoolean("dayMuteEnable", false));
    }

    @Test
    public void dndChangedOutsideTheAppStartsAndCancelsTheMute() throws Exception {
        // Policy access is granted in the shadow before any interruption filter is set.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // the upgrade sets the defaults, and sets the ringer itself
        MuteController.onUpgrade(app());
        awaitOwnChangeForgotten();
        // Set only after onUpgrade, since its defaults are written first and would replace an
        // earlier value.
        prefs().edit().putBoolean("vibrateEnable", false).apply();
        // Only onCreate runs; the service must exist before the first filter change is broadcast.
        Robolectric.buildService(AudioMuteService.class).create();
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        // The filter-changed broadcast is sent explicitly after setting the filter rather than
        // relying on the shadow to send it.
        app().sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        runUntil(now() + 3000);
        assertTrue(prefs().getBoolean("dayMuteEnable", false));
        assertFalse("no exceptions under NONE", prefs().getBoolean("allowExceptions", true));
        assertTrue(MuteController.isMuted(app()));
        // The mute just started changed the ringer itself, so the flag must clear before the next
        // outside change counts.
        awaitOwnChangeForgotten();

        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        app().sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        runUntil(now() + 3000);
        assertFalse(prefs().getBoolean("dayMuteEnable", true));
        assertFalse(MuteController.isMuted(app()));
    }

    @Test
    public void listenerAppliesRequestedFilters() {
        Intent request = new Intent(NotificationListener.filterAction).putExtra("filter", NotificationListenerService.INTERRUPTION_FILTER_ALARMS);
        // The first filter comes from the start intent handed to startCommand; later ones below
        // arrive as broadcasts with the same action.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class, request).create().startCommand(0, 1).get();
        assertEquals(NotificationListenerService.INTERRUPTION_FILTER_ALARMS, listener.getCurrentInterruptionFilter());

        app().sendBroadcast(new Intent(NotificationListener.filterAction).putExtra("filter", NotificationListenerService.INTERRUPTION_FILTER_PRIORITY));
        // Delivers the queued broadcast before the filter is read.
        idle();
        assertEquals(NotificationListenerService.INTERRUPTION_FILTER_PRIORITY, listener.getCurrentInterruptionFilter());

        // the app's own mute notification, while muted without vibrate, asks for total silence
        prefs().edit().putBoolean("dayMuteEnable", true).apply();
        MuteController.applyMuteLogic(app(), 20);
        // Arguments: the app's package as both package and op package, id 1, no tag, uid and pid
        // 0, the timer notification ending at time(0, 13, 0), the current user, no override group
        // key, posted now().
        listener.onNotificationPosted(new StatusBarNotification(app().getPackageName(), app().getPackageName(), 1, null, 0, 0,
                NotificationBuilder.createTimerNotification(app(), time(0, 13, 0)), android.os.Process.myUserHandle(), null, now()));
        assertEquals(NotificationListenerService.INTERRUPTION_FILTER_NONE, listener.getCurrentInterruptionFilter());
    }

    @Test
    public void trialWarnsAtFourteenDaysAndLocksAtTwentyOne() {
        // Ten days after install is below the 14-day warning, so no trial text, a Free label and
        // no rating prompt.
        prefs().edit().putLong("installDate", time(-10, 12, 0)).apply();
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(android.view.View.GONE, about.findViewById(R.id.trial_text_id).getVisibility());
        assertTrue(((TextView) about.findViewById(R.id.about_content)).getText().toString().endsWith("Free"));
        assertFalse(ExpirationManager.shouldPromptRating(app()));

        // Fifteen days falls between 14 and 21, so the expires-soon text shows and the prompt is
        // due.
        prefs().edit().putLong("installDate", time(-15, 12, 0)).apply();
        about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(app().getString(R.string.trial_expires_soon_text), ((TextView) about.findViewById(R.id.trial_text_id)).getText().toString());
        assertTrue(ExpirationManager.shouldPromptRating(app()));
        // Opening Promo with id note shows the reminder and uses it up, so the prompt reads false
        // afterwards.
        Promo promo = Robolectric.buildActivity(Promo.class, new Intent().putExtra("id", "note")).setup().get();
        assertEquals(app().getString(R.string.trial_expires_soon_text), ((TextView) promo.findViewById(R.id.promo_text_id)).getText().toString());
        assertFalse("the reminder is shown once", ExpirationManager.shouldPromptRating(app()));

        // Both features are stored true first so sanityCheck has something to turn off; 22 days is
        // past the 21-day lock.
        prefs().edit().putLong("installDate", time(-22, 12, 0)).putBoolean("autoSmsReply", true).putBoolean("vibrateNow", true).apply();
        about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(app().getString(R.string.trial_expired_text), ((TextView) about.findViewById(R.id.trial_text_id)).getText().toString());
        MuteController.sanityCheck(app());
        // Reading with a default of true means these assertions pass only if sanityCheck stored
        // false, not merely when the key is absent.
        assertFalse(prefs().getBoolean("autoSmsReply", true));
        assertFalse(prefs().getBoolean("vibrateNow", true));
        assertFalse(prefs().getBoolean("allowExceptions", true));
    }

    @Test
    public void aboutDebugTapsTurnOnDebugMode() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // Three taps on the version text are enough; debug mode is read from MainActivity's static
        // field.
        for (int i = 0; i < 3; i++) about.findViewById(R.id.version_content).performClick();
        assertTrue(MainActivity.debugMode);
        assertTrue(prefs().contains("debug_time"));
    }

    @Test
    public void backupAgentBacksUpTheDefaultPreferences() throws Exception {
        BackupAgentHelper agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
        // Reaches private framework fields by reflection; a missing field name throws
        // NoSuchFieldException and fails the test.
        Field dispatcher = BackupAgentHelper.class.getDeclaredField("mDispatcher");
        dispatcher.setAccessible(true);
        Object helpers = dispatcher.get(agent);
        Field map = helpers.getClass().getDeclaredField("mHelpers");
        map.setAccessible(true);
        // get returns null when no helper is registered under prefs, and the getClass call below
        // then throws NullPointerException.
        Object prefsHelper = ((Map<?, ?>) map.get(helpers)).get("prefs");
        Field groups = prefsHelper.getClass().getDeclaredField("mPrefGroups");
        groups.setAccessible(true);
        // Exactly one group is allowed: the package's default shared preferences file.
        assertArrayEquals(new String[]{"com.talvivik.buzzoff_preferences"}, (String[]) groups.get(prefsHelper));
    }
}
