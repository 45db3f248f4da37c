/*
 * Replaces the static native video-ad callbacks with recorders, so tests can check which ad events
 * reached the engine, in what order, and with which reward, error or closed flag.
 */
package shadows;

import com.ea.fuel.ads.Utility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that com.ea.fuel.ads.Utility declares. */
@Implements(Utility.class)
public class ShadowAdsUtility {
    @Implementation
    protected static void NativeOnVideoAdStarted() {
        EngineCalls.record("NativeOnVideoAdStarted");
    }

    @Implementation
    protected static void NativeOnVideoAdRewarded(int numReward, String type) {
        // Strings are recorded without quotes: a reward of 5 of type coins gives
        // "NativeOnVideoAdRewarded(5,coins)".
        EngineCalls.record("NativeOnVideoAdRewarded", numReward, type);
    }

    @Implementation
    protected static void NativeOnVideoAdRequested() {
        EngineCalls.record("NativeOnVideoAdRequested");
    }

    @Implementation
    protected static void NativeOnVideoAdLoaded() {
        EngineCalls.record("NativeOnVideoAdLoaded");
    }

    @Implementation
    protected static void NativeOnVideoAdError(String error) {
        EngineCalls.record("NativeOnVideoAdError", error);
    }

    @Implementation
    protected static void NativeOnVideoAdClosed(boolean rewarded) {
        // The flag is recorded as true or false.
        EngineCalls.record("NativeOnVideoAdClosed", rewarded);
    }
}
