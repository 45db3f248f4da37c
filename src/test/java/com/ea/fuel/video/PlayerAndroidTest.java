/*
 * These tests drive PlayerAndroid the way the engine does, on a launched game activity. Setup
 * launches the game, registers a fake video for URL and runs init on a separate thread while the
 * main looper is idled. It then switches the shadow MediaPlayer to ASSERT, so any call the player
 * makes in an illegal state fails the test. The tests cover loading, playing, completing and
 * destroying a video, bundled assets, pause and stop rules, letterboxing, error text and surface
 * loss.
 */
package com.ea.fuel.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.ea.game.nba.NBAMainActivity;

import java.io.IOException;

import host.GameHost;
import shadows.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The engine's video player on the started game activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowPlayerAndroid.class })
public class PlayerAndroidTest {
    static final String URL = "https://cdn.example/v.mp4";

    ActivityController<NBAMainActivity> controller;
    PlayerAndroid player;

    /** The engine calls from its own thread; the main looper runs what it posts. */
    static void onEngineThread(Runnable call) throws InterruptedException {
        // Idling the main looper while the thread lives lets engine calls that wait on main-thread
        // work finish; without it they would block forever. join then waits out the thread's last
        // steps.
        Thread engine = new Thread(call);
        engine.start();
        while (engine.isAlive()) {
            GameHost.idle();
        }
        engine.join();
    }

    /** Prepared on the next idle; the game's frame loop runs the clock fast, so it lasts as long as it can. */
    static final MediaInfo VIDEO = new MediaInfo(Integer.MAX_VALUE, 0);

    ShadowMediaPlayer media() {
        // This reads the player's current MediaPlayer on every call, so the shadow always matches
        // the player's field at that moment.
        return shadowOf(player.mMediaPlayer);
    }

    @Before
    public void startGameAndPlayer() throws InterruptedException {
        // EngineCalls.calls is static and outlives each test, so it is emptied first.
        EngineCalls.calls.clear();
        GameHost.arm64();
        controller = GameHost.launch(GameHost.launchIntent());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), VIDEO);
        player = new PlayerAndroid();
        onEngineThread(player::init);
        // This is set after init because init created the MediaPlayer it applies to.
        media().setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
    }

    @After
    public void endGame() {
        controller.pause().stop().destroy();
    }

    @Test
    public void engineLoadsPlaysAndDestroysAVideoFromItsThread() throws InterruptedException {
        RelativeLayout layout = PlayerAndroid.mRelativeLayout;
        assertSame(controller.get().findViewById(com.ea.gp.nbamobile_sea.R.id.mainlayout), layout);
        // init added the player's surface view to the activity's main layout.
        assertSame(layout, player.mSurfaceView.getParent());
        Point size = new Point();
        controller.get().getWindowManager().getDefaultDisplay().getRealSize(size);
        // Until a frame is set, the surface covers the display's full real size.
        assertFrame(0, 0, size.x, size.y);

        player.load(URL);
        player.play();
        // The video prepares on this idle. OnPrepared carries video width 0, height 0 and the
        // duration MAX_VALUE.
        GameHost.idle();
        assertTrue(EngineCalls.has("OnPreparedNativeImpl(0,0," + Integer.MAX_VALUE + ")"));
        assertTrue(player.isPlaying());
        media().invokeCompletionListener();
        assertTrue(EngineCalls.has("OnCompletionNativeImpl()"));

        // The shadow is captured before destroy so its END state can still be read afterwards.
        ShadowMediaPlayer media = media();
        onEngineThread(player::destroy);
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
        // destroy takes the surface view out again, leaving the layout with one child.
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void bundledVideoLosesItsPrefixAndStartsAtOnce() {
        // the framework's assets are in every app's asset manager
        ShadowMediaPlayer.setMediaInfoProvider(source -> VIDEO);
        // The "appbundle:" prefix is dropped and the rest opened as an asset. The player reaches
        // PREPARED at once, with no idle.
        player.load("appbundle:/images/clock_font.png");
        assertEquals(PREPARED, media().getState());
        player.play();
        assertEquals(STARTED, media().getState());

        // A missing asset is reported with the prefix-free path "movies/intro.mp4" in the
        // exception.
        player.load("appbundle:/movies/intro.mp4");
        assertTrue(EngineCalls.has("OnErrorNativeImpl(Failed to open video: appbundle:/movies/intro.mp4"
                + " - Exception: java.io.FileNotFoundException: movies/intro.mp4)"));
    }

    @Test
    public void pauseOnlyWhilePlayingAndStopNeedsANewPrepare() {
        player.load(URL);
        // A pause before preparation ends is ignored; under ASSERT it would otherwise fail.
        player.pause();
        GameHost.idle();
        // A pause while only prepared is also ignored, leaving the state PREPARED.
        player.pause();
        assertEquals(PREPARED, media().getState());
        player.play();
        player.pause();
        // The second pause is ignored because the video is no longer playing.
        player.pause();
        assertEquals(PAUSED, media().getState());
        player.play();
        assertEquals(STARTED, media().getState());
        player.stop();
        // After stop, both pause and play are ignored, so the state stays STOPPED until a new
        // prepare.
        player.pause();
        player.play();
        assertEquals(STOPPED, media().getState());
    }

    void assertFrame(int x, int y, int width, int height) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) player.mSurfaceView.getLayoutParams();
        // Comparing one string shows all four values together when the check fails.
        assertEquals(x + "," + y + " " + width + "x" + height, p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height);
    }

    @Test
    public void videoIsLetterboxedOrPillarboxedInItsFrame() {
        // With no video size known yet, the frame is used as given.
        player.onSetFrame(10, 20, 1000, 1000);
        assertFrame(10, 20, 1000, 1000);
        ReflectionHelpers.setField(media(), "videoWidth", 1920);
        ReflectionHelpers.setField(media(), "videoHeight", 1080);
        player.onVideoSizeChanged(player.mMediaPlayer, 1920, 1080);
        // 1920x1080 in 1000x1000 is width-bound: height is 1000*1080/1920, about 562, and y is
        // 20+(1000-562)/2=239.
        assertFrame(10, 239, 1000, 562);
        player.onSetFrame(100, 0, 2000, 500);
        // 1920x1080 in 2000x500 is height-bound: width is 500*1920/1080, about 888, and x is
        // 100+(2000-888)/2=656.
        assertFrame(656, 0, 888, 500);
    }

    @Test
    public void errorsReachTheEngineAsText() {
        // setDataSource for this source now throws, which exercises the "Failed to open video"
        // path.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://x/"), new IOException("offline"));
        player.load("http://x/");
        assertTrue(EngineCalls.has("OnErrorNativeImpl(Failed to open video: http://x/ - Exception: java.io.IOException: offline)"));
        media().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        // Codes with no known name are sent as the number followed by "(Unexpected)".
        media().invokeErrorListener(7, 3);
        assertTrue(EngineCalls.has("OnErrorNativeImpl(MEDIA_ERROR_SERVER_DIED : MEDIA_ERROR_IO)"));
        assertTrue(EngineCalls.has("OnErrorNativeImpl(7 (Unexpected) : 3 (Unexpected))"));
        // No completion call follows any of these errors.
        assertFalse(EngineCalls.has("OnCompletionNativeImpl()"));
    }

    void surface(boolean destroyed, boolean created) {
        // Each SurfaceHolder callback is called directly, destroyed before created when both are
        // asked for.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(player.mSurfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (destroyed) callback.surfaceDestroyed(holder);
            if (created) callback.surfaceCreated(holder);
        }
    }

    @Test
    public void surfaceCallbacksPauseAndResumeWhatTheEnginePlays() {
        player.load(URL);
        player.play();
        GameHost.idle();
        surface(true, false);
        // Losing the surface pauses a playing video, and a new surface starts it again.
        assertEquals(PAUSED, media().getState());
        surface(false, true);
        assertEquals(STARTED, media().getState());
        player.pause();
        surface(true, true);
        // A video the engine paused stays paused across a surface loss and recreation.
        assertEquals(PAUSED, media().getState());
    }
}
