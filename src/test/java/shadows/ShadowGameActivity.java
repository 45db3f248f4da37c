/*
 * Replaces GameActivity's native methods under Robolectric. Each one appends its name and a chosen
 * set of arguments to EngineCalls, while nativeIsSwappyEnabled answers from a static field.
 * Because it extends ShadowActivity, all other activity behaviour still comes from Robolectric,
 * and ShadowNBAMainActivity extends it so the game's own activity records in the same way. Tests
 * find lifecycle, surface, input and system events in the shared record in the order the activity
 * made them.
 */
package shadows;

import android.view.Surface;
import android.view.SurfaceView;

import com.ea.ironmonkey.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Takes the engine's calls that GameActivity declares; the run loop's tick and vsync count are left out. */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    /** What the engine answers to nativeIsSwappyEnabled. */
    public static boolean swappyEnabled = false;

    /**
     * Set swappyEnabled before the activity is launched to choose the engine's answer.
     */
    @Implementation
    protected boolean nativeIsSwappyEnabled() {
        return swappyEnabled;
    }

    @Implementation
    protected void nativeOnCreate() {
        // Recorded as "nativeOnCreate()".
        EngineCalls.record("nativeOnCreate");
    }

    /**
     * The lifecycle recorders below give the entries that LifecycleTest filters, such as
     * "nativeOnRestart()".
     */
    @Implementation
    protected void nativeOnRestart() {
        EngineCalls.record("nativeOnRestart");
    }

    @Implementation
    protected void nativeOnStart() {
        EngineCalls.record("nativeOnStart");
    }

    @Implementation
    protected void nativeOnResume() {
        EngineCalls.record("nativeOnResume");
    }

    @Implementation
    protected void nativeOnPause() {
        EngineCalls.record("nativeOnPause");
    }

    @Implementation
    protected void nativeOnStop() {
        EngineCalls.record("nativeOnStop");
    }

    @Implementation
    protected void nativeOnDestroy() {
        EngineCalls.record("nativeOnDestroy");
    }

    @Implementation
    protected void nativeSurfaceCreated(Surface surface, int width, int height) {
        // Only the size is recorded, not the Surface object.
        EngineCalls.record("nativeSurfaceCreated", width, height);
    }

    @Implementation
    protected void nativeSurfaceChanged(Surface surface, SurfaceView view, int width, int height, int sWidth, int sHeight) {
        // Only the first width and height are recorded; the view and sWidth and sHeight are left
        // out.
        EngineCalls.record("nativeSurfaceChanged", width, height);
    }

    @Implementation
    protected void nativeSurfaceDestroyed(Surface surface) {
        EngineCalls.record("nativeSurfaceDestroyed");
    }

    @Implementation
    protected void nativeTouchEvent(SurfaceView view, int action, int pointerId, float x, float y) {
        // Floats print in Java's default form, so x = 12 appears as 12.0.
        EngineCalls.record("nativeTouchEvent", action, pointerId, x, y);
    }

    @Implementation
    protected void nativeOnMemoryWarning() {
        EngineCalls.record("nativeOnMemoryWarning");
    }

    @Implementation
    protected void nativeOnTrimMemory(int level) {
        // The trim level is recorded as the int given.
        EngineCalls.record("nativeOnTrimMemory", level);
    }

    @Implementation
    protected void nativeOnFocusChanged(boolean hasFocus) {
        // Gives entries such as "nativeOnFocusChanged(false)".
        EngineCalls.record("nativeOnFocusChanged", hasFocus);
    }

    @Implementation
    protected void nativeOnGameControllerMotion(int controllerId, int axisId, float axisX, float axisY) {
        EngineCalls.record("nativeOnGameControllerMotion", controllerId, axisId, axisX, axisY);
    }

    @Implementation
    protected void nativeOnGameControllerButton(int controllerId, int buttonId, int repeatCount, boolean buttonDown) {
        // Recorded in parameter order: controller, button, repeat count, down flag.
        EngineCalls.record("nativeOnGameControllerButton", controllerId, buttonId, repeatCount, buttonDown);
    }

    @Implementation
    protected void nativeOnPhysicalKeyDown(int keyCode, int scanCode, int repeatCount) {
        // Key code, scan code, then repeat count.
        EngineCalls.record("nativeOnPhysicalKeyDown", keyCode, scanCode, repeatCount);
    }

    @Implementation
    protected void nativeOnPhysicalKeyUp(int keyCode, int scanCode) {
        // Key code, then scan code; no repeat count here.
        EngineCalls.record("nativeOnPhysicalKeyUp", keyCode, scanCode);
    }

    @Implementation
    protected void nativeOnKeyboardHeightChanged(int keyboardHeight) {
        EngineCalls.record("nativeOnKeyboardHeightChanged", keyboardHeight);
    }

    @Implementation
    protected void nativeOnRotation() {
        EngineCalls.record("nativeOnRotation");
    }

    @Implementation
    protected void nativeOnOpenURL(String url) {
        // The URL is recorded without quotes.
        EngineCalls.record("nativeOnOpenURL", url);
    }

    @Implementation
    protected void nativeHandleLaunchURL(String data) {
        EngineCalls.record("nativeHandleLaunchURL", data);
    }

    @Implementation
    protected void nativeOnInsetsChanged(int top, int left, int bottom, int right) {
        // Recorded in the order top, left, bottom, right, as the parameters give it.
        EngineCalls.record("nativeOnInsetsChanged", top, left, bottom, right);
    }
}
