/*
 * Hosts a native game engine inside an Android activity. Lifecycle callbacks, surface creation and
 * loss, touch, key and gamepad input, insets and keyboard height are all passed to native methods,
 * and native code can query device, storage, battery, permission and dialog helpers. Two threads
 * drive the engine: a Choreographer thread releases a render permit on every second vsync (or on
 * every vsync when the frame rate is unlimited), and a tick thread takes that permit and calls
 * nativeOnRunLoopTick. The UI thread and both threads share m_Lifecycle, m_RunLoopLifecycle,
 * m_SurfaceViewValid and needToDeactivate, and these fields gate every tick. Subclasses supply the
 * content view and the IsisSurfaceView that CreateSurface needs.
 */
package com.ea.ironmonkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SensorsComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the surface callback and touch listener of the engine's surface view, and
 * receives permission results through the compat callback.
 */
public class GameActivity extends Activity implements
																							android.view.SurfaceHolder.Callback,
																							android.view.View.OnTouchListener,
																							androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Runs once when the class loads, so the rotation lock default and both global components are
	 * in ComponentManager before any instance forwards its first callback to it.
	 */
	static
	{
		// Enable rotation lock by default
		ScreenOrientationComponent.setEnableRotationLock(true);
		// Setup global Components in the ComponentManager
		ComponentManager.getInstance().add(ScreenOrientationComponent.GetInstance());
		ComponentManager.getInstance().add(SensorsComponent.GetInstance());
	}

	/**
	 * Thrown only by crash(), to raise a checked exception on demand.
	 */
	private class DebugCrashException extends Exception
	{
	}

	public static final String TAG = "osiris-android";
	/**
	 * The lifecycle codes are ordered, and the callbacks compare them with < and >=, so their
	 * values must keep this order; each value is also an index into s_LifecycleNames.
	 */
	private static int Lifecycle_None = 0;
	private static int Lifecycle_Created = 1;
	private static int Lifecycle_Started = 2;
	private static int Lifecycle_Running = 3;
	private static int Lifecycle_Stopped = 4;
	static int Lifecycle_Destroyed = 5;
	/**
	 * Indexed by the lifecycle codes, so LifecycleName throws for any value outside 0..5.
	 */
	private static String[] s_LifecycleNames = new String[]
	{ "Lifecycle_None", "Lifecycle_Created", "Lifecycle_Started", "Lifecycle_Running", "Lifecycle_Stopped", "Lifecycle_Destroyed" };
	/**
	 * getExternalStorageState returns the position of the current state string in this array, so
	 * reordering it changes the codes it returns.
	 */
	private static String[] s_ExternalStorageStateNames = new String[] { "bad_removal", "checking", "ejecting", "mounted", "mounted_ro", "nofs",
			"removed", "shared", "unknown", "unmountable", "unmounted" };
	/**
	 * Set when onPause or onStop hands a valid surface to native code. While it stays true and the
	 * surface is valid, the tick thread runs one more native tick on each pass that did not tick
	 * normally. SetAppDeactivated clears it.
	 */
	private boolean needToDeactivate = false;
	/**
	 * Per-device controller state, keyed by input device id and created on the first button or
	 * motion event from that device.
	 */
	private Map<Integer, GameController> m_GameControllers = new HashMap<Integer, GameController>();
	/**
	 * The vsync thread; onDestroy joins it after its looper quits on a destroyed frame.
	 */
	private Thread m_PumpThread;
	/**
	 * The latest cutout seen by the insets listener. It stays null before API 28 and on windows
	 * without a cutout.
	 */
	private DisplayCutout m_displayCutout = null;

	/**
	 * The activity lifecycle as tracked here. The tick and vsync threads read it and end their
	 * loops once it becomes Lifecycle_Destroyed.
	 */
	int m_Lifecycle;
	/**
	 * Window focus; immersive flags are re-applied after a system UI change only while this is
	 * true.
	 */
	private boolean m_HasFocus;
	Handler m_Handler;
	/**
	 * Toggles between 0 and 1 on each vsync, so that a render permit is released only on every
	 * second frame.
	 */
	int m_Interval;
	Choreographer m_Choreographer;
	Choreographer.FrameCallback m_FrameCallback;
	private IsisSurfaceView m_SurfaceView;
	private boolean m_SurfaceViewValid;
	/**
	 * When true, onTouch first sends every batched historical sample of a move event and then the
	 * current positions.
	 */
	private boolean m_EnableHistoricalEvents;
	/**
	 * The runnable whose monitor a blocked showMessageWithOptionalTextField caller waits on. It is
	 * kept here so clearAlertDialog can wake that caller, and it is null when no dialog is
	 * pending.
	 */
	private static Runnable mAlertDialogRunnable;
	/**
	 * The result read by the blocked caller: a button index, a list index, -1 when dismissed or
	 * for the single-button form, or -2 when dialogs are blocked.
	 */
	private int m_DialogButton;
	/**
	 * The text field contents, captured when a text-prompt button is clicked; otherwise it keeps
	 * its previous value.
	 */
	private String m_TextPrompt;
	/**
	 * The dialog currently shown, kept so the pause and surface callbacks can dismiss it.
	 */
	private AlertDialog m_ActiveDialog;
	/**
	 * Run-loop state, kept apart from m_Lifecycle. The tick thread ticks normally only while this
	 * is Lifecycle_Running. Pause and surface loss set it to Lifecycle_Stopped before native code
	 * is told.
	 */
	private int m_RunLoopLifecycle;
	/**
	 * If either this flag or m_SwappyEnabled is set, the vsync thread releases a permit on every
	 * frame instead of every second one.
	 */
	private boolean m_FrameRateUnlimited;
	private boolean m_SwappyEnabled;
	/**
	 * Posted one second after a focus or system UI change. It re-hides the system bars, using
	 * sticky immersive flags from KitKat on and low-profile mode on Ice Cream Sandwich.
	 */
	private final Runnable HideSystemKeys = new Runnable()
	{
		@Override
		public void run()
		{
			// Hide the system bars while immersive mode is enabled
			if (enableImmersive())
			{
				if (isAtLeastAPI(Build.VERSION_CODES.KITKAT))
				{
					GameActivity.this.getWindow().getDecorView()
							.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
				else if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
				{
					if ((GameActivity.this.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != View.SYSTEM_UI_FLAG_LOW_PROFILE)
					{
						GameActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
			}
		}
	};

	/**
	 * Starts with no lifecycle, no surface, limited frame rate and historical touch replay off;
	 * onCreate moves on from here.
	 */
	public GameActivity()
	{
		m_Lifecycle = Lifecycle_None;
		m_HasFocus = false;
		m_SurfaceView = null;
		m_SurfaceViewValid = false;
		m_EnableHistoricalEvents = false;
		m_RunLoopLifecycle = Lifecycle_None;
		m_FrameRateUnlimited = false;
		m_SwappyEnabled = false;

	}

	/**
	 * Clears needToDeactivate, which ends the extra deactivation ticks in the tick thread.
	 */
	public void SetAppDeactivated()
	{
		needToDeactivate = false;
	}

	/**
	 * Logs each frame of the calling thread's stack at verbose level.
	 */
	public static void dumpStack()
	{
		final StackTraceElement stackTraceElements[] = Thread.currentThread().getStackTrace();

		for (int i = 0; i < stackTraceElements.length; ++i)
		{
			final StackTraceElement e = stackTraceElements[i];

			Log.v(TAG, e.toString());
		}
	}

	/**
	 * Returns the last instance that ran onCreate, or null before any has.
	 */
	public static Activity GetActivity()
	{
		return m_Self;
	}

	/**
	 * Set at the start of each onCreate. The static device-info helpers read it, so they need an
	 * activity to have been created first.
	 */
	private static GameActivity m_Self;

	public static GameActivity GetInstance()
	{
		return m_Self;
	}

	/**
	 * Passes results on to ComponentManager after the base class has handled them.
	 */
	@Override
	protected void
	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ComponentManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First reports the rounded-corner radius once, as equal left and right insets. Then, on API
	 * 28 and later, it installs an insets listener that reports the cutout's safe insets each time
	 * insets are applied. Any exception is printed and swallowed, and the insets then go
	 * unreported.
	 */
	private void SetupDisplayCutoutCallback()
	{
		Log.v(TAG, "GameActivity::SetupDisplayCutoutCallback");
		try
		{
			int sysui_rounded_size = getRoundedCornerRadius();
			if (sysui_rounded_size > 0)
			{
				Log.v(TAG, "GameActivity    sysui_rounded_size:" + sysui_rounded_size + "px");
				nativeOnInsetsChanged(0, sysui_rounded_size, 0, sysui_rounded_size);
			}
			if (isAtLeastAPI(Build.VERSION_CODES.P))
			{
				getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
				{
					@Override
					public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
					{
						Log.v(TAG, "GameActivity    onApplyWindowInsets");
						// When the window has no cutout this is null and nothing is reported.
						m_displayCutout = insets.getDisplayCutout();
						if (m_displayCutout != null)
						{
							nativeOnInsetsChanged(
									m_displayCutout.getSafeInsetTop(),
									m_displayCutout.getSafeInsetLeft(),
									m_displayCutout.getSafeInsetBottom(),
									m_displayCutout.getSafeInsetRight());
							Log.v(TAG, "Safe area: left = " + Integer.toString(m_displayCutout.getSafeInsetLeft()) +
									" right = " + Integer.toString(m_displayCutout.getSafeInsetRight()) +
									" bottom = " + Integer.toString(m_displayCutout.getSafeInsetBottom()) +
									" top = " + Integer.toString(m_displayCutout.getSafeInsetTop()));
						}
						// Returns the insets unchanged so the default view handling still applies.
						return insets;
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Window flags and the cutout mode are set before any content view exists, because
	 * requestWindowFeature must come before content is added. A second onCreate after destroy
	 * finishes the activity, and one on an already created instance is ignored. Otherwise it
	 * builds the surface view, installs the listeners and starts the tick and vsync threads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "GameActivity::onCreate");
		// Published before super.onCreate, so GetInstance is non-null for everything that runs
		// below.
		m_Self = this;

		super.onCreate(savedInstanceState);
		// set fullscreen flag
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Allow the screen to lock while the screen is kept on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		// Disable title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Lets content extend into the cutout along the short edges; the insets listener then
		// reports the safe area to native code.
		if (isAtLeastAPI(Build.VERSION_CODES.P))
		{
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		// Components get onCreate before the duplicate-create checks below, so they receive it
		// even when this instance returns early.
		ComponentManager.getInstance().onCreate(this, savedInstanceState);

		if (m_Lifecycle == Lifecycle_Destroyed)
		{
			// already destroyed, so quit
			Log.e(TAG, "GameActivity::onCreate> calling finish() - m_Lifecycle == Lifecycle_Destroyed");
			finish();
			return;
		}
		else if (m_Lifecycle >= Lifecycle_Created)
		{
			// already created, so ignore
			Log.w(TAG, "GameActivity::onCreate> ignoring - m_Lifecycle == " + s_LifecycleNames[m_Lifecycle]);
			return;
		}

		// set lifecycle
		setLifecycle(Lifecycle_Created);

		// create SurfaceView
		CreateSurface();

		// Listen for when the immersive flags are set on the decor view so that we can re-apply them
		if (enableImmersive())
			setupSystemUiVisibility();

		// track keyboard height through layout changes
		setupGlobalLayoutListener();

		// Both threads start here, after the lifecycle has been set to Created.
		CreatePumpThread();

		// The run loop is left at Created rather than Running, so the tick thread does not tick
		// until onResume.
		m_RunLoopLifecycle = Lifecycle_Created;
	}

	@Override
	protected void onRestart()
	{
		Log.v(TAG, "GameActivity::onRestart");
		super.onRestart();
		ComponentManager.getInstance().onRestart();
		// Native code hears of the restart before onStart sends nativeOnStart.
		nativeOnRestart();
	}

	@Override
	protected void onStart()
	{
		Log.v(TAG, "GameActivity::onStart");
		super.onStart();
		ComponentManager.getInstance().onStart();

		// Accepts a start from None or Created, or from Stopped or Destroyed. A repeated onStart
		// while Started or Running is logged and ignored. Because onPause drops back to Started,
		// only onStop re-arms this path.
		if (m_Lifecycle < Lifecycle_Started || m_Lifecycle >= Lifecycle_Stopped)
		{
			// set lifecycle
			setLifecycle(Lifecycle_Started);

			nativeOnStart();
		}
		else
		{
			Log.w(TAG, "GameActivity::onStart> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
		}
	}

	@Override
	protected void onResume()
	{
		Log.v(TAG, "GameActivity::onResume");
		super.onResume();
		ComponentManager.getInstance().onResume();

		// Any state other than Running resumes. The run loop is marked Running, so the tick thread
		// begins ticking on its next permit.
		if (m_Lifecycle != Lifecycle_Running)
		{
			// set lifecycle
			setLifecycle(Lifecycle_Running);
			m_RunLoopLifecycle = Lifecycle_Running;

			nativeOnResume();
		}
		else
		{
			Log.w(TAG, "GameActivity::onResume> ignoring - m_Lifecycle is currently " + LifecycleName(m_Lifecycle));
		}
	}

	/**
	 * Dialogs are blocked and any open one is dismissed before the native pause, so a caller
	 * waiting on a dialog is released rather than held across the pause. The dialog gate is
	 * reopened on every exit path.
	 */
	@Override
	protected void onPause()
	{
		Log.v(TAG, "GameActivity::onPause");
		super.onPause();
		m_CanShowAlertDialog = false;
		clearAlertDialog();

		ComponentManager.getInstance().onPause();

		// Only a Running activity pauses. The state drops back to Started, and the run loop stops
		// before native code is told.
		if (m_Lifecycle != Lifecycle_Running)
		{
			Log.w(TAG, "GameActivity::onPause> ignoring - m_Lifecycle is currently " + LifecycleName(m_Lifecycle));
			m_CanShowAlertDialog = true;
			return;
		}

		// set lifecycle
		setLifecycle(Lifecycle_Started);
		m_RunLoopLifecycle = Lifecycle_Stopped;

		// Without a surface, native code was never given one, so the native pause is skipped.
		if (!m_SurfaceViewValid)
		{
			Log.w(TAG, "GameActivity::onPause message is ignored because the surface hasn't been created yet");
			m_CanShowAlertDialog = true;
			return;
		}
		// With a valid surface, this lets the tick thread run its deactivation ticks.
		needToDeactivate = true;

		nativeOnPause();
		m_CanShowAlertDialog = true;
	}

	@Override
	protected void onStop()
	{
		Log.v(TAG, "GameActivity::onStop");
		super.onStop();
		ComponentManager.getInstance().onStop();

		// Stops only once: later onStop calls in Stopped or Destroyed are ignored. Like onPause,
		// it skips the native call until a surface has been created.
		if (m_Lifecycle < Lifecycle_Stopped)
		{
			// set lifecycle
			setLifecycle(Lifecycle_Stopped);

			if (!m_SurfaceViewValid)
			{
				Log.w(TAG, "GameActivity::onStop message is ignored because the surface hasn't been created yet");
				return;
			}
			needToDeactivate = true;

			nativeOnStop();
		}
		else
		{
			Log.w(TAG, "GameActivity::onStop> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
		}
	}

	/**
	 * Marks the activity Destroyed. That ends the tick thread's loop and makes the vsync callback
	 * quit its looper, and then this method waits for the vsync thread. A second call returns
	 * before the join.
	 */
	@Override
	protected void onDestroy()
	{
		Log.v(TAG, "GameActivity::onDestroy");
		super.onDestroy();
		ComponentManager.getInstance().onDestroy();

		if (m_Lifecycle < Lifecycle_Destroyed)
		{
			// set lifecycle
			setLifecycle(Lifecycle_Destroyed);

			nativeOnDestroy();
		}
		else
		{
			Log.w(TAG, "GameActivity::onDestroy> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
			return;
		}

		try
		{
			// Blocks the UI thread until the next vsync callback sees Destroyed and quits its
			// looper; an interrupt ends the wait early. The tick thread is left to finish its loop
			// on its own.
			m_PumpThread.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	@Override
	public void onLowMemory()
	{
		Log.v(TAG, "GameActivity::onLowMemory");
		super.onLowMemory();

		nativeOnMemoryWarning();
	}

	/**
	 * Passes the platform trim level through unchanged.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		Log.v(TAG, "GameActivity::onTrimMemory level=" + level);
		super.onTrimMemory(level);

		nativeOnTrimMemory(level);
	}

	/**
	 * Gaining focus re-arms immersive mode by scheduling HideSystemKeys; losing focus only informs
	 * native code.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.v(TAG, "GameActivity::onWindowFocusChanged " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		ComponentManager.getInstance().onWindowFocusChanged(hasFocus);

		m_HasFocus = hasFocus;
		nativeOnFocusChanged(m_HasFocus);

		// onSystemUiVisibilityChanged() will enable HideSystemKeys
		if (m_HasFocus && enableImmersive())
		{
			onSystemUiVisibilityChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		ComponentManager.getInstance().onSaveInstanceState(outState);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		ComponentManager.getInstance().onRetainNonConfigurationInstance();
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The single place that changes m_Lifecycle, logging the old and new names; the value must lie
	 * in 0..5.
	 */
	private void setLifecycle(int lifecycle)
	{
		Log.i(TAG, "GameActivity::setLifecycle> " + LifecycleName(m_Lifecycle) + " -> " + LifecycleName(lifecycle));
		m_Lifecycle = lifecycle;
	}

	private String LifecycleName(int lifecycle)
	{
		return s_LifecycleNames[lifecycle];
	}

	public SurfaceView getSurfaceView()
	{
		return m_SurfaceView;
	}

	/**
	 * Throws if no surface view has been created yet.
	 */
	public Surface getSurface()
	{
		return m_SurfaceView.getHolder().getSurface();
	}

	//
	// SurfaceHolder.Callback interface
	//
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.v(TAG, "GameActivity::surfaceCreated");

		ComponentManager.getInstance().surfaceCreated(holder);
		// determine best quality device resolution
		FindBestDeviceResolution();

		// Native code gets the surface and the view's current size before the valid flag is set,
		// so the tick thread cannot tick against a surface that native code has not yet seen.
		nativeSurfaceCreated(m_SurfaceView.getHolder().getSurface(), m_SurfaceView.getWidth(), m_SurfaceView.getHeight());
		m_SurfaceViewValid = true;
	}

	/**
	 * Blocks dialogs and dismisses any open one around the native resize. Both the holder's buffer
	 * size and the view's layout size are passed; they differ once setScreenFixedSize has fixed
	 * the buffer.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.v(TAG, "GameActivity::surfaceChanged(" + width + ", " + height + ")");

		ComponentManager.getInstance().surfaceChanged(holder, format, width, height);

		m_CanShowAlertDialog = false;
		clearAlertDialog();
		Surface surface = holder.getSurface();
		nativeSurfaceChanged(surface, m_SurfaceView, width, height, m_SurfaceView.getWidth(), m_SurfaceView.getHeight());
		m_CanShowAlertDialog = true;
	}

	/**
	 * Dialogs are closed before native code releases the surface, which frees any caller waiting
	 * on one.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.v(TAG, "GameActivity::surfaceDestroyed");

		ComponentManager.getInstance().surfaceDestroyed(holder);

		// Stopping the run loop and marking the surface invalid here halts ticks before the native
		// side drops the surface; surfaceCreated marks the new one valid.
		m_RunLoopLifecycle = Lifecycle_Stopped;
		m_SurfaceViewValid = false;

		m_CanShowAlertDialog = false;
		clearAlertDialog();

		nativeSurfaceDestroyed(holder.getSurface());

		m_CanShowAlertDialog = true;

		Log.i(TAG, "GameActivity::surfaceDestroyed> finished");
	}

	//
	// Allow subclass to use their own SurfaceView
	//
	protected void setMainContentView()
	{
	}

	/**
	 * CreateSurface needs a non-null IsisSurfaceView from this method, so subclasses must override
	 * it together with setMainContentView.
	 */
	protected SurfaceView findIsisSurfaceView()
	{
		return null;
	}

	/**
	 * Called from onCreate, and also from the tick thread (through the UI thread) to recover a
	 * lost surface. Each call registers this activity as touch listener and surface callback on
	 * the view it finds.
	 */
	protected void CreateSurface()
	{
		Log.v(TAG, "GameActivity::CreateSurface");

		setMainContentView(); // 1. set content view
		// The cast fails if a subclass returns a SurfaceView that is not an IsisSurfaceView.
		m_SurfaceView = (IsisSurfaceView) findIsisSurfaceView(); // 2. get IsisSurfaceView
		m_SurfaceView.setOnTouchListener(this); // 3. set touch listener
		m_SurfaceView.getHolder().addCallback(this); // 4. set surface callback
	
		ComponentManager.getInstance().createSurface(m_SurfaceView, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.v(TAG, "GameActivity::onConfigurationChanged - " + newConfig);

		super.onConfigurationChanged(newConfig);

		ComponentManager.getInstance().onConfigurationChanged(newConfig);

	
	}

	/**
	 * Can be called from any thread. The view must take focus before the soft keyboard can be
	 * shown for it, and SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
	 */
	public void showKeyboard()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// allow surface view to gain focus
				m_SurfaceView.setFocusableInTouchMode(true);
				if (!m_SurfaceView.requestFocus())
				{
					Log.e(TAG, "GameActivity.showKeyboard was unable to gain focus");
				}
				else
				{
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(m_SurfaceView, InputMethodManager.SHOW_FORCED);
				}
			}
		});
	}

	/**
	 * Reverses showKeyboard: the view stops being focusable in touch mode and the keyboard is
	 * hidden for its window.
	 */
	public void hideKeyboard()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_SurfaceView.setFocusableInTouchMode(false);
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(m_SurfaceView.getWindowToken(), 0);
			}
		});
	}

	public void onOpenURL(String url)
	{
		nativeOnOpenURL(url);
	}

	/**
	 * Gamepad keys take the controller path and are consumed. Other keys reach native code and are
	 * consumed unless isSystemKey matches, so volume, power and call keys still reach the system.
	 * The base class sees every key-down first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = true;
		super.onKeyDown(keyCode, event);
		int eventSource = event.getSource() & InputDevice.SOURCE_GAMEPAD;
		if (eventSource == InputDevice.SOURCE_GAMEPAD)
		{
			onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), true);
		}
		else
		{
			// KEYCODE_UNKNOWN (0) is always sent with a repeat count of 0.
			int repeatCount = (0 != keyCode) ? event.getRepeatCount() : 0;
			nativeOnPhysicalKeyDown(keyCode, event.getScanCode(), repeatCount);
			consumed = !isSystemKey(keyCode);
		}

		return consumed;
	}

	/**
	 * Unlike onKeyDown, this also sends D-pad sources to the gamepad path, and the base class sees
	 * only key-ups that come from neither a gamepad nor a D-pad.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean consumed = true;
		int eventSource = event.getSource() & InputDevice.SOURCE_GAMEPAD;
		if (eventSource == InputDevice.SOURCE_GAMEPAD)
		{
			onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), false);
		}
		else
		{
			int dpadSource = event.getSource() & InputDevice.SOURCE_DPAD;
			if (dpadSource == InputDevice.SOURCE_DPAD)
			{
				onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), false);
			}
			else
			{
				super.onKeyUp(keyCode, event);
				nativeOnPhysicalKeyUp(keyCode, event.getScanCode());
				consumed = !isSystemKey(keyCode);
			}
		}

		return consumed;
	}

	/**
	 * Makes one native call per pointer for moves and one call for the acting pointer otherwise,
	 * and always consumes the event.
	 */
	public boolean onTouch(View view, MotionEvent event)
	{
		int historySize = event.getHistorySize();
		int pointerCount = event.getPointerCount();
		int index = event.getAction() & MotionEvent.ACTION_MASK;
		// For pointer down and up, the upper bits hold the pointer index. For example, action
		// 0x0105 gives index 5 (ACTION_POINTER_DOWN) and pid 1; for other actions pid is 0.
		int pid = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		if (index == MotionEvent.ACTION_MOVE)
		{
			// Batched samples are sent oldest first, before the current positions, so native code
			// receives every intermediate point.
			if (m_EnableHistoricalEvents)
			{
				for (int i = 0; i < historySize; i++)
				{
					for (int j = 0; j < pointerCount; j++)
					{
						nativeTouchEvent(m_SurfaceView, index, event.getPointerId(j), event.getHistoricalX(j, i), event.getHistoricalY(j, i));
					}
				}
			}

			for (int j = 0; j < pointerCount; j++)
			{
				nativeTouchEvent(m_SurfaceView, index, event.getPointerId(j), event.getX(j), event.getY(j));
			}
		}
		else
		{
			// pid is not the pointer identifier, it's just an index, map it correctly
			nativeTouchEvent(m_SurfaceView, index, event.getPointerId(pid), event.getX(pid), event.getY(pid));

		}
		return true;
	}

	/**
	 * Takes only joystick moves; any other generic motion goes to the base class.
	 */
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
				&& event.getAction() == MotionEvent.ACTION_MOVE)
		{
			onGameControllerMotionEvent(event);
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	/**
	 * Back presses go only to the components. Because super is not called, the default finish on
	 * back does not happen.
	 */
	@Override
	public void onBackPressed()
	{
		Log.v(TAG, "GameActivity::onBackPressed");

		ComponentManager.getInstance().onBackPressed();

	}

	// Game Controller interface
	private void onGamepadButton(int controllerId, int keyCode, int repeatCount, boolean pressed)
	{
		// has this controller been seen before?
		if (!m_GameControllers.containsKey(controllerId))
		{
			// The first button from a device creates its controller, so the get below always finds
			// an entry.
			m_GameControllers.put(controllerId, new GameController(controllerId));
		}

		GameController controller = m_GameControllers.get(controllerId);
		// The controller maps the platform key code to the engine's button id.
		nativeOnGameControllerButton(controllerId, controller.getKeyCode(keyCode), repeatCount, pressed);
	}

	/**
	 * Updates the controller from the event, then sends only what changed since the last event.
	 * Sticks are sent as X/Y and Z/RZ pairs, each trigger on its own, and D-pad directions as
	 * button presses or releases. updateState at the end stores the current state for the next
	 * comparison.
	 */
	private void onGameControllerMotionEvent(MotionEvent event)
	{
		int controllerId = event.getDeviceId();

		// has this controller been seen before?
		if (!m_GameControllers.containsKey(controllerId))
		{
			m_GameControllers.put(controllerId, new GameController(controllerId));
		}

		GameController controller = m_GameControllers.get(controllerId);
		controller.processEvent(event);

		// valid controller - check for movement in motion event
		GameController.State currentState = controller.getCurrentState();
		GameController.State previousState = controller.getPreviousState();

		// dispatch axis movement
		if (((currentState.axisX != previousState.axisX) || (currentState.axisY != previousState.axisY)))
		{
			// Both axes of a stick are sent together when either one changes.
			nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_X | GameController.AXIS_Y, currentState.axisX,
					currentState.axisY);
		}

		if ((currentState.axisZ != previousState.axisZ) || (currentState.axisRZ != previousState.axisRZ))
		{
			nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_Z | GameController.AXIS_RZ, currentState.axisZ,
						currentState.axisRZ);
		}
		

		if (currentState.axisLTrigger != previousState.axisLTrigger)
		{
			// A trigger has a single axis, so its value fills both axis arguments.
			nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_LTRIGGER, currentState.axisLTrigger,
					currentState.axisLTrigger);
		}

		if (currentState.axisRTrigger != previousState.axisRTrigger)
		{
			nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_RTRIGGER, currentState.axisRTrigger,
					currentState.axisRTrigger);
		}

		// get D-PAD state
		int currentDpadState = controller.getDpadState(event);
		int previousDpadState = controller.getPreviousDpadState();
		// XOR leaves set only the directions that changed. For example, if UP was held and now
		// LEFT is held, the diff holds UP and LEFT, so UP is sent as released and LEFT as pressed.
		int diffDpadState = currentDpadState ^ previousDpadState;

		// notify game engine only of changes to DPAD by comparing XOR to previous
		if ((diffDpadState & GameController.BUTTON_DPAD_UP) > 0)
		{
			nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_UP, 0,
													(currentDpadState & GameController.BUTTON_DPAD_UP) > 0);
		}
		if ((diffDpadState & GameController.BUTTON_DPAD_DOWN) > 0)
		{
			nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_DOWN, 0,
													(currentDpadState & GameController.BUTTON_DPAD_DOWN) > 0);
		}
		if ((diffDpadState & GameController.BUTTON_DPAD_LEFT) > 0)
		{
			
			nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_LEFT, 0,
													(currentDpadState & GameController.BUTTON_DPAD_LEFT) > 0);
		}
		if ((diffDpadState & GameController.BUTTON_DPAD_RIGHT) > 0)
		{
			nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_RIGHT, 0,
													(currentDpadState & GameController.BUTTON_DPAD_RIGHT) > 0);

		}
		// element now seen, store it for next comparison
		controller.updateState();
	}

	/* called when runloop is about to start processing */
	public void DispatchRunLoopStart()
	{
		// These native hooks write the same field as the lifecycle callbacks, so whichever writes
		// last decides whether the tick thread ticks.
		m_RunLoopLifecycle = Lifecycle_Running;
	}

	public void DispatchRunLoopStop()
	{
		m_RunLoopLifecycle = Lifecycle_Stopped;
	}

	/**
	 * Tries the foreground priority (-2) first and falls back to -1 if that is refused; if the
	 * fallback also fails, the failure is only logged.
	 */
	public static void setForegroundPriority()
	{
		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND); // -2
		}
		catch (IllegalArgumentException e)
		{
			try
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE); // -1
			}
			catch (IllegalArgumentException e2)
			{
				Log.w(TAG, "Couldn't set thread priority.");
			}
			catch (SecurityException e2)
			{
				Log.w(TAG, "Couldn't set thread priority.");
			}
		}
		catch (SecurityException e)
		{
			try
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE); // -1
			}
			catch (IllegalArgumentException e2)
			{
				Log.w(TAG, "Couldn't set thread priority.");
			}
			catch (SecurityException e2)
			{
				Log.w(TAG, "Couldn't set thread priority.");
			}
		}
	}

	/**
	 * A counting semaphore: the vsync thread releases one permit per paced frame, and the tick
	 * thread takes one before each normal tick, waiting up to 100 ms.
	 */
	Semaphore m_EnableRender;
	Semaphore m_WasRendered;
	/**
	 * The tick thread; its loop ends once m_Lifecycle becomes Destroyed.
	 */
	Thread m_MainThread;

	/**
	 * Starts the tick thread first and the vsync thread second. The permit semaphore is created
	 * before either thread starts, because both threads use it from their first pass.
	 */
	private void CreatePumpThread()
	{
		Log.i(TAG, "Creating pump thread");
		m_EnableRender = new Semaphore(0);

		m_MainThread = new Thread()
		{
			@Override
			public void run()
			{
				// init/set priority
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				setForegroundPriority();
				// Rotation is polled once per loop pass, so a change is seen within one tick or
				// one 100 ms wait, and native code is told.
				int lastRotation = wm.getDefaultDisplay().getRotation();
				int idleTicks = 0;
				// A local once-only flag for surface recreation. After one forced CreateSurface it
				// stays true for the life of this thread.
				boolean isValid = false;
				boolean wasRendered = false;

				while (m_Lifecycle != Lifecycle_Destroyed)
				{
					int rotation = wm.getDefaultDisplay().getRotation();
					if (rotation != lastRotation)
					{
						nativeOnRotation();
						lastRotation = rotation;
					}



					try
					{
						// Returns false after 100 ms without a permit, which also lets the loop
						// recheck m_Lifecycle and the rotation.
						if (m_EnableRender.tryAcquire(100, TimeUnit.MILLISECONDS))
						{
							// check to see whether surface is valid
							if (m_SurfaceViewValid && m_RunLoopLifecycle == Lifecycle_Running)
							{
								// The continue skips the deactivation block, so that block runs
								// only on passes that did not tick normally.
								wasRendered = true;
								nativeOnRunLoopTick(); // tick engine
								continue;
							}


							// wait 500 frames since runloop was Running before forcing recreate
							else if (!isValid)
							{
								// Counts permits taken while the run loop is Running but the
								// surface is invalid, and recreates the surface once on the 501st.
								// At about 30 permits a second, that is roughly 17 seconds.
								if (m_RunLoopLifecycle == Lifecycle_Running && ++idleTicks > 500)
								{
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											// The sizes come from the newly found view, so the
											// fixed size is applied only if that view already has
											// a layout size.
											CreateSurface();

											// restore fixed size
											int fixedWidth = m_SurfaceView.getWidth(), fixedHeight = m_SurfaceView.getHeight();
											if (fixedWidth > 0 && fixedHeight > 0)
											{
												setScreenFixedSize(fixedWidth, fixedHeight);
											}
										}
									});

									idleTicks = 0;
									isValid = true;
								}
							}
						}
					}
					catch (InterruptedException e)
					{
					}

					// Deactivation ticks: while needToDeactivate is set and the surface is valid,
					// each pass that did not tick normally runs one more native tick. This happens
					// only after at least one normal tick has run since the thread started.
					if (m_RunLoopLifecycle == Lifecycle_Running || needToDeactivate == true)
					{
						if (m_SurfaceViewValid)
						{
							if (needToDeactivate)
							{
								//wasRendered is set if we called onRunLoopTick
								if (wasRendered)
								{
									Log.i(TAG, "Tick - about to deactivate");
									nativeOnRunLoopTick();
									Log.i(TAG, "Tick - returned from deactivate");
								}

							}

						}

					}
				}
			}
		};
		m_MainThread.start();

		// The vsync thread has its own Looper, so the Choreographer callbacks run on it rather
		// than on the UI thread.
		m_PumpThread = new Thread()
		{
			@SuppressLint("NewApi")
			public void run()
			{
				setForegroundPriority();

				// Choreographer.getInstance needs a Looper on the calling thread.
				Looper.prepare();

				Log.i("osiris-system", "Trying choreographer object for vsync");

				m_Interval = 0;
				m_Choreographer = Choreographer.getInstance();
				m_FrameCallback = new Choreographer.FrameCallback()
				{
					public void doFrame(long frameTimeNanos)
					{
						// Quitting the looper ends Looper.loop and the thread, which lets the join
						// in onDestroy return.
						if (m_Lifecycle == Lifecycle_Destroyed)
						{
							Looper.myLooper().quit();
							return;
						}
						// Alternates between release and skip: frames 1, 3 and 5 release a permit,
						// so a 60 Hz display gives about 30 ticks a second, and unlimited mode
						// releases on every frame. drainPermits returns the permits the tick
						// thread has not taken, which are reported as missed vsyncs, and then
						// exactly one permit is released, so at most one is pending.
						if (m_Interval == 0 || isFrameRateUnlimited())
						{
							m_Interval = 1;

							nativeCountMissedVsync(m_EnableRender.drainPermits());
							m_EnableRender.release();
						}
						else if (m_Interval == 1)
						{
							m_Interval = 0;
						}

						// Re-posts itself every frame; the only way it stops is the destroyed
						// check above.
						m_Choreographer.postFrameCallback(m_FrameCallback);
					}
				};
				m_Choreographer.postFrameCallback(m_FrameCallback);
				Looper.loop();
			}
		};

		m_PumpThread.start();
	}

	/**
	 * Receives the number of paced frames that the tick thread fell behind.
	 */
	final native void nativeCountMissedVsync(int missedCount);

	public void setFrameRateUnlimited(boolean frameRateUnlimited)
	{
		m_FrameRateUnlimited = frameRateUnlimited;
	}

	/**
	 * When Swappy is enabled, every frame releases a permit regardless of the setter.
	 */
	public boolean isFrameRateUnlimited()
	{
		return m_SwappyEnabled || m_FrameRateUnlimited;
	}

	/**
	 * Returns the bytes used on the Java heap (total heap minus free heap); native allocations are
	 * not counted.
	 */
	public long getJavaAppUsedMemory()
	{
		Runtime rt = Runtime.getRuntime();
		long totalMem = rt.totalMemory();
		long observedAndroidUsage = totalMem - rt.freeMemory();
		return observedAndroidUsage;
	}

	/**
	 * Returns the large-heap memory class in MB, which is the heap limit for apps that request a
	 * large heap, not the free device memory.
	 */
	public int getAvailableAppMemoryMB()
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int memoryMB = am.getLargeMemoryClass();
		return memoryMB;
	}

	/**
	 * Can be called from any thread. The holder is fetched now but resized on the UI thread, and
	 * the method returns silently when there is no view or no holder.
	 */
	public void setScreenFixedSize(final int width, final int height)
	{
		if (m_SurfaceView == null)
			return;

		final SurfaceHolder holder = m_SurfaceView.getHolder();
		if (holder == null)
			return;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				holder.setFixedSize(width, height);
				Log.i(TAG, "setScreenFixedSize: " + width + "x" + height);
			}
		});
	}

	/**
	 * Below API 14 a menu key is assumed to exist.
	 */
	public boolean hasLockedMenu()
	{
		if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
			return ViewConfiguration.get(this).hasPermanentMenuKey();
		else
			return true;
	}

	/**
	 * On old APIs or on devices with a menu key it uses DisplayMetrics, which leaves out the
	 * system decoration areas. Otherwise it reports the full panel size.
	 */
	public Point getScreenRealSize()
	{
		Point point = new Point();
		Display display = getWindowManager().getDefaultDisplay();

		// if below Api 17, or the device has a permanent menu key
		// use DisplayMetrics to discover screen size
		if (isAtLeastAPI(Build.VERSION_CODES.JELLY_BEAN_MR1) == false || hasLockedMenu())
		{
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			point.x = metrics.widthPixels;
			point.y = metrics.heightPixels;
		}
		else
		{
			// otherwise use the getRealSize method, with fallback to getSize
			try
			{
				// The NoSuchMethodError catch covers platforms that lack getRealSize.
				display.getRealSize(point);
			}
			catch (NoSuchMethodError e)
			{
				display.getSize(point);
			}
		}
		return point;
	}

	/**
	 * @return list of filesystem paths to the extra storage locations (e.g. external SD card)
	 * 
	 *         Since filesystem locations are constant during runtime, consider caching this as a std::vector in native code.
	 */
	public String[] getExtraStorageLocations()
	{
		// The set removes duplicate roots.
		HashSet<String> storageLocations = new HashSet<String>();
		ArrayList<File> fileLocations = new ArrayList<File>();

		String primaryExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Context context = getApplicationContext();

		// keep app storage roots that are not on the primary external storage
		for (File f : context.getExternalFilesDirs("external"))
		{
			if (f == null)
				continue;
			String absPath = f.getAbsolutePath();
			// Only app-specific paths are kept. Cutting at /files/external turns
			// /storage/sd/Android/data/pkg/files/external into /storage/sd/Android/data/pkg, and
			// the startsWith check below then drops the root on the primary volume.
			if (absPath.indexOf("/Android/data") >= 0)
			{
				int pos = absPath.lastIndexOf("/files/external");
				if (pos >= 0)
				{
					absPath = absPath.substring(0, pos);
				}

				// Remove the primary external storage, if present
				if (!absPath.startsWith(primaryExternalStoragePath))
				{
					storageLocations.add(absPath);
				}
			}
		}

		// build return array
		String[] returnArray = new String[storageLocations.size()];
		storageLocations.toArray(returnArray); // fill array from hash set (allocated above)
		return returnArray;
	}

	/**
	 * Multiplies the block size by the available blocks as long values, then divides by 1048576.
	 * For example, 4096-byte blocks times 262144 free blocks is 1 GiB, which gives 1024.
	 */
	public static int getFreeSpaceAtPathMB(String path)
	{
		StatFs stat = new StatFs(path);

		// calculate the free space based on available blocks, multiplied by the size of each block
		// and convert from bytes to MB (divide by 1024 * 1024)
		int mbFree = (int) ((stat.getBlockSizeLong() * stat.getAvailableBlocksLong()) / 1048576);
		return mbFree;
	}

	public float getBatteryTemperature()
	{
		// have to sift through sticky events asking for battery temperature
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the last sticky battery broadcast, without
		// subscribing to later ones.
		Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
		// The extra is in tenths of a degree Celsius, so 315 becomes 31.5.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.f;
	}

	public boolean isBatteryCharging()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batInfo = getApplicationContext().registerReceiver(null, ifilter);
		int status = batInfo.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging.
		boolean battChgPlugged = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

		return battChgPlugged;
	}

	public long getBatteryCurrent()
	{
		BatteryManager batteryManager = (BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
		// Returns the instantaneous battery current in microamperes; the sign convention depends
		// on the device.
		return batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
	}

	public float getBatteryLevel()
	{
		Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Returns level divided by scale; for example, 85 of 100 gives 0.85.
		return ((float) level / (float) scale);
	}

	/**
	 * Returns null when the launch intent has no extras or no value for the key.
	 */
	public String getStartupParameter(String key)
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			return extras.getString(key);
		}
		return null;
	}

	/**
	 * Reads a manifest meta-data value, and returns an empty string if the package lookup fails.
	 */
	public String getApplicationPropertyString(String name)
	{
		try
		{
			PackageManager packageManager = getPackageManager();
			ApplicationInfo app = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;

			String property = bundle.getString(name);
			return property;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/**
	 * Returns the version of the named system feature, or 0 when the device does not list it.
	 */
	public int getFeatureAvailableVersion(String feature)
	{
		PackageManager pm = getPackageManager();
		final FeatureInfo[] features = pm.getSystemAvailableFeatures();
		for (final FeatureInfo f : features)
		{
			if (f.name != null && f.name.equals(feature))
				return f.version;
		}
		return 0;
	}

	/**
	 * Replaces the data of the stored intent, so later getIntent() reads see the new link, and
	 * then hands that link to native code.
	 */
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		ComponentManager.getInstance().onNewIntent(intent);

		getIntent().setData(intent.getData());
		nativeHandleLaunchURL(intent.getDataString());
		Log.v(TAG, "GameActivity::onNewIntent, data=" + intent.getDataString());
	}

	/**
	 * Runs native creation first, then queries Swappy and reports the insets and the launch link,
	 * so all of these reach native code after it has been created.
	 */
	public void initalise()
	{
		nativeOnCreate();
		// The vsync thread reads this on every frame through isFrameRateUnlimited.
		m_SwappyEnabled = nativeIsSwappyEnabled();
		// report rounded corners and display cutouts to native code
		SetupDisplayCutoutCallback();
		nativeHandleLaunchURL(this.getIntent().getDataString());
		Log.v(TAG, "GameActivity::onInitialise, data=" + this.getIntent().getDataString());
	}

	public DisplayMetrics getDisplayMetrics()
	{
		return getResources().getDisplayMetrics();
	}

	/*
	 * Device info
	 */
	public static String getDeviceName()
	{
		return Build.MODEL;
	}

	/**
	 * Reads through the last created instance, and returns "<unknown>" when the setting is
	 * missing.
	 */
	public static String getAndroidDeviceId()
	{
		String deviceId = Settings.Secure.getString(GetInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (null == deviceId)
		{
			deviceId = "<unknown>";
		}
		return deviceId;
	}

	public static String getDefaultLanguage()
	{
		return Locale.getDefault().toString();
	}

	/**
	 * Upper-cases the country with the same locale, giving US for en_US; the result is empty when
	 * the locale has no country.
	 */
	public static String getDeviceCountryCode()
	{
		Locale current = Locale.getDefault();
		return current.getCountry().toUpperCase(current);
	}

	/**
	 * Parses the MemTotal line of /proc/meminfo. For example, "MemTotal:  3817356 kB" gives
	 * 3817356 / 1024 = 3727 MB. Returns 0 when the file is missing or unreadable, or when the
	 * number does not parse.
	 */
	public int getTotalMemory()
	{
		String path = "/proc/meminfo";
		String line;
		String[] parts;
		long totalMemoryMB = 0;

		if (new File(path).exists())
		{
			try
			{
				FileReader fileReader = new FileReader(path);
				BufferedReader reader = new BufferedReader(fileReader);

				while ((line = reader.readLine()) != null)
				{
					Log.d("mem", line);
					parts = line.split(":");
					Log.d("mem", parts[0]);
					Log.d("mem", parts[1]);

					if (parts[0].trim().toLowerCase().equals("memtotal"))
					{
						// After trimming, splitting on single spaces leaves the number as the
						// first part.
						parts = parts[1].trim().split(" ");

						Log.d("mem", parts[0]);
						try
						{
							totalMemoryMB = Integer.parseInt(parts[0].trim()) / 1024;
						}
						catch (NumberFormatException ex)
						{
							Log.d("mem", ex.toString());
						}

						break;
					}
				}

				reader.close();
			}
			catch (Exception e)
			{
				Log.e(TAG, String.format("Error reading system file: %s (%s)", path, e.getMessage()));
			}
		}

		Log.d("mem", "totalmemory=" + totalMemoryMB);
		return (int) totalMemoryMB;
	}

	/**
	 * Both version helpers fall back to fixed default strings when the package is not found.
	 */
	public static String getApplicationVersion()
	{
		try
		{
			PackageInfo p = m_Self.getPackageManager().getPackageInfo(m_Self.getPackageName(), 0);
			return p.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return "1.0.1";
		}
	}

	public static String getApplicationVersionCode()
	{
		try
		{
			PackageInfo p = m_Self.getPackageManager().getPackageInfo(m_Self.getPackageName(), 0);
			return String.valueOf(p.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return "1";
		}
	}

	/**
	 * Returns the index in s_ExternalStorageStateNames (for example 3 for mounted), or -1 for a
	 * state that is not listed.
	 */
	public static int getExternalStorageState()
	{
		// map the storage state to its index in s_ExternalStorageStateNames
		String externalState = Environment.getExternalStorageState();
		for (int i = 0; i < s_ExternalStorageStateNames.length; i++)
		{
			if (externalState.equals(s_ExternalStorageStateNames[i]))
				return i;
		}
		return -1;
	}

	public String GetMobileCarrier()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * Posts to the main looper, so it can be called from any thread; allowDim clears the
	 * keep-screen-on flag that onCreate set.
	 */
	public void SetScreenDimEnabled(final boolean allowDim)
	{
		try
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (allowDim)
					{
						// Clear the flag on the main view.
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					else
					{
						// Prevent Android from dimming the screen ...
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			});
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Screen-Dimming: " + ex.getMessage());
		}
	}

	/**
	 * Follows the same pattern for FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, which onCreate sets by
	 * default.
	 */
	public void SetScreenLockEnabled(final boolean allowLock)
	{
		try
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (allowLock)
					{
						// Allow the screen to lock while it is kept on
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
					}
					else
					{
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
					}
				}
			});
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Screen-Locking: " + ex.getMessage());
		}
	}

	/**
	 * Puts the layout flags on the window and installs a listener that schedules HideSystemKeys
	 * whenever the system bars change while the window has focus.
	 */
	@SuppressLint("NewApi")
	private void setupSystemUiVisibility()
	{
		if (enableImmersive())
		{
			if (isAtLeastAPI(Build.VERSION_CODES.KITKAT))
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}

			if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
			{
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new android.view.View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int visibility)
					{
						// onSystemUiVisibilityChanged() will enable HideSystemKeys
						if (m_HasFocus && enableImmersive())
						{
							onSystemUiVisibilityChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * The delay goes through the surface view, so the view must exist; each call queues one more
	 * run.
	 */
	private void onSystemUiVisibilityChanged()
	{
		if (enableImmersive())
		{
			// unfortunately specifying a short delay is necessary
			m_SurfaceView.postDelayed(HideSystemKeys, 1000);
		}
	}

	/**
	 * Infers the keyboard height as the surface view height minus the bottom of the visible frame.
	 * For example, a 2000 px view with the frame ending at 1200 reports 800. Only changes are sent
	 * to native code.
	 */
	private void setupGlobalLayoutListener()
	{
		final View decorView = getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			// Reused on every layout pass instead of being allocated each time.
			private final Rect windowVisibleDisplayFrame = new Rect();
			private int lastKeyboardHeight = 0;

			@Override
			public void onGlobalLayout()
			{
				if (m_SurfaceView == null)
					return;

				// retrieve visible rect since the passed variable is untouched
				decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
				Log.v(TAG, "GameActivity::getWindowVisibleDisplayFrame: " + windowVisibleDisplayFrame.toShortString());
				int keyboardHeight = m_SurfaceView.getHeight() - windowVisibleDisplayFrame.bottom;
				if (keyboardHeight != lastKeyboardHeight)
				{
					lastKeyboardHeight = keyboardHeight;
					onKeyboardHeightChanged(keyboardHeight);
				}

			}
		});
	}

	private void onKeyboardHeightChanged(int height)
	{
		Log.v(TAG, "GameActivity::onKeyboardHeightChanged: " + height);
		nativeOnKeyboardHeightChanged(height);
	}

	public static boolean isAtLeastAPI(int requestedVersion)
	{
		return Build.VERSION.SDK_INT >= requestedVersion;
	}

	/**
	 * Delegates to ExitActivity with the application context.
	 */
	public void exitApplication()
	{
		Log.v(TAG, "GameActivity::exitApplication");
		ExitActivity.exitApplication(getApplicationContext());
	}

	public void terminateProcess()
	{
		Log.v(TAG, "GameActivity::terminateProcess");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Uses the runtime check on API 23 and later and the package manager check below that; either
	 * way the result is true only when the permission is granted.
	 */
	public boolean hasPermission(String permission)
	{
		Log.v(TAG, "GameActivity::hasPermission - testing " + permission);
		boolean result = false;
		if (isAtLeastAPI(Build.VERSION_CODES.M))
		{
			if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
				result = true;
			Log.v(TAG, "GameActivity::hasPermission - VERSION_CODES.M - " + permission + ", result=" + result);
		}
		else
		{
			int res = m_Self.getPackageManager().checkPermission(permission, getPackageName());
			if (res == PackageManager.PERMISSION_GRANTED)
				result = true;
			Log.v(TAG, "GameActivity::hasPermission - not VERSION_CODES.M - " + permission + ", result=" + result);
		}
		return result;
	}

	/**
	 * Does nothing below API 23. Otherwise the answer arrives through the activity's permission
	 * result callback with this requestCode.
	 */
	public void requestPermission(String permission, int requestCode)
	{
		Log.v(TAG, "GameActivity::requestPermission, permission=" + permission + ", requestCode=" + requestCode);
		if (isAtLeastAPI(Build.VERSION_CODES.M))
		{
			Log.v(TAG, "GameActivity::requestPermission - at least M, attempting request");
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
		}
	}

	/**
	 * Returns true only when a request was actually started, using request code 0. It returns
	 * false below API 23 or when the permission is already granted.
	 */
	public boolean checkAndRequestPermission(String permission)
	{
		Log.v(TAG, "GameActivity::checkAndRequestPermission, permission=" + permission);
		if (!isAtLeastAPI(Build.VERSION_CODES.M))
		{
			Log.v(TAG, "GameActivity::checkAndRequestPermission - not at least M, returning false");
			return false;
		}

		// Check if the permission has been granted
		if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
		{
			Log.v(TAG, "GameActivity::checkAndRequestPermission - already granted, returning false");
			return false;
		}

		Log.v(TAG, "GameActivity::checkAndRequestPermission - attempting request");
		ActivityCompat.requestPermissions(this, new String[] { permission }, 0);
		return true;
	}

	/**
	 * Builds the expansion file name, for example main.12.<package>.obb or patch.12.<package>.obb.
	 */
	public String getExpansionAPKFileName(Context c, boolean mainFile, int version)
	{
		String fileName = "";
		if (mainFile)
		{
			fileName += "main.";
		}
		else
		{
			fileName += "patch.";
		}

		fileName += version;

		fileName += "." + c.getPackageName() + ".obb";

		return fileName;
	}

	/**
	 * startActivity throws ActivityNotFoundException if no app can view the URL.
	 */
	public void openURL(String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	//
	// Alert Dialog
	//
	public String GetTextPrompt()
	{
		return m_TextPrompt;
	}

	/**
	 * Runs on the UI thread. Up to three buttons become the positive, neutral and negative
	 * buttons, returning 0, 1 and 2. More than three become a list whose clicked index is
	 * returned. Each click handler notifies the waiting caller under the runnable's monitor and
	 * clears the pending-dialog fields.
	 */
	private void showAlertDialogWithOptionalTextField(String textValue, String topMessage, String[] buttonNames, Runnable runnable)
	{
		mAlertDialogRunnable = runnable;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		EditText input = null;
		if (textValue != null)
		{
			input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input.setText(textValue);
			builder.setView(input);
		}
		builder.setCancelable(false);
		// Preset so that a dismissal without a click reports -1.
		m_DialogButton = -1;
		if (buttonNames.length > 1)
		{
			// A list dialog replaces the message area, so the text goes in the title when a text
			// field takes the view, or in a TextView otherwise.
			if (buttonNames.length > 3)
			{
				if (input != null)
					builder.setTitle(topMessage);
				else
				{
					TextView textView = new TextView(this);
					textView.setText(topMessage);
					builder.setView(textView);
				}
				final EditText fInput = input;
				builder.setItems(buttonNames, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						m_DialogButton = which;
						if (fInput != null)
							m_TextPrompt = fInput.getText().toString();
						synchronized (runnable)
						{
							runnable.notify();
							mAlertDialogRunnable = null;
							m_ActiveDialog = null;
							Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
						}
					}
				});
			}
			else
			{
				builder.setMessage(topMessage);
				if (buttonNames.length > 0)
				{
					final EditText fInput = input;
					builder.setPositiveButton(buttonNames[0], new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							m_DialogButton = 0;
							if (fInput != null)
								m_TextPrompt = fInput.getText().toString();
							synchronized (runnable)
							{
								runnable.notify();
								mAlertDialogRunnable = null;
								m_ActiveDialog = null;
								Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
							}
						}
					});
				}
				if (buttonNames.length > 1)
				{
					final EditText fInput = input;
					builder.setNeutralButton(buttonNames[1], new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							m_DialogButton = 1;
							if (fInput != null)
								m_TextPrompt = fInput.getText().toString();
							synchronized (runnable)
							{
								runnable.notify();
								mAlertDialogRunnable = null;
								m_ActiveDialog = null;
								Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
							}
						}
					});
				}
				if (buttonNames.length > 2)
				{
					final EditText fInput = input;
					builder.setNegativeButton(buttonNames[2], new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							m_DialogButton = 2;
							if (fInput != null)
								m_TextPrompt = fInput.getText().toString();
							synchronized (runnable)
							{
								runnable.notify();
								mAlertDialogRunnable = null;
								m_ActiveDialog = null;
								Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
							}
						}
					});
				}
			}
		}
		else if (buttonNames.length == 1)
		{
			builder.setMessage(topMessage);
			// The single-button form leaves m_DialogButton at -1 and does not read the text field.
			builder.setPositiveButton(buttonNames[0], new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					synchronized (runnable)
					{
						runnable.notify();
						mAlertDialogRunnable = null;
						m_ActiveDialog = null;
						Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
					}
				}
			});
		}

		// create and show need the UI thread, which the caller's runOnUiThread provides.
		m_ActiveDialog = builder.create();
		m_ActiveDialog.show();
	}

	/**
	 * Volatile because the dialog caller's thread reads it while the lifecycle and surface
	 * callbacks change it on the UI thread.
	 */
	private volatile boolean m_CanShowAlertDialog = true;
	/**
	 * Blocks the calling thread until a button is clicked or clearAlertDialog runs, so it must not
	 * be called on the UI thread. When dialogs are blocked it sleeps 200 ms and returns -2 without
	 * showing anything. With an empty button array the dialog has no buttons, so only
	 * clearAlertDialog ends the wait.
	 */
	private int showMessageWithOptionalTextField(final String textValue, final String topMessage, final String[] buttonNames)
	{
		if (m_CanShowAlertDialog == false)
		{
			Log.w(TAG, "Attempting to call showMessageWithOptionalTextField at a bad time! Sleeping and ignoring....");
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
			}
			m_DialogButton = -2;
			return -2;
		}
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				showAlertDialogWithOptionalTextField(textValue, topMessage, buttonNames, this);
			}
		};
		// The caller holds the monitor while posting, and the UI-thread handlers need that monitor
		// to notify, so no notify can arrive before wait() has released it.
		synchronized (runnable)
		{
			runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		// Read after waking: a button index, a list index, -1, or after an interrupt whatever
		// value was last stored.
		return m_DialogButton;
	}

	/**
	 * Dismisses the open dialog with the result -1 and wakes the blocked caller, so pause and
	 * surface changes do not leave that caller waiting.
	 */
	private void clearAlertDialog()
	{
		if (m_ActiveDialog != null)
		{
			Log.w(TAG, "clearActiveDialog: m_ActiveDialog is active. Dismissing it....");
			m_DialogButton = -1;
			m_ActiveDialog.dismiss();
			m_ActiveDialog = null;
		}
		if (mAlertDialogRunnable != null)
		{
			synchronized (mAlertDialogRunnable)
			{
				mAlertDialogRunnable.notify();
			}
		}
	}

	public int ShowMessage(String topMessage, String[] buttonNames)
	{
		return showMessageWithOptionalTextField(null, topMessage, buttonNames);
	}

	public int ShowTextPrompt(String textValue, String topMessage, String[] buttonNames)
	{
		return showMessageWithOptionalTextField(textValue, topMessage, buttonNames);
	}

	//restart the application
	public void restartApplication(String[] paramNames)
	{
		// Schedules the launch intent 200 ms ahead through AlarmManager without exiting.
		// paramNames holds key and value pairs, so {"mode","safe"} adds the extra mode=safe.
		Context context = getApplicationContext();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		for (int i = 0; i < paramNames.length; i += 2)
		{
			intent.putExtra(paramNames[i], paramNames[i + 1]);
		}
		// FLAG_CANCEL_CURRENT replaces any pending restart intent with the one carrying these
		// extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
	}

	/**
	 * Android Debug helper
	 */
	public void crash() throws DebugCrashException
	{
		throw new DebugCrashException();
	}

	/**
	 * Opens the system settings app.
	 */
	public void OpenSystemSettings()
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		startActivity(intent);
	}

	/**
	 * Opens the app's listing in the app store, if found.
	 */
	public void OpenAppStore()
	{
		// Open the app listing page in Google Play if it resolves the market:// URI, otherwise a browser link.
		final String packageName = getPackageName();
		// Goes through the activities that handle market links. The Play Store activity is
		// launched in a new task and ends the loop; each other handler found before it opens the
		// web listing instead.
		Uri appStoreURI = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, appStoreURI);

		// resolve all activities for this intent
		PackageManager manager = getPackageManager();
		for (ResolveInfo info : manager.queryIntentActivities(intent, 0))
		{
			// Look for the Google Play activity
			if (!info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
			{
				// not Google Play, redirect to the link for the store
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
				continue;
			}

			// build a new ComponentName using package name and activity class name
			final ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setComponent(componentName);
			startActivity(intent);
			break;
		}
	}

	// ---- Rounded Corners ---
	private int getRoundedCornerRadius()
	{
		// Reads the system's rounded-corner size in dp from secure settings, falls back to 26 dp
		// on edge devices, and converts the result to pixels. For example, at density 3.0, 26 dp
		// becomes 78 px. Returns 0 when neither source gives a size.
		int radius = 0;
		float sysui_rounded_size = Settings.Secure.getFloat(getContentResolver(), "sysui_rounded_size", 0.0f);
		if (sysui_rounded_size == 0.0f && isEdgeDevice())
		{
			// fall back to a fixed radius on Samsung edge devices
			sysui_rounded_size = 26.0f;
		}
		if (sysui_rounded_size > 0.0f)
		{
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			radius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sysui_rounded_size, metrics));
		}
		return radius;
	}

	/**
	 * Looks up a vendor SDK class and its isFeatureEnabled method by reflection and calls it with
	 * feature 7. A missing class or method, or a failed call, gives false.
	 */
	private boolean isEdgeDevice()
	{
		boolean hasCocktailPanel = false;

		try
		{
			final Class<?> slookImpl = Class.forName("com.samsung.android.sdk.look.SlookImpl");
			if (slookImpl != null)
			{
				Log.v(TAG, "Found the samsung Slook SDK.");
				final Method isFeatureEnabledMethod = slookImpl.getMethod("isFeatureEnabled", int.class);
				if (isFeatureEnabledMethod != null)
				{
					Log.v(TAG, "Found the samsung Slook isFeatureEnabled method.");
					hasCocktailPanel = (boolean) isFeatureEnabledMethod.invoke(null, 7);
				}

				Log.v(TAG, "hasCocktailPanel: " + hasCocktailPanel);
			}
		}
		catch (Exception e)
		{
		}
		return hasCocktailPanel;
	}
	
	/**
	 * Every immersive path checks this, so an override returning false turns immersive handling
	 * off.
	 */
	public boolean enableImmersive()
	{
		return true;
	}

	public void requestScreenshot()
	{
	}

	public void handleScreenshotRequest()
	{
	}

	/**
	 * An empty hook for subclasses. surfaceCreated calls it before native code sees the surface.
	 */
	public void FindBestDeviceResolution()
	{
	}

	/**
	 * onPause leaves the state at Started, so this is true only after onStop.
	 */
	public boolean isLifecycleStopped()
	{
		return (m_Lifecycle == Lifecycle_Stopped);
	}

	/**
	 * Identify keys that should be left to the OS (or a global Activity) to process (not handled in GameActivity)
	 * 
	 * @param keyCode the key press to identify
	 * @return true if the key should be ignored by GameActivity (i.e. allowed to bubble up to other activity handlers), false otherwise
	 */
	private boolean isSystemKey(int keyCode)
	{
		// Keys that return true are not consumed, so the system still handles them.
		switch (keyCode)
		{
		// Ignore VOLUME, POWER, CAMERA
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
			// Ignore HOME, MUTE
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_MUTE:
			// Ignore CALL and ENDCALL
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
			return true;
		default:
			return false;
		}
	}

	/***********************************************************************************
	 * Natives.
	 ***********************************************************************************/

	private native void nativeOnCreate();

	private native void nativeOnRestart();

	private native void nativeOnStart();

	private native void nativeOnResume();

	private native void nativeOnPause();

	private native void nativeOnStop();

	private native void nativeOnDestroy();

	private native void nativeSurfaceCreated(Surface surface, int width, int height);

	private native void nativeSurfaceChanged(Surface surface, SurfaceView view, int width, int height, int sWidth, int sHeight);

	private native void nativeSurfaceDestroyed(Surface surface);

	/**
	 * Called only from the tick thread, never from the UI thread.
	 */
	private native void nativeOnRunLoopTick();

	private native void nativeTouchEvent(SurfaceView view, int action, int pointerId, float x, float y);

	private native void nativeOnMemoryWarning();

	private native void nativeOnTrimMemory(int level);

	private native void nativeOnFocusChanged(boolean hasFocus);

	private native void nativeOnGameControllerMotion(int controllerId, int axisId, float axisX, float axisY);

	private native void nativeOnGameControllerButton(int controllerId, int buttonId, int repeatCount, boolean buttonDown);

	private native void nativeOnPhysicalKeyDown(int keyCode, int scanCode, int repeatCount);

	private native void nativeOnPhysicalKeyUp(int keyCode, int scanCode);

	private native void nativeOnKeyboardHeightChanged(int keyboardHeight);

	private native void nativeOnRotation();

	private native void nativeOnOpenURL(String url);

	private native void nativeHandleLaunchURL(String data);

	private native boolean nativeIsSwappyEnabled();

	/**
	 * Arguments are in the order top, left, bottom, right; the rounded-corner call passes the
	 * radius as left and right.
	 */
	public native void nativeOnInsetsChanged(int top, int left, int bottom, int right); // used for cutouts
}
