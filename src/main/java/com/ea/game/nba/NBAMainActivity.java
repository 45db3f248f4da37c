/*
 * Hosts the game as its single Android activity: class loading loads the native library and
 * registers components, and onCreate starts the I/O, storage, audio, movie and metrics subsystems
 * before handing over to the base game activity. If the library fails to load or the CPU lacks
 * NEON, an error dialog is prepared during class loading and shown from onCreate in place of the
 * normal start-up. Lifecycle callbacks go to a shared lifecycle dispatcher and to the play-games
 * extension. Native code reaches the static instance to share links or files, take GL screenshots,
 * and suspend or resume audio.
 */
package com.ea.game.nba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.EAIO.EAIO;
import com.ea.EAMIO.StorageDirectory;
import com.ea.EAThread.EAThread;
import com.ea.fuel.crashlytics.CrashlyticsManager;
import com.ea.fuel.devicemetrics.DeviceMetrics;
import com.ea.fuel.metrics.FuelMetrics;
import com.ea.fuel.nimble.Utility;
import com.ea.fuel.video.PlayerAndroid;
import com.ea.gp.nbamobile_sea.R;
import com.ea.ironmonkey.GameActivity;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.rwfilesystem.rwfilesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Iterator;

/**
 * Main game activity.
 */

public class NBAMainActivity extends GameActivity
{
    // Static Methods
    public static NBAMainActivity GetInstance()
    {
        // Returns the static instance, which stays null until onCreate assigns it.
        return instance;
    }

    public GooglePlayGamesExtension getGooglePlayGamesExtension()
    {
        // Stays null if onCreate took the init-error path, so callers must check for null.
        return googlePlayGamesExtension;
    }

    public String GetPackageName()
    {
        return getPackageName();
    }

    /**
     * Runs once, when the class is loaded and before any instance exists, so the native library is
     * loaded before any native method below can be called.
     */
    static
    {
        try
        {
            // Native library loading depends on the CPU check made here, because loadMainGame asks
            // DeviceMetrics whether NEON is supported.
            loadDependencies();
            loadMainGame();

            // Components are added to the shared manager in this order: splash, audio, push notes,
            // notifications, remote config.
            com.ea.ironmonkey.components.SplashScreenComponent.SetSplashID(R.drawable.splash);
            com.ea.ironmonkey.components.ComponentManager.getInstance().add(com.ea.ironmonkey.components.SplashScreenComponent
                    .GetInstance());
            com.ea.ironmonkey.components.ComponentManager.getInstance().add(com.ea.ironmonkey.components.AudioComponent.GetInstance());
            com.ea.ironmonkey.components.ComponentManager.getInstance().add(com.ea.ironmonkey.components.PushnoteComponent.GetInstance());
            com.ea.ironmonkey.components.ComponentManager.getInstance().add(com.ea.game.nba.NotificationAndroidComponent.GetInstance());
            com.ea.ironmonkey.components.ComponentManager.getInstance().add(com.ea.fuel.firebase.remoteconfig.RemoteConfigComponent.getInstance());
        }
        catch (Exception e)
        {
            // A failure here is only printed; class loading goes on, and some components may not
            // be registered.
            System.out.println(e.getMessage());
        }
    }

    static void loadDependencies() throws Exception
    {
        DeviceMetrics.initCpuMetrics();
    }

    /**
     * Only builds the dialog runnable and stores it; onCreate shows it on the UI thread once
     * instance exists, since instance is still null during class loading.
     */
    static void ShowInitErrorDialog(final String sTitle, final String sMessage)
    {
        // Only the first error is kept; later calls return at once, so the dialog always shows the
        // earliest failure.
        if (initErrorRunnable != null)
        {
            return;
        }

        initErrorRunnable = new Runnable()
        {
            public void run()
            {
                Resources res = instance.getResources();
                AlertDialog.Builder builder = new AlertDialog.Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                String sPackageName = instance.GetPackageName();
                // Title and message arrive as string resource names, not text, and are resolved by
                // name in this package; for example "neon_support_error_title" becomes the id of
                // that string resource.
                int resID_ExitButton = res.getIdentifier("init_error_msgbox_exit_btn", "string", sPackageName);
                int resID_Title = res.getIdentifier(sTitle, "string", sPackageName);
                int resID_Message = res.getIdentifier(sMessage, "string", sPackageName);
                // The dialog cannot be dismissed by back or outside taps, so the exit button is
                // the only way out.
                builder.setCancelable(false);
                builder.setTitle(res.getString(resID_Title));
                builder.setMessage(res.getString(resID_Message));
                builder.setPositiveButton(res.getString(resID_ExitButton), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        // Kills the whole process, since the game cannot run without its native
                        // library.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                System.out.println("Showing alert dialog...");
                AlertDialog alert = builder.create();
                alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alert.show();
            }
        };
    }

    static void loadMainGame() throws Exception
    {
        // The native library is only loaded on NEON-capable CPUs; otherwise nothing is loaded and
        // the error dialog is scheduled.
        if (DeviceMetrics.isNeonSupported())
        {
            try
            {
                System.loadLibrary("nbamobileNeon");
            }
            catch (UnsatisfiedLinkError e)
            {
                System.out.println(e.getMessage());
                ShowInitErrorDialog("jni_lib_load_error_title", "jni_lib_load_error_message");
            }
        }
        else
        {
            ShowInitErrorDialog("neon_support_error_title", "neon_support_error_message");
        }
    }


    protected void setMainContentView()
    {
        setContentView(R.layout.main);
    }

    protected SurfaceView findIsisSurfaceView()
    {
        return findViewById(R.id.surfaceview);
    }

    // Social Interface
    public void onSocialDialogError(String message)
    {
        NativeSocialDialogError(message);
    }

    public void onSocialDialogCancelled()
    {
        NativeSocialDialogCancelled();
    }

    public void onSocialDialogCompleted()
    {
        NativeSocialDialogCompleted();
    }

    public void onSessionStateUpdated()
    {
        NativeSocialSessionStateUpdated();
    }

    // App lifecycle
    protected void onCreateStartArguments()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Every extra is passed to native code as a string: String.valueOf turns a null value
            // into "null" and an integer 5 into "5".
            Iterator<String> it = extras.keySet().iterator();
            Log.e(LOG_TAG, "Dumping Intent start");
            while (it.hasNext())
            {
                String key = it.next();
                SetStartArgument(key, String.valueOf(extras.get(key)));
                Log.e(LOG_TAG, "kvp found: [" + key + "=" + extras.get(key) + "]");
            }
            Log.e(LOG_TAG, "Dumping Intent end");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        FuelMetrics.Startup(this);

        onCreateStartArguments();

        // Set before the subsystems start, because ShowInitErrorDialog's runnable and the static
        // helpers read instance.
        instance = this;

        EAThread.Init();
        EAIO.Startup(this);
        StorageDirectory.Startup(this);
        rwfilesystem.Startup(this);

        // Native pre-initialisation.
        PreInitNative();

        super.onCreate(savedInstanceState);

        // On a load or NEON failure, audio, movie, metrics and the play-games extension are never
        // started, and the dialog ends the process.
        if (initErrorRunnable != null)
        {
            runOnUiThread(initErrorRunnable);
        }
        else
        {
            // Holds versionCode, or 0 when the package lookup fails.
            mainVersion = getVersion();

            // Initialize the EA AudioCore API.
            AndroidEAAudioCore.Startup(instance, channels);
            mAudioPaused = false;

            // Initialize the movie player.
            PlayerAndroid.Startup(this, findViewById(R.id.mainlayout));

            printDeviceMetrics();

            if (NativeCrashlyticsEnabled())
            {
                sCrashlyticsManager = CrashlyticsManager.getInstance(this);
            }

            super.initalise();

            ApplicationLifecycle.onActivityCreate(savedInstanceState, this);

            googlePlayGamesExtension = new GooglePlayGamesExtension(this, savedInstanceState);
        }
    }

    private int getVersion()
    {
        // Stays 0 if the package manager cannot find this package name.
        int version = 0;
        try
        {
            version = this.getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //do nothing
        }
        return version;
    }

    @Override
    protected void onDestroy()
    {
        // Shutdown the Android EA AudioCore API.
        AndroidEAAudioCore.Shutdown();

        // The three file subsystems stop in reverse start order: rwfilesystem, StorageDirectory,
        // then EAIO.
        rwfilesystem.Shutdown();
        StorageDirectory.Shutdown();
        EAIO.Shutdown();

        ApplicationLifecycle.onActivityDestroy(this);

        // Metrics started first in onCreate and stop last, just before the base class.
        FuelMetrics.Shutdown();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // On the way down listeners hear of it before the base class; on the way up, after it.
        ApplicationLifecycle.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ApplicationLifecycle.onActivityResume(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        ApplicationLifecycle.onActivityStart(this);

        // Null when onCreate took the init-error path.
        if (googlePlayGamesExtension != null)
        {
            googlePlayGamesExtension.onStart();
        }
        Utility.onStart(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Forwards the saved bundle to the lifecycle dispatcher.
        ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState, this);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        ApplicationLifecycle.onActivityRestart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ApplicationLifecycle.onActivityStop(this);

        if (googlePlayGamesExtension != null)
        {
            googlePlayGamesExtension.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Permission results go only to the notification component, whatever the request code.
        NotificationAndroidComponent.GetInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);

        if (googlePlayGamesExtension != null)
        {
            googlePlayGamesExtension.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);
    }

    public static void SendToHomeScreen()
    {
        // Passing true moves the whole task back even if this activity is not the task root, so
        // the game leaves the screen without finishing.
        instance.moveTaskToBack(true);
    }

    @Deprecated
    public Object onRetainNonConfigurationInstance()
    {
        ApplicationLifecycle.onActivityRetainNonConfigurationInstance();
        // Returns null, so nothing is kept across configuration changes beyond what the dispatcher
        // saves.
        return null;
    }

    protected void printDeviceMetrics()
    {
    }

    @Override
    public boolean enableImmersive()
    {
        return true;
    }

    @Override
    public void requestScreenshot()
    {
        // Only sets a flag; the capture happens later in handleScreenshotRequest, as glReadPixels
        // reads from whichever GL context is current on the calling thread.
        mScreenshotRequested = true;
    }

    @Override
    public void handleScreenshotRequest()
    {
        if (mScreenshotRequested)
        {
            // The flag is cleared before capture, so one request yields exactly one screenshot
            // even if several requests came in between.
            mScreenshotRequested = false;
            takeScreenshot();
        }
    }

    private void takeScreenshot()
    {
        // Uses the full real screen size; at 1080x1920 the buffer holds 2,073,600 ints, one per
        // pixel.
        Point aDisplaySize = this.getScreenRealSize();
        int width = aDisplaySize.x;
        int height = aDisplaySize.y;

        // take a screenshot of current view
        int size = width * height;
        int bitmapArray[] = new int[size];
        IntBuffer ib = IntBuffer.wrap(bitmapArray);

        ib.position(0);
        try
        {
            // GL returns rows bottom-up, with row 0 at the bottom of the screen, the reverse of
            // Bitmap's top-down order.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

            // flip the rows vertically
            int i, k;
            int temp;
            // Swaps row j with row height-1-j; with height 5, rows 0 and 4 and rows 1 and 3 swap,
            // and the middle row 2 stays put.
            for (int j = 0; j < (height / 2); j++)
            {
                for (i = 0, k = (height - j - 1); i < width; i++)
                {
                    temp = bitmapArray[(k * width) + i];
                    bitmapArray[(k * width) + i] = bitmapArray[(j * width) + i];
                    bitmapArray[(j * width) + i] = temp;
                }
            }

            // swap red and blue channels
            for (i = 0; i < size; i++)
            {
                int pixel = bitmapArray[i];
                // Keeps bits 24-31 and 8-15 and swaps the low byte with bits 16-23: 0xAABBCCDD
                // becomes 0xAADDCCBB. The arithmetic shift of a negative pixel is harmless because
                // the result is masked with 0xFF.
                bitmapArray[i] = pixel & 0xFF00FF00 | ((pixel << 16) & 0xFF0000) | ((pixel >> 16) & 0xFF);
            }
        }
        catch (GLException e)
        {
            // An error with the bitmap, go ahead and create Bitmap, it will just be black.
        }

        // save bitmap as file
        Bitmap bitmap = Bitmap.createBitmap(bitmapArray, width, height, Bitmap.Config.ARGB_8888);
        // If glReadPixels threw, the array is still all zeros, so every pixel is 0 (zero alpha and
        // black colour).
        screenshotComplete(bitmap);
    }

    private void screenshotComplete(Bitmap bitmap)
    {
        // The target path comes from Utility and is cleared after the write, so each screenshot
        // needs a fresh filename.
        File f = new File(Utility.getScreenshotFilename());
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(f);
            // JPEG at quality 70; alpha is discarded by the format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        }
        catch (Throwable e)
        {
        }
        finally
        {
            try
            {
                fos.flush();
                fos.close();
            }
            catch (Throwable e)
            {
            }
        }
        Utility.clearScreenshotFilename();

        // Native code is told the capture finished whether or not the file write succeeded.
        NativeOnScreenshotComplete();
    }

    public void shareLink(String sLink)
    {
        try
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sLink);

            // Opens the system chooser titled "Share using"; any failure, such as no app able to
            // handle the intent, is only logged.
            instance.startActivity(Intent.createChooser(shareIntent, "Share using"));
        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "shareLink - caught exception: " + e);
        }
    }

    public void shareScreenshot(String sFileName, String sText)
    {
        // Screenshots are shared as JPEG, matching the format screenshotComplete writes.
        shareFile(sFileName, sText, "image/jpeg");
    }

    public void shareFile(String sFileName, String sText, String sMimeType)
    {
        try
        {
            File file = new File(sFileName);

            // The authority is the package name plus ".fileprovider"; getUriForFile throws if the
            // file lies outside the provider's configured paths, and the catch below logs it.
            Uri fileUri = FileProvider.getUriForFile(this, GetPackageName() + ".fileprovider", file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Lets the chosen app read the content URI without storage permission.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType(sMimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, sText);
            instance.startActivity(Intent.createChooser(shareIntent, "Share to"));
        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "sharefile - caught exception: " + e);
        }
    }

    public void SuspendAudio()
    {
        // The flag keeps repeated calls from shutting audio down twice; a matching ResumeAudio is
        // needed to restart it.
        if (!mAudioPaused)
        {
            // Shutdown the Android EA AudioCore API.
            AndroidEAAudioCore.Shutdown();
            mAudioPaused = true;
        }
    }

    public void ResumeAudio()
    {
        // Restarts audio with the same 2 channels as onCreate, only if SuspendAudio stopped it.
        if (mAudioPaused)
        {
            // Initialize the EA AudioCore API.
            AndroidEAAudioCore.Startup(instance, channels);
            mAudioPaused = false;
        }
    }

    // JNI Helpers
    public native void PreInitNative();

    public native void SetStartArgument(String key, String value);

    public native void NativeShowPromoMovieMessage();

    public native void NativeSocialDialogError(String s);

    public native void NativeSocialDialogCancelled();

    public native void NativeSocialDialogCompleted();

    public native void NativeSocialSessionStateUpdated();

    /**
     * Decides in onCreate whether the crash manager is created.
     */
    public native boolean NativeCrashlyticsEnabled();

    public native void NativeOnScreenshotComplete();

    private static CrashlyticsManager sCrashlyticsManager = null;

    /**
     * Set in onCreate and read by the static helpers and the error dialog.
     */
    public static NBAMainActivity instance = null;
    /**
     * Set by requestScreenshot and cleared by handleScreenshotRequest.
     */
    private boolean mScreenshotRequested;
    private GooglePlayGamesExtension googlePlayGamesExtension;

    private Runnable mSetSystemUiVisibilityMode;
    private final int VIEW_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private Handler mHandler = new Handler();
    private static final boolean verbose = false;
    /**
     * Channel count passed to every audio start-up.
     */
    private static final int channels = 2;
    /**
     * Static so the suspend state outlives any one instance; true only between SuspendAudio and
     * the next ResumeAudio or onCreate.
     */
    private static boolean mAudioPaused = false;
    private static int mainVersion = 0;
    private static int patchVersion = 0;
    private static int currentApiVersion = 14;
    private static final String LOG_TAG = "NBAMainActivity";
    // Set by the static initializer above; no explicit initializer so it is not reset afterwards.
    private static Runnable initErrorRunnable;
}
