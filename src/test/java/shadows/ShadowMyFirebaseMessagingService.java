/*
 * Records the push messages the messaging service passes to the engine, keeping the target class
 * name in place of the whole intent.
 */
package shadows;

import android.content.Intent;

import com.ea.game.nba.MyFirebaseMessagingService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Takes the engine's calls that MyFirebaseMessagingService declares. */
@Implements(MyFirebaseMessagingService.class)
public class ShadowMyFirebaseMessagingService extends ShadowService {
    @Implementation
    protected static void NativeOnMessage(Intent intent, String message) {
        // Only the intent's target class name is kept; the intent must name a component, since
        // getComponent() is read here without a check.
        EngineCalls.record("NativeOnMessage", intent.getComponent().getClassName(), message);
    }
}
