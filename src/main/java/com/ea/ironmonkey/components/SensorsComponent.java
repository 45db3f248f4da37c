/*
 * Overrides none of the GameComponent hooks, so every forwarded callback does nothing here;
 * GetInstance lazily makes the one instance.
 */
package com.ea.ironmonkey.components;

/**
 * Single instance registered by GameActivity for the device sensors. It keeps the base
 * component's callbacks.
 */
public class SensorsComponent extends GameComponent
{
	private static SensorsComponent s_instance = null;

	public static SensorsComponent GetInstance()
	{
		if (s_instance == null)
			s_instance = new SensorsComponent();

		return s_instance;
	}

	private SensorsComponent()
	{
	}
}
