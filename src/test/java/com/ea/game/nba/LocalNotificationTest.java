/*
 * Covers local notifications end to end: NotificationAndroid saves a schedule and sets an
 * RTC_WAKEUP alarm whose PendingIntent targets LocalNotificationReceiver, and the receiver either
 * hands the notification to a game in front or posts it to the notification bar. Notifications
 * that arrive while no game exists are tagged as startup, and those that arrive while the game is
 * stopped are tagged as background; each group is later flushed to the engine and cleared from the
 * bar by its own NotificationAndroid call. EngineCalls records the native callbacks, and the alarm
 * and notification shadows show what was scheduled and posted.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ea.gp.nbamobile_sea.R;
import com.ea.ironmonkey.GameActivity;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowLocalNotificationReceiver;
import shadows.ShadowNBAMainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Local notifications, scheduled by the engine and fired by the alarm manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowLocalNotificationReceiver.class })
public class LocalNotificationTest {
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager bar;

    @Before
    public void setUp() {
        GameHost.arm64();
        // The log is cleared by hand because several tests here launch the activity inside the
        // test rather than before it.
        EngineCalls.calls.clear();
        Context app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sends the alarm's PendingIntent as the alarm manager would, then idles so the receiver's
        // broadcast is processed before any assertion.
        alarm.operation.send();
        GameHost.idle();
    }

    @Test
    public void scheduledLocalNotificationFiresIntoTheGameInFront() throws Exception {
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        NotificationAndroid na = new NotificationAndroid();
        long now = System.currentTimeMillis();
        // Schedules id 42, 60 seconds ahead, with alert body "Hi", action "Play", sound "ding" and
        // number 3.
        assertTrue(na.ScheduleLocalNotification("Hi", "Play", "ding", 3, 60, 42));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time counts from the moment of scheduling, so 60 seconds gives a time from
        // now+60000 up to just under now+70000, which leaves room for the test's own run time.
        assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime < now + 70000);
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(),
                controller.get().getPackageManager().queryBroadcastReceivers(scheduled, 0).get(0).activityInfo.name);

        fire(alarm);
        assertTrue(EngineCalls.has("NativeOnLocalNotification(Hi,Play,ding,3,42)"));
        // Firing removes the entry from the saved schedule, and with the game in front nothing is
        // posted to the bar.
        assertEquals(0, na.GetAllLocalNotifications().length);
        assertEquals(0, bar.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void savedScheduleRefusesDuplicateAndUnknownIdsListsFiveStringsPerEntryAndCancelsAll() {
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        NotificationAndroid na = new NotificationAndroid();
        assertTrue(na.ScheduleLocalNotification("Hi", "Play", "ding", 3, 60, 42));
        // A second schedule under an id already in use is refused, and the first entry and its
        // alarm are kept.
        assertFalse(na.ScheduleLocalNotification("Other", "Go", "", 1, 60, 42));
        // Each saved entry is listed as five strings: id, body, action, sound and number.
        assertArrayEquals(new Object[] { "42", "Hi", "Play", "ding", "3" }, na.GetAllLocalNotifications());
        assertEquals(1, alarms.getScheduledAlarms().size());

        assertTrue(na.ScheduleLocalNotification("Yo", "Go", "", 0, 120, 43));
        assertFalse(na.CancelLocalNotification(99));
        assertTrue(na.CancelLocalNotification(42));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Cancelling id 42 removed only its own alarm; the alarm left is the one whose request
        // code is 43.
        assertEquals(43, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
        assertArrayEquals(new Object[] { "43", "Yo", "Go", "", "0" }, na.GetAllLocalNotifications());
        assertTrue(na.ScheduleLocalNotification("Bye", "Go", "", 0, 60, 42));
        // Once cancelled, id 42 can be scheduled again, and the new alarm carries the new body.
        assertEquals("Bye", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("alert_body"));

        Random draws = new Random(1);
        int taken = draws.nextInt(Integer.MAX_VALUE);
        assertTrue(na.ScheduleLocalNotification("Taken", "", "", 0, 60, taken));
        ReflectionHelpers.setField(na, "mRNG", new Random(1));
        // The first draw of Random(1) is already taken, so after mRNG is reset to Random(1) the
        // generator skips that colliding value and returns the second draw.
        assertEquals(draws.nextInt(Integer.MAX_VALUE), na.GenerateUniqueNotificationId());

        na.CancelAllLocalNotifications();
        assertEquals(0, na.GetAllLocalNotifications().length);
        assertEquals(0, alarms.getScheduledAlarms().size());
        controller.pause().stop().destroy();
    }

    private static void deliver(int id, String body) {
        Context app = RuntimeEnvironment.getApplication();
        // Builds the broadcast as a fired alarm would, so the receiver can be driven without
        // scheduling anything.
        Intent intent = new Intent(LocalNotificationReceiver.ACTION_SCHEDULE).setPackage(app.getPackageName())
                .putExtra("alert_body", body).putExtra("alert_action", "Open").putExtra("channel_id", NotificationAndroid.CHANNEL_ID);
        // A negative id leaves out notification_id, and such a notification reaches the engine
        // with id 0.
        if (id >= 0) {
            intent.putExtra("notification_id", id);
        }
        app.sendBroadcast(intent);
        GameHost.idle();
    }

    @Test
    public void absentAndStoppedGameGetTaggedInboxNotificationsClearedAndDeliveredByTag() {
        // (existing comment) With m_Self cleared, the receiver treats the game as absent and posts
        // under the startup tag.
        ReflectionHelpers.setStaticField(GameActivity.class, "m_Self", null); // no game in this process
        deliver(70, "Morning");
        Notification startup = bar.getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_STARTUP_TAG, 70);
        assertEquals(R.drawable.ic_stat, startup.getSmallIcon().getResId());
        // A single notification carries no inbox text lines.
        assertNull(startup.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        controller.pause().stop();
        deliver(71, "Noon");
        // A second delivery under the same id merges into one background notification: number 2,
        // title "2 new messages", and lines newest first, "Dusk" before "Noon".
        deliver(71, "Dusk");
        deliver(-1, "Silent");
        // Two notifications are on the bar, the startup 70 and the background 71; the delivery
        // without an id is not posted but still reaches the engine later with id 0.
        assertEquals(2, bar.size());
        Notification background = bar.getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_BACKGROUND_TAG, 71);
        assertEquals(2, background.number);
        assertEquals("2 new messages", background.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertArrayEquals(new CharSequence[] { "Dusk", "Noon" }, background.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        controller.restart().resume();
        NotificationAndroid na = new NotificationAndroid();
        na.NotifyPendingBackgroundLocalNotifications();
        // Flushing twice reports each background notification once, in the order received, so the
        // second call adds nothing.
        na.NotifyPendingBackgroundLocalNotifications();
        assertEquals(Arrays.asList("NativeOnLocalNotification(Noon,Open,null,0,71)", "NativeOnLocalNotification(Dusk,Open,null,0,71)",
                "NativeOnLocalNotification(Silent,Open,null,0,0)"), local("NativeOnLocalNotification"));
        // The background notification is cleared from the bar, while the startup one stays until
        // its own flush.
        assertEquals(1, bar.size());
        assertTrue(bar.getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_STARTUP_TAG, 70) != null);

        // The two numbers are passed through to the engine after the notification's own fields.
        na.NotifyPendingStartupLocalNotifications(100, 200);
        assertEquals(Arrays.asList("NativeOnPendingLocalNotification(Morning,Open,null,0,70,100,200)"), local("NativeOnPendingLocalNotification"));
        assertEquals(0, bar.size());

        controller.pause().stop();
        deliver(71, "Late");
        // After the flush the background group starts again, so a new delivery has number 1.
        assertEquals(1, bar.getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_BACKGROUND_TAG, 71).number);
        controller.destroy();
    }

    private static List<String> local(String name) {
        return EngineCalls.calls.stream().filter(c -> c.startsWith(name + "(")).collect(Collectors.toList());
    }
}
