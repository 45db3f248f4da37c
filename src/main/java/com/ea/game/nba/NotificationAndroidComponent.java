/*
 * Game component that keeps the activity from onCreate and routes the notification-permission
 * result back into NotificationAndroid. A single instance is created lazily by GetInstance.
 */
package com.ea.game.nba;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.components.GameComponent;

public class NotificationAndroidComponent extends GameComponent
{
    /**
     * Null until onCreate has run.
     */
    private static Activity s_activity;
    private static NotificationAndroidComponent s_instance;
    /**
     * Must match the request code NotificationAndroid uses when it asks for the permission.
     */
    private static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 101;

    private static final String LOG_TAG = NotificationAndroidComponent.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;
    
	public static NotificationAndroidComponent GetInstance(){
		if(s_instance == null)
		{
			s_instance = new NotificationAndroidComponent();		
		}
		return s_instance;
	}
	
	public static Activity getActivity()
	{
		return s_activity;
	}
	
	private NotificationAndroidComponent()
	{
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		logDebug("onCreate");
        s_activity = activity;
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		logDebug("onNewIntent");
		super.onNewIntent(intent);
	}

	/**
	 * Only grantResults[0] is read because a single permission is requested; an empty result, as
	 * when the request is interrupted, counts as a denial, and no token is registered.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		logDebug("onRequestPermissionsResult");
		switch (requestCode) {
			case POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					logDebug("  Post notifications permission granted!");
					// The result comes on the main thread, where the token must not be awaited.
					new Thread(new Runnable() {
						public void run() {
							NotificationAndroid.onNotificationPermissionGranted();
						}
					}).start();
				} else {
					logDebug("  Post notifications permission denied!");
				}
				break;
			default:
				break;
		}
	}

	private static void logDebug(String msg) {
		if(DEBUG_ENABLED) {
			Log.d(LOG_TAG, msg);
		}
	}

}
