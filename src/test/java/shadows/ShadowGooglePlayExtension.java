/*
 * Records the login results that the extension passes to the engine, as calls on its instance.
 */
package shadows;

import com.ea.game.nba.GooglePlayExtension;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that GooglePlayExtension declares. */
@Implements(GooglePlayExtension.class)
public class ShadowGooglePlayExtension {
    @Implementation
    protected void onLoginComplete(String id, String authCode) {
        // ShadowGooglePlayGamesExtension records these same names, so the record alone does not
        // show which extension reported the login.
        EngineCalls.record("onLoginComplete", id, authCode);
    }

    @Implementation
    protected void onLoginError() {
        EngineCalls.record("onLoginError");
    }

    @Implementation
    protected void onForceLogout() {
        EngineCalls.record("onForceLogout");
    }
}
