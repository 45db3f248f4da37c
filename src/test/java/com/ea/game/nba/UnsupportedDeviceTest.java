/*
 * Launches the game activity with no processor setup and none of the game shadows, so start-up
 * runs its real checks and stops at the unsupported-processor dialog.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.widget.Button;

import com.ea.gp.nbamobile_sea.R;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** On a processor without NEON the game shows the init error and Exit ends the process. */
@RunWith(RobolectricTestRunner.class)
public class UnsupportedDeviceTest {

    @Test
    public void unsupportedDeviceShowsTheErrorAndExitKillsTheProcess() {
        // setup() takes the activity through create, start, resume and visible. The idle that
        // follows runs whatever start-up posted, and that is when the dialog appears.
        ActivityController<NBAMainActivity> controller = Robolectric.buildActivity(NBAMainActivity.class).setup();
        GameHost.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NBAMainActivity activity = controller.get();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.neon_support_error_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.neon_support_error_message), shadowOf(dialog).getMessage());
        // The Google Play Games extension is absent, so start-up stopped before creating it.
        assertNull(activity.getGooglePlayGamesExtension());

        Button exit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.init_error_msgbox_exit_btn), exit.getText().toString());
        // Idling after the click lets the posted handler run, and that handler kills the app's own
        // process.
        exit.performClick();
        GameHost.idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        controller.pause().stop().destroy();
    }
}
