/*
 * Robolectric runs these instance methods in place of PlayerAndroid's own, so prepared, error and
 * completion events are recorded through EngineCalls.record rather than reaching the real code.
 */
package shadows;

import com.ea.fuel.video.PlayerAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that PlayerAndroid declares. */
@Implements(PlayerAndroid.class)
public class ShadowPlayerAndroid {
    /**
     * Each player gets its own shadow, but the records do not say which player called.
     */
    @Implementation
    protected void OnPreparedNativeImpl(int videoWidth, int videoHeight, int duration) {
        EngineCalls.record("OnPreparedNativeImpl", videoWidth, videoHeight, duration);
    }

    @Implementation
    protected void OnErrorNativeImpl(String message) {
        EngineCalls.record("OnErrorNativeImpl", message);
    }

    @Implementation
    protected void OnCompletionNativeImpl() {
        EngineCalls.record("OnCompletionNativeImpl");
    }
}
