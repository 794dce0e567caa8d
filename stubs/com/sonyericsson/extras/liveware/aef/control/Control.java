/*
 * Holds only what a host sends an extension, while the Sony SDK's Control.Intents also defines the
 * requests an extension sends the host (display data, vibrate) and swipe direction constants.
 */
package com.sonyericsson.extras.liveware.aef.control;

/**
 * Stand-in for the watch host API's Control definitions (Sony SmartWatch extension SDK), which no
 * registry serves: the control intents a host sends an extension, their extras, and the touch
 * actions a ControlTouchEvent carries.
 */
public final class Control {

    private Control() {}

    public static final class Intents {

        private Intents() {}

        public static final String CONTROL_START_INTENT = "com.sonyericsson.extras.aef.control.START";
        public static final String CONTROL_STOP_INTENT = "com.sonyericsson.extras.aef.control.STOP";
        public static final String CONTROL_PAUSE_INTENT = "com.sonyericsson.extras.aef.control.PAUSE";
        public static final String CONTROL_RESUME_INTENT = "com.sonyericsson.extras.aef.control.RESUME";
        public static final String CONTROL_ERROR_INTENT = "com.sonyericsson.extras.aef.control.ERROR";
        public static final String CONTROL_KEY_EVENT_INTENT = "com.sonyericsson.extras.aef.control.KEY_EVENT";
        public static final String CONTROL_TOUCH_EVENT_INTENT = "com.sonyericsson.extras.aef.control.TOUCH_EVENT";
        public static final String CONTROL_SWIPE_EVENT_INTENT = "com.sonyericsson.extras.aef.control.SWIPE_EVENT";

        public static final String EXTRA_ERROR_CODE = "error_code";
        public static final String EXTRA_KEY_ACTION = "event_type";
        public static final String EXTRA_KEY_CODE = "key_code";
        public static final String EXTRA_TIMESTAMP = "timestamp";
        public static final String EXTRA_TOUCH_ACTION = "action";
        public static final String EXTRA_X_POS = "x_pos";
        public static final String EXTRA_Y_POS = "y_pos";
        public static final String EXTRA_SWIPE_DIRECTION = "direction";

        public static final int TOUCH_ACTION_PRESS = 0;
        public static final int TOUCH_ACTION_LONGPRESS = 1;
        public static final int TOUCH_ACTION_RELEASE = 2;
    }
}
