/*
 * Feeds input through the real activity and surface view and checks, in order, the exact native
 * calls that EngineCalls records, with ShadowKeyboardInputConnection installed for the
 * soft-keyboard path. The helpers build events with chosen device ids, scancodes and pointer ids
 * that differ from the pointer indices, so each recorded argument can be traced back to its
 * source. Setup clears the record after the launch, so every list starts with the test's first
 * event.
 */
package com.ea.ironmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Selection;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.ea.game.nba.NBAMainActivity;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.GameComponent;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowKeyboardInputConnection;
import shadows.ShadowNBAMainActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** Touch, keys and gamepad, and the soft keyboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowKeyboardInputConnection.class })
public class InputTest {
    ActivityController<NBAMainActivity> c;
    GameActivity a;
    View v;

    @Before
    public void launch() {
        GameHost.arm64();
        c = GameHost.launch(GameHost.launchIntent());
        a = c.get();
        v = a.getSurfaceView();
        EngineCalls.calls.clear();
    }

    @After
    public void close() {
        c.pause().stop().destroy();
    }

    // Pointer ids are 3, 7, 11 and so on, never equal to the pointer index, so a call that sent
    // the index instead of the id would show in the record. xy holds x,y pairs, and an odd
    // trailing value is dropped by n = xy.length / 2.
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] q = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = 3 + 4 * i;
            q[i] = new MotionEvent.PointerCoords();
            q[i].x = xy[2 * i];
            q[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, p, q, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    // Builds a one-pointer joystick event from device 9 that sets seven axes: stick x and y, Z,
    // both triggers, and the hat.
    static MotionEvent stick(float x, float y, float z, float lt, float rt, float hx, float hy) {
        MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] q = { new MotionEvent.PointerCoords() };
        float[] vals = { x, y, z, lt, rt, hx, hy };
        int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y };
        for (int i = 0; i < axes.length; i++) q[0].setAxisValue(axes[i], vals[i]);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, p, q, 0, 0, 1, 1, 9, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    static KeyEvent key(int action, int code, int source) {
        // Device id 5 and scancode 30 both appear as arguments in the record.
        KeyEvent e = new KeyEvent(0, 0, action, code, 0, 0, 5, 30);
        e.setSource(source);
        return e;
    }

    boolean press(int code, int source) {
        // The non-short-circuit & still sends the up event when the down event is not handled, and
        // the result is true only if both events are handled.
        return a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, source)) & a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, source));
    }

    @Test
    public void touchKeysAndGamepadReachTheEngine() {
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        assertTrue(press(KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD));
        assertTrue(press(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        a.dispatchGenericMotionEvent(stick(0.5f, -0.25f, 0, 0, 0, 0, 0));
        // A key records its key code, scancode and repeat count on down, and its code and scancode
        // on up; KEYCODE_A is 29. Gamepad buttons carry device 5 and a button number. The stick
        // sends device 9 with its x and y.
        assertEquals(Arrays.asList("nativeTouchEvent(0,3,10.0,20.0)", "nativeOnPhysicalKeyDown(29,30,0)", "nativeOnPhysicalKeyUp(29,30)",
                "nativeOnGameControllerButton(5,16,0,true)", "nativeOnGameControllerButton(5,16,0,false)",
                "nativeOnGameControllerMotion(9,3,0.5,-0.25)"), EngineCalls.calls);
    }

    @Test
    public void touchSendsPointerIdsOfPointerActionsAndHistoryFirstWhenEnabled() {
        // POINTER_DOWN for index 1 reports action 5 with that pointer's id 7 and its coordinates.
        // A plain POINTER_UP is index 0, which gives id 3.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 10, 20, 30, 40));
        MotionEvent m = touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41);
        MotionEvent.PointerCoords[] q = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        q[0].x = 12;
        q[1].x = 32;
        // addBatch makes (12,0) and (32,0) the current samples and pushes (11,21) and (31,41) into
        // history.
        m.addBatch(1, q, 0);
        v.dispatchTouchEvent(m);
        ReflectionHelpers.setField(a, "m_EnableHistoricalEvents", true);
        // Without the flag, only the current samples are sent. With m_EnableHistoricalEvents set,
        // each historical sample goes first and then the current ones, each pointer reported by
        // its id.
        v.dispatchTouchEvent(m);
        assertEquals(Arrays.asList("nativeTouchEvent(5,7,30.0,40.0)", "nativeTouchEvent(6,3,10.0,20.0)",
                "nativeTouchEvent(2,3,12.0,0.0)", "nativeTouchEvent(2,7,32.0,0.0)",
                "nativeTouchEvent(2,3,11.0,21.0)", "nativeTouchEvent(2,7,31.0,41.0)",
                "nativeTouchEvent(2,3,12.0,0.0)", "nativeTouchEvent(2,7,32.0,0.0)"), EngineCalls.calls);
    }

    @Test
    public void dpadReportsOnlyChangedDirectionsAndTriggersFillBothSlots() {
        // Only an axis or hat direction that changed since the last event is sent. The first event
        // sends the left trigger, with 0.75 in both values, and hat y -1 as button 1 down. The
        // second adds Z, the right trigger at 0.3 in both values, and hat x 1 as button 8, while
        // the unchanged trigger and hat y send nothing. The third only releases button 1.
        a.dispatchGenericMotionEvent(stick(0, 0, 0, 0.75f, 0, 0, -1));
        a.dispatchGenericMotionEvent(stick(0, 0, 0.1f, 0.75f, 0.3f, 1, -1));
        a.dispatchGenericMotionEvent(stick(0, 0, 0.1f, 0.75f, 0.3f, 1, 0));
        assertEquals(Arrays.asList("nativeOnGameControllerMotion(9,16,0.75,0.75)", "nativeOnGameControllerButton(9,1,0,true)",
                "nativeOnGameControllerMotion(9,12,0.1,0.0)", "nativeOnGameControllerMotion(9,32,0.3,0.3)",
                "nativeOnGameControllerButton(9,8,0,true)", "nativeOnGameControllerButton(9,1,0,false)"), EngineCalls.calls);
    }

    @Test
    public void systemKeysGoOnToThePlatformAfterTheEngine() {
        boolean[] back = { false };
        ComponentManager.getInstance().add(new GameComponent() {
            @Override public void onBackPressed() { back[0] = true; }
        });
        // The back key reaches registered components through onBackPressed.
        press(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        assertTrue(back[0]);
        EngineCalls.calls.clear();
        // Volume keys are handed on to the platform, with dispatchKeyEvent returning false, but
        // the engine still gets both key calls first.
        assertFalse(a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, InputDevice.SOURCE_KEYBOARD)));
        assertFalse(a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, InputDevice.SOURCE_KEYBOARD)));
        assertEquals(Arrays.asList("nativeOnPhysicalKeyDown(24,30,0)", "nativeOnPhysicalKeyUp(24,30)"), EngineCalls.calls);
    }

    @Test
    public void softKeyboardShowsTypesDismissesAndReportsItsHeight() {
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        // Idling lets the posted focus change and keyboard show take effect.
        a.showKeyboard();
        GameHost.idle();
        assertTrue(v.hasFocus() && shadowOf(imm).isSoftInputVisible());
        // The connection the view gives the IME is the game's KeyboardInputConnection. Typing and
        // deleting through it become text input, with a lone backspace sent as "\b", and the Done
        // action dismisses text input.
        KeyboardInputConnection ic = (KeyboardInputConnection) v.onCreateInputConnection(new EditorInfo());
        ic.commitText("hi", 1);
        ic.deleteSurroundingText(1, 0);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        GameHost.idle();
        // Robolectric's visible frame is the display: a shorter one plays a keyboard over the bottom 200 px.
        ShadowDisplay d = shadowOf(a.getWindowManager().getDefaultDisplay());
        d.setHeight(270);
        a.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        d.setHeight(470);
        a.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        a.hideKeyboard();
        GameHost.idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(Arrays.asList("nativeOnTextInput(hi)", "nativeOnTextInput(\b)", "nativeOnTextDismiss()", "nativeOnPhysicalKeyDown(67,0,0)",
                "nativeOnKeyboardHeightChanged(200)", "nativeOnKeyboardHeightChanged(0)"), EngineCalls.calls);
    }

    @Test
    public void imeBackspaceIsSentOnceAndTheEditorKeepsItsPlaceholder() {
        KeyboardInputConnection ic = (KeyboardInputConnection) v.onCreateInputConnection(new EditorInfo());
        // A fresh editor holds a one-character "/" placeholder with the cursor after it.
        assertEquals("/", ic.getEditable().toString());
        assertEquals(1, Selection.getSelectionEnd(ic.getEditable()));
        ic.commitText("hi", 1);
        assertEquals("hi", ic.getEditable().toString());
        ic.deleteSurroundingText(2, 0);
        // Deleting both typed characters puts the placeholder back rather than leaving the editor
        // empty.
        assertEquals("/", ic.getEditable().toString());
        ic.sendKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, InputDevice.SOURCE_KEYBOARD));
        ic.sendKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, InputDevice.SOURCE_KEYBOARD));
        // Across the delete and the DEL key, only one backspace reaches the engine as text. A key
        // up for B with no key down sends the character b and its key up.
        ic.sendKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, InputDevice.SOURCE_KEYBOARD));
        assertEquals(Arrays.asList("nativeOnTextInput(hi)", "nativeOnPhysicalKeyDown(67,30,0)", "nativeOnTextInput(\b)",
                "nativeOnTextInput(b)", "nativeOnPhysicalKeyUp(30,30)"), EngineCalls.calls);
    }
}
