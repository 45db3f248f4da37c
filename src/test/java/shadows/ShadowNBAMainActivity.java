package shadows;

import com.ea.game.nba.NBAMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that NBAMainActivity declares. */
@Implements(NBAMainActivity.class)
public class ShadowNBAMainActivity extends ShadowGameActivity {
    @Implementation
    protected void PreInitNative() {
        EngineCalls.record("PreInitNative");
    }

    @Implementation
    protected void SetStartArgument(String key, String value) {
        EngineCalls.record("SetStartArgument", key, value);
    }
}
