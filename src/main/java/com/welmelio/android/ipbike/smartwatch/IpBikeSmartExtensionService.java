/*
 * Runs the watch extension as an Android service. The library base class, given EXTENSION_KEY,
 * takes its registration values from IpBikeSmartRegistrationInformation and asks
 * createControlExtension for an IpBikeSmartWatch for a host app package. On Android O and later,
 * onCreate and onStartCommand put the service in the foreground with a low-importance notification
 * that opens DisplayActivity. That notification is built once and reused, and onDestroy cancels it
 * by the same id, R.string.app_name.
 */
package com.welmelio.android.ipbike.smartwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.display.DisplayActivity;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IpBikeSmart extension service class. This class is created and instantiated
 * when a client makes a bind. The service will create an
 * {@link IpBikeSmartWatch} in {@link #createControlExtension(String)} which
 * will handle the connection to the accessory.
 */
public class IpBikeSmartExtensionService extends
        ExtensionService {

    /**
     * Tag for logging.
     */
    public static final String LOG_TAG = "IpBikeSmart";

    /**
     * The extension key of this extension.
     */
    public static final String EXTENSION_KEY =
            "com.welmelio.android.smartwatch.ipbikesmart.key";

    /**
     * Logger for this class.
     */
    private static final Logger Logger = LoggerFactory
            .getLogger(IpBikeSmartExtensionService.class);

    /**
     * Default constructor.
     */
    public IpBikeSmartExtensionService() {
        // The key ties this service to its registration values, which store the same constant.
        super(EXTENSION_KEY);
    }

    NotificationManager mNM;

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        Logger.info("IpBikeSmartExtensionService onCreate");
        super.onCreate();

        // Kept so onDestroy can cancel the foreground notification.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startNotification();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start from the receiver's startForegroundService needs its own startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.info("Service_onDestroy");
        super.onDestroy();

        // Remove any notification.
        if (mNM != null) {
            Logger.debug("Service_onDestroy canceling notification.");
            // Uses R.string.app_name as the notification id, the same id startForeground was
            // given.
            mNM.cancel(R.string.app_name);
        }
        Logger.debug("Service_onDestroy done AnaliticsWrapper.onEndSession");
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.extras.liveware.extension.util.ExtensionService#getRegistrationInformation()
     */
    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new IpBikeSmartRegistrationInformation(this);
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.extras.liveware.extension.util.ExtensionService#keepRunningWhenConnected()
     */
    @Override
    protected boolean keepRunningWhenConnected() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.extras.liveware.extension.util.ExtensionService#createControlExtension(java.lang.String)
     */
    @Override
    public ControlExtension createControlExtension(
            final String hostAppPackageName) {
        // The new Handler is bound to the looper of the thread that calls this method.
        return new IpBikeSmartWatch(hostAppPackageName, this, new Handler());
    }

    /**
     * Registers the channel and returns its fixed id; a second call with the same id re-registers
     * the existing channel instead of adding another.
     */
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = "IpBikeSmartExtensionService";
        // The user-visible name of the channel.
        CharSequence name = getString(R.string.sony_smartwatch_service_notification_name);

        // Low importance keeps the ongoing notification silent.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.enableLights(false);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
        return id;
    }

    Notification mNotification = null;

    private void startNotification() {
        // Newer Android releases require a mutability flag on a PendingIntent; tapping the
        // notification opens DisplayActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, DisplayActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Built on the first call and reused, so later starts only repeat startForeground with the
        // same notification.
        if (mNotification == null) {
            Logger.info("IpBikeSmartExtensionReceiver startNotification");
            CharSequence text = getString(R.string.active);
            // Android O and later need a channel id; the compat builder covers earlier releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = createChannel();
                mNotification = new Notification.Builder(this,id).setContentTitle(
                        getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_stat_notify_ipbike_colour).setContentText(
                                text).setContentIntent(contentIntent).build();
            } else {
                NotificationCompat.Builder mNotBuilder = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_stat_notify_ipbike_colour).setContentText(text)
                        .setContentIntent(contentIntent);
                mNotification = mNotBuilder.build();
            }
        }
        // Posting again with the same id updates the one notification instead of adding a second.
        startForeground(R.string.app_name,mNotification);
    }
}
