/*
 * These tests cover C2DMReceiver's broadcasts. Registration results go to the engine. Messages
 * that arrive while the game is stopped or absent become notifications plus a per-alert history
 * file under the cache dir's pnblob folder. Those queued messages reach the engine later, through
 * the Notify calls. setUp empties the receiver's pending queues on its static instance and the
 * recorded engine calls, because both outlive a single test.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ea.gp.nbamobile_sea.R;
import com.ea.ironmonkey.GameActivity;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowC2DMReceiver;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** The legacy push receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowC2DMReceiver.class })
public class C2DMReceiverTest {
    private Context app;
    private ShadowNotificationManager bar;

    @Before
    public void setUp() {
        GameHost.arm64();
        EngineCalls.calls.clear();
        app = RuntimeEnvironment.getApplication();
        bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        C2DMReceiver.instance.ClearPendingStartupMessages();
        C2DMReceiver.instance.ClearPendingBackgroundMessages();
    }

    private void broadcast(String action, String... extras) {
        // The category and package are set to the app's own, so the receiver's filter matches.
        // Extras come as name, value pairs; an odd count throws.
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Idling runs the receiver and anything it posts before the test checks results.
        GameHost.idle();
    }

    private void message(String body, int alertId) {
        // The test bodies are URL-encoded; the expectations show "Game%20on" delivered as "Game
        // on".
        broadcast(C2DMReceiver.ACTION_RECEIVE, "body", body, "alertId", String.valueOf(alertId));
    }

    private File history(int alertId) {
        return new File(app.getCacheDir(), "pnblob/pn" + alertId + ".txt");
    }

    @Test
    public void legacyPushMessageInTheBackgroundIsNotifiedAndDeliveredWhenTheGameReturns() throws Exception {
        // A registration reaches the engine even before any activity exists.
        broadcast(C2DMReceiver.ACTION_REGISTRATION, "registration_id", "reg-1");
        assertTrue(EngineCalls.has("NativeOnRegistered(reg-1)"));

        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        // Pausing and stopping puts the game in the background, so the next message is notified
        // instead of delivered.
        controller.pause().stop();
        message("Game%20on", 5);

        // The notification id is the alertId, and its text is the decoded body.
        Notification n = bar.getNotification(5);
        assertEquals("Game on", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
        assertTrue(n.getLargeIcon() != null);
        assertEquals(Arrays.asList("Game on"), Files.readAllLines(history(5).toPath()));

        // The resumed game clears the bar, then flushes the pending background messages with
        // arguments 0,0, then empties the queue. That removes both the notification and the
        // history file.
        controller.restart().resume();
        C2DMReceiver.instance.ClearOSNotificationBarBackground(controller.get());
        C2DMReceiver.instance.NotifyPendingBackgroundPushNotifications();
        C2DMReceiver.instance.ClearPendingBackgroundMessages();
        assertTrue(EngineCalls.has("NativeOnPendingMessage(Game on,0,0)"));
        assertEquals(0, bar.size());
        assertFalse(history(5).exists());

        // With the game in the foreground, a message goes straight to NativeOnMessage and no
        // notification is posted.
        message("Tip%20off", 6);
        assertTrue(EngineCalls.has("NativeOnMessage(Tip off)"));
        assertEquals(0, bar.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void registrationResultsReachTheEngineErrorFirstThenUnregistered() {
        // An error takes precedence over both unregistered and the id, and unregistered over the
        // id. So no NativeOnRegistered call is made.
        broadcast(C2DMReceiver.ACTION_REGISTRATION, "registration_id", "reg-2", "error", "SERVICE_NOT_AVAILABLE", "unregistered", "x");
        broadcast(C2DMReceiver.ACTION_REGISTRATION, "registration_id", "reg-3", "unregistered", "x");
        assertEquals(Arrays.asList("NativeOnRegistrationError(SERVICE_NOT_AVAILABLE)", "NativeOnUnregistered()"), EngineCalls.calls);
    }

    @Test
    public void historyIsKeptNewestFirstWithPlaceholdersAndTheInboxSummarizesTheRest() throws Exception {
        ReflectionHelpers.setStaticField(GameActivity.class, "m_Self", null); // no game in this process
        for (int i = 1; i <= 7; i++) {
            message("m" + i, 8);
        }
        message("other", 9);
        // Seven messages to one alert leave a seven-line file, newest first, whose two oldest
        // lines are written as "|".
        assertEquals(Arrays.asList("m7", "m6", "m5", "m4", "m3", "|", "|"), Files.readAllLines(history(8).toPath()));
        Notification n = bar.getNotification(8);
        // The inbox lists six messages, and the summary counts the seventh.
        assertArrayEquals(new CharSequence[] { "m7", "m6", "m5", "m4", "m3", "m2" }, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals("+1 more", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));

        // The delete intent removes only the history of the dismissed alert 8; alert 9 keeps its
        // file.
        n.deleteIntent.send();
        GameHost.idle();
        assertFalse(history(8).exists());
        assertTrue(history(9).exists());
    }

    @Test
    public void startupMessagesAreNotifiedThenDeliveredOnceWithTheLoginArguments() {
        ReflectionHelpers.setStaticField(GameActivity.class, "m_Self", null); // no game in this process
        message("first", 3);
        message("second", 4);
        // With no game in the process, both messages wait as notifications.
        assertEquals(2, bar.size());

        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        C2DMReceiver.instance.ClearOSNotificationBarStartup(controller.get());
        C2DMReceiver.instance.NotifyPendingStartupPushNotifications(1, 7);
        C2DMReceiver.instance.ClearPendingStartupMessages();
        // The second call delivers nothing because the queue was cleared, so each message reaches
        // the engine once, with the login arguments 1 and 7.
        C2DMReceiver.instance.NotifyPendingStartupPushNotifications(1, 7);
        assertEquals(Arrays.asList("NativeOnPendingMessage(first,1,7)", "NativeOnPendingMessage(second,1,7)"),
                EngineCalls.calls.stream().filter(c -> c.startsWith("NativeOnPending")).collect(Collectors.toList()));
        assertEquals(0, bar.size());
        assertFalse(history(3).exists());
        controller.pause().stop().destroy();
    }
}
