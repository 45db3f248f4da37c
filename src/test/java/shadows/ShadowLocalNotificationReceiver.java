/*
 * Records the local notifications the receiver passes to the engine. It extends
 * ShadowBroadcastReceiver, so all other receiver behaviour stays Robolectric's.
 */
package shadows;

import com.ea.game.nba.LocalNotificationReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Takes the engine's calls that LocalNotificationReceiver declares. */
@Implements(LocalNotificationReceiver.class)
public class ShadowLocalNotificationReceiver extends ShadowBroadcastReceiver {
    @Implementation
    protected static void NativeOnLocalNotification(String body, String action, String sound, int badge, int id) {
        // Recorded in parameter order: body, action, sound, badge, id.
        EngineCalls.record("NativeOnLocalNotification", body, action, sound, badge, id);
    }

    @Implementation
    protected static void NativeOnPendingLocalNotification(String body, String action, String sound, int badge, int id,
            long clientTime, long notificationTime) {
        // The same five fields, followed by the client time and the notification time as longs.
        EngineCalls.record("NativeOnPendingLocalNotification", body, action, sound, badge, id, clientTime, notificationTime);
    }
}
