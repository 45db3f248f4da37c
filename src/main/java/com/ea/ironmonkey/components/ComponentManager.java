/*
 * Components join through add and stay for the life of the process, since no method here removes
 * them. Each forwarding method walks the list front to back and calls the GameComponent method of
 * the same name, so a component added later sees every callback after the earlier ones. The
 * ArrayList has no locking, so add and the forwarding calls belong on one thread. Calling add from
 * inside a callback would make the running loop throw ConcurrentModificationException.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Single instance that holds the registered components and forwards every callback of
 * GameActivity to each of them, in the order they were added.
 */
public class ComponentManager
{
	/**
	 * Created on the first getInstance call and never reset afterwards.
	 */
	private static ComponentManager s_instance = null;
	private final ArrayList<GameComponent> m_Components = new ArrayList<GameComponent>();

	public static ComponentManager getInstance()
	{
		if (s_instance == null)
			s_instance = new ComponentManager();

		return s_instance;
	}

	/**
	 * Private, so getInstance is the only way to get the manager.
	 */
	private ComponentManager()
	{
	}

	/**
	 * There is no duplicate check: a component added twice receives every callback twice.
	 */
	public void add(GameComponent component)
	{
		m_Components.add(component);
	}

	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		for (GameComponent component : m_Components)
			component.onCreate(activity, savedInstanceState);
	}

	public void onStart()
	{
		for (GameComponent component : m_Components)
			component.onStart();
	}

	public void onRestart()
	{
		for (GameComponent component : m_Components)
			component.onRestart();
	}

	public void onResume()
	{
		for (GameComponent component : m_Components)
			component.onResume();
	}

	public void onPause()
	{
		for (GameComponent component : m_Components)
			component.onPause();
	}

	public void onStop()
	{
		for (GameComponent component : m_Components)
			component.onStop();
	}

	public void onDestroy()
	{
		for (GameComponent component : m_Components)
			component.onDestroy();
	}

	/**
	 * Every component sees every result, so each one must filter on requestCode itself.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (GameComponent component : m_Components)
			component.onActivityResult(requestCode, resultCode, data);
	}

	public void onNewIntent(Intent intent)
	{
		for (GameComponent component : m_Components)
			component.onNewIntent(intent);
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		for (GameComponent component : m_Components)
			component.onWindowFocusChanged(hasFocus);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		for (GameComponent component : m_Components)
			component.onSaveInstanceState(outState);
	}

	/**
	 * Returns nothing, so components are only told that retention happens; none can supply the
	 * object the activity keeps.
	 */
	public void onRetainNonConfigurationInstance()
	{
		for (GameComponent component : m_Components)
			component.onRetainNonConfigurationInstance();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		for (GameComponent component : m_Components)
			component.onConfigurationChanged(newConfig);
	}

	public void onBackPressed()
	{
		for (GameComponent component : m_Components)
			component.onBackPressed();
	}

	public void createSurface(SurfaceView surface, ViewGroup vgroup)
	{
		for (GameComponent component : m_Components)
			component.createSurface(surface, vgroup);
	}

	/**
	 * These three match SurfaceHolder.Callback, so a holder's callbacks can be passed straight
	 * through with the format and size as received.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		for (GameComponent component : m_Components)
			component.surfaceCreated(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		for (GameComponent component : m_Components)
			component.surfaceChanged(holder, format, width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		for (GameComponent component : m_Components)
			component.surfaceDestroyed(holder);
	}
}
