package com.welmelio.android.ipsmartwatchutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelio.android.utils.SharedPreferencesCompat;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

/**
 * The abstract base class used by SmartWatch exchange screen classes.
 */
public abstract class SmartWatchScreen {
    // TAG used for logging messages.
    protected static final String      TAG      = "IpSmartWatchScreenUtils";

    /**
     * RGB_565 has no alpha channel and uses two bytes per pixel. It is used for the full image,
     * partial images and the copies taken for swipe animations.
     */
    protected static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;

    // The full size resource bitmap.
    protected Bitmap                   mFullImage    = null;
    /**
     * Draws into mFullImage. It is null before onCreate() and after onDestroy(), and every drawing
     * path checks for that.
     */
    protected Canvas mFullCanvas  = null;

    /**
     * The LinearLayout loaded from the inflated resource. IMPORTANT this is the root of the whole display
     * Can be used by the abstract derived classes to do the drawing or not.
     * The reference is kept here so we can recycle it on destroy.
     */
    protected LinearLayout mMainRoot = null;

    /**
     * The Root for the hint screen goes over the whole screen.
     */
    protected LinearLayout mHintRoot = null;
    /**
     * The Layout load from the inflated hint screen resource.
     */
    protected LinearLayout mHintLayout = null;
    /**
     * TextView showing the hint title.
     */
    protected TextView mTitleText = null;

    /**
     * TextView showing the main hint text.
     */
    protected TextView mMainText = null;

    protected String mHintTitle = "";
    protected String mHintText = "";
    protected String mHintKey = "";

    /**
     * While true, touches and swipes go to the hint handling instead of onTouch() and onSwipe().
     */
    protected boolean mShowingHint = false;

    // The following are used to setup the neighbors for swiped.
    protected SmartWatchScreen         mLeft   = null;
    protected SmartWatchScreen         mRight   = null;
    protected SmartWatchScreen         mUp     = null;
    protected SmartWatchScreen         mDown   = null;

    protected Context                  mContext             = null;
    protected Handler                  mHandler             = null;
    protected IpSmartWatchControlBase  mControl             = null;

    protected int                      mWidth;
    protected int                      mHeight;

    /**
     * Constructor called with everything needed at the last moment the rest will be called as required.
     *
     * @param context
     *            The context all the image drawing and resources access is through this.
     * @param handler
     *            the handler we run on.
     * @param parent
     *            The parent control used for callbacks and communicate with the watch.
     * @param width
     *            Size of the screen to draw.
     * @param height
     */
    public SmartWatchScreen(Context context, Handler handler, IpSmartWatchControlBase parent, int width, int height) {
        mContext = context;
        mHandler = handler;
        mControl = parent;
        mWidth = width;
        mHeight = height;
        mLeft = null;
        mRight = null;
        mUp = null;
        mDown = null;
    }

    /**
     * Called when drawing is on and the corresponding screen is shown is time to init the drawing.
     */
    public void onCreate() {
        // The bitmap and canvas are made here rather than in the constructor, and onDestroy()
        // drops them. 160 is the framework's baseline density.
        mFullImage = Bitmap.createBitmap(mWidth, mHeight, BITMAP_CONFIG);
        // Might help getting text the right size.
        mFullImage.setDensity(160);
        mFullCanvas = new Canvas(mFullImage);
        // Subclasses inflate their layout into this screen-sized root.
        mMainRoot = new LinearLayout(mContext);
        mMainRoot.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
    }

    /*
     * Used to set or get the neighbors for swiped from the parent by index.
     */
    public SmartWatchScreen getLeft() {
        return mLeft;
    }

    public void setLeft(SmartWatchScreen mLeft) {
        this.mLeft = mLeft;
    }

    public SmartWatchScreen getRight() {
        return mRight;
    }

    public void setRight(SmartWatchScreen mRight) {
        this.mRight = mRight;
    }

    public SmartWatchScreen getUp() {
        return mUp;
    }

    public void setUp(SmartWatchScreen mUp) {
        this.mUp = mUp;
    }

    public SmartWatchScreen getDown() {
        return mDown;
    }

    public void setDown(SmartWatchScreen mDown) {
        this.mDown = mDown;
    }

    /**
     * This initialises the hint related stuff for this screen.
     * Can do nothing if there is no hint for this screen.
     */
    public void initaliseHint(String title,String hint,String key) {
        // The hint uses its own root, separate from mMainRoot. This can run before onCreate(), but
        // the hint is only drawn once mFullCanvas exists.
        mHintRoot = new LinearLayout(mContext);
        mHintRoot.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));

        mHintLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.hint_screen, mHintRoot);
        mTitleText = (TextView) mHintRoot.findViewById(R.id.hint_title);
        mMainText = (TextView) mHintRoot.findViewById(R.id.hint_main_text);
        mHintTitle = title;
        mHintText = hint;
        mHintKey = key;
        mTitleText.setText(mHintTitle);
        mMainText.setText(mHintText);

        // Check if the user wants to skip the hint or not.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true, so the hint shows until a swipe down stores false under mHintKey.
        // Screens sharing a key are dismissed together.
        mShowingHint = prefs.getBoolean(mHintKey, true);

        Log.i(TAG,"initaliseHint mShowingHint :" + mShowingHint);
    }


    /**
     * Called when drawing is off. Used to recycle the FullImage bitmap.
     */
    public void onDestroy() {
        // Only the references are dropped, so onCreate() must run again before drawing.
        mFullImage = null;
        mFullCanvas = null;
        mMainRoot = null;
        mHintRoot = null;
    }

    /**
     * The parent calls this instead of abstract methods if it is really using the hint.
     */
    public boolean baseOnTouch(ControlTouchEvent event) {
        // While the hint is up, no touch reaches onTouch(). A release hides the hint without
        // saving, so it returns the next time initaliseHint() runs.
        if(mShowingHint) {
            switch (event.getAction()) {
                case 2: {
                    // Touch release ends the hint for now.
                    mShowingHint = false;
                    Log.v(TAG, "baseOnTouch ending Hint");
                    mControl.myStartVibrator(50, 0, 1);
                    baseDrawCurrentImage(true);
                    break;
                }
            }
            if (mShowingHint) {
                baseDrawCurrentImage(true);
            }

            return true;
        } else {
            return onTouch(event);
        }
    }


    /**
     * The parent calls this instead of abstract methods if it is really using the hint.
     */
    public boolean baseOnSwipe(int direction) {
        // While the hint is up, every swipe is consumed and no neighbour can be reached. Only
        // direction 1 acts, and it stores false so the hint stays off for good.
        if(mShowingHint) {
            switch(direction) {
                case 1: {
                    // Swipe down ends the hint permanently.
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    mShowingHint = false;
                    Log.i(TAG,"baseOnSwipe down permanently ending Hint");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(mHintKey,mShowingHint);
                    SharedPreferencesCompat.apply(editor);

                    mControl.myStartVibrator(100, 0, 1);
                    baseDrawCurrentImage(true);
                }
            }
            return true;
        } else {
            return onSwipe(direction);
        }
    }

    /**
     *  getFullImage will return either the hint image or the derived classes one as nessaray.
     * @return the bitmap for the screen.
     */
    public Bitmap baseGetFullImage() {
        // Falls back to the screen's own image when initaliseHint() has not built a hint layout.
        if( (mShowingHint) && (mHintLayout!=null) ) {
            Log.v(TAG, "baseGetFullImage doing Hint");
            // Load up the ListLayout in to a Bitmap.
            mHintLayout.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
            mHintLayout.layout(0, 0, mHintLayout.getMeasuredWidth(), mHintLayout.getMeasuredHeight());
            if (mFullCanvas != null) {
                mHintLayout.draw(mFullCanvas);
            }
            return mFullImage;
        } else {
            return getFullImage();
        }
    }


    /**
     * Used to display the screen. Calls abstract function drawCurrentImage unless we are using the Hint screen.
     * @param full the passed param is simple passed on to drawCurrentImage() if call.
     */
    public void baseDrawCurrentImage( boolean full) {
        if( mShowingHint ) {
            Bitmap b = baseGetFullImage();
            mControl.showBitmap(b);

        } else {
            drawCurrentImage(full);
        }
    }


    /**
     * Work out based on the touch event the key-tile index selected.
     * tile index:
     * 1, 2, 3
     * 4, 5, 6
     * 7, 8, 9
     *
     * @param event the event to analise to produce the tile index.
     * @return the index of the tile in direction given.
     */
    protected int get33TileIndex(ControlTouchEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        // figure out which tile was pressed.
        int tileindex = 1;
        // Tiles are 42 pixels square, numbered from 1 row by row. x = 50, y = 90 gives 1 + 1 + 2 *
        // 3 = 8. The result stays within 1 to 9 only while x and y are below 126; beyond that, a
        // column spills into the next row's numbers.
        tileindex += (x / 42);
        tileindex += ( y / 42) * 3;

        return tileindex;
    }

    /**
     * Work out based on the touch event the key-tile index selected.
     * tile index:
     * 1 , 2 , 3 , 4
     * 5 , 6 , 7 , 8
     * 9 , 10, 11, 12
     * 13, 14, 15, 16
     *
     * @param event the event to analise to produce the tile index.
     * @return the index of the tile in direction given.
     */
    protected int get44TileIndex(ControlTouchEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        // figure out which tile was pressed.
        int tileindex = 1;
        // Tiles are 32 pixels square: x = 70, y = 40 gives 1 + 2 + 1 * 4 = 7. The result stays
        // within 1 to 16 only while x and y are below 128.
        tileindex += (x / 32);
        tileindex += ( y / 32) * 4;

        return tileindex;
    }


    /**
     * Override to get triggered on touch when not showing the hint.
     * @see #baseOnTouch(ControlTouchEvent)
     */
    protected abstract boolean onTouch(ControlTouchEvent event);

    /**
     * Override to get triggered on swipe when not showing the hint.
     * @see #baseOnSwipe(int)
     */
    protected abstract boolean onSwipe(int direction);

    /**
     * Called when the parent screen needs to construct the screens bitmap. This may or may not be the whole scree size
     *
     * @return The rendered screen in a bitmap.
     */
    protected abstract Bitmap getFullImage();

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    protected abstract void drawCurrentImage(boolean full);

}
