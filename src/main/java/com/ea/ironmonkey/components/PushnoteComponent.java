/*
 * Captures a launch URL carried in notification intents and hands it to native code as either a
 * push note or a local note. The launch intent's URL is stored in onCreate and delivered in
 * onResume. Intents that arrive later are stored and delivered at once.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushnoteComponent extends GameComponent {
	public static final String PUSH_NOTIFICATION = "PushNotification";
	public static final String LAUNCH_URL = "launchURL";

	private static Activity s_activity;
	private String pushNoteLaunchURL = null;
	private String localNoteLaunchURL = null;

	private static PushnoteComponent s_instance = null;

	public static Activity GetActivity() {
		return s_activity;
	}

	public static PushnoteComponent GetInstance() {

		if (s_instance == null) {
			s_instance = new PushnoteComponent();
		}

		return s_instance;
	}

	private PushnoteComponent() {

	}

	// parse intent for urls coming from local or push notifications
	private void SetLaunchURLStrings(final Intent intent) {
		if (intent == null) {
			return;
		}

		final Bundle bundle = intent.getExtras();

		// Intents without extras, or without a launchURL extra, leave both stored URLs untouched.
		if (bundle == null || bundle.isEmpty() || bundle.get(LAUNCH_URL) == null) {
			return;
		}

		final String launchURL = intent.getStringExtra(LAUNCH_URL);
		// The presence of the PushNotification extra, whatever its value, marks the URL as a push
		// note; otherwise it is a local note.
		if (bundle.get(PUSH_NOTIFICATION) != null) {
			pushNoteLaunchURL = launchURL;
		} else {
			localNoteLaunchURL = launchURL;
		}
	}

	private void HandleLaunchURLStrings() {
		// Push takes priority: if both are pending, only the push URL is sent on this call and the
		// local one waits for the next. Clearing each URL after sending delivers it once.
		if (pushNoteLaunchURL != null) {
			nativePushnoteReceived(pushNoteLaunchURL);
			pushNoteLaunchURL = null;
		} else if (localNoteLaunchURL != null) {
			nativeLocalnoteReceived(localNoteLaunchURL);
			localNoteLaunchURL = null;
		}
	}

	@Override
	public void onCreate(final Activity activity, final Bundle savedInstanceState) {
		s_activity = activity;

		// set launch url string for launch intent of local/push note
		SetLaunchURLStrings(activity.getIntent());
	}

	@Override
	public void onResume() {
		// pass on any launch url stored from a notification intent
		HandleLaunchURLStrings();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// set the current launch url string from the opening intent
		SetLaunchURLStrings(intent);
		HandleLaunchURLStrings();
	}

	private native void nativePushnoteReceived(String pushNotificationURL);

	private native void nativeLocalnoteReceived(String localNotificationURL);
}
