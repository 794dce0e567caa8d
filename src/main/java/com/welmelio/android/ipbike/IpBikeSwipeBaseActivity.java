package com.welmelio.android.ipbike;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * An IpBikeBaseActivity where a horizontal swipe steps to the next or previous record: right to
 * left finishes with RESULT_CODE_NEXT, left to right with RESULT_CODE_PREVIOUS, each only when the
 * intent's CAN_DO_NEXT / CAN_DO_PREVIOUS extra allows it.
 */
public class IpBikeSwipeBaseActivity extends IpBikeBaseActivity {

    private GestureDetector mGestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGestureDetector = new GestureDetector(this, new SwipeListener(this));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if ((mGestureDetector != null) && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Turns a mostly horizontal fling into a next / previous result for the given activity.
     */
    static class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        private final Activity mActivity;
        private final float mMinDistance;

        SwipeListener(Activity activity) {
            mActivity = activity;
            mMinDistance = 100 * activity.getResources().getDisplayMetrics().density;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            if ((Math.abs(dx) < mMinDistance) || (Math.abs(dx) < 2 * Math.abs(dy))) {
                return false;
            }
            boolean next = dx < 0;
            if (!mActivity.getIntent().getBooleanExtra(next ? IpBikeBaseList.EXTRA_CAN_DO_NEXT : IpBikeBaseList.EXTRA_CAN_DO_PREVIOUS, false)) {
                return false;
            }
            mActivity.setResult(next ? IpBikeBaseList.RESULT_CODE_NEXT : IpBikeBaseList.RESULT_CODE_PREVIOUS);
            mActivity.finish();
            return true;
        }
    }
}
