package com.sonyericsson.extras.liveware.aef.control;

/**
 * Stand-in for the watch host API's Control definitions (Sony SmartWatch extension SDK), which no
 * registry serves: the touch actions a ControlTouchEvent carries.
 */
public final class Control {

    private Control() {}

    public static final class Intents {

        private Intents() {}

        public static final int TOUCH_ACTION_PRESS = 0;
        public static final int TOUCH_ACTION_LONGPRESS = 1;
        public static final int TOUCH_ACTION_RELEASE = 2;
    }
}
