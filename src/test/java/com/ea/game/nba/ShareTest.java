/*
 * Drives the screenshot and share paths of NBAMainActivity under Robolectric, with the GL,
 * game-activity and main-activity shadows installed. Each test launches the activity as a 64-bit
 * ARM device, asks for a screenshot and then handles the request. Handling writes a JPEG to the
 * path from Utility.getScreenshotFilename and tells the engine it is done. Sharing is checked
 * through the chooser intent the activity starts, which shared() unwraps.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.ea.fuel.nimble.Utility;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGLES20;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A screenshot to a JPEG, and sharing it, a file or a link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowGLES20.class })
public class ShareTest {
    ActivityController<NBAMainActivity> c;
    NBAMainActivity a;

    @Before
    public void launch() {
        // The processor is set before the launch because start-up reads it; UnsupportedDeviceTest
        // shows that a launch without it ends in the init error.
        GameHost.arm64();
        c = GameHost.launch(GameHost.launchIntent());
        a = c.get();
    }

    @After
    public void close() {
        c.pause().stop().destroy();
    }

    // Takes the next activity the activity started, checks that it is a chooser, and returns the
    // SEND intent wrapped inside it. Each call uses up one started activity, so a second share
    // needs a second call.
    Intent shared() {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void screenshotIsWrittenAndSharedThroughTheFileProvider() {
        String name = Utility.getScreenshotFilename();
        a.requestScreenshot();
        a.handleScreenshotRequest();
        // A non-empty file shows the pixels were encoded and written, not just that the request
        // was recorded.
        assertTrue(new File(name).length() > 0);
        assertTrue(EngineCalls.has("NativeOnScreenshotComplete()"));

        a.shareScreenshot(name, "My dunk");
        Intent send = shared();
        assertEquals("image/jpeg", send.getType());
        assertEquals("My dunk", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream is a content URI built from the provider authority and the file's bare name.
        // The receiver reads it through the provider under the read grant checked above, not by
        // file path.
        assertEquals(Uri.parse("content://com.ea.gp.nbamobile_sea.fileprovider/files/" + new File(name).getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        a.shareLink("https://example.org/game");
        assertEquals("https://example.org/game", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screenshotRowsAreFlippedAndRedAndBlueSwapped() {
        String name = Utility.getScreenshotFilename();
        a.requestScreenshot();
        a.handleScreenshotRequest();
        // The second handle finds no pending request, and exactly one completion reaches the
        // engine, so the first handle uses the request up.
        a.handleScreenshotRequest();
        assertEquals(1, EngineCalls.calls.stream().filter("NativeOnScreenshotComplete()"::equals).count());
        Bitmap b = BitmapFactory.decodeFile(name);
        // Pixels are sampled 5 px in from the top and bottom edges. With the pixels ShadowGLES20
        // supplies, green is expected at the top and red at the bottom, which the test name ties
        // to flipping GL's bottom-up rows and swapping red with blue.
        int top = b.getPixel(5, 5), bottom = b.getPixel(5, b.getHeight() - 5);
        assertTrue(Color.green(top) > 200 && Color.red(top) < 50 && Color.blue(top) < 50);
        assertTrue(Color.red(bottom) > 200 && Color.green(bottom) < 50 && Color.blue(bottom) < 50);
    }
}
