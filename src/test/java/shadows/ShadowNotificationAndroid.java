/*
 * Robolectric runs these two static methods in place of the named class's own, each passing its
 * method name and argument to EngineCalls.record.
 */
package shadows;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that NotificationAndroid declares. */
@Implements(className = "com.ea.game.nba.NotificationAndroid")
public class ShadowNotificationAndroid {
    @Implementation
    protected static void NativeOnRegistered(String token) {
        EngineCalls.record("NativeOnRegistered", token);
    }

    @Implementation
    protected static void NativeOnNotifyOpenUrl(Intent intent, String url) {
        // Records only the url; the Intent argument is dropped.
        EngineCalls.record("NativeOnNotifyOpenUrl", url);
    }
}
