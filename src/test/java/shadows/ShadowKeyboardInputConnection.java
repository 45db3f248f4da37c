/*
 * Records the typed text and the keyboard dismissal that the input connection passes to the
 * engine.
 */
package shadows;

import com.ea.ironmonkey.KeyboardInputConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that KeyboardInputConnection declares. */
@Implements(KeyboardInputConnection.class)
public class ShadowKeyboardInputConnection {
    @Implementation
    protected void nativeOnTextInput(String text) {
        // The text is recorded without quotes; typing ab gives "nativeOnTextInput(ab)".
        EngineCalls.record("nativeOnTextInput", text);
    }

    @Implementation
    protected void nativeOnTextDismiss() {
        EngineCalls.record("nativeOnTextDismiss");
    }
}
