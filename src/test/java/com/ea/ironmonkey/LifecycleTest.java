/*
 * Checks that activity lifecycle and focus changes reach both the registered game components and
 * the engine's native entry points, and that destroy ends the activity's main and pump threads. A
 * static block registers one component that appends each callback it gets to seen. The shadows
 * append native calls to EngineCalls, and engine() keeps only the lifecycle and focus ones. Each
 * test empties both records after launch, so the asserts compare only the calls made by the steps
 * under test.
 */
package com.ea.ironmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.ea.game.nba.NBAMainActivity;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.GameComponent;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Lifecycle and focus reach the components and the engine; destroy ends both threads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
public class LifecycleTest {
    // Static because the component that fills it is added once, in the static block; tests clear
    // it before the steps they check.
    static final List<String> seen = new ArrayList<>();

    static {
        // Must run before NBAMainActivity is first loaded, so it sits in the static block ahead of
        // any test that builds the activity.
        GameHost.arm64();
        // The component does not override onStart, so a start reaches the engine but adds nothing
        // to seen; the expected lists below differ by exactly that step.
        ComponentManager.getInstance().add(new GameComponent() {
            @Override public void onPause() { seen.add("pause"); }
            @Override public void onResume() { seen.add("resume"); }
            @Override public void onStop() { seen.add("stop"); }
            @Override public void onRestart() { seen.add("restart"); }
            @Override public void onDestroy() { seen.add("destroy"); }
            @Override public void onWindowFocusChanged(boolean f) { seen.add("focus " + f); }
        });
    }

    // Keeps lifecycle and focus calls only: "nativeOnResume()" stays, while
    // "nativeSurfaceChanged(...)" and "nativeTouchEvent(...)" are dropped. The whole record is
    // then cleared, matched or not, so the next call sees only newer calls.
    static List<String> engine() {
        List<String> l = new ArrayList<>();
        for (String c : EngineCalls.calls)
            if (c.matches("nativeOn(Pause|Resume|Start|Stop|Restart|Destroy|FocusChanged).*")) l.add(c);
        EngineCalls.calls.clear();
        return l;
    }

    @Test
    public void lifecycleReachesComponentsAndEngineAndDestroyEndsBothThreads() throws Exception {
        // The activity comes back created, started, given a surface, resumed and focused.
        ActivityController<NBAMainActivity> c = GameHost.launch(GameHost.launchIntent());
        GameActivity a = c.get();
        // Throws away the calls made during launch.
        engine();
        seen.clear();
        // Advancing the main looper by a second also runs tasks posted with a delay, so the
        // immersive system UI flags are in place before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                a.getWindow().getDecorView().getSystemUiVisibility());

        // Loses focus, goes down to stopped, comes back up to resumed, then goes down again to
        // destroyed; every step is expected in the engine's record in the same order.
        c.windowFocusChanged(false).pause().stop().restart().start().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("nativeOnFocusChanged(false)", "nativeOnPause()", "nativeOnStop()", "nativeOnRestart()", "nativeOnStart()",
                "nativeOnResume()", "nativeOnPause()", "nativeOnStop()", "nativeOnDestroy()"), engine());
        assertEquals(Arrays.asList("focus false", "pause", "stop", "restart", "resume", "pause", "stop", "destroy"), seen);
        // The pump thread is read by reflection, while the main thread's field is reached
        // directly. The join is bounded at ten seconds, so a thread that never ends fails the test
        // instead of hanging it.
        Thread pump = ReflectionHelpers.getField(a, "m_PumpThread");
        a.m_MainThread.join(10000);
        assertFalse(a.m_MainThread.isAlive());
        assertFalse(pump.isAlive());
    }

    @Test
    public void repeatedOrOutOfOrderCallbacksAreIgnoredAndNoSurfaceSkipsPauseAndStop() {
        // Built without GameHost.launch, so no surface is ever given; the expected record shows
        // that pause and stop then reach no engine call, and only destroy does.
        ActivityController<NBAMainActivity> c = Robolectric.buildActivity(NBAMainActivity.class, GameHost.launchIntent());
        c.create().start().resume();
        engine();
        c.pause().stop().destroy();
        assertEquals(Collections.singletonList("nativeOnDestroy()"), engine());

        // Each controller step is repeated by a direct call on the activity, and onStart and
        // onResume are also called right after launch. None of the repeats may reach the engine,
        // so exactly one pause, stop and destroy are expected.
        c = GameHost.launch(GameHost.launchIntent());
        GameActivity a = c.get();
        engine();
        a.onStart();
        a.onResume();
        c.pause();
        a.onPause();
        c.stop();
        a.onStop();
        a.onPause();
        c.destroy();
        a.onDestroy();
        assertEquals(Arrays.asList("nativeOnPause()", "nativeOnStop()", "nativeOnDestroy()"), engine());

        // The surface is destroyed while the activity is stopped. Restart, start and resume still
        // reach the engine, but the later pause and stop do not, because there is no surface.
        c = GameHost.launch(GameHost.launchIntent());
        engine();
        c.pause().stop();
        // Plays the window system: every callback the activity registered on the holder is told
        // the surface is gone.
        for (SurfaceHolder.Callback callback : GameHost.holder(c.get()).getCallbacks()) {
            callback.surfaceDestroyed(GameHost.holder(c.get()));
        }
        c.restart().start().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("nativeOnPause()", "nativeOnStop()", "nativeOnRestart()", "nativeOnStart()", "nativeOnResume()",
                "nativeOnDestroy()"), engine());
    }
}
