package com.ea.fuel.nimble;

import android.app.Activity;

import java.io.File;

/**
 * Keeps the started activity and hands out the file a screenshot is written to: the same name
 * until it is cleared, then a new one, in the app's files folder so it can be shared.
 */
public class Utility {

    private static Activity s_activity = null;
    private static String s_screenshotFilename = null;

    public static void onStart(Activity activity) {
        s_activity = activity;
    }

    public static String getScreenshotFilename() {
        if (s_screenshotFilename == null) {
            File file = new File(s_activity.getFilesDir(), "screenshot_" + System.currentTimeMillis() + ".jpg");
            s_screenshotFilename = file.getAbsolutePath();
        }
        return s_screenshotFilename;
    }

    public static void clearScreenshotFilename() {
        s_screenshotFilename = null;
    }
}
