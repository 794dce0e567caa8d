/*
 * Adds IpBikeSwipeBaseActivity's horizontal swipe to a list screen. Every touch passes first
 * through a GestureDetector with the shared SwipeListener, and a recognised fling finishes the
 * activity with a next or previous result instead of reaching the list.
 */
package com.welmelio.android.ipbike;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * An IpBikeBaseList with the next / previous swipe of IpBikeSwipeBaseActivity.
 */
public class IpBikeSwipeBaseListActivity extends IpBikeBaseList {

    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGestureDetector = new GestureDetector(this, new IpBikeSwipeBaseActivity.SwipeListener(this));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The null check covers touches delivered before onCreate has built the detector.
        if ((mGestureDetector != null) && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
