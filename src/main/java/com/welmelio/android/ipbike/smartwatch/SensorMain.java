/*
 * Renders a ride summary screen for a smartwatch as a bitmap: up to four live values (speed or
 * pace, cadence, heart rate, power) in four slots, plus active time and distance lines. The
 * sensors that are available are packed into a bitmask. setupTopLines maps each value onto a slot,
 * sizes and shows the slots, and sets colours and unit labels, and it redoes this only when the
 * mask changes. setTextState runs that mapping and then writes the values, and drawCurrentImage
 * measures and draws the layout and sends the bitmap to the watch control. onCreate must run
 * before any drawing, because it inflates the layout and looks up the views that every other
 * method uses.
 */
package com.welmelio.android.ipbike.smartwatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipsmartwatchutils.SmartWatchScreen;
import com.welmelio.android.utils.LabeledTextView;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mMainRoot, mContext, mControl, mFullImage, mFullCanvas, mWidth and mHeight used here are not
 * declared in this class and come from the SmartWatchScreen superclass.
 */
class SensorMain extends SmartWatchScreen {
    private static final Logger Logger = LoggerFactory.getLogger(SensorMain.class);

    /**
     * Set in onCreate from the inflate call; it is the view that is measured and drawn for every
     * frame.
     */
    private LinearLayout mMainLayout = null;

    /**
     * Container holding the bottom row; setupTopLines hides it and sets its height to 0 when only
     * one value is shown.
     */
    private LinearLayout mBottomLine = null;
    /**
     * The four fixed display slots; their size and visibility depend only on how many values are
     * shown, not on which values they are.
     */
    private LabeledTextView mTopLeft = null;
    private LabeledTextView mTopRight = null;
    private LabeledTextView mBottomLeft = null;
    private LabeledTextView mBottomRight = null;
    /**
     * Always filled by setTextState, whatever the slot layout.
     */
    private LabeledTextView mTimeLine = null;
    private LabeledTextView mDistanceLine = null;

    /**
     * Role references: each points at one of the four slots and is reassigned by setupTopLines and
     * setTextVisability, so writing to mSpeed writes to whichever slot currently shows speed. They
     * stay null until one of those methods runs.
     */
    private LabeledTextView mSpeed = null;
    private LabeledTextView mCadence = null;
    private LabeledTextView mHr = null;
    private LabeledTextView mPower = null;

    Runnable mWatcher = null;
    /**
     * Last availability mask that was laid out; -1 forces the next setupTopLines call to redo the
     * layout even if the mask is unchanged.
     */
    private int mOldType;
    /**
     * Text sizes are applied as raw pixels (COMPLEX_UNIT_PX): 60 for a lone value, 44 for two
     * values and for the top of three, 34 for the rest.
     */
    private static final float MED_SIZE = 44;
    private static final float SMALL_SIZE = 34;
    private static final float BIG_SIZE = 60;
    /**
     * Slot height in pixels; a lone value gets twice this, 80 px.
     */
    private static final int BASE_HEIGHT = 40;


    /**
     * Only forwards the context, handler, control and target size to the superclass; views are not
     * built until onCreate.
     */
    SensorMain( Context context, Handler handler,IpBikeSmartWatch control , int w, int h) {
        super(context,handler,control,w,h);
        Logger.info("SensorMain Constructed.");

    }
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info("SensorMain onCreate.");
        // Inflate the layout.
        mMainRoot.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));

        // When a root is given, inflate attaches the layout to mMainRoot and returns that root, so
        // mMainLayout is the root container and the lookups below search it.
        mMainLayout = (LinearLayout)LinearLayout.inflate(mContext, R.layout.smart_sensor_main, mMainRoot);

        mBottomLine = (LinearLayout)mMainRoot.findViewById(R.id.bottom_line);
        mTopLeft = (LabeledTextView)mMainRoot.findViewById(R.id.top_left);
        mTopRight = (LabeledTextView)mMainRoot.findViewById(R.id.top_right);
        mBottomLeft = (LabeledTextView)mMainRoot.findViewById(R.id.bottom_left);
        mBottomRight = (LabeledTextView)mMainRoot.findViewById(R.id.bottom_right);
        mTimeLine = (LabeledTextView)mMainRoot.findViewById(R.id.time_line);
        mDistanceLine = (LabeledTextView)mMainRoot.findViewById(R.id.distance_line);

    }

    @Override
    public void onDestroy() {
        // Drops the bitmap and canvas; after this, getCurrentImage skips drawing and returns null.
        Logger.info("IpBikeSmartSensorMain onDestroy");
        mFullImage = null;
        mFullCanvas = null;
    }

    @Override
    public void onStop() {
        Logger.info("IpBikeSmartSensorMain onStop");
        super.onStop();
    }

    /**
     * Toggles between speed and pace on touch action 2; other actions are ignored.
     *
     * @param event The touch event.
     */
    @Override
    public boolean onTouch(ControlTouchEvent event) {

        // Every action other than 2 passes through the switch with no effect.
        switch (event.getAction()) {
            case 2:
                // allow this touch action to toggle between Speed and Pace.
                doTogglePaceSpeed();
                break;
        // end switch
        }
        // Returning false will in effect activate the Extension application when touched.
        return false;
    }
    /**
     * Flips the global pace/speed preference, then sets mOldType to -1 so that the setupTopLines
     * call inside setTextState redoes the layout and rewrites the speed slot's unit label.
     * drawCurrentImage then calls setTextState again; that second pass sees an unchanged mask and
     * only refreshes the values.
     */
    private void doTogglePaceSpeed() {
        if (IpBikeApplication.isPaceNotSpeed()) {
            IpBikeApplication.setPaceNotSpeed(false);
        } else {
            IpBikeApplication.setPaceNotSpeed(true);
        }
        mOldType = -1;
        setTextState();
        drawCurrentImage(true);

    }

    /**
     * Lays out the main layout and draws it into the full image.
     *
     * @return Bitmap with a measured layout to avoid scaling.
     */
    private Bitmap getCurrentImage() {
        // Measuring with EXACTLY at the target size makes the layout match the bitmap one to one,
        // so nothing is scaled when it is sent.
        mMainLayout.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
        mMainLayout.layout(0, 0, mMainLayout.getMeasuredWidth(), mMainLayout.getMeasuredHeight());
        // Once onDestroy has cleared the canvas, nothing is drawn and the cleared mFullImage is
        // returned.
        if (mFullCanvas != null) {
            mMainLayout.draw(mFullCanvas);
        }
        return mFullImage;

    }

    @Override
    public void onPause() {
        Logger.info("IpBikeSmartSensorMain onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.info("IpBikeSmartSensorMain onResume");

        // setTextVisability must come first: it gives the role references non-null defaults and
        // resets mOldType, so setupTopLines below always rebuilds the layout for the current
        // sensors.
        setTextVisability();
        setupTopLines();
        // Update current screen state.
        drawCurrentImage(true);
        // The superclass resume runs only after the first frame has been pushed to the watch.
        super.onResume();
    }

    @Override
    protected Bitmap getFullImage() {
        return getCurrentImage();
    }

    @Override
     protected boolean onSwipe(final int direction) {
        // Swipes are never consumed here.
        return false;
    }

    @Override
    protected void drawCurrentImage(boolean force) {
        // The force flag is ignored: each call refreshes all text and sends a fresh bitmap to the
        // watch control.
        setTextState();
        mControl.showBitmap(getFullImage());
        return;
    }

    /**
     * setupTopLines runs first so the role references point at the right slots before values are
     * written. While a trip is running (any state other than IDLE or TRIP_PAUSED), values come
     * from the static IpBikeSmartWatch sensor and stats objects; otherwise fixed zero strings are
     * shown.
     */
    public void setTextState() {

        setupTopLines();
        if (IpBikeApplication.getMainState() != IpBikeApplication.MyMainState.IDLE
                && IpBikeApplication.getMainState() != IpBikeApplication.MyMainState.TRIP_PAUSED) {
            mSpeed.setEfficentText(IpBikeSmartWatch.mSpeed.getShortPaceOrSpeed(IpBikeApplication.isPaceNotSpeed()));
            mCadence.setEfficentText(IpBikeSmartWatch.mCadence.getRateString());
            // Power is turned into text by string concatenation of the static field, with no
            // formatting helper.
            mPower.setEfficentText("" + IpBikeSmartWatch.mPower );
            mHr.setEfficentText(IpBikeSmartWatch.mHr.getRateString());

            mTimeLine.setEfficentText(IpBikeSmartWatch.mLastStats.mActiveTime.getTimeString(-1));
            mDistanceLine.setEfficentText(IpBikeSmartWatch.mLastStats.mOrd.getDistanceString());
        } else {
            // These are written through the role references, so the zeros land in whatever slots
            // the current layout assigns.
            mSpeed.setEfficentText("0.0");
            mCadence.setEfficentText("0");
            mPower.setEfficentText("0");
            mHr.setEfficentText("0");
            mTimeLine.setEfficentText("0:00:00");
            mDistanceLine.setEfficentText("0.000");
        }
    }
    /**
     * Sets default slots and clears mOldType; this mapping is replaced as soon as setupTopLines
     * sees the reset mask.
     */
    public void setTextVisability() {


        mSpeed          = mTopLeft;
        mCadence        = mTopRight;
        mPower          = mBottomLeft;
        mHr             = mBottomRight;
        mOldType = -1;


    }

    /**
     * Builds a mask with bit 1 for cadence, 2 for heart rate, 4 for power and 8 always set for
     * speed, so every mask it yields lies from 8 to 15. Example: cadence and heart rate available,
     * power not, gives 1|2|8 = 11, which puts speed top left, heart rate bottom left, cadence
     * bottom right and power top right. The layout work runs only when the mask differs from
     * mOldType.
     */
    public void setupTopLines() {
        
         
        int type = (IpBikeApplication.isCadenceAvailable()?1:0)
                  |(IpBikeApplication.isHrAvailable()?2:0)
                  |(IpBikeApplication.isPowerAvailable()?4:0)
                  |8; // speed is always shown
        if (type != mOldType ) {
            Logger.info("setupTopLines type :{} was :{}",type,mOldType);
            mOldType = type;
            
            // Each slot is reset to an ideographic space plus "0". A slot that changes role then
            // starts from zero rather than showing the previous value until setTextState refills
            // it. The reset goes through setEfficentText, so a steady value is still written back.
            mTopLeft.setEfficentText("\u3000" + "0");
            mTopRight.setEfficentText("\u3000" + "0");
            mBottomLeft.setEfficentText("\u3000" + "0");
            mBottomRight.setEfficentText("\u3000" + "0");

            // Each case assigns the four roles to four distinct slots. The available values land
            // in the slots that the visibility switch below shows, and the other values go to
            // hidden slots.
            switch ( type ) {
                case 1:             // cad only
                    mCadence        = mTopLeft;
                    mHr             = mBottomRight;
                    mPower          = mTopRight;
                    mSpeed          = mBottomLeft;
                    break;
                case 2:             //  hr only
                    mHr             = mTopLeft;
                    mCadence        = mBottomRight;
                    mPower          = mTopRight;
                    mSpeed          = mBottomLeft;

                    break;
                case 3:             // cad + hr 
                    mHr             = mTopLeft;
                    mCadence        = mBottomLeft;
                    mPower          = mTopRight;
                    mSpeed          = mBottomRight;
                    break;
                case 4:             // power only
                    mPower           = mTopLeft;
                    mHr             = mBottomRight;
                    mCadence        = mTopRight;
                    mSpeed          = mBottomLeft;

                    break;
                case 5:             // cad + power 
                    mPower           = mTopLeft;
                    mCadence        = mBottomLeft;
                    mHr             = mTopRight;
                    mSpeed          = mBottomRight;

                    break;
                case 6:             // hr + power  
                    mPower          = mTopLeft;
                    mHr             = mBottomLeft;
                    mCadence        = mTopRight;
                    mSpeed          = mBottomRight;

                    break;
                case 7:             // cad + hr + power
                    mPower           = mTopLeft;
                    mHr             = mBottomRight;
                    mCadence        = mBottomLeft;
                    mSpeed          = mTopRight;

                    break;
                case 8:             // speed only
                    mSpeed          = mTopLeft;
                    mCadence        = mBottomLeft;
                    mHr             = mBottomRight;
                    mPower          = mTopRight;

                    break;
                case 9:             // cad + speed
                    mSpeed          = mTopLeft;
                    mCadence        = mBottomLeft;
                    mHr             = mBottomRight;
                    mPower          = mTopRight;

                    break;
                case 10:             // hr + speed
                    mSpeed          = mTopLeft;
                    mHr             = mBottomLeft;
                    mCadence        = mBottomRight;
                    mPower          = mTopRight;
                    break;
                case 11:             // cad + hr + speed 
                    mSpeed          = mTopLeft;
                    mHr             = mBottomLeft;
                    mCadence        = mBottomRight;
                    mPower          = mTopRight;

                    break;
                case 12:             // power + speed
                    mSpeed          = mTopLeft;
                    mPower           = mBottomLeft;
                    mHr             = mBottomRight;
                    mCadence        = mTopRight;

                    break;
                case 13:             // cad + power + speed
                    mSpeed          = mTopLeft;
                    mPower           = mBottomLeft;
                    mCadence        = mBottomRight;
                    mHr             = mTopRight;

                    break;
                case 14:              // hr + power + speed
                    mSpeed          = mTopLeft;
                    mPower           = mBottomLeft;
                    mHr             = mBottomRight;
                    mCadence        = mTopRight;

                    break;
                case 15:             // cad + hr + power + speed
                    mSpeed          = mTopLeft;
                    mPower           = mBottomLeft;
                    mHr             = mBottomRight;
                    mCadence        = mTopRight;

                    break;
            }
            // Colours follow the role, not the slot, so they are reapplied after each remap; when
            // sSingleColorText is set, all four roles get the same colour.
            if (IpBikeApplication.sSingleColorText) {
                mSpeed.setTextColor(IpBikeApplication.sColorText);
                mHr.setTextColor(IpBikeApplication.sColorText);
                mPower.setTextColor(IpBikeApplication.sColorText);
                mCadence.setTextColor(IpBikeApplication.sColorText);
            } else {
                mSpeed.setTextColor(IpBikeApplication.sColorSpeed);
                mHr.setTextColor(IpBikeApplication.sColorBpm);
                mPower.setTextColor(IpBikeApplication.sColorPower);
                mCadence.setTextColor(IpBikeApplication.sColorRpm);
            }
            // Visible slots by value count: one uses only mTopLeft. Two add mBottomLeft inside
            // mBottomLine. Three also add mBottomRight. Four show all slots, with mTopRight as
            // well. A lone value collapses mBottomLine to 0, so its height is restored first.
            mBottomLine.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Cases group masks by how many bits are set. Example: only speed available gives 8, a
            // single 80 px slot with 60 px text; power plus speed gives 12, two 40 px slots with
            // 44 px text.
            switch(type) {
                case 0 : 
                    mBottomLine.setVisibility(View.GONE);
                    mTopLeft.setVisibility(View.GONE);
                    mTopRight.setVisibility(View.GONE);
                    mBottomLeft.setVisibility(View.GONE);
                    mBottomRight.setVisibility(View.GONE);
                    break;

                case 1:
                case 2:
                case 4:
                case 8:

                    mTopLeft.setHeight(BASE_HEIGHT*2);
                    mTopLeft.getLayoutParams().height = BASE_HEIGHT * 2;
                    mBottomLine.getLayoutParams().height = 0;
                    mTopLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, BIG_SIZE);   // big
                    mBottomLine.setVisibility(View.GONE);
                    mTopLeft.setVisibility(View.VISIBLE);
                    mTopRight.setVisibility(View.GONE);
                    mBottomLeft.setVisibility(View.GONE);
                    mBottomRight.setVisibility(View.GONE);
                    break;
                case 3:             // cad + hr 
                case 5:             // cad + power 
                case 6:             // hr + power  
                case 9:             // cad + speed
                case 10:             // hr + speed
                case 12:             // power + speed

                    mTopLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, MED_SIZE);   // medium
                    mTopLeft.setHeight(BASE_HEIGHT);
                    mTopLeft.getLayoutParams().height = BASE_HEIGHT;
                    mBottomLeft.setHeight(BASE_HEIGHT);
                    mBottomLeft.getLayoutParams().height = BASE_HEIGHT;
                    mBottomLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, MED_SIZE);   // medium
                    mBottomLine.setVisibility(View.VISIBLE);
                    mTopLeft.setVisibility(View.VISIBLE);
                    mTopRight.setVisibility(View.GONE);
                    mBottomLeft.setVisibility(View.VISIBLE);
                    mBottomRight.setVisibility(View.GONE);

                    break;

                case 7:             // cad + hr + power
                case 11:             // cad + hr + speed 
                case 13:             // cad + power + speed
                case 14:              // hr + power + speed

                    // With three values the top slot keeps medium text while the two bottom slots
                    // share the row at small size.
                    mTopLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, MED_SIZE);   // medium
                    mTopLeft.setHeight(BASE_HEIGHT);
                    mTopLeft.getLayoutParams().height = BASE_HEIGHT;
                    mBottomLeft.setHeight(BASE_HEIGHT);
                    mBottomLeft.getLayoutParams().height = BASE_HEIGHT;
                    mBottomRight.setHeight(BASE_HEIGHT);
                    mBottomRight.getLayoutParams().height = BASE_HEIGHT;
                    mBottomLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_SIZE);   // small
                    mBottomRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_SIZE);   // small
                    mBottomLine.setVisibility(View.VISIBLE);
                    mTopLeft.setVisibility(View.VISIBLE);
                    mTopRight.setVisibility(View.GONE);
                    mBottomLeft.setVisibility(View.VISIBLE);
                    mBottomRight.setVisibility(View.VISIBLE);

                    break;
                case 15:             // cad + hr + power + speed

                    // All four slots show at small size, in two rows of 40 px each.
                    mTopLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_SIZE);   // small
                    mTopLeft.setHeight(BASE_HEIGHT);
                    mTopLeft.getLayoutParams().height = BASE_HEIGHT;
                    mTopRight.setHeight(BASE_HEIGHT);
                    mTopRight.getLayoutParams().height = BASE_HEIGHT;
                    mBottomLeft.setHeight(BASE_HEIGHT);
                    mBottomLeft.getLayoutParams().height = BASE_HEIGHT;
                    mBottomRight.setHeight(BASE_HEIGHT);
                    mBottomRight.getLayoutParams().height = BASE_HEIGHT;
                    mTopRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_SIZE);   // small
                    mBottomLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_SIZE);   // small
                    mBottomRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_SIZE);   // small
                    mBottomLine.setVisibility(View.VISIBLE);
                    mTopLeft.setVisibility(View.VISIBLE);
                    mTopRight.setVisibility(View.VISIBLE);
                    mBottomLeft.setVisibility(View.VISIBLE);
                    mBottomRight.setVisibility(View.VISIBLE);
                    break;
            }
            // Labels are rewritten after every remap because the references now point at different
            // slots. The speed label follows the current pace/speed choice, which is why toggling
            // resets mOldType.
            String speedPaceUnitsString = IpBikeApplication.getSpeedPaceUnitsString(IpBikeApplication.isPaceNotSpeed());
            mSpeed.setLableText(0,speedPaceUnitsString);
            mHr.setLableText(0,mContext.getString(R.string.ride_editor_bpm));
            mPower.setLableText(0,mContext.getString(R.string.ride_editor_power_watts));
            mCadence.setLableText(0,mContext.getString(R.string.ride_editor_rpm));

        }
    }

}
