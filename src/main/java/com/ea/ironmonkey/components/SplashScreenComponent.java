/*
 * Shows a splash drawable as the background of the game's SurfaceView and clears it again on
 * request. setSplashEnabled records the flag, then posts a SplashScreenTask to the main thread,
 * which sets or clears the background. When a splash is shown and the calling thread has a looper,
 * the task messages a LocalHandler on that thread. createSurface and onCreate supply the view and
 * activity the task uses.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class SplashScreenComponent extends GameComponent {

	// Splash screen drawable resource ID, set through SetSplashID
	private static int     m_splashID  = 0;
	/**
	 * Message code that LocalHandler matches to recognise the task's completion message.
	 */
	private static int     SPLASH_TASK_COMPLETE_MSG = 45636;

	private boolean        splashScreenEnabled = false;
	private SurfaceView    m_SurfaceView = null;
	private Activity       m_Activity    = null;
	
	private static SplashScreenComponent s_instance = null;
	private static final String TAG = "osiris-android";

	// Keep the surface the splash screen is drawn on
	public void createSurface(SurfaceView surface, final ViewGroup vgroup) {
		m_SurfaceView = surface;
	}

	/* Show the splash screen once the surface exists; the background is set on the UI thread.
	 */
	public void surfaceCreated (final SurfaceHolder holder) {
	    setSplashEnabled(true);
	}

	public void onCreate(final Activity activity, final Bundle savedInstanceState) {
		m_Activity = activity;
	}

	// Must be set before surfaceCreated for the splash screen to be shown
	public static void SetSplashID(int splashID) {
	    m_splashID = splashID;
	}

	class LocalHandler extends Handler {
	    private SplashScreenComponent m_Component;
	    LocalHandler( SplashScreenComponent component ) {
	        // Bound to the looper of the creating thread, so the completion message is handled
	        // back on the thread that called setSplashEnabled.
	        super( Looper.myLooper() );
	        m_Component = component;
	    }
	    public void handleMessage( Message msg ) {
	        if (msg.what == SPLASH_TASK_COMPLETE_MSG) {
	            m_Component.postSplashEnabledSurfaceCreatedCallback();
	        }
	    }
	}

	class SplashScreenTask implements Runnable {
	    private int          m_SplashResourceId;
	    private Handler      m_Handler;
	    private SurfaceView  m_View;
	    private Activity     m_Activity;
	    
	    SplashScreenTask(final Handler handler, final SurfaceView surface, final int splashResourceId, final Activity activity ) {
	        m_Handler          = handler;
	        m_View             = surface;
	        m_SplashResourceId = splashResourceId;
	        m_Activity         = activity;
	    }
	    public void run() {
	        // With a resource id and an activity, the drawable is loaded for the display's
	        // density; otherwise the id goes to setBackgroundResource, where 0 removes the
	        // background.
	        if( m_SplashResourceId != 0 && m_Activity != null ) {
	            DisplayMetrics metrics = new DisplayMetrics();
	            m_Activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
	            Drawable drawable = m_Activity.getResources().getDrawableForDensity( m_SplashResourceId, metrics.densityDpi);
	            m_View.setBackgroundDrawable( drawable );
	        }
	        else
	            m_View.setBackgroundResource( m_SplashResourceId );
	        
	        Log.w( TAG, "SplashScreenComponent::SplashScreenTask::run   Splash screen is now " + ((m_SplashResourceId != 0) ? "Enabled" : "Disabled") );
	        // Completion is signalled only after showing a splash, not after clearing one, and
	        // only when a handler was created.
	        if( m_Handler != null && m_SplashResourceId != 0 ) {
	            m_Handler.sendEmptyMessage( SPLASH_TASK_COMPLETE_MSG );
	        }
	    }
	}
	
	public static boolean GetSplashEnabled() {
	    // Reports the requested state at once, even before the posted task has changed the
	    // background.
	    return GetInstance().splashScreenEnabled;
	}

	public static void SetSplashEnabled(boolean status) {
	    GetInstance().setSplashEnabled( status );
    }

	private void setSplashEnabled(boolean status) {
	    
	    Log.w( TAG, "SplashScreenComponent::SetSplashEnabled called with status " + status );
	    splashScreenEnabled = status;
	    
	    try {
	        Handler    handler = null;
    	    
    	    // A thread without a looper cannot host a handler, so it gets no completion message.
    	    if( Looper.myLooper() != null ) {
    	        handler = new LocalHandler(this);
    	    }
    	    
    	    // Disabling posts id 0, which clears the background; enabling uses the id from
    	    // SetSplashID, so an unset id also clears it.
    	    int id = (status) ? m_splashID : 0;
    	    // The background change is posted to the main looper because view changes belong on
    	    // the UI thread.
    	    new Handler( Looper.getMainLooper() ).post( new SplashScreenTask( handler, m_SurfaceView, id, m_Activity ) );
	    }		
	    catch( Exception e ) {
	        Log.e( TAG, "SplashScreenComponent::SetSplashEnabled> " + e.getMessage() ); 
	    }	  
	}

	private void postSplashEnabledSurfaceCreatedCallback() {
	}

	private SplashScreenComponent() {}
	
	public static SplashScreenComponent GetInstance() {
		if (s_instance == null)
			s_instance = new SplashScreenComponent();
		
		return s_instance;
	}
}
