/*
 * These tests drive the components that NBAMainActivity registers, through a launched activity and
 * the static component calls the engine uses. They check launch URLs, splash, rotation lock, the
 * notification permission result and audio focus. Several component calls only post work to the
 * main thread, so the tests idle the looper before checking the result. setUp selects the arm64
 * host and empties the recorded engine calls.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.ea.ironmonkey.components.AudioComponent;
import com.ea.ironmonkey.components.PushnoteComponent;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SplashScreenComponent;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;
import shadows.ShadowPushnoteComponent;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

/** The components the game activity registers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowPushnoteComponent.class })
public class ComponentsTest {

    @Before
    public void setUp() {
        GameHost.arm64();
        EngineCalls.calls.clear();
    }

    private static Intent note(String url, boolean push) {
        Intent intent = GameHost.launchIntent().putExtra(PushnoteComponent.LAUNCH_URL, url);
        // The PUSH_NOTIFICATION extra marks the URL as coming from a push; without it the URL is
        // treated as local.
        return push ? intent.putExtra(PushnoteComponent.PUSH_NOTIFICATION, "1") : intent;
    }

    @Test
    public void componentsTakeLaunchUrlsSplashRotationLockAndThePermissionResult() throws Exception {
        // The intent that launches the game has its URL delivered as a push, and a later intent
        // without the flag is delivered as local.
        ActivityController<NBAMainActivity> controller = GameHost.launch(note("nbagame://push/9", true));
        NBAMainActivity activity = controller.get();
        assertTrue(EngineCalls.has("nativePushnoteReceived(nbagame://push/9)"));
        controller.newIntent(note("nbagame://local/3", false));
        assertTrue(EngineCalls.has("nativeLocalnoteReceived(nbagame://local/3)"));

        SplashScreenComponent.SetSplashEnabled(false);
        GameHost.idle();
        assertFalse(SplashScreenComponent.GetSplashEnabled());
        // Turning the splash off removes the surface view's background, and turning it on restores
        // it.
        assertNull(activity.getSurfaceView().getBackground());
        SplashScreenComponent.SetSplashEnabled(true);
        GameHost.idle();
        assertNotNull(activity.getSurfaceView().getBackground());

        // The rotation lock is on by default.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        ScreenOrientationComponent.setEnableRotationLock(false);
        GameHost.idle();
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        ScreenOrientationComponent.setEnableRotationLock(true);
        GameHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] asked = { Manifest.permission.POST_NOTIFICATIONS };
        activity.onRequestPermissionsResult(101, asked, new int[] { PackageManager.PERMISSION_DENIED });
        activity.onRequestPermissionsResult(102, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        // A denial, another request code or an empty result array all leave the notification
        // channel uncreated.
        activity.onRequestPermissionsResult(101, asked, new int[0]);
        assertNull(nm.getNotificationChannel(NotificationAndroid.CHANNEL_ID));
        activity.onRequestPermissionsResult(101, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        // Only a grant under code 101 creates the channel, and it does so off the calling thread,
        // so the test idles until it exists.
        GameHost.idleUntil(() -> nm.getNotificationChannel(NotificationAndroid.CHANNEL_ID) != null);
        assertNotNull(nm.getNotificationChannel(NotificationAndroid.CHANNEL_ID));
        controller.pause().stop().destroy();
    }

    @Test
    public void pushLaunchUrlGoesBeforeTheLocalOneAndEachOnlyOnce() {
        ActivityController<NBAMainActivity> controller = Robolectric.buildActivity(NBAMainActivity.class, note("nbagame://local/1", false));
        // The lifecycle is driven by hand so a second intent can arrive before the first resume.
        controller.create().start().postCreate(null);
        // This supplies a 1920x1080 surface.
        GameHost.surfaceCreated(controller.get(), 1920, 1080);
        controller.newIntent(note("nbagame://push/2", true));
        controller.resume();
        controller.newIntent(GameHost.launchIntent());
        controller.pause().resume();
        // On resume the push URL is delivered before the local one. The later plain intent and the
        // pause and resume deliver neither again.
        assertEquals(Arrays.asList("nativePushnoteReceived(nbagame://push/2)", "nativeLocalnoteReceived(nbagame://local/1)"),
                EngineCalls.calls.stream().filter(c -> c.contains("noteReceived")).collect(Collectors.toList()));
        controller.pause().stop().destroy();
    }

    @Test
    public void audioFocusFollowsWindowFocusAndUserMusic() {
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        AudioManager am = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audio = shadowOf(am);
        controller.windowFocusChanged(false).windowFocusChanged(true);
        // Gaining window focus requests audio focus.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertNotNull(request);
        assertFalse(AudioComponent.isUserMusicPlaying());

        controller.windowFocusChanged(false);
        // Losing window focus abandons that same request.
        assertEquals(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        audio.setIsMusicActive(true);
        controller.windowFocusChanged(true);
        // Regaining focus requests again with the same request. Because other music is now active,
        // the game reports user music as playing.
        assertEquals(request, audio.getLastAudioFocusRequest());
        assertTrue(AudioComponent.isUserMusicPlaying());

        AudioComponent.stopUserMusic();
        assertFalse(AudioComponent.isUserMusicPlaying());
        audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // After stopUserMusic, a transient duckable loss of focus makes the game report user music
        // as playing again.
        assertTrue(AudioComponent.isUserMusicPlaying());
        controller.pause().stop().destroy();
    }
}
