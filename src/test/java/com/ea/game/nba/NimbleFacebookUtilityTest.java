/*
 * Checks NimbleFacebookUtility's static bridge between the engine and Facebook: login state, the
 * advertising id worker, web dialogs, permissions, the settings screen, the back button and the
 * airplane-mode check. Dialog outcomes reach the engine as Native* calls, which are posted to the
 * main looper, so calls() idles before draining EngineCalls. answer() finds the latest WebDialog
 * and optionally presses one of its buttons, which is how a user's choice is played back.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Facebook bridge's session, dialogs, permissions, device answers and back button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
public class NimbleFacebookUtilityTest {
    private ActivityController<NBAMainActivity> controller;

    @Before
    public void launch() {
        GameHost.arm64();
        controller = GameHost.launch(GameHost.launchIntent());
        // Drops the launch's own engine calls so each test's lists contain only the bridge's
        // calls.
        EngineCalls.calls.clear();
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    private static List<String> calls() {
        // Idles first so callbacks posted to the main looper have reached the log before it is
        // drained.
        GameHost.idle();
        return EngineCalls.take();
    }

    private static AlertDialog answer(int button) {
        GameHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog is a WebDialog that is still showing; a button of 0 only
        // returns the dialog without answering it.
        assertTrue(dialog instanceof WebDialog && dialog.isShowing());
        if (button != 0) {
            dialog.getButton(button).performClick();
        }
        return dialog;
    }

    @Test
    public void dialogsPermissionsAndDeviceAnswersForTheEngine() throws Exception {
        assertTrue(NimbleFacebookUtility.IsLoggedInToFacebook());
        assertEquals("1.0", NimbleFacebookUtility.getVersionNumber());
        String id = AdvertisingIdClient.getAdvertisingIdInfo(controller.get()).getId();
        assertFalse(id.isEmpty());
        for (int start = 0; start < 2; start++) { // the worker looks the id up again on each start
            // Clearing the cached id forces onStart's worker to look it up again instead of
            // keeping the earlier value.
            ReflectionHelpers.setStaticField(NimbleFacebookUtility.class, "advertiserId", null);
            NimbleFacebookUtility.onStart();
            GameHost.idleUntil(() -> !NimbleFacebookUtility.getAdvertisingId().isEmpty());
            assertEquals(id, NimbleFacebookUtility.getAdvertisingId());
        }

        assertTrue(NimbleFacebookUtility.SendInvite("f1,f2", "Play with me"));
        AlertDialog invite = answer(DialogInterface.BUTTON_POSITIVE);
        // The invite dialog lists its parameters one per line as "key: value", in the order
        // app_id, message, to.
        assertEquals("app_id: 0\nmessage: Play with me\nto: f1,f2", shadowOf(invite).getMessage().toString());
        assertTrue(NimbleFacebookUtility.PostToWall("desc", "http://l", "name", "http://p", "cap"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The positive answer to the invite completes it, and the negative answer to the wall post
        // cancels it.
        assertEquals(List.of("NativeSocialDialogCompleted()", "NativeSocialDialogCancelled()"), calls());

        assertFalse(NimbleFacebookUtility.hasGrantedPermission("email"));
        assertTrue(NimbleFacebookUtility.requestPermissions("email,user_friends"));
        // Requesting permissions reports one session state update, after which each requested
        // permission counts as granted.
        assertEquals(List.of("NativeSocialSessionStateUpdated()"), calls());
        assertTrue(NimbleFacebookUtility.hasGrantedPermission("user_friends"));

        NimbleFacebookUtility.showSetAirplaneMode();
        GameHost.idle();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        // The settings intent carries exactly FLAG_ACTIVITY_NEW_TASK and no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
        NimbleFacebookUtility.handleBackButton();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void failedAndEmptyDialogOutcomesAndTheAirplaneModeRule() {
        NimbleFacebookUtility.showAFacebookDialog("feed", new Bundle());
        // A feed dialog opened with an empty bundle and answered positively is reported to the
        // engine as cancelled.
        answer(DialogInterface.BUTTON_POSITIVE);
        NimbleFacebookUtility.PostToWall("desc", "http://l", "name", "http://p", "cap");
        WebDialog.OnCompleteListener listener = ReflectionHelpers.getField(answer(0), "listener");
        // The dialog's listener is called directly with an error, which reaches the engine with
        // the exception's message.
        listener.onComplete(null, new FacebookException("network down"));
        assertEquals(List.of("NativeSocialDialogCancelled()", "NativeSocialDialogError(network down)"), calls());

        Context c = controller.get();
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Settings.Global.putString(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS, "cell,bluetooth,wifi");
        Settings.Global.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Airplane mode counts as active only when the setting is on, the radios list includes
        // wifi and wifi is off; each of the following checks breaks one of these conditions in
        // turn.
        assertFalse(NimbleFacebookUtility.isAirplaneModeActive());
        Settings.Global.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(NimbleFacebookUtility.isAirplaneModeActive());
        wifi.setWifiEnabled(true);
        assertFalse(NimbleFacebookUtility.isAirplaneModeActive());
        wifi.setWifiEnabled(false);
        Settings.Global.putString(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS, "cell,bluetooth");
        assertFalse(NimbleFacebookUtility.isAirplaneModeActive());
    }
}
