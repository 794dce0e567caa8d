/*
 * Forwards every extension broadcast it receives to IpBikeSmartExtensionService by retargeting the
 * intent at that service and starting it.
 */
package com.welmelio.android.ipbike.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sonyericsson.extras.liveware.extension.util.Dbg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the smart watch extension intents and forwards them to
 * {@link IpBikeSmartExtensionService}.
 */
public class IpBikeSmartExtensionReceiver extends BroadcastReceiver {

    private static final Logger Logger = LoggerFactory
            .getLogger(IpBikeSmartExtensionReceiver.class);

    public IpBikeSmartExtensionReceiver() {
        Logger.info("IpBikeSmartExtensionReceiver");
        // Gives the extension library's debug logging the same tag as the service.
        Dbg.setLogTag(IpBikeSmartExtensionService.LOG_TAG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Setup class name of the service.
        intent.setClass(context, IpBikeSmartExtensionService.class);
        Logger.info("IpBikeSmartExtensionReceiver onReceive {}",intent);
        // Start service. 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, starting a service this way obliges it to call startForeground soon
            // after, which the service's onStartCommand does.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
