/*
 * Displays one stored ride, one lap, or a static aggregate of several rides, and lets the user
 * edit the ride's name, description, classification spinners, bike, date, reset values and FTP,
 * then export, send or upload it. onCreate turns the intent action into mUri, mEdit, mLapNotRide
 * and mUseStatic, loads the BikeAccDate record, wires click handlers by record type and builds the
 * bin tables. onResume parses the ride's .ipp file in the background into mIppActivity, fills the
 * upload target list from preferences and redraws through updateScreen, while onPause writes edits
 * back and saves the checkbox selections. Export, send and send actions all produce files through
 * saveFiles, which needs mIppActivity loaded. The static restart flag, the send-action queue and
 * the bike arrays are shared between instances.
 */
package com.welmelio.android.ipbike;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableRow;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.display.ItemUserDef;
import com.welmelio.android.ipbike.display.UdiEditor;
import com.welmelio.android.ipbike.map.RouteActivity;
import com.welmelio.android.ipbike.plot.RidePlot;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.DbSpinner;
import com.welmelio.android.utils.IconifiedTextListAdapter;
import com.welmelio.android.utils.InputDialog;
import com.welmelio.android.ipbike.data.NewBinHandeler;
import com.welmelio.android.ipbike.display.Item;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.upload.Uploader;
import com.welmelio.android.utils.IconifiedText;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows and edits a ride, a lap or the aggregate of several rides.
 */
public class RideEditor extends IpBikeSwipeBaseListActivity {

    /**
     * When the intent carries this action, onCreate compares it against the same literal string,
     * shows the application's static aggregate record read-only, and builds no bin tables.
     */
    public static final String ACTION_AGREGATE = "com.welmelio.android.ipbike.RideEditor.ACTION_AGREGATE";

    /**
     * Options-menu ids offset from Menu.FIRST; the upload-list context menu later in this class
     * adds its items with the plain ids 1 and 2.
     */
    public static final int MENU_ITEM_DELETE = Menu.FIRST;
    public static final int MENU_ITEM_VIEW = Menu.FIRST + 1;
    public static final int MENU_ITEM_EDIT = Menu.FIRST + 2;

    /**
     * Positions inside PROJECTION: 2 is "site", 3 is "url" and 4 is "upload_id". They must stay in
     * step with that array for doList, the adapter, the context menu and isUploadedAlready.
     */
    private static final int COLUMN_INDEX_SITE = 2;
    private static final int COLUMN_INDEX_URL = 3;
    private static final int COLUMN_INDEX_ID = 4;
    private static final int RETRY_COUNT = 10;
    /**
     * Request code handed to startActivityForResult when saveAs opens the file selector.
     */
    private static final int SAVE_AS = 1;

    /**
     * Dialog ids for showDialog. Each id has one case in onCreateDialog; the platform calls
     * onCreateDialog once per id and reuses the created dialog afterwards, calling onPrepareDialog
     * before each later show, so values captured at creation (prefilled text, item arrays) stay as
     * they were the first time.
     */
    protected static final int DIALOG_RESET_MAX_SPEED_ID = 4;
    protected static final int DIALOG_RESET_MAX_CADENCE_ID = 5;
    protected static final int DIALOG_RESET_MAX_HR_ID = 6;
    protected static final int DIALOG_RESET_MAX_POWER_ID = 7;
    protected static final int DIALOG_UPLOAD_FAILED_ID = 8;
    protected static final int PROGRESS_BAR_DIALOG = 9;
    protected static final int EXPORT_DIALOG_ID = 10;
    protected static final int SEND_DIALOG_ID = 11;
    protected static final int WHERE_DIALOG_ID = 12;
    protected static final int FAKE_DIALOG_ID = 13;
    protected static final int UPLOAD_DIALOG_ID = 14;
    protected static final int MULTI_UPLOAD_DIALOG_ID = 15;
    protected static final int DIALOG_DO_MANUAL_DISTANCE = 16;
    protected static final int DIALOG_DO_MANUAL_FTP = 17;
    protected static final int DIALOG_RESET_MAX_TEMPERATURE_ID = 18;
    protected static final int DIALOG_RESET_MAX_HC_ID = 19;
    protected static final int DIALOG_RESET_MAX_SP_ID = 20;
    protected static final int DIALOG_DO_MANUAL_BIKE = 21;
    protected static final int DIALOG_DO_DATE_SET = 22;
    protected static final int DIALOG_DO_TIME_SET = 23;

    /**
     * Watches the ride name field. It records the first text it sees as the original and flags an
     * error when the user empties the field; onPause and checkDescriptionUpdate see that error and
     * put the original back, so a ride never gets an empty name written from here. Example: stored
     * name "Evening loop", the user deletes all of it, the field shows the error, and on leaving
     * the name reverts to "Evening loop".
     */
    protected class CustomTextWatcher implements TextWatcher {
        /**
         * Null until the first afterTextChanged call. The watcher is attached in onCreate before
         * onResume sets the stored name, so that first set fills this with the stored name.
         */
        public String mOriginal = null;
        private EditText mEditText;

        public CustomTextWatcher(EditText pEditText) {
            mEditText = pEditText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any previous error is cleared first, so the error always describes the current text
            // only.
            mEditText.setError(null);
            // Captured once; later changes do not move the original.
            if (mOriginal == null) {
                mOriginal = s.toString();
            }
            // The error is raised only for an empty field that differs from the original, so a
            // ride whose stored name is already empty never shows the error.
            if (!s.toString().equals(mOriginal) && (s.toString().length() == 0)) {
                try {
                    mEditText.setError(getString(R.string.file_name));
                } catch (ClassCastException e) {
                    Logger.error("onTextChanged ClassCastException",e);
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    /**
     * The slf4j logger field is itself called Logger, so every Logger.info or Logger.error call in
     * this class goes through this instance.
     */
    private static final Logger Logger = LoggerFactory.getLogger(RideEditor.class);

    /**
     * Columns read from the uploads table for this trip; the COLUMN_INDEX_ constants index into
     * this order.
     */
    private static final String[] PROJECTION = {
            "_id",
            "trip",
            "site",
            "url",
            "upload_id"
    };

    /**
     * Intent extra key: ImportTask sets it when an imported file carried no time stamp, onCreate
     * copies it into mNeedTimeSet, and onResume then opens the date and time pickers.
     */
    public static String NEED_TIMESET = "NEED_TIMESET";
    /**
     * Queue of send actions still to run. queueSendAction appends, checkSendActions takes the head
     * and starts it; it is set back to null once it is found empty. Being static it survives the
     * activity being finished and started again.
     */
    public static ArrayList<SendAction> sQueuedActions = null;
    /**
     * Set just before this screen starts another screen whose result needs fresh state (send
     * extras, upload preferences). onResume sees it on return and restarts this activity; onCreate
     * and the restart path clear it.
     */
    public static boolean mNeedRestart = false;

    // File extensions offered for export
    public static final CharSequence[] sFileTypes = {
            ".csv",
            ".gpx",
            ".tcx",
            ".fit",
            ".pwx",
            ".ipp",
            ".dat"
    };
    /**
     * Entries for the send dialog. Position 0 sends only the description; positions 1 to 7 map to
     * sFileTypes[position - 1], so position 3 gives ".tcx". The mime switch in the send dialog
     * uses the same positions.
     */
    protected static final CharSequence[] sSendTypes = {
            "description",
            ".csv",
            ".gpx",
            ".tcx",
            ".fit",
            ".pwx",
            ".ipp",
            ".dat"
    };
    /**
     * Offered instead of sSendTypes when no data file is available, so the only choice is position
     * 0.
     */
    protected static final CharSequence[] sSendDescriptionOnly = {
            "description"
    };
    /**
     * Built-in upload targets. They fill the first slots of mUploadTargets and are matched by
     * index with sSettingsKeys; both arrays hold 13 entries.
     */
    public static final String[] sUploadTargets = {
            "AttackPoint",
            "RunKeeper",
            "TrainingPeaks",
            "SportTracks.mobi",
            "Trainingstagebuch",
            "Strava",
            "CyclingAnalytics",
            "RunningAHEAD",
            "Velo Hero",
            "TodaysPlan",
            "StriveMax",
            "RUNALYZE.com",
            "Intervals.icu"
    };
    /**
     * Preference screen keys, by the same index as sUploadTargets. A long press on built-in target
     * i in the multi-upload dialog opens the preferences screen with sSettingsKeys[i] as the
     * intent action.
     */
    private static final String sSettingsKeys[] = {
            "key_attackpoint_preferences",
            "key_runkeeper_preferences",
            "key_training_peaks_preferences",
            "key_sporttracks_mobi_preferences",
            "key_trainingstagebuch_preferences",
            "key_starva_preferences",
            "key_cycling_analytics_preferences",
            "key_running_ahead_preferences",
            "key_velohero_preferences",
            "key_todaysplan_preferences",
            "key_strivemax_preferences",
            "key_runalyze_preferences",
            "key_intervals_icu_preferences"
    };
    /**
     * Projection and display column used by DbSpinner.setDb for the activity, workout type,
     * quality and effort tables.
     */
    static final String[] sProjection = new String[] {
            "_id",
            "name"
    };

    static final String[] sFrom = new String[] {
            "name"
    };
    /**
     * Alternating row colours for the bin and item tables, reloaded from resources in each
     * onCreate.
     */
    static int BACKGROUND_COLOUR_EVEN;
    static int BACKGROUND_COLOUR_ODD;

    /**
     * Parallel arrays filled in onResume from the bike table: entry i of each array describes the
     * same bike (name, row id, totals record id). They are read by the bike dialog, importForBike
     * and doChangeBike, and set to null when the query gives no rows.
     */
    protected static String[] mBikeNames = null;
    protected static int[] mBikeIds = null;
    protected static int[] mBikeStatIds = null;

    protected ScrollView mScrollView;
    public ListView mList;

    protected EditText mNameText;
    protected TextView mSpUnitText;
    protected TextView mHcUnitText;
    protected TextView mTemperatureUnitText;
    protected TextView mActiveSpeedUnitText;
    protected TextView mMaxPowerUnitText;
    protected TextView mRealSpeedUnitText;
    protected TextView mAccentUnitText;
    protected TextView mDecentUnitText;
    protected TextView mMaxSpeedUnitText;
    protected TextView mDistanceUnitText;
    protected TextView mAvHrUnitText;
    protected TextView mRateUnitText;
    protected TextView mNpUnitText;
    protected TextView mInclineUnitText;
    protected TextView mInclineText;

    protected TextView mBikeText;

    protected LinearLayout mTopLayout;
    protected Button mRouteBt;
    protected Button mPlotBt;
    protected Button mLapsBt;
    protected Button mSendBt;
    protected Button mExportBt;
    protected Button mUploadBt;
    protected LinearLayout mFileNameLine;
    protected LinearLayout mActivityLine;
    protected LinearLayout mDistanceLine;
    protected LinearLayout mBikeLine;

    protected LinearLayout mMaxSpeedLine;
    protected LinearLayout mMaxCadenceLine;
    protected LinearLayout mMaxHrLine;
    protected LinearLayout mMaxPowerLine;
    protected LinearLayout mTemperatureLine;
    protected LinearLayout mHcLine;
    protected LinearLayout mSpLine;

    protected LinearLayout mLteLayout;
    protected LinearLayout mRteLayout;
    protected LinearLayout mLpsLayout;
    protected LinearLayout mRpsLayout;
    protected LinearLayout mCpsLayout;
    protected LinearLayout mEnergyLine;

    protected LinearLayout mPedalTimeLine;
    protected LinearLayout mActiveLine;
    protected LinearLayout mRealLine;

    protected LinearLayout mBalanceLine;
    protected LinearLayout mIfTssLine;
    protected LinearLayout mNpFtpLine;
    protected LinearLayout mRateLine;
    protected LinearLayout mWhenLine;

    protected TextView mNpText;
    protected TextView mIfText;
    protected TextView mTssText;
    protected TextView mFtpText;

    protected LinearLayout mWorkoutTypeLine;
    protected LinearLayout mQualityLine;
    protected LinearLayout mEffortLine;
    protected LinearLayout mCaloriesLine;

    protected TextView mTitleText;

    protected TextView mFileNameText;
    protected DbSpinner mActivity;
    protected TextView mDistanceText;
    protected TextView mBalanceText;
    protected TextView mPedelTimeText;
    protected TextView mActiveTimeText;
    protected TextView mActiveSpeedText;
    protected TextView mRealTimeText;
    protected TextView mRealSpeedText;
    protected TextView mAccentText;
    protected TextView mDecentText;
    protected TextView mMaxSpeedText;
    protected TextView mMaxCadenceText;
    protected TextView mAvCadenceText;
    protected TextView mMaxHrText;
    protected TextView mAvHrText;
    protected TextView mMaxPowerText;
    protected TextView mTemperatureText;
    protected TextView mTemperatureRangeText;
    protected TextView mSpText;
    protected TextView mSpRangeText;
    protected TextView mHcText;
    protected TextView mHcRangeText;
    protected TextView mAvPowerText;
    protected TextView mEnergyText;

    protected TextView mLteText;
    protected TextView mRteText;
    protected TextView mLpsText;
    protected TextView mRpsText;
    protected TextView mCpsText;
    protected TextView mDateTimeText;

    protected TextView mRateText;
    protected TextView mCaloriesText;

    protected EditText mDescText;
    protected DbSpinner mWorkoutType;
    protected DbSpinner mQuality;
    protected DbSpinner mEffort;

    protected TextView mDescNpText;
    protected TextView mDescIfText;
    protected TextView mDescTssText;
    protected TextView mDescFtpText;

    /**
     * True for EDIT and INSERT. It decides whether the name and description fields accept focus,
     * and onPause only writes edits back when it is set.
     */
    protected boolean mEdit;
    /**
     * Content URI of the ride or lap being shown; onCreate leaves it unset in aggregate mode.
     */
    protected Uri mUri;
    protected TableLayout mItemTableLayout;
    protected TableLayout mBinsTableLayout;
    protected LinearLayout mListLayout;

    protected LinearLayout mtripViewBtsLine;
    protected LayoutInflater mLayoutInflater;
    /**
     * Vertical scroll offset saved in instance state and applied after layout in onResume.
     */
    protected int mScrollPos;

    protected CustomTextWatcher mWatcher;

    InputDialog mInputDialog;

    /**
     * Parsed record file of the ride. Set by SetupIppActivity or doImport and set back to null
     * when the parse gives no records; haveDataFile and saveFiles depend on it.
     */
    protected IppActivity mIppActivity = null;
    /**
     * Upload rows for this trip, refreshed by doList; isUploadedAlready, the context menu and list
     * clicks read it by position.
     */
    private Cursor mCursor;
    /**
     * Icon list of target apps, rebuilt for each send type choice, shown by the where dialog and
     * cleared once a target is picked.
     */
    IconifiedTextListAdapter mAdapter;
    /**
     * Zone data for the ride; stays null for laps, bike or total records and the aggregate, so no
     * bin tables are built for those.
     */
    AllBinHandelers mBinHandeler;
    /**
     * Built-in targets, then OpenFit sites, then send actions, in one array. Example: 13
     * built-ins, 2 sites and 1 send action give 16 entries, and entry 15 is send action 0.
     */
    public String[] mUploadTargets = null;
    public ArrayList<SendAction> mSendActions = null;
    public OpenFitApiSites mSites = null;
    /**
     * The record shown on screen. Edits change it in memory and SaveToUri writes it to the
     * database.
     */
    BikeAccDate mRideData;
    /**
     * Set by every edit made through dialogs or fields; onPause saves the record when it is true,
     * and onResume clears it.
     */
    boolean mChange = false;
    /**
     * True while SetupIppActivity parses the .ipp file; haveDataFile reports false meanwhile,
     * keeping the file buttons disabled.
     */
    boolean mLoading;
    /**
     * Aggregate mode: data comes from the application's static aggregate record and mUri is not
     * used.
     */
    boolean mUseStatic = false;
    private SaveRideTask mSaveTask;
    /**
     * True when the URI path contains "laps"; laps get no bin tables, no FTP editing and take bike
     * and FTP from their parent trip.
     */
    boolean mLapNotRide;

    /**
     * Extensions passed to FileSelector.CheckContentUri when another app hands this screen a
     * content URI.
     */
    private static final String[] mExtVals = { ".fit", ".ipp", ".gpx" };

    /**
     * Whether speeds show as pace. Once the user toggles it, mPaceNotSpeedSet stops onResume from
     * reloading the bike's stored preference.
     */
    boolean mPaceNotSpeed = false;
    boolean mPaceNotSpeedSet = false;
    /**
     * Set from the bike's fake_power_mode column being 9; it swaps the NP, FTP, IF and TSS labels
     * and the FTP dialog text for their alternative strings.
     */
    boolean mGovss = false;
    /**
     * Power display unit, cycled REAL, PERCENT_FTP, PERCENT_CP and back by mPowerClickListener.
     * Its ordinal is kept in instance state, and ordinal plus one indexes sPowerUnitsArray for the
     * unit labels.
     */
    UnitsHelperBase.PowerUnit mPowerUnits = UnitsHelperBase.PowerUnit.REAL;

    /**
     * Export checkboxes by the same index as sFileTypes, bound directly to the export dialog and
     * stored as mSelectedFileTypes_i preferences.
     */
    boolean[] mSelectedFileTypes = null;
    /**
     * Upload checkboxes by the same index as mUploadTargets, bound to the multi-upload dialog and
     * stored in onPause under three key prefixes.
     */
    boolean[] mSelectedUploadTargets = null;

    /**
     * Background parse of the ride's .ipp file started by onResume.
     */
    private SetupIppActivity mTask = null;
    // file to be imported
    protected  File mImpFile = null;
    /**
     * Set from the NEED_TIMESET extra; onResume clears it and opens the date picker once.
     */
    protected boolean mNeedTimeSet = false;

    /**
     * Maps each user-expression table row to its item, so mUserDefClickListener can find which
     * item a tapped row shows. Created on first use in setupItems.
     */
    private HashMap<View, ItemUserDef> mViewUdiMap = null;

    /**
     * Opens the user item editor for the tapped row. The item's name is turned into its list
     * position, which is appended to the item-info URI; position 3 gives a URI ending in "/3".
     */
    protected View.OnClickListener mUserDefClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            int position = ItemUserDef.getUserDefItemPos(mViewUdiMap.get(v).mName);
            Uri uri = UdiEditor.CONTENT_URI_ITEM_INFO.buildUpon().appendPath("" + position).build();

            Intent startIntent = new Intent(Intent.ACTION_EDIT, uri);
            startIntent.setClass(mCtxt, UdiEditor.class);
            mCtxt.startActivity(startIntent);
        }
    };

    /**
     * Saves pending name and description edits first, then opens the plot screen on the same data
     * URI this screen was started with.
     */
    protected View.OnClickListener m_plot_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();

            Intent startIntent = new Intent("com.welmelio.android.ipbike.ACTION_PLOT", getIntent().getData());
            startIntent.setClass(mCtxt, RidePlot.class);
            startActivity(startIntent);
        }
    };

    /**
     * Opens the lap list filtered to this ride. For a ride URI ending in "/42" the Where extra is
     * "trip=42".
     */
    protected View.OnClickListener m_laps_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            Intent intent = new Intent(Intent.ACTION_VIEW, IpBikeDbProvider.CONTENT_URI_LAPS);
            intent.setClass(mCtxt, LapsListBase.class);
            intent.putExtra("Where", "trip=" + mUri.getLastPathSegment());
            startActivity(intent);
        }
    };
    /**
     * Opens the route screen on the ride's .ipp file; when no logging file can be resolved the
     * user hears a storage error instead.
     */
    protected View.OnClickListener m_route_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            File impFile = IpBikeApplication.GetLoggingFile(".ipp", mRideData.getFileName(), false);
            if (impFile != null) {
                Uri uri = Uri.fromFile(impFile);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setClass(mCtxt, RouteActivity.class);
                startActivity(intent);
            } else {
                mApp.talkingToast(R.string.sd_card_error, true);
            }
        }
    };

    /**
     * Opens the send-extras screen to manage send actions. mNeedRestart makes onResume rebuild
     * this screen on return, so the changed action list appears in the upload targets.
     */
    protected View.OnClickListener m_send_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            mNeedRestart = true;
            Intent startIntent = new Intent(Intent.ACTION_INSERT, getIntent().getData());
            startIntent.setClass(mCtxt, SendExtrasDialog.class);
            startActivity(startIntent);

        }
    };
    /**
     * Pending edits are saved first, so an export includes the current name and description.
     */
    protected View.OnClickListener m_export_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            Logger.debug("SaveAs clicked");
            showDialog(EXPORT_DIALOG_ID);

        }
    };
    /**
     * The description is placed on the clipboard, then needDialog becomes true if any upload
     * target is ticked. With the app's do-not-ask setting on and at least one tick, the uploads
     * start straight away; otherwise the multi-choice dialog is shown.
     */
    protected View.OnClickListener m_send_upload_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            setupClipboard();
            boolean needDialog = false;
            for (int i = 0; i < mSelectedUploadTargets.length; i++) {
                needDialog |= mSelectedUploadTargets[i];
            }
            if ((IpBikeApplication.sUploadDoNotAsk) && (needDialog) ) {
                MultiUpload();
            } else {
                showDialog(MULTI_UPLOAD_DIALOG_ID);
            }
        }

    };

    /**
     * Installed only on bike and total records. Each line opens its reset dialog; the max power
     * line and the five pedal-metric lines all open the power reset dialog, because that dialog
     * clears those values together.
     */
    protected View.OnClickListener mMaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            if(v == mMaxSpeedLine) {
                AnaliticsWrapper.logEvent("RideEditor_ResetMaxSpeed");
                showDialog(DIALOG_RESET_MAX_SPEED_ID);
            } else if(v == mMaxCadenceLine) {
                AnaliticsWrapper.logEvent("RideEditor_ResetMaxCadence");
                showDialog(DIALOG_RESET_MAX_CADENCE_ID);
            } else if(v == mMaxHrLine) {
                AnaliticsWrapper.logEvent("RideEditor_ResetMaxHr");
                showDialog(DIALOG_RESET_MAX_HR_ID);
            } else if( (v == mMaxPowerLine) || (v == mLteLayout) || (v == mRteLayout) || (v == mLpsLayout) || (v == mRpsLayout) || (v == mCpsLayout) ) {
                AnaliticsWrapper.logEvent("RideEditor_ResetMaxPower");
                showDialog(DIALOG_RESET_MAX_POWER_ID);
            } else if(v == mTemperatureLine) {
                AnaliticsWrapper.logEvent("RideEditor_ResetMinMaxTemperature");
                showDialog(DIALOG_RESET_MAX_TEMPERATURE_ID);
            } else if(v == mHcLine) {
                AnaliticsWrapper.logEvent("RideEditor_ResetMinMaxHc");
                showDialog(DIALOG_RESET_MAX_HC_ID);
            } else if(v == mSpLine) {
                AnaliticsWrapper.logEvent("RideEditor_ResetMinMaxSp");
                showDialog(DIALOG_RESET_MAX_SP_ID);
            }
        }
    };
    
    /**
     * Installed only on bike and total records; opens the manual distance dialog.
     */
    protected View.OnClickListener mDistanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            AnaliticsWrapper.logEvent("RideEditor_ResetMaxHr");
            showDialog(DIALOG_DO_MANUAL_DISTANCE);
        }
    };

    /**
     * Installed on the NP/FTP line for rides and totals but not laps; opens the FTP dialog.
     */
    protected View.OnClickListener mFtpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            AnaliticsWrapper.logEvent("RideEditor_SetFtp");
            showDialog(DIALOG_DO_MANUAL_FTP);
        }
    };

    /**
     * Installed by onResume only when more than one bike exists; opens the bike list dialog.
     */
    protected View.OnClickListener mBikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            AnaliticsWrapper.logEvent("RideEditor_SetBike");
            showDialog(DIALOG_DO_MANUAL_BIKE);
        }
    };

    /**
     * Flips between speed and pace. The static RecordItem flag is set too, so item displays built
     * in setupItems follow; mPaceNotSpeedSet stops onResume from resetting the choice from the
     * bike, and updateScreen redraws everything.
     */
    protected View.OnClickListener mSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            if (mPaceNotSpeed) {
                mPaceNotSpeed = false;
                RecordItem.sPaceNotSpeed = false;
                mApp.talkingToast(R.string.speed_mode, true);
            } else {
                mPaceNotSpeed = true;
                RecordItem.sPaceNotSpeed = true;
                mApp.talkingToast(R.string.pace_mode, true);
            }
            mPaceNotSpeedSet = true;
            updateScreen();
        }
    };

    /**
     * Cycles the power unit REAL, then percent of FTP, then percent of critical power, then back;
     * the default branch leaves the unit unchanged.
     */
    protected View.OnClickListener mPowerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            switch (mPowerUnits) {
                case REAL:
                    mPowerUnits = UnitsHelperBase.PowerUnit.PERCENT_FTP;
                    mApp.talkingToast(R.string.percent_ftp, true);
                    break;
                case PERCENT_FTP:
                    mPowerUnits = UnitsHelperBase.PowerUnit.PERCENT_CP;
                    mApp.talkingToast(R.string.percent_critical_power, true);
                    break;
                case PERCENT_CP:
                    mPowerUnits = UnitsHelperBase.PowerUnit.REAL;
                    mApp.talkingToast(R.string.ride_editor_power_watts, true);
                    break;
                default:
                    break;
            }
            // The chosen unit is also pushed into UnitsHelperBase so the helpers used in
            // updateScreen and setupItems format power in it.
            UnitsHelperBase.setsPowerUnit(mPowerUnits);
            updateScreen();
        }
    };
    /**
     * Shared by the date and time pickers: the date dialog seeds it from the ride time, the date
     * listener sets year, month and day and then opens the time picker, and the time listener sets
     * hour and minute, leaving seconds as they were in the ride time.
     */
    Calendar mCalendar = Calendar.getInstance();

    // The callback received when the user "sets" the Date in the DatePickerDialog
    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Month is zero-based as in Calendar. The new date goes into mRideData at once but reaches
        // the database only when the record is saved later (onPause with other edits, or
        // checkDescriptionUpdate).
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);

            Logger.info("onDateSet {} {} {}", mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            mRideData.setDate(mCalendar.getTimeInMillis());
            String when = "";
            try {
                when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(mCalendar.getTimeInMillis());
            } catch (Exception e) {
            }
            mDateTimeText.setText(when);
            // Choosing a date always continues to the time picker, so both parts are asked for in
            // one go.
            showDialog(DIALOG_DO_TIME_SET);
        }
        
    };

    // the callback received when the user "sets" the time in the TimePickerDialog
    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Same flow for hour and minute; seconds are kept from the calendar as last set.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);

            Logger.info("onTimeSet {} {}", mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
            mRideData.setDate(mCalendar.getTimeInMillis());
            String when = "";
            try {
                when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(mCalendar.getTimeInMillis());
            } catch (Exception e) {
            }
            mDateTimeText.setText(when);
        }
    };
    /**
     * Target-app dialog built in onCreateDialog; its list and cancel button dismiss it directly.
     */
    Dialog mWhereAlert = null;
    /**
     * Target app names in the same order as mAdapter entries.
     */
    CharSequence[] mWhereList;
    /**
     * Progress shown when the user picks a target before the temporary file is written;
     * SaveSendFileTask dismisses it.
     */
    ProgressDialog mPd = null;
    /**
     * Temporary file for the send dialog's chosen format.
     */
    File mSendFile = null;
    /**
     * True once the send file exists, or at once for the description-only choice; the send starts
     * only when this and mSendIntent are both set.
     */
    boolean mSendFileGood = false;
    String mSendType = null;
    /**
     * Position chosen in the send dialog: 0 is the description, others index sFileTypes with one
     * subtracted.
     */
    int mSendTypeIndex = 0;
    /**
     * URI handed to the receiving app: a FileProvider URI from API 24, a file URI before.
     */
    Uri mFileUri = null;

    /**
     * Intent built when a target app is picked; doSendDone starts it.
     */
    Intent mSendIntent = null;

    /**
     * Apps resolved for the current send choice. The where dialog lists viewers first and senders
     * after, and maps positions back the same way.
     */
    List<ResolveInfo> mSendTextList = null;
    List<ResolveInfo> mSendList = null;
    List<ResolveInfo> mViewList = null;

    /**
     * Number of export formats chosen in saveAs. saveFiles writes a single format straight into
     * the picked document and several formats into new documents in a tree.
     */
    int mExtCount = 0;
    /**
     * Storage Access Framework URI returned by the file selector; while set, saveFiles copies each
     * written file to it and deletes the local copy.
     */
    Uri mContentUri = null;

    /**
     * Files written by the latest saveFiles call; SendActionTask attaches them.
     */
    File[] mSendActionSaveFiles = null;
    /**
     * Send action currently being run by SendActionTask.
     */
    SendAction mSendAction = null;

	/**
	 * Sets up the screen from the intent. The action decides the mode, the layout is bound, the
	 * record and zone data are loaded, global FTP, critical power and W' come from the zone data,
	 * handlers and styles depend on the record type, and bin tables are built; any failure to get
	 * a record finishes the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImpFile=null;
		mNeedTimeSet=false;
		mScrollPos = 0;
		// After recreation the saved power unit is restored through its ordinal; a fresh start
		// takes the application's default unit.
		if (savedInstanceState != null) {
			mScrollPos = savedInstanceState.getInt("Scroll_veiw_ScrollY");
			mPowerUnits = UnitsHelperBase.PowerUnit.values()[savedInstanceState.getInt("mPowerUnits")];
		} else {
			mPowerUnits = IpBikeApplication.sPowerUnit;
		}

		// Row colours are statics but are read again on each create so they follow the current
		// resources.
		BACKGROUND_COLOUR_EVEN = getResources().getColor(R.color.bg_colour_even);
		BACKGROUND_COLOUR_ODD = getResources().getColor(R.color.bg_colour_odd);
		// A new instance must not restart itself on its first onResume because of a flag left by
		// an earlier one.
		mNeedRestart = false;
		
        final Intent intent = getIntent();

		Logger.info("onCreate pos :{} intent : {}",mScrollPos,intent);


		// Content URIs from other apps (authority without this package) go to
		// FileSelector.CheckContentUri with the action set to INSERT for the check; when it
		// returns true onCreate stops here without building the screen, otherwise the original
		// action is put back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final Uri data = intent.getData();
		    // Try to get this file.
	        if ((data != null) && (!data.getAuthority().contains("com.welmelio.android.ipbike")) && data.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
				final String action = intent.getAction();
				intent.setAction(Intent.ACTION_INSERT);
				// content from another app is handed to the file selector as an insert
				if (FileSelector.CheckContentUri("RideEditor", this, mApp, intent, mExtVals,"/ride_import")) {
					return;
				}
				intent.setAction(action);
			}
		}

		mLayoutInflater = getLayoutInflater();
		// Sized to the export formats; actual ticks are loaded from preferences in onResume.
		mSelectedFileTypes = new boolean[sFileTypes.length];

		mUseStatic = false;
		
		HintsManager.DoHints(this, 5);
		
		// Read before the action switch so an EDIT restart from ImportTask still gets its date
		// request.
		mNeedTimeSet = intent.getBooleanExtra(NEED_TIMESET, false);

		final String action = intent.getAction();
		// EDIT and VIEW show an existing row; INSERT creates a new ride and may import a file; the
		// aggregate action shows static data; anything else finishes the activity.
		if (Intent.ACTION_EDIT.equals(action)) {
			mUri = intent.getData();
			// A URI whose path contains "laps" marks a lap, which later skips bin tables and takes
			// bike and FTP from its trip.
			mLapNotRide = mUri.getPath().contains("laps");
			// Requested to edit: set that state, and the data being edited.
			mEdit = true;
			Logger.debug("RideEditor onCreate() EDIT");
		} else if (Intent.ACTION_VIEW.equals(action)) {
			mUri = intent.getData();
			mLapNotRide = mUri.getPath().contains("laps");
			// Viewing
			mEdit = false;
			Logger.debug("RideEditor onCreate() VIEW");
		} else if (Intent.ACTION_INSERT.equals(action)) {
			// Requested to insert: set that state, and create a new entry
			// in the container.
			Logger.info("RideEditor onCreate() INSERT");
			
			// A new blank ride row is inserted at once, so the import and all later edits update
			// an existing row.
			BikeAccDate newRide = new BikeAccDate(null, this, (IpBikeApplication) getApplication(), "", 1, -1);
			newRide.InsertDb();
			mUri = newRide.getUri();
			mLapNotRide = false;
			// Without a URI there is nothing to edit, so the screen closes.
			if (mUri == null) {
				// Bail out but no way to fail
				Logger.error("Failed to insert new ride into {}",getIntent().getData());
				AnaliticsWrapper.unexpectedNullHandeler("RideEditor", "mUri", "Failed to insert new ride into "+getIntent().getData(), null);
				finish();
				return;
			}
			
			// The caller gets the new ride's URI as the action string of the result intent.
			setResult(RESULT_OK, new Intent().setAction(mUri.toString()));
			mEdit = true;
			
			// Check if we have a file to import.
			final Uri importUri = intent.getData();
			// For INSERT, the intent data is read as the path of a file to import; onResume then
			// asks for the bike, and importForBike starts the import.
			if(null != importUri) {
				mImpFile = new File(importUri.getPath());
		    	Logger.warn("INSERT file :'{}'",mImpFile.getName());
			} else {
		    	Logger.warn("INSERT file uri null");				
			}

		} else if ("com.welmelio.android.ipbike.RideEditor.ACTION_AGREGATE".equals(action)) {
			Logger.debug("RideEditor onCreate() AGREGATE");
			mLapNotRide = false;
			// Viewing
			mEdit = false;
			// Aggregate mode reads the shared static record in place of a database row.
			mUseStatic = true;
		} else {
			// Whoops, unknown action! Bail.
			Logger.error("Unknown action, exiting was :{}",action);
			// Unknown actions are reported and the activity closes before any layout is set.
			AnaliticsWrapper.genericError("RideEditor", "Unknown action", new String[] {"Action :" + action});
			finish();
			return;
		}

		// Set the layout for this activity. You can find it
		// in res/layout/rideeditor.xml
		setContentView(R.layout.rideeditor);

		mScrollView = (ScrollView) findViewById(R.id.ride_scroll_view);

		// The keyboard stays hidden on entry even though the name field can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mTitleText = (TextView) findViewById(R.id.ride_editor_title);
		mNameText = (EditText) findViewById(R.id.ride_editor_name);
		mFileNameText = (TextView) findViewById(R.id.ride_editor_internal_file_name_value);
		mFileNameLine = (LinearLayout) findViewById(R.id.internal_file_name_line);
		
		mDescText = (EditText) findViewById(R.id.ride_editor_description);
		mDateTimeText = (TextView) findViewById(R.id.ride_editor_datetime_value);
		mBikeText = (TextView) findViewById(R.id.ride_editor_bike_value);
		
		mDistanceText = (TextView) findViewById(R.id.ride_editor_distance_value);
		mDistanceUnitText = (TextView) findViewById(R.id.ride_editor_distance_unit);
		mActiveTimeText = (TextView) findViewById(R.id.ride_editor_active_time_value);
		mActiveSpeedText = (TextView) findViewById(R.id.ride_editor_active_speed_value);
		mActiveSpeedUnitText = (TextView) findViewById(R.id.ride_editor_active_speed_unit);
		mRealTimeText = (TextView) findViewById(R.id.ride_editor_real_time_value);
		mRealSpeedText = (TextView) findViewById(R.id.ride_editor_real_speed_value);
		mRealSpeedUnitText = (TextView) findViewById(R.id.ride_editor_real_speed_unit);
		mAccentText = (TextView) findViewById(R.id.ride_editor_accent_value);
		mAccentUnitText = (TextView) findViewById(R.id.ride_editor_accent_unit);
		mDecentText = (TextView) findViewById(R.id.ride_editor_decent_value);
		mDecentUnitText = (TextView) findViewById(R.id.ride_editor_decent_unit);
		mInclineText = (TextView) findViewById(R.id.ride_editor_incline_value);
		mInclineUnitText = (TextView) findViewById(R.id.ride_editor_incline_unit);
		mRateText = (TextView) findViewById(R.id.ride_editor_climb_rate_value);
		mRateUnitText = (TextView) findViewById(R.id.ride_editor_climb_rate_unit);
		mPedelTimeText = (TextView) findViewById(R.id.ride_editor_pedel_time_value);
		mMaxSpeedText = (TextView) findViewById(R.id.ride_editor_max_speed_value);
		mCaloriesText = (TextView) findViewById(R.id.ride_editor_calories_value);
		
		mMaxSpeedUnitText = (TextView) findViewById(R.id.ride_editor_max_speed_unit);

		
		mMaxCadenceText = (TextView) findViewById(R.id.ride_editor_max_cadence_value);
		mMaxHrText = (TextView) findViewById(R.id.ride_editor_max_hr_value);
		mMaxPowerText = (TextView) findViewById(R.id.ride_editor_max_power_value);
		mMaxPowerUnitText = (TextView) findViewById(R.id.ride_editor_max_power_unit);
		mAvCadenceText = (TextView) findViewById(R.id.ride_editor_average_cadence_value);
		mAvHrText = (TextView) findViewById(R.id.ride_editor_average_hr_value);
		mAvHrUnitText = (TextView) findViewById(R.id.ride_editor_av_hr_unit);
		mAvPowerText = (TextView) findViewById(R.id.ride_editor_average_power_value);
		mNpText = (TextView) findViewById(R.id.ride_editor_normalised_power_value);
		mNpUnitText = (TextView) findViewById(R.id.ride_editor_normalised_power_unit);
		mFtpText = (TextView) findViewById(R.id.ride_editor_ftp_value);
		mIfText = (TextView) findViewById(R.id.ride_editor_if_value);
		mTssText = (TextView) findViewById(R.id.ride_editor_tss_value);
		
		mDescNpText = (TextView) findViewById(R.id.ride_editor_normalised_power_title);
		mDescFtpText = (TextView) findViewById(R.id.ride_editor_ftp_title);
		mDescIfText = (TextView) findViewById(R.id.ride_editor_if_title);
		mDescTssText = (TextView) findViewById(R.id.ride_editor_tss_title);
		mEnergyText = (TextView) findViewById(R.id.ride_editor_energy_value);
		mBalanceText = (TextView)findViewById(R.id.ride_editor_balance_value);

		mRteText = (TextView)findViewById(R.id.ride_editor_rte_value);
		mLteText = (TextView)findViewById(R.id.ride_editor_lte_value);
		mRpsText = (TextView)findViewById(R.id.ride_editor_rps_value);
		mLpsText = (TextView)findViewById(R.id.ride_editor_lps_value);
		mCpsText = (TextView)findViewById(R.id.ride_editor_cps_value);
		
		mTemperatureText = (TextView)findViewById(R.id.ride_editor_temperature_value);
		mTemperatureRangeText = (TextView)findViewById(R.id.ride_editor_temperature_range_value);
		mTemperatureUnitText = (TextView)findViewById(R.id.ride_editor_temperature_unit);
		mHcText = (TextView)findViewById(R.id.ride_editor_hc_value);
		mHcRangeText = (TextView)findViewById(R.id.ride_editor_hc_range_value);
		mHcUnitText = (TextView)findViewById(R.id.ride_editor_hc_unit);
		
		mSpText = (TextView)findViewById(R.id.ride_editor_sp_value);
		mSpRangeText	= (TextView)findViewById(R.id.ride_editor_sp_range_value);
		mSpUnitText = (TextView)findViewById(R.id.ride_editor_sp_unit);
		mHcLine = (LinearLayout)findViewById(R.id.mo2_line_hc);
		mSpLine = (LinearLayout)findViewById(R.id.mo2_line_sp);
		mtripViewBtsLine = (LinearLayout)findViewById(R.id.trip_view_bts_line);

		mTopLayout  = (LinearLayout)findViewById(R.id.ride_layout);
		mBinsTableLayout = (TableLayout)findViewById(R.id.tableLayout_bins);
		mItemTableLayout = (TableLayout)findViewById(R.id.tableLayout_items);

		mLteLayout = (LinearLayout)findViewById(R.id.lte_line);
		mRteLayout = (LinearLayout)findViewById(R.id.rte_line);
		mLpsLayout = (LinearLayout)findViewById(R.id.lps_line);
		mRpsLayout = (LinearLayout)findViewById(R.id.rps_line);
		mCpsLayout = (LinearLayout)findViewById(R.id.cps_line);

		mDistanceLine  = (LinearLayout)findViewById(R.id.distance_line);
		mRateLine  = (LinearLayout)findViewById(R.id.climb_rate_line);
		mPedalTimeLine  = (LinearLayout)findViewById(R.id.pedal_time_line);
		mCaloriesLine  = (LinearLayout)findViewById(R.id.calories_line);
		mMaxSpeedLine  = (LinearLayout)findViewById(R.id.max_speed_line);
		mMaxCadenceLine  = (LinearLayout)findViewById(R.id.max_cadence_line);
		mMaxHrLine  = (LinearLayout)findViewById(R.id.max_hr_line);
		mMaxPowerLine = (LinearLayout)findViewById(R.id.max_power_line);
		mNpFtpLine = (LinearLayout)findViewById(R.id.normalised_power_line);
		mIfTssLine = (LinearLayout)findViewById(R.id.if_tss_line);
		mEnergyLine = (LinearLayout)findViewById(R.id.energy_line);
		mBalanceLine = (LinearLayout)findViewById(R.id.balance_line);
		mTemperatureLine = (LinearLayout)findViewById(R.id.temperature_line);
		
		mWhenLine = (LinearLayout)findViewById(R.id.when_line);
		mBikeLine = (LinearLayout)findViewById(R.id.bike_line);
		mActiveLine  = (LinearLayout)findViewById(R.id.re_active_line);
		mRealLine = (LinearLayout)findViewById(R.id.re_real_line);
		mActivityLine = (LinearLayout)findViewById(R.id.linearLayout_activity);
		mWorkoutTypeLine = (LinearLayout)findViewById(R.id.linearLayout_workout_type);
		mQualityLine = (LinearLayout)findViewById(R.id.linearLayout_quality);
		mEffortLine = (LinearLayout)findViewById(R.id.linearLayout_effort);
		mListLayout  = (LinearLayout)findViewById(R.id.linearLayout_uploads);

		mActivity = (DbSpinner)findViewById(R.id.ride_editor_activity_spinner);
		mWorkoutType = (DbSpinner)findViewById(R.id.ride_editor_workout_type_spinner);
		mQuality = (DbSpinner)findViewById(R.id.ride_editor_quality_spinner);
		mEffort = (DbSpinner)findViewById(R.id.ride_editor_effort_spinner);

		mPlotBt = (Button) findViewById(R.id.re_plot_bt);
		mLapsBt = (Button) findViewById(R.id.re_laps_bt);
		mRouteBt = (Button) findViewById(R.id.re_route_bt);
		mSendBt = (Button) findViewById(R.id.re_send_bt);
		mExportBt = (Button) findViewById(R.id.re_export_bt);
		mUploadBt = (Button) findViewById(R.id.re_upload_bt);

		// Button handlers are fixed here; setButtonState and onResume decide later which buttons
		// are enabled.
		mPlotBt.setOnClickListener(m_plot_click_listener);
		mLapsBt.setOnClickListener(m_laps_click_listener);
		mRouteBt.setOnClickListener(m_route_click_listener);
		mSendBt.setOnClickListener(m_send_click_listener);
		mExportBt.setOnClickListener(m_export_click_listener);
		mUploadBt.setOnClickListener(m_send_upload_click_listener);

		final Resources resources = getResources();
		final float max_line_height = resources.getDimension(R.dimen.max_line_height);
		final int mValueEditableColour = resources.getColor(R.color.text_editable);

		// The watcher is attached before onResume sets the stored name, so its first recorded text
		// is that name.
		mWatcher = new CustomTextWatcher(mNameText);
		mNameText.addTextChangedListener(mWatcher);
		
		// The aggregate has no bin data; any other record is loaded from mUri.
		if (mUseStatic) {
			mRideData = IpBikeApplication.sAggragateData;
			mBinHandeler = null;				
		} else{
			Logger.info("About to get data for {mUri}");
			mRideData = new BikeAccDate(this, (IpBikeApplication) getApplication(), mUri);
			// Zone data is loaded only for trip rides; laps, bike records and total records skip
			// it.
			if (mLapNotRide || (mRideData.mType==BikeAccDate.BIKE_TYPE)||(mRideData.mType==BikeAccDate.TOTAL_TYPE)) {
				mBinHandeler = null;				
			} else {
				Logger.info("About to get mBinHandeler");
				mBinHandeler = new AllBinHandelers(mApp,mRideData.getId(),mRideData.mDatedStatsId);
				AllBinHandelers.SetActiveBinHandler(mBinHandeler);
				// Values below zero leave the global settings as they were. Example: FTP 250, CP
				// -1 and W' 20000 update FTP and W' but keep the previous CP.
				int ftp = mBinHandeler.getmFtp();
				int cp = mBinHandeler.getmCriticalPower();
				int wp = mBinHandeler.getmWPrime();
				Logger.info("Setting FTP to {} CP to {} wprime {}",ftp,cp,wp);
				if(ftp>=0) {
					UnitsHelperBase.setsFtp(ftp);
				}
				if(cp>=0) {
					UnitsHelperBase.setsCp(cp);	
				}
				if(wp>=0) {
					UnitsHelperBase.setsWPrime(wp);	
				}
			}
		}
		
		// Without a record the screen cannot be built, so the else branch finishes the activity.
		if (mRideData != null) {
			// Trips and laps get the pace toggle on the max speed line. Bike and total records get
			// editable max lines instead: each opens a reset dialog and is drawn with the editable
			// background and colour.
			if(( mRideData.mType != BikeAccDate.BIKE_TYPE )
				&&( mRideData.mType != BikeAccDate.TOTAL_TYPE )) {
				mMaxSpeedLine.setOnClickListener(mSpeedClickListener);
			} else {
				// click on to max-stats screen.
				mMaxSpeedLine.setOnClickListener(mMaxClickListener);
				mMaxCadenceLine.setOnClickListener(mMaxClickListener);
				mMaxPowerLine.setOnClickListener(mMaxClickListener);
				
				mLteLayout.setOnClickListener(mMaxClickListener);
				mRteLayout.setOnClickListener(mMaxClickListener);
				mLpsLayout.setOnClickListener(mMaxClickListener);
				mRpsLayout.setOnClickListener(mMaxClickListener);
				mCpsLayout.setOnClickListener(mMaxClickListener);
				mMaxHrLine.setOnClickListener(mMaxClickListener);

				mTemperatureLine.setOnClickListener(mMaxClickListener);
				mHcLine.setOnClickListener(mMaxClickListener);
				mSpLine.setOnClickListener(mMaxClickListener);

				mDistanceLine.setOnClickListener(mDistanceClickListener);

				mMaxSpeedLine.setMinimumHeight((int) (max_line_height));
				mMaxSpeedLine.setBackgroundResource(R.drawable.max_editable_shape);
				mMaxSpeedText.setTextColor(mValueEditableColour);
				
				mMaxPowerLine.setMinimumHeight((int) (max_line_height));
				mMaxPowerLine.setBackgroundResource(R.drawable.max_editable_shape);

				mLteLayout.setMinimumHeight((int) (max_line_height));
				mLteLayout.setBackgroundResource(R.drawable.max_editable_shape);
				mRteLayout.setMinimumHeight((int) (max_line_height));
				mRteLayout.setBackgroundResource(R.drawable.max_editable_shape);
				mLpsLayout.setMinimumHeight((int) (max_line_height));
				mLpsLayout.setBackgroundResource(R.drawable.max_editable_shape);
				mRpsLayout.setMinimumHeight((int) (max_line_height));
				mRpsLayout.setBackgroundResource(R.drawable.max_editable_shape);
				mCpsLayout.setMinimumHeight((int) (max_line_height));
				mCpsLayout.setBackgroundResource(R.drawable.max_editable_shape);
				
				mMaxPowerText.setTextColor(mValueEditableColour);
				mAvPowerText.setTextColor(mValueEditableColour);

				mLteText.setTextColor(mValueEditableColour);
				mRteText.setTextColor(mValueEditableColour);
				mLpsText.setTextColor(mValueEditableColour);
				mRpsText.setTextColor(mValueEditableColour);
				mCpsText.setTextColor(mValueEditableColour);

				mMaxHrLine.setMinimumHeight((int) (max_line_height));
				mMaxHrLine.setBackgroundResource(R.drawable.max_editable_shape);

				mMaxHrText.setTextColor(mValueEditableColour);
				mAvHrText.setTextColor(mValueEditableColour);

				mMaxCadenceLine.setMinimumHeight((int) (max_line_height));
				mMaxCadenceLine.setBackgroundResource(R.drawable.max_editable_shape);

				mMaxCadenceText.setTextColor(mValueEditableColour);
				mAvCadenceText.setTextColor(mValueEditableColour);


				mDistanceLine.setMinimumHeight((int) (max_line_height));
				mDistanceLine.setBackgroundResource(R.drawable.max_editable_shape);

				mDistanceText.setTextColor(mValueEditableColour);
				
				mTemperatureLine.setMinimumHeight((int) (max_line_height));
				mTemperatureLine.setBackgroundResource(R.drawable.max_editable_shape);
				mTemperatureRangeText.setTextColor(mValueEditableColour);
				mTemperatureText.setTextColor(mValueEditableColour);

				mHcLine.setMinimumHeight((int) (max_line_height));
				mHcLine.setBackgroundResource(R.drawable.max_editable_shape);
				mHcRangeText.setTextColor(mValueEditableColour);
				mHcText.setTextColor(mValueEditableColour);

				mSpLine.setMinimumHeight((int) (max_line_height));
				mSpLine.setBackgroundResource(R.drawable.max_editable_shape);
				mSpRangeText.setTextColor(mValueEditableColour);
				mSpText.setTextColor(mValueEditableColour);
			}
			// FTP can be set for everything except laps, which take their FTP from the parent trip
			// in onResume.
			if( ! mLapNotRide ){
				mNpFtpLine.setOnClickListener(mFtpClickListener);
				mNpFtpLine.setMinimumHeight((int) (max_line_height));
				mNpFtpLine.setBackgroundResource(R.drawable.max_editable_shape);
				mFtpText.setTextColor(mValueEditableColour);				
			}
			// Active and real speed lines toggle pace for every record type.
			mActiveLine.setOnClickListener(mSpeedClickListener);
			mRealLine.setOnClickListener(mSpeedClickListener);
			// For trips and laps the max power line cycles power units; bike and total records
			// keep the reset listener set above.
			if(( mRideData.mType != BikeAccDate.BIKE_TYPE )
			&& (mRideData.mType != BikeAccDate.TOTAL_TYPE)){
				// click on to power display.
				mMaxPowerLine.setOnClickListener(mPowerClickListener);
			}
			// Classification spinners and the bike line exist only for trips; other types hide
			// them along with the file name line.
			if (mRideData.mType == BikeAccDate.TRIP_TYPE){
				mActivity.setDb(IpBikeDbProvider.CONTENT_URI_ACTIVITIES, sProjection, sFrom);				
				mWorkoutType.setDb(IpBikeDbProvider.CONTENT_URI_WORKOUT_TYPES, sProjection, sFrom);				
				mQuality.setDb(IpBikeDbProvider.CONTENT_URI_QUALITY_TYPES, sProjection, sFrom);				
				mEffort.setDb(IpBikeDbProvider.CONTENT_URI_EFFORT_TYPES, sProjection, sFrom);
				
				mActivityLine.setVisibility(View.VISIBLE);
				mWorkoutTypeLine.setVisibility(View.VISIBLE);
				mQualityLine.setVisibility(View.VISIBLE);
				mEffortLine.setVisibility(View.VISIBLE);
				
				mBikeLine.setVisibility(View.VISIBLE);
			} else {
				mActivityLine.setVisibility(View.GONE);
				mWorkoutTypeLine.setVisibility(View.GONE);
				mQualityLine.setVisibility(View.GONE);
				mEffortLine.setVisibility(View.GONE);
				mFileNameLine.setVisibility(View.GONE);

				mBikeLine.setVisibility(View.GONE);
			}

			// Name and description take focus only in edit mode, so view mode cannot change them.
			mNameText.setFocusable(mEdit);
			mNameText.setFocusableInTouchMode(mEdit);
			mNameText.setClickable(mEdit);

			mDescText.setFocusable(mEdit);
			mDescText.setFocusableInTouchMode(mEdit);
			mDescText.setClickable(mEdit);
			
			// Plot, laps, route, send and export buttons and the description are shown only for
			// trips.
			if (mRideData.mType != BikeAccDate.TRIP_TYPE ) {
				mtripViewBtsLine.setVisibility(View.GONE);
				mDescText.setVisibility(View.GONE);
			}

			// The aggregate has no single name, bike, date or file, so those lines are hidden.
			if (mUseStatic) {
				mNameText.setVisibility(View.GONE);
				mBikeLine.setVisibility(View.GONE);
				mWhenLine.setVisibility(View.GONE);
				mFileNameLine.setVisibility(View.GONE);
			}
			
			String type;
			if (mLapNotRide) {
				type = getString(R.string.lap);
			} else if (mUseStatic) {
				type = getString(R.string.agregate);
			} else {
				type = getString(R.string.ride);
			}
			// Title is "edit" or "view" with the record kind, e.g. the view string formatted with
			// the lap label for a lap opened by VIEW.
			final String title = mEdit ? getString(R.string.ride_edit,type)
					: getString(R.string.ride_view,type);
			mTitleText.setText(title);
			// Bin tables are appended in this order, each only when the ride recorded the matching
			// value: heart rate, power, cadence, speed, gears, gearing, lights, fork, shock,
			// incline, W' balance, air speed and wind speed.
			if( !mLapNotRide && (mBinHandeler!=null)) {
				// We don't do these for laps
				if(mRideData.mHrBeats>0) {
					// The last argument scales bin limits for display; 1 leaves them as stored.
					setupBinTable(mBinsTableLayout, mBinHandeler.getHrBinner(),R.string.ride_editor_hr_range_title,1);
				}
				if(mRideData.mWattSeconds>0.0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getPowerBinner(),R.string.ride_editor_power_range_title,1);				
				}

				if(mRideData.mPedleRevs>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(2),R.string.cadence_zones,1);				
				}
				
				// Speed bins use the unit helper's speed factor, so limits appear in the user's
				// speed unit.
				if(mRideData.mOrd.getDistanceInt()>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(3),R.string.speed_zones,(float) UnitsHelperBase.getsToSpeedFactor());				
				}
				
				// Gear tables need shifter time. Front gears need front accumulation above 1; the
				// rear gear table and the gear table both need rear accumulation above 1.
				if(mRideData.mShifterTime.getTime()>0) {
					if(mRideData.mShFrontAcc>1.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(4),R.string.front_gear,1);				
					}
					if(mRideData.mShRearAcc>1.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(5),R.string.rear_gear,1);				
					}
					if(mRideData.mShRearAcc>1.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(15),R.string.gear_zones,1);				
					}
				}
				
				// The factor turns metres into centimetres (100) or inches (39.37008): a limit of
				// 2.1 shows as 210 metric or 83 imperial after rounding in toScaledInt.
				if(mRideData.mPedleRevs>0) {
					// gearing shown in inches or centimetres
					float factor = 100.0f;
					if (UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL) {
						factor = 39.37008f;
					}
					
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(6),R.string.gearing_zones,factor);				
				}
				
				// Each light gets a table only when the ride has light time and that light's
				// accumulator is above zero.
				if(mRideData.mLightTime.getTime()>0) {
					if(mRideData.mLightAcc[0]>0.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(7),R.string.light1_zones,1);
					}
					if(mRideData.mLightAcc[1]>0.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(8),R.string.light2_zones,1);
					}
				}

				if(mRideData.mForkTime.getTime()>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(9),R.string.fork_zones,1);				
				}
				if(mRideData.mShockTime.getTime()>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(10),R.string.shock_zones,1);				
				}
				// The incline table appears when any climbing or descending was recorded.
				if((mRideData.mAccent.getAltitude()+mRideData.mDecent.getAltitude())>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(11),R.string.incline_zones,1);
				}
				
				// W' balance limits are scaled by 0.001, so a stored limit of 20000 shows as 20.
				if(mRideData.mWbalanceAcc>0.0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(14),R.string.wbalance_zones,0.001f);
				}
				// Air speed and wind speed tables both depend on air speed data and use the user's
				// speed factor.
				if(mRideData.mAirSpeedAcc>0.0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(12),R.string.air_speed_zones,(float) UnitsHelperBase.getsToSpeedFactor());
				}
				if(mRideData.mAirSpeedAcc>0.0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(13),R.string.wind_speed_zones,(float) UnitsHelperBase.getsToSpeedFactor());
				}
			}
			
			// When validateDate reports false the record is saved to its URI straight away.
			if (mRideData.validateDate() == false ) {
				mRideData.SaveToUri(true);
			}

		} else {
			Logger.error("mRideData null exiting");
			AnaliticsWrapper.genericError("RideEditor", "mRideData null", null);
			finish();
			return;
		}

		// Long presses on the uploads list open the context menu built in onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);

		Logger.info("RideEditor onCreate exit");

	} // onCreate

	/**
	 * Saves the scroll position and power units
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The scroll position and power unit survive recreation; the unit is stored as its
		// ordinal.
		super.onSaveInstanceState(outState);
		//save data
		mScrollPos = mScrollView.getScrollY();
		Logger.debug("onSaveInstanceState pos :{}",mScrollPos);
		outState.putInt("Scroll_veiw_ScrollY",mScrollPos);
		outState.putInt("mPowerUnits",mPowerUnits.ordinal());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// restore data
		mScrollPos = 0;
		// Restoring the unit through values()[ordinal] relies on the enum keeping its order
		// between runs.
		if (savedInstanceState!=null) {
			mScrollPos = savedInstanceState.getInt("Scroll_veiw_ScrollY");
			mPowerUnits = UnitsHelperBase.PowerUnit.values()[savedInstanceState.getInt("mPowerUnits")];
		}
		Logger.trace("onRestoreInstanceState pos :{}",mScrollPos);
		// Scrolls straight to the saved offset; onResume scrolls again after layout.
		mScrollView.scrollTo(0, mScrollPos);
	}

	/**
	 * Builds a bin table and fills it with data
	 * @param layout the layout to use
	 * @param newBin the bins
	 * @param titleId resource id of the table title
	 * @param scale the scale factor for units
	 */
	protected void setupBinTable(TableLayout layout,NewBinHandeler newBin,int titleId,float scale) {
		// Two passes over the bins: the first sums all bin times for percentages, the second adds
		// a title row and then one row per bin holding time. Rows show label, percentage and time,
		// plus distance and speed columns when the bin has distance.
		Logger.debug("RideEditor setupBinTable entry");
		
		// here we will build the bin table rows
		TableLayout.LayoutParams tableLayoutParams;
		TableRow.LayoutParams tableRowParams;
		TableRow.LayoutParams tableRowFillParams;
		// Rows wrap their content; the title uses the fill width so it can be centred across the
		// table.
		tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
		tableRowFillParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);

		// get vals for tpaddingin pixels
		// Get the screen's density scale
		final float scale2 = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		int tpadding = (int) (scale2 * 2.0f);

		// Helpers are reused for each row and reset through their setters.
		TimeHelper th = new TimeHelper();
		DistanceHelper dh = new DistanceHelper();
		SpeedHelper sh = new SpeedHelper();
		PercentageHelper per = new PercentageHelper();
		TextView tv;

		// Example: bins of 300, 600 and 300 seconds give a total of 1200, so the first row shows
		// 25%.
		int totalTime = 0;
		for (int i=0;i<newBin.getBinCount();i++) {
			totalTime+=newBin.getBinTime(i);
		}


		// The title row is added just before the first non-empty bin, so a handler whose bins are
		// all empty adds nothing to the layout.
		boolean firstRow = true;
		int rowCount=1;
		boolean gotDistance=false;
		for (int i=0;i<newBin.getBinCount();i++) {
			// Bins with no time are skipped entirely, which also keeps the percentage divisor
			// non-zero for every row drawn.
			if (newBin.getBinTime(i)>0) {
				if (firstRow) {
					firstRow = false;
					tv = new TextView(this);
					tv.setLayoutParams(tableRowFillParams);
					tv.setText(getString(titleId));
					tv.setTextAppearance(this, R.style.ride_history_range_title);
					tv.setBackgroundColor(getResources().getColor(R.color.colourPrimary));
					// Centre the text
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.addView(tv);
				}
				th.setTime(newBin.getBinTime(i));
				per.setPer(newBin.getBinTime(i) * 100.0f / totalTime);
				TextView tp;
				TextView td;
				TextView du;
				TextView sp;
				TextView su;
				TextView tt;
				// Distance columns are decided per row, so rows in one table can have three or
				// seven cells.
				gotDistance = newBin.getBinDistance(i) > 0;
				TableRow tr = new TableRow(this);
				tr.setLayoutParams(tableLayoutParams);
				tp = new TextView(this);
				tp.setLayoutParams(tableRowParams);
				tp.setPadding(tpadding, 0, tpadding, 0);
				tv = new TextView(this);
				tv.setLayoutParams(tableRowParams);
				tv.setPadding(tpadding, 0, tpadding, 0);
				tt = new TextView(this);
				tt.setLayoutParams(tableRowParams);
				// Cell order is label, percentage, time, then distance, distance unit, speed and
				// speed unit.
				tt.setPadding(tpadding*2, 0, 0, 0);
				tr.addView(tt);
				tr.addView(tp);
				tr.addView(tv);
				if (gotDistance) {
					td = new TextView(this);
					td.setLayoutParams(tableRowParams);
					td.setPadding(tpadding, 0, tpadding, 0);
					du = new TextView(this);
					du.setLayoutParams(tableRowParams);
					sp = new TextView(this);
					sp.setLayoutParams(tableRowParams);
					sp.setPadding(tpadding, 0, tpadding, 0);
					su = new TextView(this);
					su.setLayoutParams(tableRowParams);
					tr.addView(td);
					tr.addView(du);
					tr.addView(sp);
					tr.addView(su);
				} else {
					td = null;
					sp = null;
					du = null;
					su = null;
				}
				tp.setText(per.getPercentageString()+"%");
				tp.setTextAppearance(this, R.style.ride_history_value_vsmall);
				tv.setText(th.getTimeStringShort(-1));
				tv.setTextAppearance(this, R.style.ride_history_value_vsmall);
				// Label is the bin index and its scaled upper limit: index 2 with limit 95.4 and
				// scale 1 shows "2 <=95 ".
				tt.setText(i+" <="+toScaledInt(newBin.getBinMax(i), scale)+" ");
				tt.setTextAppearance(this, R.style.ride_history_title);
				if (gotDistance) {
					dh.setDistance(newBin.getBinDistance(i));

					// Speed or pace for the bin comes from its time and distance, so it is an
					// average over the time spent in that bin.
					sh.setSpeed(th.getTime(),dh.getDistanceInt());
					td.setText(dh.getDistanceString());
					td.setTextAppearance(this, R.style.ride_history_value_vsmall);
					du.setText(IpBikeApplication.getDistanceUnitsString());
					du.setTextAppearance(this, R.style.ride_history_unit_left_vsmall);

					sp.setText(sh.getLongPaceOrSpeed(mPaceNotSpeed));
					sp.setTextAppearance(this, R.style.ride_history_value_vsmall);
					su.setText(IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));
					su.setTextAppearance(this, R.style.ride_history_unit_left_vsmall);
				}

				// rowCount starts at 1, so the first data row uses the odd colour.
				if ((rowCount&1)==0) {
					tr.setBackgroundColor(BACKGROUND_COLOUR_EVEN);
				} else {
					tr.setBackgroundColor(BACKGROUND_COLOUR_ODD);
				}
				rowCount++;
				layout.addView(tr);
			}
		}

		// Label column can shrink, percentage and time columns stretch.
		layout.setColumnShrinkable(0, true);
        layout.setColumnStretchable(1, true);
        layout.setColumnStretchable(2, true);
        // gotDistance holds the value for the last non-empty bin; when true, the two unit columns
        // (4 and 6) are made shrinkable and stretchable.
        if (gotDistance) {
            layout.setColumnShrinkable(4, true);
            layout.setColumnShrinkable(6, true);
            layout.setColumnStretchable(4, true);
            layout.setColumnStretchable(6, true);
        }
		Logger.debug("RideEditor setupBinTable exit");
	}

	/**
	 * Builds the item table from the items list and fills it with data
	 */
	protected void setupItems() {
		// Rebuilds the item table: every item of the user-defined item list whose sensors the ride
		// has is evaluated for each instance, and a row is added unless the value is empty or
		// zero. Rows are grouped under header rows, and user-expression rows open the item editor.
		Logger.info("RideEditor setupItems entry");
		// Cleared first because updateScreen calls this after every toggle or reset.
		mItemTableLayout.removeAllViews();
		int flags;
		if (mRideData!=null) {
			// Sensor bits recorded for the ride; with no record a fixed mask is used in its place.
			flags = mRideData.getSenorFlags();
		} else {
			flags = 0xffffff;
		}
		Logger.trace("setupItems Flags :{}",flags);

		ArrayList<Item> listToUse;
		listToUse = ItemUserDef.getItemList();

		TableLayout.LayoutParams tableLayoutParams;
		TableRow.LayoutParams tableRowParams;
		TableRow.LayoutParams tableRowFillParams;
		tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT);
		tableRowFillParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);

		TextView tv;

		// get vals for tpaddingin pixels
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		int tpadding = (int) (scale * 5.0f);


		String display;
		String lastDisplayGroup = "";


		Item item;

		// Sensors are started and the item cache cleared so user items evaluate against this ride;
		// sSaveDbVars is off while rows are built and switched back on after the loop.
		ItemUserDef.StartSensors();
		ItemUserDef.clearCache();
		ItemUserDef.sSaveDbVars = false;

		if (IpBikeApplication.sDebugUserItem) {
			ItemUserDef.initLogging();
		}

		boolean wantedSensor;
		int rowCount = 0;

		for (int i=0;i<listToUse.size();i++) {
			// check for sensor we have
		    item = listToUse.get(i);

			// Only items flagged isWhatStyle are considered.
			if (item.isWhatStyle) {
				// All of the item's sensor bits must be present: item bits 0110 with ride bits
				// 0111 pass, ride bits 0101 do not.
				wantedSensor = ((item.mSensorFlags & flags) == item.mSensorFlags);

				if (wantedSensor) {
					// Ok we got this sensor
					for (int instance = 0 ;instance<item.mMaxInstances;instance++) {

						// Built-in items use their display getter; user-defined items, unless
						// disabled for history, reset their variables and start a tick before
						// evaluation; anything else gets null and is skipped.
						if (item.mGetStringDisplay!=null) {
							display = item.mGetStringDisplay.getStringDisplay(mRideData, -1, instance, this, false);
						} else {
							if ((item.mGetStringDisplayUserDefined!=null) && (!item.mDisableHistoryDisplay)) {
								ItemUserDef item2= ((ItemUserDef) item);
								item2.clearVars();
								item2.startTick();
								display = item.mGetStringDisplayUserDefined.getStringDisplay(mRideData, -1, instance, this, false);
								Logger.debug("RideEditor got UDI value for : {} instance :{} value : {}",item.mName,instance,display);
							} else {
								display = null;
							}

						}
						// Rows are dropped for null, empty, "0:00" or "0:00:00" values.
						boolean canDisplay = display!=null;
						if (canDisplay) {
							if (display.equals("")) {
								canDisplay = false;
							}
						}
						if (canDisplay) {
							if (display.equals("0:00")) {
								canDisplay = false;
							}
						}
						if (canDisplay) {
							if (display.equals("0:00:00")) {
								canDisplay = false;
							}
						}

						// Numbers equal to zero are dropped too, after removing a percent sign:
						// "0%" and "0.0" are hidden, "12.5" is shown, and text that does not
						// parse, such as "N/A", is shown.
						if (canDisplay) {
							// If a number check not zero
							// check for percentage and bite that.
                            String displayValueForCheck = display;
							if (display.contains("%")) {
                                displayValueForCheck = display.replace("%", "");
							}
							try {
								double intD = Double.parseDouble(displayValueForCheck);
								if (intD == 0) {
									canDisplay = false;
								}
							} catch(Exception e) {
								// if not number then ok to display
								canDisplay = true;
							}
						}
						if (canDisplay) {
							// A header row is added whenever the group differs from the previous
							// row's group, so consecutive items of one group share a header.
							if (!lastDisplayGroup.equals(item.getDisplayGroup(this))) {
								lastDisplayGroup = item.getDisplayGroup(this);
								tv = new TextView(this);
								tv.setLayoutParams(tableRowFillParams);
								tv.setText(lastDisplayGroup);
								tv.setTextAppearance(this, R.style.ride_history_range_title);
								tv.setBackgroundColor(getResources().getColor(R.color.colourPrimary));
								// Centre the text
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								mItemTableLayout.addView(tv);
	
							}

							TextView tp;
							TextView tt;
							TextView tu;
							// Each row holds name, value and unit.
							TableRow tr = new TableRow(this);
							tr.setLayoutParams(tableLayoutParams);

							tp = new TextView(this);
							tp.setLayoutParams(tableRowParams);
							tp.setPadding(tpadding, 0, tpadding, 0);
							tt = new TextView(this);
							tt.setLayoutParams(tableRowParams);
							tt.setPadding(tpadding, 0, tpadding, 0);
							tu = new TextView(this);
							tu.setLayoutParams(tableRowParams);
							tr.addView(tt);
							tr.addView(tp);
							tr.addView(tu);

							tp.setText(display);
							tp.setTextAppearance(this, R.style.ride_history_value_center);
							
							// Underscores in names become spaces, and items with several instances
							// get the instance number appended, e.g. "Power 1".
							tt.setText(item.getDisplayName(this).replace('_', ' ') + (item.mMaxInstances>1?(" " + instance):""));
                            tt.setTextAppearance(this, R.style.ride_history_title);

							tu.setTextAppearance(this, R.style.ride_history_unit);
							String unitText = item.getUnitString(-1);

							// Power items follow the screen's current power unit instead of their
							// own unit, and tapping them cycles the unit like the max power line.
							if (item.mUnitsChoice == IpBikeApplication.sPowerUnitsArray) {
								unitText = IpBikeApplication.sPowerUnitsArray[mPowerUnits.ordinal() + 1];
								tr.setOnClickListener(mPowerClickListener);
							}
							// Unit text falls back to the item's unit resource id, then to an
							// empty string.
							if (unitText != null) {
								tu.setText(unitText);
							} else {
								int id = item.GetUnitId();
								if (id > 0) {
									tu.setText(id);
								} else {
									tu.setText("");
								}
							}

							// rowCount starts at 0 here, so the first data row uses the even
							// colour.
							if ((rowCount&1)==0) {
								tr.setBackgroundColor(BACKGROUND_COLOUR_EVEN);
							} else {
								tr.setBackgroundColor(BACKGROUND_COLOUR_ODD);
							}
							tt.setGravity(Gravity.CENTER_VERTICAL);
							tp.setGravity(Gravity.CENTER_VERTICAL);
							tu.setGravity(Gravity.CENTER_VERTICAL);
							mItemTableLayout.addView(tr);
							rowCount++;

							// User-expression rows get the editable background and, through
							// mViewUdiMap, open their item in the editor.
							if (item.mGroup.equals("User expression")) {
								tr.setBackgroundResource(R.drawable.max_editable_shape);
								tr.setOnClickListener(mUserDefClickListener);
                                if (mViewUdiMap==null) {
                                    mViewUdiMap = new HashMap<View, ItemUserDef>();
                                }
                                mViewUdiMap.put(tr,(ItemUserDef)item);
                            }
						}
					}
				}
			}
		}

		ItemUserDef.sSaveDbVars = true;

		if (IpBikeApplication.sDebugUserItem) {
			ItemUserDef.StopLogging();
		}


		// The name column can shrink and the unit column stretches.
		mItemTableLayout.setColumnShrinkable(0, true);
		mItemTableLayout.setColumnStretchable(2, true);
		Logger.info("RideEditor setupItems exit");
	}

	/**
	 * True only when the .ipp file exists, its parse has finished and gave records (mIppActivity
	 * set); during loading it is false.
	 */
	protected boolean haveDataFile() {
		boolean result = false;
		if (mRideData!=null) {
			File file	=	IpBikeApplication.GetLoggingFile(".ipp", mRideData.getFileName(), false);
			
			if ((!mLoading)&&(file!=null)&&(file.exists())&&(mIppActivity!=null)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Plot, route, export and upload follow haveDataFile; laps are enabled separately in onResume.
	 */
	protected void setButtonState() {
		boolean data = haveDataFile();
		mPlotBt.setEnabled(data);
		mRouteBt.setEnabled(data);
		mExportBt.setEnabled(data);
		mUploadBt.setEnabled(data);
	}

	@Override
	protected void onResume() {
		// Brings the screen up to date: handles a pending restart, starts the .ipp parse, runs the
		// next queued send action, counts laps, shows name, description, date and bike, loads the
		// bike list, redraws, rebuilds the upload target list from preferences and opens any
		// pending bike or date dialog.
		Logger.info("RideEditor onResume entry");
		super.onResume();
		Cursor cursor = null;
		// A pending restart finishes this instance and starts a new one from the same intent,
		// switched to edit the already inserted ride when no import is pending. The
		// static flag is cleared first so the new instance does not restart again, and the return
		// skips the rest of the setup.
		if( mNeedRestart ) {
			Logger.info("onResume Restarting RideEditor");
			finish();
			mNeedRestart = false;
			Intent new_intent = getIntent();
			// After an INSERT without import the ride already exists, so the restart opens it by
			// EDIT and does not insert a second ride.
			if (Intent.ACTION_INSERT.equals(new_intent.getAction()) && (mImpFile == null)) {
				new_intent.setAction(Intent.ACTION_EDIT);
				new_intent.setData(mUri);
			}
			startActivity(new_intent);
			return;
		}

		// When the app-wide exit flag is set it is cleared and finish is requested; the rest of
		// this method still runs.
		if (IpBikeApplication.sRideEditorExit == true) {
			IpBikeApplication.sRideEditorExit = false;
			finish();
		}
		Logger.debug("RideEditor onResume() Uri:{}", mRideData.getUri());
		// Edits are counted from this point; onPause saves only if something changes after here.
		mChange = false;

		// Set name of ride.
		String name = mRideData.getName();
		if (name != null) {
			// The first text set here reaches the name watcher, which keeps it as the original
			// name.
			mNameText.setTextKeepState(name);
		}

		// Change the upload bt to upload.

		mUploadBt.setText(R.string.bt_upload);

		// If there is a readable .ipp file for this ride, set it up in the background.
		if (!mLapNotRide && (mImpFile == null)) {
			// The parse runs in the background and finishes by refreshing button states; laps and
			// pending imports skip it.
			final File fileOld = IpBikeApplication.GetLoggingFile(".ipp", mRideData.getFileName(), false);

			if ((fileOld != null) && fileOld.canRead()) {
				mTask = new SetupIppActivity();
				mTask.execute(fileOld);
			}
		}

		// Starts the next queued send action, so queued actions run one at a time as the user
		// returns from each send.
		checkSendActions();

		setButtonState();

		// Laps are counted for rides only; the aggregate leaves cursor null and the laps button
		// disabled.
		if (!mUseStatic) {
			String where = "trip=" + mUri.getLastPathSegment();
			// Get our trips laps.
			cursor = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_LAPS, new String[] { "_id" }, where, null, null);
		}
		if (cursor != null) {
			// With laps the label gets the count appended, e.g. three laps append " (3)" to the
			// laps label.
			if (cursor.getCount() > 0) {
				mLapsBt.setEnabled(true);
				mLapsBt.setText(getString(R.string.bt_laps) + " (" + cursor.getCount() + ")");
			} else {
				mLapsBt.setText(getString(R.string.bt_laps));
				mLapsBt.setEnabled(false);
			}
			cursor.close();
		} else {
			mLapsBt.setText(getString(R.string.bt_laps));
			mLapsBt.setEnabled(false);
		}
		// The uploads list is shown only for trips.
		if (mRideData.mType == BikeAccDate.TRIP_TYPE) doList();
		else mListLayout.setVisibility(View.GONE);

		// A null description shows as empty.
		String descString = mRideData.mDescription;
		if (descString == null) descString = "";

		mDescText.setTextKeepState(descString);

		String filename = mRideData.getFileName();
		if (filename == null)
			filename = "";
		mFileNameText.setText(filename);

		// Get our trip date.
		String dateString = "";

		// inputDateFormat Based on mDate string format
		SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		// The stored date string is parsed with the fixed pattern; a string that does not match
		// yields null, and the date line stays blank.
		ParsePosition pos = new ParsePosition(0);
		Date createdDate = inputDateFormat.parse(mRideData.mDate, pos);
		if (createdDate != null) {
			try {
				dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(createdDate);
			} catch (Exception e) {
				dateString = "";
			}
		}

		mDateTimeText.setText(dateString);

		// Laps read bike and FTP from their parent trip, rides from themselves.
		BikeAccDate lFallback;
		if (mLapNotRide) {
			int trip = mRideData.mTrip;
			// Get the laps trip data.
			Uri tripUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, trip);
			lFallback = new BikeAccDate(this, mApp, tripUri);
		} else {
			lFallback = mRideData;
		}
		// The aggregate has no bike, so the bike text is hidden for it.
		if (!mUseStatic && (lFallback != null)) {
			// A lap takes its ftp from its trip.
			if (mLapNotRide) {
				mRideData.setFtp(lFallback.getFtp());
			}
			int bikeId = lFallback.mBike;
			// Bike ids above zero are looked up; others leave the bike text empty.
			if (bikeId > 0 ) {
				Uri bikeUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bikeId);
				// Columns by position: 0 name, 1 pace_not_speed, 2 fake_power_mode.
				Cursor bikeCursor = getContentResolver().query(bikeUri, new String[] { "name", "pace_not_speed", "fake_power_mode" }, null, null, null);
				if( bikeCursor.moveToFirst() ) {
					mBikeText.setText(bikeCursor.getString(0));
					// The bike's stored pace setting applies only until the user toggles pace on
					// this screen.
					if( !mPaceNotSpeedSet ) {
						mPaceNotSpeed = false;
						RecordItem.sPaceNotSpeed = false;

						 try {
							mPaceNotSpeed = (bikeCursor.getInt(1)!=0);
							RecordItem.sPaceNotSpeed = mPaceNotSpeed;
							mGovss =  (bikeCursor.getInt(2)==9);
						 } catch(Exception e) {};
					}
				} else {
					// A missing bike row shows a placeholder with the id and is reported.
					mBikeText.setText("no name id="+bikeId);
					Logger.error("RideEditor onResume() Failed to get bike name for id:{} Ride uri was:{}", bikeId, mUri);
					AnaliticsWrapper.genericError( "RideEditor", "onResume Failed to get bike name for id", new String[]{ "id :" + bikeId, "mUri :" + mUri});
				}
				bikeCursor.close();
			} else {
				Logger.info("Bad bike ID for ride :{}", bikeId);
				mBikeText.setText("");
			}

			// Get Bike List and setup click handler
			cursor = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, new String[] { "_id", "name", "totals_id" }, "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, null);
			// Arrays are refilled only when at least one bike matches the filter; with more than
			// one bike the bike line becomes tappable for changing bikes.
			if ((cursor != null) && (cursor.getCount() >= 1)) {
				mBikeNames = new String[cursor.getCount()];
				mBikeIds = new int[cursor.getCount()];
				mBikeStatIds = new int[cursor.getCount()];
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					mBikeNames[i] = cursor.getString(1);
					mBikeIds[i] = cursor.getInt(0);
					mBikeStatIds[i] = cursor.getInt(2);
					cursor.moveToNext();
				}

				if (cursor.getCount() > 1) {
					Resources res = getResources();
					float lineHeight = res.getDimension(R.dimen.max_line_height);
					int textColor = res.getColor(R.color.text_editable);
					mBikeLine.setMinimumHeight((int) lineHeight);
					mBikeLine.setBackgroundResource(R.drawable.max_editable_shape);
					mBikeText.setTextColor(textColor);
					mBikeLine.setOnClickListener(mBikeClickListener);
				} else {
					// A single bike leaves nothing to change to, so the bike line stays plain.
					mBikeLine.setOnClickListener(null);
				}
			} else {
				// With no bikes the arrays are cleared and the line is not tappable.
				mBikeNames = null;
				mBikeIds = null;
				mBikeStatIds = null;
				mBikeLine.setOnClickListener(null);
			}
			if (cursor != null) {
				cursor.close();
			}
			mBikeText.setVisibility(View.VISIBLE);
		} else {
			mBikeText.setVisibility(View.GONE);
		}

		// Redraws with the bike's pace setting now known.
		updateScreen();

		// Send actions come from the saved list file, or an empty list when there is none.
		File listFile = IpBikeApplication.GetSendListFile();

		Logger.trace("SendAction  mListFile :{}", listFile);

		if (listFile != null && listFile.exists()) {
			mSendActions = SendAction.readActions(listFile);
			Logger.info("SendExtrasDialog onCreate list size :{}", mSendActions.size());
		} else {
			mSendActions = new ArrayList<SendAction>();
			Logger.info("SendExtrasDialog onCreate new empty list");
		}

		// The target list is rebuilt each resume so new sites or send actions show up.
		mSites = IpBikeApplication.getOpenFitApiSites();

		// Size is built-ins plus sites plus send actions; cnt runs across all three groups, so
		// with 13 built-ins, site 0 sits at 13.
		mUploadTargets = new String[sUploadTargets.length + mSites.getCount() + mSendActions.size()];
		mSelectedUploadTargets = new boolean[mUploadTargets.length];

		// Ticks are stored per group with their own key prefix and an index within the group.
		SharedPreferences settings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);

		int cnt = 0;
		for (int i = 0; i < sUploadTargets.length; i++) {
			mUploadTargets[cnt] = sUploadTargets[i];
			mSelectedUploadTargets[cnt] = settings.getBoolean("mSelectedUploadTargetsMain_" + i, false);
			cnt++;
		}

		for (int i = 0; i < mSites.getCount(); i++) {
			mUploadTargets[cnt] = mSites.getSiteName(i);
			mSelectedUploadTargets[cnt] = settings.getBoolean("mSelectedUploadTargetsOpenFit_" + i, false);
			cnt++;
		}

		for (int i = 0; i < mSendActions.size(); i++) {
			mUploadTargets[cnt] = mSendActions.get(i).getmName();
			mSelectedUploadTargets[cnt] = settings.getBoolean("mSelectedUploadTargetsSendAction_" + i, false);
			cnt++;
		}

		// Export ticks use the same preference keys SaveRideTask reads.
		for (int i = 0; i < sFileTypes.length; i++) {
			mSelectedFileTypes[i] = settings.getBoolean("mSelectedFileTypes_" + i, false);
		}

		// Posted so it runs after the pending layout pass, when the content height is known and
		// the offset can be reached.
		mScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger.trace("mScrollView scrollTo :{}", mScrollPos);
				mScrollView.scrollTo(0, mScrollPos);
			}
		}, 1);

		// A pending import first needs a bike; choosing one runs importForBike.
		if( mImpFile != null ) {
			showDialog(DIALOG_DO_MANUAL_BIKE);
		}

		// Cleared before showing so the date dialog opens once per restart.
		if( mNeedTimeSet ) {
			mNeedTimeSet = false;
			showDialog(DIALOG_DO_DATE_SET);
		}

		// Reports the ride's binned figures and unit settings.
		LogEvent("RideEditor_OnResume");

		Logger.info("RideEditor onResume exit");
	}

	/**
	 * Fills every summary field from mRideData using the current pace and power settings, rebuilds
	 * the item table and then sets line visibility; it is called after any change that affects
	 * what is shown.
	 */
	private void updateScreen() {

		// Update list screen items.
		setupItems();

		// Update the summary.
		mDistanceText.setText(mRideData.mOrd.getDistanceString());
		// Units come from application settings, so they follow the user's unit choice.
		mDistanceUnitText.setText(IpBikeApplication.getDistanceUnitsString());

		mActiveTimeText.setText(mRideData.mActiveTime.getTimeString(-1));
		// Active and real speeds honour the pace toggle in both value and unit.
		mActiveSpeedText.setText(mRideData.getActiveSpeed().getLongPaceOrSpeed(mPaceNotSpeed));
		mActiveSpeedUnitText.setText(IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));

		mRealTimeText.setText(mRideData.mTotalTime.getTimeString(-1));
		mRealSpeedText.setText(mRideData.getRealSpeed().getLongPaceOrSpeed(mPaceNotSpeed));
		mRealSpeedUnitText.setText(IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));

		mAccentText.setText(mRideData.mAccent.getAltitudeString());
		mAccentUnitText.setText(IpBikeApplication.getAltitudeUnitsString());

		mDecentText.setText(mRideData.mDecent.getAltitudeString());
		mDecentUnitText.setText(IpBikeApplication.getAltitudeUnitsString());

		mAvHrUnitText.setText(IpBikeApplication.getHrUnitsString());

		// With percent units the last character (the percent sign) is cut from the value and shown
		// as the unit: "4.2%" becomes "4.2" and "%".
		String inclineString = mRideData.getRmsIncline().getInclineString();
		if (IpBikeApplication.sInclineUnits == UnitsHelperBase.InclineUnits.PERCENT && inclineString != null) {
			String inclineValuString = inclineString.substring(0, inclineString.length() - 1);
			mInclineText.setText(inclineValuString);
			mInclineUnitText.setText("%");
		} else {
			mInclineText.setText(inclineString);
			mInclineUnitText.setText("");
		}

		mRateText.setText(mRideData.getIntervalRate().getClimbRateString());
		mRateUnitText.setText(IpBikeApplication.getAltitudeRateUnitsString());
		// Use this code to show the climb rate line of data for rides that are almost entirely climb or decent .
		float tmp = mRideData.mAccent.getAltitude()/(mRideData.mAccent.getAltitude() + mRideData.mDecent.getAltitude());
		// tmp is the share of ascent in total climbing: 900 up and 100 down gives 0.9 and shows
		// the line, 500 and 500 gives 0.5 and hides it; with no climbing at all 0/0 is NaN, both
		// tests fail and the line is hidden.
		if( (tmp > 0.8f) || (tmp < 0.2f)) {
			mRateLine.setVisibility(View.VISIBLE);
		} else {
			mRateLine.setVisibility(View.GONE);
		}

		// Pedalling share of time with one decimal, e.g. 87.3.
		mPedelTimeText.setText(String.format("%.1f", mRideData.getPedlePercent()));

		// Max speed is the one field that uses the shorter pace or speed string.
		mMaxSpeedText.setText(mRideData.mMaxSpeed.getPaceOrSpeed(mPaceNotSpeed));
		mMaxSpeedUnitText.setText(IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));

		mMaxCadenceText.setText(mRideData.mMaxCadence.getRateString());
		mMaxHrText.setText(mRideData.mMaxHr.getRateString());
		mMaxPowerText.setText(mRideData.mMaxPower.getPowerString());

		// Power unit labels use ordinal plus one into sPowerUnitsArray, the same as setupItems.
		mMaxPowerUnitText.setText(IpBikeApplication.sPowerUnitsArray[mPowerUnits.ordinal() + 1]);

		mNpText.setText(mRideData.getNormalisedPowerHelper().getPowerString());

		mNpUnitText.setText(IpBikeApplication.sPowerUnitsArray[mPowerUnits.ordinal() + 1]);
		// FTP shows as a plain integer and is editable through the FTP dialog.
		mFtpText.setText("" + mRideData.getFtp());
		mIfText.setText(mRideData.getIf());
		mTssText.setText(mRideData.getTss());
		// Alternative labels replace the NP, FTP, IF and TSS titles when mGovss is set.
		if( !mGovss ) {
			mDescNpText.setText(getString(R.string.ride_editor_normalised_power_title));
			mDescFtpText.setText(getString(R.string.ride_editor_ftp_title));
			mDescIfText.setText(getString(R.string.ride_editor_if_title));
			mDescTssText.setText(getString(R.string.ride_editor_tss_title));
		} else {
			mDescNpText.setText(getString(R.string.lactate_normalised_power_small) + ":");
			mDescFtpText.setText(getString(R.string.lfp_small) + ":" );
			mDescIfText.setText(getString(R.string.lactate_intensity_factor_small) + ":" );
			mDescTssText.setText(getString(R.string.govss_small) + ":");
		}

		// Energy of ride.
		mEnergyText.setText("" + (int) (mRideData.mWattSeconds / 1000.0));

		// Balance and pedal metrics are shown as strings from the record.
		mBalanceText.setText(mRideData.getPowerBalance());
		mLteText.setText(mRideData.getAvgLte());
		mRteText.setText(mRideData.getAvgRte());
		mLpsText.setText(mRideData.getAvgLps());
		mRpsText.setText(mRideData.getAvgRps());
		mCpsText.setText(mRideData.getAvgCps());

		// Temperature shows average plus a min-max range, e.g. "12-24".
		mTemperatureText.setText(mRideData.getAvgTemp().getTemperatureString());
		String minTemp = mRideData.getMinTemp().getTemperatureString();
		String maxTemp = mRideData.getMaxTemp().getTemperatureString();
		mTemperatureRangeText.setText(minTemp + "-" + maxTemp);
		mTemperatureUnitText.setText(IpBikeApplication.getTempUnitString());

		mHcText.setText(mRideData.getAvHc());
		String minHc = mRideData.getMinHc().getHcString();
		String maxHc = mRideData.getMaxHc().getHcString();
		// The range is blank when the min string is empty; the max is not checked on its own.
		if (minHc.length() > 0) {
			mHcRangeText.setText(minHc + "-" + maxHc);
		} else {
			mHcRangeText.setText("");
		}
		mHcUnitText.setText(getString(R.string.he_con_unit));

		mSpText.setText(mRideData.getAvSp());
		// Saturation range uses the same rule as the HC range.
		String minSp = mRideData.getMinSp().getPercentageString();
		String maxSp = mRideData.getMaxSp().getPercentageString();
		if (minSp.length() > 0) {
			mSpRangeText.setText(minSp + "-" + maxSp);
		} else {
			mSpRangeText.setText("");
		}
		mSpUnitText.setText("%");

		// Average cadence uses its fractional string.
		mAvCadenceText.setText(mRideData.getAverageCadence().getfRateString());
		mAvHrText.setText(mRideData.getAverageHr().getRateString());
		mAvPowerText.setText(mRideData.getAveragePower().getPowerString());

		// Spinners exist only for trips; onPause reads them back in the same case.
		if(mRideData.mType == BikeAccDate.TRIP_TYPE) {
			mActivity.setText(mRideData.mActivity);
			mWorkoutType.setText(mRideData.mWorkoutType);
			mQuality.setText(mRideData.mQuality);
			mEffort.setText(mRideData.mEffort);
		}

		// Calories shown as text; doLineVisability hides the line when the value is zero.
		mCaloriesText.setText(mRideData.getCallories());

		// Visibility is applied last, after all values are set.
		doLineVisability();
}

    /**
     * Hides each line whose data the ride lacks, so empty sensors take no space; it runs at the
     * end of updateScreen, after resets.
     */
    public void doLineVisability() {
        Logger.trace("doLineVisability()");
        // Pedal revolutions decide both the pedal time and max cadence lines, so the cadence
        // average reset hides both.
        if (mRideData.mPedleRevs > 0) {
            mPedalTimeLine.setVisibility(View.VISIBLE);
            mMaxCadenceLine.setVisibility(View.VISIBLE);
        } else {
            mPedalTimeLine.setVisibility(View.GONE);
            mMaxCadenceLine.setVisibility(View.GONE);
        }
        // An average temperature of exactly zero hides the temperature line.
        if (mRideData.getAvgTemp().getTemp() != 0) {
            mTemperatureLine.setVisibility(View.VISIBLE);
        } else {
            mTemperatureLine.setVisibility(View.GONE);
        }
        // HC and saturation lines share the MO2 time.
        if (mRideData.mMo2Time.getTime() != 0) {
            mHcLine.setVisibility(View.VISIBLE);
            mSpLine.setVisibility(View.VISIBLE);
        } else {
            mHcLine.setVisibility(View.GONE);
            mSpLine.setVisibility(View.GONE);
        }

        // Heart beats decide the max HR line, so the HR average reset hides it.
        if (mRideData.mHrBeats > 0) {
            mMaxHrLine.setVisibility(View.VISIBLE);
        } else {
            mMaxHrLine.setVisibility(View.GONE);
        }

        if (mRideData.getCalloriesDouble() > 0) {
            mCaloriesLine.setVisibility(View.VISIBLE);
        } else {
            mCaloriesLine.setVisibility(View.GONE);
        }

        // Recorded energy decides all power lines; updateScreen shows it in whole kilojoules, e.g.
        // 1,234,567 watt-seconds as 1234.
        if (mRideData.mWattSeconds > 0) {
            mMaxPowerLine.setVisibility(View.VISIBLE);
            mNpFtpLine.setVisibility(View.VISIBLE);
            mIfTssLine.setVisibility(View.VISIBLE);
            mEnergyLine.setVisibility(View.VISIBLE);
        } else {
            mMaxPowerLine.setVisibility(View.GONE);
            mNpFtpLine.setVisibility(View.GONE);
            mIfTssLine.setVisibility(View.GONE);
            mEnergyLine.setVisibility(View.GONE);
        }
        // Balance visibility is decided by the record.
        if (mRideData.havePowerBalance()) {
            mBalanceLine.setVisibility(View.VISIBLE);
        } else {
            mBalanceLine.setVisibility(View.GONE);
        }

        // Each pedal metric line follows its own accumulator.
        if (mRideData.mLteAcc > 0) {
            mLteLayout.setVisibility(View.VISIBLE);
        } else {
            mLteLayout.setVisibility(View.GONE);
        }
        if (mRideData.mRteAcc > 0) {
            mRteLayout.setVisibility(View.VISIBLE);
        } else {
            mRteLayout.setVisibility(View.GONE);
        }

        if (mRideData.mLpsAcc > 0) {
            mLpsLayout.setVisibility(View.VISIBLE);
        } else {
            mLpsLayout.setVisibility(View.GONE);
        }
        if (mRideData.mRpsAcc > 0) {
            mRpsLayout.setVisibility(View.VISIBLE);
        } else {
            mRpsLayout.setVisibility(View.GONE);
        }
        if (mRideData.mCpsAcc > 0) {
            mCpsLayout.setVisibility(View.VISIBLE);
        } else {
            mCpsLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Sizes the uploads list to its rows, since a list inside a scroll view does not scroll on its
     * own.
     */
    private void setListHeight() {
        // Row count from the current upload cursor.
        int lItemCount = mCursor.getCount();
        Logger.trace("setListHeight count :{}", lItemCount);
        ViewGroup.LayoutParams params = mListLayout.getLayoutParams();
        final TypedValue value = new TypedValue();
        // The theme's preferred list item height is used as the row height.
        getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        TypedValue.coerceToString(value.type, value.data);
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height converted to pixels: 48dp at density 2 gives 96px, so three rows make 288px.
        float lSize2 = value.getDimension(metrics);

        // list height is the preferred item height times the number of items
        params.height = (int) (lSize2 * lItemCount * 1.0f);

        // New LinearLayout parameters are built from the adjusted ones before setting them.
        mListLayout.setLayoutParams(new LinearLayout.LayoutParams(params));
    }

    /**
     * Sends the event with binned distance and time and the active unit strings.
     */
    private void LogEvent(String aEvent) {
        HashMap<String, String> lParams = new HashMap<String, String>();
        lParams.clear();
        // Binned values group rides into ranges.
        lParams.put("mOrd", mRideData.mOrd.getDistanceBinned());
        lParams.put("mActiveTime", mRideData.mActiveTime.getTimeBinned());
        lParams.put("ActiveSpeed", mRideData.getActiveSpeed().getSpeedString());
        lParams.put("mAccent", mRideData.mAccent.getAltitudeString());
        lParams.put("mDecent", mRideData.mDecent.getAltitudeString());

        lParams.put("sSpeedUnitsString", IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));
        lParams.put("sDistanceUnitsString", IpBikeApplication.getDistanceUnitsString());
        lParams.put("sAltitudeUnitsString", IpBikeApplication.getAltitudeUnitsString());
        lParams.put("sInclineUnits", "" + IpBikeApplication.sInclineUnits);
        lParams.put("sAltitudeRateUnitsString", "" + IpBikeApplication.sAltitudeRateUnitsString);

        AnaliticsWrapper.logEvent(aEvent, lParams,4);
    }

    /**
     * Writes edits back and stores selections. In edit mode the name, description and, for trips,
     * the four spinners are compared with the record; any change sets mChange, which makes the
     * record save. The upload and export ticks are then written to preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mEdit) {
            // An emptied name still holds the watcher's error; the original name is put back
            // before comparing.
            if (mNameText.getError() != null) {
                mNameText.setText(mWatcher.mOriginal);
            }

            Logger.debug("RideEditor onPause() {}", mNameText.getText().toString());

            // An exception here is logged and reported, and the method returns without saving the
            // record or writing the preferences.
            try {
                if (!mRideData.getName().equals(mNameText.getText().toString())) {
                    mChange = true;
                    String lNewName = mNameText.getText().toString();
                    mRideData.setName(lNewName);
                }
            } catch (Exception e) {
                Logger.error("RideEditor::onPause exception", e);
                AnaliticsWrapper.caughtExceptionHandeler(e,"setDistanceDialog","NumberFormatException",null);
                return;
            }

            // Description changes are written into the record.
            if (!mRideData.mDescription.equals(mDescText.getText().toString())) {
                String lNewDescr = mDescText.getText().toString();
                Logger.info("RideEditor::onPause old Description '{}' new '{}'", mRideData.mDescription, lNewDescr);
                mRideData.mDescription = lNewDescr;
                mChange = true;
            }

            // The activity, workout, quality and effort spinners are only read for rides with
            // mType 1, the only rides that bind them; other rides keep their stored values.
            if (mRideData.mType == BikeAccDate.TRIP_TYPE) {
                // Each spinner's selected text replaces the stored value when they differ.
                if (!mActivity.getSelectedItem().toString().equals(mRideData.mActivity)) {
                    mRideData.mActivity = mActivity.getSelectedItem().toString();
                    mChange = true;
                }
                if (!mWorkoutType.getSelectedItem().toString().equals(mRideData.mWorkoutType)) {
                    mRideData.mWorkoutType = mWorkoutType.getSelectedItem().toString();
                    mChange = true;
                }
                if (!mQuality.getSelectedItem().toString().equals(mRideData.mQuality)) {
                    mRideData.mQuality = mQuality.getSelectedItem().toString();
                    mChange = true;
                }
                if (!mEffort.getSelectedItem().toString().equals(mRideData.mEffort)) {
                    mRideData.mEffort = mEffort.getSelectedItem().toString();
                    mChange = true;
                }
            }
        }

        // One save covers every change made since onResume, including those made by dialogs.
        if (mChange) {
            mRideData.SaveToUri(true);
        }
        SharedPreferences lSettings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
        SharedPreferences.Editor lEditor = lSettings.edit();
        // upload target flags are held in one array: main targets, then OpenFit sites, then send actions
        int lOffset = 0;
        // The order here must match the order used to build mUploadTargets in onResume, or ticks
        // would be stored under the wrong targets.
        for (int i = 0; i < sUploadTargets.length; i++) {
            lEditor.putBoolean("mSelectedUploadTargetsMain_" + i, mSelectedUploadTargets[lOffset++]);
        }
        for (int i = 0; i < mSites.getCount(); i++) {
            lEditor.putBoolean("mSelectedUploadTargetsOpenFit_" + i, mSelectedUploadTargets[lOffset++]);
        }
        // Send action ticks are stored by position in the action list, so reordering the list
        // moves the ticks.
        for (int i = 0; i < mSendActions.size(); i++) {
            lEditor.putBoolean("mSelectedUploadTargetsSendAction_" + i, mSelectedUploadTargets[lOffset++]);
        }

        // Export ticks are saved here, and SaveRideTask reads them back from preferences.
        for (int i = 0; i < sFileTypes.length; i++) {
            lEditor.putBoolean("mSelectedFileTypes_" + i, mSelectedFileTypes[i]);
        }

        // Applied through the compatibility helper.
        SharedPreferencesCompat.apply(lEditor);
    }

    /**
     * Saves name, description and spinner edits at once, before another screen is opened. Unlike
     * onPause it does not look at mEdit, and it saves only when something differs.
     */
    public void checkDescriptionUpdate() {

        // An emptied name is replaced by the original before it can be stored.
        if (mNameText.getError() != null) {
            Logger.info("name in error '{}' restoring '{}'", mNameText.getText(), mWatcher.mOriginal);
            mNameText.setText(mWatcher.mOriginal);
        }
        boolean lChange = false;
        if (!mRideData.getName().equals(mNameText.getText().toString())) {
            lChange = true;
            String lNewName = mNameText.getText().toString();
            Logger.info("setting new name '{}' from '{}'", lNewName, mRideData.getName());
            mRideData.setName(lNewName);
        }
        if (!mRideData.mDescription.equals(mDescText.getText().toString())) {
            lChange = true;
            String lNewDescr = mDescText.getText().toString();
            Logger.info("setting new description '{}' from '{}'", lNewDescr, mRideData.mDescription);
            mRideData.mDescription = lNewDescr;
        }

        // Spinners are compared only for trips; an effort change saves and returns at once.
        if (mRideData.mType == BikeAccDate.TRIP_TYPE) {
            if (!mActivity.getSelectedItem().toString().equals(mRideData.mActivity)) {
                lChange = true;
                mRideData.mActivity = mActivity.getSelectedItem().toString();
            }
            if (!mWorkoutType.getSelectedItem().toString().equals(mRideData.mWorkoutType)) {
                lChange = true;
                mRideData.mWorkoutType = mWorkoutType.getSelectedItem().toString();
            }
            if (!mQuality.getSelectedItem().toString().equals(mRideData.mQuality)) {
                lChange = true;
                mRideData.mQuality = mQuality.getSelectedItem().toString();
            }
            if (!mEffort.getSelectedItem().toString().equals(mRideData.mEffort)) {

                lChange = true;
                mRideData.mEffort = mEffort.getSelectedItem().toString();
                mRideData.SaveToUri(true);
                return;
            }
        }

        // Nothing differs, so the database is not touched.
        if (lChange == false) {
            return;
        }
        mRideData.SaveToUri(true);
    }

	/**
	 * Builds each dialog on first use. The reset dialogs clear maxima or averages in memory and
	 * set mChange; the send, where and upload dialogs choose formats, target apps and sites;
	 * others set distance, FTP, bike, date or time.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog result;
		AlertDialog.Builder builder;
		AlertDialog alert;

		// One builder serves every builder-based case; the where, progress, date and time cases
		// make their own dialogs.
		builder = new AlertDialog.Builder(this);

		switch(id) {
			// Max speed reset to zero and redisplayed; nothing reaches the database until the next
			// save.
			case DIALOG_RESET_MAX_SPEED_ID: // reset speed
				builder.setMessage(R.string.dlg_reset_max)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       })
			       .setPositiveButton(R.string.bt_yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mMaxSpeed.setSpeed(0);
			        	   mChange = true;
   			        	   mMaxSpeedText.setText(mRideData.mMaxSpeed.getPaceOrSpeed(mPaceNotSpeed)); 			           }
			       }).setTitle(R.string.speed);
				alert = builder.create();
				result = alert;				
				break;
				
			case DIALOG_RESET_MAX_CADENCE_ID: // reset cadence
				builder.setMessage(R.string.dlg_reset_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Max only: the maximum goes to zero.
			        	   mRideData.mMaxCadence.setRateDirect(0);
			        	   mChange = true;
			        	   mMaxCadenceText.setText(mRideData.mMaxCadence.getRateString()); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // clear pedle cadence stuff.
			        	   mRideData.mPedleRevs = 0;
			        	   // Average: revolutions and pedalling and coasting times go to zero, so
			        	   // updateScreen hides the cadence lines.
			        	   mRideData.mTimeCoasting.setTime(0);
			        	   mRideData.mTimePedeling.setTime(0);
			        	   mChange = true;
			        	   updateScreen();
			           }
			       }).setTitle(R.string.cadence);
				alert = builder.create();
				result = alert;				
				break;
				
			case DIALOG_RESET_MAX_HR_ID: // reset heart rate
				builder.setMessage(R.string.dlg_reset_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mMaxHr.setRateDirect(0);
			        	   mChange = true;
			        	   mMaxHrText.setText(mRideData.mMaxHr.getRateString()); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Average clears beats and HR time, hiding the max HR line.
			        	   mRideData.mHrBeats = 0;
			        	   mRideData.mHrTime.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.heart_rate);
				alert = builder.create();
				result = alert;				
				break;
				
			case DIALOG_RESET_MAX_POWER_ID: // reset power
				builder.setMessage(R.string.dlg_reset_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mMaxPower.setPower(0);
			        	   mChange = true;
			        	   mMaxPowerText.setText(mRideData.mMaxPower.getPowerString()); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Average clears energy and the five pedal accumulators with power
			        	   // time, hiding all power lines on redraw.
			        	   mRideData.mWattSeconds = 0.0;
			        	   mRideData.mLteAcc = 0.0;
			        	   mRideData.mRteAcc = 0.0;
			        	   mRideData.mLpsAcc = 0.0;
			        	   mRideData.mRpsAcc = 0.0;
			        	   mRideData.mCpsAcc = 0.0;
			        	   mRideData.mPowerTime.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.power);
				alert = builder.create();
				result = alert;				
				break;
				
			case DIALOG_RESET_MAX_TEMPERATURE_ID: // reset temperature
				builder.setMessage(R.string.dlg_reset_min_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_min_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Max is set to -999 and min to 999, and the range text is blanked; the
			        	   // average is kept.
			        	   mRideData.mMaxTemp.setTemp(-999.0f);
			        	   mRideData.mMinTemp.setTemp(999.0f);
			        	   mChange = true;
			        	   mTemperatureRangeText.setText(""); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Average clears the temperature accumulator and its time.
			        	   mRideData.mTempSecs = 0.0;
			        	   mRideData.mTempTime.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.temperature);
				alert = builder.create();
				result = alert;				
				break;
				
			case DIALOG_RESET_MAX_HC_ID: // reset haemoglobin concentration
				builder.setMessage(R.string.dlg_reset_min_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_min_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Same min and max values as temperature, for haemoglobin
			        	   // concentration.
			        	   mRideData.mMaxHc.setHc(-999.0f);
			        	   mRideData.mMinHc.setHc(999.0f);
			        	   mChange = true;
			        	   mHcRangeText.setText(""); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Average clears the HC accumulator and the MO2 time.
			        	   mRideData.mHcAcc = 0.0;
			        	   mRideData.mMo2Time.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.he_con);
				alert = builder.create();
				result = alert;				
				break;
				
			case DIALOG_RESET_MAX_SP_ID: // reset saturation
				builder.setMessage(R.string.dlg_reset_min_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_min_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Same min and max values as temperature, for saturation.
			        	   mRideData.mMaxSp.setPer(-999.0f);
			        	   mRideData.mMinSp.setPer(999.0f);
			        	   mChange = true;
			        	   mSpRangeText.setText(""); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Average clears the saturation accumulator and the MO2 time, the time
			        	   // shared with the HC line.
			        	   mRideData.mSpAcc = 0.0;
			        	   mRideData.mMo2Time.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.sat_per);
				alert = builder.create();
				result = alert;				
				break;
				
			// Choosing an entry starts writing that format to a temporary file in the background,
			// picks a mime type, lists the apps that can receive it, and opens the where dialog.
			case SEND_DIALOG_ID: // send
				Logger.debug("RideEditor Create() SEND_DIALOG_ID");
			    builder.setTitle(R.string.send_dialog_title)
			   	.setCancelable(true)
		    	.setItems(haveDataFile()?sSendTypes:sSendDescriptionOnly, new DialogInterface.OnClickListener() {
		    		// Position 0 needs no file, so it is ready at once; other positions start a
		    		// background write.
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Save the index into our where dialog.
		    			mSendTypeIndex = which;
		    			if (which == 0) {
		    				mSendFile = null;
		    				mSendFileGood = true;
		    				mFileUri = null;
		    				mSendIntent = null;
		    			} else {
			    			// Create a temporary file
			    			String extension = (String) sFileTypes[which-1];
			    			// F its not going to out put phone storage Its just a temp file.
			    			String name = mRideData.getUserFileName();
			    			// A missing or empty user file name becomes "temp_file".
			    			if ((name == null) || (name.length() == 0)) {
			    				name = "temp_file";
			    			}
			    			mSendFile = IpBikeApplication.GetNewTempFile(extension,name);
			    			// False until SaveSendFileTask finishes; a target chosen earlier waits
			    			// behind a progress dialog.
			    			mSendFileGood = false;
			    			// From API 24 the file is shared through the FileProvider.
							if(Build.VERSION.SDK_INT >= 24) {
								// From API 24 a FileProvider URI is needed, because passing a file
								// URI to another app throws there.
								mFileUri = FileProvider.getUriForFile(mCtxt, "com.welmelio.android.ipbike.fileprovider", mSendFile);
							}
							else {
								mFileUri = Uri.fromFile(mSendFile);
							}
			    			// preemptive
			    			mSendIntent = null;
	
			    				// The file is written while the user picks an app.
			    				SaveSendFileTask ST = new SaveSendFileTask();
	
			    				ST.execute(mSendFile.getPath());
			    				
			    		}
		    			
		    			// Pick the mime type for the chosen entry.
		    			if (which != 0) {
		    				// Mime by position: 1 csv, 2 gpx, 3 tcx, 4 fit, 5 pwx, 6 ipp, 7 plain
		    				// text for the .dat file.
		    				switch (which) {
							case 1:
								mSendType = "text/csv";
								break;
							case 2:
								mSendType = "application/gpx+xml";
								break;
							case 3:
								mSendType = "application/vnd.garmin.tcx+xml";
								break;
							case 4:
								mSendType = "application/vnd.dsi.fit.activity";
								break;
							case 5:
								mSendType = "application/vnd.trainingpeaks.pwx+xml";
								break;
							case 6:
								mSendType = "application/vnd.ipbike.ipp";
								break;
							case 7:
								mSendType = "text/plain";
								break;
							}
		    			} else {
		    				// Description sends end up with the csv type set last.
		    				mSendType = "text/plain";
		    				mSendType="text/csv";
		    			}

	    				// Each choice builds a new adapter and lists of resolved apps.
	    				PackageManager pm = getPackageManager();
	        			mAdapter = new IconifiedTextListAdapter(RideEditor.this);
	        			mSendTextList = null;
		    			mSendList = null;
		    			mViewList = null;
		    			int count = 0;
		    			int index = 0;

		    			// Description: apps accepting plain text with the name as title and
		    			// subject.
		    			if (which == 0) {
		    				Intent sendTextIntent = new Intent(android.content.Intent.ACTION_SEND);
		    				sendTextIntent.setType("text/plain");
		    				sendTextIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDescText.getText());
		        	    	sendTextIntent.putExtra(android.content.Intent.EXTRA_TITLE, mNameText.getText());
		        	    	sendTextIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mNameText.getText());
		    				mSendTextList = pm.queryIntentActivities(sendTextIntent, 0);
		    				count = mSendTextList.size();
		    				mWhereList = new CharSequence[count];
				    		Iterator<ResolveInfo> it = mSendTextList.iterator();         
						    while(it.hasNext()) {
					        	ResolveInfo inf = it.next();
					        	String name = inf.loadLabel(pm).toString();
				        		Drawable icon = inf.loadIcon(pm);
				        		String activityName = inf.activityInfo.name;
				        		mWhereList[index] = name; 
				        		mAdapter.addItem(new IconifiedText(name, icon));
				        		index++; 
			                    Logger.debug("Send type :{} Name :{} activity :{}", mSendType, name, activityName);
						    }
		    			} else {
		    				// File formats list apps that can view the file, then apps that accept
		    				// it as an attachment.
		    				Intent sendViewIntent = new Intent(android.content.Intent.ACTION_VIEW);
		    				sendViewIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		    				sendViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    				sendViewIntent.setDataAndType(mFileUri, mSendType);
			    			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			    			sendIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
			    			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, mFileUri);
		    				sendIntent.setType(mSendType);
		
		    				mSendList = pm.queryIntentActivities(sendIntent, 0);
		    				mViewList = pm.queryIntentActivities(sendViewIntent, 0);
		    				// Positions count views first: 2 viewers and 3 senders give 5 entries,
		    				// where position 4 is the third sender.
		    				count = mViewList.size()+mSendList.size();
		    				mWhereList = new CharSequence[count];

				    		Iterator<ResolveInfo> it = mViewList.iterator();         
						    while(it.hasNext()) {
					        	ResolveInfo inf = it.next();
					        	String name = inf.loadLabel(pm).toString();
				        		Drawable icon = inf.loadIcon(pm);
				        		String activityName = inf.activityInfo.name;
				        		mWhereList[index] = name; 
				        		mAdapter.addItem(new IconifiedText(name, icon));
				        		index++; 
			                    Logger.debug("View type :{} Name :{} activity :{}", mSendType, name, activityName);
						    }
				    		it = mSendList.iterator();         
						    while(it.hasNext()) {
					        	ResolveInfo inf = it.next();
					        	String name = inf.loadLabel(pm).toString();
				        		Drawable icon = inf.loadIcon(pm);
				        		String activityName = inf.activityInfo.name;
				        		mWhereList[index] = name; 
				        		mAdapter.addItem(new IconifiedText(name, icon));
				        		index++; 
			                    Logger.debug("Send type :{} Name :{} activity :{}", mSendType, name, activityName);
						    }
	    			        							    		
		    			}

		    			// Show the follow up send where dialog
		    			showDialog(WHERE_DIALOG_ID);
		        	}

		    		// cancel button
		        	
		        }).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel(); 
		                Logger.trace("Export no");
		           }
		        });
		        result = builder.create();
				break;
			
			// Ticks go straight into mSelectedFileTypes; OK runs saveAs, which opens the file
			// selector.
			case EXPORT_DIALOG_ID: // export
				Logger.debug("RideEditor Create() EXPORT_DIALOG_ID");
				// Not cancelable by touch, so only the buttons close it.
				builder.setTitle(R.string.export_dialog_title)
				.setCancelable(false)
				.setMultiChoiceItems(sFileTypes, mSelectedFileTypes, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mSelectedFileTypes[which] = isChecked;
					}
				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Logger.trace("Export no");
					}
				})
				.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Logger.trace("Export yes");
						saveAs();
					}
				});
				result = builder.create();
				break;

			// Shows the resolved apps. Picking one builds mSendIntent: the text intent for a
			// description, a view intent for positions inside the view list, or a send intent at
			// the position less the view count.
			case WHERE_DIALOG_ID: // where to send
				Logger.debug("RideEditor Create() WHERE_DIALOG_ID");
				mWhereAlert = new Dialog(RideEditor.this.mCtxt);
				mWhereAlert.setContentView(R.layout.icontext_list_dialog);
				mWhereAlert.setTitle(R.string.where_dialog_title);
				Button button = (Button) mWhereAlert.findViewById(R.id.button_cancel);
		    		ListView imageListView = (ListView) mWhereAlert.findViewById(R.id.icontext_list);

		    	// The adapter is set here for the first show and again by onPrepareDialog for each
		    	// later show.
		    	imageListView.setAdapter(mAdapter);
		    	imageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			    public void onItemClick(
        			        AdapterView<?> parent, View view, int position, long id)
        			    {
			    			if (mSendTypeIndex == 0) {
		    		    		Intent sendTextIntent = new Intent(android.content.Intent.ACTION_SEND);
		    		    		sendTextIntent.setType("text/plain");
			    				sendTextIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDescText.getText());
				        	    sendTextIntent.putExtra(android.content.Intent.EXTRA_TITLE, mNameText.getText());
				        	    sendTextIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mNameText.getText());
		    		    		sendTextIntent.setClassName(mSendTextList.get(position).activityInfo.packageName, mSendTextList.get(position).activityInfo.name);
		    		    		mSendIntent = sendTextIntent;
		    				} else { 
		    					if (position < mViewList.size()) {
		    						Intent intent = new Intent(Intent.ACTION_VIEW);
		    						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    						intent.setDataAndType(mFileUri, mSendType);
		    						intent.setClassName(mViewList.get(position).activityInfo.packageName, mViewList.get(position).activityInfo.name);
		    						mSendIntent = intent;
		    					} else {
			    					if ((position - mViewList.size()) < mSendList.size()) {
			    						position -= mViewList.size();
			    						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    						emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    						emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, mFileUri);
			    						emailIntent.setType(mSendType);
			    						emailIntent.setClassName(mSendList.get(position).activityInfo.packageName, mSendList.get(position).activityInfo.name);
			    						mSendIntent = emailIntent;
			    					}
		    					}
		    				}
		        	    	// The dialog may already be detached; such errors are logged.
		        	    	try {
		        	    		mWhereAlert.dismiss();
		        	    	} catch (IllegalArgumentException e) {
		        	        	Logger.error("WHERE",e);        	        		
		        	    	}
		        	    	// The adapter is released once a target is picked; the next send
		        	    	// choice builds a new one.
		        	    	mAdapter = null;
		        	    	// Sends at once when the file is written; otherwise a progress dialog
		        	    	// waits, and SaveSendFileTask calls doSendDone when done.
		        	    	if ((mSendIntent != null) && mSendFileGood) {
		        	    		doSendDone();
		        	    	} else {
		        	    		mPd = new ProgressDialog(mCtxt);
		        	    		mPd.setTitle("");
		        	    		mPd.setMessage(mCtxt.getString(R.string.progress_wait));
		        	    		mPd.setCancelable(true);
		        	    		mPd.setIndeterminate(true);
		        	    		mPd.setOwnerActivity(mCtxt);
		        	    		mPd.show();
		        	    	}

						}

					});
		    	
				// cancel button
		    		button.setOnClickListener(new View.OnClickListener(){
		    			// Cancel only closes the dialog.
		    			public void onClick(View view){
		    				IpBikeApplication.clickFeedback(view);
		        	    	try {
		        	    		mWhereAlert.dismiss();
		        	    	} catch (IllegalArgumentException e) {
		        	        	Logger.error("WHERE_cancel",e);        	        		
		        	    	}
		    	    	}                                          
		        });    	
				
				// Returned directly; the builder is not used here.
				return mWhereAlert;
				
			// Upload progress message that the user cannot cancel.
			case PROGRESS_BAR_DIALOG: // progress bar
				Logger.debug("RideEditor Create() PROGRESS_BAR_DIALOG");
				return new AlertDialog.Builder(this)
        		.setTitle("")
                .setMessage(mCtxt.getString(R.string.progress_uploading))
                .setCancelable(false)
                .create();
				
			// Single-choice upload: built-ins and sites go to the Uploader service with the target
			// name as extra; later positions queue a send action and start it.
			case UPLOAD_DIALOG_ID: // upload
				Logger.debug("RideEditor Create() UPLOAD_DIALOG_ID");
				builder.setTitle(R.string.upload_dialog_title)
				.setCancelable(true)
				.setItems(mUploadTargets, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LogEvent("RideEditor_Upload");
						// Positions below built-ins plus sites are upload targets; e.g. with 13
						// built-ins and 2 sites, position 15 is send action 0.
						if( which < (sUploadTargets.length + mSites.getCount())) {
							Intent i = new Intent(mCtxt, com.welmelio.android.ipbike.upload.Uploader.class);
							i.setData(mUri);
							i.putExtra("com.welmelio.android.ipbike.EXTRA_TARGET", mUploadTargets[which]);
							RideEditor.this.startService(i);
						} else {
							// We have a SendAction. Adjust index by number of inbuilt sites.
							int index = which - (sUploadTargets.length + mSites.getCount());
							Logger.info("Do SendAction index :{}", index);
							queueSendAction(index);
							checkSendActions();
						}
						try {
		        	    	dialog.dismiss();
		        	    } catch (IllegalArgumentException e) {
		        	        Logger.error("UPLOAD",e);        	        		
		        	    }
						
					}
				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Logger.trace("Upload no");
					}
				});

				result = builder.create();
				break;
			
			// Multi-choice upload bound to mSelectedUploadTargets; OK runs MultiUpload. A long
			// press opens a target's settings.
			case MULTI_UPLOAD_DIALOG_ID: // multi upload
				Logger.debug("RideEditor Create() MULTI_UPLOAD_DIALOG_ID");
				builder.setTitle(R.string.upload_dialog_title)
				.setCancelable(true)
				.setMultiChoiceItems(mUploadTargets, mSelectedUploadTargets, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Ticks change the array directly, so onPause persists them.
						mSelectedUploadTargets[which] = isChecked;
					}
				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Logger.trace("MultiUpload no");
					}
				})
				.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Logger.trace("MultiUpload yes");
						MultiUpload();
						try {
		        	    	dialog.dismiss();
		        	    } catch (IllegalArgumentException e) {
		        	         Logger.error("MULTI_UPLOAD",e);        	        		
		        	    }
					}
				});

				result = builder.create();
				
				// Need to set here for individual edit.
				result.setOnShowListener(new DialogInterface.OnShowListener() {

					// The long-press listener is set once the dialog is shown, when its list view
					// exists.
					@Override
					public void onShow(final DialogInterface dialog) {
						Logger.info("Upload dialog onShow()");
						ListView listView = ((AlertDialog) dialog).getListView();
						if( listView != null) {
							listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								public boolean onItemLongClick(AdapterView<?> a, View v, int i, long id) {
									Logger.info("Upload List LongPress pos :{}", i);
									// Built-ins open their preference key, sites "key_" plus the
									// site name, and send actions open the send-extras editor at
									// their index; each sets mNeedRestart so the list is rebuilt
									// on return.
									if( i < (sUploadTargets.length + mSites.getCount())) {
										String key = null;
										if( i < sUploadTargets.length ) {
											key = sSettingsKeys[i];
										} else {
											int index = i - sUploadTargets.length;
											key = "key_" + mSites.getSiteName(index);
										}
										if (key != null) {
											Intent intent = new Intent(key).setClass(mCtxt, com.welmelio.android.ipbike.PreferencesFromXml.class);
											dialog.dismiss();
											mNeedRestart = true;
											mCtxt.startActivity(intent);	
										}
									} else {
										// It's a SendLink lets edit it.
										// We have a SendAction. Adjust index by number of inbuilt sites.
										int index = i - (sUploadTargets.length + mSites.getCount());
										Logger.info("Edit SendAction index :{}", index);

										Intent intent = new Intent(android.content.Intent.ACTION_EDIT,getIntent().getData()).setClass(mCtxt,com.welmelio.android.ipbike.SendExtrasDialog.class);
										intent.putExtra("SendExtrasDialog.EXTRA_INDEX", index);
										dialog.dismiss();
										mNeedRestart = true;
										mCtxt.startActivity(intent);	
									}
									return true;
								}
							});
						} else {
							Logger.warn("Failed to get listview for Upload dialog.");
						}
					}
				});
				break;
				
			// Prefilled with the current distance in user units; a comma decimal is accepted, so
			// "12,5" becomes 12.5. Text that does not parse shows a toast and changes nothing.
			case DIALOG_DO_MANUAL_DISTANCE: // set distance
				String title = getString(R.string.set_distance_title);
				String message = getString(R.string.set_distance_msg);
				String ok = getString(R.string.ok);

				builder.setTitle(title);
				builder.setMessage(message);
				final EditText distance_input = new EditText(this);
				distance_input.setText(mRideData.mOrd.getDistanceString());
				distance_input.setSingleLine();
				// Number input with decimal point.
				distance_input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);// 0x00002002
				builder.setView(distance_input);

				builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      String new_val = distance_input.getText().toString();
				      try {
				    	  new_val = new_val.replace(",", ".");
				    	  // we use user facing units.
				    	  float distance = Float.valueOf(new_val);
				          // The value is taken in the user's units and converted by the helper.
				          mRideData.mOrd.setDistanceInUnits(distance);
				          mChange = true;
				          mDistanceText.setText(mRideData.mOrd.getDistanceString());
			    	} catch (NumberFormatException e) {
			    		Logger.error("setDistanceDialog NumberFormatException input :{}", new_val, e);
			    		AnaliticsWrapper.caughtExceptionHandeler(e,"setDistanceDialog","NumberFormatException", new String[]{"new_val :"+new_val});
			    		Toast.makeText(getApplicationContext(),new_val+getString(R.string.range_error), Toast.LENGTH_SHORT).show();
			    	}
				    }
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      // Canceled.
				    }
				});
				result = builder.create();
				break;

			// Integer FTP entry; mGovss swaps in the alternative title and message. A valid value
			// redraws with the new FTP.
			case DIALOG_DO_MANUAL_FTP: // set ftp
				title = getString(R.string.set_ftp_title);
				message = getString(R.string.set_ftp_msg);
				if (mGovss) {
					title = getString(R.string.set_ltp_title);
					message = getString(R.string.set_ltp_msg);
				}
				ok = getString(R.string.ok);

				builder.setTitle(title);
				builder.setMessage(message);
				// Prefilled once, when the dialog is first created.
				final EditText ftp_input = new EditText(this);
				ftp_input.setText(mRideData.getFtp()+"");
				ftp_input.setSingleLine();
				ftp_input.setInputType(InputType.TYPE_CLASS_NUMBER);// 0x00000002
				builder.setView(ftp_input);

				builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      String new_val = ftp_input.getText().toString();
				      try {
				    	  int ftp = Integer.valueOf(new_val);
				          mRideData.setFtp(ftp);
				      	mChange = true;
			    		updateScreen();
			    	} catch (NumberFormatException e) {
			    		Logger.error("setFtpDialog NumberFormatException input :{}", new_val, e);
			    		AnaliticsWrapper.caughtExceptionHandeler(e,"setFtpDialog","NumberFormatException", new String[]{"new_val :"+new_val});
			    		Toast.makeText(getApplicationContext(),new_val+getString(R.string.range_error), Toast.LENGTH_SHORT).show();
			    	}
				    }
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      // Canceled.
				    }
				});
				result = builder.create();
				break;
				
			// Lists bikes from mBikeNames. A pending import runs importForBike; otherwise
			// changeBike moves the ride.
			case DIALOG_DO_MANUAL_BIKE: { // manual bike
				Logger.debug("RideEditor Create() DIALOG_DO_MANUAL_BIKE");
				builder.setTitle(R.string.change_bike_dialog_title)
				.setCancelable(true)
				.setItems(mBikeNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LogEvent("RideEditor_ChangeBike");
						// The position is checked against the current name array before use.
						if (which < mBikeNames.length) {

							if (mImpFile != null) {
								importForBike(which);
							} else {
								changeBike(which);
							}
						}
						try {
		        	    	dialog.dismiss();
		        	    } catch (IllegalArgumentException e) {
		        	         Logger.error("ChangeBike",e);        	        		
		        	    }
					}

				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Logger.trace("ChangeBike no");
					}
				});

				result = builder.create();
				break;

			}

			// Seeded from the ride time; setting a date chains on to the time picker. It cannot be
			// cancelled by touch.
			case DIALOG_DO_DATE_SET: { // date set
				mCalendar.setTime(new Date(mRideData.getTime()));
				Logger.info("DIALOG_DO_DATE_SET {} {} {}",mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH),mCalendar.get(Calendar.DAY_OF_MONTH));
				DatePickerDialog aDatePickerDialog = new DatePickerDialog(this, mDateSetListener, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),mCalendar.get(Calendar.DAY_OF_MONTH)); 
				aDatePickerDialog.setCancelable(false);
				result = aDatePickerDialog;
				break;
			}

			// Uses mCalendar as the date listener left it, with a 24-hour clock.
			case DIALOG_DO_TIME_SET: { // time set
				Logger.info("DIALOG_DO_TIME_SET {} {} {}",mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE),mCalendar.get(Calendar.SECOND));
				TimePickerDialog aTimePickerDialog = new TimePickerDialog(this, mTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true); 
				aTimePickerDialog.setCancelable(false);
				result = aTimePickerDialog;
				break;
			}

			// Ids not handled here go to the base class, e.g. the no-storage dialog.
			default:
				result = super.onCreateDialog(id);
		}


		return result;
	}

	/**
	 * Import a ride file into this ride.
	 * 
	 * @param imp
	 *            the file to be imported
	 * @return true if an ipp file without a time stamp was imported
	 */

	protected boolean doImport(File imp) {

		// Parses the file into this ride's URI, recalculates the stats from the records and
		// reloads them, then saves an .ipp copy under the file's base name and names the ride
		// after it. Runs from ImportTask in the background.
		Logger.info("doImport {}", imp.getName());

		// The parse is bound to mUri, so the ride row made in onCreate receives the data.
		mIppActivity = IppActivity.setRideHistory(imp, mUri, (IpBikeApplication) this.getApplication());
		// A file that gives no records reports a load error and imports nothing.
		if (( mIppActivity != null ) && ( mIppActivity.getRecordCount() > 0)) {
			Logger.info("doImport got IppActivity");

			mIppActivity.updateStatsOffRecords(true,true);
			// Reload so mRideData sees the stats just written.
			mRideData.LoadFromUri();
			Logger.info("doImport done rescan");
			// guess a file name give ipp preference.
			String nameBase = imp.getName();
			// Extension stripped: "ride.fit" becomes "ride"; a name whose only dot is first, like
			// ".ipp", is kept whole.
			if (nameBase.lastIndexOf('.')>0) {
				nameBase = nameBase.substring(0, nameBase.lastIndexOf('.'));
			}
			final long ippTimeStamp = mIppActivity.getIppTimestamp();

			// The .ipp copy and new names are written only when a logging file can be made for
			// that base name.
			File save = IpBikeApplication.GetLoggingFile(".ipp",nameBase,false);
			if (save != null) {
				mRideData.setFileName(nameBase);
				mRideData.setName(nameBase);
				// A zero time stamp keeps the current date.
				if (ippTimeStamp != 0) {
					mRideData.setDate(ippTimeStamp);
				}
				mRideData.SaveToUri(true);
				mIppActivity.saveIppFile(save);
				Logger.info("doImport saved to {}",save.getName());
			}
			
			// An .ipp file without a time stamp returns true, so the restart asks for the date.
			if (( imp.getName().endsWith(".ipp")) && ( ippTimeStamp == 0)) {
				return true;
			}

		} else {
			Logger.error("doImport IppActivity null");
			mApp.talkingToast(R.string.save_load_error, true);
		}

		return false;
	}

	/**
	 * Binds the ride to the chosen bike before importing: it copies the bike's activity, workout
	 * type and stats record, sets wheel size, FTP, CP and W' globally, saves the ride and starts
	 * ImportTask.
	 */
	protected void importForBike(int position) {
		Logger.info("importForBike {} ({})", mBikeNames[position], mBikeIds[position]);
		final int bikeId = mBikeIds[position];
		mBikeText.setText(mBikeNames[position]);
		mRideData.mBike = bikeId;
		// get various info from about the bike
		Uri bikeInfoUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bikeId);

		// Columns by position: 0 activity, 1 workout_type, 2 bike_dated_stats, 3 wheel_mm.
		Cursor current = getContentResolver().query(bikeInfoUri, new String[] {
				"activity",
				"workout_type", 
				"bike_dated_stats",
				"wheel_mm"
		}, null, null, null);
			
		if ( current != null) {
			if (current.moveToFirst()) {
				try {
					mRideData.mDatedStatsId = current.getInt(2);
					mRideData.mActivity = current.getString(0);
					mRideData.mWorkoutType = current.getString(1);
					IpBikeApplication.setBikeWheelSizeMm(current.getInt(3));
					Logger.info("importForBike mDatedStatsId :{} mActivity :'{}' mWorkoutType :'{}'",mRideData.mDatedStatsId,mRideData.mActivity, mRideData.mWorkoutType);	
				} catch (Exception e) {
				}
			}
			current.close();
		}

		// and cp + cps + wp
		Uri datedStatsUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS,mRideData.mDatedStatsId );

		// Read from the stats record id just copied from the bike.
		current = getContentResolver().query(datedStatsUri, new String[] {
				"ftp",
				"critical_power", 
				"w_prime"
		}, null, null, null);
			
		if ( current != null) {
			if (current.moveToFirst()) {
				try {
					mRideData.setFtp(current.getInt(0));
					final int cp = current.getInt(1);
					final int wp = current.getInt(2);
					// FTP, CP and W' are stored globally before the import, and setUnitHelper is
					// then called again.
					IpBikeApplication.setPowerFTP(mRideData.getFtp());
					IpBikeApplication.sBikeCP = cp;
					IpBikeApplication.sBikeAwc = wp;
					
					mApp.setUnitHelper();		// force to recalculate after ftp fetched

					Logger.info("importForBike ftp :{} cp :'{}' wp :'{}'",mRideData.getFtp(), cp, wp);	
				} catch (Exception e) {
				}
			}
			current.close();
		}

		
		// The bike and its settings are saved before the import starts.
		mRideData.SaveToUri(true);
		new ImportTask().execute(mImpFile);
	}

	/**
	 * Do the actual save to bike 
	 */
	protected void doChangeBike(int position) {

		// Moves the ride's totals from the old bike's totals record to the new one, then sets the
		// new bike id in memory. A ride whose bike is not in the list subtracts nothing.
		int oldBikeIndex = mBikeIds.length;

		// oldBikeIndex stays at the array length when no id matches.
		for (int j = 0; j < mBikeIds.length; j++) {
			if ( mRideData.mBike == mBikeIds[j]) {
				oldBikeIndex = j;
				break;
			}
		}
		
		// Example: ids {3, 7}, ride on 7, chosen position 0: the ride is subtracted from bike 7's
		// totals and added to bike 3's.
		if (oldBikeIndex < mBikeIds.length) {
			Uri old = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, mBikeStatIds[oldBikeIndex]);
			BikeAccDate oldStats = new BikeAccDate(this, (IpBikeApplication) this.getApplication(), old);
			Logger.trace("old was {}",oldStats.getSummary());
			// The subtraction is saved before the addition.
			oldStats.subOther(mRideData,false);
			Logger.trace("old new {}",oldStats.getSummary());
			oldStats.SaveToUri(true);
		} else {
			Logger.info("doChangeBike. No old bike to delete data from.");
		}

		Uri stats = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, mBikeStatIds[position]);
		BikeAccDate newStats = new BikeAccDate(this, (IpBikeApplication) this.getApplication(), stats);
		Logger.trace("new was {}",newStats.getSummary());
		newStats.AddOther(mRideData,false);
		Logger.trace("new now {}",newStats.getSummary());
		newStats.SaveToUri(true);
		// Only the id in memory changes here; ChangeBikeTask sets mChange, so onPause saves it.
		mRideData.mBike = mBikeIds[position];
	}

	protected void changeBike(int position) {
		// Shows the new name at once; doChangeBike runs in ChangeBikeTask.
		Logger.info("changeBike from {} to {} ({})", mBikeText.getText(), mBikeNames[position], mBikeIds[position]);
		ChangeBikeTask task = new ChangeBikeTask();
		mBikeText.setText(mBikeNames[position]);
		task.execute(position);
	}

	protected void MultiUpload() {

		// Each ticked target is started unless the uploads list already holds its name: sites and
		// built-ins through the Uploader service, send actions through the queue.
		for (int i = 0; i < mSelectedUploadTargets.length; i++) {
			if (mSelectedUploadTargets[i]) { 
				if ( i < sUploadTargets.length + mSites.getCount()) {
					// A target already uploaded is announced and skipped.
					if ( !this.isUploadedAlready( mUploadTargets[i]) ){
						final Intent uploadIntent = new Intent(mCtxt, Uploader.class);
						uploadIntent.setData(mUri);
						uploadIntent.putExtra("com.welmelio.android.ipbike.EXTRA_TARGET",mUploadTargets[i]);
						Logger.info("schedualing upload for {}", mUploadTargets[i]);
						startService(uploadIntent);
					} else {
						Logger.info("MultiUpload already uploaded to {}", mUploadTargets[i]);
						final String msg = this.getString(R.string.already_uploaded,mUploadTargets[i]);
						mApp.talkingToast(msg, true);
					}
				} else {
					// Send action index is the position less built-ins and sites.
					int index = i-(sUploadTargets.length+mSites.getCount());
					final String sendName = mSendActions.get(index).getmName();
					if ( !this.isUploadedAlready( sendName ) ){
						Logger.info("Do SendAction index :{}",index);
						queueSendAction(index);
					} else {
						Logger.info("MultiUpload already sent to {}", sendName);
					}
				}
			}
		}
		// Starts the first queued action; the rest run on later resumes.
		checkSendActions();
	}

	public void queueSendAction(int index) {
		// Creates the queue when empty.
		if (sQueuedActions==null){
			sQueuedActions = new ArrayList<SendAction>();
		}
		// Subject and message come from the ride's name and description, set on the shared action
		// object before it is queued.
		SendAction tAction = mSendActions.get(index);
		tAction.setmSubject(mRideData.getName());
		tAction.setmMsg(mRideData.mDescription);
		sQueuedActions.add( mSendActions.get(index));
	}

	public void checkSendActions() {
		// Runs one action per call: the head is removed and SendActionTask runs it. An empty queue
		// becomes null.
		if (sQueuedActions!=null){
			if (sQueuedActions.size()>0) {
				mSendAction = sQueuedActions.get(0);
				sQueuedActions.remove(0);
				new SendActionTask().execute(mSendAction);
			} else {
				sQueuedActions = null;
			}
		}
	}

	/**
	 * Gives the where dialog the adapter built for the latest send choice each time it is shown.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case WHERE_DIALOG_ID:
			Logger.debug("RideEditor onPrepare() WHERE_DIALOG_ID");
			final ListView list = (ListView) mWhereAlert.findViewById(R.id.icontext_list);
			list.setAdapter(mAdapter);
			break;

		default:
			break;
		}
	}

	/**
	 * Do a "SaveAs" after prompting user
	 */
	public void saveAs() {
		// Build a decent file name
		String saveName = null;
		if ( mRideData != null) {
			saveName = mRideData.getUserFileName();
		}
		// A missing user file name becomes "route".
		if (saveName==null) {
			saveName="route";
		}
		
		String typeName = "";
		int i;
		int count = 0;
		// Counts ticks and keeps the last ticked extension.
		for (i = 0; i < sFileTypes.length ; i++) { 
			if (mSelectedFileTypes[i]) {
				count++;
				typeName = (String)sFileTypes[i];
			}
		}
		if (count==0) {
			Logger.trace("no file types");
			return;
		} else if (count==1) {
			Logger.trace("one file type :{}", typeName);
		} else {
			typeName = "";
			Logger.trace("{} file types", count);
		}
		// saveFiles later reads this count to pick between copying into the picked document and
		// creating documents in a tree.
		mExtCount = count;
		// With no logging file available the no-storage dialog is shown.
		File saveFile = IpBikeApplication.GetLoggingFile(typeName,saveName,true);
		if (saveFile!=null) {
			Logger.debug("saveAs inital name :{}", saveFile.getPath());
			Intent save = new Intent("org.openintents.action.PICK_FILE");

			save.setClass(mApp, FileSelector.class);

			// set saveName
			save.setData(Uri.fromFile(saveFile));
			// add title
			save.putExtra("org.openintents.extra.TITLE",	mCtxt.getString(R.string.menu_save_as));
			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW",true);
			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE",true);
			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT",false);
			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT",true);
			// The extension, empty for several formats, tells the selector what to add.
			save.putExtra("FILE_EXTENSION", typeName);
			save.putExtra("org.openintents.extra.BUTTON_TEXT",mCtxt.getString(R.string.menu_save));

			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY","sSaveAsDirectory");

			// The result returns in onActivityResult, which starts SaveRideTask.
			startActivityForResult(save, SAVE_AS);
		} else {
			Logger.info("About to show no SD Card dialog");
			showDialog(IpBikeApplication.NO_SD_CARD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result with data starts a save.
		if (resultCode == RESULT_OK && data != null) {

			Uri imp = data.getData();

			if (imp != null) {

				// A content URI is saved through the Storage Access Framework: files are written
				// as temporary files and copied, so filename stays null.
				if ( imp.getScheme().equals("content")) {
					// content uri, the files are saved to temp files and copied over
					mContentUri = imp;
					Logger.info("RideEditor onActivityResult resultCode :{} data :{}", resultCode, data);

					imp = null;
				} else {
					// A file URI gives the path directly.
					mContentUri = null;
				}

				String filename = null;
				if (imp != null) {
					filename = imp.getPath();
				}
				
				// Saving runs in the background with a progress dialog.
				mSaveTask = new SaveRideTask();
				mSaveTask.execute(filename);

			}
		}
	}

	/**
	 * Do the actual save.  
	 * 
	 * NB. this is run in background.
	 * 
	 * @param filename
	 *            the base file name to save to, or null for temporary files
	 * @param fileTypes
	 *            which of sFileTypes to save
	 */
	private void saveFiles(String filename,boolean[] fileTypes) {
		// Writes the ticked formats from mIppActivity. With a filename they go next to it; with
		// null they go to temporary files. With mContentUri set they are copied out through the
		// Storage Access Framework and the local copies removed. The written files are kept in
		// mSendActionSaveFiles for send actions.
		final long startTime = System.currentTimeMillis();
		Logger.info("saveFiles :{} fileTypes:{}", filename, fileTypes);
		int i;
		// Waits for the background parse: round i waits i+1 seconds, up to 10 rounds, which is 55
		// seconds at most.
		for (i = 0; (mIppActivity == null) && (i < 10); i++) {
			// try to cope with slow or failed load.
			try {
				synchronized (this) {
					this.wait((i+1)*1000);
				}
			} catch (InterruptedException e) {
			}
		}
		// Without parsed data nothing is written.
		if (mIppActivity == null) {
			Logger.warn("Failed to saveFiles mIppActivity null");
			return;
		}
		// Screen edits are pulled in so exported files carry them.
		mIppActivity.refreshRideData(); // update on screen changes
		
		// A four-character extension is removed: "/x/ride.gpx" becomes "/x/ride".
		if ((filename != null) && (filename.substring(filename.length()-4, filename.length()-3).equals("."))) {
			// strip off any extention and use our own.
			filename = filename.substring(0,filename.length()-4);
		}

		int fileCount = 0;
		for (i = 0; i < sFileTypes.length; i++) {
			if (fileTypes[i]) {
				fileCount++;
			}
		}
		
		// Sized to the ticked count so each written file gets one slot.
		mSendActionSaveFiles = new File[fileCount];
		
		int saveIndex = 0;
		for (i = 0; i < sFileTypes.length; i++) {
			if (fileTypes[i]) {

				String ext = (String)sFileTypes[i];
				File dstFile;
				
				if (filename!=null) {
					dstFile = new File(filename + ext);
				} else {
					// Temporary files are named from the user file name.
					dstFile = IpBikeApplication.GetNewTempFile(ext, mRideData.getUserFileName());
				}

				Logger.trace("saveFile :{}",dstFile.getName());
				// Each extension maps to its writer; gpx and tcx take the app's spoof setting.
				if (ext.equals(".csv")) {
					mIppActivity.saveCsvFile(dstFile,this);
				}
				if (ext.equals(".gpx")) {
					mIppActivity.saveGpsTrackFileQuick(dstFile,IpBikeApplication.sStravaSpoofGarmin);
				}
				if (ext.equals(".tcx")) {
					mIppActivity.saveTcxTrackFile(dstFile,this,IpBikeApplication.sStravaSpoofGarmin);
				}
				if (ext.equals(".fit")) {
					mIppActivity.saveFitFile(dstFile,this);
				}
				if (ext.equals(".ipp")) {
					mIppActivity.saveIppFile(dstFile);
				}
				if (ext.equals(".pwx")) {
					mIppActivity.savePwxFile(dstFile,this);
				}	
				if (ext.equals(".dat")) {
					mIppActivity.saveRrFile(dstFile,this);
				}
				mSendActionSaveFiles[saveIndex++] = dstFile;
				// Content URIs are handled from API 16 on.
				if (((mContentUri !=null) && ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))) {
					// copy plain file to text document of parent 
					if (mExtCount==1) {
						// A single format is written into the picked document itself, and the
						// local copy is deleted.
						final String safFileName = FileSelector.getSAFName( this, mContentUri);
						try {
							Logger.info("RideEditor saveAs content from {} to {}", dstFile.getName(), safFileName);
							final OutputStream out = getContentResolver().openOutputStream(mContentUri);
							IpBikeApplication.copyFileToOutStream(dstFile,out);
							dstFile.delete();
						} catch (FileNotFoundException e) {
							Logger.error("RideEditor SaveAs FileNotFoundException name :{}", safFileName, e);								
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// Several formats treat the URI as a tree: a document is made for each
						// file with its mime type, the file copied into it and then deleted.
						try {
							// need to see if this a tree uri or if we build a tree uri from the this.
							String docId = DocumentsContract.getTreeDocumentId(mContentUri);
							Uri uri = null;
							if (docId!=null) {
								uri = DocumentsContract.buildDocumentUriUsingTree(mContentUri, docId);
							} else {
								Logger.error("RideEditor getTreeDocumentId failed for uri :{}", mContentUri);
							}
							Uri newUri = null;
							if (uri!=null) {
								newUri=DocumentsContract.createDocument(this.getContentResolver(), uri, FileSelector.getMimeTypeFromExtention(ext), dstFile.getName());
							} else {
								Logger.error("RideEditor buildDocumentUriUsingTree failed for uri :{}", mContentUri);
							}
							if (newUri!=null) {
								final String safFileName = FileSelector.getSAFName( this, newUri);
								Logger.info("RideEditor saveAs Tree content from {} to {} newUri :{}",dstFile.getName(), safFileName,newUri);
								Logger.debug("RideEditor saveAs Tree mContentUri :{} docId :{} dirUri :{} newUri :{}",mContentUri,docId,uri,newUri);
								final OutputStream out = getContentResolver().openOutputStream(newUri);
								IpBikeApplication.copyFileToOutStream(dstFile,out);
							} else {
								Logger.error("RideEditor createDocument failed for uri :{}", mContentUri);
							}
						} catch (FileNotFoundException e) {

							Logger.error("RideEditor createDocument exception for uri :{}", mContentUri);
						} finally {
							dstFile.delete();
						}
					}
				}
			}
		}
		final long stopTime = System.currentTimeMillis();
		Logger.info("rideEditor saveFiles took :{}", (stopTime-startTime));

		// Cleared so later saves go to files only.
		mContentUri = null;

	}

	/**
	 * Mark ride as uploaded to target
	 * 
	 * 
	 * @param rideId
	 *            id of ride
	 * @param target
	 *            name of target
	 * @param url
	 *            url of the upload
	 * @param sent_id
	 *            id of the upload at the target
	 */
	public void addUploadDetails(long rideId,String target,String url, String sent_id){

		// Inserts a row into the uploads table; isUploadedAlready and the uploads list read these
		// rows.
		ContentValues uploadDetails = new ContentValues(4);
		uploadDetails.put("trip", rideId);
		uploadDetails.put("site", target);
		uploadDetails.put("url", url);
		uploadDetails.put("upload_id", sent_id);

		try {
			Uri status = this.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_UPLOADS,uploadDetails);
			Logger.debug("addUploadDetails uri :{} site :{} ID :{}",status,target,sent_id);

		} catch (Exception e) {
			// A failed insert is logged and reported only.
			Logger.error("Upload Failed addUploadDetails",e);
			new StringBuilder("trip id :").append(rideId);
			new StringBuilder("site :").append(target);
			new StringBuilder("url :").append(url);
			new StringBuilder("upload id :").append(sent_id);
			AnaliticsWrapper.caughtExceptionHandeler(e, "Upload", "addUploadDetails", null);

		}
	}

	public void doSendDone() {
		// Starts the send only when a target intent exists and the file is ready.
		if ((mSendIntent != null)&&( mSendFileGood)) {

			HashMap<String,String> eventParams = new HashMap<String, String>();
			eventParams.clear();
			eventParams.put("type", mSendType);
			eventParams.put("type_index", ""+mSendTypeIndex);
			eventParams.put("Action", mSendIntent.getAction());
			eventParams.put("ClassName", mSendIntent.getComponent().getClassName());  		// for example com.android.email.activity.MessageCompose
			eventParams.put("PackageName", mSendIntent.getComponent().getPackageName());  	// for example com.android.email 
			eventParams.put("Distance", mRideData.mOrd.getDistanceBinned());
			eventParams.put("time", mRideData.mActiveTime.getTimeBinned());
			AnaliticsWrapper.logEvent("Application_Send", eventParams);
			Logger.info("doSendDone type :{} type_index :{} Action :{} ClassName :{} PackageName :{}");
			Logger.info("doSendDone mSendIntent :{}", mSendIntent);
			// The description goes to the clipboard before the target app opens.
			setupClipboard();
			this.startActivity(mSendIntent);
		}
	}

	public void setupClipboard() {
		// Copies the description to the clipboard below API 29; an empty description copies
		// nothing.
		String sendText ="";
		if ((mRideData.mDescription!=null)&&(mRideData.mDescription.length()>0)){
			sendText = mRideData.mDescription;
		}
			
		if ((sendText!=null)&&(sendText.length()>0)){
			if (Build.VERSION.SDK_INT <29) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				if (clipboard != null) {
					try {
						clipboard.setPrimaryClip(ClipData.newPlainText("simple text", sendText));
					} catch (Exception e) {
						Logger.error("setupClipboard error new api",e);
						
						AnaliticsWrapper.caughtExceptionHandeler(e, "RideEditor","setupClipboard", null);
					}
				}
			} else {
				Logger.error("can not safely use clipboard on api 29.  (periodic system crashes)");
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Spinners are bound to the database only for trips, so they are closed only then.
			if ( mRideData != null && mRideData.mType == BikeAccDate.TRIP_TYPE) {
					mActivity.closeDb();
					mWorkoutType.closeDb();
					mQuality.closeDb();
					mEffort.closeDb();
			}
		} catch (Exception e) {
			// well we tried
		}
		super.onDestroy();
	}

    /**
     * The header is the upload's site name; item 1 deletes the upload reference, item 2 opens its
     * URL.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo",e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "RideEditor", "onCreateContextMenu", null);
            return;
        }

        // A missing adapter item leaves the menu empty.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
    	menu.setHeaderTitle(cursor.getString(COLUMN_INDEX_SITE));
    
        // Add menu items to delete the upload reference and to view it
        menu.add(0, 1, 0, R.string.menu_delete_upload_reference);
        menu.add(0, 2, 0, R.string.view);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "RideEditor", "onContextItemSelected", null);
            return false;
        }

        // Ids match those added in onCreateContextMenu.
        switch (item.getItemId()) {
        case 1: {
            // Deletes by the row's id, then refreshes the list.
            Uri deleteUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_UPLOADS,info.id);
            getContentResolver().delete(deleteUri, null, null);
            doList();
        	return true;
        }
        case 2: {
        	
        	// Opens the stored URL when the row has one.
        	if (mCursor.moveToPosition(info.position)) {
        		String sUri = (mCursor.getString(COLUMN_INDEX_URL));
                if (sUri != null && sUri.length() > 0) {
                	Logger.info("Position :{} Going to view at :{}",info.position,sUri);
                	Uri uri = Uri.parse(sUri);
                	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                	startActivity(intent);
                } else {
                	Logger.info("Can not view as no uri");
                }
        		return true;
        	}
        }
        }
        // Other ids, or a position the cursor cannot reach, return false.
        return false;
    }

    /**
     * Loads this trip's upload rows and shows them, sized to fit; no rows hides the list.
     */
    private void doList() {
    	String selectClause = "trip" + "=" + mUri.getLastPathSegment();
    	Logger.trace("About to look up uploads where :{}",selectClause);
    	// The activity manages this cursor's lifecycle.
    	mCursor = managedQuery(IpBikeDbProvider.CONTENT_URI_UPLOADS, PROJECTION, selectClause , null, null);

    	if (( mCursor != null ) && (mCursor.getCount() > 0) ) {
    		int[] to = new int[]{R.id.uploaded_site, R.id.uploaded_url};
    		// Custom adapter binds site and URL per row.
    		SimpleCursorAdapter rows = new MySimpleCursorAdapter(this, 
    				R.layout.uploadedlist_item, mCursor, new String[]{"site","url"},to);

    		this.setListAdapter(rows);
    		mListLayout.setVisibility(View.VISIBLE);
    		setListHeight();
    	} else {
    		mListLayout.setVisibility(View.GONE);
    	}
    }

    /**
     * True when any upload row's site equals the name, ignoring case: a stored "Site A" matches
     * "site a". No cursor or no rows gives false.
     */
    protected boolean isUploadedAlready(String site) {
    	if (((mCursor == null ) || (mCursor.getCount() <= 0) ) ) {
    		return false;
    	}

    	// Moves the shared cursor; context menu and clicks reposition it themselves.
    	mCursor.moveToFirst();
    	while (!mCursor.isAfterLast()) {
    		if ( (mCursor.getString(COLUMN_INDEX_SITE)).equalsIgnoreCase(site)) {
    			return true;
    		}
    		mCursor.moveToNext();
    	}
		return false;
    }

	/**
	 * Taps open the upload URL when it is non-empty.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

    	if (mCursor.moveToPosition(position)) {
    		String sUri = (mCursor.getString(COLUMN_INDEX_URL));
            if (sUri != null) {
            	if (sUri.length() > 0) {
            		Uri uri = Uri.parse(sUri);
            		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            		startActivity(intent);
            	}
            }
    	}
	}

	// Scales a value and rounds it half away from zero.
	public int toScaledInt(float value, float scale) {
		// Example: 2.37 × 100 + 0.5 gives 237; -1.6 × 1 - 0.5 gives -2.1, truncated to -2.
		return (int) (value < 0.0F ? value * scale - 0.5F : value * scale + 0.5F);
	}

	/**
	 * Imports the file in the background, then restarts this screen in EDIT mode on the new ride,
	 * passing whether a date must still be set.
	 */
	private class ImportTask extends AsyncTask<File, Void, Boolean> {
		ProgressDialog pd;
		@Override
		protected Boolean doInBackground(File... params) {
			return doImport(params[0]);
		}

		@Override
		protected void onPreExecute() {
	        // Progress dialog while the import runs.
	        pd = new ProgressDialog(mCtxt);
	        pd.setTitle("");
	        pd.setMessage(mCtxt.getString(R.string.progress_loading));
	        // Let the user cancel the dialog
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        // Set ourselves as the parent so we'll get killed when our parent goes away
	        pd.setOwnerActivity(mCtxt);
	        pd.show();
			Logger.trace( "RideEditor ImportTask onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Boolean need_timeset) {
			try {
				pd.dismiss();
				Logger.info( "done ImportTask re-starting");
				// The flags are cleared so the restart neither restarts again nor imports a second
				// time.
				mNeedRestart = false;
				mImpFile = null;
				mEdit = false;
			    Intent intent = getIntent();
			    intent.setAction(Intent.ACTION_EDIT);
				intent.setData(mUri);
				// True when the file carried no time stamp, so the date picker opens after
				// restart.
				intent.putExtra(NEED_TIMESET,need_timeset);
				overridePendingTransition(0, 0);
                // No animation and clear-top, so the restart replaces this screen quietly.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				overridePendingTransition(0, 0);

				startActivity(intent);
				
			} catch (Exception e) {
				Logger.warn( "ImportTask onPostExecute error",e);
			}
			Logger.trace( "ImportTask onPostExecute Done.");
		}
	}

	/**
	 * Runs doChangeBike in the background, then marks the change and redraws.
	 */
	private class ChangeBikeTask extends AsyncTask<Integer, Void, Void> {
		ProgressDialog pd;
		@Override
		protected Void doInBackground(Integer... params) {
			doChangeBike(params[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
	        pd = new ProgressDialog(mCtxt);
	        pd.setTitle("");
	        pd.setMessage(mCtxt.getString(R.string.progress_change_bike));
	        // Let the user cancel the dialog
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        // Set ourselves as the parent so we'll get killed when our parent goes away
	        pd.setOwnerActivity(mCtxt);
	        pd.show();
			Logger.trace( "RideEditor ChangeBikeTask onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				pd.dismiss();
				// Set so onPause saves the new bike id.
				mChange = true;
				updateScreen();
				Logger.info( "done changeBike to {} ({})",mBikeText.getText(),mRideData.mBike);
			} catch (Exception e) {
				Logger.warn( "ChangeBikeTask onPostExecute error",e);
			}
			Logger.trace( "ChangeBikeTask onPostExecute Done.");
		}
	}

	/**
	 * Writes the files a send action needs, then builds and starts its send intent and records the
	 * send in the uploads table.
	 */
	private class SendActionTask extends AsyncTask<SendAction, Void, Void> {
		ProgressDialog pd;
		@Override
		protected Void doInBackground(SendAction... params) {
			mSendAction = params[0];
			
			int type = mSendAction.getmType();
			int[] types = mSendAction.getmTypes();
			Logger.info("SendActionTask type: {} types:{}",type,types);
			
			
			// One flag per export format.
			boolean[] selectedSendFileTypes = new boolean[sFileTypes.length];
			switch (type) {
			case SendAction.DESCRIPTION:
				// Description only: no files, and null files tell onPostExecute to send text only.
				mSendActionSaveFiles = null;
				selectedSendFileTypes = null;
				break;
			// Several formats: each positive type code is mapped through getFileType to its export
			// format. Codes {2, 0, 5} tick the formats for 2 and 5 only.
			case SendAction.MULTIPLE:
				for ( int i = 0; i < sFileTypes.length; i++ ) {
					selectedSendFileTypes[i] = false;
				}
				for ( int i = 0; i < types.length; i++ ) {
					if ( types[i] > 0 ) {
						String fileType = mSendAction.getFileType(types[i]);
						for (int j = 0; j < sFileTypes.length; j++) {
							if (sFileTypes[j].equals(fileType)) {
								selectedSendFileTypes[j] = true;
							}
						}
					}
				}
				break;
			default:
				// One format: the single file type is ticked.
				String fileType = mSendAction.getFileType();
				for (int i = 0; i < sFileTypes.length; i++) {
					selectedSendFileTypes[i] = sFileTypes[i].equals(fileType);
				}
				break;
			}
			
			// Files are written to temporary files.
			if (selectedSendFileTypes != null) {
				saveFiles(null,selectedSendFileTypes);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
	        pd = new ProgressDialog(mCtxt);
	        pd.setTitle("");
	        pd.setMessage(mCtxt.getString(R.string.progress_saving_ride));
	        // Let the user cancel the dialog
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        // Set ourselves as the parent so we'll get killed when our parent goes away
	        pd.setOwnerActivity(mCtxt);
	        pd.show();
			Logger.trace( "SendActionTask onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void unused) {

			try {
				pd.dismiss();
			} catch (Exception e) {
				Logger.warn("SendActionTask onPostExecute error",e);
			}

			Intent sendIntent = null;
			// Without files the intent has no attachment.
			if (mSendActionSaveFiles == null) {
				sendIntent = mSendAction.getSendIntent(null,null,true);
			} else {
				 
				ArrayList<Uri> uris = new ArrayList<>();
				for (int i = 0 ; i < mSendActionSaveFiles.length; i++) {
					if (mSendActionSaveFiles[i] != null) {
						// FileProvider URIs from API 24, file URIs before.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							uris.add(FileProvider.getUriForFile(mCtxt,"com.welmelio.android.ipbike.fileprovider",mSendActionSaveFiles[i]));
						} else {
							uris.add(Uri.fromFile(mSendActionSaveFiles[i]));
						}
					}
				}
				// if uris has only one file then send it as a single file to keep some backwards compatibility.
				if (mSendActionSaveFiles.length == 1) {
					// A single file uses the single-URI intent.
					Logger.info("send will use uri : {}",uris.get(0));
					sendIntent = mSendAction.getSendIntent(null,uris.get(0),true);
				} else {
					sendIntent = mSendAction.getSendIntent(uris,true);
				}
			}

			if (sendIntent != null) {
				String send_type = mSendAction.getSendType();
				HashMap<String, String> map = new HashMap<String, String>();
				map.clear();
				map.put("type", send_type);
				map.put("Action", mSendAction.getmAction());
				map.put("ClassName", mSendAction.getmTargetActivity());
				map.put("PackageName", mSendAction.getmTargetPackage());
				map.put("PackageLable", mSendAction.getmTargetLabel());
				map.put("Distance", mRideData.mOrd.getDistanceBinned());
				map.put("time", mRideData.mActiveTime.getTimeBinned());	
				map.put("email", mSendAction.getmEmail());	
				AnaliticsWrapper.logEvent("Uploader_SendAction", map);
				Logger.info( "SendAction Starting activity :{}",sendIntent);
				Logger.info( "SendAction extras :{}", sendIntent.getExtras());
				// Starting the target is recorded with an empty URL and id; a failure shows an
				// error instead of recording.
				try {
					startActivity(sendIntent);
					
					// Add the uploaded reference.
					addUploadDetails(mRideData.getId(), mSendAction.getmName(), "", "");
				} catch (Exception e) { // Catch the exception .
					Logger.warn( "SendActionTask Save onPostExecute failed for {}.",mSendAction.getmName(),e);
					mApp.talkingToast(R.string.send_action_error,true);
				}
			}

			Logger.trace( "SendActionTask Save onPostExecute Done.");
		}
	}

	/**
	 * Parses the .ipp file off the UI thread and refreshes button state when done.
	 */
	private class SetupIppActivity extends AsyncTask<File, Void, Void> {
		private long start_time;
	
		/*
		 * Called on a background thread.
		 */
		@Override
		protected Void doInBackground(File... targets) {
			// Sets mIppActivity directly from the background thread.
			mIppActivity = IppActivity.setRideHistory(targets[0], mUri, (IpBikeApplication)getApplication());
			return null;
		}
	
		/*
		 * Runs on the UI thread before doInBackground().
		 */
		@Override
		protected void onPreExecute() {
			start_time = SystemClock.elapsedRealtime();
			// Set so haveDataFile keeps file buttons off while loading.
			mLoading = true;
		}
	
		/*
		 * Runs on the UI thread after doInBackground().
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (mIppActivity != null) {
				long time = (SystemClock.elapsedRealtime() - start_time);
				Logger.debug( "SetupIppActivity onPostExecute Done time :{} Count :{}" , time, mIppActivity.getRecordCount());
			}
			mLoading = false;
			// An empty or failed parse is reported and cleared, so the file buttons stay disabled.
			if (mIppActivity == null || mIppActivity.getRecordCount() <= 0) {
				mApp.talkingToast(R.string.error_bad_data,true);
				mIppActivity = null;
			}
			setButtonState();
		}
	}

	/**
	 * Writes the export formats to the path picked in the selector, or to temporary files for
	 * content URIs.
	 */
	private class SaveRideTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		@Override
		protected Void doInBackground(String... params) {
	    	
			boolean[] selectedSendFileTypes = new boolean[sFileTypes.length];
			// Ticks are read from preferences, which onPause wrote when the selector opened.
			SharedPreferences prefs = getSharedPreferences("IpBikePrefs", 0);
			for ( int i = 0; i < sFileTypes.length; i++ ) {
				selectedSendFileTypes[i] = prefs.getBoolean("mSelectedFileTypes_" + i, false);
			}
			
			saveFiles(params[0],selectedSendFileTypes);
		
			return null;
		}

		@Override
		protected void onPreExecute() {
			AnaliticsWrapper.logEvent("RideEditor_SaveTimed", true);
	        pd = new ProgressDialog(mCtxt);
	        pd.setTitle("");
	        pd.setMessage(mCtxt.getString(R.string.progress_saving_ride));
	        // Let the user cancel the dialog
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        // Set ourselves as the parent so we'll get killed when our parent goes away
	        pd.setOwnerActivity(mCtxt);
	        pd.show();
			Logger.trace( "RideEditor Save onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				pd.dismiss();
				AnaliticsWrapper.endTimedEvent("RideEditor_SaveTimed");
				LogEvent("RideEditor_SaveDone");
			} catch (Exception e) {
				Logger.warn( "SaveRideTask onPostExecute error",e);
			}
			Logger.trace( "SaveRideTask Save onPostExecute Done.");
		}
	}

	/**
	 * Binds upload rows by hand: site name and URL, with one site name shown with a fixed label.
	 */
	public class MySimpleCursorAdapter extends SimpleCursorAdapter {
	    Context context;
	    Cursor c;
	    Activity activity;
	    public MySimpleCursorAdapter(Context context, int layout,
	        Cursor c, String[] from, int[] to){
	        super(context, layout, c, from, to);
	        this.c=c;
	        this.context=context;
	        activity = (Activity) context;
	    }
	   
       @Override
       public View getView(int pos, View convertView, ViewGroup parent) {
           View row=convertView;

           if (row==null) {
        	    row = View.inflate(context, R.layout.uploadedlist_item, null);
           }

           // Moves the shared cursor to the row being drawn.
           c.moveToPosition(pos);
	        TextView txtSite = (TextView) row.findViewById(R.id.uploaded_site);
	        TextView txtUrl = (TextView) row.findViewById(R.id.uploaded_url);
	        String site = c.getString(COLUMN_INDEX_SITE);
	        String siteTxt = site;
	        if ("Strava".equals(site)) {
	        	siteTxt = "View on Strava";
	        }
	        txtSite.setText(siteTxt);
	        txtUrl.setText(c.getString(COLUMN_INDEX_URL));
	        return row;
       }
 	}

	/**
	 * Writes only the format chosen in the send dialog to mSendFile, then sends if a target was
	 * already chosen.
	 */
	private class SaveSendFileTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
	    	
			boolean[] selectedSendFileTypes = new boolean[sFileTypes.length];
			for ( int i = 0; i < sFileTypes.length; i++ ) {
				// The format is the send choice less one: choice 2 gives index 1, the gpx format.
				selectedSendFileTypes[i] = (mSendTypeIndex - 1 == i);
			}
			
			saveFiles(params[0],selectedSendFileTypes);
		
			return null;
		}

		@Override
		protected void onPreExecute() {
			AnaliticsWrapper.logEvent("RideEditor_SaveSendFileTimed", true);
			Logger.trace( "RideEditor Save onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void unused) {

			try {
				AnaliticsWrapper.endTimedEvent("RideEditor_SaveSendFileTimed");
				// Marked ready before the check below, so a waiting target sends now.
				mSendFileGood = true;
				if (mPd != null) {
					Logger.debug( "RideEditor_SaveSendFile dismiss progress");
					mPd.dismiss();
					mPd = null;
				}
				if ((mSendIntent != null ) && (mSendFileGood)) {
					doSendDone();
					
				}
			} catch (Exception e) {
				Logger.warn( "SaveRideTask onPostExecute error",e);
				mApp.talkingToast(R.string.send_action_error,true);
			}
			Logger.trace( "SaveRideTask Save onPostExecute Done.");
		}
	}
}
