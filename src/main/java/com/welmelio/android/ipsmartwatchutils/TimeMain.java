package com.welmelio.android.ipsmartwatchutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.text.SimpleDateFormat;

/**
 * This class control the main time display and modes.
 */
public class TimeMain extends SmartWatchScreen {

    // TAG used for logging messages.
    private static final String     TAG         = "IpSmartWatchScreenUtils";

    private static final int COLOR_BLACK = 0xff000000;
    /**
     * Equal to 0xFFC0C0C0, an opaque gray that marks the active mode icon.
     */
    private static final int COLOR_GRAY  = -0x3f3f40;

    /**
     * Pixels trimmed from the time view's measured height when sizing the partial bitmap.
     */
    private static final int SIZE_Y_OFFSET = 6;

    private int             mTilePressIndex;

    // The Views we need to populate/update.
    private LinearLayout            mMainLayout = null;
    private TextView                mTimeText   = null;
    private ImageView               mDimImage   = null;
    private ImageView               mBrightImage= null;
    private ImageView               mAutoImage  = null;

    /**
     * Used to do the regular update. Created on Resume and stopped on pause.
     */
    Runnable        mCounter = null;

    private int mTextViewWidth;
    private int mTextViewHeight;

    /**
     * Holds only the time text for the per-second updates. It is null until the first partial draw
     * after onCreate().
     */
    private Bitmap mPartialBm  = null;
    private Canvas mPartialCanvas = null;

    /**
     * The constructor, see base class for details.
     * @see SmartWatchScreen
     * @param context
     * @param handler
     * @param parent
     * @param width
     * @param height
     */
    public TimeMain (Context context, Handler handler, IpSmartWatchControlBase parent, int width,int height) {
        super(context, handler,parent,width,height);

        Log.d(TAG, "TimeMain Constructed.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "TimeMain onCreate.");

        // Do all things that only need to happen once.
        // Load layout to use... please see /res/layout/main_time.xml
        mMainRoot.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
        mMainLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.main_time, mMainRoot);

        mTimeText = (TextView) mMainRoot.findViewById(R.id.time_text);
        mDimImage = (ImageView) mMainRoot.findViewById(R.id.dim_icon);
        mBrightImage = (ImageView) mMainRoot.findViewById(R.id.bright_icon);
        mAutoImage = (ImageView) mMainRoot.findViewById(R.id.auto_icon);

        // Forces the next partial draw to rebuild the partial bitmap from the new layout.
        mPartialBm = null;
        mPartialCanvas = null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "TimeMain onDestroy");
        // Stopped first so the counter cannot draw after the images are dropped.
        stopCounter();
        mFullImage = null;
        mFullCanvas = null;
    }

    @Override
    public void onStop() {
        Log.d(TAG, "TimeMain onStop");
        super.onStop();
    }

    /** onTouch() decides what to do.
     *
     * no action on debounce .
     */
    @Override
    public boolean onTouch(ControlTouchEvent event)
    {
        int tileindex;

        switch (event.getAction()) {
        case 0: {
            // Press.
            mTilePressIndex = get33TileIndex(event);
            break;
        }
        case 2: {
            // Release.
            tileindex = get33TileIndex(event);
            // A release on a different tile from the press does nothing, and the press is
            // forgotten.
            if (mTilePressIndex != tileindex) {
                Log.v(TAG, "Skipping Pressed tile: "+ mTilePressIndex +", Release tile: "+tileindex);
                mTilePressIndex = -1;
                break;
            }
            Log.v(TAG, "Pressed Tile :"+tileindex);
            switch(tileindex)
            {
                // The bottom row of the 3x3 grid picks the mode: tile 7 sets 1, tile 8 sets 2,
                // tile 9 sets 3.
                case 7:
                {
                    // Dim screen mode.
                    mControl.sScreenMode = 1;
                    setScreenMode();
                    drawCurrentImage(true);
                    mControl.myStartVibrator(50, 0, 1);
                    break;
                }
                case 8:
                {
                    // Bright screen mode.
                    mControl.sScreenMode = 2;
                    setScreenMode();
                    drawCurrentImage(true);
                    mControl.myStartVibrator(50, 0, 1);
                    break;
                }
                case 9:
                {
                    // auto screen mode really only works if this is active all the time.
                    mControl.sScreenMode = 3;
                    setScreenMode();
                    drawCurrentImage(true);
                    mControl.myStartVibrator(50, 0, 1);
                    break;
                }
            }
            break;

        }

        }
        return true;
    }
    /**
     * Sets the current background screen mode according to the current setting in mControl.sScreenMode.
     * Also tells the parent control to setup the watch for that mode and updates the appearance of the Views on this main screen.
     */
    public void setScreenMode() {
        // The mode is sent to the watch before the icons change. Any value other than 1 to 3
        // leaves all icons black. Preferences are saved on every call, including each resume.
        mControl.mySetScreenState(mControl.sScreenMode);
        switch (mControl.sScreenMode) {
        case 1: {
            mDimImage.setBackgroundColor(COLOR_GRAY);
            mBrightImage.setBackgroundColor(COLOR_BLACK);
            mAutoImage.setBackgroundColor(COLOR_BLACK);
            break;
        }
        case 2: {
            mDimImage.setBackgroundColor(COLOR_BLACK);
            mBrightImage.setBackgroundColor(COLOR_GRAY);
            mAutoImage.setBackgroundColor(COLOR_BLACK);
            break;
        }
        case 3: {
            mDimImage.setBackgroundColor(COLOR_BLACK);
            mBrightImage.setBackgroundColor(COLOR_BLACK);
            mAutoImage.setBackgroundColor(COLOR_GRAY);
            break;
        }
        default: {
            mDimImage.setBackgroundColor(COLOR_BLACK);
            mBrightImage.setBackgroundColor(COLOR_BLACK);
            mAutoImage.setBackgroundColor(COLOR_BLACK);
            break;
        }
        }
        mControl.savePrefs();
    }

    private Bitmap getCurrentImage() {
        setTimeText();

        // Load up the ListLayout in to a Bitmap.
        mMainLayout.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
        mMainLayout.layout(0, 0, mMainLayout.getMeasuredWidth(), mMainLayout.getMeasuredHeight());
        if (mFullCanvas != null) {
            mMainLayout.draw(mFullCanvas);
        }

        return mFullImage;
    }

    private void setTimeText() {
        // Draw the time on the view
        long curTime = System.currentTimeMillis();
        // "hh" is the 12-hour clock, 01 to 12, with no AM/PM marker, in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
        mTimeText.setText("" + formatter.format(curTime));
    }

    @Override
    public void onPause() {
        Log.d(TAG, "TimeMain onPause");
        stopCounter();
        super.onPause();
    }
    /**
     * Used to Kill the regular update counter on pause works with startCounter
     * @see #startCounter()
     */
    public void stopCounter() {
        // Clearing mCounter lets startCounter() post a fresh counter on the next resume.
        if (mContext != null) {
            if (mCounter != null) {
                mHandler.removeCallbacks(mCounter);
                mCounter = null;
                Log.d(TAG, "TimeMain stopCounter");
            }
        }
    }
    /**
     * Used to start up the regular update running on resume works with stopCounter
     * @see #stopCounter()
     */
    public void startCounter() {
        // Does nothing if a counter already exists, so repeated resumes never post two chains.
        if (mCounter == null) {
            mCounter = new Runnable() {
                @Override
                public void run() {
                    drawCurrentImage(false);
                    // Reposts itself after drawing, so ticks are at least one second apart and
                    // continue until stopCounter() removes the pending post.
                    mHandler.postDelayed(this, 1000);
                }
            };
            // run on handler.
            mHandler.postDelayed(mCounter, 1000);
            Log.d(TAG, "TimeMain startCounter");

        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "TimeMain onResume");
        // What do we need to update.
        startCounter();

        // Pushes the stored mode to the watch and the icons before the first full draw.
        setScreenMode();

        drawCurrentImage(true);

        super.onResume();
    }

    protected Bitmap getFullImage() {

        return getCurrentImage();

    }

    // A full update redraws the whole screen, otherwise only the time text area is sent.
    @Override
    protected void drawCurrentImage(boolean full) {

        // Full updates send the whole screen. The per-second ticks pass false and send only the
        // time area.
        if (full) {
            mControl.showBitmap(getFullImage());
        } else {
            setTimeText();
            // copy what we have drawn for creatting other screens to the bitmap we are displaying.
            if (mPartialBm == null) {
                // First check of the partial Bitmap if null create it and display the whole here.
                mMainLayout.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
                mMainLayout.layout(0, 0, mMainLayout.getMeasuredWidth(), mMainLayout.getMeasuredHeight());
                if (mFullCanvas != null) {
                    mMainLayout.draw(mFullCanvas);
                    mControl.showBitmap(mFullImage);

                }

                // These sizes are valid only after the measure() and layout() above. The partial
                // bitmap matches the time view, less SIZE_Y_OFFSET in height.
                mTextViewWidth = mTimeText.getMeasuredWidth();
                mTextViewHeight = mTimeText.getMeasuredHeight() - SIZE_Y_OFFSET;
                mPartialBm = Bitmap.createBitmap(mTextViewWidth, mTextViewHeight, BITMAP_CONFIG);
                mPartialBm.setDensity(160);
                mPartialCanvas = new Canvas(mPartialBm);

            } else {

                // just draw my own text so it looks the same.

                mPartialCanvas.drawColor(COLOR_BLACK);

                // Uses the view's own Paint so the partial text matches the font and size of the
                // full layout.
                Paint p = mTimeText.getPaint();

                String text = mTimeText.getText().toString();

                Rect b = new Rect();

                // The bounds of "0" give the digit height; top is negative because it lies above
                // the baseline.
                p.getTextBounds("0", 0, 1, b);

                float l = p.measureText(text);

                // Centres the text. Width 120 with text 80 wide gives x = 20 + 1 = 21. Height 40
                // with top = -20 gives a baseline of y = 20 + 10 + 2 = 32.
                int x = (int) ((mTextViewWidth - l) / 2) + 1; // +1px for compensate shadrows.
                int y = mTextViewHeight / 2 + (-b.top) / 2 + 2; // +2px for compensate shadrows.

                mPartialCanvas.drawText(text, x, y, p);

                mControl.myShowBitmap(mPartialBm, 0, 0);

            }
        }
    }

    @Override
    protected boolean onSwipe(int direction) {
        // Swipes are not handled on this screen, and every direction returns false.
        return false;
    }

}
