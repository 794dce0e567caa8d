/*
 * Defines the display items of a ride screen and builds the built-in catalogue of them. An Item
 * stores string resource ids, a width, sensor flag bits, a color slot and optional callbacks for
 * text, units, labels and a context action. getStringDisplay tries the callbacks in a fixed order
 * and falls back to the item's default string whenever none gives text. getItemList builds the
 * built-in list once and creates the static unit helpers that the range callbacks write into, so
 * it must run before any range item is shown. Name lookups go through a lazily built map over
 * ItemUserDef's item list.
 */
package com.welmelio.android.ipbike.display;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.NewBinHandeler;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.HeartRateHelper;
import com.welmelio.android.ipbike.unithelper.InclineHelper;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;
import com.welmelio.android.ipbike.unithelper.WeightHelper;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.welmelio.android.ipbike.data.AllBinHandelers;
import java.util.HashMap;

/**
 * Every field is public, and a null callback field means the item lacks that behaviour: no text,
 * no unit, no label or no context action.
 */
public class Item {
   
	private static final Logger Logger = LoggerFactory.getLogger(Item.class);

	/**
	 * Color slot values stored in mColorIndex. Some names share a slot: RPM_CI and SHIFT_CI are
	 * both 2, BPM_CI and MO_CI are both 3, and POWER_CI and SUSPENSION_CI are both 4, so items of
	 * those kinds get the same color.
	 */
	public static final int DEFAULT_CI = 0;

	public static final int SPEED_CI = 1;

	public static final int RPM_CI = 2;
	public static final int SHIFT_CI = 2;

	public static final int BPM_CI = 3;

	public static final int POWER_CI = 4;
	public static final int SUSPENSION_CI = 4;

    public static final int ALTITUDE_CI = 5;

	public static final int INCLINE_CI = 6;

	public static final int RATE_CI = 7;

	public static final int TIME_CI = 8;

	public static final int DISTANCE_CI = 9;

	public static final int MO_CI = 3;

	/**
	 * Instance cap that getItemList gives the light and light_battery items, which makes
	 * isMultiInstance true for them.
	 */
	public static final int MAX_LIGHTS = 8;

	public static String INVALID_ITEM_VALUE = "--";

	/**
	 * Sensor bit masks for mSensorFlags. Each is a distinct single bit, so an item that needs
	 * several sensors ORs them, e.g. CADENCE_FLAG | HR_FLAG is 0x003, and a test with & picks one
	 * out. They are not listed in bit order: SHIFT_FLAG is 0x100 and LIGHT_FLAG is 0x200, and
	 * NAV_FLAG 0x80000 sits below CORE_TEMP_FLAG 0x100000.
	 */
	public static final int CADENCE_FLAG = 0x001;
	public static final int HR_FLAG = 0x002;
	public static final int POWER_FLAG = 0x004;
	public static final int TEMPRETURE_FLAG = 0x008;
	public static final int POWER_EFFECT_FLAG = 0x010;
	public static final int POWER_SMOOTHNESS_FLAG = 0x020;
	public static final int MO_FLAG = 0x040;
	public static final int SUS_FLAG = 0x080;
    public static final int LIGHT_FLAG = 0x200;
    public static final int SHIFT_FLAG = 0x100;
	public static final int FEC_FLAG = 0x0400;
	public static final int GPS_FLAG = 0x0800;
	public static final int SENSOR_SPEED_FLAG = 0x01000;
    public static final int WIND_FLAG = 0x02000;
    public static final int RADAR_FLAG = 0x04000;
    public static final int CD_FLAG = 0x08000;
    public static final int RD_FLAG =  0x10000;
    public static final int RD_STRYD_FLAG = 0x20000;
    public static final int VR_FLAG = 0x40000;
    public static final int CORE_TEMP_FLAG = 0x100000;
    public static final int TIRE_FLAG = 0x0200000;
    public static final int NAV_FLAG = 0x80000;

	/**
	 * Formats one value as text. Returning null makes getStringDisplay show the item's default
	 * string. getStringDisplay fills the second slot with its instance argument and the third with
	 * its maxLengthWide.
	 */
	public interface IGetStringDisplay {
		String getStringDisplay(BikeAccDate data, int unit, int percision, Context context, boolean units_in_talk);
	}
	/**
	 * Handler for items built from an expression. getStringDisplay passes on the expression and
	 * variable map it received and logs any call slower than one millisecond.
	 */
	public interface IGetStringDisplayEval {
		String getStringDisplayEval(BikeAccDate data, int unit, int percision, Context context, boolean units_in_talk, Expression x, Map<String, Double> variables);
	}

	/**
	 * Third display path, tried only when neither mGetStringDisplay nor mGetStringDisplayEval is
	 * set. Its signature matches IGetStringDisplay.
	 */
	public interface IGetStringDisplayUserDefined {
		String getStringDisplay(BikeAccDate data, int unit, int percision, Context context, boolean units_in_talk);
	}

	/**
	 * Formats one bin of a bin handler. The implementations below return null for a null handler,
	 * and getStringDisplay turns that null into the default string.
	 */
	public interface IGetStringRangeDisplay {
		String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk);
	}

	public interface IGetSiValue {
		double getSiValue(BikeAccDate data, int unit);
	}

	/**
	 * Called with the activity and the chosen id when the item's context menu entry is picked,
	 * through OnContextItemSelected.
	 */
	public interface IOnContextItemSelected {
		void onContextItemSelected(DisplayActivity activity, int item_id);
	}

	/**
	 * Maps a unit choice index to its unit label. Most implementations below read a shared
	 * IpBikeApplication array at index no + 1.
	 */
	public interface IGetUnitString {
	    String GetUnitString(int no, boolean talk);
	}

    /**
     * Builds the caption shown with the value. talk and text are string resource ids, and
     * mLightLabel chooses between them by talkDisplay.
     */
    public interface IGetLabelString {
        String GetLabelString(boolean talkDisplay, int unitArrayIndex, Context context, int talk, int text);
    }

	/**
	 * Lookup key. getItemByName indexes it lowercased, with spaces turned into underscores and %
	 * into percentage. An empty name turns on expression debugging in getStringDisplay.
	 */
	public String mName;
	public String mGroup;
	/**
	 * Returned by getStringDisplay whenever the chosen handler is missing or yields null, e.g.
	 * "--.-" for speed when there is no live data.
	 */
	public String mDefaultString;
	/**
	 * String resource ids for the full name, short name, group and description. getDisplayName,
	 * getDisplayGroup and getDisplayDesc resolve them through Context.getString.
	 */
	public int mNameId;
	public int mNameIdSmall;
	public int mGroupId;
	public int mDescId;
	/**
	 * getStringDisplay does not read this field; it works from its own maxLengthWide argument.
	 */
	public int mMaxLength;
	/**
	 * String resource id of a fixed unit, e.g. R.string.units_rpm for cadence, or 0 where the unit
	 * comes from mGetUnitString.
	 */
	public int mUnitId;
	/**
	 * OR of the *_FLAG bits naming the sensors that can supply this value. It is 0 for built-in
	 * items such as speed, altitude and climb rate.
	 */
	public int mSensorFlags;
	/**
	 * First-choice display handler. When it is set, the eval and user-defined handlers are never
	 * consulted.
	 */
	public IGetStringDisplay mGetStringDisplay;

	public IGetSiValue mGetSiValue;
	public IGetStringDisplayEval mGetStringDisplayEval;
	public IGetStringDisplayUserDefined mGetStringDisplayUserDefined;
	/**
	 * If the item wants to display simple range info.
	 */
	public IGetStringRangeDisplay mGetStringRangeDisplay;
	public int mColorIndex;
	public IOnContextItemSelected mOnContextItemSelected;
	/**
	 * String resource id of the context menu entry, e.g. R.string.menu_toggle_pace_speed for
	 * speed. Only the full constructor sets anything but 0.
	 */
	public int mContextId = 0;
	public IGetUnitString mGetUnitString;
    public IGetLabelString mGetLabelString;

	/**
	 * True for the built-in Trip items, whose handlers format the BikeAccDate argument instead of
	 * IpBikeApplication.sBikeData.
	 */
	public boolean isWhatStyle;

	/**
	 * If this item is based on a array of possible units set this to the array.
	 */
	public String[] mUnitsChoice;

	/**
	 * Certain items maybe excluded from having histories
	 */
	public boolean mDisableHistoryDisplay;

	/**
	 * Index of the range this item shows, -1 if none.
	 */
	public int mRangeIndex;

	/**
	 * Maximum number of instances of this item.
	 */
	public int mMaxInstances;

	/**
	 * Builds an expression-driven item with history display disabled, no range and a single
	 * instance. Only mGetStringDisplayEval is set among the display handlers, so getStringDisplay
	 * takes its eval branch.
	 */
	public Item(String name, String group,
			String defaultString, int rname, int rnameSmall,
			int group_id, int desc_id, int max_len, int unit_id, int sensor_flags,
			int color_id, IGetStringDisplayEval display_function, boolean whatStyle) {
		mName = name;
		mGroup = group;
		mDefaultString = defaultString;
		mNameId = rname;
		mNameIdSmall = rnameSmall;
		mGroupId = group_id;
		mDescId = desc_id;
		mMaxLength = max_len;
		mUnitId = unit_id;
		mSensorFlags = sensor_flags;
		// The plain handler must stay null here, because getStringDisplay tries mGetStringDisplay
		// before the eval handler and a non-null one would hide the expression.
		mGetStringDisplay = null;
		mGetSiValue = null;
		mGetStringDisplayEval = display_function;
		mGetStringDisplayUserDefined = null;
		mGetStringRangeDisplay = null;
		mColorIndex = color_id;
		mOnContextItemSelected = null;
		mGetUnitString = null;
        mGetLabelString = null;
		mUnitsChoice = null;
		mDisableHistoryDisplay = true;
		mRangeIndex = -1;
		mMaxInstances = 1;
		isWhatStyle = whatStyle;
	}

	/**
	 * Built-in list cached by getItemList. It is null until the first call and then reused for
	 * every later call.
	 */
	static ArrayList<Item> s_item_list = null;
	static Time s_now = null;

	/**
	 * Shared formatting helpers, created only in getItemList. The range handlers below dereference
	 * them, so getItemList must have run before any of those handlers is called. Each handler
	 * loads a value into one of these helpers and formats it straight back, so all range items
	 * share the helpers' state.
	 */
	static TimeHelper sTimeHelper = null;
	static DistanceHelper sDistanceHelper = null;
	static SpeedHelper sSpeedHelper = null;
	static AltitudeHelper sAltitudeHelper = null;
	static InclineHelper sInclineHelper = null;
	static ClimbRateHelper sClimbRateHelper = null;
	static HeartRateHelper sHeartRateHelper = null;
	static PowerHelper sPowerHelper = null;
	static TemperatureHelper sTemperatureHelper = null;
	static WbalanceHelper sWbalanceHelper = null;
	static WeightHelper sWeightHelper = null;
	/**
	 * Maps a name to its position in ItemUserDef's list, for getItemByName. It is built on the
	 * first lookup and reused until it is set back to null, so positions added to the list later
	 * are only found after a rebuild.
	 */
	protected static Map<String, Integer> s_item_indexes = null;
	static int s_error_count = 0;
	static final  int MAX_ERROR_COUNT=64;

	/**
	 * Context action of the fork and shock items: it opens the suspension dialog and does not use
	 * item_id.
	 */
	static IOnContextItemSelected mSuspensionControl = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.SuspensionDialog();

		}
	};
	/**
	 * Context action of the power and trainer_power items; it opens the calibration dialog.
	 */
	static IOnContextItemSelected mCallibrate = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.CalibrateDialog();
		}
	};
	/**
	 * Seeds the altitude dialog with the current altitude in display units. The int cast truncates
	 * it to whole units.
	 */
	static IOnContextItemSelected mAltitudeSet = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			try {
				activity.AltitudeDialog((int) IpBikeApplication.sBikeData.getmAltitude().getAltitudeInUnits());
			} catch (NullPointerException e) {
				IpBikeBaseMapActivity.mApp.talkingToast(
						R.string.sensor_not_active, true);
			}
		}
	};
	/**
	 * Opens the default-temperature dialog seeded with IpBikeApplication.sAltitudeTemperature. The
	 * int cast drops any fraction if that value is floating point.
	 */
	static IOnContextItemSelected mAltDefaultTempSet = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.AltDefaultTempDialog((int) IpBikeApplication.sAltitudeTemperature);
		}
	};
	/**
	 * The intent's action is the key_power_profile string, and setClass makes it an explicit
	 * intent for PreferencesFromXml, so that activity starts with that action.
	 */
	static IOnContextItemSelected mPowerSettings = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.startActivity(new Intent(activity
					.getString(R.string.key_power_profile))
					.setClass(activity,
							PreferencesFromXml.class));
		}
	};
	/**
	 * Context action of all the speed items; it switches between pace and speed display on the
	 * activity.
	 */
	static IOnContextItemSelected mTogglePaceSpeed = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.togglePaceSpeed();
		}
	};
	/**
	 * Unlike the other actions it forwards item_id to lightStateDialog, so the dialog learns which
	 * id was chosen.
	 */
	static IOnContextItemSelected mSetLightState = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
              activity.lightStateDialog(item_id);
		}
	};

    /**
     * Caption of moving-average items. It ignores the index, context and resource ids.
     * Concatenating with "" always gives a String, and a null field comes out as the text "null".
     */
    static IGetLabelString mMovingAvgLabel = new IGetLabelString() {
	    @Override
	    public String GetLabelString(boolean talkDisplay, int unitArrayIndex, Context context, int talk, int text) {
			if ( talkDisplay ) {
				return "" + IpBikeApplication.sMovingAvgLabelTalkString;
			}
			return "" + IpBikeApplication.sMovingAvgLabelString;
	    }
    };
    /**
     * Same pattern as mMovingAvgLabel, for distance-averaged speed, with its own talk and display
     * strings.
     */
    static IGetLabelString mDistAvgLabel = new IGetLabelString() {
	    @Override
	    public String GetLabelString(boolean talkDisplay, int unitArrayIndex, Context context, int talk, int text) {
			if ( talkDisplay ) {
				return "" + IpBikeApplication.sDistanceAvgLabelTalkString;
			}
			return "" + IpBikeApplication.sDistanceAvgLabelString;
	    }
    };

    /**
     * Caption of the per-light items. unitArrayIndex picks the light, whose name and a space
     * prefix the chosen resource string. With no live data the prefix is empty, so only the
     * resource text shows. Example: a light named Front with a text resource reading Light gives
     * "Front Light".
     */
    static IGetLabelString mLightLabel = new IGetLabelString() {
	    @Override
	    public String GetLabelString(boolean talkDisplay, int unitArrayIndex, Context context, int talk, int text) {
	        String lightName = "";
	        if (IpBikeApplication.sBikeData != null) {
	            lightName = IpBikeApplication.sBikeData.getLightName(unitArrayIndex) + " ";
	        }
	        if (talkDisplay)
	            return lightName + context.getResources().getString(talk);
	        else
	            return lightName + context.getResources().getString(text);
	    }
    };

    /**
     * The unit arrays are read at no + 1, so choice -1 maps to element 0 and choice 0 to element
     * 1. A choice below -1, or one at or past length - 1, throws ArrayIndexOutOfBoundsException.
     */
    static IGetUnitString mAltitudeUnits  = new IGetUnitString() {
        @Override
        public String GetUnitString(int no, boolean talk) {
            return  IpBikeApplication.sAltitudeUnitsArray[no + 1];
        }
    };
    static IGetUnitString mGearingUnits  = new IGetUnitString() {
        @Override
        public String GetUnitString(int no, boolean talk) {
            return  IpBikeApplication.sGearingUnitsArray[no + 1];
        }
    };
    static IGetUnitString mHrUnits  = new IGetUnitString() {
        @Override
        public String GetUnitString(int no, boolean talk) {
            return  IpBikeApplication.sHrUnitsArray[no + 1];
        }
    };
    static IGetUnitString mPowerUnits  = new IGetUnitString() {
        @Override
        public String GetUnitString(int no, boolean talk) {
            return  IpBikeApplication.sPowerUnitsArray[no + 1];
        }
    };
    static IGetUnitString mWeightUnits  = new IGetUnitString() {
        @Override
        public String GetUnitString(int no, boolean talk) {
            return  IpBikeApplication.sWeightrUnitsArray[no + 1];
        }
    };
	/**
	 * A negative choice skips the array and asks IpBikeApplication for the current speed or pace
	 * unit string. Choice 0 and above read element no + 1.
	 */
	static IGetUnitString mSpeedPaceUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			if ( no < 0 ) {
				return IpBikeApplication.getSpeedPaceUnitsString();
			}
			return  IpBikeApplication.sSpeedPaceUnitsArray[no + 1];
		}
	};
	/**
	 * Ignores both the choice and the talk flag, always giving the current speed unit. The wind
	 * items use it together with a null units array.
	 */
	static IGetUnitString mSpeedUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			return IpBikeApplication.getSpeedUnitsString();
		}
	};
	/**
	 * Like mSpeedUnits, but always gives the current pace unit.
	 */
	static IGetUnitString mPaceUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			return IpBikeApplication.getPaceUnitsString();
		}
	};
	static IGetUnitString mDistanceUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			return  IpBikeApplication.sDistancedUnitsArray[no + 1];
		}
	};
    /**
     * Spoken times get an empty unit from this handler. Displayed times read element no + 1.
     */
    static IGetUnitString mTimeUnits  = new IGetUnitString() {
        @Override
        public String GetUnitString(int no, boolean talk) {
            if (!talk)
                return  IpBikeApplication.sTimeUnitsArray[no + 1];
            return  "";
        }
    };
	static IGetUnitString mTemperatureUnits = new IGetUnitString() {
	    @Override
	    public String GetUnitString(int no, boolean talk) {
	        return IpBikeApplication.sTempUnitsArray[no + 1];
	    }
	};
	static IGetUnitString mPressureUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			return  IpBikeApplication.sPressureUnitsArray[no + 1];
		}
	};
	static IGetUnitString mWbalanceUnits = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			return  IpBikeApplication.sWbalUnitsArray[no + 1];
		}
	};
	static IGetUnitString mClimbRateUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			return  IpBikeApplication.sClimbRateUnitsArray[no + 1];
		}
	};
	static IGetUnitString mEnergyPerDistUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			return  IpBikeApplication.sEnergyDistancedUnitsArray[no + 1];
		}
	};

	/**
	 * Loads the bin's time into the shared sTimeHelper, then formats it in the given unit, in
	 * short spoken or displayed form depending on talk.
	 */
	static IGetStringRangeDisplay mTimeInRange = new IGetStringRangeDisplay() {
		@Override
		public String getStringRangeDisplay(NewBinHandeler data, int bin,
				int unit, Context context, boolean talk) {
			if (null != data) {
				sTimeHelper.setTime(data.getBinTime(bin));
				return sTimeHelper.getTimeStringShortTalk(context, talk, unit);
			}
			return null;
		}

	};

	/**
	 * Loads the bin's distance into sDistanceHelper and formats it in the given unit. talk is
	 * ignored.
	 */
	static IGetStringRangeDisplay mDistanceInRange = new IGetStringRangeDisplay() {
		@Override
		public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
			if ( null != data ) {
				sDistanceHelper.setDistance(data.getBinDistance(bin));
				return sDistanceHelper.getDistanceStringFromUnits(unit);
			}
			return null;
		}

	};

	/**
	 * SpeedHelper.setSpeed derives a speed from the bin's time and distance. The result is then
	 * shown as pace or speed, in long form, according to unit.
	 */
	static IGetStringRangeDisplay mSpeedInRange = new IGetStringRangeDisplay() {
		@Override
		public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
			if ( null != data ) {
				sSpeedHelper.setSpeed(data.getBinTime(bin),data.getBinDistance(bin));
				return sSpeedHelper.getLongPaceOrSpeedFromUnit(unit);
			}
			return null;
		}

	};

	/**
	 * Shows the bin's maximum as a plain float string. unit and talk are ignored.
	 */
	static IGetStringRangeDisplay mMaxInRange = new IGetStringRangeDisplay() {
		@Override
		public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
			if ( null != data ) {
				return UnitsHelperBase.getFloatString(data.getBinMax(bin));
			}
			return null;
		}

	};

	/**
	 * Ignores bin and shows the handler's overall count. shift_count uses it on the front gear
	 * handler.
	 */
	static IGetStringRangeDisplay mCountInRange = new IGetStringRangeDisplay() {
		@Override
		public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
			if ( null != data ) {
				return UnitsHelperBase.getShortDigitString(data.getBinCount());
			}
			return null;
		}

	};

    /**
     * Also ignores bin and shows getZoneLast as a short number. The hr_zone item uses it.
     */
    static IGetStringRangeDisplay mZoneInRange = new IGetStringRangeDisplay() {
        @Override
        public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
            if ( null != data ) {
                return UnitsHelperBase.getShortDigitString(data.getZoneLast());
            }
            return null;
        }

    };


    /**
     * Interface to the expression and variables
     */
    public interface Expression {
        /**
         * Computes a number from the date, instance, context and variable map. myString gives the
         * expression's text form.
         */
        double eval(final BikeAccDate date, final int instance, final int maxLength, final Context ctx, boolean talk, Map<String,Double> variables);
        String myString();
    }

    /* 
     * Ctor for a subranged Item with a single instance
     * @param Name Uniqe item name used for look up
     * @param group What section the item belongs to
     * @param default Value for empty item
     * @param nameid The id to get the full name string
     * @param nameIdSmall The id to get the short name string 
     * @param groupid The id to get the group name string
     * @param descid The id to get a description string
     * @param maxLength The maximum length of the item data in string representation
     * @param unitId The id of the unit string
     * @param sensorFlags Bit maskflags of sensors which might provide this dat
     * @param colorIndex Colour array index
     * @param getStringRangeDisplay How to get a string for this data
     * @param rangeIndex Index of the bin handler (ie getNewBinHandler())
     */
    public Item(String name,String group,String  defaultString,
                 int nameid,int nameIdSmall,int groupid,int descid,int maxLength,int unitId,
                 int sensorFlags,int colorIndex,IGetStringRangeDisplay getStringRangeDisplay,int rangeIndex) {

        mContextId = 0;
        mName = name;
        mGroup = group;
        mDefaultString = defaultString;
        mNameId = nameid;
        mNameIdSmall = nameIdSmall;
        mGroupId = groupid;
        mDescId = descid;
        mMaxLength = maxLength;
        mUnitId = unitId;
        mSensorFlags = sensorFlags;
        mGetStringDisplay= null;
        mGetSiValue= null;
        mGetStringDisplayEval= null;
        mGetStringDisplayUserDefined= null;
        // Only the range handler is set. getStringDisplay uses it when rangeIndex is 0 or more.
        // With a negative rangeIndex the item has no usable handler and always shows its default
        // string.
        mGetStringRangeDisplay= getStringRangeDisplay;
        mColorIndex = colorIndex;
        mOnContextItemSelected= null;
        mGetUnitString= null;
        mGetLabelString= null;
        // Range items are never what style, whatever rangeIndex is.
        isWhatStyle = false;
        mUnitsChoice=null;
        mDisableHistoryDisplay =true;
        mRangeIndex = rangeIndex;
        mMaxInstances=1;
    }

    /* 
     * Ctor for a classic non subranged Item with a single instance
     * @param Name Uniqe item name used for look up
     * @param group What section the item belongs to
     * @param default Value for empty item
     * @param nameid The id to get the full name string
     * @param nameIdSmall The id to get the short name string 
     * @param groupid The id to get the group name string
     * @param descid The id to get a description string
     * @param maxLength The maximum length of the item data in string representation
     * @param unitId The id of the unit string
     * @param sensorFlags Bit maskflags of sensors which might provide this dat
     * @param colorIndex Colour array index
     * @param disableHistory If history display is disabled for this item
     * @param getStringDisplay How to get a string for this item
     * @param isWhat If a what style display is required
     */
    public Item(String name,String group,String defaultString,
            int nameid,int nameIdSmall,int groupid,int descid,
            int maxLength,int unitId,int sensorFlags,
            int colorIndex,boolean disableHistory,
            IGetStringDisplay getStringDisplay,boolean isWhat) {

        mContextId = 0;
        mGetStringRangeDisplay= null;    
        mName = name;
        mGroup = group;
        mDefaultString = defaultString;
        mNameId = nameid;
        mNameIdSmall = nameIdSmall;
        mGroupId = groupid;
        mDescId = descid;
        mMaxLength = maxLength;
        mUnitId = unitId;
        mSensorFlags = sensorFlags;
        // The plain handler is the only display callback here. Unit, label and context handlers
        // stay null, so getUnitString and getLabelString return null for these items.
        mGetStringDisplay= getStringDisplay;
        mColorIndex = colorIndex;
        mGetSiValue= null;
        mGetStringDisplayEval= null;
        mGetStringDisplayUserDefined= null;
        mOnContextItemSelected= null;
        mGetUnitString= null;
        mGetLabelString= null;
        isWhatStyle = isWhat;
        mUnitsChoice=null;
        // History display follows the argument, e.g. true for cadence and false for
        // average_cadence in getItemList.
        mDisableHistoryDisplay =disableHistory;
        mRangeIndex =-1;
        mMaxInstances=1;
    }

    /**
     * Default Ctor with empty values
     *
     */
    public Item() {
        super();

        mContextId = 0;
        mGetStringRangeDisplay= null;    

        // An empty name makes getStringDisplay log and enable expression debugging on every call
        // until setName gives the item a name.
        mName="";
        mGroup="";
        mDefaultString="";
        // Resource ids of 0 name no resource, so getDisplayName, getDisplayGroup and
        // getDisplayDesc throw Resources.NotFoundException until setNameId, setGroupId and
        // setDescId are called.
        mNameId=0;
        mNameIdSmall=0;
        mGroupId=0;
        mDescId=0;
        mMaxLength=3;
        mUnitId=0;

        mSensorFlags=0; 
        mColorIndex=0;
        mGetStringDisplay=null;
        mGetSiValue=null;
        mGetStringDisplayEval=null;
        mGetStringDisplayUserDefined=null;
        mOnContextItemSelected=null;
        mGetUnitString= null;
        mGetLabelString= null;
        isWhatStyle = false;
        mUnitsChoice=null;        
        // History display starts enabled here, whereas the eval and range constructors start it
        // disabled.
        mDisableHistoryDisplay =false;
        mRangeIndex =-1;
        mMaxInstances=1;
    }

    /**
     * Full Ctor with context, unit and label handlers
     *
     */
    public Item(String name,String group,String defaultString,
            int nameid,int nameIdSmall,int groupid,int descid,
            int maxLength,int unitId,int contextId,
            int sensorFlags,int colorIndex,
            boolean disableHistory,IGetStringDisplay getStringDisplay,
            IOnContextItemSelected onContextItemSelected,
            IGetUnitString getUnitString,
            IGetLabelString getLabelString, boolean isWhat,String[] units) {

        // Only constructor that sets the context id, the unit and label handlers and the units
        // array. mMaxInstances is left at 1, so getItemList raises it afterwards for the lights.
        mGetStringRangeDisplay= null;
        mName = name;
        mGroup = group;
        mDefaultString = defaultString;
        mNameId = nameid;
        mNameIdSmall = nameIdSmall;
        mGroupId = groupid;
        mDescId = descid;
        mMaxLength = maxLength;
        mUnitId = unitId;
        mContextId = contextId;
        mSensorFlags = sensorFlags;
        mColorIndex = colorIndex;

        mGetStringDisplay= getStringDisplay;
        mGetSiValue= null;
        mGetStringDisplayEval= null;
        mGetStringDisplayUserDefined= null;
        mOnContextItemSelected= onContextItemSelected;
        mGetUnitString= getUnitString;
        mGetLabelString= getLabelString;
        isWhatStyle = isWhat;
        // The array reference is stored as passed, so later changes to that array's elements show
        // through mUnitsChoice.
        mUnitsChoice=units;
        mDisableHistoryDisplay =disableHistory;
        mRangeIndex =-1;
        mMaxInstances=1;
    }

    public boolean isRangeBased() {
        // Every constructor except the range one stores -1, which marks a non-range item. A range
        // index of 0 already counts as range based.
        return mRangeIndex >= 0;
    }

    public boolean isMultiInstance() {
        // True only above 1. getItemList gives the light items MAX_LIGHTS, which is 8.
        return mMaxInstances >1;
    }

    public int getMaxInstance() {
        return mMaxInstances;
    }

    /**
     * getStringDisplay Access method factored for binned/calced versions
     *
     * @param bikeData BikeAccData to take data from
     * @param instance Instance number if multiple ie sensor number
     * @param context context for resource access
     * @param maxLengthWide max length 
     * @param expression Expression if this is a user item
     * @param variables Variables for expression if this is a user item
     *
     * @return String Textual version of selected data
     */
    public String getStringDisplay(final BikeAccDate bikeData, int instance,final Context context,final int maxLengthWide,Expression expression,Map<String,Double> variables) {
        // Display form: talk is false.
        return getStringDisplay(bikeData, instance, context, false, maxLengthWide, expression, variables);
    }

    /**
     * Same as getStringDisplay but for talk back.
     */
    public String getStringTalk(final BikeAccDate bikeData, int instance,final Context context,final int maxLengthWide,Expression expression,Map<String,Double> variables) {
        // Spoken form: identical except that talk is true, which for time values gives spoken
        // wording and an empty unit.
        return getStringDisplay(bikeData, instance, context, true, maxLengthWide, expression, variables);
    }

    /**
     * Full getStringDisplay Access method factored for binned/calced versions
     * @param bikeData BikeAccData to take data from
     * @param instance Instance number if multiple ie sensor number
     * @param context context for resource access
     * @param talk If the string will be used for talk back
     * @param maxLengthWide max length
     * @param expression Expression if this is a user item
     * @param variables Variables for expression if this is a user item
     *
     * @return String Textual version of selected data
     */
    public String getStringDisplay(final BikeAccDate bikeData, int instance,final Context context,boolean talk,final int maxLengthWide,Expression expression,Map<String,Double> variables) {

        // Debug trace for items with an empty name
        boolean doItemAnxiousTrace = "".equals(mName);

        // An item with an empty name turns on expression debugging in ItemUserDef for the length
        // of this call and logs its start and end.
        if (doItemAnxiousTrace) {
            Logger.info("doing {}", mName);
            ItemUserDef.setDebugExpression(true);
        }
        // Stays null unless a handler produces text; a null left here falls back to mDefaultString
        // at the end.
        String temp = null;

        // Range items never reach the display handlers below, even when one of them is set.
        if (isRangeBased()) {
        	// Only if a range display handler is set
            if ( mGetStringRangeDisplay != null ) {
            	// Live ride bins win. Without live data the active binner from AllBinHandelers is
            	// used, and if that is also null, temp stays null.
            	if (IpBikeApplication.sBikeData != null) {
            		// Arguments go by position: maxLengthWide fills the interface's bin slot and
            		// instance its unit slot.
            		temp = mGetStringRangeDisplay.getStringRangeDisplay(IpBikeApplication.sBikeData.mBins.getNewBinHandler(mRangeIndex), maxLengthWide,instance,context,talk);
            	}
            	else {
            		// Otherwise use the active binner
            		AllBinHandelers activeBins = AllBinHandelers.getActiveBinner();
            		if (activeBins != null) {
            			temp = mGetStringRangeDisplay.getStringRangeDisplay(activeBins.getNewBinHandler(mRangeIndex), maxLengthWide,instance,context,talk);
            		}
            	}
            }
        } else {
            // Order of precedence: plain handler, then eval, then user-defined. Only the first
            // non-null one runs.
            if (mGetStringDisplay != null) {
                // The instance argument fills the interface's second slot and maxLengthWide its
                // third. The built-in handlers in getItemList name those slots unit and instance.
                temp = mGetStringDisplay.getStringDisplay(bikeData,instance,maxLengthWide,context,talk);
            } else if ( mGetStringDisplayEval != null) {
            	// Time the expression evaluation
            	long gT=System.nanoTime();

                temp = mGetStringDisplayEval.getStringDisplayEval(bikeData,instance,maxLengthWide, context,talk,expression,variables);

                long tTaken = System.nanoTime()-gT;
                // 1000*1000 ns is one millisecond. Example: an evaluation taking 2,500,000 ns logs
                // 2.5ms, with the result and the variable map size, or "0" when the map is null.
                if (tTaken >1000*1000 ) {
               	    Logger.info("Eval expr slow res '{}' Variables count:{} took {}ms",temp,variables!=null?variables.size():"0",tTaken/(1000.0*1000.0));
                }
            } else if ( mGetStringDisplayUserDefined != null) {
                // User defined display
                temp = mGetStringDisplayUserDefined.getStringDisplay(bikeData, instance, maxLengthWide, context,talk);
            }
        }
        if (doItemAnxiousTrace) {
            Logger.info("done {}",mName);
            // Clears the debug flag set above, so expression debugging covers only this item's
            // evaluation.
            ItemUserDef.setDebugExpression(false);
        }

        // Example: speed with IpBikeApplication.sBikeData null gets null from its handler and
        // shows "--.-". The note item, with no handler at all, shows "".
        if (temp== null) {
            temp = mDefaultString;
        };

        return temp;
    }

    /**
     * Null when the item has no unit handler. The talk flag passed is false, so a time item gets
     * its array entry rather than an empty string.
     */
    public String getUnitString(int choice) {
        String res=null;
        if (mGetUnitString != null) {
            res=mGetUnitString.GetUnitString(choice, false);
        }
        return res;
    }

    /**
     * ful is passed as the handler's talk flag, so with mTimeUnits a true value yields an empty
     * string.
     */
    public String getUnitString(int choice, boolean ful) {
        String res=null;
        if (mGetUnitString != null) {
            res=mGetUnitString.GetUnitString(choice, ful);
        }
        return res;
    }

    /**
     * Returns the display label (talkDisplay is false), or null when no label handler is set.
     */
    public String getLabelString(int unitArrayIndex,Context context,int talk,int text) {
        String res=null;
        if (mGetLabelString != null) {
            res=mGetLabelString.GetLabelString(false, unitArrayIndex,context,talk,text);
        }
        return res;
    }

    /**
     * talkDisplay chooses between the talk and text resource ids in mLightLabel, and between the
     * talk and display strings in the average-speed labels.
     */
    public String getLabelString(boolean talkDisplay,int unitArrayIndex,Context context,int talk,int text) {
        String res=null;
        if (mGetLabelString != null) {
            res=mGetLabelString.GetLabelString(talkDisplay, unitArrayIndex,context,talk,text);
        }
        return res;
    }

    public void OnContextItemSelected(DisplayActivity workingContext ,int item) {
        // An item without a context action ignores the selection.
        if (mOnContextItemSelected != null) {
            mOnContextItemSelected.onContextItemSelected(workingContext, item);
        }
    }

    public int GetUnitId() {
        return mUnitId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        mGroup = group;
    }

    public String getDefaultString() {
        return mDefaultString;
    }

    public void setDefaultString(String defaultString) {
        mDefaultString = defaultString;
    }

    public String getDisplayName(Context context) {
        // Resolved on every call, so the text follows the resources of the context's current
        // configuration, such as its locale.
        return context.getString(mNameId);
    }

    public void setNameId(int nameId) {
        mNameId = nameId;
    }

    public String getDisplayGroup(Context context) {
        return context.getString(mGroupId);
    }

    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public String getDisplayDesc(Context context) {
        return context.getString(mDescId);
    }

    public void setDescId(int descId) {
        mDescId = descId;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    public int getSensorFlags() {
        return mSensorFlags;
    }

    public void setSensorFlags(int sensorFlags) {
        mSensorFlags = sensorFlags;
    }

    public IGetStringDisplay getGetStringDisplay() {
        return mGetStringDisplay;
    }

    public void setGetStringDisplay(IGetStringDisplay getStringDisplay) {
        mGetStringDisplay = getStringDisplay;
    }

    public IGetSiValue getGetSiValue() {
        return mGetSiValue;
    }

    public void setGetSiValue(IGetSiValue getSiValue) {
        mGetSiValue = getSiValue;
    }

    public IOnContextItemSelected getOnContextItemSelected() {
        return mOnContextItemSelected;
    }

    public void setOnContextItemSelected(IOnContextItemSelected onContextItemSelected) {
        mOnContextItemSelected = onContextItemSelected;
    }

    public IGetUnitString getGetUnitString() {
        return mGetUnitString;
    }

    public void setGetUnitString(IGetUnitString getUnitString) {
        mGetUnitString = getUnitString;
    }

    public IGetLabelString getGetLabelString() {
        return mGetLabelString;
    }

    public void setGetLabelString(IGetLabelString getLabelString) {
        mGetLabelString = getLabelString;
    }

    public int getNameIdSmall() {
        return mNameIdSmall;
    }

    public void setNameIdSmall(int nameIdSmall) {
        mNameIdSmall = nameIdSmall;
    }

    public int getContextId() {
        return mContextId;
    }

    public void setContextId(int contextId) {
        mContextId = contextId;
    }

    public boolean isDisableHistoryDisplay() {
        return mDisableHistoryDisplay;
    }

    public void setDisableHistoryDisplay(boolean disableHistoryDisplay) {
        mDisableHistoryDisplay = disableHistoryDisplay;
    }

    static Item getItem(int i) {
        // Reads ItemUserDef's list, not the list cached by getItemList in this class. An index
        // outside that list throws IndexOutOfBoundsException.
        return ItemUserDef.getItemList().get(i);
    }
    
    static Item getItem(String which) {
        // Linear, case-sensitive scan of the raw names that returns the first match or null.
        // Unlike getItemByName it also finds items without display handlers and applies no key
        // conversion.
        for (Item item : ItemUserDef.getItemList()) {
            if (which.equals(item.mName)) {
                return item;
            }
        }
        return null;
    }


    /**
     * Translate a battery status to a string.
     *
     * @param current
     *            The battery status
     * @return The battery status string
     */
    protected static String batteryStateToString(Context inContext, int current) {
        String[] battery_strings = inContext.getResources().getStringArray(R.array.battery_states);
        // Any status outside the array, e.g. -1 or the array's length, gives "---" instead of
        // throwing.
        if (current >= 0 && current < battery_strings.length) {
            return battery_strings[current];
        }

        return "---";
    }

    /**
     * Find an item by name.
     *
     * @param inName
     *            the item to find
     * @return the item if found
     */
    public static Item getItemByName(String inName) {
    	// The index cache below stores positions into this list, so it is correct only while the
    	// list keeps the order it had when the cache was built.
    	ArrayList<Item> item_list = ItemUserDef.getItemList();

        // Built on the first lookup only; later lookups reuse the map.
        if (s_item_indexes == null) {
            long start = System.nanoTime();
            s_item_indexes = new HashMap<String, Integer>();
            for (int i = 0; i < item_list.size(); i++) {
                Item item = item_list.get(i);
                // Only items with a plain, user-defined or range display handler are indexed.
                // Eval-only items and items with no handler, such as note, cannot be found by
                // name.
                if ((item.mGetStringDisplay != null) || (item.mGetStringDisplayUserDefined != null) || (item.mGetStringRangeDisplay != null) ) {
                    // Key form: "MovingSpeed5" becomes "movingspeed5", and "HR Zone %" becomes
                    // "hr_zone_percentage". When two items share a key, the later position
                    // overwrites the earlier one.
                    String item_name = item.mName.toLowerCase().replace(' ', '_').replace("%", "percentage");
                    Logger.debug("build Item HashMap '{}' : {}", item_name, i);
                    s_item_indexes.put(item_name, i);
                } else {
                    Logger.debug("build Item HashMap not being done {}", item.mName.toLowerCase());
                }
            }

            long finish = System.nanoTime();
            Logger.info("Recreate s_item_indexes count : {} took {}ms", s_item_indexes.size(), (finish - start) / 1000000.0);
        }

        // -1 is never stored in the map, so it marks a miss.
        int item_number = -1; // never find this.
        // Only lowercases the query, so callers must already use underscores and percentage.
        // Example: "Hr_Zone" finds hr_zone but "hr zone" does not; getItemByScreenName does the
        // conversion.
        if (s_item_indexes.containsKey(inName.toLowerCase())) {
            item_number = s_item_indexes.get(inName.toLowerCase());
        }
        
        if (item_number >= 0) {
            Logger.debug("Found item '{}' at position {}", inName, item_number);
            return item_list.get(item_number);
        }
        Logger.debug("Failed to find item '{}'", inName);
        return null;
    }
    
    /**
     * Find an item by the spaces and % style name that the menu uses.
     *
     * @param inName
     *            the item to find
     * @return the item if found
     */
    public static Item getItemByScreenName(String inName) {
    	// Replaces spaces and % before lowercasing, e.g. "Time In HR Zone" becomes
    	// "time_in_hr_zone", and getItemByName then lowercases the already lowercase key again.
    	return getItemByName(inName.replace(' ', '_').replace("%", "percentage").toLowerCase());
    }

    /**
     * Builds the list of built-in items once, with the shared helpers the range and user items
     * write into. Live items read IpBikeApplication.sBikeData, what style items the BikeAccDate
     * they are given and range items a bin handler; without data they show their default string.
     */
    public static synchronized ArrayList<Item> getItemList() {
        // synchronized together with this null check makes the build happen once even with
        // concurrent callers. Every later call returns the same list object.
        if (s_item_list == null) {
            // The helpers are created before any item, so the range handlers have them when first
            // used. Nothing else in this class assigns them.
            s_now = new Time();
            sTimeHelper = new TimeHelper();
            sDistanceHelper = new DistanceHelper();
            sSpeedHelper = new SpeedHelper();
            sAltitudeHelper = new AltitudeHelper();
            sInclineHelper = new InclineHelper();
            sClimbRateHelper = new ClimbRateHelper();
            sHeartRateHelper = new HeartRateHelper();
            sPowerHelper = new PowerHelper();
            sTemperatureHelper = new TemperatureHelper();
            sWbalanceHelper = new WbalanceHelper();
            sWeightHelper = new WeightHelper();

            ArrayList<Item> list = new ArrayList<Item>();
            // The unit arrays are read once, here. Each item keeps the array reference current at
            // build time, so an array later assigned to the IpBikeApplication field is not seen by
            // these items.
            String[] speedUnits = IpBikeApplication.sSpeedPaceUnitsArray;

            // Live speed items read IpBikeApplication.sBikeData and ignore their data argument,
            // returning null with no live data so the default shows. The context action toggles
            // pace and speed, and the unit choice chooses the pace or speed form.
            list.add(new Item("Speed", "Sensors", "--.-", R.string.speed, R.string.speed_small, R.string.sensors_group, R.string.speed,
                    5, 0, R.string.menu_toggle_pace_speed, 0, SPEED_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmSpeed().getPaceOrSpeedFromUnit(unit);
                } }, mTogglePaceSpeed, mSpeedPaceUnits, null, false, speedUnits));
            list.add(new Item("MovingSpeed5", "Sensors", "--.-", R.string.moving_speed_5, R.string.moving_speed_5_small, R.string.sensors_group, R.string.moving_speed_5,
                    5, 0, R.string.menu_toggle_pace_speed, 0, SPEED_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmMovingSpeed5().getPaceOrSpeedFromUnit(unit);
                } }, mTogglePaceSpeed, mSpeedPaceUnits, null, false, speedUnits));
            list.add(new Item("MovingSpeed120", "Sensors", "--.-", R.string.moving_speed_120, R.string.moving_speed_120_small, R.string.sensors_group, R.string.moving_speed_120,
                    5, 0, R.string.menu_toggle_pace_speed, 0, SPEED_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmMovingSpeed120().getPaceOrSpeedFromUnit(unit);
                } }, mTogglePaceSpeed, mSpeedPaceUnits, null, false, speedUnits));
            // The two averaged speeds add a label handler, so their caption comes from the
            // IpBikeApplication average label strings.
            list.add(new Item("MovingSpeed", "Sensors", "--.-", R.string.moving_speed, R.string.moving_speed, R.string.sensors_group, R.string.moving_speed,
                    5, 0, R.string.menu_toggle_pace_speed, 0, SPEED_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmMovingSpeed().getPaceOrSpeedFromUnit(unit);
                } }, mTogglePaceSpeed, mSpeedPaceUnits, mMovingAvgLabel, false, speedUnits));
            list.add(new Item("DistAvSpeed", "Sensors", "--.-", R.string.dist_av_speed, R.string.dist_av_speed, R.string.sensors_group, R.string.dist_av_speed,
                    5, 0, R.string.menu_toggle_pace_speed, 0, SPEED_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmDistAvSpeed().getPaceOrSpeedFromUnit(unit);
                } }, mTogglePaceSpeed, mSpeedPaceUnits, mDistAvgLabel, false, speedUnits));
            // Fixed-unit item built with the shorter constructor: its unit id is
            // R.string.units_rpm, it has no unit choice and no context action, and its handler
            // ignores unit.
            list.add(new Item("cadence", "Sensors", "---", R.string.cadence, R.string.cadence_small, R.string.sensors_group, R.string.cadence,
                    3, R.string.units_rpm, CADENCE_FLAG, RPM_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmCadence().getRateString();
                } }, false));
            // Heart rate offers unit choices through mHrUnits but has no context action.
            list.add(new Item("hr", "Sensors", "---", R.string.hr, R.string.hr_small, R.string.sensors_group, R.string.hr,
                    3, 0, 0, HR_FLAG, BPM_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmHr().getRateStringUints(unit);
                } }, null, mHrUnits, null, false, IpBikeApplication.sHrUnitsArray));
            // Context id calibrate_title and mCallibrate open calibration from the live power
            // item. The averaged power items below open the power settings instead.
            list.add(new Item("power", "Sensors", "---", R.string.power, R.string.power_small, R.string.sensors_group, R.string.power,
                    4, 0, R.string.calibrate_title, POWER_FLAG, POWER_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getPower().getPowerStringUints(unit);
                } }, mCallibrate, mPowerUnits, null, false, IpBikeApplication.sPowerUnitsArray));
            list.add(new Item("5s_power", "Sensors", "---", R.string.power_5s, R.string.power_5s_small, R.string.sensors_group, R.string.power_5s,
                    4, 0, R.string.menu_power_settings, POWER_FLAG, POWER_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.get5sMovingPowerHelper().getPowerStringUints(unit);
                } }, mPowerSettings, mPowerUnits, null, false, IpBikeApplication.sPowerUnitsArray));
            list.add(new Item("30s_power", "Sensors", "---", R.string.power_30s, R.string.power_30s_small, R.string.sensors_group, R.string.power_30s,
                    4, 0, R.string.menu_power_settings, POWER_FLAG, POWER_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.get30sMovingPowerHelper().getPowerStringUints(unit);
                } }, mPowerSettings, mPowerUnits, null, false, IpBikeApplication.sPowerUnitsArray));
            list.add(new Item("recent_power", "Sensors", "---", R.string.recent_power, R.string.recent_power, R.string.sensors_group, R.string.recent_power,
                    4, 0, R.string.menu_power_settings, POWER_FLAG, POWER_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getMovingPowerHelper().getPowerStringUints(unit);
                } }, mPowerSettings, mPowerUnits, mMovingAvgLabel, false, IpBikeApplication.sPowerUnitsArray));
            // W balance has unit choices but context id 0 and no action.
            list.add(new Item("wbalance", "Sensors", "---", R.string.wbalance, R.string.wbalance, R.string.sensors_group, R.string.wbalance,
                    4, 0, 0, POWER_FLAG, POWER_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getWBalanceHelp().getStringUints(unit);
                } }, null, mWbalanceUnits, null, false, IpBikeApplication.sWbalUnitsArray));
            // Built with a null display handler and an empty default, so it always shows an empty
            // string and getItemByName skips it.
            list.add(new Item("note", "Sensors", "", R.string.note, R.string.note, R.string.sensors_group, R.string.note,
                    8, 0, 0, DEFAULT_CI, true, null, false));

            // Altitude's context action opens the altitude dialog, seeded from the live altitude.
            list.add(new Item("altitude", "Environment", "---", R.string.altitude, R.string.altitude, R.string.environment_group, R.string.altitude,
                    4, 0, R.string.altitude_title, 0, ALTITUDE_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmAltitude().getAltitudeStringFromUnits(unit);
                } }, mAltitudeSet, mAltitudeUnits, null, false, IpBikeApplication.sAltitudeUnitsArray));
            // Incline has sensor flags 0 and no unit handler or units array, so getUnitString
            // returns null for it.
            list.add(new Item("incline", "Environment", "--", R.string.incline, R.string.incline, R.string.environment_group, R.string.incline,
                    4, 0, 0, INCLINE_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmIncline().getInclineStringFromUnit(unit);
                } }, false));
            list.add(new Item("climb_rate", "Environment", "--", R.string.climb_rate, R.string.climb_rate, R.string.environment_group, R.string.climb_rate,
                    4, 0, 0, 0, RATE_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getmRate().getClimbRateStringFromUnits(unit);
                } }, null, mClimbRateUnits, null, false, IpBikeApplication.sClimbRateUnitsArray));
            // The temperature context action opens the default temperature dialog. The item is
            // flagged TEMPRETURE_FLAG but uses the default color slot.
            list.add(new Item("temperature", "Environment", "--", R.string.temperature, R.string.temperature, R.string.environment_group, R.string.temperature,
                    4, 0, R.string.title_alt_default_temp, TEMPRETURE_FLAG, DEFAULT_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getTemperature().getTemperatureStringFromUnit(unit);
                } }, mAltDefaultTempSet, mTemperatureUnits, null, false, IpBikeApplication.sTempUnitsArray));

            // Trip items are what style. They read the BikeAccDate passed in rather than live
            // data, keep history display enabled and return null when that argument is null.
            list.add(new Item("time", "Trip", "--:--", R.string.trip_time, R.string.trip_time, R.string.trip_group, R.string.trip_time,
                    7, 0, 0, 0, TIME_CI, false, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    // talk changes both the wording here and the unit: mTimeUnits gives an empty
                    // unit for spoken time.
                    return data == null ? null : data.mActiveTime.getTimeStringTalk(context, talk, unit);
                } }, null, mTimeUnits, null, true, IpBikeApplication.sTimeUnitsArray));
            list.add(new Item("distance", "Trip", "--.--", R.string.distance, R.string.distance, R.string.trip_group, R.string.distance,
                    6, 0, 0, 0, DISTANCE_CI, false, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return data == null ? null : data.mOrd.getDistanceStringFromUnits(unit);
                } }, null, mDistanceUnits, null, true, IpBikeApplication.sDistancedUnitsArray));
            list.add(new Item("average_speed", "Trip", "--.-", R.string.average_speed, R.string.average_speed, R.string.trip_group, R.string.average_speed,
                    5, 0, 0, 0, SPEED_CI, false, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return data == null ? null : data.getActiveSpeed().getPaceOrSpeedFromUnit(unit);
                } }, null, mSpeedPaceUnits, null, true, speedUnits));
            list.add(new Item("max_speed", "Trip", "--.-", R.string.max_speed, R.string.max_speed, R.string.trip_group, R.string.max_speed,
                    5, 0, 0, 0, SPEED_CI, false, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return data == null ? null : data.mMaxSpeed.getPaceOrSpeedFromUnit(unit);
                } }, null, mSpeedPaceUnits, null, true, speedUnits));
            // Fixed-unit trip item built with the shorter constructor. It is still what style,
            // with history display enabled.
            list.add(new Item("average_cadence", "Trip", "---", R.string.average_cadence, R.string.average_cadence, R.string.trip_group, R.string.average_cadence,
                    3, R.string.units_rpm, CADENCE_FLAG, RPM_CI, false, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return data == null ? null : data.getAverageCadence().getRateString();
                } }, true));
            list.add(new Item("average_hr", "Trip", "---", R.string.average_hr, R.string.average_hr, R.string.trip_group, R.string.average_hr,
                    3, 0, 0, HR_FLAG, BPM_CI, false, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return data == null ? null : data.getAverageHr().getRateStringUints(unit);
                } }, null, mHrUnits, null, true, IpBikeApplication.sHrUnitsArray));
            list.add(new Item("average_power", "Trip", "---", R.string.average_power, R.string.average_power, R.string.trip_group, R.string.average_power,
                    4, 0, R.string.menu_power_settings, POWER_FLAG, POWER_CI, false, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return data == null ? null : data.getAveragePower().getPowerStringUints(unit);
                } }, mPowerSettings, mPowerUnits, null, true, IpBikeApplication.sPowerUnitsArray));
            list.add(new Item("ascent", "Trip", "---", R.string.ascent, R.string.ascent, R.string.trip_group, R.string.ascent,
                    5, 0, 0, 0, ALTITUDE_CI, false, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return data == null ? null : data.mAccent.getAltitudeStringFromUnits(unit);
                } }, null, mAltitudeUnits, null, true, IpBikeApplication.sAltitudeUnitsArray));

            // Range items each name a bin handler index from AllBinHandelers and a range
            // formatter. With no live data and no active binner they show their default.
            list.add(new Item("time_in_hr_zone", "Zones", "--:--", R.string.time_in_hr_zone, R.string.time_in_hr_zone, R.string.zones_group, R.string.time_in_hr_zone,
                    7, 0, HR_FLAG, BPM_CI, mTimeInRange, AllBinHandelers.HR_INDEX));
            // hr_zone and hr_zone_limit read the same HR handler as time_in_hr_zone, but show the
            // last zone and a bin maximum instead of a bin time.
            list.add(new Item("hr_zone", "Zones", "-", R.string.hr_zone, R.string.hr_zone, R.string.zones_group, R.string.hr_zone,
                    2, 0, HR_FLAG, BPM_CI, mZoneInRange, AllBinHandelers.HR_INDEX));
            list.add(new Item("hr_zone_limit", "Zones", "---", R.string.hr_zone_limit, R.string.hr_zone_limit, R.string.zones_group, R.string.hr_zone_limit,
                    4, 0, HR_FLAG, BPM_CI, mMaxInRange, AllBinHandelers.HR_INDEX));
            // The distance item reads the speed bin handler and the speed item reads the incline
            // bin handler, each formatting the quantity named first.
            list.add(new Item("distance_in_speed_zone", "Zones", "--.--", R.string.distance_in_speed_zone, R.string.distance_in_speed_zone, R.string.zones_group, R.string.distance_in_speed_zone,
                    6, 0, 0, DISTANCE_CI, mDistanceInRange, AllBinHandelers.SPEED_INDEX));
            list.add(new Item("speed_in_incline_zone", "Zones", "--.-", R.string.speed_in_incline_zone, R.string.speed_in_incline_zone, R.string.zones_group, R.string.speed_in_incline_zone,
                    5, 0, 0, SPEED_CI, mSpeedInRange, AllBinHandelers.INCLINE_INDEX));

            // Suspension items have no unit handler or units array, and their handlers ignore
            // unit. Their context action opens the suspension dialog.
            list.add(new Item("fork", "Suspension", "---", R.string.fork, R.string.fork, R.string.suspension_group, R.string.fork,
                    4, 0, R.string.suspension_setting_title, SUS_FLAG, SUSPENSION_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getForkStateString();
                } }, mSuspensionControl, null, null, false, null));
            list.add(new Item("shock", "Suspension", "---", R.string.shock, R.string.shock, R.string.suspension_group, R.string.shock,
                    4, 0, R.string.suspension_setting_title, SUS_FLAG, SUSPENSION_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getShockStateString();
                } }, mSuspensionControl, null, null, false, null));
            // Reads the same power helper as the power item, but is flagged FEC_FLAG instead of
            // POWER_FLAG and sits in the Trainer group.
            list.add(new Item("trainer_power", "Trainer", "---", R.string.trainer_power, R.string.trainer_power, R.string.trainer_group, R.string.trainer_power,
                    4, 0, R.string.calibrate_title, FEC_FLAG, POWER_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getPower().getPowerStringUints(unit);
                } }, mCallibrate, mPowerUnits, null, false, IpBikeApplication.sPowerUnitsArray));
            // Gear items use the shorter constructor with SHIFT_FLAG and return the live gear text
            // unchanged.
            list.add(new Item("front_gear", "Shifting", "-", R.string.front_gear, R.string.front_gear, R.string.shifting_group, R.string.front_gear,
                    2, 0, SHIFT_FLAG, SHIFT_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getFrontGearString();
                } }, false));
            list.add(new Item("rear_gear", "Shifting", "-", R.string.rear_gear, R.string.rear_gear, R.string.shifting_group, R.string.rear_gear,
                    2, 0, SHIFT_FLAG, SHIFT_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getRearGearString();
                } }, false));
            // shift_count is a range item over the front gear handler, but mCountInRange ignores
            // the bin and shows the overall count.
            list.add(new Item("shift_count", "Shifting", "-", R.string.shift_count, R.string.shift_count, R.string.shifting_group, R.string.shift_count,
                    4, 0, SHIFT_FLAG, SHIFT_CI, mCountInRange, AllBinHandelers.FRONT_GEAR_INDEX));
            // getGearingInUnits returns a number, which getFloatString formats. The item is
            // flagged CADENCE_FLAG rather than SHIFT_FLAG.
            list.add(new Item("gearing", "Shifting", "--.-", R.string.gearing, R.string.gearing, R.string.shifting_group, R.string.gearing,
                    4, 0, 0, CADENCE_FLAG, SHIFT_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : UnitsHelperBase.getFloatString(IpBikeApplication.sBikeData.getGearingInUnits(unit));
                } }, null, mGearingUnits, null, false, IpBikeApplication.sGearingUnitsArray));
            // Per-light item: the handler uses its third argument, named instance, to pick the
            // light. mMaxInstances is raised to MAX_LIGHTS after construction, because no
            // constructor takes it.
            Item light = new Item("light", "Light", "---", R.string.light, R.string.light, R.string.light_group, R.string.light,
                    5, 0, R.string.set_light_state, LIGHT_FLAG, DEFAULT_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getLightStateSt(instance);
                } }, mSetLightState, null, mLightLabel, false, null);
            light.mMaxInstances = MAX_LIGHTS;
            list.add(light);
            // The light variable is reused for the second light item. Its battery status index
            // becomes text through batteryStateToString, with "---" for values outside the array.
            light = new Item("light_battery", "Light", "---", R.string.light_battery, R.string.light_battery, R.string.light_group, R.string.light_battery,
                    5, 0, 0, LIGHT_FLAG, DEFAULT_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : batteryStateToString(context, IpBikeApplication.sBikeData.getLightBatteryState(instance));
                } }, null, null, mLightLabel, false, null);
            light.mMaxInstances = MAX_LIGHTS;
            list.add(light);
            // The wind items use mSpeedUnits, which ignores the choice, and a null units array, so
            // mUnitsChoice is null for them.
            list.add(new Item("wind_speed", "Wind", "--.-", R.string.wind_speed, R.string.wind_speed, R.string.wind_group, R.string.wind_speed,
                    5, 0, 0, WIND_FLAG, SPEED_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getWindSpeed().getSpeedString();
                } }, null, mSpeedUnits, null, false, null));
            list.add(new Item("air_speed", "Wind", "--.-", R.string.air_speed, R.string.air_speed, R.string.wind_group, R.string.air_speed,
                    5, 0, 0, WIND_FLAG, SPEED_CI, true, new IGetStringDisplay() {
                public String getStringDisplay(BikeAccDate data, int unit, int instance, Context context, boolean talk) {
                    return IpBikeApplication.sBikeData == null ? null : IpBikeApplication.sBikeData.getAirSpeed().getSpeedString();
                } }, null, mSpeedUnits, null, false, null));

            // Assigned only after every item is added, so a caller of this synchronized method
            // never receives a partly built list.
            s_item_list = list;
        }
        return s_item_list;
    }

}
