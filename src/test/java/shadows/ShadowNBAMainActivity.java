/*
 * Replaces NBAMainActivity's native methods on top of the inherited GameActivity ones. Each one
 * appends its call to EngineCalls, and NativeCrashlyticsEnabled answers from a static field. Tests
 * see pre-init, start arguments, social dialog results and screenshot completion in the same
 * shared record as the lifecycle calls.
 */
package shadows;

import com.ea.game.nba.NBAMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that NBAMainActivity declares. */
@Implements(NBAMainActivity.class)
public class ShadowNBAMainActivity extends ShadowGameActivity {
    /** What the engine answers to NativeCrashlyticsEnabled. */
    public static boolean crashlyticsEnabled = false;

    /**
     * Recorded as "PreInitNative()".
     */
    @Implementation
    protected void PreInitNative() {
        EngineCalls.record("PreInitNative");
    }

    @Implementation
    protected void SetStartArgument(String key, String value) {
        // Gives entries such as "SetStartArgument(key,value)", one for each argument passed.
        EngineCalls.record("SetStartArgument", key, value);
    }

    @Implementation
    protected void NativeSocialDialogError(String s) {
        // The error text is recorded as given.
        EngineCalls.record("NativeSocialDialogError", s);
    }

    @Implementation
    protected void NativeSocialDialogCancelled() {
        EngineCalls.record("NativeSocialDialogCancelled");
    }

    @Implementation
    protected void NativeSocialDialogCompleted() {
        EngineCalls.record("NativeSocialDialogCompleted");
    }

    @Implementation
    protected void NativeSocialSessionStateUpdated() {
        EngineCalls.record("NativeSocialSessionStateUpdated");
    }

    /**
     * Set crashlyticsEnabled before the activity is launched to choose the engine's answer.
     */
    @Implementation
    protected boolean NativeCrashlyticsEnabled() {
        return crashlyticsEnabled;
    }

    @Implementation
    protected void NativeOnScreenshotComplete() {
        // Recorded with no arguments, as "NativeOnScreenshotComplete()".
        EngineCalls.record("NativeOnScreenshotComplete");
    }
}
