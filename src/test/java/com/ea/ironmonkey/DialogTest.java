/*
 * Tests the engine's blocking dialog calls: the engine thread asks for a message or a text prompt
 * and waits, while the main thread shows the dialog and answers. engine() reproduces that split
 * with a real second thread and Robolectric's main looper. The tests check which index each button
 * layout returns, what the prompt keeps, and how a pause refuses or clears a dialog.
 */
package com.ea.ironmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.ea.game.nba.NBAMainActivity;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.GameComponent;

import host.GameHost;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The engine's dialogs; the engine calls them from its own thread and waits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
public class DialogTest {
    // Written by the component registered in the pause test: askDuringPause turns its ShowMessage
    // call on, and duringPause keeps the result.
    static int duringPause;
    static boolean askDuringPause;
    ActivityController<NBAMainActivity> c;
    GameActivity a;

    @Before
    public void launch() {
        GameHost.arm64();
        c = GameHost.launch(GameHost.launchIntent());
        a = c.get();
    }

    @After
    public void close() {
        c.pause().stop().destroy();
    }

    /** Runs the call on an engine thread, acts on the dialog it shows, and returns what the call returned. */
    static int engine(Callable<Integer> call, Consumer<AlertDialog> act) throws Exception {
        // The reset means getLatestAlertDialog below can only return the dialog this call shows.
        ShadowAlertDialog.reset();
        FutureTask<Integer> t = new FutureTask<>(call);
        Thread th = new Thread(t);
        th.start();
        while (th.getState() != Thread.State.WAITING) Thread.yield();
        // The loop above spins until the engine thread blocks, which happens once it has posted
        // the dialog and is waiting for the answer; a call that never blocks would leave it
        // spinning. Idling then runs the posted work so the dialog is showing.
        GameHost.idle();
        act.accept(ShadowAlertDialog.getLatestAlertDialog());
        // Idling again runs the click handler, which releases the waiting thread before the join.
        GameHost.idle();
        th.join();
        return t.get();
    }

    static Consumer<AlertDialog> click(int which) {
        return d -> d.getButton(which).performClick();
    }

    @Test
    public void dialogsReturnThePressedButtonAndThePromptText() throws Exception {
        // With two buttons, the neutral button returns 1.
        assertEquals(1, engine(() -> a.ShowMessage("Quit?", new String[] { "Yes", "No" }), d -> {
            assertEquals("Quit?", shadowOf(d).getMessage());
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }));
        // A two-button prompt returns 0 for the positive button and keeps the typed text for
        // GetTextPrompt.
        assertEquals(0, engine(() -> a.ShowTextPrompt("Bob", "Name?", new String[] { "OK", "Cancel" }), d -> {
            ((EditText) shadowOf(d).getView()).setText("Ann");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }));
        assertEquals("Ann", a.GetTextPrompt());
    }

    @Test
    public void buttonsMapToIndicesForOneTwoToThreeAndMoreButtons() throws Exception {
        // With one button, pressing it returns -1, not 0.
        assertEquals(-1, engine(() -> a.ShowMessage("Done", new String[] { "OK" }), d -> {
            assertEquals("Done", shadowOf(d).getMessage());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }));
        // With three buttons, the negative button returns 2.
        assertEquals(2, engine(() -> a.ShowMessage("m", new String[] { "a", "b", "c" }), click(DialogInterface.BUTTON_NEGATIVE)));
        // Four or more buttons become a list. The message moves into a custom TextView, and the
        // clicked item's position is returned.
        assertEquals(3, engine(() -> a.ShowMessage("Pick", new String[] { "a", "b", "c", "d" }), d -> {
            assertEquals("Pick", ((TextView) shadowOf(d).getView()).getText().toString());
            shadowOf(d).clickOnItem(3);
        }));
        // For a prompt with four buttons, the prompt text goes to the title, the edit text is the
        // custom view, and the clicked item's position is returned.
        assertEquals(1, engine(() -> a.ShowTextPrompt("Bob", "Pick", new String[] { "a", "b", "c", "d" }), d -> {
            assertEquals("Pick", shadowOf(d).getTitle());
            ((EditText) shadowOf(d).getView()).setText("Ann");
            shadowOf(d).clickOnItem(1);
        }));
        assertEquals("Ann", a.GetTextPrompt());
    }

    @Test
    public void aDialogIsRefusedDuringAPauseAndAnOpenOneIsClearedWithMinusOne() throws Exception {
        // The component stays registered with the ComponentManager singleton after this test. Its
        // dialog call is therefore guarded by askDuringPause, which is switched off again before
        // teardown pauses the activity.
        ComponentManager.getInstance().add(new GameComponent() {
            @Override public void onPause() { if (askDuringPause) duringPause = GameActivity.GetInstance().ShowMessage("m", new String[] { "OK" }); }
        });
        askDuringPause = true;
        assertEquals(-1, engine(() -> a.ShowMessage("m", new String[] { "a", "b" }), d -> {
            // Pausing dismisses the open dialog, and its waiting call returns -1. The component's
            // own ShowMessage during that pause is refused at once with -2 instead of blocking the
            // main thread.
            c.pause();
            assertFalse(d.isShowing());
        }));
        askDuringPause = false;
        assertEquals(-2, duringPause);
        // The activity is resumed so that close() can pause, stop and destroy it from the resumed
        // state.
        c.resume();
    }
}
