/*
 * Turns scheduled local-notification broadcasts into either a native game callback or a system
 * notification, depending on whether a GameActivity exists and whether it is stopped. Intents that
 * arrive with no activity, or while it is stopped, are also queued in static lists. The game can
 * later replay them through NotifyPendingStartupLocalNotifications or
 * NotifyPendingBackgroundLocalNotifications, then empty them with the matching Clear methods.
 * Posted notifications are grouped per notification id in two static maps, which count the
 * messages and keep their text for an inbox-style expansion. ClearOSNotificationBarStartup and
 * ClearOSNotificationBarBackground cancel the notifications of one tag and reset their counts.
 */
package com.ea.game.nba;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.ea.ironmonkey.GameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "NBA/LocalNotificationReceiver";
    private static final boolean LOG_INFO_ENABLED = false;
    private static final boolean LOG_ERROR_ENABLED = false;

    public static final String LOCAL_NOTIFICATION_STARTUP_TAG = "local-notification-startup-tag";
    public static final String LOCAL_NOTIFICATION_BACKGROUND_TAG = "local-notification-background-tag";

    /**
     * The only action onReceive acts on; any other action is passed to LogError and dropped.
     */
    public static final String ACTION_SCHEDULE = "com.google.android.local.intent.SCHEDULE";
    /**
     * Intents received while GameActivity.GetInstance() was null; filled by
     * handleLocalNotification and emptied only by ClearPendingStartupMessages.
     */
    private static List<Intent> sUnhandledStartupMessages = new ArrayList<Intent>();
    /**
     * Intents received while the activity's lifecycle was stopped, including ones with a negative
     * id that never got an OS notification; emptied only by ClearPendingBackgroundMessages.
     */
    private static List<Intent> sUnhandledBackgroundMessages = new ArrayList<Intent>();

    /**
     * Lines for the inbox-style expansion, one list per notification id. An id's list is replaced
     * whenever that id is posted with a count of 0.
     */
    private static HashMap<Integer, Vector<String>> allMessages = new HashMap<Integer, Vector<String>>();

    /**
     * Per notification id, the number of messages posted since the entry was last removed and the
     * tag they were posted under; ClearOSNotificationBar removes entries by tag, so the next post
     * for that id starts again at a count of 1.
     */
    private static HashMap<Integer, Pair<Integer, String>> notificationMap = new HashMap<Integer, Pair<Integer, String>>();

    /**
     * Points at the most recently constructed receiver, since every constructor call overwrites
     * it.
     */
    public static LocalNotificationReceiver instance;

    public LocalNotificationReceiver()
    {
        LogInfo("LocalNotificationReceiver Constructor");

        instance = this;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogInfo("onReceive() - " + intent.getAction());

        String action = intent.getAction();
        if (action.equals(ACTION_SCHEDULE))
        {
            handleLocalNotification(context, intent);
        }
        else
        {
            LogError("Unexpected action: " + action);
        }
    }



    protected void handleLocalNotification(Context context, Intent intent)
    {
        // A missing extra yields -1, which still gets a startup notification below but is skipped
        // for background ones.
        int notificationId = intent.getIntExtra("notification_id", -1);

        // No activity instance: queue for replay at startup and show an OS notification under the
        // startup tag.
        if (GameActivity.GetInstance() == null)
        {
            sUnhandledStartupMessages.add(intent);
            GenerateNotification(context, intent, notificationId, LOCAL_NOTIFICATION_STARTUP_TAG);
        }
        else
        {
            // The activity exists but is stopped: queue for replay when it resumes; only
            // non-negative ids are shown in the bar.
            if (GameActivity.GetInstance().isLifecycleStopped())
            {
                sUnhandledBackgroundMessages.add(intent);

                if (notificationId >= 0)
                {
                    GenerateNotification(context, intent, notificationId, LOCAL_NOTIFICATION_BACKGROUND_TAG);
                }
            }
            else
            {
                // The activity is in the foreground, so the game is told directly and no OS
                // notification is posted.
                SendNotification(intent);
            }
        }
    }

    protected void SendNotification(Intent intent)
    {
        // The intent must carry extras here; missing int extras read as 0, so a missing id becomes
        // 0 rather than the -1 used by handleLocalNotification.
        Bundle extras = intent.getExtras();
        String alert_body = extras.getString("alert_body");
        String alert_action = extras.getString("alert_action");
        String sound_name = extras.getString("sound_name");
        int badge_number = extras.getInt("badge_number");
        int notification_id = extras.getInt("notification_id");

        NotificationAndroid.RemoveNotificationIdFromSchedule(notification_id);

        // Throws UnsatisfiedLinkError if the native method is not linked; the two replay methods
        // catch it.
        NativeOnLocalNotification(alert_body,
                alert_action,
                sound_name,
                badge_number,
                notification_id);
    }

    protected void SendPendingNotification(Intent intent, long clientTime, long notificationTime)
    {
        Bundle extras = intent.getExtras();
        String alert_body = extras.getString("alert_body");
        String alert_action = extras.getString("alert_action");
        String sound_name = extras.getString("sound_name");
        int badge_number = extras.getInt("badge_number");
        int notification_id = extras.getInt("notification_id");

        NotificationAndroid.RemovePendingNotificationIdFromSchedule(notification_id);

        // Same fields as SendNotification, plus the two times the caller supplied to
        // NotifyPendingStartupLocalNotifications.
        NativeOnPendingLocalNotification(alert_body,
                alert_action,
                sound_name,
                badge_number,
                notification_id,
                clientTime,
                notificationTime);
    }

    /**
     * Gathers the inputs for the full overload: the app label as title, the package's launch
     * intent as tap target, and the first launcher activity's icon resource as fallback icon. The
     * alert_body extra becomes the text and the channel_id extra the channel.
     */
    protected void GenerateNotification(Context context, Intent intent, int notificationId, String notificationTag)
    {
        try
        {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            String title = pm.getApplicationLabel(info).toString();

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(launchIntent, 0);
            // Throws if no launcher activity resolves; like any other failure here it is caught
            // below and no notification is posted.
            int iconId = activities.get(0).getIconResource();
            String message = intent.getExtras().getString("alert_body");
            String channelId = intent.getStringExtra("channel_id");
            GenerateNotification(context, iconId, title, message, launchIntent, notificationId, notificationTag, channelId);
        }
        catch (Exception e)
        {
            // LogError has an empty body, so a failure here leaves no trace.
            LogError("Failed to generate OS notification: " + e.toString());
        }
    }
    
    protected void GenerateNotification(Context context,
                                        int iconId,
                                        String title,
                                        String message,
                                        Intent intent,
                                        int notificationId,
                                        String notificationTag,
                                        String channelId)
    {
        LogInfo("GenerateNotification iconId=" + iconId
                + " title=" + title
                + " message=" + message
                + " intent=" + intent.toString()
                + " notificationId=" + notificationId
                +" notificationTag=" + notificationTag);

        // Both icon names are looked up as drawable resources; a failed lookup gives 0. The
        // launcher icon replaces the small icon only when both lookups fail.
        int smallIconId = context.getResources().getIdentifier("ic_stat", "drawable", context.getPackageName());
        int largeIconId = context.getResources().getIdentifier("ic_notif", "drawable", context.getPackageName());
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        if (smallIconId == 0 && largeIcon == null)
        {
            smallIconId = iconId;
        }

        // Zero when the id has no entry, either never posted or removed by ClearOSNotificationBar.
        int count = 0;
        if (notificationMap.containsKey(notificationId))
            count = notificationMap.get(notificationId).first;

        // Without this, lines from notifications already cancelled by ClearOSNotificationBar would
        // reappear in the expansion, since allMessages itself is never cleared.
        if (count == 0)
        {
            allMessages.put(notificationId, new Vector<String>());
        }

        Vector<String> messages = allMessages.get(notificationId);
        messages.add(message);

        count++;

        // Stores the tag of the latest post, which is the tag ClearOSNotificationBar later
        // matches.
        notificationMap.put(notificationId, Pair.create(count, notificationTag));

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // For example, a third post for the same id gives count 3 and the title "3 new messages".
        inboxStyle.setBigContentTitle(count + " new messages");

        // Adds lines newest first: with messages A, B, C stored in that order, the lines read C,
        // B, A.
        for(int i = messages.size(); i > 0; i--)
        {
            inboxStyle.addLine(messages.get(i - 1));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title) // Title
                .setContentText(message) // Content
                .setNumber(count)
                .setSmallIcon(smallIconId)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, 0 /* Request code */, intent,
                        PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setCategory(NotificationCompat.CATEGORY_REMINDER);

        // A single message shows as plain text; the inbox expansion appears only from the second
        // post onward.
        if (count > 1)
            builder.setStyle(inboxStyle);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same tag and id replaces the earlier notification, so repeated posts
        // for one id update a single entry in the bar.
        notificationManager.notify(notificationTag, notificationId /* ID of notification */, builder.build());
    }

    /**
     * Replays every queued startup intent to native code with the given times. The list is left
     * intact, so a second call without ClearPendingStartupMessages sends the same intents again;
     * an UnsatisfiedLinkError ends the loop at the first intent.
     */
    public void NotifyPendingStartupLocalNotifications(long clientTime, long notificationTime)
    {
        LogInfo("NotifyPendingStartupLocalNotifications");

        try
        {
            for (Intent intent : sUnhandledStartupMessages)
            {
                SendPendingNotification(intent, clientTime, notificationTime);
            }
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
            LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
        }
    }

    /**
     * Same pattern for intents queued while the activity was stopped, sent through
     * SendNotification without times.
     */
    public void NotifyPendingBackgroundLocalNotifications()
    {
        LogInfo("NotifyPendingBackgroundLocalNotifications");

        try
        {
            for (Intent intent : sUnhandledBackgroundMessages)
            {
                SendNotification(intent);
            }
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
            LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
        }
    }

    public void ClearPendingStartupMessages()
    {
        sUnhandledStartupMessages.clear();
    }

    public void ClearPendingBackgroundMessages()
    {
        sUnhandledBackgroundMessages.clear();
    }

    public void ClearOSNotificationBarStartup(Context context)
    {
        ClearOSNotificationBar(context, LOCAL_NOTIFICATION_STARTUP_TAG);
    }

    public void ClearOSNotificationBarBackground(Context context)
    {
        ClearOSNotificationBar(context, LOCAL_NOTIFICATION_BACKGROUND_TAG);
    }

    /**
     * Cancels and forgets every tracked id posted under the given tag, removing through the
     * iterator so the map can change during the loop.
     */
    private void ClearOSNotificationBar(Context context, String notificationTag)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Iterator<Map.Entry<Integer, Pair<Integer, String>>> entries = notificationMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, Pair<Integer,String>> entry = entries.next();
            Integer notificationId = entry.getKey();
            String tag = entry.getValue().second;

            // Compares references, which matches because the stored tags come from the same
            // constants that the two public wrappers pass in.
            if (notificationTag == tag)
            {
                notificationManager.cancel(notificationTag, notificationId);
                entries.remove();
            }
        }
    }

    /**
     * Both logging helpers have empty bodies, so every LogInfo and LogError call in this class has
     * no effect.
     */
    private static void LogError(String text)
    {
    }
    private static void LogInfo(String text)
    {
    }

    /**
     * Implemented in native code; called for a notification while the game is in the foreground,
     * and on background replay.
     */
    private static native void NativeOnLocalNotification(
            String alert_body,
            String alert_action,
            String sound_name,
            int badge_number,
            int notification_id);

    /**
     * Native counterpart for startup replay, receiving the same fields plus the two times.
     */
    private static native void NativeOnPendingLocalNotification(
            String alert_body,
            String alert_action,
            String sound_name,
            int badge_number,
            int notification_id,
            long clientTime,
            long notificationTime);

}
