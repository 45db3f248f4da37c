package shadows;

import com.ea.ironmonkey.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Takes the engine's calls that GameActivity declares. */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    @Implementation
    protected void nativeOnCreate() {
        EngineCalls.record("nativeOnCreate");
    }

    @Implementation
    protected void nativeHandleLaunchURL(String data) {
        EngineCalls.record("nativeHandleLaunchURL", data);
    }
}
