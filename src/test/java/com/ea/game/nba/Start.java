/*
 * Prints, without asserting, what a launch of the game activity leaves on screen, for checking by
 * eye.
 */
package com.ea.game.nba;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.ea.ironmonkey.components.SplashScreenComponent;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part for the game and prints what happens. It launches
 * NBAMainActivity from the launcher intent on a device with a 64-bit ARM processor, fires the
 * surface callbacks as the window system would, takes the activity through resume, prints the log
 * and a summary of what shows, then pauses, stops and destroys it. It asserts nothing.
 * Run it alone: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Sends Robolectric's captured Log output to standard out as it is written, so the game's
        // log lines print in order with the summary. It is set before the launch so that start-up
        // logging is included.
        ShadowLog.stream = System.out;
        GameHost.arm64();
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        NBAMainActivity activity = controller.get();

        System.out.println("==== What shows");
        // Walks the view tree from the content frame, which holds the game's views but not the
        // window decor.
        printView(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        System.out.println("splash enabled: " + SplashScreenComponent.GetSplashEnabled()
                + ", surface background: " + activity.getSurfaceView().getBackground());
        // getLatestAlertDialog returns null when no dialog was built and still returns a dismissed
        // one, so both cases are checked before the title and message are read.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (dialog != null && dialog.isShowing()
                ? shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage() : "none"));
        System.out.println("====");

        controller.pause().stop().destroy();
    }

    /**
     * Prints one line per view, depth first, indenting two spaces per level. The resource entry
     * name is looked up only when an id is set, because NO_ID has no entry and the lookup would
     * throw.
     */
    private static void printView(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
