/*
 * Drives Play Games sign-in and achievements through the extension that NBAMainActivity creates,
 * so screen results travel through the activity by way of receiveResult. Launching is deferred to
 * each test so an account can be seeded before the activity starts, which exercises silent sign-in
 * at launch. Engine callbacks are read from EngineCalls with calls(), which drains the log on each
 * use. Sign-in uses request code 9876 and the achievements screen 42251.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertArrayEquals;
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
import shadows.ShadowGooglePlayGamesExtension;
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

/** Play Games sign-in and achievements through the extension the game activity makes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowGooglePlayGamesExtension.class })
public class GooglePlayGamesExtensionTest {
    private ActivityController<NBAMainActivity> controller;
    private GooglePlayGamesExtension games;
    private ShadowActivity screens;

    @Before
    public void signOut() {
        // Only sign-out and the ABI setup run before each test; the activity is launched later by
        // launch() so a test can seed an account first.
        Auth.GoogleSignInApi.signOut(null);
        GameHost.arm64();
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    private void launch() {
        controller = GameHost.launch(GameHost.launchIntent());
        // The activity's own extension is used, so results delivered to the activity reach it
        // through the activity's result handling.
        games = controller.get().getGooglePlayGamesExtension();
        screens = shadowOf(controller.get());
    }

    private static List<String> calls() {
        return EngineCalls.take().stream().filter(c -> c.startsWith("on")).collect(Collectors.toList());
    }

    private Intent nextScreen(String action, int requestCode) {
        ShadowActivity.IntentForResult started = screens.getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private void signIn(Intent account) {
        Intent request = nextScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN", 9876);
        // Delivers the account to the activity as the sign-in screen's result, mirroring what a
        // real sign-in returns.
        screens.receiveResult(request, Activity.RESULT_OK, account);
    }

    @Test
    public void loginAchievementsAndSignOutFromTheAchievementsScreen() {
        launch();
        games.login();
        signIn(new Intent().putExtra("id", "p1").putExtra("serverAuthCode", "code1"));
        // This account has no id token, so the first argument of onLoginComplete is empty and the
        // second is the server auth code.
        assertEquals(List.of("onLoginComplete(,code1)"), calls());
        assertEquals("p1", games.getCurrentPlayerId());

        games.unlockAchievement("gpg-a");
        games.updateAchievement("gpg-b", 3);
        games.showAchievements();
        Intent shown = nextScreen("com.google.android.gms.games.SHOW_ACHIEVEMENTS", 42251);
        assertEquals(3, shown.getBundleExtra("steps").getInt("gpg-b"));
        assertArrayEquals(new String[] { "gpg-a" }, shown.getStringArrayExtra("unlocked"));

        // A reconnect-required result from the achievements screen signs out and tells the engine
        // to force a logout.
        screens.receiveResult(shown, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(List.of("onForceLogout()"), calls());
        assertNull(games.getCurrentPlayerId());
    }

    @Test
    public void silentSignInAutoLoginSignInResultsAndDisconnect() {
        // Building a sign-in result seeds the shadow's signed-in account, so the launch that
        // follows signs in silently and reports code2 without any screen.
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent().putExtra("id", "p2").putExtra("serverAuthCode", "code2"));
        launch();
        assertEquals(List.of("onLoginComplete(,code2)"), calls());
        games.login();
        // Logging in while already signed in reports completion again and starts no screen.
        assertEquals(List.of("onLoginComplete(,code2)"), calls());

        games.disconnect();
        assertNull(games.getCurrentPlayerId());
        games.autoLogin();
        Intent request = nextScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN", 9876);
        games.autoLogin();
        // A second autoLogin while a sign-in request is still open starts nothing more.
        assertNull(screens.getNextStartedActivityForResult());
        screens.receiveResult(request, Activity.RESULT_CANCELED, new Intent());
        assertEquals(List.of("onLoginError()"), calls());
        games.login();
        // A cancelled sign-in with null result data still yields exactly one login error.
        screens.receiveResult(nextScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN", 9876), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("onLoginError()"), calls());

        games.login();
        // This account carries no server auth code; completing sign-in with it yields a login
        // error.
        signIn(new Intent().putExtra("id", "p3"));
        games.login();
        assertEquals(List.of("onLoginError()", "onLoginError()"), calls());
        // The login right after that failed sign-in also reports an error, and no further sign-in
        // screen is started.
        assertNull(screens.getNextStartedActivityForResult());
    }
}
