package com.welmelio.android.ipbike;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.DbSpinner;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.util.ArrayList;
import java.util.HashMap;

public class RideEditor extends IpBikeSwipeBaseListActivity {
    private static final org.slf4j.Logger Logger = org.slf4j.LoggerFactory.getLogger(RideEditor.class);

    protected EditText mNameText;
    protected EditText mDescText;
    protected DbSpinner mActivity;
    protected DbSpinner mWorkoutType;
    protected DbSpinner mQuality;
    protected DbSpinner mEffort;
    protected boolean mEdit;

    BikeAccDate mRideData;

    /**
     * The index into this array is the preference key suffix for mSelectedFileTypes, so reordering
     * entries would attach saved selections to other types; appending keeps them.
     */
    public static final CharSequence sFileTypes[] = new CharSequence[] { ".csv", ".gpx", ".tcx", ".fit", ".pwx", ".ipp", ".dat" };

    /**
     * The length of this array sets the size of the first block of mSelectedUploadTargets, and
     * each index is part of a preference key, so order matters here too.
     */
    public static final String sUploadTargets[] = new String[] { "AttackPoint", "RunKeeper", "TrainingPeaks", "SportTracks.mobi", "Trainingstagebuch", "Strava", "CyclingAnalytics", "RunningAHEAD", "Velo Hero",
            "TodaysPlan", "StriveMax", "RUNALYZE.com", "Intervals.icu" };

    public ArrayList<SendAction> mSendActions = null;
    public OpenFitApiSites mSites = null;
    protected LinearLayout mListLayout;
    protected CustomTextWatcher mWatcher;
    private Cursor mCursor;

    protected LinearLayout mPedalTimeLine;
    protected LinearLayout mMaxCadenceLine;
    protected LinearLayout mTemperatureLine;
    protected LinearLayout mHcLine;
    protected LinearLayout mSpLine;
    protected LinearLayout mMaxHrLine;
    protected LinearLayout mCaloriesLine;
    protected LinearLayout mMaxPowerLine;
    protected LinearLayout mNpFtpLine;
    protected LinearLayout mIfTssLine;
    protected LinearLayout mEnergyLine;
    protected LinearLayout mBalanceLine;
    protected LinearLayout mLteLayout;
    protected LinearLayout mRteLayout;
    protected LinearLayout mLpsLayout;
    protected LinearLayout mRpsLayout;
    protected LinearLayout mCpsLayout;

    /**
     * Each group of rows is shown only when the ride recorded that kind of data, so empty sensor
     * sections take no space.
     */
    public void doLineVisability() {
        Logger.trace("doLineVisability()");
        if (mRideData.mPedleRevs > 0) {
            mPedalTimeLine.setVisibility(View.VISIBLE);
            mMaxCadenceLine.setVisibility(View.VISIBLE);
        } else {
            mPedalTimeLine.setVisibility(View.GONE);
            mMaxCadenceLine.setVisibility(View.GONE);
        }
        // This tests for non-zero, so rides with a negative average temperature still show the
        // row.
        if (mRideData.getAvgTemp().getTemp() != 0) {
            mTemperatureLine.setVisibility(View.VISIBLE);
        } else {
            mTemperatureLine.setVisibility(View.GONE);
        }
        if (mRideData.mMo2Time.getTime() != 0) {
            mHcLine.setVisibility(View.VISIBLE);
            mSpLine.setVisibility(View.VISIBLE);
        } else {
            mHcLine.setVisibility(View.GONE);
            mSpLine.setVisibility(View.GONE);
        }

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

        // NP/FTP, IF/TSS and energy all come from power, so they share the single power check.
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
        if (mRideData.havePowerBalance()) {
            mBalanceLine.setVisibility(View.VISIBLE);
        } else {
            mBalanceLine.setVisibility(View.GONE);
        }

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
     * Sizes the list to show every row without its own scrolling. With a preferred item height of
     * 48dp at density 2 (96px) and 5 rows, the height is 480px; with no rows it is 0.
     */
    private void setListHeight() {
        int lItemCount = mCursor.getCount();
        Logger.trace("setListHeight count :{}", lItemCount);
        ViewGroup.LayoutParams params = mListLayout.getLayoutParams();
        final TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        TypedValue.coerceToString(value.type, value.data);
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float lSize2 = value.getDimension(metrics);

        // list height is the preferred item height times the number of items
        params.height = (int) (lSize2 * lItemCount * 1.0f);

        // The params are wrapped in new LinearLayout.LayoutParams, which keep the width and the
        // height just set.
        mListLayout.setLayoutParams(new LinearLayout.LayoutParams(params));
    }

    /**
     * Distance and time are sent binned, and the unit settings go along so the speed and altitude
     * strings can be read.
     */
    private void LogEvent(String aEvent) {
        HashMap<String, String> lParams = new HashMap<String, String>();
        lParams.clear();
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

    @Override
    protected void onPause() {
        super.onPause();
        if (mEdit) {
            // A name the watcher has flagged as invalid is put back to its original text before
            // comparing, so an invalid name is never stored.
            if (mNameText.getError() != null) {
                mNameText.setText(mWatcher.mOriginal);
            }

            Logger.debug("RideEditor onPause() {}", mNameText.getText().toString());

            try {
                // If anything here throws, the method returns at once, skipping the description
                // and spinner updates, the save and the preference writes below.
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

            if (!mRideData.mDescription.equals(mDescText.getText().toString())) {
                String lNewDescr = mDescText.getText().toString();
                Logger.info("RideEditor::onPause old Description '{}' new '{}'", mRideData.mDescription, lNewDescr);
                mRideData.mDescription = lNewDescr;
                mChange = true;
            }

            // The activity, workout, quality and effort spinners are only read for rides with
            // mType of at least 1; other rides keep their stored values.
            if (mRideData.mType >= 1) {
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

        // mChange is a field rather than a local, so a change flagged before the pause is saved
        // even when mEdit is false.
        if (mChange) {
            mRideData.SaveToUri(true);
        }
        SharedPreferences lSettings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
        SharedPreferences.Editor lEditor = lSettings.edit();
        // upload target flags are held in one array: main targets, then OpenFit sites, then send actions
        int lOffset = 0;
        for (int i = 0; i < sUploadTargets.length; i++) {
            lEditor.putBoolean("mSelectedUploadTargetsMain_" + i, mSelectedUploadTargets[lOffset++]);
        }
        for (int i = 0; i < mSites.getCount(); i++) {
            lEditor.putBoolean("mSelectedUploadTargetsOpenFit_" + i, mSelectedUploadTargets[lOffset++]);
        }
        for (int i = 0; i < mSendActions.size(); i++) {
            lEditor.putBoolean("mSelectedUploadTargetsSendAction_" + i, mSelectedUploadTargets[lOffset++]);
        }

        for (int i = 0; i < sFileTypes.length; i++) {
            lEditor.putBoolean("mSelectedFileTypes_" + i, mSelectedFileTypes[i]);
        }

        SharedPreferencesCompat.apply(lEditor);
    }

    public void checkDescriptionUpdate() {

        if (mNameText.getError() != null) {
            Logger.info("name in error '{}' restoring '{}'", mNameText.getText(), mWatcher.mOriginal);
            mNameText.setText(mWatcher.mOriginal);
        }
        // Unlike mChange, this flag is local, so it has no effect on the save in onPause.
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

        if (mRideData.mType >= 1) {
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
            // An effort change saves and returns right away; the earlier name, description and
            // spinner changes are already on mRideData, so this one save covers them too.
            if (!mEffort.getSelectedItem().toString().equals(mRideData.mEffort)) {

                lChange = true;
                mRideData.mEffort = mEffort.getSelectedItem().toString();
                mRideData.SaveToUri(true);
                return;
            }
        }

        if (lChange == false) {
            return;
        }
        mRideData.SaveToUri(true);
    }

    boolean mChange = false;
    boolean mPaceNotSpeed = false;

    boolean[] mSelectedFileTypes = null;
    boolean[] mSelectedUploadTargets = null;
}
