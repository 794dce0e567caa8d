/*
 * Charts a trip's records on a set of androidplot XY plots against time or distance, either live
 * from a shared dynamic source (no activity given) or for a stored activity whose records are
 * loaded once. Construction reads preferences and the active plot style, builds one TripSeries per
 * style item over a single TripXYSource, then configures every plot's series, axes, ticks and
 * legend. Buttons and context-menu items funnel into doMenu, which toggles the domain, changes the
 * window mode, steps through laps, opens preference and file pickers, or exports a PNG. For stored
 * activities, touch gestures and lap jumps move a shared minX/maxX record window that
 * checkBoundaries clamps and hands to the source before each redraw. onResume and onPause attach
 * and detach an observer that re-ticks and redraws the plots on data changes, and InitHandler must
 * run before any animation or fling.
 */
package com.welmelio.android.ipbike.plot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.androidplot.Plot;
import com.androidplot.ui.Anchor;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.Insets;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.display.DisplayActivity;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own touch listener so gestures on a plot can move the shared record window; all
 * view, cursor and window state lives in instance fields read by the menu, touch and export paths
 * alike.
 */
public class TripPlotHelper implements View.OnTouchListener {
    private static final Logger Logger = LoggerFactory.getLogger(TripPlotHelper.class);
    /**
     * Action ids for context-menu items; the buttons are translated into these same ids so doMenu
     * is the single dispatcher for both.
     */
    private static final int MENU_ITEM_PREFERENCES = 0x1000001;
    private static final int MENU_ITEM_COLORS = 0x1000002;
    private static final int MENU_ITEM_ALL = 0x1000003;
    private static final int MENU_ITEM_LAP_PLUS = 0x1000009;
    private static final int MENU_ITEM_LAP_MINUS = 0x1000010;
    private static final int MENU_ITEM_LAP_FIRST = 0x1000011;
    private static final int MENU_ITEM_LAP_LAST = 0x1000012;
    private static final int MENU_ITEM_LAP_MORE_LESS = 0x1000013;
    private static final int MENU_ITEM_WINDOWED = 0x1000004;
    public static final int MENU_ITEM_MORE = 0x1000005;
    public static final int MENU_ITEM_LESS = 0x1000006;
    public static final int MENU_ITEM_TOGGLE_DOMAIN = 0x1000000;

    private static final int MENU_ITEM_CANCEL = 0x1000100;
    private static final int MENU_ITEM_SPLIT = 0x1000020;

    /**
     * Request codes passed to startActivityForResult; the chosen file comes back to the hosting
     * activity's result handler under these codes.
     */
    public static final int SAVE_AS = 256;

    public static final int SEND = 257;
    public static final int SELECT_STYLE = 258;

    private static final int MENU_ITEM_SEND = 0x1000007;
    private static final int MENU_ITEM_SAVE_AS = 0x1000008;
    private static final int MENU_ITEM_TRIM = 0x1000019;
    private static final int MENU_ITEM_WIDTH = 0x1000018;
    private static final int MENU_ITEM_MAP = 0x1000014;
    private static final int MENU_ITEM_WORKOUT = 0x1000015;
    private static final int MENU_ITEM_ALTITUDE = 0x1000016;
    private static final int MENU_ITEM_STYLE = 0x1000017;

    /**
     * Host activity with the altitude, trim and split dialogs and the send action; stays null
     * until setRidePlot is called, and those actions do nothing meanwhile.
     */
    protected RidePlot mRidePlot;
    protected Activity mCtxt;
    protected IpBikeApplication mApp;
    /**
     * Active plot style: the list of series items with axis, colour, width and enabled flag, plus
     * text, legend and quality settings; reloaded in onResume.
     */
    protected PlotItemsHolder mStyle;

    protected Button mDomainBt;
    protected Button mRangeBt;
    protected Button mColorsBt;
    protected Button mAllWindowBt;
    protected Button mSaveBt;
    protected Button mSaveAsBt;
    protected Button mAltitudeBt;
    protected Button mStyleBt;
    protected Button mTrimBt;
    protected Button mSplitBt;
    protected Button mLapMoreLessBt;
    protected Button mLapFirstBt;
    protected Button mLapPlusBt;
    protected Button mLapMinusBt;
    protected Button mLapLastBt;
    protected LinearLayout mLapBts;
    protected Button mWidthBt;
    protected Button mMoreBt;
    protected LinearLayout mExtraBts;
    /**
     * Whether the extra row (width, send, save as, altitude, trim, split) is shown; toggled by the
     * More button and applied in setBtState.
     */
    protected boolean mExtraOn;

    // our array of chart series - 1 item for each.
    protected TripSeries mSeries[];

    /**
     * Window mode handed to the source: bit 0x10000 marks whole-trip view, and the lower bits hold
     * the window level that More and Less step. The value the source's SetMode returns is stored
     * back, so the source may adjust it. Stored trips always start with only the flag bit set.
     */
    protected int mTripWindow;
    protected int mRangeAxisMin;

    /**
     * True when no stored activity was supplied; it decides whether laps exist, how touches are
     * handled, how dense the ticks are and whether the window mode is persisted.
     */
    protected boolean mDynamic;
    protected boolean mTimeAxis;
    protected boolean mOverlayLabels;
    /**
     * Whether the lap navigation row is shown; toggled by the lap more/less button and cleared
     * when the trip has no laps.
     */
    protected boolean mButtsOnTop;

    /**
     * One plot per axis index: even indexes label the left edge and odd ones the right, indexes 2
     * and up draw dashed grid lines, and index 3 gets transparent backgrounds and holds the
     * context menu, so at least four plots are expected.
     */
    protected MyXYPlot[] mTripPlot;

    /**
     * Observer registered with the data source between onResume and onPause; it re-ticks and
     * redraws every plot when notified.
     */
    protected MyPlotUpdater mPlotUpdater;
    private IppActivity mIppActivity;
    protected TripXYSource mTripData;
    /**
     * Record count of the stored activity, zero in live mode; it is the upper limit of the record
     * window and the base for trim and split counts.
     */
    protected int mDataSize;
    /**
     * Screen width scaled by the style's quality factor; exports change the source width
     * temporarily and restore this value afterwards.
     */
    protected int mPlotwidth;
    /**
     * Null in live mode; otherwise the trip's laps ordered by start_point, with the cursor
     * position marking the current lap.
     */
    protected Cursor mLapsCursor;

    protected float mDensity;

    private MyTimeFormat mTimeFormat = null;
    private MyDistanceFormat mDistanceFormat = null;

    /**
     * Column positions matching the order of PROJECTION below; the lap handlers read start and end
     * record indexes by these positions.
     */
    private static final int COLUMN_INDEX_ID = 0;
    private static final int COLUMN_INDEX_NAME = 1;
    private static final int COLUMN_INDEX_START_POINT = 2;
    private static final int COLUMN_INDEX_END_POINT = 3;

    private static final String[] PROJECTION = new String[] { "_id", // 0
            "name", // 1
            "start_point", // 2
            "end_point", // 3
    };

    // Buttons just map onto the matching menu items.
    private View.OnClickListener mBtListener = new View.OnClickListener() {
        // Every button routes through doMenu with the matching menu id, so a button and its
        // context-menu item behave identically.
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            int menuId;
            switch (v.getId()) {
                case R.id.bt_rp_all:
                    // In live mode with the whole-trip flag set, the All button acts as Windowed
                    // instead, so one button toggles between the two; setBtState keeps its label
                    // in step.
                    menuId = (mDynamic && ((mTripWindow & 0x10000) == 0x10000)) ? MENU_ITEM_WINDOWED : MENU_ITEM_ALL;
                    break;
                case R.id.bt_rp_altitude:
                    menuId = MENU_ITEM_ALTITUDE;
                    break;
                case R.id.bt_rp_colors:
                    menuId = MENU_ITEM_COLORS;
                    break;
                case R.id.bt_rp_domain:
                    menuId = MENU_ITEM_TOGGLE_DOMAIN;
                    break;
                case R.id.bt_rp_first_lap:
                    menuId = MENU_ITEM_LAP_FIRST;
                    break;
                case R.id.bt_rp_lap_minus:
                    menuId = MENU_ITEM_LAP_MINUS;
                    break;
                case R.id.bt_rp_lap_more_less:
                    menuId = MENU_ITEM_LAP_MORE_LESS;
                    break;
                case R.id.bt_rp_lap_plus:
                    menuId = MENU_ITEM_LAP_PLUS;
                    break;
                case R.id.bt_rp_last_lap:
                    menuId = MENU_ITEM_LAP_LAST;
                    break;
                case R.id.bt_rp_more:
                    // The More button only flips the extra row; menu id 0 matches no doMenu case,
                    // so doMenu does nothing further and returns false.
                    mExtraOn = !mExtraOn;
                    setBtState();
                    menuId = 0;
                    break;
                case R.id.bt_rp_range:
                    menuId = MENU_ITEM_PREFERENCES;
                    break;
                case R.id.bt_rp_save_as:
                    menuId = MENU_ITEM_SAVE_AS;
                    break;
                case R.id.bt_rp_send:
                    menuId = MENU_ITEM_SEND;
                    break;
                case R.id.bt_rp_split:
                    menuId = MENU_ITEM_SPLIT;
                    break;
                case R.id.bt_rp_style:
                    menuId = MENU_ITEM_STYLE;
                    break;
                case R.id.bt_rp_trim:
                    menuId = MENU_ITEM_TRIM;
                    break;
                case R.id.bt_rp_width:
                    menuId = MENU_ITEM_WIDTH;
                    break;
                default:
                    menuId = 0;
                    break;
            }
            doMenu(menuId);
        }
    };

    /**
     * Formats domain labels given in seconds as hours, minutes and seconds without zero padding,
     * dropping trailing zero seconds: 3725 gives "1:2:5", 3600 gives "1:0", 90 gives "1:30" and
     * 120 gives "2". Parsing is not supported and parseObject returns null.
     */
    private class MyTimeFormat extends Format {
        private static final long serialVersionUID = 8374626355235045501L;

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // time is number of seconds...
            int time = ((Number) object).intValue();

            // Successive division splits the value: 3725 / 3600 is 1 hour, the remaining 125 / 60
            // is 2 minutes, leaving 5 seconds; any fraction was already dropped by intValue.
            int hours = time / 3600;
            time -= hours * 3600;
            int mins = time / 60;
            time -= mins * 60;
            int secs = time;

            // Seconds appear only when non-zero, so whole minutes print as "m" or "h:m".
            if (secs != 0) {
                if (hours != 0) {
                    buffer.append(hours).append(":").append(mins).append(":").append(secs);
                } else {
                    buffer.append(mins).append(":").append(secs);
                }
            } else {
                // secs 0
                if (hours != 0) {
                    buffer.append(hours).append(":").append(mins);
                } else {
                    buffer.append(mins);
                }

            }
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;

        }
    }

    /**
     * Formats domain labels given as raw distance by converting them through DistanceHelper into
     * display units and printing up to two decimals with trailing zeros trimmed. Parsing is not
     * supported and parseObject returns null.
     */
    private class MyDistanceFormat extends Format {
        private static final long serialVersionUID = 6695143940853766136L;

        /**
         * Created on the first label and reused for every later one.
         */
        DistanceHelper dh = null;

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // Convert to display units
            if (dh == null) {
                dh = new DistanceHelper();
            }
            int distance = ((Number) object).intValue();
            dh.setDistance(distance);
            // Rounds to hundredths and splits digits: 1.25 units gives 125, whole 1, tens 2,
            // hundredths 5 and prints "1.25"; 1.5 prints "1.5", 1.05 prints "1.05" and 2.0 prints
            // "2".
            int distance10s = Math.round(dh.getDistanceInUnits() * 100);
            int whole = distance10s / 100;
            int frac = distance10s - (whole * 100);
            int fracTens = frac / 10;
            int fracHunds = frac - (fracTens * 10);
            if (fracHunds != 0) {
                buffer.append(whole).append('.').append(fracTens).append(fracHunds);
            } else if (fracTens != 0) {
                buffer.append(whole).append('.').append(fracTens);

            } else {
                buffer.append(whole);
            }

            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;

        }
    }

    // min TimeAxis ticks.
    final static int[] TIME_TICKS = { 10, 20, 30, 60, 120, 300, 600, 1800, 3600, 2 * 3600, 4 * 3600, 8 * 3600, 16 * 3600, 100000 };
    /**
     * Candidate step sizes in ascending order: seconds for the time axis, range units here, and
     * display distance units for the distance axis. The tick code picks the first step whose
     * MAX_TICKS (or half that in live mode) multiples cover the data span; the last entry of each
     * table stops the search, so the index never passes the end.
     */
    final static int[] ALT_TICKS = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 100000 };
    final static float[] DISTANCE_TICKS = { 0.02f, 0.05f, 0.1f, 0.2f, 0.5f, 1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f, 500f, 1000f, 100000f };

    // Max number of ticks on any axis.
    final static int MAX_TICKS = 8;

    /**
     * Style text size multiplied by screen density; recomputed in onResume when the style is
     * reloaded.
     */
    protected float mTextSize;

    /**
     * Live-mode constructor: mIppActivity stays null, so InitTripPlot selects the shared dynamic
     * source.
     */
    public TripPlotHelper(IpBikeApplication app, Activity ctxt, MyXYPlot[] tripPlots) {
        mApp = app;
        mCtxt = ctxt;

        // The plot references are copied into a new array, so later changes to the caller's array
        // do not reach this helper.
        mTripPlot = new MyXYPlot[tripPlots.length];
        for (int i = 0; i < mTripPlot.length; i++) {
            mTripPlot[i] = tripPlots[i];
        }

        mRidePlot = null;

        // InitTripPlot sets mDynamic, which InitLapsCursor reads, so the two must run in this
        // order.
        InitTripPlot();
        InitLapsCursor();

    }

    /**
     * Stored-activity constructor; mIppActivity is assigned before InitTripPlot because that call
     * chooses between live and stored data and loads the records from it.
     */
    public TripPlotHelper(IpBikeApplication app, Activity ctxt, MyXYPlot[] tripPlots, IppActivity ippActivity) {
        mApp = app;
        mCtxt = ctxt;

        mTripPlot = new MyXYPlot[tripPlots.length];
        for (int i = 0; i < mTripPlot.length; i++) {
            mTripPlot[i] = tripPlots[i];
            Logger.debug("mTripPlot[{}] RenderMode = {}",i,tripPlots[i].getRenderMode());
        }

        mIppActivity = ippActivity;

        mRidePlot = null;

        InitTripPlot();
        InitLapsCursor();

    }

    /**
     * Supplies the activity used for dialogs, sending and stream export.
     */
    public void setRidePlot(RidePlot ridePlot) {
        mRidePlot = ridePlot;
    }

    private Handler mHandler;

    /**
     * The no-argument Handler binds to the calling thread's looper; this must run before
     * AnimateTo, lap or All jumps, or a fling release, all of which post to mHandler.
     */
    public void InitHandler() {
        mHandler = new Handler();

    }

    /**
     * The selection takes the last path segment of the launching intent's data URI and matches it
     * against the trip column, so stored mode needs that intent to carry such a URI. managedQuery
     * ties the cursor to the activity's lifecycle, and moveToFirst makes lap 0 current.
     */
    private void InitLapsCursor() {
        // don't show laps for dynamic
        if (!mDynamic) {
            String mSelection = "trip=" + mCtxt.getIntent().getData().getLastPathSegment();
            mLapsCursor = mCtxt.managedQuery(IpBikeDbProvider.CONTENT_URI_LAPS, PROJECTION, mSelection, null, "start_point ASC");

            if (mLapsCursor != null) {
                mLapsCursor.moveToFirst();
            }
        } else {
            mLapsCursor = null;
        }

    }

    /**
     * Labels show the index of the lap each button would move to: with 5 laps at position 2, Lap+
     * reads "(3)", Last reads "(4)" and Lap- reads "(1)". Needs mLapsCursor non-null and the lap
     * buttons present.
     */
    private void SetLapsBtState() {
        if (mLapsCursor.getPosition() < (mLapsCursor.getCount() - 1)) {
            mLapPlusBt.setEnabled(true);
            mLapPlusBt.setText(mCtxt.getString(R.string.menu_lap_plus) + " (" + (mLapsCursor.getPosition() + 1) + ")");
            mLapLastBt.setEnabled(true);
            mLapLastBt.setText(mCtxt.getString(R.string.menu_last_lap) + " (" + (mLapsCursor.getCount() - 1) + ")");
        } else {
            mLapPlusBt.setEnabled(false);
            mLapPlusBt.setText(mCtxt.getString(R.string.menu_lap_plus));
            mLapLastBt.setEnabled(false);
            mLapLastBt.setText(mCtxt.getString(R.string.menu_last_lap) + " (" + (mLapsCursor.getCount() - 1) + ")");
        }
        if (mLapsCursor.getPosition() > 0) {
            mLapMinusBt.setEnabled(true);
            mLapMinusBt.setText(mCtxt.getString(R.string.menu_lap_minus) + " (" + (mLapsCursor.getPosition() - 1) + ")");
            mLapFirstBt.setEnabled(true);
        } else {
            mLapMinusBt.setEnabled(false);
            mLapMinusBt.setText(mCtxt.getString(R.string.menu_lap_minus));
            mLapFirstBt.setEnabled(false);
        }
        // The arrow on the toggle shows which way the next press goes: "<<" while the lap row is
        // shown, ">>" while it is hidden.
        if (mButtsOnTop) {
            mLapBts.setVisibility(View.VISIBLE);
            mLapMoreLessBt.setText(mCtxt.getString(R.string.menu_lap_more_less) + " <<");

        } else {
            mLapBts.setVisibility(View.GONE);
            mLapMoreLessBt.setText(mCtxt.getString(R.string.menu_lap_more_less) + " >>");
        }

    }

    /**
     * Steps run in dependency order: formats and density first because setupPlots uses them, the
     * data source before the series because each TripSeries wraps it, setupPlots before loading
     * records, and the window limits last because they need mDataSize.
     */
    protected void InitTripPlot() {

        long start = SystemClock.elapsedRealtime();

        // Initialises androidplot's pixel conversion with this context before any plot sizing.
        PixelUtils.init(mCtxt);

        mTimeFormat = new MyTimeFormat();
        mDistanceFormat = new MyDistanceFormat();

        DisplayMetrics metrics = new DisplayMetrics();
        mCtxt.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;

        mPlotUpdater = new MyPlotUpdater(mTripPlot);

        mDomainBt = (Button) mCtxt.findViewById(R.id.bt_rp_domain);
        mRangeBt = (Button) mCtxt.findViewById(R.id.bt_rp_range);
        mColorsBt = (Button) mCtxt.findViewById(R.id.bt_rp_colors);
        mAllWindowBt = (Button) mCtxt.findViewById(R.id.bt_rp_all);
        mSaveBt = (Button) mCtxt.findViewById(R.id.bt_rp_send);
        mSaveAsBt = (Button) mCtxt.findViewById(R.id.bt_rp_save_as);
        mAltitudeBt = (Button) mCtxt.findViewById(R.id.bt_rp_altitude);
        mStyleBt = (Button) mCtxt.findViewById(R.id.bt_rp_style);
        mTrimBt = (Button) mCtxt.findViewById(R.id.bt_rp_trim);
        mSplitBt = (Button) mCtxt.findViewById(R.id.bt_rp_split);

        mLapMoreLessBt = (Button) mCtxt.findViewById(R.id.bt_rp_lap_more_less);
        mLapFirstBt = (Button) mCtxt.findViewById(R.id.bt_rp_first_lap);
        mLapPlusBt = (Button) mCtxt.findViewById(R.id.bt_rp_lap_plus);
        mLapMinusBt = (Button) mCtxt.findViewById(R.id.bt_rp_lap_minus);
        mLapLastBt = (Button) mCtxt.findViewById(R.id.bt_rp_last_lap);
        mLapBts = (LinearLayout) mCtxt.findViewById(R.id.ride_plot_laps_layout);

        mWidthBt = (Button) mCtxt.findViewById(R.id.bt_rp_width);
        mMoreBt = (Button) mCtxt.findViewById(R.id.bt_rp_more);
        // In layouts without the control bar every lookup returns null, and every later button
        // access is guarded.
        mExtraBts = (LinearLayout) mCtxt.findViewById(R.id.ride_plot_extra_bts_layout);;

        mExtraOn = false;

        // Only mDomainBt is tested, so a layout must contain either the whole button set or none
        // of it.
        if (null != mDomainBt) {

            mDomainBt.setOnClickListener(mBtListener);
            mRangeBt.setOnClickListener(mBtListener);
            mColorsBt.setOnClickListener(mBtListener);
            mAllWindowBt.setOnClickListener(mBtListener);
            mSaveBt.setOnClickListener(mBtListener);
            mSaveAsBt.setOnClickListener(mBtListener);
            mAltitudeBt.setOnClickListener(mBtListener);
            mStyleBt.setOnClickListener(mBtListener);

            mTrimBt.setOnClickListener(mBtListener);
            mSplitBt.setOnClickListener(mBtListener);

            mLapMoreLessBt.setOnClickListener(mBtListener);
            mLapFirstBt.setOnClickListener(mBtListener);
            mLapPlusBt.setOnClickListener(mBtListener);
            mLapMinusBt.setOnClickListener(mBtListener);
            mLapLastBt.setOnClickListener(mBtListener);

            mWidthBt.setOnClickListener(mBtListener);
            mMoreBt.setOnClickListener(mBtListener);
        }

        mButtsOnTop = false;

        mDataSize = 0;
        mRangeAxisMin = 12345;

        DisplayMetrics dis_metrics = new DisplayMetrics();
        mCtxt.getWindowManager().getDefaultDisplay().getMetrics(dis_metrics);
        int scrHeight = dis_metrics.heightPixels;
        int scrWidth = dis_metrics.widthPixels;

        mStyle = PlotItemsHolder.getActivePlotStyle(mApp);
        // A 1080 px wide screen with quality 0.5 gives 540; widths under 50 leave the source's
        // default storage size untouched.
        mPlotwidth = (int) ((scrWidth) * mStyle.getmQualityScale());

        Logger.info("Display X :{} Y :{} scale :{} data width :{}", scrWidth, scrHeight, mStyle.getmQualityScale(), mPlotwidth);

        if (mPlotwidth >= 50) {
            TripXYSource.SetDefStorageSize(mPlotwidth);
            Logger.trace("TripPlotHelper plot witdth set to :{}", mPlotwidth);
        } else {
            Logger.debug("TripPlotHelper plot witdth not good :{}", mPlotwidth);

        }

        // A missing activity means live mode with the shared dynamic source; otherwise a record
        // source sized to the activity's record count is created.
        if (mIppActivity == null) {
            mDynamic = true;
            mTripData = TripXYRecordsource.getDynamicData();
        } else {
            mDynamic = false;

            if (mIppActivity != null) {
                mDataSize = mIppActivity.getRecordCount();
            }
            mTripData = new TripXYRecordsource(mDataSize);
        }

        mTripData.setmPlotWidth(mPlotwidth);

        // Settings live in the private "IpBikePrefs" file, shared with the domain toggle,
        // window-mode saves and style selection.
        final SharedPreferences settings = mCtxt.getSharedPreferences("IpBikePrefs", 0);

        mTimeAxis = settings.getBoolean("mTimeAxis", true);
        mTripData.SetTimeAxis(mTimeAxis);

        // Live mode restores the last window mode; a stored trip always opens in whole-trip view.
        if (mDynamic) {
            mTripWindow = settings.getInt("mTripWindow", 0);
        } else {
            mTripWindow = 0x10000;
        }
        mTripData.SetMode(mTripWindow);

        mTextSize = mStyle.getmTextSize() * mDensity;

        // Create series structures for user preferences.
        mSeries = new TripSeries[mStyle.getCount()];
        ArrayList<PlotItemPreferences> list = mStyle.getAll();
        for (int i = 0; i < mSeries.length; i++) {
            PlotItemPreferences item = list.get(i);
            // The item's series number picks a TripPlotSeries constant by ordinal, and mSeries[i]
            // pairs with style item i, an index match that tripPlotSetSeries and doToggleLedgend
            // rely on.
            mSeries[i] = new TripSeries(mTripData, TripXYSource.TripPlotSeries.values()[item.getmSeries()], item.getmLedgendName(), item.getmEnabled());
        }

        // Plots are configured before the records are loaded so the ticks computed during loading
        // apply to finished axes.
        setupPlots();

        if (mIppActivity != null) {
            loadDataFromActivity(mIppActivity);
        }

        // Touch listener on the last plot to recognise the start of a scroll or
        // zoom..
        mTripPlot[mTripPlot.length - 1].setOnTouchListener(this);

        // Stored trips open showing every record; the window may not shrink below 5 records (or
        // the whole trip if shorter). With 1000 records minX is capped at 995 and maxX kept at
        // least 5.
        if (!mDynamic) {
            minX = 0;
            maxX = mDataSize;
            absMinX = 0;
            absMaxX = mDataSize;
            minDif = 5;
            if (minDif > mDataSize) {
                minDif = mDataSize;
            }
            minNoError = minDif;
            maxNoError = mDataSize - minNoError;
        }

        long end = SystemClock.elapsedRealtime();

        Logger.debug("TripPlotHelper Init Time :{}", (end - start));

    }

    /**
     * Runs in three passes: the first sets each plot's series, axes and style, the second lays out
     * the legends, and the last recomputes ticks for the finished setup. Called at start, on
     * resume, after legend taps and after style changes.
     */
    public void setupPlots() {
        // Overlaid labels are chosen only for live mode in landscape.
        mOverlayLabels = ((!IpBikeApplication.isPortrait()) && mDynamic);
        Logger.debug("setupPlots mOverlayLabels :{}", mOverlayLabels);

        // update enabled from preferences.
        for (int i = 0; i < mStyle.getCount(); i++) {
            mSeries[i].setEnabled(mStyle.getItem(i).getmEnabled());
        }

        int last_axis = 0;
        int total_enabled_count = 0;
        for (int i = 0; i < mTripPlot.length; i++) {
            int axis_count = mStyle.getAxisCount(i);
            int enabled_count = mStyle.getAxisCountEnabled(i);
            if (axis_count > 0) {
                last_axis = i;
            }
            // For now only 1 context menu
            mCtxt.unregisterForContextMenu(mTripPlot[i]);

            tripPlotSetSeries(i);
            Logger.debug("setupPlots[{}] enabled_count {} axis_count {} total_enabled_count {}", i, enabled_count, axis_count, total_enabled_count);

            // Only the first plot with an enabled series gets domain labels and grid: with enabled
            // counts 0, 2, 1, 0 that is plot 1, since the running total is still zero there.
            setupDomainAxis(i, (total_enabled_count == 0) && (enabled_count > 0));
            setupRangeAxis(i);

            setupPlotStyle(i);

            total_enabled_count += enabled_count;

        }

        Logger.debug("Context Menu on :{} but will use 3", last_axis);
        // The menu goes on plot 3 whatever last_axis is; it was unregistered from every plot
        // above, so only one plot holds it.
        mCtxt.registerForContextMenu(mTripPlot[3]);

        total_enabled_count = 0;
        for (int i = 0; i < mTripPlot.length; i++) {
            int axis_count = mStyle.getAxisCount(i);
            int color = getRangeColor(i, false);
            // A plot with no enabled series gets 0 and an all-black mix gives 0xff000000; both
            // fall back to white legend text.
            if ((color & 0xffffff) == 0) {
                color = 0xffffffff;
            }
            mTripPlot[i].getLegend().getTextPaint().setTextSize(mTextSize);

            // The legend is one row with one cell per series assigned to this plot.
            DynamicTableModel legend = new DynamicTableModel(axis_count, 1);
            mTripPlot[i].getLegend().setTableModel(legend);
            // Each legend gets a width share and left offset in proportion to its series count:
            // with 4 active series and axis counts 2, 1, 0, 1, plot 0 spans 0.5 from 0, plot 1
            // spans 0.25 from 0.5 and plot 3 spans 0.25 from 0.75.
            float size = ((float) axis_count) / ((float) mStyle.getActiveCount());
            float posx = ((float) total_enabled_count) / ((float) mStyle.getActiveCount());

            mTripPlot[i].getLegend().setSize(new Size(mStyle.getmLedgendSize() * mDensity, SizeMode.ABSOLUTE, size, SizeMode.RELATIVE));

            mTripPlot[i].getLegend().position(posx, HorizontalPositioning.RELATIVE_TO_LEFT, -0.01f, VerticalPositioning.RELATIVE_TO_BOTTOM, Anchor.LEFT_BOTTOM);

            mTripPlot[i].getLegend().getTextPaint().setColor(color);
            mTripPlot[i].getLegend().setLegendItemComparator(null);

            mTripPlot[i].getLegend().refreshLayout();

            Logger.debug("{} axis_count {}, led_pos {}, led_width {}", i, axis_count, posx, size);

            total_enabled_count += axis_count;
        }

        // Ticks are computed after every axis is configured.
        tweekDomainTicks();
        for (int i = 0; i < mTripPlot.length; i++) {
            tweekRangeTicks(i);
        }
    }

    /**
     * Lays out one plot's graph area: the same size, position and grid insets on every plot,
     * differing only in which edge carries the range labels and extra inset.
     */
    public void setupPlotStyle(int i) {
        // Plot 3 gets fully transparent paints (alpha 0) for its background, graph and grid; other
        // plots have these paints cleared.
        if (i == 3) {
            Paint bkgP = new Paint();
            bkgP.setARGB(0, 255, 0, 0);
            mTripPlot[i].setBackgroundPaint(bkgP);

            bkgP = new Paint();
            bkgP.setARGB(0, 0, 255, 0);
            mTripPlot[i].getGraph().setBackgroundPaint(bkgP);

            bkgP = new Paint();
            bkgP.setARGB(0, 0, 0, 255);
            mTripPlot[i].getGraph().setGridBackgroundPaint(bkgP);

        } else {
            mTripPlot[i].setBackgroundPaint(null);
            mTripPlot[i].getGraph().setBackgroundPaint(null);
            mTripPlot[i].getGraph().setGridBackgroundPaint(null);
        }

        mTripPlot[i].getGraph().setSize(new Size(0.94f, SizeMode.RELATIVE, 1f, SizeMode.FILL));
        mTripPlot[i].getGraph().position(0f, HorizontalPositioning.RELATIVE_TO_LEFT, -0.06f, VerticalPositioning.RELATIVE_TO_BOTTOM, Anchor.LEFT_BOTTOM);

        float extra = mDensity * 3;

        // Even plots label the left edge and odd plots the right, both as whole numbers via the
        // "#" pattern.
        if ((i & 1) == 0) {
            // left axis
            mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));
            mTripPlot[i].getGraph().setLineLabelInsets(new Insets(0, 0, extra, 0));
            mTripPlot[i].getGraph().setGridInsets(new Insets(0, mTextSize * 1, mTextSize * 2.5f, mTextSize * 2.5f));
        } else {
            // right axis
            mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.RIGHT).setFormat(new DecimalFormat("#"));
            mTripPlot[i].getGraph().setLineLabelInsets(new Insets(0, 0, extra, mTextSize * 2.5f));
            mTripPlot[i].getGraph().setGridInsets(new Insets(0, mTextSize * 1, mTextSize * 2.5f, mTextSize * 2.5f));

        }

        // Titles, border, margins and padding are removed so the graph alone fills the plot.
        mTripPlot[i].getLayoutManager().remove(mTripPlot[i].getDomainTitle());
        mTripPlot[i].setBorderStyle(Plot.BorderStyle.NONE, null, null);
        mTripPlot[i].getLayoutManager().remove(mTripPlot[i].getRangeTitle());
        mTripPlot[i].getLayoutManager().remove(mTripPlot[i].getTitle());

        mTripPlot[i].setPlotMargins(0, 0, 0, 0);
        mTripPlot[i].setPlotPadding(0, 0, 0, 0);
        mTripPlot[i].getGraph().setMargins(0, 0, 0, 0);

    }

    /**
     * Syncs button labels and visibility with the current state; it does nothing when the layout
     * has no control bar. The domain button names the axis it would switch to, so it reads
     * distance while time is shown.
     */
    public void setBtState() {
        if (null != mAllWindowBt) {
            if (mTimeAxis) {
                mDomainBt.setText(R.string.bt_distance);
            } else {
                mDomainBt.setText(R.string.bt_time);
            }
            // The non-short-circuit & evaluates both booleans but gives the same result as &&.
            if (mDynamic & ((mTripWindow & 0x10000) == 0x10000)) {
                mAllWindowBt.setText(R.string.menu_windowed);
            } else {
                mAllWindowBt.setText(R.string.menu_all);
            }
            // Lap controls appear only when the trip has at least one lap; otherwise they are
            // hidden and the lap row flag is cleared.
            if ((mLapsCursor != null) && (mLapsCursor.getCount() > 0)) {
                mLapMoreLessBt.setVisibility(View.VISIBLE);
                mLapBts.setVisibility(View.VISIBLE);
                SetLapsBtState();
            }
            else {
                mButtsOnTop =false;
                mLapMoreLessBt.setVisibility(View.GONE);
                mLapBts.setVisibility(View.GONE);
            }
            
            if (mExtraOn) {
                mMoreBt.setText(R.string.bt_hide);

                mWidthBt.setVisibility(View.VISIBLE);
                mSaveBt.setVisibility(View.VISIBLE);
                mSaveAsBt.setVisibility(View.VISIBLE);
                mAltitudeBt.setVisibility(View.VISIBLE);
                mTrimBt.setVisibility(View.VISIBLE);
                mSplitBt.setVisibility(View.VISIBLE);
            } else {
                mMoreBt.setText(R.string.bt_more);

                mWidthBt.setVisibility(View.GONE);
                mSaveBt.setVisibility(View.GONE);
                mSaveAsBt.setVisibility(View.GONE);
                mAltitudeBt.setVisibility(View.GONE);
                mTrimBt.setVisibility(View.GONE);
                mSplitBt.setVisibility(View.GONE);
            }
                        
        }
    }
   

    /**
     * The records list may be null, in which case nothing is added, but the base index is still
     * reset to 0 and the domain ticks recomputed.
     */
    private void loadDataFromActivity(IppActivity ipa) {
        ArrayList<RecordItem> records = ipa.getRecords();
        if (null != records) {
            Logger.info("TripPlotHelper loadDataFromActivity size :{}", records.size());

            mTripData.addData(records);
        }

        mTripData.setBaseIndex(0);
        tweekDomainTicks();

    }

    /**
     * Gives the chosen plot bottom-edge labels and white domain grid lines; every other plot keeps
     * only its range edge and draws no domain grid. Both origins are set to 0, and every branch
     * below sets an automatic upper domain boundary.
     */
    public void setupDomainAxis(int i, boolean enabled) {

        if (enabled) {
            Logger.debug("setupDomainAxis {}", i);

            Paint labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setTextSize(mTextSize);

            Paint gridPaint = new Paint();
            gridPaint.setAntiAlias(true);
            gridPaint.setColor(0xffffffff);

            if ((i & 1) == 1) {
                // right axis
                mTripPlot[i].getGraph().setLineLabelEdges(XYGraphWidget.Edge.RIGHT, XYGraphWidget.Edge.BOTTOM);
            } else {
                // left axis
                mTripPlot[i].getGraph().setLineLabelEdges(XYGraphWidget.Edge.LEFT, XYGraphWidget.Edge.BOTTOM);
            }

            mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setPaint(labelPaint);

            mTripPlot[i].getGraph().setDomainGridLinePaint(gridPaint);
            mTripPlot[i].getGraph().setDomainOriginLinePaint(gridPaint);

            // Time axes label with MyTimeFormat in the style's time colour, distance axes with
            // MyDistanceFormat in its distance colour.
            if (mTimeAxis) {
                mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(mTimeFormat);
                mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setColor(mStyle.getmTimeColor());
            } else {
                mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(mDistanceFormat);
                mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setColor(mStyle.getmDistanceColor());
            }

        } else {
            Logger.debug("setupDomainAxis not {}", i);
            if ((i & 1) == 1) {
                // right axis
                mTripPlot[i].getGraph().setLineLabelEdges(XYGraphWidget.Edge.RIGHT);
            } else {
                // left axis
                mTripPlot[i].getGraph().setLineLabelEdges(XYGraphWidget.Edge.LEFT);
            }

            mTripPlot[i].getGraph().setDomainGridLinePaint(null);
            mTripPlot[i].getGraph().setDomainOriginLinePaint(null);

        }

        mTripPlot[i].setUserRangeOrigin(0);
        mTripPlot[i].setUserDomainOrigin(0);

        if (mTimeAxis) {
            if (mDynamic) {
                mTripPlot[i].setDomainUpperBoundary(0, BoundaryMode.AUTO);

            } else {
                mTripPlot[i].setDomainUpperBoundary(0, BoundaryMode.AUTO);
            }
        } else {
            // distance axis

            if (mDynamic) {
                mTripPlot[i].setDomainUpperBoundary(0, BoundaryMode.AUTO);

            } else {
                mTripPlot[i].setDomainUpperBoundary(0, BoundaryMode.AUTO);
            }
        }

    }

    /**
     * Picks one domain step for all plots from the source's view range; before data is ready the
     * calls may throw and the range counts as 0..0. Live mode halves the tick count to 4 and
     * widens small spans to 60 s or 0.5 display units.
     */
    public void tweekDomainTicks() {
        float minValue;
        float maxValue;
        try {
            minValue = mTripData.getViewMinY().floatValue();
            maxValue = mTripData.getViewMaxY().floatValue();
        } catch (Exception e) {
            // if the data is not ready.
            minValue = 0;
            maxValue = 0;

        }
        float step;
        float diff = maxValue - minValue;
        float distanceFactor = DistanceHelper.sToDistanceFactor;

        int max_ticks = MAX_TICKS;
        if (mDynamic) {
            max_ticks = MAX_TICKS / 2;
        }

        if (mTimeAxis) {
            if (mDynamic) {
                if (diff < (60)) {
                    diff = 60;
                }
            }

            int i = 0;
            // For a stored trip spanning 1000 s with 8 ticks: 80, 160, 240, 480 and 960 are too
            // small and 300 * 8 = 2400 covers it, so the step is 300 s.
            while (diff > (TIME_TICKS[i] * max_ticks)) {
                if (TIME_TICKS[i] == 100000) {
                    break;
                }
                i++;
            }
            step = TIME_TICKS[i];
        } else {
            // The span is converted to display units with sToDistanceFactor, a step is chosen in
            // those units, then converted back and rounded to whole raw units, never below 1.
            diff = diff * distanceFactor;
            if (mDynamic) {
                if (diff < 0.5f) {
                    diff = 0.5f;
                }
            }
            int i = 0;
            while (diff > (DISTANCE_TICKS[i] * max_ticks)) {
                if (DISTANCE_TICKS[i] == 100000.0f) {
                    break;
                }
                i++;
            }
            step = DISTANCE_TICKS[i] / distanceFactor;

            step = Math.round(step);
            if (step <= 0) {
                step = 1;
            }

        }
        for (int i = 0; i < mTripPlot.length; i++) {
            mTripPlot[i].setDomainStep(StepMode.INCREMENT_BY_VAL, step);
        }

    }

    /**
     * Computes one plot's range step from the minimum and maximum of its enabled series. The
     * bounds start at 100000 and -100000, so with no enabled series the difference is negative and
     * is lifted to the floor of 5.
     */
    public void tweekRangeTicks(int i) {
        TripXYSource.MinMax minmax = mTripData.new MinMax();
        minmax.min = 100000.0f;
        minmax.max = -100000.0f;

        PlotItemPreferences[] list = mStyle.getAxisList(i);

        for (int j = 0; j < list.length; j++) {
            if (list[j].getmEnabled()) {
                mTripData.GetMinMaxY(TripXYSource.TripPlotSeries.values()[list[j].getmSeries()], minmax);
            }
        }
        int step;
        float diff = minmax.max - minmax.min;

        // Spans under 5 use 5, so flat data still gets a step: with 8 ticks 1 * 8 covers 5 and the
        // step is 1.
        if (diff < 5) {
            diff = 5;
        }

        int j = 0;
        int max_ticks = MAX_TICKS;
        if (mDynamic) {
            max_ticks = MAX_TICKS / 2;
        }
        // For values 12 to 87 the span is 75; 8, 16 and 40 fall short and 10 * 8 = 80 covers it,
        // so the step is 10.
        while (diff > (ALT_TICKS[j] * max_ticks)) {
            if (ALT_TICKS[j] == 100000) {
                break;
            }
            j++;
        }
        step = ALT_TICKS[j];
        mTripPlot[i].setRangeStep(StepMode.INCREMENT_BY_VAL, step);

        // round the minimum up to a multiple of step.
        int origin = (int) ((minmax.min + step - 1) / step) * step;
        mTripPlot[i].setUserRangeOrigin(origin);
    }

    /**
     * Sets one plot's range label and grid paints in the mixed colour of its enabled series; plots
     * with no enabled series keep their label edge but show no grid.
     */
    public void setupRangeAxis(int i) {
        int enabled_count = mStyle.getAxisCountEnabled(i);

        int color = getRangeColor(i, true);

        Paint labelPaint = new Paint();
        labelPaint.setColor(color);
        labelPaint.setAntiAlias(true);

        if (enabled_count > 0) {
            labelPaint.setTextSize(mTextSize);
        } else {
            // A near-zero text size makes the labels vanish while the edge stays configured.
            labelPaint.setTextSize(0.0001f);
        }

        Paint gridPaint = new Paint();
        gridPaint.setColor(color);
        gridPaint.setAntiAlias(true);
        // Plots 2 and up get dashed grid lines (4 on, 2 off) so their grids differ from the solid
        // ones of plots 0 and 1.
        if (i >= 2) {
            gridPaint.setPathEffect(new DashPathEffect(new float[] { 4, 2 }, 0));
        }
        gridPaint.setStrokeWidth(1.5f);

        if ((i & 1) == 0) {
            // left axis
            mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setPaint(labelPaint);
        } else {
            // right axis
            mTripPlot[i].getGraph().getLineLabelStyle(XYGraphWidget.Edge.RIGHT).setPaint(labelPaint);
        }

        if (enabled_count > 0) {
            mTripPlot[i].getGraph().setRangeGridLinePaint(gridPaint);
            mTripPlot[i].getGraph().setRangeOriginLinePaint(gridPaint);
        } else {
            mTripPlot[i].getGraph().setRangeGridLinePaint(null);
            mTripPlot[i].getGraph().setRangeOriginLinePaint(null);
        }

    }

    /**
     * Mixes the colours of the plot's enabled series and scales the result so the brightest
     * channel is 255: 0xff0000 with 0x00ff00 sums to 255, 255, 0 and gives 0xffffff00; a lone
     * 0x800000 scales 128 up to give 0xffff0000. Returns 0 when no series on the plot is enabled.
     */
    public int getRangeColor(int i, boolean only_one) {
        int enabled_count = mStyle.getAxisCountEnabled(i);
        if (enabled_count > 0) {
            int color;
            PlotItemPreferences[] list = mStyle.getAxisListEnabled(i);

            // Mix the colours of all enabled series on this axis.
            int cred = 0;
            int cgreen = 0;
            int cblue = 0;
            for (int j = 0; j < list.length; j++) {
                int col = list[j].getmColour();

                cred += (col & 0xff0000) >> 16;
                cgreen += (col & 0xff00) >> 8;
                cblue += (col & 0xff);

            }

            // scale so the biggest component is at full brightness
            int max = cred;
            if (cgreen > max) {
                max = cgreen;
            }
            if (cblue > max) {
                max = cblue;
            }

            // An all-black mix has max 0 and is left unscaled, giving opaque black.
            if (max != 0) {
                cred = (255 * cred) / max;
                cgreen = (255 * cgreen) / max;
                cblue = (255 * cblue) / max;
            }
            color = 0xff000000 | (cred << 16) | (cgreen << 8) | cblue;

            return color;
        } else {
            return 0;
        }

    }

    /**
     * Each series is removed before the conditional add, so repeated setupPlots calls never
     * duplicate a series and an item moved to another axis leaves this plot.
     */
    public void tripPlotSetSeries(int graphIndex) {
        ArrayList<PlotItemPreferences> list = mStyle.getAll();
        // Configure plots series based on style.
        for (int i = 0; i < list.size(); i++) {
            PlotItemPreferences item = list.get(i);

            // remove series from all plots
            mTripPlot[graphIndex].removeSeries(mSeries[i]);

            if (item.getmAxis() == graphIndex) {
                // add the styled series to the right axis.
                LineAndPointFormatter seriesFormat;

                // A disabled series is added with a null line colour; the stroke width below is
                // applied only when the formatter has a line paint.
                seriesFormat = new LineAndPointFormatter((item.getmEnabled()) ? item.getmColour() : null, null, null, null);
                Paint paint = seriesFormat.getLinePaint();
                if (paint != null) {
                    // The style's line width is in density-independent units and is scaled to
                    // pixels here.
                    paint.setStrokeWidth(item.getmLineWidth() * mDensity);
                    paint.setAntiAlias(true);

                }

                mTripPlot[graphIndex].addSeries(mSeries[i], seriesFormat);
            }
        }

    }

    /**
     * Item set depends on mode: live mode in a window offers All plus More and Less when the
     * source allows them, live whole-trip view offers Windowed, and stored trips offer All, Send,
     * Save As, lap stepping and Cancel.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (IpBikeApplication.isMapEnabled()) {
            menu.add(0, MENU_ITEM_MAP, 0, R.string.menu_map_front);
        }
        menu.add(0, MENU_ITEM_WORKOUT, 0, R.string.menu_workout_front);
        menu.add(0, MENU_ITEM_TOGGLE_DOMAIN, 0, R.string.menu_toggle_domain);
        menu.add(0, MENU_ITEM_STYLE, 0, R.string.bt_style);
        menu.add(0, MENU_ITEM_PREFERENCES, 0, R.string.menu_axis);
        menu.add(0, MENU_ITEM_COLORS, 0, R.string.menu_color);
        menu.add(0, MENU_ITEM_WIDTH, 0,R.string.bt_width);
        if (mDynamic) {
            if ((mTripWindow & 0x10000) != 0x10000) {
                menu.add(0, MENU_ITEM_ALL, 0, R.string.menu_all);
                if (mTripData.CanDoMore()) {
                    menu.add(0, MENU_ITEM_MORE, 0, R.string.menu_more);

                }
                if (mTripData.CanDoLess()) {
                    menu.add(0, MENU_ITEM_LESS, 0, R.string.menu_less);

                }
            } else {
                menu.add(0, MENU_ITEM_WINDOWED, 0, R.string.menu_windowed);

            }
        } else {
            menu.add(0, MENU_ITEM_ALL, 0, R.string.menu_all);

            menu.add(0, MENU_ITEM_SEND, 0, R.string.menu_send);
            menu.add(0, MENU_ITEM_SAVE_AS, 0, R.string.menu_save_as);

            menu.add(0, MENU_ITEM_LAP_PLUS, 0, R.string.menu_lap_plus);

            menu.add(0, MENU_ITEM_LAP_MINUS, 0, R.string.menu_lap_minus);

            menu.add(0, MENU_ITEM_CANCEL, 0, R.string.menu_cancel);

        }

    }

    /**
     * Entry point for the host activity's context-menu callback; the result is doMenu's handled
     * flag.
     */
    public boolean onContextItemSelected(MenuItem aItem) {
        return doMenu(aItem.getItemId());

    }

    /**
     * Returns true for handled ids; the map and workout items, unknown ids and 0 return false.
     */
    public boolean doMenu(int id) {
        switch (id) {
            case MENU_ITEM_TOGGLE_DOMAIN:
                // The new domain choice goes to the source, is persisted, and forces a full
                // rebuild because label formats and tick tables depend on it.
                mTimeAxis = !mTimeAxis;

                mTripData.SetTimeAxis(mTimeAxis);

                final SharedPreferences settings = mCtxt.getSharedPreferences("IpBikePrefs", 0);
                final SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("mTimeAxis", mTimeAxis);
                SharedPreferencesCompat.apply(editor);

                forceRedraw(true);
                return true;

            case MENU_ITEM_PREFERENCES:
                Intent startAxis = new Intent(mCtxt.getString(R.string.key_trip_plot_control_preferences)).setClass(mCtxt, PreferencesFromXml.class);
                mCtxt.startActivity(startAxis);
                return true;

            case MENU_ITEM_COLORS:
                Intent startColors = new Intent(mCtxt.getString(R.string.key_color_preferences)).setClass(mCtxt, PreferencesFromXml.class);
                mCtxt.startActivity(startColors);
                return true;

            case MENU_ITEM_ALL:
                // For stored trips this animates to the whole record range and refreshes the lap
                // labels, leaving the cursor where it was; in live mode the source applies the
                // flag and may adjust the value.
                mTripWindow |= 0x10000;
                if (!mDynamic) {
                    AnimateTo(0, mDataSize);
                    SetLapsBtState();
                } else {
                    mTripWindow = mTripData.SetMode(mTripWindow);
                }
                saveTripMode();

                return true;

            case MENU_ITEM_MORE:
                // Raises the window level by one; the value SetMode returns replaces it, so the
                // source can clamp.
                mTripWindow++;
                mTripWindow = mTripData.SetMode(mTripWindow);
                saveTripMode();
                return true;

            case MENU_ITEM_LESS:
                // Decrements only levels 1 to 999, so the level never goes below zero and a value
                // carrying the 0x10000 flag is left to SetMode unchanged.
                if ((mTripWindow > 0) && (mTripWindow < 1000)) {
                    mTripWindow--;
                }
                mTripWindow = mTripData.SetMode(mTripWindow);
                saveTripMode();
                return true;

            case MENU_ITEM_WINDOWED:
                // Masking with 0xfffeffff clears only the whole-trip flag and keeps the window
                // level.
                mTripWindow &= (0xffffffff - 0x10000);
                mTripWindow = mTripData.SetMode(mTripWindow);
                saveTripMode();
                return true;

            case MENU_ITEM_SEND:
                saveAs(true);

                return true;

            case MENU_ITEM_SAVE_AS:
                saveAs(false);
                return true;

                
            case MENU_ITEM_LAP_PLUS:
                // Steps the cursor and animates the window to that lap's start and end record
                // indexes; at the last lap nothing happens.
                if (mLapsCursor.getPosition() < (mLapsCursor.getCount() - 1)) {
                    mLapsCursor.moveToNext();
                    AnimateTo(mLapsCursor.getInt(COLUMN_INDEX_START_POINT), mLapsCursor.getInt(COLUMN_INDEX_END_POINT));
                    SetLapsBtState();
                }
                return true;

            case MENU_ITEM_LAP_MINUS:
                if (mLapsCursor.getPosition() > 0) {
                    mLapsCursor.moveToPrevious();
                    AnimateTo(mLapsCursor.getInt(COLUMN_INDEX_START_POINT), mLapsCursor.getInt(COLUMN_INDEX_END_POINT));
                    SetLapsBtState();
                }
                return true;

            case MENU_ITEM_LAP_FIRST:
                // First and Last move without checking; setBtState hides these buttons when the
                // trip has no laps.
                mLapsCursor.moveToFirst();
                AnimateTo(mLapsCursor.getInt(COLUMN_INDEX_START_POINT), mLapsCursor.getInt(COLUMN_INDEX_END_POINT));
                SetLapsBtState();
                return true;

            case MENU_ITEM_LAP_LAST:
                mLapsCursor.moveToLast();
                AnimateTo(mLapsCursor.getInt(COLUMN_INDEX_START_POINT), mLapsCursor.getInt(COLUMN_INDEX_END_POINT));
                SetLapsBtState();
                return true;

            case MENU_ITEM_LAP_MORE_LESS:
                // Only flips the lap row's visibility and arrow label.
                mButtsOnTop = !mButtsOnTop;
                SetLapsBtState();
                return true;

            case MENU_ITEM_STYLE:
                selectFile();
                return true;

            case MENU_ITEM_WIDTH:
                Intent startWidth = new Intent(mCtxt.getString(R.string.key_plot_width_preferences)).setClass(mCtxt, PreferencesFromXml.class);
                mCtxt.startActivity(startWidth);
                return true;

            case MENU_ITEM_ALTITUDE:
                reCalibrateAltitude();
                return true;

            case MENU_ITEM_TRIM:
                trimRide();
                return true;

            case MENU_ITEM_SPLIT:
                splitRide();
                return true;

            case MENU_ITEM_CANCEL:
                return true;

            case MENU_ITEM_MAP:
                // Map and workout switch the host's top pane when it is a DisplayActivity, then
                // fall out to return false.
                if (mCtxt instanceof DisplayActivity) {
                    ((DisplayActivity)mCtxt).setOnTop(DisplayActivity.MAP_ON_TOP);
                }
                break;

            case MENU_ITEM_WORKOUT:
                if (mCtxt instanceof DisplayActivity) {
                    ((DisplayActivity)mCtxt).setOnTop(DisplayActivity.WORKOUT_ON_TOP);
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * With newPlot the plots are rebuilt and the buttons relabelled. Live plots are invalidated
     * with postInvalidate, which may be called off the UI thread; stored plots are re-laid out and
     * checkBoundaries re-sends the current window to the source and redraws.
     */
    protected void forceRedraw(boolean newPlot) {
        if (newPlot) {
            setupPlots();
        }
        if (mDynamic) {
            for (int i = 0; i < mTripPlot.length; i++) {
                mTripPlot[i].postInvalidate();
            }
        } else {
            for (int i = 0; i < mTripPlot.length; i++) {
                mTripPlot[i].requestLayout();

            }
            checkBoundaries(mStyle.getmQualityScale());
        }
        if (newPlot) {
            setBtState();
        }

    }

    /**
     * The altitude, trim and split actions open dialogs owned by RidePlot and do nothing before
     * setRidePlot.
     */
    private void reCalibrateAltitude() {
        if (mRidePlot != null) {
            mRidePlot.showDialog(RidePlot.ALTITUDE_DIALOG_ID);
        }
    }

    private void trimRide() {
        if (mRidePlot != null) {
            mRidePlot.showDialog(RidePlot.TRIM_DIALOG_ID);
        }
    }

    private void splitRide() {
        if (mRidePlot != null) {
            mRidePlot.showDialog(RidePlot.SPLIT_DIALOG_ID);
        }
    }

    /**
     * Renders every plot into one bitmap and writes it as PNG, either to fname or to a logging
     * file named after the activity. The plots share one canvas, so they are composited in array
     * order.
     */
    public void savePlot(String fname) {

        int width = IpBikeApplication.getPlotXSize();
        int height = IpBikeApplication.getPlotYSize();
        Bitmap bitmap = null;
        // Allocation failures halve both sides until width reaches 16: 2048x1536 retries as
        // 1024x768, then 512x384, and so on.
        while ((null == bitmap) && (width > 16)) {
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                Logger.error("OutOfMemoryError in savePlot width {} height {} halving these", width, height, e);
                width = width >> 1;
                height = height >> 1;
            }
        }
        if (bitmap != null) {
            // LocalCanvas starts black and ignores mode-taking drawColor calls, so the plots draw
            // over a black background.
            LocalCanvas canvas = new LocalCanvas(bitmap);
            // force background
            canvas.drawColor(0xff000000);

            // The source is told the bitmap width for the export and restored to mPlotwidth
            // afterwards; live mode also re-applies the range so data is resampled at that width.
            mTripData.setmPlotWidth(width);
            // force full redraw of plots
            if (mDynamic) {
                mTripData.setRange(minX, maxX, mStyle.getmQualityScale());
            }

            for (int i = 0; i < mTripPlot.length; i++) {
                // Each plot is laid out at bitmap size and drawn, then requestLayout restores its
                // on-screen layout on the next pass.
                mTripPlot[i].layout(0, 0, width - 1, height - 1);
                mTripPlot[i].draw(canvas);
                mTripPlot[i].requestLayout();

            }
            try {
                FileOutputStream fileOS;
                if (fname != null) {
                    Logger.debug("savePlot filename :{}", fname);
                    fileOS = new FileOutputStream(fname);
                } else {
                    // Without a name, the activity's file name minus its 4-character extension is
                    // used, or "ride" from the default "ride.ipp".
                    String fullname = "ride.ipp";
                    if ((null != mIppActivity)&&(mIppActivity.getFile()!=null)) {
                        fullname = mIppActivity.getFile().getName();
                    }
                    String l_fname = fullname.substring(0, fullname.length() - 4);
                    Logger.debug("savePlot fname :{} basename :{}", fullname, l_fname);
                    fileOS = new FileOutputStream(IpBikeApplication.GetLoggingFile(".png", l_fname, true));
                }
                // PNG is lossless, so the quality argument is ignored by the encoder.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOS);
                fileOS.close();
            } catch (Exception e) {
                Logger.warn("savePlot File error", e);
            }
            mTripData.setmPlotWidth(mPlotwidth);
            // reset stuff
            if (mDynamic) {
                mTripData.setRange(minX, maxX, mStyle.getmQualityScale());
            }

        } else {
            Logger.warn("savePlot bitmap null");
        }
    }

    /**
     * Renders like savePlot but writes through mRidePlot's content resolver, so it needs
     * setRidePlot first; a null URI or stream only logs.
     */
    public void savePlotStream(Uri uri) {
        if (uri != null) {
            int width = IpBikeApplication.getPlotXSize();
            int height = IpBikeApplication.getPlotYSize();
            Bitmap bitmap = null;
            while ((null == bitmap) && (width > 16)) {
                try {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    Logger.error("OutOfMemoryError in savePlot width {} height {} halving these", width, height, e);
                    width = width >> 1;
                    height = height >> 1;
                }
            }

            if (bitmap != null) {
                LocalCanvas canvas = new LocalCanvas(bitmap);
                // force background
                canvas.drawColor(0xff000000);

                mTripData.setmPlotWidth(width);
                // force full redraw of plots
                if (mDynamic) {
                    mTripData.setRange(minX, maxX, mStyle.getmQualityScale());
                }

                for (int i = 0; i < mTripPlot.length; i++) {
                    mTripPlot[i].layout(0, 0, width - 1, height - 1);
                    mTripPlot[i].draw(canvas);
                    mTripPlot[i].requestLayout();

                }
                try {
                    OutputStream outputStream = null;
                    outputStream = mRidePlot.getContentResolver().openOutputStream(uri);
                    String fullname2 = FileSelector.getSAFName(mRidePlot, uri);
                    Logger.info("savePlotStream uri name :{}", fullname2);

                    if (outputStream != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                    }

                } catch (Exception e) {
                    Logger.warn("savePlotStream File error", e);
                }
                mTripData.setmPlotWidth(mPlotwidth);
                // reset stuff
                if (mDynamic) {
                    mTripData.setRange(minX, maxX, mStyle.getmQualityScale());
                }

            } else {
                Logger.warn("savePlotStream bitmap null");

            }
        } else {
            Logger.warn("savePlotStream uri null");
        }
    }

    /**
     * Base name is the activity's file name minus 4 characters, or "ride" when there is no file or
     * the name is shorter than 4. Sending renders to a temp file and hands its URI to RidePlot;
     * saving opens the file picker, whose result returns under SAVE_AS.
     */
    public void saveAs(boolean forSend) {
        File file;
        String basename;
        String name = null;
        if ((null != mIppActivity) && (mIppActivity.getFile() != null)) {
            name = mIppActivity.getFile().getName();
        }
        if ((name != null) && (name.length() >= 4)) {
            basename = name.substring(0, name.length() - 4);
        } else {
            basename ="ride";
        }

        if (forSend) {
            file = IpBikeApplication.GetNewTempFile(".png", basename);
        } else {
            file = IpBikeApplication.GetNewPlotSaveFile(".png", basename, false);
        }

        Logger.debug("saveAs inital name :{}",file.getPath());

        if (forSend) {
            // Sending needs RidePlot; without it no image is rendered.
            if (mRidePlot != null) {
                savePlot(file.getPath());
                Uri furi;
                // On Android 7.0 and later a content URI from the app's FileProvider authority is
                // used instead of a raw file URI.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    furi = FileProvider.getUriForFile(mCtxt,"com.welmelio.android.ipbike.fileprovider",file);
                } else {
                    furi = Uri.fromFile(file);
                }
                mRidePlot.send(furi);
            }
        }
        else {
            // The picker opens on the proposed file, allows new, delete and export, filters for
            // .png, and remembers its folder under the sPlotSaveDirectory key.
            Intent i = new Intent("org.openintents.action.PICK_FILE");
            i.setClass(mApp, FileSelector.class);
            i.setData(Uri.fromFile(file));
            i.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.save_plot_as));
            i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", true);
            i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
            i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", false);
            i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", true);
            i.putExtra("FILE_EXTENSION", ".png");
            i.putExtra("org.openintents.extra.BUTTON_TEXT", mCtxt.getString(R.string.menu_save));
            i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sPlotSaveDirectory");
            mCtxt.startActivityForResult(i, SAVE_AS);
        }
    }

    /**
     * Persists the window mode in live mode only, then re-ticks and invalidates every plot and
     * relabels the buttons; stored trips always reopen in whole-trip view.
     */
    public void saveTripMode() {
        if (mDynamic) {
            final SharedPreferences settings = mCtxt.getSharedPreferences("IpBikePrefs", 0);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putInt("mTripWindow", mTripWindow);
            SharedPreferencesCompat.apply(editor);
        }

        tweekDomainTicks();
        for (int i = 0; i < mTripPlot.length; i++) {
            tweekRangeTicks(i);
            mTripPlot[i].postInvalidate();
        }
        setBtState();

    }

    /**
     * Re-reads the active style so changes made in the preference screens opened from the menu
     * take effect, rebuilds the plots, then hides unused plots and redraws without a second
     * rebuild.
     */
    public void onResume() {
        Logger.debug("onResume");
        mTripData.addObserver(mPlotUpdater);

        mStyle = PlotItemsHolder.getActivePlotStyle(mApp);
        mTextSize = mStyle.getmTextSize() * mDensity;
        setupPlots();

        Logger.trace("Plot::onResume requestLayout.");
        for (int i = 0; i < mTripPlot.length; i++) {
            mTripPlot[i].requestLayout();
        }
        setVisibility();

        forceRedraw(false);

    }

    /**
     * Hides plots with no series assigned; in stored mode the touch listener also goes to the last
     * visible plot, so gestures are caught there.
     */
    public void setVisibility() {
        int last_used = 0;
        for (int i = 0; i < mTripPlot.length; i++) {
            if (mStyle.getAxisCount(i) == 0) {
                mTripPlot[i].setVisibility(View.GONE);
            } else {
                mTripPlot[i].setVisibility(View.VISIBLE);
                last_used = i;
            }
        }
        if (!mDynamic) {
            mTripPlot[last_used].setOnTouchListener(this);
        }

    }

    /**
     * Detaches the observer so the source stops driving these views, and saves the style so legend
     * toggles persist.
     */
    public void onPause() {
        Logger.debug("onPause");

        mTripData.removeObserver(mPlotUpdater);
        mStyle.save();
    }

    /**
     * Redraws on every source notification: domain ticks first, then each plot's range ticks and a
     * redraw. Keeps its own copy of the plot array.
     */
    private class MyPlotUpdater implements Observer {
        Plot<?, ?, ?, ?, ?>[] plot;

        public MyPlotUpdater(Plot<?, ?, ?, ?, ?>[] tripPlots) {
            plot = new Plot[tripPlots.length];
            for (int i = 0; i < plot.length; i++) {
                plot[i] = tripPlots[i];
            }

        }

        @Override
        public void update(Observable o, Object arg) {
            tweekDomainTicks();

            for (int i = 0; i < plot.length; i++) {
                tweekRangeTicks(i);

                plot[i].redraw();

            }

        }
    }

    /**
     * Saves the current style first so the file the picker starts on holds the current settings;
     * the chosen .txt name returns under SELECT_STYLE.
     */
    public void selectFile() {
        mStyle.save();
        Intent i = new Intent("org.openintents.action.PICK_FILE");
        i.setClass(mApp, FileSelector.class);
        i.setData(Uri.fromFile(mStyle.getmFile()));
        i.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.select_style));
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", true);
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
        i.putExtra("FILE_EXTENSION", ".txt");
        mCtxt.startActivityForResult(i, SELECT_STYLE);

    }

    /**
     * An existing file is loaded and applied; a new name adopts the file and writes the current
     * style into it. Either way the name becomes the active style file and is persisted.
     */
    public void selectStyle(String result) {

        File file = IpBikeApplication.GetPlotFile("", result, false);
        if (file.exists()) {
            mStyle.load(file);
            setupPlots();
        } else {
            // set it.
            mStyle.setmFile(file);
            mStyle.save();

        }
        IpBikeApplication.sPlotStyleFile = result;
        final SharedPreferences settings = mCtxt.getSharedPreferences("IpBikePrefs", 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("sPlotStyleFile", IpBikeApplication.sPlotStyleFile);
        Logger.info("PlotItemsHolder sPlotStyleFile set to: '{}'", IpBikeApplication.sPlotStyleFile);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Maps a legend cell index to a style item by walking the plots' series counts: with counts 2,
     * 3, 0, 1, index 3 lands on plot 1 at position 1. Only the enabled flag is flipped; callers
     * run setupPlots to apply it.
     */
    public void doToggleLedgend(int ledgendIndex) {
        int pos = 0;
        int target = ledgendIndex;
        for (int i = 0; i < mTripPlot.length; i++) {
            int axis_count = mStyle.getAxisCount(i);
            if ((target >= pos) && (target < (pos + axis_count))) {
                int apos = target - pos;

                PlotItemPreferences item = mStyle.getAxisList(i)[apos];
                ArrayList<PlotItemPreferences> all = mStyle.getAll();
                // The item's position in the full list is also its index in mSeries, used here for
                // the log.
                int index = all.indexOf(item);
                if (index >= 0) {
                    item.setmEnabled(!item.getmEnabled());
                    Logger.info("toggeling pos :{} axis :{} apos :{} index :{} enabled :{} item name :{} series name :{}", ledgendIndex, i, apos, index, item.getmEnabled(), item
                            .getmLedgendName(), mSeries[index].getTitle());

                } else {
                    Logger.warn("toggeling failed to find index pos :{} axis :{} apos :{} index :{} enabled :{}", ledgendIndex, i, apos, index, item.getmEnabled());
                }
                break;
            } else {
                pos += axis_count;
            }
        }

    }

    /**
     * Touch modes beyond NONE and the two drag modes; they share one int with them in mode.
     */
    private static final int CORNER_TAP = 3;
    private static final int LEDGEND_TAP = 4;;
    private static final int GRID_SIZE = 4;
    private static final int LEDGEND_HEIGHT_FACTOR = 15;

    /**
     * Divides the plot into a mGridSize-square grid and returns row * size + column. With a
     * 400x400 plot and size 4, a tap at (350, 50) is column 3, row 0, index 3; corners are 0, 3,
     * 12 and 15.
     */
    protected int getTileIndex(android.graphics.PointF p, int mGridSize, int width, int height) {

        // Integer division happens before the float conversion, so tile sizes are whole pixels.
        float xTile = width / mGridSize;
        float yTile = height / mGridSize;
        int index = 0;
        // A plot smaller than the grid gives zero-sized tiles, and fixed offsets replace the
        // division.
        if (xTile != 0) {
            index += (int) (p.x / xTile);
        } else {
            index += 1;
        }
        if (yTile != 0) {
            index += (int) (p.y / yTile) * mGridSize;
        } else {
            index += mGridSize;
        }
        return index;
    }

    private int getLedgendIndex = -1;

    /**
     * Returns the legend cell under a tap in the bottom fifteenth of the plot, or -1 elsewhere.
     * Cells are equal widths, one per active series: on an 800x600 plot with 4 series, a tap at
     * (450, 570) is in row 14 and cell 2.
     */
    protected int getLedgendIndex(android.graphics.PointF p, int active_count, int width, int height) {

        float xLedgend = width;
        if (active_count > 0) {
            xLedgend = width / active_count;
        }
        // Widths and heights are clamped to at least 1 so the divisions below never divide by
        // zero.
        if (xLedgend <= 0) {
            xLedgend = 1;
        }
        float yLedgend = height / LEDGEND_HEIGHT_FACTOR;
        if (yLedgend <= 0) {
            yLedgend = 1;
        }

        int wanted_y = (int) (p.y / yLedgend);

        // the legend occupies the bottom row of the plot
        int ret = -1;
        if (wanted_y >= (LEDGEND_HEIGHT_FACTOR - 1)) {
            int wanted_x = (int) (p.x / xLedgend);
            ret = wanted_x;

        }

        return ret;

    }

    /**
     * Moves the window linearly from the i* values to the t* values over MAX_STPES steps, 50 ms
     * apart, drawing at half quality until the last step lands exactly on the target at full
     * quality. From 0..1000 to 200..400, step 5 gives maxX 800 and minX 66.
     */
    Runnable mAnimator = new Runnable() {
        public void run() {
            maxX = iMaxX + (int) ((float) (step * ((tMaxX - iMaxX) / ((float) MAX_STPES))));
            minX = iMinX + (int) ((float) (step * ((tMinX - iMinX) / ((float) MAX_STPES))));
            if (step < MAX_STPES) {
                checkBoundaries(mStyle.getmQualityScale() * 0.5f);

                mHandler.postDelayed(mAnimator, 50);
                ++step;
            } else {
                checkBoundaries(mStyle.getmQualityScale());
            }

        }
    };

    Runnable mScroller = new Runnable() {
        public void run() {
            // Simple damped scrolling and zooming.

            lastScrolling = (float) (0.8 * lastScrolling);
            // Each tick keeps 80% of the last scroll and moves the zoom factor 20% of the way
            // toward 1, so a release glides to a stop.
            float maxMove = scroll(lastScrolling);

            double zLev = (1.0f - lastZooming);
            lastZooming += 0.2 * zLev;
            zoom(lastZooming);

            // Ticks repeat every 50 ms at half quality while the move exceeds 1 record or the zoom
            // exceeds 1.01, then one full-quality pass draws the final view.
            if ((Math.abs(maxMove) > 1) || (Math.abs(lastZooming) > 1.01)) {
                checkBoundaries(mStyle.getmQualityScale() * 0.5f);
                mHandler.postDelayed(this, 50);

            } else {
                checkBoundaries(mStyle.getmQualityScale());
            }
        }
    };

    private static final int NONE = 0;
    private static final int ONE_FINGER_DRAG = 1;
    private static final int TWO_FINGERS_DRAG = 2;
    private int mode = NONE;

    private PointF firstFinger;
    private float lastScrolling;
    private float lastZooming;
    private float distBetweenFingers;
    private static final float MIN_FINGER_DISTANCE = 10f;
    /**
     * Record window shown by stored plots; iMinX/iMaxX hold an animation's start and tMinX/tMaxX
     * its target.
     */
    private int maxX;
    private int iMaxX;
    private int tMaxX;
    private int minX;
    private int iMinX;
    private int tMinX;

    /**
     * Hard limits of the window, the whole record range.
     */
    private int absMinX;
    private int absMaxX;

    /**
     * Smallest allowed window span, and the limits that keep minX and maxX at least that far from
     * the opposite end of the data.
     */
    private int minDif;
    private int minNoError;
    private int maxNoError;

    /**
     * Scales the window about its centre: 100..300 with scale 1.5 has centre 200 and offset 150,
     * giving 50..350; scales below 1 narrow it.
     */
    private void zoom(float scale) {
        int diffX = (maxX - minX);
        int centerX = maxX - (diffX / 2);
        float offset = ((diffX * scale) / 2.0f);
        minX = (int) (centerX - offset);
        maxX = (int) (centerX + offset);

    }

    /**
     * Converts a pixel move into records using records per pixel of plot 0: a 200-record window on
     * an 800 px plot turns 40 px into 10 records. Returns the converted amount.
     */
    private float scroll(float scrollX) {
        scrollX = scrollX * ((float) (maxX - minX) / (float) mTripPlot[0].getWidth());
        minX = (int) (minX + scrollX);
        maxX = (int) (maxX + scrollX);
        return scrollX;
    }

    /**
     * Distance between the first two pointers; if the second pointer is missing the lookup throws
     * and 1 is returned, which is below MIN_FINGER_DISTANCE so callers ignore it.
     */
    private float spacing(MotionEvent event) {
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } catch (Exception e) {
            return 1f;
        }
    }

    /**
     * Clamps the window, hands it to the source at the given quality, then re-ticks and redraws
     * every plot. With 1000 records, minX -20 and maxX 3 become 0 and 5.
     */
    private void checkBoundaries(float mZoomAdjust) {
        if (minX < absMinX) {
            minX = absMinX;
        } else if (minX > maxNoError) {
            minX = maxNoError;
        }
        if (maxX > absMaxX) {
            maxX = absMaxX;
        } else if (maxX < minNoError) {
            maxX = minNoError;
        }

        // A too-narrow window grows at the top: minX 997 and maxX 999 clamp to 995..999, a span of
        // 4, so maxX becomes 1000.
        if ((maxX - minX) < minDif) {
            maxX += (minDif - (maxX - minX));
        }

        mTripData.setRange(minX, maxX, mZoomAdjust);

        tweekDomainTicks();
        for (int i = 0; i < mTripPlot.length; i++) {
            tweekRangeTicks(i);
            mTripPlot[i].redraw();
        }
    }

    private int mGridPos = -1;

    /**
     * Stored mode handles legend taps, corner nudges, one-finger drag and pinch; live mode only
     * handles legend taps.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!mDynamic) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    firstFinger = new PointF(event.getX(), event.getY());
                    // A press is tested first against the legend band, then against the four
                    // corner tiles; anything else starts a drag.
                    getLedgendIndex = getLedgendIndex(firstFinger, mStyle.getActiveCount(), mTripPlot[0].getWidth(), mTripPlot[0].getHeight());
                    mGridPos = getTileIndex(firstFinger, GRID_SIZE, mTripPlot[0].getWidth(), mTripPlot[0].getHeight());
                    if (getLedgendIndex >= 0) {
                        mode = LEDGEND_TAP;
                        Logger.debug("LEDGEND_TAP LedgendIndex :{}", getLedgendIndex);
                        doToggleLedgend(getLedgendIndex);
                        // The rebuild runs 50 ms later, after the toggle, to apply the change and
                        // redraw the current window.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupPlots();
                                checkBoundaries(mStyle.getmQualityScale());
                            }

                        }, 50);

                    } else if ((mGridPos != 0) && (mGridPos != 3) && (mGridPos != 15) && (mGridPos != 12)) {
                        // Drags starting outside the legend and corner tiles scroll and zoom the
                        // window.
                        mode = ONE_FINGER_DRAG;
                    } else {
                        mode = CORNER_TAP;
                        Logger.debug("CORNER_TAP :{}", mGridPos);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    distBetweenFingers = spacing(event);
                    if (distBetweenFingers > MIN_FINGER_DISTANCE) {
                        mode = TWO_FINGERS_DRAG;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Horizontal movement scrolls, with a leftward drag moving to later records;
                    // vertical movement zooms: on a 400 px plot, 40 px down gives 1.1 (wider
                    // window) and 40 px up gives 1 / 1.1, about 0.91 (narrower).
                    if (mode == ONE_FINGER_DRAG) {
                        PointF oldFinger = firstFinger;
                        firstFinger = new PointF(event.getX(), event.getY());
                        lastScrolling = (oldFinger.x - firstFinger.x);
                        scroll(lastScrolling);
                        lastZooming = (firstFinger.y - oldFinger.y) / mTripPlot[0].getHeight();
                        if (lastZooming < 0) {
                            lastZooming = 1 / (1 - lastZooming);
                        } else {
                            lastZooming += 1;
                        }
                        zoom(lastZooming);

                        checkBoundaries(mStyle.getmQualityScale());
                    } else if (mode == TWO_FINGERS_DRAG) {
                        float oldDist = distBetweenFingers;
                        distBetweenFingers = spacing(event);
                        if (distBetweenFingers < MIN_FINGER_DISTANCE) {
                            distBetweenFingers = oldDist;
                        }
                        // Pinch zoom uses old over new finger distance, so spreading the fingers
                        // gives a factor below 1 and narrows the window.
                        lastZooming = (oldDist / distBetweenFingers);
                        zoom(lastZooming);
                        checkBoundaries(mStyle.getmQualityScale());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Corner taps nudge one edge by one record on release: top-left lowers minX,
                    // top-right raises maxX, bottom-right lowers maxX and bottom-left raises minX.
                    if (mode == CORNER_TAP) {

                        switch (mGridPos) {
                            case 0:
                                minX--;
                                break;
                            case 3:
                                maxX++;
                                break;

                            case 15:
                                maxX--;
                                break;
                            case 12:
                                minX++;
                                break;

                        }

                        checkBoundaries(mStyle.getmQualityScale());
                    } else if (mode != LEDGEND_TAP) {
                        // Use a post to force a draw so when the flings end the plot is correct
                        mHandler.postDelayed(mScroller, 0);
                    }
                default:
                    break;

            }

            // Stored mode consumes every event so the gesture stays with this listener.
            return true;

        } else {

            // In live mode only a press on the legend band is consumed; other events return false
            // so other handlers, such as the long-press context menu, still receive them.
            int action = event.getAction();

            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                firstFinger = new PointF(event.getX(), event.getY());
                getLedgendIndex = getLedgendIndex(firstFinger, mStyle.getActiveCount(), mTripPlot[0].getWidth(), mTripPlot[0].getHeight());
                mGridPos = getTileIndex(firstFinger, GRID_SIZE, mTripPlot[0].getWidth(), mTripPlot[0].getHeight());

                if (getLedgendIndex >= 0) {
                    mode = LEDGEND_TAP;
                    Logger.debug("LEDGEND_TAP index :{}", getLedgendIndex);
                    doToggleLedgend(getLedgendIndex);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupPlots();
                            for (int i = 0; i < mTripPlot.length; i++) {
                                tweekRangeTicks(i);
                                mTripPlot[i].redraw();
                            }
                        }

                    }, 50);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Starts the animation from the current window toward minXa..maxXa; the first frame runs after
     * 50 ms and the last after about 800 ms.
     */
    public void AnimateTo(int minXa, int maxXa) {
        iMaxX = maxX;
        iMinX = minX;
        tMaxX = maxXa;
        tMinX = minXa;

        step = 0;

        mHandler.postDelayed(mAnimator, 50);

    }

    /**
     * Animation frame count and the current frame index; frames run 50 ms apart.
     */
    private static final int MAX_STPES = 15;
    private int step;

    /**
     * Passes the number of records before the window and after it: with 1000 records and a
     * 100..900 window, both are 100.
     */
    public void trimRide(Boolean updateRecord) {
        Logger.info("About to trim ride start :{} end :{} update :{}", minX, (mDataSize - maxX), updateRecord);
        if (null != mIppActivity) {
            mIppActivity.trimRoute(minX, mDataSize - maxX, updateRecord);
        } else {
            Logger.warn("trying to trim null activity!");
        }
    }

    /**
     * Passes the same before and after counts as trimRide, with makeNew as the third argument.
     */
    public void splitRideDoIt(boolean makeNew) {
        Logger.info("About to split ride start :{} end :{} delete original :{}", minX, (mDataSize - maxX), makeNew);
        if (null != mIppActivity) {
            mIppActivity.splitRide(minX, mDataSize - maxX, makeNew);
        } else {
            Logger.warn("trying to split null activity!");
        }
    }

    /**
     * Canvas for exports; the constructor fills it black, and the drawColor variant that takes a
     * blend mode is overridden to do nothing, so those calls leave the black background in place.
     */
    class LocalCanvas extends Canvas {
        public LocalCanvas(Bitmap mutableBitmap) {
            super(mutableBitmap);
            drawColor(0xff000000);
        }

        @Override
        public void drawColor(int color, PorterDuff.Mode mode) {
            // do nothing
        }
    }


}
