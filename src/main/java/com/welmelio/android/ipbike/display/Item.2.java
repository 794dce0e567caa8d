package com.welmelio.android.ipbike.display;

import android.content.Context;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.NewBinHandeler;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Holds static item data for config display and generic entry points to item data.
 */
public class Item {
    /**
     * Used only for the empty-name trace and for slow expression timing.
     */
    private static final Logger Logger = LoggerFactory.getLogger(Item.class); // NOPMD
    /**
     * Used to get the formated string of the data for this item.
     * @param bikeAccDate the BikeAccDate data to use.
     * @param instance Instance number.
     * @param maxLength The max string length.
     * @param context Any string resource context required.
     * @param talk IF the string will be used for talk back .
     * @return A formated string for display.
     */
    public interface IGetStringDisplay {
        String getStringDisplay(BikeAccDate bikeAccDate,int instance,int maxLength,Context context,boolean talk);
    }
    /**
     * Used to get the formated string of the data for this item that is sub range binned.
     * @param handeler The bin handeler for the item to display.
     * @param maxLength The max string length.
     * @param instance Instance number.
     * @param context Any string resource context required.
     * @param talk IF the string will be used for talk back .
     * @return A formated string for display.
     */

    public interface IGetStringRangeDisplay {
        String getStringRangeDisplay(NewBinHandeler handeler , int maxLength,int instance,Context context,boolean talk);
    }

    /**
     * Interface to the expression and variables
     */
    public interface Expression {
        double eval(final BikeAccDate date, final int instance, final int maxLength, final Context ctx, boolean talk, Map<String,Double> variables);
        String myString();
    }

    /**
     * Used to get the formated string from the user defined simple type of the data for this item.
     *
     * @param date current bike dat.
     * @param instance Instance number.
     * @param maxLength The max string length.
     * @param context Any string resource context required.
     * @param talk IF the string will be used for talk back .
     * @return A formated string for display.
     */
    public interface IGetStringDisplayUserDefined {
        String getStringDisplay(BikeAccDate date,int instance,int maxLength, Context context, boolean talk);
    }
    /**
     * Used get the numeric SI unit value of the data for this item.
     * @param bikeAccDate current bike dat.
     * @param recLimit Index of the previous value to use.
     * @return A numeric value for use by expresions and other numerics.
     */
    public interface IGetSiValue {
        double getSiValue(BikeAccDate bikeAccDate,int recLimit);
    }

    /**
     * Used inform the actual item of an OnContextItemSelected event
     *
     * @param activity DisplayActivity.
     * @param item The selected option from the Item.
     */
     public interface IOnContextItemSelected {
        void onContextItemSelected(DisplayActivity activity ,int item);
     }

     /**
      * Used interigate the specialization and return unit string
      *
      * @param choice index of choice .
      * @param full true to get full form.
      */
      public interface IGetUnitString {
         String GetUnitString(int choice,boolean full);
      }

      /**
       * Used interigate the specialization and return label string
       *
       * @param talk true for full talk back
       * @param recLimit index of previous value .
       * @param context The display context for string ids.
       * @param lense max string lendth .
       * @param index index.
       */
       public interface IGetLabelString {
          String GetLabelString(boolean talk, int recLimit,Context context,int lense,int index);
       }

    /**
     * Class members
     */
    public String mName; // Unique name for any reference from other class members
    public String mGroup;
    public String mDefaultString;
    public int mNameId; // id for the display name
    public int mNameIdSmall; // id for the small name
    public int mGroupId;
    public int mDescId; // id for the description
    public int mMaxLength; // The max length of the data string on the display.
    public int mUnitId;
    public int mContextId;
    public int mSensorFlags; // Bit field of sensor(s) needed for this item.
    public int mRangeIndex; // Binnig range index ie which of the binner handelers required.
    public int mMaxInstances; // 1 for single
    public int mColorIndex; // colour array index
    public IGetStringDisplay mGetStringDisplay;
    public IGetSiValue mGetSiValue;
    public IGetStringDisplayEval mGetStringDisplayEval;
    public IGetStringDisplayUserDefined mGetStringDisplayUserDefined;
    public IGetStringRangeDisplay mGetStringRangeDisplay;
    public IOnContextItemSelected mOnContextItemSelected;
    public IGetUnitString mGetUnitString;
    public IGetLabelString mGetLabelString;
    public boolean isWhatStyle;
    public String[] mUnitsChoice;
    public boolean mDisableHistoryDisplay;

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

        // Subranged items have no context menu id.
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
        mGetStringRangeDisplay= getStringRangeDisplay;
        mColorIndex = colorIndex;
        mOnContextItemSelected= null;
        mGetUnitString= null;
        mGetLabelString= null;
        isWhatStyle = false;
        mUnitsChoice=null;
        // Subranged items always start with history display disabled. This differs from the other
        // constructors, which take it as a parameter or default it to false.
        mDisableHistoryDisplay =true;
        // A negative rangeIndex makes isRangeBased() false. Since this constructor leaves
        // mGetStringDisplay null, such an item would only ever show its default string.
        mRangeIndex = rangeIndex;
        // Every constructor starts an item as single instance.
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
        mDisableHistoryDisplay =disableHistory;
        // -1 marks this as a non-range item. Keep it negative or getStringDisplay would look for a
        // bin handler that this item does not have.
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

        mName="";
        mGroup="";
        mDefaultString="";
        // Resource ids stay 0 here, so the name, group and description must be set before
        // getDisplayName, getDisplayGroup or getDisplayDesc pass them to Context.getString.
        mNameId=0;
        mNameIdSmall=0;
        mGroupId=0;
        mDescId=0;
        // An empty item still gets a display width of 3 characters.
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

        // Items built with this constructor are never range based; see mRangeIndex below.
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
        // This is the only constructor that takes a context menu id. The others fix it at 0.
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
        // The units array is stored as given. Only this constructor sets it; the others leave it
        // null.
        mUnitsChoice=units;
        mDisableHistoryDisplay =disableHistory;
        mRangeIndex =-1;
        mMaxInstances=1;
    }

    /**
     * Only a non-negative mRangeIndex selects the bin handler path. The non-range constructors
     * store -1, so they always take the per-item handler path.
     */
    public boolean isRangeBased() {
        return mRangeIndex >= 0;
    }

    /**
     * True only when more than one instance is allowed. Every constructor here stores 1, so this
     * stays false unless mMaxInstances is changed afterwards.
     */
    public boolean isMultiInstance() {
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
        // Display form: talk is passed as false.
        return getStringDisplay(bikeData, instance, context, false, maxLengthWide, expression, variables);
    }

    /**
     * Same as getStringDisplay but for talk back.
     */
    public String getStringTalk(final BikeAccDate bikeData, int instance,final Context context,final int maxLengthWide,Expression expression,Map<String,Double> variables) {
        // Talk back form: same lookup as the display version but with talk passed as true, so
        // handlers can return a spoken wording.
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

        // Tracing is turned on only for items whose name is empty. It must be paired with the
        // reset after the handlers run, so both checks use the same flag.
        if (doItemAnxiousTrace) {
            Logger.info("doing {}", mName);
            ItemUserDef.setDebugExpression(true);
        }
        String temp = null;

        // Range-based items ignore the bikeData argument and read from a bin handler chosen by
        // mRangeIndex. If no range display handler is set, or no binner can be found, temp stays
        // null and the default string is returned.
        if (isRangeBased()) {
        	// Only if a range display handler is set
            if ( mGetStringRangeDisplay != null ) {
            	// The application's live bike data bins take priority. The active binner is
            	// consulted only when sBikeData is null.
            	if (IpBikeApplication.sBikeData != null) {
            		// The handler is looked up fresh on every call, so a change of mRangeIndex or
            		// of the bins is picked up on the next display.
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
            // Only the first non-null handler is used, in this order: plain display, then eval,
            // then user defined. Setting more than one never combines them.
            if (mGetStringDisplay != null) {
                temp = mGetStringDisplay.getStringDisplay(bikeData,instance,maxLengthWide,context,talk);
            } else if ( mGetStringDisplayEval != null) {
            	// Time the expression evaluation
            	long gT=System.nanoTime();

                temp = mGetStringDisplayEval.getStringDisplayEval(bikeData,instance,maxLengthWide, context,talk,expression,variables);

                long tTaken = System.nanoTime()-gT;
                // The threshold is 1000*1000 ns, which is 1 ms. For example, 2,500,000 ns is
                // logged as 2.5ms, while 900,000 ns is not logged.
                if (tTaken >1000*1000 ) {
               	    // A null variables map is logged as a count of "0" instead of being
               	    // dereferenced.
               	    Logger.info("Eval expr slow res '{}' Variables count:{} took {}ms",temp,variables!=null?variables.size():"0",tTaken/(1000.0*1000.0));
                }
            } else if ( mGetStringDisplayUserDefined != null) {
                // User defined display
                temp = mGetStringDisplayUserDefined.getStringDisplay(bikeData, instance, maxLengthWide, context,talk);
            }
        }
        if (doItemAnxiousTrace) {
            Logger.info("done {}",mName);
            ItemUserDef.setDebugExpression(false);
        }

        // Any path that produced nothing, including a handler that returns null, falls back to
        // mDefaultString. The default constructor sets that to "", so the result is never null
        // unless a caller set a null default.
        if (temp== null) {
            temp = mDefaultString;
        };

        return temp;
    }

    /**
     * Returns the short unit form (full is false). Returns null when the item has no unit handler.
     */
    public String getUnitString(int choice) {
        String res=null;
        if (mGetUnitString != null) {
            res=mGetUnitString.GetUnitString(choice, false);
        }
        return res;
    }

    /**
     * Returns null when no unit handler is set, whatever the value of ful.
     */
    public String getUnitString(int choice, boolean ful) {
        String res=null;
        if (mGetUnitString != null) {
            res=mGetUnitString.GetUnitString(choice, ful);
        }
        return res;
    }

    /**
     * Returns the display label (talk is false), or null when no label handler is set.
     */
    public String getLabelString(int recLimit,Context context,int lense,int index) {
        String res=null;
        if (mGetLabelString != null) {
            res=mGetLabelString.GetLabelString(false, recLimit,context,lense,index);
        }
        return res;
    }

    /**
     * Returns null when no label handler is set, so callers must handle a missing label.
     */
    public String getLabelString(boolean talk,int recLimit,Context context,int lense,int index) {
        String res=null;
        if (mGetLabelString != null) {
            res=mGetLabelString.GetLabelString(talk, recLimit,context,lense,index);
        }
        return res;
    }

    /**
     * Does nothing when the item has no context menu handler.
     */
    public void OnContextItemSelected(DisplayActivity workingContext ,int item) {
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

    /**
     * mNameId must be a valid string resource id. The default constructor leaves it 0.
     */
    public String getDisplayName(Context context) {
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

    /**
     * Looks up the item by position in the user item list. The index must be within that list.
     */
    static Item getItem(int i) {
        return ItemUserDef.getItemList().get(i);
    }
    
    /**
     * Linear search that returns the first item whose mName equals which, or null if none matches.
     * which must not be null, because equals is called on it.
     */
    static Item getItem(String which) {
        for (Item item : ItemUserDef.getItemList()) {
            // The comparison is case sensitive. An item whose mName is null is skipped, not
            // matched.
            if (which.equals(item.mName)) {
                return item;
            }
        }
        return null;
    }

}
