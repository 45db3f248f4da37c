/*
 * Receives Firebase Cloud Messaging pushes and either passes the text to native game code or shows
 * it as a system notification. onMessageReceived pulls the text and an optional image URL from the
 * data payload and hands them to handleMessage. handleMessage calls NativeOnMessage when a
 * GameActivity is in the foreground and otherwise calls sendNotification. sendNotification
 * downloads the image when a URL is present and builds either a big-picture or a big-text
 * notification that opens the app's launch activity when tapped.
 */
package com.ea.game.nba;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.ea.ironmonkey.GameActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String LOG_TAG = "NBA/MyFirebaseMS";
    private static final boolean LOG_INFO_ENABLED = false;
    private static final boolean LOG_ERROR_ENABLED = false;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Any exception while reading or handling the message is caught and handed to logError,
        // which has an empty body.
        try
        {
            logInfo("[onMessageReceived] From: " + remoteMessage.getFrom());

            logInfo("[onMessageReceived] Message id: " + remoteMessage.getMessageId());

            String message = null;
            String imageURL = null;
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0)
            {
                logInfo("[onMessageReceived] Message data payload: " + remoteMessage.getData());

                // An optional image link; when present and downloadable, sendNotification shows it
                // as a big picture.
                if (remoteMessage.getData().get("url") != null)
                    imageURL = remoteMessage.getData().get("url");

                // The text comes from the first present key in the order default, message, body; a
                // data payload with none of them posts nothing.
                if (remoteMessage.getData().get("default") != null)
                {
                    message = remoteMessage.getData().get("default");
                }
                else if (remoteMessage.getData().get("message") != null)
                {
                    message = remoteMessage.getData().get("message");
                }
                else if(remoteMessage.getData().get("body") != null)
                {
                    message = remoteMessage.getData().get("body");
                }


                if (message != null)
                {
                    handleMessage(message,imageURL);

                }
                else
                {
                    logInfo("[onMessageReceived] Unsupported message data!");
                }

            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null)
            {
                // A notification payload is only logged here; its body is never shown by this
                // code.
                logInfo("[onMessageReceived] Message Notification Body: " + remoteMessage.getNotification().getBody());
            }

        }
        catch (Exception e)
        {
            logError(e.toString());
        }
    }

    /**
     * Handle received message.
     */
    private void handleMessage(String message,String imageURL)
    {
        try
        {
            // Three cases: a stopped activity posts with the activity as context, a running
            // activity goes to native code, and no activity posts with the service as context.
            GameActivity gameActivity = GameActivity.GetInstance();
            if (gameActivity != null)
            {
                if (gameActivity.isLifecycleStopped())
                {
                    sendNotification(gameActivity, message, imageURL);
                }
                else
                {
                    logInfo("[handleMessage] App is running. Calling native method instead.");
                    // The intent handed to native code targets GameActivity; the image URL is not
                    // passed on this path.
                    Intent intent = new Intent(this, GameActivity.class);
                    NativeOnMessage(intent, message);
                }
            }
            else
            {
                sendNotification(this, message, imageURL);
            }
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
            // A native method that is not linked throws UnsatisfiedLinkError, caught here so the
            // service call returns normally.
            logInfo("[handleMessage] Unsatisfied link!");
        }
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message FCM message that's received.
     */
    private void sendNotification(Context context, String message, String imageURL)
    {
        try
        {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            String title = pm.getApplicationLabel(info).toString();

            // Resource lookups return 0 when no drawable has that name, and these values are used
            // as found.
            int smallIconId = context.getResources().getIdentifier("ic_stat", "drawable", context.getPackageName());
            int largeIconId = context.getResources().getIdentifier("ic_notif", "drawable", context.getPackageName());

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);

            // Returns null if the package has no launcher activity; addFlags then throws, the
            // exception is caught below, and no notification is posted.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward,
            // clearing activities above it, instead of starting a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Notification id derived from the current time in seconds
            int notificationId =  (int) (((new Date().getTime() / 1000L) % Integer.MAX_VALUE));
            // The time-based id doubles as the request code. Example: 5,000,000,000,000 ms is
            // 5,000,000,000 s, and modulo 2,147,483,647 that gives 705,032,706. Two messages in
            // the same second share an id, so the second replaces the first.
            PendingIntent pendingLaunchIntent = PendingIntent.getActivity(context,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT |
                            PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = null;

            boolean isBigPicture = false;

            // Blank or whitespace-only URLs skip the download.
            if (imageURL != null && !"".equals(imageURL.trim()))
            {

                Bitmap image = getBitmapFromURL(imageURL);

                isBigPicture = true;

                // A failed or undecodable download falls back to the text layout below.
                if(image == null)
                    isBigPicture = false;
                else
                {
                    notificationBuilder = buildBigPictureNotification(context,  pendingLaunchIntent,   title,  message,  largeIcon,  smallIconId,  defaultSoundUri, image);
                }

            }

            // Reached whenever there is no usable URL or the image could not be fetched, so
            // notificationBuilder is never null at notify.
            if (isBigPicture == false)
            {
                notificationBuilder = buildTextNotification(context,  pendingLaunchIntent,   title,  message,  largeIcon,  smallIconId,  defaultSoundUri);
            }


            logInfo("[sendNotification] intent=" + intent.toString()
                    + ", notificationId=" + notificationId
                    + ", title=" + title
                    + ", message=" + message);

            // Uses the service's own system service, whatever context was passed in.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // No tag is given, so entries are keyed by the time-based id alone.
            notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());

        }
        catch (Exception e)
        {
            logError("Failed to send notification: " + e.toString());
        }
    }

    private NotificationCompat.Builder buildTextNotification(Context context, PendingIntent pendingLaunchIntent, String title, String message, Bitmap largeIcon, int smallIconId, Uri defaultSoundUri)
    {

        // The big-text style lets a long message expand beyond one line in the expanded view.
        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setColor(0x336699)
                .setContentIntent(pendingLaunchIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIconId)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(System.currentTimeMillis()).setChannelId("com.ea.game.nbamobile17_row.channel_01");

        return  notificationBuilder;
    }

    /**
     * Fetches the URL on the calling thread and decodes the body into a bitmap. Returns null on
     * any status other than 200, on an IOException, or when the data cannot be decoded. The return
     * value is computed before finally runs, so the decode finishes reading the stream before
     * disconnect.
     */
    public Bitmap getBitmapFromURL(String src)
    {
        HttpURLConnection connection = null;
        int responseCode = -1;

        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                //Read the bitmap through InputStream
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            }

        } catch (IOException e) {

            logError("Failed to get Image from URL responseCode: " + responseCode);

            e.printStackTrace();
            return null;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }

        return null;
    }

    /**
     * Same settings as buildTextNotification, except the expanded view shows the downloaded image
     * instead of the long text.
     */
    private NotificationCompat.Builder buildBigPictureNotification(Context context, PendingIntent pendingLaunchIntent, String title, String message, Bitmap largeIcon, int smallIconId, Uri defaultSoundUri, Bitmap imageBitmap)
    {

        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setColor(0x336699)
                .setContentIntent(pendingLaunchIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIconId)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap))
                .setWhen(System.currentTimeMillis()).setChannelId("com.ea.game.nbamobile17_row.channel_01");

        return  notificationBuilder;
    }

    /**
     * Implemented in native code; receives the message text while the game is in the foreground.
     */
    public static native void NativeOnMessage(Intent intent, String message);

    /**
     * Both logging helpers have empty bodies, so logging calls in this class produce no output.
     */
    private static void logError(String text)
    {
    }
    private static void logInfo(String text)
    {
    }

}
