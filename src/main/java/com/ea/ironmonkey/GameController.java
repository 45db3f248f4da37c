/*
 * Callers feed joystick MotionEvents through processEvent and getDpadState, then compare the
 * current State and d-pad bits with the previous ones. They must then call updateState to copy
 * current into previous; without that call every later comparison runs against the same old
 * baseline. getKeyCode only translates key codes and touches no state. Both State objects are
 * final and returned by reference, so a caller holding one sees later writes and cannot keep it as
 * a snapshot.
 */
package com.ea.ironmonkey;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * State of one gamepad, keyed by its device id. Axis ids and buttons are bit flags; the d-pad
 * comes from the hat axes, and the previous state is kept so that only changes are reported.
 */
public class GameController
{
	/**
	 * Axis flags are single bits from 0x01 to 0x20, so several axes can be OR-ed into one int
	 * mask.
	 */
	public static final int AXIS_X = 0x01;
	public static final int AXIS_Y = 0x02;
	public static final int AXIS_Z = 0x04;
	public static final int AXIS_RZ = 0x08;
	public static final int AXIS_LTRIGGER = 0x10;
	public static final int AXIS_RTRIGGER = 0x20;

	/**
	 * One bit per button across the low 16 bits. The four d-pad bits are the same ones
	 * getDpadState builds from the hat axes, so both sources can be tested the same way.
	 */
	public static final int BUTTON_DPAD_UP = 0x0001;
	public static final int BUTTON_DPAD_DOWN = 0x0002;
	public static final int BUTTON_DPAD_LEFT = 0x0004;
	public static final int BUTTON_DPAD_RIGHT = 0x0008;
	public static final int BUTTON_A = 0x0010;
	public static final int BUTTON_B = 0x0020;
	public static final int BUTTON_X = 0x0040;
	public static final int BUTTON_Y = 0x0080;
	public static final int BUTTON_L1 = 0x0100;
	public static final int BUTTON_R1 = 0x0200;
	public static final int BUTTON_L2 = 0x0400;
	public static final int BUTTON_R2 = 0x0800;
	public static final int BUTTON_THUMBL = 0x1000;
	public static final int BUTTON_THUMBR = 0x2000;
	public static final int BUTTON_START = 0x4000;
	public static final int BUTTON_SELECT = 0x8000;

	public static class State
	{
		public float axisX;
		public float axisY;
		public float axisZ;
		public float axisRZ;
		public float axisLTrigger;
		public float axisRTrigger;
	}

	/**
	 * Fixed at construction; getControllerIndex returns this id unchanged.
	 */
	private final int m_ControllerId;
	private final State m_CurrentState = new State();
	private final State m_PreviousState = new State();
	/**
	 * Written only by getDpadState, and moved into m_PreviousDpadState only by updateState.
	 */
	private int m_DpadState = 0;
	private int m_PreviousDpadState = 0;

	public GameController(int controllerId)
	{
		m_ControllerId = controllerId;
	}

	public int getControllerIndex()
	{
		return m_ControllerId;
	}

	public State getCurrentState()
	{
		return m_CurrentState;
	}

	public State getPreviousState()
	{
		return m_PreviousState;
	}

	public int getPreviousDpadState()
	{
		return m_PreviousDpadState;
	}

	/**
	 * Maps an Android key code to its button flag, or 0 for a key that is not a gamepad button.
	 */
	public int getKeyCode(int keyCode)
	{
		// Example: KEYCODE_BUTTON_L2 gives 0x0400. Any key not listed, such as a letter key, falls
		// to default and gives 0, so callers can treat 0 as no gamepad button.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
			return BUTTON_DPAD_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return BUTTON_DPAD_DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return BUTTON_DPAD_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return BUTTON_DPAD_RIGHT;
		case KeyEvent.KEYCODE_BUTTON_A:
			return BUTTON_A;
		case KeyEvent.KEYCODE_BUTTON_B:
			return BUTTON_B;
		case KeyEvent.KEYCODE_BUTTON_X:
			return BUTTON_X;
		case KeyEvent.KEYCODE_BUTTON_Y:
			return BUTTON_Y;
		case KeyEvent.KEYCODE_BUTTON_L1:
			return BUTTON_L1;
		case KeyEvent.KEYCODE_BUTTON_R1:
			return BUTTON_R1;
		case KeyEvent.KEYCODE_BUTTON_L2:
			return BUTTON_L2;
		case KeyEvent.KEYCODE_BUTTON_R2:
			return BUTTON_R2;
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			return BUTTON_THUMBL;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			return BUTTON_THUMBR;
		case KeyEvent.KEYCODE_BUTTON_START:
			return BUTTON_START;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			return BUTTON_SELECT;
		default:
			return 0;
		}
	}

	/**
	 * Reads the sticks and triggers of a joystick move into the current state.
	 */
	public void processEvent(MotionEvent event)
	{
		// Every axis is overwritten on each call. An event that lacks an axis therefore sets that
		// axis to the 0 that getAxisValue returns for it, rather than keeping the old value.
		m_CurrentState.axisX = event.getAxisValue(MotionEvent.AXIS_X);
		m_CurrentState.axisY = event.getAxisValue(MotionEvent.AXIS_Y);
		m_CurrentState.axisZ = event.getAxisValue(MotionEvent.AXIS_Z);
		m_CurrentState.axisRZ = event.getAxisValue(MotionEvent.AXIS_RZ);
		m_CurrentState.axisLTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
		m_CurrentState.axisRTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
	}

	/**
	 * The d-pad directions held in this event, from the hat axes, as button flags.
	 */
	public int getDpadState(MotionEvent event)
	{
		// Hat axes report about -1, 0 or 1 per direction, so they are thresholded rather than
		// stored as floats.
		float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		int state = 0;
		// A dead zone of 0.5, and the else-if keeps LEFT and RIGHT exclusive. Example: hatX -1 and
		// hatY 1 give 0x0004 | 0x0002 = 0x0006, while hatX 0.3 adds nothing.
		if (hatX < -0.5f)
			state |= BUTTON_DPAD_LEFT;
		else if (hatX > 0.5f)
			state |= BUTTON_DPAD_RIGHT;
		if (hatY < -0.5f)
			state |= BUTTON_DPAD_UP;
		else if (hatY > 0.5f)
			state |= BUTTON_DPAD_DOWN;
		// Kept for updateState. It changes only when this method runs again, so the bits stay as
		// they were until the next hat event.
		m_DpadState = state;
		return state;
	}

	/**
	 * The current state becomes the previous one, for the next comparison.
	 */
	public void updateState()
	{
		// Copied field by field instead of swapping references, so the State objects already
		// returned by the getters keep their identity.
		m_PreviousState.axisX = m_CurrentState.axisX;
		m_PreviousState.axisY = m_CurrentState.axisY;
		m_PreviousState.axisZ = m_CurrentState.axisZ;
		m_PreviousState.axisRZ = m_CurrentState.axisRZ;
		m_PreviousState.axisLTrigger = m_CurrentState.axisLTrigger;
		m_PreviousState.axisRTrigger = m_CurrentState.axisRTrigger;
		m_PreviousDpadState = m_DpadState;
	}
}
