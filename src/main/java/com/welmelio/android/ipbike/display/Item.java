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

/**
 * Describes one displayable field: its names and resource ids, the sensors it needs, its color
 * slot, and the callbacks that format its value, its unit and label text, its range info and its
 * context menu action.
 */
public class Item {
   
	private static final Logger Logger = LoggerFactory.getLogger(Item.class);

	public static final int DEFAULT_CI = 0;

	/**
	 * Color index constants are slots into a shared color table, and several names alias the same
	 * slot. SHIFT_CI shares 2 with RPM_CI, MO_CI shares 3 with BPM_CI, and SUSPENSION_CI shares 4
	 * with POWER_CI, so changing one slot's color changes both items.
	 */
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

	public static final int MAX_LIGHTS = 8;

	public static String INVALID_ITEM_VALUE = "--";

	/**
	 * Sensor flags are single bits OR-ed into mSensorFlags, so each value must stay a distinct
	 * power of two. They are not listed in numeric order: SHIFT_FLAG (0x100) is below LIGHT_FLAG
	 * (0x200), and NAV_FLAG (0x80000) sits between RD_STRYD_FLAG and CORE_TEMP_FLAG. Check every
	 * existing value before picking a new bit.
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

	public interface IGetStringDisplay {
		/**
		 * Formats the current value from live data in the given unit and precision. units_in_talk
		 * selects the spoken form.
		 */
		String getStringDisplay(BikeAccDate data, int unit, int percision, Context context, boolean units_in_talk);
	}
	public interface IGetStringDisplayEval {
		String getStringDisplayEval(BikeAccDate data, int unit, int percision, Context context, boolean units_in_talk, Expression x, Map<String, Double> variables);
	}

	public interface IGetStringDisplayUserDefined {
		String getStringDisplay(BikeAccDate data, int unit, int percision, Context context, boolean units_in_talk);
	}

	public interface IGetStringRangeDisplay {
		/**
		 * Formats one bin of a range handler, for example time or distance spent in a zone.
		 */
		String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk);
	}

	public interface IGetSiValue {
		/**
		 * Returns the value in SI terms for the given unit choice, for use by calculations instead
		 * of display.
		 */
		double getSiValue(BikeAccDate data, int unit);
	}

	public interface IOnContextItemSelected {
		void onContextItemSelected(DisplayActivity activity, int item_id);
	}

	public interface IGetUnitString {
	    /**
	     * no is the chosen unit number and talk picks the spoken form. Array-backed
	     * implementations read slot no + 1.
	     */
	    String GetUnitString(int no, boolean talk);
	}

    public interface IGetLabelString {
        /**
         * talk and text are string resource ids. talkDisplay chooses which of the two is used.
         */
        String GetLabelString(boolean talkDisplay, int unitArrayIndex, Context context, int talk, int text);
    }

	public String mName;
	public String mGroup;
	public String mDefaultString;
	public int mNameId;
	public int mNameIdSmall;
	public int mGroupId;
	public int mDescId;
	public int mMaxLength;
	public int mUnitId;
	public int mSensorFlags;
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
	 * Zero is the default context id for items that have no context menu entry.
	 */
	public int mContextId = 0;
	public IGetUnitString mGetUnitString;
    public IGetLabelString mGetLabelString;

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
	 * Only the eval display callback is set here. The other callbacks start null and are assigned
	 * after construction. History display starts disabled, there is no range (-1), and one
	 * instance is allowed.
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
	 * Shared across all items and null until filled elsewhere. s_item_indexes maps item names to
	 * positions in s_item_list.
	 */
	static ArrayList<Item> s_item_list = null;
	static Time s_now = null;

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
	protected static Map<String, Integer> s_item_indexes = null;
	static int s_error_count = 0;
	static final  int MAX_ERROR_COUNT=64;

	static IOnContextItemSelected mSuspensionControl = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.SuspensionDialog();

		}
	};
	static IOnContextItemSelected mCallibrate = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.CalibrateDialog();
		}
	};
	static IOnContextItemSelected mAltitudeSet = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			// A NullPointerException here is taken to mean the altitude source is not active yet.
			// The user is told by a spoken toast, and the dialog is not opened.
			try {
				activity.AltitudeDialog((int) IpBikeApplication.sBikeData.getmAltitude().getAltitudeInUnits());
			} catch (NullPointerException e) {
				IpBikeBaseMapActivity.mApp.talkingToast(
						R.string.sensor_not_active, true);
			}
		}
	};
	static IOnContextItemSelected mAltDefaultTempSet = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			// The stored temperature is cast to int, which drops the fraction, so 21.7 opens the
			// dialog at 21.
			activity.AltDefaultTempDialog((int) IpBikeApplication.sAltitudeTemperature);
		}
	};
	static IOnContextItemSelected mPowerSettings = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.startActivity(new Intent(activity
					.getString(R.string.key_power_profile))
					.setClass(activity,
							PreferencesFromXml.class));
		}
	};
	static IOnContextItemSelected mTogglePaceSpeed = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
			activity.togglePaceSpeed();
		}
	};
	static IOnContextItemSelected mSetLightState = new IOnContextItemSelected() {
		@Override
		public void onContextItemSelected(DisplayActivity activity, int item_id) {
              activity.lightStateDialog(item_id);
		}
	};

    static IGetLabelString mMovingAvgLabel = new IGetLabelString() {
	    @Override
	    public String GetLabelString(boolean talkDisplay, int unitArrayIndex, Context context, int talk, int text) {
			// Prefixing with "" turns the stored label into a String. A null field would give the
			// text "null".
			if ( talkDisplay ) {
				return "" + IpBikeApplication.sMovingAvgLabelTalkString;
			}
			return "" + IpBikeApplication.sMovingAvgLabelString;
	    }
    };
    static IGetLabelString mDistAvgLabel = new IGetLabelString() {
	    @Override
	    public String GetLabelString(boolean talkDisplay, int unitArrayIndex, Context context, int talk, int text) {
			if ( talkDisplay ) {
				return "" + IpBikeApplication.sDistanceAvgLabelTalkString;
			}
			return "" + IpBikeApplication.sDistanceAvgLabelString;
	    }
    };

    static IGetLabelString mLightLabel = new IGetLabelString() {
	    @Override
	    public String GetLabelString(boolean talkDisplay, int unitArrayIndex, Context context, int talk, int text) {
	        // The light's name and a trailing space are put in front only when bike data exists.
	        // Otherwise only the resource string for talk or text is returned.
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

    static IGetUnitString mAltitudeUnits  = new IGetUnitString() {
        @Override
        public String GetUnitString(int no, boolean talk) {
            // Unit arrays are read at no + 1, so a unit number of -1 maps to slot 0 and the
            // largest valid no is length - 2. The other array-backed unit getters below follow the
            // same rule.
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
	static IGetUnitString mSpeedPaceUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			// A negative unit number is answered by the application's current speed/pace string
			// instead of slot 0 of the array. Only -1 would hit slot 0 here, and any no below -1
			// would give a negative index in the other getters.
			if ( no < 0 ) {
				return IpBikeApplication.getSpeedPaceUnitsString();
			}
			return  IpBikeApplication.sSpeedPaceUnitsArray[no + 1];
		}
	};
	static IGetUnitString mSpeedUnits  = new IGetUnitString() {
		@Override
		public String GetUnitString(int no, boolean talk) {
			return IpBikeApplication.getSpeedUnitsString();
		}
	};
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
    static IGetUnitString mTimeUnits  = new IGetUnitString() {
        @Override
        public String GetUnitString(int no, boolean talk) {
            // When talking, time values carry no unit word, so an empty string is returned. Slot
            // no + 1 is used only for the on-screen text.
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
	 * Range displays write into the shared static helpers and then read from them. The helpers
	 * start null and must be assigned before any of these run. Every range display returns null
	 * when no bin handler is given.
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

	static IGetStringRangeDisplay mSpeedInRange = new IGetStringRangeDisplay() {
		@Override
		public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
			if ( null != data ) {
				// Speed for a bin is derived from that bin's time and distance rather than read as
				// a stored speed.
				sSpeedHelper.setSpeed(data.getBinTime(bin),data.getBinDistance(bin));
				return sSpeedHelper.getLongPaceOrSpeedFromUnit(unit);
			}
			return null;
		}

	};

	static IGetStringRangeDisplay mMaxInRange = new IGetStringRangeDisplay() {
		@Override
		public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
			if ( null != data ) {
				return UnitsHelperBase.getFloatString(data.getBinMax(bin));
			}
			return null;
		}

	};

	static IGetStringRangeDisplay mCountInRange = new IGetStringRangeDisplay() {
		@Override
		public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
			// bin is not used here. The text is the handler's overall getBinCount().
			if ( null != data ) {
				return UnitsHelperBase.getShortDigitString(data.getBinCount());
			}
			return null;
		}

	};

    static IGetStringRangeDisplay mZoneInRange = new IGetStringRangeDisplay() {
        @Override
        public String getStringRangeDisplay(NewBinHandeler data, int bin, int unit, Context context, boolean units_in_talk) {
            // bin is not used here. The text is the handler's last zone from getZoneLast().
            if ( null != data ) {
                return UnitsHelperBase.getShortDigitString(data.getZoneLast());
            }
            return null;
        }

    };

}
