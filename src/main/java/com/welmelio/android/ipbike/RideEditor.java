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

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RideEditor extends IpBikeSwipeBaseListActivity {

    public static final String ACTION_AGREGATE = "com.welmelio.android.ipbike.RideEditor.ACTION_AGREGATE";

    /**
     * The menu ids are offsets from Menu.FIRST so that each item gets its own id.
     */
    public static final int MENU_ITEM_DELETE = Menu.FIRST;
    public static final int MENU_ITEM_VIEW = Menu.FIRST + 1;
    public static final int MENU_ITEM_EDIT = Menu.FIRST + 2;

    /**
     * These indexes point into PROJECTION and must move with it.
     */
    private static final int COLUMN_INDEX_SITE = 2;
    private static final int COLUMN_INDEX_URL = 3;
    private static final int COLUMN_INDEX_ID = 4;
    private static final int RETRY_COUNT = 10;
    private static final int SAVE_AS = 1;

    /**
     * The dialog ids must stay distinct from one another, because showDialog is dispatched by this
     * number alone.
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
     * Watches a single EditText. Once the text has changed, the field is flagged with an error
     * while it is empty. Changing it back to its first value, even an empty one, clears the flag.
     */
    protected class CustomTextWatcher implements TextWatcher {
        public String mOriginal = null;
        private EditText mEditText;

        public CustomTextWatcher(EditText pEditText) {
            mEditText = pEditText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            mEditText.setError(null);
            // The first text seen after the watcher is attached becomes the baseline. If that
            // first change already empties the field, the baseline is empty and no error is shown.
            if (mOriginal == null) {
                mOriginal = s.toString();
            }
            // An error is raised only when both conditions hold: the text differs from the
            // baseline and it is empty. Any other edit leaves the error cleared by the line above.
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
     * This field has the same name as the slf4j type, so every Logger.x call in this class and its
     * inner classes goes through this instance.
     */
    private static final Logger Logger = LoggerFactory.getLogger(RideEditor.class);

    /**
     * The column order here is relied on by the COLUMN_INDEX_* constants: site is 2, url is 3,
     * upload_id is 4. Inserting or reordering a column shifts all three.
     */
    private static final String[] PROJECTION = {
            "_id",
            "trip",
            "site",
            "url",
            "upload_id"
    };

    public static String NEED_TIMESET = "NEED_TIMESET";
    /**
     * These statics are shared by every RideEditor instance and outlive any single one.
     */
    public static ArrayList<SendAction> sQueuedActions = null;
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
     * This is sFileTypes with "description" placed in front, so each file type's index is one
     * higher here. For example, ".gpx" is 1 in sFileTypes and 2 here.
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
    protected static final CharSequence[] sSendDescriptionOnly = {
            "description"
    };
    /**
     * This array is parallel to sSettingsKeys: entry i in one belongs to entry i in the other.
     * Both hold 13 entries, and a target must be added or removed in both at the same position.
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
     * These keys are matched by index to sUploadTargets, so they keep the same order and length.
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
    static final String[] sProjection = new String[] {
            "_id",
            "name"
    };

    /**
     * Every column listed here must also appear in sProjection, or the cursor cannot supply it.
     */
    static final String[] sFrom = new String[] {
            "name"
    };
    static int BACKGROUND_COLOUR_EVEN;
    static int BACKGROUND_COLOUR_ODD;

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

    protected boolean mEdit;
    protected Uri mUri;
    protected TableLayout mItemTableLayout;
    protected TableLayout mBinsTableLayout;
    protected LinearLayout mListLayout;

    protected LinearLayout mtripViewBtsLine;
    protected LayoutInflater mLayoutInflater;
    protected int mScrollPos;

    protected CustomTextWatcher mWatcher;

    InputDialog mInputDialog;

    protected IppActivity mIppActivity = null;
    private Cursor mCursor;
    IconifiedTextListAdapter mAdapter;
    AllBinHandelers mBinHandeler;
    public String[] mUploadTargets = null;
    public ArrayList<SendAction> mSendActions = null;
    public OpenFitApiSites mSites = null;
    BikeAccDate mRideData;
    boolean mChange = false;
    boolean mLoading;
    boolean mUseStatic = false;
    private SaveRideTask mSaveTask;
    boolean mLapNotRide;

    private static final String[] mExtVals = { ".fit", ".ipp", ".gpx" };

    boolean mPaceNotSpeed = false;
    boolean mPaceNotSpeedSet = false;
    boolean mGovss = false;
    UnitsHelperBase.PowerUnit mPowerUnits = UnitsHelperBase.PowerUnit.REAL;

    boolean[] mSelectedFileTypes = null;
    boolean[] mSelectedUploadTargets = null;

    private SetupIppActivity mTask = null;
    // file to be imported
    protected  File mImpFile = null;
    protected boolean mNeedTimeSet = false;

    private HashMap<View, ItemUserDef> mViewUdiMap = null;

    protected View.OnClickListener mUserDefClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // Every view given this listener needs an entry in mViewUdiMap, otherwise get returns
            // null and the .mName access throws.
            int position = ItemUserDef.getUserDefItemPos(mViewUdiMap.get(v).mName);
            // The item position goes into the URI as its last path segment. The empty-string
            // concatenation converts the int to text.
            Uri uri = UdiEditor.CONTENT_URI_ITEM_INFO.buildUpon().appendPath("" + position).build();

            Intent startIntent = new Intent(Intent.ACTION_EDIT, uri);
            startIntent.setClass(mCtxt, UdiEditor.class);
            mCtxt.startActivity(startIntent);
        }
    };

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

    protected View.OnClickListener m_laps_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            Intent intent = new Intent(Intent.ACTION_VIEW, IpBikeDbProvider.CONTENT_URI_LAPS);
            intent.setClass(mCtxt, LapsListBase.class);
            // This relies on mUri ending in the ride's row id. For example, a URI ending in /42
            // produces the filter "trip=42".
            intent.putExtra("Where", "trip=" + mUri.getLastPathSegment());
            startActivity(intent);
        }
    };
    protected View.OnClickListener m_route_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            File impFile = IpBikeApplication.GetLoggingFile(".ipp", mRideData.getFileName(), false);
            // A null file is reported as an SD card error and no activity is started.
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

    protected View.OnClickListener m_send_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            // This is a static flag set before SendExtrasDialog starts, so it is visible to every
            // instance of this class.
            mNeedRestart = true;
            Intent startIntent = new Intent(Intent.ACTION_INSERT, getIntent().getData());
            startIntent.setClass(mCtxt, SendExtrasDialog.class);
            startActivity(startIntent);

        }
    };
    protected View.OnClickListener m_export_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            Logger.debug("SaveAs clicked");
            showDialog(EXPORT_DIALOG_ID);

        }
    };
    protected View.OnClickListener m_send_upload_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            checkDescriptionUpdate();
            setupClipboard();
            // needDialog ends up true if at least one upload target is selected.
            // mSelectedUploadTargets must therefore be non-null before this listener runs.
            boolean needDialog = false;
            for (int i = 0; i < mSelectedUploadTargets.length; i++) {
                needDialog |= mSelectedUploadTargets[i];
            }
            // Uploading straight away without asking happens only when the do-not-ask setting is
            // on and at least one target is selected. Every other case shows the selection dialog.
            if ((IpBikeApplication.sUploadDoNotAsk) && (needDialog) ) {
                MultiUpload();
            } else {
                showDialog(MULTI_UPLOAD_DIALOG_ID);
            }
        }

    };

    protected View.OnClickListener mMaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // The dispatch compares view identity, so each listener must be attached to exactly
            // the view fields tested here.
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
    
    protected View.OnClickListener mDistanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            AnaliticsWrapper.logEvent("RideEditor_ResetMaxHr");
            showDialog(DIALOG_DO_MANUAL_DISTANCE);
        }
    };

    protected View.OnClickListener mFtpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            AnaliticsWrapper.logEvent("RideEditor_SetFtp");
            showDialog(DIALOG_DO_MANUAL_FTP);
        }
    };

    protected View.OnClickListener mBikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            AnaliticsWrapper.logEvent("RideEditor_SetBike");
            showDialog(DIALOG_DO_MANUAL_BIKE);
        }
    };

    protected View.OnClickListener mSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // The choice is mirrored into the static RecordItem.sPaceNotSpeed so that code outside
            // this activity formats speed the same way.
            if (mPaceNotSpeed) {
                mPaceNotSpeed = false;
                RecordItem.sPaceNotSpeed = false;
                mApp.talkingToast(R.string.speed_mode, true);
            } else {
                mPaceNotSpeed = true;
                RecordItem.sPaceNotSpeed = true;
                mApp.talkingToast(R.string.pace_mode, true);
            }
            // This records that the user picked the mode explicitly, not that it was left at its
            // default.
            mPaceNotSpeedSet = true;
            updateScreen();
        }
    };

    protected View.OnClickListener mPowerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // Each press cycles REAL, then PERCENT_FTP, then PERCENT_CP, then back to REAL. Any
            // other value is left unchanged, but it is still pushed out and the screen is redrawn.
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
            // This sets the global unit in UnitsHelperBase, not only the value this activity uses.
            UnitsHelperBase.setsPowerUnit(mPowerUnits);
            updateScreen();
        }
    };
    /**
     * The date and time listeners share this one Calendar. Fields that neither listener sets, such
     * as seconds and milliseconds, keep whatever value the Calendar already had.
     */
    Calendar mCalendar = Calendar.getInstance();

    // The callback received when the user "sets" the Date in the DatePickerDialog
    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mCalendar.set(Calendar.YEAR, year);
            // DatePicker and Calendar both count months from 0, so the value is passed through
            // unchanged. The log line below therefore shows March as 2.
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);

            Logger.info("onDateSet {} {} {}", mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            // The date is stored before the time dialog opens, so the new day is kept even if the
            // time dialog is dismissed.
            mRideData.setDate(mCalendar.getTimeInMillis());
            String when = "";
            // If formatting fails, the field is left showing an empty string rather than the
            // activity stopping.
            try {
                when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(mCalendar.getTimeInMillis());
            } catch (Exception e) {
            }
            mDateTimeText.setText(when);
            // Setting the date leads straight into picking the time, so both are chosen in a
            // single flow.
            showDialog(DIALOG_DO_TIME_SET);
        }
        
    };

    // the callback received when the user "sets" the time in the TimePickerDialog
    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only the hour and minute change here. The year, month and day chosen earlier stay in
            // mCalendar.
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
    Dialog mWhereAlert = null;
    CharSequence[] mWhereList;
    ProgressDialog mPd = null;
    File mSendFile = null;
    boolean mSendFileGood = false;
    String mSendType = null;
    int mSendTypeIndex = 0;
    Uri mFileUri = null;

    Intent mSendIntent = null;

    List<ResolveInfo> mSendTextList = null;
    List<ResolveInfo> mSendList = null;
    List<ResolveInfo> mViewList = null;

    int mExtCount = 0;
    Uri mContentUri = null;

    File[] mSendActionSaveFiles = null;
    SendAction mSendAction = null;
}
