/*
 * Records the login results that the games extension passes to the engine, as calls on its
 * instance.
 */
package shadows;

import com.ea.game.nba.GooglePlayGamesExtension;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that GooglePlayGamesExtension declares. */
@Implements(GooglePlayGamesExtension.class)
public class ShadowGooglePlayGamesExtension {
    @Implementation
    protected void onLoginComplete(String id, String authCode) {
        // ShadowGooglePlayExtension records these same names, so the record alone does not show
        // which extension reported the login.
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
