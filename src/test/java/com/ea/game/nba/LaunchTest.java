/*
 * Launches NBAMainActivity from the launcher intent with an extra and a data URL, then checks what
 * the engine was handed and what the activity set up. Engine calls are read in order from
 * EngineCalls, so the test can check that the start argument comes first and that
 * pre-initialisation runs before native creation. It also checks the surface view, the main
 * layout, the splash and the Play Games extension, and that no alert dialog was raised.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ea.ironmonkey.IsisSurfaceView;
import com.ea.ironmonkey.components.SplashScreenComponent;

import com.ea.gp.nbamobile_sea.R;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
public class LaunchTest {

    @Test
    public void launchGivesTheEngineItsArgumentsUrlAndSurfaceWithSplash() {
        GameHost.arm64();
        Intent intent = GameHost.launchIntent();
        // The "mode" extra should reach the engine as a start argument, and the data URL as the
        // launch URL.
        intent.putExtra("mode", "career");
        intent.setData(Uri.parse("nbagame://promo/7"));

        ActivityController<NBAMainActivity> controller = GameHost.launch(intent);
        NBAMainActivity activity = controller.get();

        assertTrue(activity.getSurfaceView() instanceof IsisSurfaceView);
        assertNotNull(activity.findViewById(R.id.mainlayout));
        // Index 0 means the intent's extra is passed to the engine before any other native call.
        assertEquals(0, EngineCalls.calls.indexOf("SetStartArgument(mode,career)"));
        // Pre-initialisation must run before native creation; indexOf returns -1 for a call that
        // is absent, which would also make this comparison fail when nativeOnCreate is missing.
        assertTrue(EngineCalls.calls.indexOf("PreInitNative()") < EngineCalls.calls.indexOf("nativeOnCreate()"));
        assertTrue(EngineCalls.has("nativeHandleLaunchURL(nbagame://promo/7)"));
        assertTrue(SplashScreenComponent.GetSplashEnabled());
        // The surface gets a background drawable while the splash is enabled.
        assertNotNull(activity.getSurfaceView().getBackground());
        assertNotNull(activity.getGooglePlayGamesExtension());
        // No alert dialog at launch, so none of the launch checks raised a warning.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.pause().stop().destroy();
    }
}
