/*
 * Checks push registration through NotificationAndroid and message handling in
 * MyFirebaseMessagingService. Registration asks for POST_NOTIFICATIONS when it is not granted and,
 * once allowed, creates the notification channel and reports the messaging token through
 * NativeOnRegistered; when already granted it registers straight from the calling thread. Messages
 * go to the engine when a game is in front; otherwise they are posted as text or picture
 * notifications, with a local HTTP server serving the picture. Engine and worker calls are made on
 * separate threads that are joined, and EngineCalls is filtered by call-name prefix.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ea.gp.nbamobile_sea.R;
import com.ea.ironmonkey.GameActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowMyFirebaseMessagingService;
import shadows.ShadowNBAMainActivity;
import shadows.ShadowNotificationAndroid;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Push registration and the messaging service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowNotificationAndroid.class,
        ShadowMyFirebaseMessagingService.class })
public class PushTest {
    private NotificationManager nm;
    private ShadowNotificationManager bar;

    @Before
    public void setUp() {
        GameHost.arm64();
        EngineCalls.calls.clear();
        nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        bar = shadowOf(nm);
    }

    /** The engine, and the messaging service's worker, call from their own thread. */
    private static void onEngineThread(Runnable call) throws InterruptedException {
        // Joining the thread makes every engine call it made visible to the assertions that
        // follow.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    private static String token() {
        // Reads the token the shadowed FirebaseMessaging hands out, so expected callbacks can be
        // built from it.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void registrationAsksPermissionThenGivesChannelAndTokenAndUnregisterDropsTheToken() throws Exception {
        // The launch carries a data URL so VerifyUrlLaunch can report it at the end.
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent().setData(Uri.parse("nbagame://push/1")));
        NotificationAndroid na = new NotificationAndroid();
        PackageInfo info = shadowOf(controller.get().getPackageManager()).getInternalMutablePackageInfo(controller.get().getPackageName());
        String[] granted = info.requestedPermissions;
        // Emptying the package's requested permissions makes POST_NOTIFICATIONS look ungranted;
        // the original array is kept so it can be restored later.
        info.requestedPermissions = new String[0]; // not granted yet
        onEngineThread(() -> na.RegisterApplicationForNotifications("sender"));
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Registration asks for POST_NOTIFICATIONS alone, with request code 101.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
        String[] asked = request.requestedPermissions;
        controller.get().onRequestPermissionsResult(101, asked, new int[] { PackageManager.PERMISSION_DENIED });
        GameHost.idle();
        // A denial creates no channel and reports no registration.
        assertNull(nm.getNotificationChannel(NotificationAndroid.CHANNEL_ID));
        assertTrue(calls("NativeOnRegistered(").isEmpty());

        controller.get().onRequestPermissionsResult(101, asked, new int[] { PackageManager.PERMISSION_GRANTED }); // the user allows it
        String first = token();
        // After the grant, registration finishes off the calling thread, so the test waits until
        // the callback appears.
        GameHost.idleUntil(() -> !calls("NativeOnRegistered(").isEmpty());
        assertEquals(Arrays.asList("NativeOnRegistered(" + first + ")"), calls("NativeOnRegistered("));
        // The channel is created once permission is granted, with default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(NotificationAndroid.CHANNEL_ID).getImportance());

        info.requestedPermissions = granted; // already granted: registered from the engine's thread
        onEngineThread(() -> na.RegisterApplicationForNotifications("sender"));
        // With permission already granted, registration completes within the engine thread's call
        // itself, with no prompt and no wait, and it reports the same token.
        assertEquals(Arrays.asList("NativeOnRegistered(" + first + ")", "NativeOnRegistered(" + first + ")"), calls("NativeOnRegistered("));

        na.UnregisterApplicationForNotifications();
        onEngineThread(() -> na.RegisterApplicationForNotifications("sender"));
        // Unregistering drops the token, so the next registration obtains a new one and reports
        // it.
        assertNotEquals(first, token());
        assertEquals(Arrays.asList("NativeOnRegistered(" + first + ")", "NativeOnRegistered(" + first + ")", "NativeOnRegistered(" + token() + ")"),
                calls("NativeOnRegistered("));

        na.VerifyUrlLaunch();
        // VerifyUrlLaunch reports the data URL the activity was launched with.
        assertTrue(EngineCalls.has("NativeOnNotifyOpenUrl(nbagame://push/1)"));
        controller.pause().stop().destroy();
    }

    private static List<String> calls(String prefix) {
        return EngineCalls.calls.stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    private static void receive(MyFirebaseMessagingService service, String... data) throws InterruptedException {
        // The message data are given as key and value pairs, and every message comes from
        // "sender".
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        onEngineThread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
    }

    @Test
    public void messageTextKeysAreReadInOrderAndGoToTheGameInFront() throws Exception {
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        receive(service, "body", "B", "message", "M", "default", "D");
        receive(service, "body", "B", "message", "M");
        receive(service, "body", "B", "gcm.n.title", "T");
        receive(service, "title", "T", "gcm.n.body", "N");
        // The text is taken from "default" first, then "message", then "body": the first two
        // messages show that order, the third falls back to "body" alongside gcm.n.title, and the
        // fourth has none of these keys and sends nothing.
        assertEquals(Arrays.asList("NativeOnMessage(com.ea.ironmonkey.GameActivity,D)", "NativeOnMessage(com.ea.ironmonkey.GameActivity,M)",
                "NativeOnMessage(com.ea.ironmonkey.GameActivity,B)"), calls("NativeOnMessage("));
        // With the game in front, nothing is posted to the bar.
        assertEquals(0, bar.size());
        controller.pause().stop().destroy();
    }

    /** The one notification posted, taken off the bar. */
    private Notification posted() {
        assertEquals(1, bar.size());
        Notification n = bar.getAllNotifications().get(0);
        // Cancelling everything leaves the bar empty, so the next call of posted() sees only the
        // next message.
        nm.cancelAll();
        return n;
    }

    @Test
    public void absentOrStoppedGameGetsATextOrPictureNotificationFallingBackToText() throws Exception {
        // Port 0 lets the system pick a free port, and the server returns the app's own icon bytes
        // for /pic.png and nothing for other paths.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notif.png"));
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // (existing comment) With m_Self cleared, the service treats the game as absent, so
            // the message becomes a notification.
            ReflectionHelpers.setStaticField(GameActivity.class, "m_Self", null); // no game in this process
            MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
            receive(service, "message", "Come back");
            Notification n = posted();
            assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
            // A text notification uses BigTextStyle and carries the ic_stat small icon and a large
            // icon.
            assertNotNull(n.getLargeIcon());

            ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
            controller.pause().stop();
            receive(service, "message", "Look", "url", base + "/pic.png");
            // With the game stopped and a reachable picture URL, the notification uses
            // BigPictureStyle.
            assertEquals(Notification.BigPictureStyle.class.getName(), posted().extras.getString(Notification.EXTRA_TEMPLATE));
            receive(service, "message", "Gone", "url", base + "/missing.png");
            n = posted();
            assertEquals("Gone", n.extras.getString(Notification.EXTRA_TEXT));
            // An unreachable picture falls back to a BigTextStyle notification with the message
            // text.
            assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            // None of these messages reached the engine, because there was never a game in front.
            assertTrue(calls("NativeOnMessage(").isEmpty());
            controller.destroy();
        } finally {
            // Stops the server even when an assertion fails, so its port is freed.
            server.stop(0);
        }
    }
}
