/*
 * Robolectric runs these two instance methods in place of PushnoteComponent's own; push and local
 * notes are recorded under separate names, each with its url.
 */
package shadows;

import com.ea.ironmonkey.components.PushnoteComponent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that PushnoteComponent declares. */
@Implements(PushnoteComponent.class)
public class ShadowPushnoteComponent {
    @Implementation
    protected void nativePushnoteReceived(String url) {
        EngineCalls.record("nativePushnoteReceived", url);
    }

    @Implementation
    protected void nativeLocalnoteReceived(String url) {
        EngineCalls.record("nativeLocalnoteReceived", url);
    }
}
