/*
 * Records the receiver's static native push callbacks. Because it extends ShadowBroadcastReceiver,
 * Robolectric's usual receiver behaviour stays in place for everything else.
 */
package shadows;

import android.content.Intent;

import com.ea.game.nba.C2DMReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Takes the engine's calls that C2DMReceiver declares; a message is recorded by its payload. */
@Implements(C2DMReceiver.class)
public class ShadowC2DMReceiver extends ShadowBroadcastReceiver {
    @Implementation
    protected static void NativeOnRegistered(String token) {
        // The token is recorded as given; a null token prints as null.
        EngineCalls.record("NativeOnRegistered", token);
    }

    @Implementation
    protected static void NativeOnUnregistered() {
        EngineCalls.record("NativeOnUnregistered");
    }

    @Implementation
    protected static void NativeOnRegistrationError(String error) {
        EngineCalls.record("NativeOnRegistrationError", error);
    }

    @Implementation
    protected static void NativeOnMessage(Intent intent, String payload) {
        // Only the payload is recorded, not the intent, so two messages with equal payloads leave
        // the same entry.
        EngineCalls.record("NativeOnMessage", payload);
    }

    @Implementation
    protected static void NativeOnPendingMessage(Intent intent, String payload, int autoLoginFlag, int playerAlias) {
        // Recorded in parameter order, payload first; the intent is left out here as well.
        EngineCalls.record("NativeOnPendingMessage", payload, autoLoginFlag, playerAlias);
    }
}
