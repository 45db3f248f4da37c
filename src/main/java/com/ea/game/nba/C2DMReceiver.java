/*
 * Receives push-message broadcasts and passes registration results and message payloads to native
 * code through static native callbacks. Each message's URL-decoded body and alertId are read from
 * the intent extras. Recent bodies for the same alertId are kept in a per-alertId text file in the
 * cache directory, so the posted notification can list earlier messages in an inbox style. When
 * the game activity is absent or stopped, the intent is also queued in one of two static lists and
 * a notification is posted; native code later replays those lists through the Notify methods and
 * empties them with the Clear methods. Dismissing a notification deletes that alertId's file, and
 * the ClearOSNotificationBar methods cancel all notifications and delete every stored file.
 */
package com.ea.game.nba;

import android.app.Notification;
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

import com.ea.ironmonkey.GameActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class C2DMReceiver extends BroadcastReceiver
{
    // Debug messages enabled
    private final static boolean LOG_INFO_ENABLED = false;
    /**
     * Both flags are compile-time false, so LogInfo and LogError print nothing.
     */
    private final static boolean LOG_ERROR_ENABLED = false;

    // Log tag
    private final static String LOG_TAG = "NBA/C2DMReceiver";

    // Intent IDs
    public final static String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public final static String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Action of the delete intent built by createOnDismissedIntent; onReceive handles it by
     * removing the stored file for the intent's alertId extra.
     */
    private final static String ACTION_DISMISSED = "com.ea.madden.pushnote.DISMISSED";

    // Customer notification types
    public static final String C2DM_NOTIFICATION_STARTUP_TAG = "c2dm-notification-startup-tag";
    public static final String C2DM_NOTIFICATION_BACKGROUND_TAG = "c2dm-notification-background-tag";

    // Most recently created receiver
    public static C2DMReceiver instance = null;

    // Pending Messages
    private static List<android.content.Intent> sUnhandledStartupMessages = new ArrayList<android.content.Intent>();
    /**
     * These lists are static, so intents queued by one receiver instance stay visible to whichever
     * instance native code later calls; each list grows until its Clear method runs.
     */
    private static List<android.content.Intent> sUnhandledBackgroundMessages = new ArrayList<android.content.Intent>();

    /**
     * Caps the inbox at six lines, the new message plus five earlier ones, and limits how many
     * stored lines keep real text; GenerateNotification and SavePNBlob trace the counts.
     */
    public static final int MAX_LINES = 6;


    /**
     * Result of ExtractPayload; payload starts empty and alertId starts at zero, and each keeps
     * that value when its key is missing or fails to decode or parse.
     */
    private class PayloadResult {
        public String payload;
        public int alertId;
    };

    public C2DMReceiver()
    {
        LogInfo("C2DMReceiver Constructor");
        // Each construction overwrites the static reference, so it always points at the most
        // recently created receiver.
        instance = this;
    }

    //Used to clear any pending startup messages after processing to
    //prevent duplicate PN processing
    public void ClearPendingStartupMessages()
    {
        sUnhandledStartupMessages.clear();
    }

    public void ClearPendingBackgroundMessages()
    {
        sUnhandledBackgroundMessages.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogInfo("onReceive() - " + intent.getAction());

        // Determine the type of intent
        String action = intent.getAction();
        if (action.equals(ACTION_REGISTRATION))
        {
            HandleRegistration(context, intent);
        }
        else if (action.equals(ACTION_RECEIVE))
        {
            HandleMessage(context, intent);
        }
        else if (action.equals(ACTION_DISMISSED)) {

            // A missing alertId extra reads as 0 and deletes pn0.txt; null extras throw here and
            // the exception is swallowed, so a dismissal never propagates an error.
            try {
                Bundle extras = intent.getExtras();
                int alertId = extras.getInt("alertId");
                ClearPNFile(context, alertId);
            }
            catch (Exception ex) {
            }

        }
        else
        {
            LogError("Unexpected action: " + action);
        }
    }

    // Used to extract the payload from non-altid PNs (snaps) and altid PNs (generic alt text)
    // Example non-altid: "body=amgtest2&alertId=", "alertId=1480610376470"
    // Example altid: "body=amgtest2&locKey=gamestarting_timer&locArgs=Cowboys%20Game%20starting%20in%202:00&alertId=15", "alertId=1480610376470"
    protected PayloadResult ExtractPayload(Context context, Intent intent)
    {
        // The context argument is never read, which lets NotifyPendingPushNotifications pass null.
        int         count = 0;
        PayloadResult result = new PayloadResult();
        result.payload = "";
        result.alertId = 0;

        Bundle extras = intent.getExtras();
        // Keys are matched by prefix rather than exact name, and the scan stops once two matching
        // keys have been seen; two keys starting with "body" also end it.
        for (String key : extras.keySet())
        {
            if (key.startsWith("body"))
            {
                try {
                    result.payload = URLDecoder.decode(extras.getString(key), "UTF-8");
                }
                catch(Exception ex) {
                }
                count++;
            }
            else if (key.startsWith("alertId"))
            {
                try {
                    // For example, "alertId=15" yields 15, while a non-numeric or out-of-int-range
                    // value leaves alertId at 0.
                    result.alertId = Integer.parseInt(URLDecoder.decode(extras.getString(key), "UTF-8"));
                }
                catch(Exception ex) {
                }
                count++;
            }

            if (count >= 2) {
                break;
            }
        }

        return result;
    }

    // Calls the alternate GenerateNotification function using data from the context
    protected void GenerateNotification(Context context, String payload, List<String> pnStorage, int alertId)
    {
        try
        {
            String             packageName = context.getPackageName();
            PackageManager     pm          = context.getPackageManager();
            ApplicationInfo    appInfo     = pm.getApplicationInfo(packageName, 0);
            String             title       = pm.getApplicationLabel(appInfo).toString();
            Intent             launchIntent = pm.getLaunchIntentForPackage(packageName);
            // SINGLE_TOP together with CLEAR_TOP makes a tap return to an existing game activity
            // instead of stacking a new one on top of it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            List<ResolveInfo>  activities   = pm.queryIntentActivities(launchIntent, 0);
            ResolveInfo        ri           = activities.get(0); // Assuming the main one is the first
            GenerateNotification(context, title, payload, pnStorage, launchIntent, alertId);
        }
        catch(Exception ex)
        {
            // Any failure in the lookup, such as a package with no launch intent, ends here
            // without posting a notification.
            LogError("Failed to generate OS notification: " + ex.toString());
        }
    }

    // Builds and posts the OS notification, listing earlier stored messages in an inbox style
    protected void GenerateNotification(Context context, String title, String text, List<String> pnStorage, Intent intent, int alertId)
    {
        LogInfo("GenerateNotification title=" + title + " message=" + text + " intent=" + intent.toString() + " alertId=" + alertId);

        // Generate the notification
        int notifIconId = context.getResources().getIdentifier("ic_stat", "drawable", context.getPackageName());
        int notifLargeIconId = context.getResources().getIdentifier("ic_notif", "drawable", context.getPackageName());
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), notifLargeIconId);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
        .setSmallIcon(notifIconId)
        .setLargeIcon(largeIcon)
        .setColor(0x336699)
        .setContentTitle(title)
        .setContentText(text)
        .setWhen(System.currentTimeMillis())
        .setDeleteIntent(createOnDismissedIntent(context, alertId));
        // Example with eight stored lines: the new text and five stored lines are added, the loop
        // breaks when i reaches 6, and extra = 8 - 6 + 1 = 3 gives "+3 more". With exactly five
        // stored lines extra stays 0 and no summary is set.
        if (pnStorage.size() > 0) {
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            inboxStyle.addLine(text);
            int i = 1;
            int extra = 0;
            for (String prevText : pnStorage) {
                inboxStyle.addLine(prevText);
                i++;
                if (i >= MAX_LINES) {
                    extra = pnStorage.size() - i + 1;
                    break;
                }
            }
            if (extra > 0) {
                inboxStyle.setSummaryText("+" + extra + " more");
            }
            builder.setStyle(inboxStyle);
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using alertId as the notification id replaces any notification already shown for the
        // same alertId, so repeated messages for one alert update a single entry.
        notificationManager.notify(alertId, notification);
    }

    private PendingIntent createOnDismissedIntent(Context context, int alertId) {
        Intent intent = new Intent(context, C2DMReceiver.class);
        intent.setAction(ACTION_DISMISSED).putExtra("alertId", alertId);
        // Using alertId as the request code keeps each alert's delete PendingIntent distinct; with
        // a shared code, a later alert would get back an earlier PendingIntent carrying the old
        // alertId extra.
        return PendingIntent.getBroadcast(context.getApplicationContext(), alertId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    // Handles the registration for C2DM
    // Calls registration result into native api
    private void HandleRegistration(Context context, Intent intent)
    {
        String registration = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        try
        {
            // error is checked first, then unregistered, then registration_id, so an intent
            // carrying several of these extras reports only the first one present.
            if (error != null)
            {
                LogInfo("Error: " + error);
                NativeOnRegistrationError(error);
            }
            else if (unregistered != null)
            {
                LogInfo("Unregistered: " + unregistered);
                NativeOnUnregistered();
            }
            else if (registration != null)
            {
                LogInfo("Registered: " + registration);
                NativeOnRegistered(registration);
            }
            else
            {
                LogError("Unexpected handleRegistration extras");
            }
        }
        catch(UnsatisfiedLinkError linkError)
        {
            // The callback is dropped when the native methods cannot be linked.
            LogInfo("C2DMReceiver:HandleRegistration : unsatisfied link");
        }
    }

    // Handles messages recieved
    // Stores them and displays the message in the OS notification bar
    // Note: If the game itself is present content is not seen by the OS notification bar (default behavior)
    private void HandleMessage(Context context, Intent intent)
    {
        try
        {
            // A subclass can return false to skip storage, queuing, notification and the native
            // call for this message.
            boolean notifyUser = OnNotification(context, intent);
            if (notifyUser)
            {
                PayloadResult      pr      = ExtractPayload(context, intent);
                String             payload = pr.payload;
                int                alertId = pr.alertId;


                // Store the msg blob
                new File(GetPNBlobFolder(context)).mkdirs(); //ensure blob folders exist
                // The file is read before SavePNBlob overwrites it, so pnStorage holds only
                // earlier messages, which are listed below the new text. The mkdirs call above is
                // needed because PrintWriter cannot create a file in a missing directory.
                List<String>       pnStorage   = GetPNBlob(context, alertId); // Get any stored messages
                SavePNBlob(context, payload, pnStorage, alertId); // Store the current message

                // Check to see if the main activity is running
                // If it is not then this is a startup message
                // If it is running then it may or may not be in the background when it recieves a msg
                if (GameActivity.GetInstance() == null) // Startup message (app is fully cold start)
                {
                    sUnhandledStartupMessages.add(intent);
                    GenerateNotification(context, payload, pnStorage, alertId);
                }
                else if (GameActivity.GetInstance().isLifecycleStopped()) // Background message
                {
                    sUnhandledBackgroundMessages.add(intent);
                    GenerateNotification(context, payload, pnStorage, alertId);
                }
                else // Running in the foreground
                {
                    LogInfo("handleMessage " + payload);
                    NativeOnMessage(intent, payload);
                }
           }
        }
        catch(UnsatisfiedLinkError error)
        {
            LogInfo("C2DMReceiver:HandleMessage : unsatisfied link");
        }
    }

    // Call the ClearOSNotificationBar and ClearPNBlob
    public void ClearOSNotificationBarStartup(Context context)
    {
        ClearOSNotificationBar(context);
        ClearPNBlob(context);
    }

    public void ClearOSNotificationBarBackground(Context context)
    {
        // Same steps as the startup variant: every notification of this app is cancelled and every
        // stored file is deleted, whatever its alertId.
        ClearOSNotificationBar(context);
        ClearPNBlob(context);
    }

    // Clears the OS notification bar of all messages
    private void ClearOSNotificationBar(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only push notifications.
        notificationManager.cancelAll();
    }

    public void NotifyPendingStartupPushNotifications(int autoLoginFlag, int playerAlias)
    {
        NotifyPendingPushNotifications(sUnhandledStartupMessages, autoLoginFlag, playerAlias);
    }

    public void NotifyPendingBackgroundPushNotifications()
    {
        // Background replays carry zero for both login values; only the startup path passes real
        // ones.
        NotifyPendingPushNotifications(sUnhandledBackgroundMessages, 0, 0);
    }

    private void NotifyPendingPushNotifications(List<android.content.Intent> pendingMessages, int autoLoginFlag, int playerAlias)
    {
        try
        {
            // Each queued intent is replayed with a freshly extracted payload, and the list is
            // left intact.
            for (Intent intent : pendingMessages)
            {
                NativeOnPendingMessage(intent, ExtractPayload(null, intent).payload, autoLoginFlag, playerAlias);
            }
        }
        catch(UnsatisfiedLinkError error)
        {
            LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
        }
    }

    // Clear the pn blob directory
    private void ClearPNBlob(Context context) {
        try {
            File folder = new File(GetPNBlobFolder(context));
            // If the folder does not exist, listFiles returns null and the resulting exception is
            // swallowed, so nothing is deleted.
            for (File file : folder.listFiles()) {
                file.delete();
            }
        }
        catch(Exception ex) {
        }
    }

    // Returns the pn blob folder for the app
    private String GetPNBlobFolder(Context context)
    {
        // The folder lives under the cache directory, so the system may delete stored history when
        // storage runs low.
        return context.getCacheDir() + "/pnblob";
    }

    private String GetPNBlobFile(Context context, int alertId)
    {
        // There is one file per alertId; for example, alertId 15 maps to pnblob/pn15.txt, and
        // messages without a readable alertId share pn0.txt.
        return GetPNBlobFolder(context) + "/pn" + alertId + ".txt";
    }

    private void ClearPNFile(Context context, int alertId) {

        File file = new File(GetPNBlobFile(context, alertId));
        // delete returns false for an absent file, and that result is ignored.
        file.delete();
    }

    // Returns a vector of strings, each a recent push notification
    private List<String> GetPNBlob(Context context, int alertId)
    {
        List<String> pnStorage = new ArrayList<String>();
        try {
            String text;
            BufferedReader br = new BufferedReader(new FileReader(GetPNBlobFile(context, alertId)));
            int i = 0;
            // Lines at index 5 and beyond come back as "|", so the list length still equals the
            // file's line count and the inbox summary can count hidden messages. A missing file
            // throws FileNotFoundException, caught below, which gives an empty list for an alert's
            // first message.
            while ((text=br.readLine()) != null) {
                if (i < MAX_LINES - 1) {
                    pnStorage.add(text);
                }
                else {
                     pnStorage.add("|");   //retain placeholder when max lines reached
                }
                i++;
            }
            br.close();
        }
        catch(IOException ex) {
        }
        return pnStorage;
    }

    // Stores the push notification into PNBlob
    private void SavePNBlob(Context context, String payload, List<String> pnStorage, int alertId)
    {
        try {
            // The file is rewritten each time: the new payload first, then up to four earlier
            // texts, then "|" for every older line. Trace: stored A,B,C,D,E plus new N is written
            // as N,A,B,C,D,|. On the next message those six entries are read back, the
            // notification shows the new text and N through D, and extra = 6 - 6 + 1 = 1 counts
            // the placeholder, so placeholders are counted but never shown.
            PrintWriter writer = new PrintWriter(GetPNBlobFile(context, alertId));
            writer.println(payload);
            int i = 1;
            for (String pn : pnStorage) {
                if (i < MAX_LINES - 1) {
                    writer.println(pn);
                }
                else {
                    writer.println("|");   //retain placeholder when max lines reached
                }
                i++;
            }
            writer.close();
        }
        catch(IOException ex) {
        }
    }

    // Virtual method used for customizing message display to user (e.g. only line in OS bar)
    // Can also be used to do some special preprocessing of incoming PNs as well
    protected boolean OnNotification(Context context, android.content.Intent intent)
    {
        // The default accepts every message.
        return true;
    }

    private static void LogInfo(String message)
    {
        if(LOG_INFO_ENABLED)
        {
            android.util.Log.i(LOG_TAG, message);
        }
    }

    private static void LogError(String message)
    {
        if(LOG_ERROR_ENABLED)
        {
            android.util.Log.e(LOG_TAG, message);
        }
    }

    // Native call backs
    private static native void NativeOnRegistered(String token);
    /**
     * These methods are implemented in native code; if they cannot be linked, a call throws
     * UnsatisfiedLinkError, which each caller in this class catches.
     */
    private static native void NativeOnUnregistered();
    private static native void NativeOnRegistrationError(String error);
    private static native void NativeOnMessage(android.content.Intent intent, String payload);
    private static native void NativeOnPendingMessage(android.content.Intent intent, String payload, int autoLoginFlag, int playerAlias);
}
