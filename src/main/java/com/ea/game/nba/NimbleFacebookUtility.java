/*
 * Static bridge between NBAMainActivity.instance and the Facebook SDK, Google Play services and
 * Android settings. Facebook dialogs and permission requests are posted to the UI thread, and
 * their results come back later through callbacks on NBAMainActivity.instance. onStart checks Play
 * services and then looks up the advertising ID on a background thread, caching it in a field that
 * getAdvertisingId reads. The remaining methods read package info and airplane-mode state, or open
 * a settings screen. Most methods dereference NBAMainActivity.instance, so it must be set before
 * they are called.
 */
package com.ea.game.nba;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class NimbleFacebookUtility
{
    //
    // Private helpers
    //
    private final static boolean DEBUG_LOG_ENABLED = false;
    private static final String DEBUG_LOG_TAG = "NimbleFacebookUtility";
    /**
     * Does nothing while DEBUG_LOG_ENABLED is false, so every [JAVA] trace below is dropped.
     * Inside the method, Log.d still resolves to android.util.Log, because a class name and a
     * method name do not clash.
     */
    private static void Log(String msg) { if (DEBUG_LOG_ENABLED) Log.d(DEBUG_LOG_TAG, msg); }
    
    /**
     * Holds the dialog built by showAFacebookDialog, together with the action and params it was
     * built from. These are set on the UI thread and cleared by the completion listener when no
     * error came back.
     */
    private static WebDialog dialog = null;
    private static String dialogAction = null;
    private static Bundle dialogParams = null;

    /**
     * Written by the background thread that onStart starts, and read by getAdvertisingId. It stays
     * null until every reflection step of that lookup succeeds.
     */
    private static String advertiserId = null;

    //
    // FACEBOOK
    //
    static boolean IsLoggedInToFacebook()
    {
        Log("[JAVA] IsLoggedInToFacebook");
        // Returns true only for an active session in OPENED or OPENED_TOKEN_UPDATED. A null
        // session, or any other state such as a closed one, gives false.
        boolean returnValue = false;
        Session currentSession = Session.getActiveSession();
        if (currentSession != null)
        {
            SessionState sessionState = currentSession.getState();
            if (sessionState == SessionState.OPENED || sessionState == SessionState.OPENED_TOKEN_UPDATED)
            {
                Log("[JAVA] IsLoggedInToFacebook - return true");
                returnValue = true;
            } else
                Log("[JAVA] IsLoggedInToFacebook - return false");
        }
        return returnValue;
    }

    static void showAFacebookDialog(String action, Bundle params)
    {
        // Copies are taken here so that later changes to the caller's Bundle do not reach the
        // dialog, which is built afterwards on the UI thread.
        final Bundle finalParams = new Bundle(params);
        final String finalAction = new String(action);

        /* Need to run on UI thread... */
        Runnable openFacebookDialog = new Runnable()
        {
            public void run()
            {
                /* build the web dialog */
                Log("[JAVA] ShowFBDialog - build the web dialog");
                
                // Builds against whatever session is active when the runnable runs, not the one
                // active when showAFacebookDialog was called.
                dialog = new WebDialog.Builder(NBAMainActivity.instance, Session.getActiveSession(), finalAction, finalParams  )
                        .setOnCompleteListener(new WebDialog.OnCompleteListener()
                        {
                            public void onComplete(Bundle values, FacebookException error)
                            {
                                Log("[JAVA] ShowFBDialog - onComplete");
                                
                                // Outcomes map as follows. A cancellation exception goes to
                                // onSocialDialogCancelled, and so does a success with a null or
                                // empty Bundle. Any other exception goes to onSocialDialogError.
                                // Only a non-empty result Bundle goes to onSocialDialogCompleted.
                                if (error != null)
                                {
                                    if (!(error instanceof FacebookOperationCanceledException))
                                    {
                                        Log("[JAVA] onComplete - Calling onSocialDialogError");
                                        NBAMainActivity.instance.onSocialDialogError(error.getMessage());
                                    } else
                                    {
                                        Log("[JAVA] onComplete - Calling onSocialDialogCancelled");
                                        NBAMainActivity.instance.onSocialDialogCancelled();
                                    }
                                }
                                else
                                {
                                    if (values != null && values.size() > 0)
                                    {
                                        Log("[JAVA] onComplete - Calling onSocialDialogCompleted");
                                        NBAMainActivity.instance.onSocialDialogCompleted();
                                    }
                                    else
                                    {
                                        Log("[JAVA] onComplete - Calling onSocialDialogCancelled");
                                        NBAMainActivity.instance.onSocialDialogCancelled();
                                    }                                    
                                    // The shared dialog fields are cleared only on this no-error
                                    // path. After an error they keep their values until the next
                                    // showAFacebookDialog call replaces them.
                                    dialog = null;
                                    dialogAction = null;
                                    dialogParams = null;
                                }
                            }
                        }).build();
                
                Log("[JAVA] ShowFBDialog - get the dialog window");
                Window dialog_window = dialog.getWindow();
                // Flags and mask are both FLAG_FULLSCREEN, so only that one window flag is turned
                // on and the others are left untouched.
                dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // These are stored after build succeeds, so the fields describe the dialog that is
                // about to be shown.
                dialogAction = finalAction;
                dialogParams = finalParams;

                /* show the dialog */
                Log("[JAVA] ShowFBDialog - show the dialog");
                dialog.show();
            }
        };
        // Returns at once; the dialog is built and shown later on the UI thread.
        NBAMainActivity.instance.runOnUiThread(openFacebookDialog);
    }

    //
    // Native package name
    //
    static String getNativePackageName()
    {
        return NBAMainActivity.instance.getPackageName();
    }
    
    private static boolean isKindleBuild()
    {
        // Uses a case-insensitive substring test, so a package name such as com.example_AZN counts
        // as a Kindle build.
        return getNativePackageName().toLowerCase().contains("_azn");
    }
    
    /**
     * Request code passed to getErrorDialog for the Play services resolution dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1972;

    private static boolean checkPlayServices() 
    {
        // Returns true only when Play services reports SUCCESS. Any other code returns false; if
        // that error is user-resolvable and this is not a Kindle build, a resolution dialog is
        // shown first.
        boolean rv = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if(googleAPI != null)
        {
            rv = true;
            int result = googleAPI.isGooglePlayServicesAvailable(NBAMainActivity.instance);
            if (result != ConnectionResult.SUCCESS) 
            {
                if (googleAPI.isUserResolvableError(result) && !isKindleBuild() ) 
                {
                    googleAPI.getErrorDialog(NBAMainActivity.instance, result,  PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                rv = false;
            }
        }
        
        return rv;
    }
    
    static void onStart()
    {
        if(checkPlayServices())
        {
            // The lookup runs off the main thread. The main-looper check throws if it ever runs
            // there, and the empty catch swallows that exception along with any other.
            Thread thr = new Thread(new Runnable() 
            {
                @Override
                public void run()
                 {
                     try
                     {
                         Log("[getAdvertisingId] retreiving id");
                         if (Looper.myLooper() == Looper.getMainLooper())
                             throw new Exception("getAdvertisingId cannot be called on the main thread.");

                        //
                        // Try and create a look for the Class: com.google.android.gms.ads.identifier.AdvertisingIdClient
                        //
                        Method getAdvertisingIdInfo = Utility.getMethodQuietly( "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                  "getAdvertisingIdInfo", Context.class);
                        if(getAdvertisingIdInfo == null)
                        {
                            return;
                        }
                        //
                        // Invoke the the command
                        //
                        Object advertisingInfo = Utility.invokeMethodQuietly(null, getAdvertisingIdInfo, NBAMainActivity.instance);
                        if(advertisingInfo == null)
                        {
                            return;
                        }
                        //
                        // Try and create a look for the Class: com.google.android.gms.ads.identifier.AdvertisingIdClient.Info
                        //
                         Method getId = Utility.getMethodQuietly(advertisingInfo.getClass(), "getId");
                         // If getId is found, its String result is cast and cached in advertiserId
                         // for getAdvertisingId.
                         if(getId == null)
                         {
                             return;
                         }
                        //
                        // Invoke the the command
                        //
                        advertiserId = (String)Utility.invokeMethodQuietly(advertisingInfo, getId);
                       
                            
                     } catch (Exception e)
                     {
                     }
                 }
            });
            // The thread is not joined, so onStart returns before the ID is known. Calls to
            // getAdvertisingId made before the lookup finishes return an empty string.
            thr.start();
        }
    }

    static String getAdvertisingId()
    {
        // Returns an empty string until the background lookup from onStart has stored an ID, and
        // the cached ID after that.
        String defaultAdvertisingId = "";

        try
        {
            if(advertiserId != null)
            {
                Log("[getAdvertisingId] returning cached result");
                defaultAdvertisingId = advertiserId;
            }

        } catch (Exception e)
        {

        }

        return defaultAdvertisingId;
    }
    static String getVersionNumber()
    {
        // Falls back to NotFound when the package lookup throws NameNotFoundException.
        String app_version_string = "NotFound";
        try
        {
            app_version_string = NBAMainActivity.instance.getPackageManager().getPackageInfo(NBAMainActivity.instance.getPackageName(), 0).versionName;
        } 
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return app_version_string;
    }

    static boolean SendInvite(String listOfFriends, String message)
    {
        Log("[JAVA] SendInvite");
        String fbAppId;
        try
        {
            PackageManager pm = NBAMainActivity.instance.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(NBAMainActivity.instance.getPackageName(), PackageManager.GET_META_DATA);
            // The Facebook app ID is read from the manifest meta-data key
            // com.facebook.sdk.ApplicationId.
            fbAppId = ai.metaData.getString("com.facebook.sdk.ApplicationId");
            Log("[JAVA] SendInvite - fbAppId = " + fbAppId);
        } catch (PackageManager.NameNotFoundException nnfe)
        {
            Log("[JAVA] SendInvite - PackageManager.NameNotFoundException - this shouldn't happen");
            return false;
        }

        // listOfFriends is passed unchanged as the to parameter. Returning true only means the
        // apprequests dialog was queued on the UI thread; the outcome arrives later through the
        // NBAMainActivity callbacks.
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("app_id", fbAppId);
        params.putString("to", listOfFriends);
        showAFacebookDialog("apprequests", params);
        return true;

    }

    static boolean PostToWall(String description, String link, String linkName, String linkToImage, String caption)
    {
        // Each argument maps to one feed dialog parameter. The method always returns true, because
        // the real result arrives later through the dialog callbacks.
        Bundle params = new Bundle();
        params.putString("name", linkName);
        params.putString("link", link);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("picture", linkToImage);

        showAFacebookDialog("feed", params);
        return true;
    }

	public static boolean hasGrantedPermission(String permission) 
	{
		Session session = Session.getActiveSession();
		// With no active session no permission is granted, so the method returns false.
		if ( session != null )
			return session.isPermissionGranted(permission);
		return false;
	}

	public static boolean requestPermissions( String permissions )
    {
        // Splits on commas without trimming. For example, email,user_friends gives [email,
        // user_friends], while email, user_friends keeps a leading space on the second name.
        final List<String> permissionsList = Arrays.asList(permissions.split(","));
        
        Runnable requestPermissionsRunnable = new Runnable()
        {
            public void run()
            {
                final Activity activity = NBAMainActivity.instance;
                Session session = Session.getActiveSession();
                // Asks for the new read permissions on the session that is active when this runs
                // on the UI thread.
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, permissionsList);
                Session.StatusCallback callBack = new Session.StatusCallback()
                {
                    public void call( Session session, SessionState sessionState, Exception exception )
                    {
                        Log("[JAVA] Session.StatusCallback - sessionState = " + sessionState);
                        // Every state change is forwarded without looking at the state or the
                        // exception; NBAMainActivity decides what the new state means.
                        NBAMainActivity.instance.onSessionStateUpdated();
                    }
                };
                newPermissionsRequest.setCallback(callBack);
                session.requestNewReadPermissions(newPermissionsRequest);
            }
        };
        NBAMainActivity.instance.runOnUiThread(requestPermissionsRunnable);
        // Returns true as soon as the request is posted, before the user has answered.
        return true;
    }

    /**
     * Does nothing and reports success.
     */
    public static boolean openInviteDialog()
    {
        // ignore
        return true;
    }

	public static boolean isAirplaneModeActive()
	{
		// Returns true only if airplane mode is on, its radio list includes wifi, and Wi-Fi has
		// not been turned back on. For example, airplane mode on with radios cell,bluetooth,wifi
		// and Wi-Fi off gives true; turning Wi-Fi back on gives false. A missing setting gives
		// false.
		boolean retVal = false;		
		try 
		{
            // From API 17 the airplane settings are read from Settings.Global; older releases read
            // the same keys from Settings.System.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
            {
            	if(1 == Settings.Global.getInt(NBAMainActivity.instance.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON))
            	{
            		final String AIRPLANE_MODE_WIFI = "wifi";
            		String netRadios = Settings.Global.getString(NBAMainActivity.instance.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS);
            		retVal = netRadios.contains(AIRPLANE_MODE_WIFI);
            	}           	
            	Log("isAirplaneModeActive: " + Settings.Global.getString(NBAMainActivity.instance.getContentResolver(),Settings.Global.AIRPLANE_MODE_RADIOS));
            }
            else
            {
            	if(1 == Settings.System.getInt(NBAMainActivity.instance.getContentResolver(), Settings.System.AIRPLANE_MODE_ON))
            	{
            		final String AIRPLANE_MODE_WIFI = "wifi";
            		String netRadios = Settings.System.getString(NBAMainActivity.instance.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS);
            		retVal = netRadios.contains(AIRPLANE_MODE_WIFI);
            	}    
            	Log("isAirplaneModeActive: " + Settings.System.getString(NBAMainActivity.instance.getContentResolver(),Settings.System.AIRPLANE_MODE_RADIOS));
            }  
            // Wi-Fi can be switched back on during airplane mode, so an enabled Wi-Fi radio clears
            // the result. If WifiManager is unavailable, the earlier result stands.
            if(retVal)
            {
                WifiManager mng = (WifiManager) NBAMainActivity.instance.getSystemService(Context.WIFI_SERVICE);
                if(mng != null)
                {
                    retVal = !mng.isWifiEnabled();
                }
            }       
		}
		catch (Settings.SettingNotFoundException e)
		{
		}
		return retVal;
	}

	public static void showSetAirplaneMode()
	{		
		Runnable checkNetworkSettings = new Runnable()
		{
			public void run()
			{
				// Below API 17 the airplane-mode settings screen is chosen, and from API 17 the
				// wireless settings screen. Both intents get FLAG_ACTIVITY_NEW_TASK.
				Intent intentAirplaneMode = null;
				// The same cut-off isAirplaneModeActive uses.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					try
					{
						intentAirplaneMode = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
						intentAirplaneMode.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					catch (ActivityNotFoundException e)
					{
						Log("exception: " + e);
					}
				}
				else
				{
					intentAirplaneMode = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					intentAirplaneMode.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				Log("showSetAirplaneMode");
				if(intentAirplaneMode != null)
				{
					try
					{
						// Any exception from startActivity, for example when no activity handles
						// the intent, is logged and dropped.
						NBAMainActivity.instance.startActivity(intentAirplaneMode);
					}
					catch(Exception e)
					{
						Log("exception: " + e);
					}
					
				}
			}
		};
		NBAMainActivity.instance.runOnUiThread(checkNetworkSettings);
	}

	public static void handleBackButton()
	{
        // The back button finishes the main activity instead of navigating within it.
        NBAMainActivity.instance.finish();
	}
}
