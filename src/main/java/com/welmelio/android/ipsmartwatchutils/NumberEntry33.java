/*
 * Implements a 3x3 keypad screen on which the user builds an integer in mNumber. Tapping a digit
 * tile appends that digit, an up swipe drops the last digit and a down swipe appends a zero. When
 * the DO_PLUS_MINUS flag is set, a long press on tile 9 negates the number. Touch and swipe
 * handlers update mNumber and call drawCurrentImage, which renders the inflated layout into the
 * base class's full image and hands it to the control. Left and right swipes are left unconsumed
 * so the control can move to a neighbouring screen.
 */
package com.welmelio.android.ipsmartwatchutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelio.android.utils.AnaliticsWrapper;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.util.ArrayList;
import java.util.HashMap;

public class NumberEntry33 extends SmartWatchScreen {

    private static final String TAG = "IpSmartWatchScreenUtils";

    /**
     * Tile i maps to the view id at position i-1, because tile numbers are one-based everywhere
     * else in this class.
     */
    private static final int[] NUMBER_ID_MAP = new int[] { R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9 };

	protected LinearLayout mMainLayout = null;
	
	protected TextView mValueText = null;
	protected TextView mUnitText = null;
	protected TextView mPlusMinusText = null;
	    
	protected int mNumber = 0;
	protected String mUnit = "";
	protected int mFlags;
	public static final int DO_PLUS_MINUS = 1;
	protected ArrayList<TextView> mNumberViews = null;
	/**
	 * Holds the tile under the last press, or -1 once a gesture has been cancelled or consumed, so
	 * the release that follows appends nothing.
	 */
	protected int mTilePressIndex ;
	
	public NumberEntry33(Context context, Handler handler, IpSmartWatchControlBase control, int width, int height,int flags ) {
		super(context, handler, control, width, height);
		mFlags = flags;		
        Log.d(TAG,"NumberEntry33 Constructed.");
	}
	
	/**
	 * Inflates the keypad into mMainRoot and caches its views, so this must run before
	 * getFullImage, which reads them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mMainLayout  = (LinearLayout)   LinearLayout.inflate(mContext, R.layout.number_pad_33, mMainRoot);
		
		 mValueText = (TextView) mMainRoot.findViewById(R.id.top_text);
		 mUnitText = (TextView) mMainRoot.findViewById(R.id.top_unit);
		 mPlusMinusText = (TextView) mMainRoot.findViewById(R.id.plus_minus);
		 
	     mNumberViews = new ArrayList<TextView>(9);
	     for (int i = 0; i < 9; i++) {
	    	 mNumberViews.add((TextView) mMainRoot.findViewById(NUMBER_ID_MAP[i]));
	     }
	     mUnitText.setText(mUnit);
	     if ((mFlags & DO_PLUS_MINUS) == 0) {
	    	 // no +/- button so center the last tile
	    	 mPlusMinusText.setVisibility(View.GONE);
	    	 mNumberViews.get(8).setGravity(Gravity.CENTER);
	     }
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"NumberEntry33 onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected boolean onTouch(ControlTouchEvent event) {

		switch (event.getAction()) {
		// Negation happens only when both the press and the long press are on tile 9, so 45
		// becomes -45. Setting the index to -1 sends the release that follows into the mismatch
		// branch, so no 9 is appended.
		case 1: { // long press
			int i = get33TileIndex(event);
			if ((mFlags & DO_PLUS_MINUS) == 0) {
				return true;
			}
			if (mTilePressIndex != 9 || i != mTilePressIndex) {
				return true;
			}
			mNumber = -1 * mNumber;
			mControl.myStartVibrator(50, 0, 1);
			mNumberViews.get(mTilePressIndex - 1).setBackgroundColor(0);
			mTilePressIndex = -1;
		}
			break;
			
		case 0: { // press
			int i = get33TileIndex(event);
			mTilePressIndex = i;
			// The pressed tile stays highlighted in grey until it is released or the press is
			// cancelled.
			mNumberViews.get(mTilePressIndex-1).setBackgroundColor(0xff808080);
		}
			break;
			
		case 2: { // release
			int i = get33TileIndex(event);
			// A digit is appended only when the release lands on the pressed tile and that tile is
			// 1..9: with mNumber 12, releasing on tile 3 gives 12*10+3 = 123.
			if (i == mTilePressIndex) {
				if ((mTilePressIndex <= 0) || (mTilePressIndex >= 10)) {
					return true;
				}
				mNumberViews.get(mTilePressIndex - 1).setBackgroundColor(0);
				if (mTilePressIndex == i) {
					Log.v(TAG, "Pressed Tile :" + i);
					mNumber = mNumber * 10 + mTilePressIndex;
					mControl.myStartVibrator(50, 0, 1);
				}
			} else {
				Log.v(TAG, "Skipping Pressed tile: " + mTilePressIndex + ", Release tile: " + i);
				// A release on another tile cancels the press and clears the highlight on all nine
				// tiles.
				for (int j = 0; j < 9; j++) {
					mNumberViews.get(j).setBackgroundColor(0);
				}
				mTilePressIndex = -1;				
			}
		}
			break;

		// Other actions are consumed without redrawing.
		default:
			return true;
		}

		drawCurrentImage(true);

		return true;
	}
	
	@Override
	protected boolean onSwipe(int direction) {

		Log.d(TAG,"onSwipe() " + direction );
		switch (direction) {
		// Returning false hands left and right swipes back to the control for screen navigation.
		case 3: // right
		case 2: // left
			return false;
		
		case 0: // up
			// Integer division drops the last digit toward zero: 123 becomes 12, and -7 becomes 0.
			mNumber = mNumber / 10;
			mControl.myStartVibrator(50, 0, 1);
			drawCurrentImage(true);
			return true;
		case 1: // down
			// Shifts the digits left with a trailing zero, so 12 becomes 120.
			mNumber = mNumber * 10;
			mControl.myStartVibrator(50, 0, 1);
			drawCurrentImage(true);
			return true;
		}
		return false;
	}
	
	/**
	 * Lays the view tree out at exactly the screen size on each call and draws it into
	 * mFullCanvas, so the returned mFullImage shows the current number.
	 */
	@Override
	protected Bitmap getFullImage() {
		Log.v(TAG, "NumberEntry33 getFullImage :" + mNumber);

		mValueText.setText("" + mNumber);		
		mUnitText.setText(mUnit);
		
		mMainLayout.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
		mMainLayout.layout(0, 0, mMainLayout.getMeasuredWidth(), mMainLayout.getMeasuredHeight());
		if (mFullCanvas != null) {
			mMainLayout.draw(mFullCanvas);
		}
		return mFullImage;
	}
	
	@Override
    public void onPause() {
        Log.d(TAG,"NumberEntry33 onPause");
        doAnalitics("NumberEntry33_onPause","" + mNumber);
        super.onPause();
    }
    
    @Override
    public void onResume() {
        Log.d(TAG,"NumberEntry33 onResume");
        doAnalitics("NumberEntry33_onResume","" + mNumber);
        // Redraws before the base resume so the watch shows the current number at once.
        baseDrawCurrentImage(true);
        super.onResume();
    }

   @Override
	protected void drawCurrentImage(boolean force) {
        Bitmap bm = getFullImage();
        mControl.showBitmap(bm);
   }
   
   /**
    * Each event carries the flags and the given extra, which callers here set to the current
    * number.
    */
   public void doAnalitics(String action, String extra) {
   	HashMap<String,String> event = new HashMap<String, String>();
   	event.clear();
   	event.put("mFlags","" + mFlags );
   	event.put("extra","" + extra );
   	AnaliticsWrapper.logEvent(action, event, 3);
   }

}
