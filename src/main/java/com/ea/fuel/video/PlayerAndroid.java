/*
 * Wraps an Android MediaPlayer and a SurfaceView so native code can play a video inside a
 * RelativeLayout and receive prepared, completion and error events through the native methods.
 * Startup must run first to store the static Activity and layout. Then init creates the player and
 * view, load sets a source, play, pause and stop drive playback, and destroy releases the player
 * and removes the view. View work, player callbacks and resizing go through runOnUiThreadAndWait,
 * which blocks a non-UI caller on mLock until the posted work calls
 * notifyUiThreadOperationCompleted. The flags mIsPrepared, mIsPlaying and mIsPaused keep play
 * requests made before preparation or while the surface is gone, so onPrepared and surfaceCreated
 * can start playback later.
 */
package com.ea.fuel.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;

public class PlayerAndroid implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                                      MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
{
    // Declare reference to MediaPlayer object
    public MediaPlayer mMediaPlayer;

    public SurfaceView mSurfaceView;
    /**
     * The requested frame in layout pixels, set by onSetFrame; ResizeSurface fits the video inside
     * this rectangle rather than filling it.
     */
    public int         mViewX;
    public int         mViewY;
    public int         mViewWidth;
    public int         mViewHeight;

    // Native Impl
    public native void OnPreparedNativeImpl( int videoWidth, int videoHeight, int duration );
    public native void OnErrorNativeImpl( String message );
    public native void OnCompletionNativeImpl();


    public static Activity           mActivity;
    public static RelativeLayout     mRelativeLayout;
    /**
     * The monitor shared by runOnUiThreadAndWait and notifyUiThreadOperationCompleted to hand
     * control back from the UI thread to the waiting caller.
     */
    private Object                   mLock = new Object();
    /**
     * True once a source is ready to start, set by load for assets or by onPrepared for other
     * URLs, and cleared by stop.
     */
    private boolean                  mIsPrepared = false;
    /**
     * Records that playback was requested, even before preparation, so onPrepared and
     * surfaceCreated can start it later.
     */
    private boolean                  mIsPlaying  = false;
    private boolean                  mIsPaused   = false;

    private static final boolean DEBUG_LOG_ENABLED = true;



    /**
     * Must be called before init, because init and every later UI operation read these static
     * references.
     */
    public static void Startup( Activity _activity, RelativeLayout _relativeLayout )
    {
        mActivity = _activity;
        mRelativeLayout = _relativeLayout;
        Log( "STARTUP: " + mActivity + ", " + mRelativeLayout );
    }


    // API
    private static void Log( String message )
    {
        if( DEBUG_LOG_ENABLED )
            Log.d( "PlayerAndroid", "[VIDEO] " + message );
    }

    /**
     * Logs at error level regardless of DEBUG_LOG_ENABLED and forwards the same text to native
     * code.
     */
    private void NotifyError( String message )
    {
        Log.e( "PlayerAndroid", "[VIDEO] " + message );
        OnErrorNativeImpl( message );
    }


    // UI Thread Handling
    public void notifyUiThreadOperationCompleted()
    {
        Log( "notifyUiThreadOperationCompleted" );

        synchronized( mLock )
        {
            Log( "notifyUiThreadOperationCompleted - Lock acquired..." );
            // Wakes the caller blocked in runOnUiThreadAndWait; it can only run once that caller
            // has released mLock by entering wait().
            mLock.notifyAll();
        }
    }

    public void runOnUiThreadAndWait( Runnable r )
    {
        Log( "runOnUiThreadAndWait" );

        synchronized( mLock )
        {
            try
            {
                Log( "runOnUiThreadAndWait - Lock acquired..." );
                // Posting while mLock is held means the runnable's notifyAll cannot fire before
                // this thread starts waiting, so the wakeup is not lost.
                mActivity.runOnUiThread( r );
                Log( "runOnUiThreadAndWait - Finished running on UI thread..." );

                // On the UI thread runOnUiThread has already run the runnable inline, and waiting
                // there would block the only thread that could ever notify.
                boolean isAppThread = Thread.currentThread() != Looper.getMainLooper().getThread();
                if( isAppThread )
                {
                    Log( "wait..." );
                    mLock.wait();
                    Log( "...wait" );
                }
            }
            catch( Exception e )
            {
                // Any exception, including an interrupted wait, is only logged and the caller
                // continues as if the work had finished.
                Log("Error: " + e.getLocalizedMessage() );
            }
        }
    }


    // Plugin Implementation
    public void init()
    {
        Log( "Init - App Thread..." );
        final PlayerAndroid player = this;

        runOnUiThreadAndWait(
            new Runnable()
            {
                @Override
                public void run()
                {
                    Log( "Init - UI Thread..." );

                    try
                    {
                        // Create the MediaPlayer
                        Log( "Init - Create MediaPlayer" );
                        mMediaPlayer = new MediaPlayer();
                        // This object is registered for all four player events and, below, for
                        // surface events, so every callback in this class comes from these
                        // registrations.
                        mMediaPlayer.setOnPreparedListener( player );
                        mMediaPlayer.setOnVideoSizeChangedListener( player );
                        mMediaPlayer.setOnCompletionListener( player );
                        mMediaPlayer.setOnErrorListener( player );

                        // Create the SurfaceView and setup the surface callback
                        Log( "Init - Create SurfaceView" );
                        mSurfaceView = new SurfaceView( mActivity );
                        mSurfaceView.getHolder().addCallback( player );
                        mRelativeLayout.addView( mSurfaceView );
                        // Keeps the video surface drawn above the other views in the layout.
                        mSurfaceView.setZOrderOnTop( true );

                        Log( "Init - Get WindowService" );
                        WindowManager wm  = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
                        Log( "Init - Get WindowService SUCCESS" );                        

                        Display   display = wm.getDefaultDisplay();
                        Point     result  = new Point();
                        Log( "Init - GetDefaultDisplay realSize" );
                        display.getRealSize( result );
                        Log( "Init - GetDefaultDisplay SUCCESS: " + result.x + ", " + result.y );

                        // The initial frame covers the display's full real size; for example a
                        // 1080 by 2340 display gives the frame (0, 0, 1080, 2340).
                        onSetFrame( 0, 0, result.x, result.y );

                        Log( "...Init - UI Thread" );
                        notifyUiThreadOperationCompleted();
                    }
                    catch( Throwable e )
                    {
                        Log("Error: " + e.getLocalizedMessage() );
                        e.printStackTrace();
                    }
                }
            }
        );

        Log( "...Init - App Thread" );
    }

    public void load( String url )
    {
        Log( "Load" );

        // Set the data source and prepare the media player
        try
        {
            // Asset URLs are prepared synchronously and marked ready here, while other URLs are
            // prepared asynchronously and become ready in onPrepared.
            if( url.startsWith("appbundle:/") )
            {
                // Drops the 11-character "appbundle:/" prefix, so "appbundle:/movies/intro.mp4"
                // opens the asset "movies/intro.mp4".
                String path = url.substring( 11, url.length() );
                AssetFileDescriptor afd = mActivity.getAssets().openFd( path );
                mMediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                afd.close();
                mMediaPlayer.prepare();
                mIsPrepared = true;
            }
            else
            {
                mMediaPlayer.setDataSource( url );
                mMediaPlayer.prepareAsync();
            }
        }
        catch( IOException e )
        {
            NotifyError( "Failed to open video: " + url + " - Exception: " + e );
        }
    }

    public void play()
    {
        Log( "Play" );

        // onPrepared runs on the UI thread inside runOnUiThreadAndWait, which holds this lock, so
        // a play() racing with it either starts playback here or is seen there.
        synchronized( mLock )
        {
            // When not yet prepared, only the flags are set, and onPrepared starts playback once
            // the source is ready.
            if( mIsPrepared && mMediaPlayer != null )
            {
                Log( "Prepared - STARTING" );
                mMediaPlayer.start();
            }
            else
            {
                Log( "NOT Prepared - WAITING" );
            }

            mIsPlaying = true;
            mIsPaused  = false;
        }
    }


    public void stop()
    {
        Log( "Stop..." );
        mIsPlaying = false;

        try
        {
            // Clearing mIsPrepared means a later play() only records the request until the source
            // is prepared again; mIsPaused is left unchanged.
            if( mIsPrepared )
            {
                mMediaPlayer.stop();
                mIsPrepared = false;
            }
        }
        catch( Exception e )
        {
            NotifyError( "Failed to reset media player state - Exception: " + e );
        }

        Log( "...Stop" );
    }


    public void pause()
    {
        Log( "Pause" );

        // Pauses only active playback, so repeated calls, or calls before preparation, do nothing.
        if( mIsPrepared && mIsPlaying && !mIsPaused )
        {
            mMediaPlayer.pause();
            mIsPaused = true;
        }
    }

    
    /**
     * Asks the MediaPlayer itself rather than the mIsPlaying flag, so a requested but not yet
     * started video reports false, as does a destroyed player.
     */
    public boolean isPlaying()
    {
        Log( "Is Playing" );

        boolean isPlaying;

        if( mMediaPlayer != null )
            isPlaying = mMediaPlayer.isPlaying();
        else
            isPlaying = false;

        return isPlaying;
    }


    public void destroy()
    {
        Log( "Destroy - App Thread..." );

        runOnUiThreadAndWait(
            new Runnable()
            {
                @Override
                public void run()
                {
                    Log( "Destroy - UI Thread..." );

                    if( mMediaPlayer != null )
                    {
                        // The player is reset and released before its reference is cleared; later
                        // null checks in the callbacks and ResizeSurface depend on this.
                        mMediaPlayer.reset();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }

                    mRelativeLayout.removeView( mSurfaceView );
                    mSurfaceView = null;

                    Log( "...Destroy - UI Thread" );
                    notifyUiThreadOperationCompleted();
                }
            }
        );

        Log( "...Destroy - App Thread" );
    }


    // Interface implementation
    @Override
    public void onPrepared( MediaPlayer player )
    {
        Log( "Prepared - App Thread..." );

        runOnUiThreadAndWait(
            new Runnable()
            {
                @Override
                public void run()
                {
                    mIsPrepared = true;

                    Log( "Prepared - UI Thread..." );
                    OnPreparedNativeImpl( mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight(), mMediaPlayer.getDuration() );

                    // Starts a play() request made before preparation finished, unless it was
                    // paused afterwards.
                    if( mIsPlaying && !mIsPaused && mMediaPlayer != null )
                    {
                        Log( "Starting play now..." );
                        mMediaPlayer.start();
                    }

                    Log( "...Prepared - UI Thread" );
                    notifyUiThreadOperationCompleted();
                }
            }
        );
        
        Log( "...Prepared - App Thread" );
    }

    @Override
    public void onCompletion( MediaPlayer player )
    {
        Log( "Complete - App Thread..." );

        runOnUiThreadAndWait(
            new Runnable()
            {
                @Override
                public void run()
                {
                    Log( "Complete - UI Thread..." );
                    // Clearing the request flag keeps surfaceCreated from restarting a finished
                    // video.
                    mIsPlaying = false;

                    // Notify Native
                    OnCompletionNativeImpl();

                    Log( "...Complete - UI Thread" );
                    notifyUiThreadOperationCompleted();
                }
            }
        );

        Log( "...Complete - App Thread" );
    }

    @Override
    public void onVideoSizeChanged( MediaPlayer player, int width, int height )
    {
        Log( "On Video Size Changed( " + width + ", " + height + ")" );
        // A new video size changes the aspect ratio, so the surface is refitted to the current
        // frame.
        ResizeSurface();
    }

    @Override
    public boolean onError( MediaPlayer player, int what, int extra )
    {
        String error;
        // Builds "what : extra", for example "MEDIA_ERROR_UNKNOWN : MEDIA_ERROR_IO", or "42
        // (Unexpected) : ..." for an unlisted code.
        switch( what )
        {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: error = "MEDIA_ERROR_SERVER_DIED"; break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN: error = "MEDIA_ERROR_UNKNOWN"; break;
            default: error = what + " (Unexpected)"; break;
        }

        switch( extra )
        {
            case MediaPlayer.MEDIA_ERROR_IO:            error += " : MEDIA_ERROR_IO"; break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:     error += " : MEDIA_ERROR_MALFORMED"; break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM: error += " : MEDIA_ERROR_SYSTEM"; break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: error += " : MEDIA_ERROR_TIMED_OUT"; break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: error += " : MEDIA_ERROR_UNSUPPORTED"; break;
            default: error += " : " + extra + " (Unexpected)"; break;
        }

        NotifyError( error );
        // Returning true reports the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }


    // Surface callbacks
    @Override
    public void surfaceCreated( SurfaceHolder holder )
    {
        Log( "Surface Created" );

        // The player renders only once a holder is attached, which happens here rather than in
        // init.
        if( mMediaPlayer != null )
            mMediaPlayer.setDisplay( holder );

        // Restarts a requested playback after the surface is recreated, since surfaceDestroyed
        // pauses without setting mIsPaused.
        if( mIsPlaying && !mIsPaused )
            play();
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
    {
        Log( "Surface Changed( " + format + ", " + width + ", " + height + ")" );
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder )
    {
        Log( "Surface Destroyed" );

        if( mMediaPlayer != null && mIsPlaying )
            mMediaPlayer.pause();
    }


    // Set Frame / Size
    public void onSetFrame( int x, int y, int width, int height )
    {
        Log( "On Set Frame..." );

        mViewX = x;
        mViewY = y;
        mViewWidth  = width;
        mViewHeight = height;

        ResizeSurface();

        Log( "...On Set Frame" );
    }

    private void ResizeSurface()
    {
        Log( "Resize Surface - App Thread..." );

        runOnUiThreadAndWait(
            new Runnable()
            {
                @Override
                public void run()
                {
                    Log( "Resize Surface - UI Thread..." );

                    int width  = mViewWidth;
                    int height = mViewHeight;
                    int x      = mViewX;
                    int y      = mViewY;

                    if( mMediaPlayer != null )
                    {
                        // A video width of 0 means the size is not known yet, so the surface fills
                        // the whole frame until onVideoSizeChanged runs this again.
                        if( mMediaPlayer.getVideoWidth() != 0 )
                        {
                            float sourceAspectRatio   = (float)mMediaPlayer.getVideoWidth() / mMediaPlayer.getVideoHeight();
                            float destinationAspectRatio = (float)mViewWidth / mViewHeight;

                            // Letterbox or pillarbox to keep the video's aspect ratio
                            if( sourceAspectRatio > destinationAspectRatio )
                            {
                                height = (int)(mViewWidth / sourceAspectRatio);
                                y = mViewY + mViewHeight / 2 - height / 2;
                            }
                            else if( sourceAspectRatio < destinationAspectRatio )
                            {
                                width = (int)(mViewHeight * sourceAspectRatio);
                                x = mViewX + mViewWidth / 2 - width / 2;
                            }
                        }

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width, height );
                        layoutParams.leftMargin = x;
                        layoutParams.topMargin  = y;
                        
                        mRelativeLayout.updateViewLayout( mSurfaceView, layoutParams );

                    Log( "...Resize Surface - UI Thread(" + x + ", " + y + ", " + width + ", " + height + ")" );
                    }
                    
                    // Notifies even when there is no player, so the caller waiting on mLock is
                    // released either way.
                    notifyUiThreadOperationCompleted();
                }
            }
        );

        Log( "...Resize Surface - App Thread" );
    }

    /**
     * Having a return type, this is an ordinary no-op method named like the class, and the class
     * keeps its implicit no-argument constructor.
     */
    public void PlayerAndroid() {}
}
