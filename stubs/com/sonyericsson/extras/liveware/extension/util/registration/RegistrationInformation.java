package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

/**
 * Stand-in for the watch SDK's RegistrationInformation (Sony SmartWatch extension SDK), which no
 * registry serves: what an extension tells the host app about itself.
 */
public abstract class RegistrationInformation {

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredSensorApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract ContentValues getExtensionRegistrationConfiguration();

    public boolean isDisplaySizeSupported(int width, int height) {
        return false;
    }
}
