/*
 * Robolectric runs these static methods in place of RemoteConfigManager's own, recording init
 * success or failure by name through EngineCalls.record.
 */
package shadows;

import com.ea.fuel.firebase.remoteconfig.RemoteConfigManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that RemoteConfigManager declares. */
@Implements(RemoteConfigManager.class)
public class ShadowRemoteConfigManager {
    @Implementation
    protected static void NativeOnInitComplete() {
        EngineCalls.record("NativeOnInitComplete");
    }

    @Implementation
    protected static void NativeOnInitFailed() {
        EngineCalls.record("NativeOnInitFailed");
    }
}
