/*
 * Bridges the game's native code to Android notifications: it registers for a Firebase Cloud
 * Messaging token once the notification permission is settled, and it schedules, lists and cancels
 * local notifications through AlarmManager. Each scheduled local notification is saved in a
 * private SharedPreferences file under its decimal id, as a JSON array of body, action, sound and
 * badge, and an alarm is armed with a broadcast PendingIntent whose request code is that id.
 * Cancelling rebuilds a PendingIntent with the same action, category, package and request code so
 * AlarmManager matches it. Code that checks or changes the saved ids holds the static
 * NotificationIdLock.
 */
package com.ea.game.nba;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ea.ironmonkey.GameActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

class NotificationAndroid {

    /**
     * Action of every scheduled broadcast; the cancel path must build its intent with this same
     * action or AlarmManager will not find the alarm.
     */
    private static final String LOCAL_NOTIFICATION_SCHEDULE_INTENT = "com.google.android.local.intent.SCHEDULE";
    /**
     * SharedPreferences file holding one entry per scheduled notification, keyed by the id as a
     * decimal string.
     */
    private static final String LOCAL_NOTIFICATION_SAVE_FILE = "EAScheduledLocalNotifications";
    /**
     * Keys of the extras written onto the scheduled broadcast intent.
     */
    public static final String NOTIFICATION_FIELD_NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_FIELD_ALERT_ACTION = "alert_action";
    public static final String NOTIFICATION_FIELD_ALERT_BODY = "alert_body";
    public static final String NOTIFICATION_FIELD_SOUND_NAME = "sound_name";
    public static final String NOTIFICATION_FIELD_BADGE_NUMBER = "badge_number";
    public static final String NOTIFICATION_FIELD_CHANNEL_ID = "channel_id";

    public static final String CHANNEL_ID = "com.ea.game.nbamobile17_row.channel_01";

    private static final String LOG_TAG = "NBA/NotificationAndroid";
    /**
     * With both flags false, LogError and LogInfo write nothing.
     */
    private static final boolean LOG_ERROR_ENABLED = false;
    private static final boolean LOG_INFO_ENABLED = false;

    /**
     * Receives the FCM registration token in native code.
     */
    private static native void NativeOnRegistered(String token);
    private static native void NativeOnNotifyOpenUrl(Intent tIntent, String token);

    /**
     * Cleared once pending startup notifications have been handed to a receiver; after that
     * RemovePendingNotificationIdFromSchedule does nothing.
     */
    private static boolean mFirstPendingNotificationCheck = true;

    private Random mRNG;

    NotificationAndroid() {
        LogInfo("NotificationAndroid Constructor");
        mRNG = new Random();
    }

    private static void LogError(String message) {
        if (LOG_ERROR_ENABLED) Log.e(LOG_TAG, message);
    }

    private static void LogInfo(String message) {
        if (LOG_INFO_ENABLED) Log.i(LOG_TAG, message);
    }

    public void NotifyPendingStartupPushNotifications(long currentTime, long lastSentTime)
    {
    }

    /**
     * The OS notification bar is cleared before the receiver reports what is pending. If no
     * receiver exists, the flag stays true, so RemovePendingNotificationIdFromSchedule keeps
     * removing ids.
     */
    public void NotifyPendingStartupLocalNotifications(long currentTime, long lastSentTime)
    {
        if (LocalNotificationReceiver.instance != null)
        {
            LocalNotificationReceiver.instance.ClearOSNotificationBarStartup(GameActivity.GetInstance());
            LocalNotificationReceiver.instance.NotifyPendingStartupLocalNotifications(currentTime, lastSentTime);
            mFirstPendingNotificationCheck = false;
        }
    }

    public void NotifyPendingBackgroundPushNotifications()
    {
    }

    /**
     * Clears the bar, reports the pending background notifications, then empties the receiver's
     * background list once they have been reported.
     */
    public void NotifyPendingBackgroundLocalNotifications()
    {
        if (LocalNotificationReceiver.instance != null)
        {
            LocalNotificationReceiver.instance.ClearOSNotificationBarBackground(GameActivity.GetInstance());
            LocalNotificationReceiver.instance.NotifyPendingBackgroundLocalNotifications();
            LocalNotificationReceiver.instance.ClearPendingBackgroundMessages();
        }
    }

    /**
     * Passes the URL of the launch intent, if any, on to native code.
     */
    public void VerifyUrlLaunch() {
        Intent tIntent = GameActivity.GetInstance().getIntent();
        String data = tIntent.getDataString();
        LogInfo("LaunchUrl: " + data);
        // Native code is told only when the launch intent carries a data URI; it gets both the
        // intent and that URI as a string.
        if (data != null)
            NativeOnNotifyOpenUrl(tIntent, data);
    }

    /**
     * Must equal the code checked in NotificationAndroidComponent.onRequestPermissionsResult,
     * which resumes registration.
     */
    private static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 101;

    /**
     * senderEmail is only logged. On Android 13+ without the permission, this only starts the
     * request, and registration continues from the permission callback; earlier versions have no
     * runtime permission, so it registers at once.
     */
    public void RegisterApplicationForNotifications(String senderEmail) {
        LogInfo("RegisterApplicationForNotifications - Starting Registration Service, senderEmail: " + senderEmail);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
          if (GameActivity.GetInstance().getPackageManager().checkPermission(Manifest.permission.POST_NOTIFICATIONS, GameActivity.GetInstance().getPackageName()) == PackageManager.PERMISSION_GRANTED)
          {
              LogInfo("  Post notifications permission already granted!");
              onNotificationPermissionGranted();
          }
          else
          {
              LogInfo("  Asking for post notifications permission...");
              List<String> tPermissions = new ArrayList<String>();
              tPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
              final String[] permissions = tPermissions.toArray(new String[tPermissions.size()]);
              // The request is asynchronous and the result goes to the activity; if the user
              // denies it, no token is ever registered.
              ActivityCompat.requestPermissions(GameActivity.GetInstance(), permissions, POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
          }

        } else {  // Android 12 or less
            onNotificationPermissionGranted();
        }
    }

    /**
     * Unregister FCM
     */
    public void UnregisterApplicationForNotifications() {
        LogInfo("UnregisterApplicationForNotifications - Starting Unregistration Service");
        try {
            FirebaseMessaging.getInstance().deleteToken();
            FirebaseInstallations.getInstance().delete();
        } catch(Exception e) {
            LogError(e.getMessage());
        }

        if (LocalNotificationReceiver.instance != null)
        {
            LocalNotificationReceiver.instance.ClearPendingStartupMessages();
            LocalNotificationReceiver.instance.ClearPendingBackgroundMessages();
        }
    }

    /**
     * Static so NotificationAndroidComponent can call it from its permission callback. Tasks.await
     * blocks the calling thread until the token task ends and must not run on the main thread;
     * that is why the component calls this from a new thread.
     */
    public static void onNotificationPermissionGranted(){
        LogInfo("onNotificationPermissionGranted");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel
            NotificationManager nm = (NotificationManager)GameActivity.GetInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not reset its light or vibration
            // settings, so this configuration only takes effect the first time.
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, "General notifications", NotificationManager.IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The pattern alternates wait and vibrate times in milliseconds: wait 0, vibrate 300,
            // pause 0, vibrate 300, which gives one unbroken 600 ms buzz.
            mChannel.setVibrationPattern(new long[]{0, 300, 0, 300});
            nm.createNotificationChannel(mChannel);
        }
        try {
            // If the task fails, the wait is interrupted or this runs on the main thread, the
            // exception is logged below and native code is never told.
            final String token = Tasks.await(FirebaseMessaging.getInstance().getToken());

            if (token != null) {
                LogInfo("Registering token: " + token);
                NativeOnRegistered(token);
            }
        } catch(Exception e) {
            LogError(e.getMessage());
        }
    }

    /**
     * The entry is saved before the alarm is armed, so a duplicate id fails with false and no
     * alarm. someFireTimeInSec is relative: 3600 fires about one hour after the call, by the wall
     * clock.
     */
    public boolean ScheduleLocalNotification(String alertBody, String alertAction, String currentSoundName, int badgeNumber, int someFireTimeInSec, int UniqueNotificationID)
    {
        LogInfo("ScheduleLocalNotification() : " + alertBody + "," + alertAction + "," + currentSoundName + "," + badgeNumber + "," + someFireTimeInSec + "," + UniqueNotificationID);
        if (!AddNotificationIdToSchedule(alertBody, alertAction, currentSoundName, badgeNumber, UniqueNotificationID))
        {
            LogError("ScheduleLocalNotification: Failed to add notification to schedule list.");
            return false;
        }

        Calendar fireTime = Calendar.getInstance();
        fireTime.add(Calendar.SECOND, someFireTimeInSec);
        PendingIntent pendingIntent = GeneratePendingIntentFromLocalNotificationData(alertBody,alertAction,currentSoundName,badgeNumber,UniqueNotificationID);

        AlarmManager alarmManager = (AlarmManager) GameActivity.GetInstance().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the given wall-clock time; since API 19, set() may
        // deliver somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime.getTimeInMillis(), pendingIntent);
        return true;
    }

    /**
     * Returns a flat array with five strings per saved notification (id, body, action, sound,
     * badge), so two entries give ten strings. Entries come in the map's iteration order, not by
     * fire time.
     */
    public Object[] GetAllLocalNotifications()
    {
        ArrayList<String> notificationList = new ArrayList<String>();
        synchronized (NotificationIdLock)
        {
            SharedPreferences sp = GameActivity.GetInstance().getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
            Map<String, ?> storedNotifications = sp.getAll();
            for (String key : storedNotifications.keySet())
            {
                // Add notification ID
                notificationList.add(key);

                // Add notification properties
                Object data = storedNotifications.get(key);
                // Entries that are not strings or do not parse still add four default values, so
                // every id is followed by exactly four fields.
                if (data instanceof String)
                {
                    try
                    {
                        // optString supplies the default for a missing index, so a shorter array
                        // still yields four values.
                        JSONArray jsonArray = new JSONArray((String)data);
                        /* alertBody */ notificationList.add(jsonArray.optString(0,""));
                        /* alertAction */ notificationList.add(jsonArray.optString(1,""));
                        /* soundName */ notificationList.add(jsonArray.optString(2,""));
                        /* badgeNumber */ notificationList.add(jsonArray.optString(3,"0"));
                    }
                    catch (Exception ex)
                    {
                        LogError("GetAllLocalNotifications: Error parsing saved data.");
                        notificationList.add("");
                        notificationList.add("");
                        notificationList.add("");
                        notificationList.add("0");
                    }
                }
                else
                {
                    // Unexpected entry type: add placeholder properties.
                    notificationList.add("");
                    notificationList.add("");
                    notificationList.add("");
                    notificationList.add("0");
                }
            }
        }
        return notificationList.toArray(new String[notificationList.size()]);
    }

    /**
     * If the id is not in the store, false is returned and the alarm is left alone. The id-only
     * PendingIntent still matches the scheduled one, because matching ignores extras.
     */
    public boolean CancelLocalNotification(int UniqueNotificationID)
    {
        if (!RemoveNotificationIdFromSchedule(UniqueNotificationID))
        {
            LogError("CancelLocalNotification: Failed to remove notification from schedule list.");
            return false;
        }
        PendingIntent pendingIntent = GeneratePendingIntentFromLocalNotificationData(UniqueNotificationID);
        AlarmManager alarmManager = (AlarmManager) GameActivity.GetInstance().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        return true;
    }

    /**
     * Every saved id has its alarm cancelled, then the file is emptied. The lock is held
     * throughout, so no scheduling can slip in between the two steps.
     */
    public void CancelAllLocalNotifications()
    {
        synchronized (NotificationIdLock)
        {
            SharedPreferences sp = GameActivity.GetInstance().getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
            Map<String, ?> storedNotifications = sp.getAll();
            for (String key : storedNotifications.keySet())
            {
                // Keys come from AddNotificationIdToSchedule via String.valueOf, so they parse
                // back to the scheduled id.
                int notificationIdToRemove = Integer.parseInt(key);
                PendingIntent pendingIntent = GeneratePendingIntentFromLocalNotificationData(notificationIdToRemove);
                AlarmManager alarmManager = (AlarmManager) GameActivity.GetInstance().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            }

            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            // commit writes synchronously while the lock is still held.
            editor.commit();
        }
    }

    /**
     * Builds the intent the receiver gets when the alarm fires, with all notification data as
     * extras.
     */
    private PendingIntent GeneratePendingIntentFromLocalNotificationData(String alertBody, String alertAction, String currentSoundName, int badgeNumber, int UniqueNotificationID)
    {
        LogInfo("GeneratePendingIntentFromLocalNotificationData() : " + alertBody + "," + alertAction + "," + currentSoundName + "," + badgeNumber + "," + UniqueNotificationID);

        Intent intent = new Intent(LOCAL_NOTIFICATION_SCHEDULE_INTENT);
        intent.putExtra(NOTIFICATION_FIELD_ALERT_BODY, alertBody);
        intent.putExtra(NOTIFICATION_FIELD_ALERT_ACTION, alertAction);
        intent.putExtra(NOTIFICATION_FIELD_SOUND_NAME, currentSoundName);
        intent.putExtra(NOTIFICATION_FIELD_BADGE_NUMBER, badgeNumber);
        intent.putExtra(NOTIFICATION_FIELD_NOTIFICATION_ID, UniqueNotificationID);
        intent.putExtra(NOTIFICATION_FIELD_CHANNEL_ID, CHANNEL_ID);

        // Restrict the broadcast to this app's receivers
        intent.setPackage(GameActivity.GetInstance().getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The notification id is the request code, so each id gets its own PendingIntent. Android
        // 12+ requires a mutability flag. If a matching PendingIntent already exists, its extras
        // are replaced with these.
        return PendingIntent.getBroadcast(GameActivity.GetInstance(), UniqueNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Used only for cancelling. Action, category, package and request code equal those of the
     * scheduled intent, so the system matches it; the missing extras do not affect matching.
     */
    private PendingIntent GeneratePendingIntentFromLocalNotificationData(int UniqueNotificationID)
    {
        LogInfo("GeneratePendingIntentFromLocalNotificationData(int) : id = " + UniqueNotificationID);

        Intent intent = new Intent(LOCAL_NOTIFICATION_SCHEDULE_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(GameActivity.GetInstance().getPackageName());
        intent.putExtra(NOTIFICATION_FIELD_CHANNEL_ID, CHANNEL_ID);

        return PendingIntent.getBroadcast(GameActivity.GetInstance(), UniqueNotificationID, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Static, so every instance and the static helpers share one lock over the check-then-write
     * steps on the store.
     */
    private static Object NotificationIdLock = new Object();
    /**
     * Draws random ids until one is not saved. The id is not reserved here: it is claimed only
     * when ScheduleLocalNotification saves it, and a second schedule with the same id is rejected
     * there.
     */
    public int GenerateUniqueNotificationId()
    {
        int newId;
        synchronized (NotificationIdLock)
        {
            do
            {
                // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, so ids are never negative.
                newId = mRNG.nextInt(Integer.MAX_VALUE);
            } while (!IsNotificationIdAvailable(newId));
        }
        return newId;
    }

    /**
     * Does no locking itself; callers that then write hold NotificationIdLock so the check and the
     * write happen as one step.
     */
    private static boolean IsNotificationIdAvailable(int id)
    {
        SharedPreferences sp = GameActivity.GetInstance().getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
        return !sp.contains(String.valueOf(id));
    }

    /**
     * Returns false if the id is already saved or the commit fails. For example, body "Hi", action
     * "Open", sound "", badge 3 is saved as ["Hi","Open","","3"], with the badge as a string.
     */
    private boolean AddNotificationIdToSchedule(String alertBody, String alertAction, String currentSoundName, int badgeNumber, int id)
    {
        synchronized (NotificationIdLock)
        {
            if (!IsNotificationIdAvailable(id))
            {
                LogError("AddNotificationIdToSchedule: Notification Id already in use.");
                return false;
            }

            SharedPreferences sp = GameActivity.GetInstance().getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            ArrayList<String> values = new ArrayList<String>();
            values.add(alertBody);
            values.add(alertAction);
            values.add(currentSoundName);
            values.add(String.valueOf(badgeNumber));
            JSONArray jsonArray = new JSONArray(values);

            editor.putString(String.valueOf(id), jsonArray.toString());
            return editor.commit();
        }
    }

    /**
     * Returns false when the id is not saved, so CancelLocalNotification leaves the alarm alone.
     */
    public static boolean RemoveNotificationIdFromSchedule(int id)
    {
        synchronized (NotificationIdLock)
        {
            if (IsNotificationIdAvailable(id))
            {
                LogError("RemoveNotificationIdFromSchedule: Notification Id does not exist.");
                return false;
            }

            SharedPreferences sp = GameActivity.GetInstance().getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(String.valueOf(id));
            return editor.commit();
        }
    }

    /**
     * Removes the entry only before the first successful startup hand-off; after that it does
     * nothing.
     */
    public static void RemovePendingNotificationIdFromSchedule(int id)
    {
        if (mFirstPendingNotificationCheck)
        {
            RemoveNotificationIdFromSchedule(id);
        }
    }
}
