/*
 * Drives the older Play Games extension by hand against a launched NBAMainActivity, with the
 * sign-in and games screens stood in by shadows. The extension is built directly around the
 * activity, so results are passed to its onActivityResult by the test rather than routed through
 * the activity. Engine callbacks are recorded in EngineCalls; calls() drains that log, so each
 * assertion sees only what happened since the last drain. Each test walks one sequence of login,
 * achievement and sign-out calls, and asserts what was started and what reached the engine.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.games.GamesActivityResultCodes;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowGooglePlayExtension;
import shadows.ShadowNBAMainActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The older Play Games extension, driven as its activity would drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowGooglePlayExtension.class })
public class GooglePlayExtensionTest {
    // A sign-in result carrying a player id, an id token and a server auth code; the last two
    // become the two arguments of onLoginComplete.
    private static final Intent ACCOUNT = new Intent().putExtra("id", "p1").putExtra("idToken", "tok").putExtra("serverAuthCode", "code");
    private ActivityController<NBAMainActivity> controller;
    private GooglePlayExtension play;
    private ShadowActivity screens;

    @Before
    public void launch() {
        // Clears any account left signed in by an earlier test, because the sign-in state lives in
        // static shadow state.
        Auth.GoogleSignInApi.signOut(null);
        GameHost.arm64();
        controller = GameHost.launch(GameHost.launchIntent());
        screens = shadowOf(controller.get());
        // The extension is made here, not taken from the activity, so only this instance sees the
        // results the test hands it.
        play = new GooglePlayExtension(controller.get(), null);
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    private static List<String> calls() {
        // Drains the whole log and keeps only the engine callbacks whose names start with "on",
        // dropping other recorded calls.
        return EngineCalls.take().stream().filter(c -> c.startsWith("on")).collect(Collectors.toList());
    }

    private Intent nextScreen(String action, int requestCode) {
        // Pops the oldest activity started for a result and checks both its action and its request
        // code before returning its intent.
        ShadowActivity.IntentForResult started = screens.getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void loginAchievementsAndSignOutFromTheAchievementsScreen() {
        play.onStart();
        // Discards whatever onStart reported, so the login assertions see only the login's own
        // callbacks.
        calls();
        play.login();
        nextScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN", 42248);
        // The result goes straight to the extension with the same request code the sign-in screen
        // was started with, 42248.
        play.onActivityResult(42248, Activity.RESULT_OK, ACCOUNT);
        assertEquals(List.of("onLoginComplete(tok,code)"), calls());
        assertEquals("p1", play.getCurrentPlayerId());

        play.unlockAchievement("gp-a");
        play.updateAchievement("gp-b", 2);
        play.showAchievements();
        Intent shown = nextScreen("com.google.android.gms.games.SHOW_ACHIEVEMENTS", 42230);
        // The achievements screen carries the step counts in a bundle and the unlocked ids as a
        // string array, so both earlier calls can be checked.
        assertEquals(2, shown.getBundleExtra("steps").getInt("gp-b"));
        assertEquals("gp-a", shown.getStringArrayExtra("unlocked")[0]);

        // A reconnect-required result from the achievements screen signs the player out and tells
        // the engine to force a logout.
        play.onActivityResult(42230, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(List.of("onForceLogout()"), calls());
        assertNull(play.getCurrentPlayerId());
        assertNull(Auth.GoogleSignInApi.signedInAccount());
    }

    @Test
    public void autoLoginSignInResultsReconnectAndDisconnect() {
        play.autoLogin();
        play.onStart();
        play.autoLogin();
        play.onStart();
        play.onActivityResult(42248, Activity.RESULT_CANCELED, new Intent());
        // With no account signed in, these five steps, two autoLogin calls, two onStart calls and
        // a cancelled sign-in, yield exactly three login errors in this order.
        assertEquals(List.of("onLoginError()", "onLoginError()", "onLoginError()"), calls());

        // An account with no id token and no server auth code completes login with two empty
        // arguments, as in "onLoginComplete(,)".
        play.onActivityResult(42248, Activity.RESULT_OK, new Intent().putExtra("id", "p2"));
        play.onStop();
        play.onStart();
        play.autoLogin();
        // Once signed in, one of the stop, start and autoLogin steps reports a second login
        // completion without asking for a new sign-in.
        assertEquals(List.of("onLoginComplete(,)", "onLoginComplete(,)"), calls());
        assertEquals("p2", play.getCurrentPlayerId());

        play.disconnect();
        assertNull(play.getCurrentPlayerId());
        assertNull(Auth.GoogleSignInApi.signedInAccount());
        // After a disconnect, asking for achievements opens the sign-in screen instead, and
        // nothing else is started or reported.
        play.showAchievements();
        nextScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN", 42248);
        assertNull(screens.getNextStartedActivityForResult());
        assertEquals(List.of(), calls());
    }
}
