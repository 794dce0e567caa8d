package com.welmelio.android.ipbike.display;
import android.hardware.SensorEventListener;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeApplication.MyMainState;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;

import java.io.File;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {
    private static final Logger Logger = LoggerFactory
            .getLogger(DisplayActivity.class);

    /**
     * The edit controls new style.
     */
    protected ArrayList<File> mScreenFiles = null;
    /**
     * Position of mScreen's file within mScreenFiles.
     */
    protected int mFileIndex;
    protected Screen mScreen = null;
    protected boolean mEditing = false;
    /**
     * Set when the screen changed since loading. While true the name field is not refreshed from
     * the file.
     */
    protected boolean mEdited = false;

    protected ScrollView mScrollView = null;
    protected LinearLayout mEditControls = null;
    protected CheckBox mHaveMainSensorCb = null;
    protected CheckBox mHaveMainBtsCb = null;
    protected CheckBox mHaveLapButtonCb = null;
    protected CheckBox mSeperateLapButtonCb = null;
    protected CheckBox mOverlayMainBtsCb = null;
    protected CheckBox mHaveWhatBtsCb = null;
    protected CheckBox mHaveBottomFrameCb = null;
    protected CheckBox mMainSensorWideCb = null;
    protected CheckBox mMainBtsWideCb = null;
    protected CheckBox mMainControlsLeftCb = null;
    protected CheckBox mMapLeftCb = null;
    protected LinearLayout mMapPercentageControls = null;

    protected EditText mMapPainPercentage = null;
    PercentageTextWatcher mMapPainWatcher = null;

    protected Spinner mPowerStyle = null;
    protected Spinner mSpeedStyle = null;

    protected EditText mScreenName = null;
    FileNameTextWatcher mWatcher = null;

    protected LinearLayout mDisplayEditButtons = null;
    protected Button mDeleteScreenBt = null;
    protected Button mAddGroupBt = null;
    protected Button mMoveLeftBt = null;
    protected Button mMoveRightBt = null;

    protected LinearLayout mHorizontalSplit = null;
    protected LinearLayout mLeftPain = null;

    /**
     * Non-null while a style is being copied between items.
     */
    protected ItemSlotStyle mCopyStyle = null;

    public View.OnClickListener mAddGroupBtListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new group is appended last. Marking the screen edited saves it later and keeps
            // the name field from being reset, and the display is laid out again to show it.
            mScreen.mGroups.add(new Group(mCtxt));
            mEdited = true;
            positionDisplayFromScreen();
        }
    };

    public void findEditControls() {
        mScrollView = (ScrollView) findViewById( R.id.custom_main_scroll);
        mEditControls = (LinearLayout) findViewById(R.id.edit_controls);
        mHaveMainSensorCb = (CheckBox) findViewById( R.id.main_sensors_cb);
        mHaveMainBtsCb = (CheckBox) findViewById( R.id.have_main_controls_cb);
        mHaveLapButtonCb = (CheckBox) findViewById( R.id.have_lap_button_cb);
        mSeperateLapButtonCb = (CheckBox) findViewById( R.id.seperate_lap_button_cb);
        mOverlayMainBtsCb = (CheckBox) findViewById( R.id.overlay_controls_cb);
        mHaveWhatBtsCb = (CheckBox) findViewById( R.id.have_what_controls_cb);
        mHaveBottomFrameCb = (CheckBox) findViewById( R.id.have_map_plot_workout_cb);
        mMainSensorWideCb = (CheckBox) findViewById( R.id.main_sensors_wide_cb);
        mMainBtsWideCb = (CheckBox) findViewById( R.id.main_controls_wide_cb);
        mMainControlsLeftCb = (CheckBox) findViewById( R.id.speed_controls_on_left_cb);
        mMapPercentageControls  = (LinearLayout) findViewById( R.id.left_pain_percentage_layout);
        mMapLeftCb = (CheckBox) findViewById( R.id.map_plot_workout_is_left_cb);
        mMapPainPercentage  = (EditText) findViewById( R.id.left_pain_percentage);
        // Watchers are added each time this runs, so it is called once per layout to avoid
        // duplicate watchers.
        mMapPainWatcher = new PercentageTextWatcher(mMapPainPercentage);
        mMapPainPercentage.addTextChangedListener(mMapPainWatcher);
        mScreenName = (EditText) findViewById( R.id.screen_name);
        mWatcher = new FileNameTextWatcher(mScreenName);
        mScreenName.addTextChangedListener(mWatcher);
        // Stops Android restoring the old field text after recreation, which would replace the
        // name set from the current screen file.
        mScreenName.setSaveEnabled(false);
        Logger.trace("mScreenName found content '{}'",mScreenName.getText());
        mDisplayEditButtons = (LinearLayout) findViewById( R.id.display_edit_buttons);
        mDeleteScreenBt = (Button) findViewById( R.id.display_delete);
        mAddGroupBt  = (Button) findViewById( R.id.display_add_group);
        mMoveLeftBt  = (Button) findViewById( R.id.display_move_left);
        mMoveRightBt  = (Button) findViewById( R.id.display_move_right);
        mHorizontalSplit = (LinearLayout) findViewById( R.id.horizontal_split);
        mLeftPain = (LinearLayout) findViewById( R.id.left_pain);

        mPowerStyle = (Spinner) findViewById(R.id.power_style_spinner);
        mSpeedStyle = (Spinner) findViewById(R.id.speed_style_spinner);

        mDeleteScreenBt.setOnClickListener(mDeleteScreenBtListener);
        mAddGroupBt.setOnClickListener(mAddGroupBtListener);
        mMoveLeftBt.setOnClickListener(mMoveLeftBtListener);
        mMoveRightBt.setOnClickListener(mMoveRightBtListener);
    }

    public void setEditControls() {
        // Skipped once the screen is edited, so redrawing never overwrites a name the user is
        // typing.
        if (!mEdited) {
            if (checkScreenValidity()) {
                // Only the text before the first dot is shown as the name: "Climb.v2.scr" gives
                // "Climb". A name of only dots splits to an empty array, so the length check falls
                // back to the full file name.
                String[] name = mScreen.mFile.getName().split("\\.");
                String text = mScreen.mFile.getName();
                if (name.length > 0) {
                    text = name[0];
                }
                Logger.trace("setEditControls mScreenName '{}'",text);
                mScreenName.setText(text);
            }
        }
        if (mEditing) {
            mEditControls.setVisibility(View.VISIBLE);
            // Portrait hides the wide, left and map split controls and shows the separate lap
            // button. Landscape does the reverse.
            if (IpBikeApplication.isPortrait()) {
                mMainSensorWideCb.setVisibility(View.GONE);
                mMainBtsWideCb.setVisibility(View.GONE);
                mMainControlsLeftCb.setVisibility(View.GONE);
                mSeperateLapButtonCb.setVisibility(View.VISIBLE);
                mSeperateLapButtonCb.setEnabled(mScreen.mHaveLapButton);
                mMapPercentageControls.setVisibility(View.GONE);
                mMapLeftCb.setVisibility(View.GONE);
            } else {
                // Wide options apply only when a bottom frame exists and holds at least one group.
                boolean haveBottomFrame = mScreen.mHaveBottomFrame && (mScreen.mGroups.size() > 0);
                mSeperateLapButtonCb.setVisibility(View.GONE);
                mMainSensorWideCb.setVisibility(View.VISIBLE);
                mMainSensorWideCb.setEnabled(haveBottomFrame && mScreen.mHaveSensorsNow);
                mMainBtsWideCb.setVisibility(View.VISIBLE);

                // Wide buttons need some buttons to show and are disabled when the buttons are
                // overlaid on the sensors.
                mMainBtsWideCb.setEnabled(haveBottomFrame && (mScreen.mHaveMainControlButtons || mScreen.mHaveWhatButtons) && !(mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons));
                mMainControlsLeftCb.setVisibility(View.GONE);

                mMainSensorWideCb.setChecked(mScreen.mSensorsWide);
                mMainBtsWideCb.setChecked(mScreen.mMainBtsWide);
                mMainControlsLeftCb.setChecked(mScreen.mMainControlsLeft);
                mMapPercentageControls.setVisibility(View.VISIBLE);
                mMapLeftCb.setVisibility(View.VISIBLE);
                mMapLeftCb.setChecked(mScreen.mMapIsLeft);
                // Setting the text also runs the percentage watcher.
                mMapPainPercentage.setText(""+mScreen.mMapPainPercentage);
            }
            mHaveMainSensorCb.setChecked(mScreen.mHaveSensorsNow);
            mHaveMainBtsCb.setChecked(mScreen.mHaveMainControlButtons);
            mHaveLapButtonCb.setChecked(mScreen.mHaveLapButton);
            mSeperateLapButtonCb.setChecked(mScreen.mSeperateLapButton);
            mOverlayMainBtsCb.setChecked(mScreen.mOverlayMainControlButtons);
            mHaveWhatBtsCb.setChecked(mScreen.mHaveWhatButtons);
            // Overlaying needs both some buttons and the sensors to overlay them on.
            mOverlayMainBtsCb.setEnabled((mScreen.mHaveMainControlButtons || mScreen.mHaveWhatButtons) && mScreen.mHaveSensorsNow);
            mHaveBottomFrameCb.setChecked(mScreen.mHaveBottomFrame);

            mMainSensorWideCb.setChecked(mScreen.mSensorsWide);
            mMainBtsWideCb.setChecked(mScreen.mMainBtsWide);
            mMainControlsLeftCb.setChecked(mScreen.mMainControlsLeft);

            // Keeps at least one screen.
            mDeleteScreenBt.setEnabled(mScreenFiles.size() > 1);
            mAddGroupBt.setEnabled(true);
            // Moving is disabled at either end of the list.
            mMoveLeftBt.setEnabled(mFileIndex > 0);
            mMoveRightBt.setEnabled(mFileIndex < (mScreenFiles.size() - 1));

            // Listeners are attached after the checked states are set, so the first population
            // does not fire them. On later calls the earlier listeners are still attached and will
            // fire on changes.
            mHaveMainSensorCb.setOnCheckedChangeListener(mHaveMainSensorCbListener);
            mHaveMainBtsCb.setOnCheckedChangeListener(mHaveMainBtsCbListener);
            mHaveLapButtonCb.setOnCheckedChangeListener(mHaveLapButtonCbListener);
            mSeperateLapButtonCb.setOnCheckedChangeListener(mSeperateLapButtonCbListener);
            mHaveWhatBtsCb.setOnCheckedChangeListener(mHaveWhatBtsCbListener);
            mOverlayMainBtsCb.setOnCheckedChangeListener(mOverlayMainBtsCbListener);
            mHaveBottomFrameCb.setOnCheckedChangeListener(mHaveBottomFrameCbListener);
            mMainSensorWideCb.setOnCheckedChangeListener(mMainSensorWideCbListener);
            mMainBtsWideCb.setOnCheckedChangeListener(mMainBtsWideCbListener);
            mMainControlsLeftCb.setOnCheckedChangeListener(mMainControlsLeftCbListener);
            mMapLeftCb.setOnCheckedChangeListener(mMapLeftCbListener);

            mPowerStyle.setOnItemSelectedListener(m_power_style_listener);
            mPowerStyle.setSelection(mScreen.mPowerStyle);

            mSpeedStyle.setOnItemSelectedListener(m_speed_style_listener);
            mSpeedStyle.setSelection(mScreen.mSpeedStyle);

        } else {
            mEditControls.setVisibility(View.GONE);
        }
    }

    /**
     * When perm is true the file is removed from storage. Otherwise edits are saved first and the
     * screen is only dropped from the list.
     */
    public void doScreenDelete(boolean perm) {
        Logger.info("doScreenDelete Perm :{} filename :{}", perm, mScreen.mFile.getName());
        if(perm) {
            // Don't save the file after this.
            mEdited = false;
            mApp.deleteFile(mScreen.mFile);
        } else {
            // save out our edits before dropping the screen from the list.
            checkSaveScreen();
        }
        // remove this file from list.
        mScreenFiles.remove(mScreen.mFile);

        // After removal the index may point one past the end, so it moves to the last screen. The
        // delete button is enabled only when more than one screen exists, which keeps the list
        // non-empty here.
        if(mFileIndex >= mScreenFiles.size()) {
            // we are off the end move to last file
            mFileIndex = mScreenFiles.size() - 1;
            mScreen.removeViews();
            mScreen.load(mScreenFiles.get(mFileIndex));
            switchDisplay(false);
        } else {
            // we are still in list load current index
            mScreen.removeViews();
            mScreen.load(mScreenFiles.get(mFileIndex));
            switchDisplay(true);
        }
    }

    /**
     * Finds the item slot owning the pressed view, records its position and builds its context
     * menu. Main items are searched before groups.
     */
    public boolean checkScreenCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ItemSlot item;
        Integer group = 0;
        Integer line = 0;
        Integer lineitem = 0;

        if(mScreen == null) return false;

        // check mainitems
        if (mScreen.mMainItems != null) {
            for (int j = 0; j < mScreen.mMainItems.size(); j++) {
                item = mScreen.mMainItems.get(j);
                if(v == item.mView) {
                    lineitem = j;
                    // Main items are marked by group and line -1, with display_item indexing
                    // mMainItems rather than a line.
                    IpBikeApplication.display_group = -1;
                    IpBikeApplication.display_line = -1;
                    IpBikeApplication.display_item = lineitem;
                    Logger.debug("checkScreenCreateContextMenu :{} :{} :{}", group, line, lineitem );
                    return doMenuAddItem(menu, item, true, false, 0);
                }
            }
        }
        // Search all non main items
        Group mainLogicGroup;
        Line mainLogicLine;
        for (int i = 0; i < mScreen.mGroups.size(); i++) {
            group = i; // save for when we need it
            mainLogicGroup = mScreen.mGroups.get(i);
            for (int z = 0; z < mainLogicGroup.mLines.size(); z++) {
                line = z; // save for when we need it
                mainLogicLine = mainLogicGroup.mLines.get(z);
                for (int j = 0; j < mainLogicLine.mItems.size(); j++) {
                    item = mainLogicLine.mItems.get(j);
                    if(v == item.mView) {
                        lineitem = j;
                        IpBikeApplication.display_group = group;
                        IpBikeApplication.display_line = line;
                        IpBikeApplication.display_item = lineitem;
                        Logger.debug("checkScreenCreateContextMenu :{} :{} :{}", group, line, lineitem );
                        return doMenuAddItem(menu, item, false, mainLogicLine.mLineFixedWidth, mainLogicLine.mLineSize);
                    }
                }
            }
        }
        // False when the view is not any item slot, so no item menu is built.
        return false;
    }



    /**
     * Always returns true. The entries depend on the item's capabilities, available sensors, the
     * app state and whether the slot is on the main line.
     */
    public boolean doMenuAddItem(ContextMenu menu, ItemSlot item, boolean is_main_line, boolean fixed_width, int line_size) {
        SubMenu effect_menu;
        int effectsCount;
        // Some items are only offered when the matching sensor is available and the service is running.
        if (null != item.mItem) {
            if (null != item.mItem.mOnContextItemSelected) {
                if(item.mItem.mOnContextItemSelected == Item.mAltitudeSet) {
                    // Every context entry added here uses the same id. Which slot it applies to is
                    // known only from IpBikeApplication.display_group, display_line and
                    // display_item, set by the caller just before.
                    if(IpBikeApplication.sHasPressureSensor && IpBikeApplication.sUsePressureSensorForAltitude
                            && ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON) || (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) ) ) menu.add(0, 67110912, 0, item.mItem.mContextId);
                } else if(item.mItem.mOnContextItemSelected == Item.mCallibrate) {
                    if(IpBikeApplication.isPowerAvailable() && ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON) || (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) ) ) menu.add(0, 67110912, 0, item.mItem.mContextId);
                } else if(item.mItem.mOnContextItemSelected == Item.mSetLightState) {
                    if(IpBikeApplication.isLightAvailable() && ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON) || (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) ) ) menu.add(0, 67110912, 0, item.mItem.mContextId);
                } else if(item.mItem.mOnContextItemSelected == Item.mSuspensionControl) {
                    if(IpBikeApplication.isSusAvailable() && ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON) || (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) ) ) menu.add(0, 67110912, 0, item.mItem.mContextId);
                } else if(item.mItem.mOnContextItemSelected == Item.mTogglePaceSpeed) {
                    // Offered only when the slot's mUnits is negative.
                    if (item.mUnits < 0 ) menu.add(0, 67110912, 0, item.mItem.mContextId);
                } else {
                    menu.add(0, 67110912, 0, item.mItem.mContextId);
                }
            }
        }
        // The time frame choice is offered on the main line only when the screen has no what
        // buttons.
        if (is_main_line && !mScreen.mHaveWhatButtons) {
            menu.add(0, 67114496, 0, R.string.timeframe_what_dialog);
        }

        // Layout and style editing is offered only while idle, not while the service runs or a
        // trip is active.
        if (MyMainState.IDLE == IpBikeApplication.getMainState()) {
            menu.add(0, 67108864, 0, R.string.menu_change_item);
            menu.add(0, 67114752, 0, R.string.menu_set_edit_style);

            // Same id either way. Only the label changes with whether a style copy is in progress.
            if (mCopyStyle == null) {
                menu.add(0, 67115520, 0, R.string.menu_copy_this_style);
            }
            else {
                menu.add(0, 67115520, 0, R.string.menu_end_copy_this_style);
            }

            if (!is_main_line) {
                // Line size stays within -7 to -1. At -1 only "smaller" is offered, at -7 only
                // "bigger".
                if(line_size < -1)menu.add(0, 67110400, 0, R.string.menu_line_bigger);
                if(line_size > -7)menu.add(0, 67110656, 0, R.string.menu_line_smaller);

                if(fixed_width) {
                    menu.add(0, 67115264, 0,R.string.fixed_width_off);
                } else {
                    menu.add(0, 67115264, 0,R.string.fixed_width_on);
                }
                if (null != item.mItem && ( null != item.mItem.mGetStringDisplayEval || null != item.mItem.mGetStringDisplayUserDefined))
                    menu.add(0, 67115776, 0, R.string.menu_user_expr);
            }

            Menu sub_menu;
            effectsCount = 0;
            // Count effects and sub menus
            if(null != item.mItem) {
                    if (null != item.mItem)
                        if(item.mItem.isWhatStyle) effectsCount++;
                    if(item.mItem.isRangeBased()) effectsCount++;
                    if(item.mItem.isMultiInstance()) effectsCount++;
                    if (null != item.mItem) {
                        if (null != item.mItem.mUnitsChoice) effectsCount++;
                    }
            }
            if(null != item.mItem)
                if (null != item.mItem)
                    if(null != item.mItem.mGetStringDisplayEval) {
                        effectsCount++;
                    }
            // Two or more detail entries are grouped under one submenu. A single entry goes
            // straight into the top menu.
            if(effectsCount >= 2) {
                // We have >= 2 add it as a sub menu .
                effect_menu = menu.addSubMenu(0, 0, 0, R.string.menu_what_details);
                sub_menu = effect_menu;
            } else {
                sub_menu = menu;
            }
            if (null != item.mItem)
                if(item.mItem.isWhatStyle) sub_menu.add(0, 67111168, 0, R.string.menu_change_timeframe);
            if(null != item.mItem && item.mItem.isRangeBased()) sub_menu.add(0, 67113728, 0, R.string.menu_change_range_zone);
            if(null != item.mItem && item.mItem.isMultiInstance()) sub_menu.add(0, 67114240, 0, R.string.menu_change_instance);
            if(null != item.mItem && null != item.mItem.mUnitsChoice) sub_menu.add(0, 67113472, 0, R.string.unit_select_dialog);

            if (!is_main_line) {
                // add sub menu with delete/add
                SubMenu sub;
                sub = menu.addSubMenu(0, 0, 0, R.string.menu_add_delete);
                sub.add(0, 67109120, 0, R.string.menu_delete_item);
                sub.add(0, 67109376, 0, R.string.menu_add_item);
                sub.add(0, 67109632, 0, R.string.menu_add_line);
                sub.add(0, 67109888, 0, R.string.menu_add_group);
            }

            // add sub menu with appearance options
            SubMenu sub;
            sub = menu.addSubMenu(0, 0, 0, R.string.menu_override_appearance);
            sub.add(0, 67112704, 0, R.string.menu_style_default );
            sub.add(0, 67111424, 0, R.string.menu_text_color);
            sub.add(0, 67111680, 0, R.string.menu_background_color);
            sub.add(0, 67111936, 0, R.string.menu_border_color);
            sub.add(0, 67112192, 0, R.string.menu_label_color);
            sub.add(0, 67112448, 0, R.string.menu_units_color);
            sub.add(0, 67113216, 0, R.string.menu_custom_label);
            sub.add(0, 67112960, 0, R.string.menu_label_position);
            sub.add(0, 67113984, 0, R.string.menu_unit_position);
        }
        return true;
    }

}
