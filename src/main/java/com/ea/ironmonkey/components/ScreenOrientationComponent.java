/*
 * setEnableRotationLock may be called before there is an activity. The flag is stored statically
 * and applied once onCreate records the activity and the orientation to restore. applyRotationLock
 * always posts the change to the UI thread, so the setter can be called from any thread.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Single instance that locks the screen rotation while the rotation lock is enabled. Unlocking
 * restores the orientation the activity asked for when it was created.
 */
public class ScreenOrientationComponent extends GameComponent
{
	private static ScreenOrientationComponent s_instance = null;
	/**
	 * Static, so the setting outlives any one activity and is applied again when onCreate runs for
	 * a new one.
	 */
	private static boolean s_RotationLockEnabled = false;

	private Activity m_Activity = null;
	private int m_DefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public static ScreenOrientationComponent GetInstance()
	{
		if (s_instance == null)
			s_instance = new ScreenOrientationComponent();

		return s_instance;
	}

	private ScreenOrientationComponent()
	{
	}

	public static void setEnableRotationLock(boolean enable)
	{
		s_RotationLockEnabled = enable;
		GetInstance().applyRotationLock();
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		m_Activity = activity;
		m_DefaultOrientation = activity.getRequestedOrientation();
		applyRotationLock();
	}

	private void applyRotationLock()
	{
		// Before onCreate there is no activity to change; the flag is kept and applied from
		// onCreate.
		if (m_Activity == null)
			return;

		// Example: with the lock on, SCREEN_ORIENTATION_LOCKED holds whatever rotation is current.
		// With it off, the value read in onCreate, for instance UNSPECIFIED, is put back.
		final int orientation = s_RotationLockEnabled ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : m_DefaultOrientation;
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_Activity.setRequestedOrientation(orientation);
			}
		});
	}
}
