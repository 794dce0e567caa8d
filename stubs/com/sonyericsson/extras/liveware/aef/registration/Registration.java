package com.sonyericsson.extras.liveware.aef.registration;

/**
 * Stand-in for the watch host API's Registration definitions (Sony SmartWatch extension SDK),
 * which no registry serves: the column names of an extension's registration values.
 */
public final class Registration {

    private Registration() {}

    public static final class ExtensionColumns {

        private ExtensionColumns() {}

        public static final String CONFIGURATION_ACTIVITY = "configurationActivity";
        public static final String CONFIGURATION_TEXT = "configurationText";
        public static final String NAME = "name";
        public static final String EXTENSION_KEY = "extension_key";
        public static final String ICON_LARGE_URI = "iconLargeUri";
        public static final String EXTENSION_ICON_URI = "extensionIconUri";
        public static final String NOTIFICATION_API_VERSION = "notificationApiVersion";
        public static final String PACKAGE_NAME = "packageName";
    }
}
