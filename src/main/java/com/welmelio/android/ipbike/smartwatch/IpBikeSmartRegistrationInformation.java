/*
 * Supplies the registration values the extension library reads for this watch extension. They
 * cover the required API levels, and the name, key, icons and settings activity that the host
 * shows. It also checks the display size and accepts only the one size IpBikeSmartWatch reports.
 * The context given to the constructor resolves every string and icon.
 */
package com.welmelio.android.ipbike.smartwatch;

import android.content.ContentValues;
import android.content.Context;

import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.R;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/**
 * The registration information for the IpBikeSmart control.
 */
public class IpBikeSmartRegistrationInformation extends RegistrationInformation {

    /**
     * The control context.
     */
    final Context mContext;

    /**
     * Create registration information.
     * 
     * @param context
     *            The control context.
     */
    protected IpBikeSmartRegistrationInformation(final Context context) {
        // Every later method reads resources through the context, so a null one is rejected at
        // construction.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mContext = context;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.extras.liveware.extension.util.registration.Registration
     * #getRequiredNotificationApiVersion()
     */
    @Override
    public int getRequiredNotificationApiVersion() {
        // Zero is returned for the notification, sensor and widget APIs; only the control API is
        // requested, at version 1.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.extras.liveware.extension.util.registration.Registration
     * #getRequiredControlApiVersion()
     */
    @Override
    public int getRequiredControlApiVersion() {
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.extras.liveware.extension.util.registration.Registration
     * #getRequiredSensorApiVersion()
     */
    @Override
    public int getRequiredSensorApiVersion() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.extras.liveware.extension.util.registration.Registration
     * #getRequiredWidgetApiVersion()
     */
    @Override
    public int getRequiredWidgetApiVersion() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.extras.liveware.extension.util.registration.Registration
     * #getExtensionRegistrationConfiguration()
     */
    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        // Icons are handed to the host as resource URI strings built from the context.
        String iconSendToHostApp = ExtensionUtils.getUriString(mContext,
                R.drawable.ic_ipbike_1);
        String iconExtension = ExtensionUtils.getUriString(mContext,
                R.drawable.ipbikesmart_app_icon);

        ContentValues values = new ContentValues();
        // Names PreferencesFromXml as the settings activity the host offers, titled with
        // preference_activity_title.
        values.put(Registration.ExtensionColumns.CONFIGURATION_ACTIVITY, PreferencesFromXml.class
                .getName());
        values.put(Registration.ExtensionColumns.CONFIGURATION_TEXT,
                mContext.getString(R.string.preference_activity_title));
        values.put(Registration.ExtensionColumns.NAME,
                mContext.getString(R.string.extension_name));
        // Must equal the key given to the service's constructor.
        values.put(Registration.ExtensionColumns.EXTENSION_KEY,
                IpBikeSmartExtensionService.EXTENSION_KEY);
        values.put(Registration.ExtensionColumns.ICON_LARGE_URI, iconSendToHostApp);
        values.put(Registration.ExtensionColumns.EXTENSION_ICON_URI, iconExtension);
        // Reports the same notification API version that the getter returns, 0.
        values.put(Registration.ExtensionColumns.NOTIFICATION_API_VERSION,
                getRequiredNotificationApiVersion());
        values.put(Registration.ExtensionColumns.PACKAGE_NAME, mContext.getPackageName());
        return values;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.extras.liveware.extension.util.registration.Registration
     * #isDisplaySizeSupported(int, int)
     */
    @Override
    public boolean isDisplaySizeSupported(final int width, final int height) {
        // Both dimensions must match exactly: if both getters returned 128, a 128 by 128 display
        // would pass while 128 by 96 would fail on height.
        return width == IpBikeSmartWatch.getSupportedControlWidth(mContext)
                && height == IpBikeSmartWatch.getSupportedControlHeight(mContext);
    }

}
