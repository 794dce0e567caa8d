package com.sonyericsson.extras.liveware.extension.util.control;

/**
 * Stand-in for the watch SDK's ControlTouchEvent (Sony SmartWatch extension SDK), which no
 * registry serves: one touch on the watch screen (action as in Control.Intents, position in
 * pixels).
 */
public class ControlTouchEvent {

    private final int mAction;
    private final int mX;
    private final int mY;

    public ControlTouchEvent(int action, int x, int y) {
        mAction = action;
        mX = x;
        mY = y;
    }

    public int getAction() {
        return mAction;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }
}
