/*
 * Drives a Sony SmartWatch control extension built from SmartWatchScreen objects, and
 * mCurrentScreen receives the start, stop, pause, resume, touch and swipe calls. When the current
 * screen does not consume a swipe, onSwipe moves to the neighbouring screen through SwapScreen.
 * SwapScreen captures the old and new full images and posts one of four swiper runnables on
 * mHandler to slide between them. The swipers share mAnimationPosition, mAnimationSpeed and the
 * single mAnimationBm canvas. mCurrentScreen must be assigned before onStart, onTouch, onSwipe,
 * onPause or onResume run, since none of them check it for null.
 */
package com.welmelio.android.ipsmartwatchutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.util.ArrayList;

public class IpSmartWatchControlBase extends ControlExtension {
    
    private static final String TAG = "IpSmartWatchScreenUtils"; 
    
    /**
     * Seconds the control stays alive after onPause before mDelayedStop stops it, multiplied by
     * 1000 to give a 10000 ms post delay.
     */
    protected static final int KEEP_ACTIVE = 10; 
	
    // Screen mode, persisted in the default shared preferences.
    public int sScreenMode;
	
    protected Handler mHandler = null;
    protected int mWidth;
    protected int mHeight;
    protected ArrayList<SmartWatchScreen> mScreens = null;
    protected int mScreenIndex = 0;
    protected SmartWatchScreen mCurrentScreen = null;
    /**
     * Set to this in the constructor so the anonymous runnables can call stop() on the enclosing
     * control.
     */
    protected IpSmartWatchControlBase mTop = null;
    /**
     * Position and speed both start at ANNIMATION_STEP/2 = 4 pixels, and the speed doubles on each
     * frame.
     */
    protected static final int ANNIMATION_STEP = 8;
    protected static final long SWIPE_ANIMATION_DELAY = 100L;
    protected int mAnimationPosition = 0;
    protected int mAnimationSpeed = 0;
    protected Bitmap mNewBm = null;
    protected Bitmap mOldBm = null;
    protected Bitmap mAnimationBm = null;
    protected Canvas mAnimationCanvas = null;
    
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;

    
    /**
     * The handler is required because the delayed stop and every swipe animation are posted on it,
     * though it is checked only after the superclass constructor has run. The screen mode falls
     * back to 3 when nothing has been saved under "sScreenMode".
     */
    public IpSmartWatchControlBase(final String hostAppPackageName, final Context context, final Handler handler) {
        super(context, hostAppPackageName);
        mTop = this;
        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        mHandler = handler;
        mWidth = getSupportedControlWidth(context);
        mHeight = getSupportedControlHeight(context);
        AnaliticsWrapper.onStartSession(mContext);
        mScreens = new ArrayList<SmartWatchScreen>();
        // One frame buffer the size of the control is reused for every animation frame rather than
        // allocated per frame.
        mAnimationBm = Bitmap.createBitmap(mWidth, mHeight, BITMAP_CONFIG);
        mAnimationBm.setDensity(160);
        mAnimationCanvas = new Canvas(mAnimationBm);
		
        // Read the saved screen mode.
        sScreenMode = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("sScreenMode", 3);
    }
    /**
     * Get supported control width.
     * 
     * @param context
     *            The context.
     * @return the width.
     */
    public static int getSupportedControlWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_control_width);
    }

    /**
     * Get supported control height.
     * 
     * @param context
     *            The context.
     * @return the height.
     */
    public static int getSupportedControlHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_control_height);
    }
    
    /**
     * Destroys every registered screen, not just the current one, then ends the analytics session
     * that the constructor started.
     */
    @Override
    public void onDestroy() {
    	for (SmartWatchScreen s : mScreens) {
    		s.onDestroy();
    	}
    	AnaliticsWrapper.onEndSession(mContext);
    }
    
    @Override
    public void onStart() {
        Log.d(TAG,"IpSmartWatchControlBase onStart");
        mCurrentScreen.onStart();
    }
    
    @Override
    public void onStop() {
        Log.d(TAG,"IpSmartWatchControlBase onStop");
        mCurrentScreen.onStop();
    }
   
    @Override
    public void onTouch(final ControlTouchEvent event) {
    	mCurrentScreen.baseOnTouch(event);
    }   
    
    /**
     * Posted by onPause and cancelled by onResume, so the extension stops only if it stays paused
     * for the full KEEP_ACTIVE period.
     */
    Runnable mDelayedStop = new Runnable() {
		
		@Override
		public void run() {
			mTop.stop();
		}
	};
	
	/**
	 * Null bitmaps are dropped here, so callers can pass a screen's image straight through without
	 * checking it.
	 */
	@Override
	public void showBitmap(Bitmap b) {
		if (b != null) super.showBitmap(b);
	}
	
	/**
	 * The current screen gets the first chance at the swipe, and the control navigates only if
	 * baseOnSwipe returns false; a direction with no neighbour set is ignored.
	 */
	@Override
	public void onSwipe(int direction) {
		if (!mCurrentScreen.baseOnSwipe(direction)) {
	        switch (direction) {
	        case 3: // right
	            if (mCurrentScreen.mRight != null) {
	            	SwapScreen(mCurrentScreen.mRight,mRightSwiper);
	            }
	       		break;
	        case 2: // left
	            if (mCurrentScreen.mLeft != null) {
	            	SwapScreen(mCurrentScreen.mLeft,mLeftSwiper);
	            }
	      		break;
	        case 1: // down
	            if (mCurrentScreen.mDown != null) {
	            	SwapScreen(mCurrentScreen.mDown,mDownSwiper);
	            }
	       		break;
	        case 0: // up
	            if (mCurrentScreen.mUp != null) {
	            	SwapScreen(mCurrentScreen.mUp,mUpSwiper);
	            }
	      		break;
	        }
		}
	}
	/**
	 * Cancelling all four swipers first keeps a running animation from drawing into the shared
	 * buffer with stale images. The old image is captured before the outgoing screen is paused and
	 * stopped, the incoming screen is started before its image is taken, and its onResume is
	 * deferred until the swiper finishes.
	 */
	public void SwapScreen(SmartWatchScreen s,Runnable r) {
        mHandler.removeCallbacks(mLeftSwiper);
        mHandler.removeCallbacks(mRightSwiper);
        mHandler.removeCallbacks(mUpSwiper);
        mHandler.removeCallbacks(mDownSwiper);
        mOldBm = mCurrentScreen.baseGetFullImage();
        showBitmap(mOldBm);
        
        mCurrentScreen.onPause();
        mCurrentScreen.onStop();
        mCurrentScreen = s;
        mCurrentScreen.onStart();
        mNewBm = mCurrentScreen.baseGetFullImage();
        mAnimationPosition = ANNIMATION_STEP/2;
        mAnimationSpeed = ANNIMATION_STEP/2;
        mHandler.postDelayed(r, SWIPE_ANIMATION_DELAY);
	}
	
	/**
	 * Plays the same slide without changing screens: the caller supplies the previous image and
	 * the current screen's image becomes the target.
	 */
	public void AnimateScreen(Bitmap old,Runnable r) {
        mOldBm = old;
        showBitmap(mOldBm);
        mNewBm = mCurrentScreen.baseGetFullImage();
        mAnimationPosition = ANNIMATION_STEP/2;
        mAnimationSpeed = ANNIMATION_STEP/2;
        mHandler.postDelayed(r, SWIPE_ANIMATION_DELAY);
	}
	
	/**
	 * Each run adds the speed to the position and then doubles the speed, so positions go 8, 16,
	 * 32, 64 and so on; with a 128-pixel width the fifth run reaches 128 and shows the new image
	 * instead of a frame. The old image's right part is drawn shifted left while the new image's
	 * left strip fills the right edge.
	 */
	public Runnable mLeftSwiper = new Runnable() {
		
		@Override
		public void run() {
			mAnimationPosition += mAnimationSpeed;
			mAnimationSpeed *=  2;
			// The next frame is posted before drawing, and the loop ends on the first run where
			// the position reaches the width, at which point the new screen is resumed.
			if (mAnimationPosition < mWidth) {			
				mHandler.postDelayed(this, SWIPE_ANIMATION_DELAY);
				Paint p = new Paint();
				// Old bm
				Rect src = new Rect(mAnimationPosition, 0, mWidth, mHeight);
				Rect dest = new Rect(0, 0, mWidth-mAnimationPosition, mHeight);
				mAnimationCanvas .drawBitmap(mOldBm, src, dest, p);
				// New Bm
				Rect newSrc = new Rect(0, 0, mAnimationPosition, mHeight);
				Rect newDest = new Rect(mWidth-mAnimationPosition, 0, mWidth, mHeight);
				mAnimationCanvas .drawBitmap(mNewBm, newSrc, newDest, p);
				// Transition Bm
				showBitmap(mAnimationBm);
			} else {
				showBitmap(mNewBm);
				mCurrentScreen.onResume();
			}
		}
	};
	
	/**
	 * Mirror of mLeftSwiper: the old image is drawn shifted right by the position, and the
	 * right-hand strip of the new image fills the left edge.
	 */
	public Runnable mRightSwiper = new Runnable() {
		
		@Override
		public void run() {
			mAnimationPosition += mAnimationSpeed;
			mAnimationSpeed *=  2;
			if (mAnimationPosition < mWidth) {			
				mHandler.postDelayed(this, SWIPE_ANIMATION_DELAY);
				Paint p = new Paint();
				// Old bm
				Rect src = new Rect( 0, 0, mWidth-mAnimationPosition, mHeight);
				Rect dest = new Rect(mAnimationPosition, 0, mWidth, mHeight);
				mAnimationCanvas .drawBitmap(mOldBm, src, dest, p);
				// New Bm
				Rect newSrc = new Rect(mWidth-mAnimationPosition, 0, mWidth, mHeight);
				Rect newDest = new Rect(0, 0, mAnimationPosition, mHeight);
				mAnimationCanvas .drawBitmap(mNewBm, newSrc, newDest, p);
				// Transition Bm
				showBitmap(mAnimationBm);
			} else {
				showBitmap(mNewBm);
				mCurrentScreen.onResume();
			}
		}
	};

	/**
	 * Same timing as the horizontal swipers but bounded by mHeight: the old image moves up and the
	 * new image's top rows appear at the bottom.
	 */
	public Runnable mUpSwiper = new Runnable() {
		
		@Override
		public void run() {
			mAnimationPosition += mAnimationSpeed;
			mAnimationSpeed *=  2;
			if (mAnimationPosition < mHeight) {			
				mHandler.postDelayed(this, SWIPE_ANIMATION_DELAY);
				Paint p = new Paint();
				// Old bm
				Rect src = new Rect(0, mAnimationPosition, mWidth, mHeight);
				Rect dest = new Rect(0, 0, mWidth, mHeight-mAnimationPosition);
				mAnimationCanvas .drawBitmap(mOldBm, src, dest, p);
				// New Bm
				Rect newSrc = new Rect(0, 0, mWidth, mAnimationPosition);
				Rect newDest = new Rect(0, mHeight-mAnimationPosition, mWidth, mHeight);
				mAnimationCanvas .drawBitmap(mNewBm, newSrc, newDest, p);
				// Transition Bm
				showBitmap(mAnimationBm);
			} else {
				showBitmap(mNewBm);
				mCurrentScreen.onResume();
			}
		}
	};

	/**
	 * The old image moves down and the bottom rows of the new image fill the top, ending once the
	 * position reaches mHeight.
	 */
	public Runnable mDownSwiper = new Runnable() {
		
		@Override
		public void run() {
			mAnimationPosition += mAnimationSpeed;
			mAnimationSpeed *=  2;
			if (mAnimationPosition < mHeight) {			
				mHandler.postDelayed(this, SWIPE_ANIMATION_DELAY);
				Paint p = new Paint();
				// Old bm
				Rect src = new Rect(0, 0, mWidth, mHeight-mAnimationPosition);
				Rect dest = new Rect(0, mAnimationPosition, mWidth, mHeight);
				mAnimationCanvas .drawBitmap(mOldBm, src, dest, p);
				// New Bm
				Rect newSrc = new Rect(0, mHeight-mAnimationPosition, mWidth, mHeight);
				Rect newDest = new Rect(0, 0, mWidth, mAnimationPosition);
				mAnimationCanvas .drawBitmap(mNewBm, newSrc, newDest, p);
				// Transition Bm
				showBitmap(mAnimationBm);
			} else {
				showBitmap(mNewBm);
				mCurrentScreen.onResume();
			}
		}
	};

	/**
	 * Instead of stopping at once, schedules mDelayedStop 10 seconds later, and a resume within
	 * that time cancels it.
	 */
	@Override
    public void onPause() {
        Log.d(TAG,"IpSmartWatchControlBase onPause");
        mCurrentScreen.onPause();
        mHandler.postDelayed(mDelayedStop, KEEP_ACTIVE * 1000);
    }
    
    @Override
    public void onResume() {
        mHandler.removeCallbacks(mDelayedStop);
        mCurrentScreen.onResume();
    }

    /**
     * Writes sScreenMode under the same key the constructor reads, so a changed mode is picked up
     * the next time a control is constructed.
     */
    public void savePrefs() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putInt("sScreenMode", sScreenMode);
        SharedPreferencesCompat.apply(editor);
        
    }
    
    /**
     * Public pass-throughs that let screens such as NumberEntry33 reach the vibrator,
     * positioned-image and screen-state methods of ControlExtension through their control
     * reference.
     */
    public void myStartVibrator(int onDuration, int offDuration, int repeat) {
    	startVibrator(onDuration, offDuration, repeat);
    }

    public void myShowBitmap(Bitmap bitmap,int x, int y) {
    	showBitmap(bitmap, x, y);
    }
    
    public void mySetScreenState(int state) {
    	setScreenState(state);
    }
}
