/*
 * Robolectric runs these four static methods in place of SupersonicUtility's own, recording ad
 * availability, completion and errors through EngineCalls.record with their arguments.
 */
package shadows;

import com.ea.game.nba.SupersonicUtility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that SupersonicUtility declares. */
@Implements(SupersonicUtility.class)
public class ShadowSupersonicUtility {
    @Implementation
    protected static void NativeOnSupersonicHasAds() {
        EngineCalls.record("NativeOnSupersonicHasAds");
    }

    @Implementation
    protected static void NativeOnSupersonicNoMoreAds() {
        EngineCalls.record("NativeOnSupersonicNoMoreAds");
    }

    @Implementation
    protected static void NativeOnSupersonicAdComplete(boolean rewardGranted) {
        // The flag is recorded as passed, so tests can tell a granted reward from a withheld one.
        EngineCalls.record("NativeOnSupersonicAdComplete", rewardGranted);
    }

    @Implementation
    protected static void NativeOnSupersonicError(String err) {
        EngineCalls.record("NativeOnSupersonicError", err);
    }
}
