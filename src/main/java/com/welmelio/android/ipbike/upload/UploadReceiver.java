/*
 * Turns upload result broadcasts into status-bar notifications. On a success action, onReceive
 * shows a notification that opens the intent's data URI with ACTION_VIEW. On a failure action, it
 * shows one that opens ErrorMessage, passing the error text and title as extras. On Android 8.0
 * and later both notifications use the channel that createChannel sets up, and earlier versions
 * use NotificationCompat. Whatever the action, the broadcast is aborted at the end, so receivers
 * further down an ordered broadcast don't also handle it.
 */
package com.welmelio.android.ipbike.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.welmelio.android.ipbike.ErrorMessage;
import com.welmelio.android.ipbike.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadReceiver extends BroadcastReceiver {

    private static final Logger Logger = LoggerFactory.getLogger(UploadReceiver.class);

    /**
     * Success and failure use separate ids, so one of each can show at once, while a new result of
     * the same kind replaces the earlier notification.
     */
    private static final int UPLOAD_RECIVER_FAIL_ID = 1111;

    private static final int UPLOAD_RECIVER_SUCCESS_ID = 1112;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        String what = intent.getAction();

        Logger.info("DefaultUploadReceiver recieve");

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (what.equals("com.welmelio.android.ipbike.UPLOADER_RESULT_OK")) {
            Notification toast;

            Uri href = intent.getData();

            Logger.debug("DefaultUploadReceiver UPLOADER_RESULT_OK data :{}",href);

            // FLAG_IMMUTABLE is required for PendingIntents from Android 12, and this intent only
            // needs to launch the view.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                    new Intent(Intent.ACTION_VIEW, href),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // NotificationChannel and the channel-taking Builder exist only from API 26, so older
            // versions fall back to the deprecated NotificationCompat.Builder constructor that the
            // SuppressWarnings covers.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelID = createChannel(context);
                toast = new Notification.Builder(context, channelID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        .setContentText(context.getString(R.string.upload_sucsess))
                        .setContentIntent(pIntent)
                        .build();
            } else {
                toast = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        .setContentText(context.getString(R.string.upload_sucsess))
                        .setContentIntent(pIntent)
                        .build();
            }

            // These flags are set after build; on Android 8.0 and later the channel decides lights
            // and vibration, so they matter mainly on older versions. FLAG_AUTO_CANCEL removes the
            // notification once it is tapped.
            toast.defaults |= Notification.DEFAULT_LIGHTS;
            toast.defaults |= Notification.DEFAULT_VIBRATE;
            toast.flags |= Notification.FLAG_AUTO_CANCEL;

            // A SecurityException from notify is only logged, so abortBroadcast below still runs.
            try {
                notificationManager.notify(UPLOAD_RECIVER_SUCCESS_ID, toast);
            } catch (SecurityException e) {
                Logger.error("SecurityException UploadReceiver ignoring OK", e);
            }
        } else if (what.equals("com.welmelio.android.ipbike.UPLOADER_RESULT_FAIL")) {
            Logger.trace("DefaultUploadReceiver UPLOADER_RESULT_FAIL");

            Notification toast;

            Uri href = intent.getData();
            PendingIntent pIntent = null;

            Intent eIntent = new Intent(Intent.ACTION_VIEW, href);
            // Setting the class makes this an explicit intent for ErrorMessage while keeping the
            // broadcast's data URI.
            eIntent.setClass(context, ErrorMessage.class);

            String errorMessage = intent.getStringExtra("com.welmelio.android.ipbike.EXTRA_ERROR");
            String title = intent.getStringExtra("com.welmelio.android.ipbike.EXTRA_TITLE");
            Logger.trace("DefaultUploadReceiver Error :{}", errorMessage);

            // A missing or empty error text falls back to the generic upload_failed string, so
            // ErrorMessage always receives a message; title may still be null.
            if ((errorMessage == null) || (errorMessage.length() == 0)) {
                errorMessage = context.getString(R.string.upload_failed);
            }

            eIntent.putExtra("com.welmelio.android.ipbike.EXTRA_ERROR", errorMessage);
            eIntent.putExtra("com.welmelio.android.ipbike.EXTRA_TITLE", title);
            pIntent = PendingIntent.getActivity(context, 0, eIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelID = createChannel(context);
                // The notification itself always shows the generic failure text; the specific
                // message is shown only once ErrorMessage opens.
                toast = new Notification.Builder(context, channelID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText(context.getString(R.string.upload_failed))
                        .setContentIntent(pIntent)
                        .build();
            } else {
                toast = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText(context.getString(R.string.upload_failed))
                        .setContentIntent(pIntent)
                        .build();
            }

            // Unlike the success path, a failure also asks for the default sound.
            toast.defaults |= Notification.DEFAULT_SOUND;
            toast.defaults |= Notification.DEFAULT_LIGHTS;
            toast.defaults |= Notification.DEFAULT_VIBRATE;
            toast.flags |= Notification.FLAG_AUTO_CANCEL;

            try {
                notificationManager.notify(UPLOAD_RECIVER_FAIL_ID, toast);
            } catch (SecurityException e) {
                Logger.error("SecurityException UploadReceiver ignoring Fail", e);
            }
        }
        // Runs for every action, including ones that match neither branch.
        this.abortBroadcast();
    }

    @SuppressWarnings("deprecation")
    private synchronized String createChannel(Context context) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = context.getString(R.string.upload_service_notification_name);
        // With low importance the channel makes no sound on Android 8.0 and later, which overrides
        // the DEFAULT_SOUND set for failures.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel("IpBikeUploadReciver", name, importance);

        // Configure the notification channel.
        mChannel.enableLights(false);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }

        return "IpBikeUploadReciver";
    }

}
