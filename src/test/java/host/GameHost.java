/*
 * Stands in for the device and the window system for the game activity under Robolectric. launch
 * takes the activity through create, start and postCreate, hands it a 1920 by 1080 surface through
 * the holder's callbacks, then resumes, shows and focuses it, and drains the main looper. The
 * other helpers reach the fake surface holder and run the main looper, once or by polling until a
 * worker thread has finished.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import com.ea.game.nba.NBAMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Plays the device's and the window system's part for the game activity. */
public final class GameHost {

    /** A device with a 64-bit ARM processor; must run before NBAMainActivity is first loaded. */
    public static void arm64() {
        // Replaces the ABI list with arm64-v8a alone.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "arm64-v8a" });
    }

    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // The app's own launch intent, as the launcher would send it.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Creates and starts the activity from the intent, gives it its surface, resumes and focuses it. */
    public static ActivityController<NBAMainActivity> launch(Intent intent) {
        ActivityController<NBAMainActivity> controller = Robolectric.buildActivity(NBAMainActivity.class, intent);
        // The surface is handed over after start and before resume, so the activity already has a
        // surface when it resumes.
        controller.create().start().postCreate(null);
        surfaceCreated(controller.get(), 1920, 1080);
        controller.resume().visible().windowFocusChanged(true);
        // Runs the tasks posted during launch, so callers get an activity that has already handled
        // them.
        idle();
        return controller;
    }

    /**
     * Robolectric's fake holder, which keeps the callbacks the activity registered on its surface
     * view.
     */
    public static ShadowSurfaceView.FakeSurfaceHolder holder(NBAMainActivity activity) {
        return shadowOf(activity.getSurfaceView()).getFakeSurfaceHolder();
    }

    /** The window system's callbacks for a new surface of the given size. */
    public static void surfaceCreated(NBAMainActivity activity, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);
        // Each callback gets surfaceCreated and then surfaceChanged, the order the window system
        // uses.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    public static void idle() {
        // Runs only the tasks that are due now; delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a worker thread has made {@code done} true, or five seconds pass. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of about 50 ms come to roughly five seconds. The loop stops early once done
        // is true, and it returns quietly if done never becomes true, so callers must check the
        // result themselves.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
    }
}
