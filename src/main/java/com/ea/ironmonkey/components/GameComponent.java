/*
 * A concrete class rather than an interface, so a subclass writes no stubs. Each method is an
 * empty hook with the same signature as the ComponentManager method that calls it. Overrides need
 * not call super, because the base bodies do nothing.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Base of every component. ComponentManager forwards each activity and surface callback to the
 * added components; a component overrides only the callbacks it needs, the rest do nothing.
 */
public class GameComponent
{
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
	}

	public void onStart()
	{
	}

	public void onRestart()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onNewIntent(Intent intent)
	{
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	/**
	 * Returns void, unlike the Activity method of the same name, so a component cannot hand back
	 * an object to retain.
	 */
	public void onRetainNonConfigurationInstance()
	{
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
	}

	public void onBackPressed()
	{
	}

	public void createSurface(SurfaceView surface, ViewGroup vgroup)
	{
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
