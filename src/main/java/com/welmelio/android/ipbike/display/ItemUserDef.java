/*
 * Turns user-written expression text into display items. Each item is stored in its own JSON file,
 * and ceval compiles its text into a tree of Expression nodes that is evaluated against an
 * accumulation record. getUserDefItemList loads the items lazily, appends them after the built-in
 * items in the shared item list, parses them, and reorders them so that items referenced through
 * $name come before the items that read them. Results and variables are kept per slot, where a
 * slot is instance times five plus accumulation index. TimeTick clears the result caches, and the
 * first evaluation of a slot in a tick fills them. The parser reports through static error fields
 * and scratch flags, which getExpression copies straight after each ceval call.
 */
package com.welmelio.android.ipbike.display;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides its persisted settings, each item holds the compiled expression and what the parser
 * learned about it: sensor flags, per-accumulation style, stored variable names and referenced
 * user items. It also holds per-slot result caches and variable maps, which createStuff keeps at
 * mMaxInstances times five entries. The Item callback fields are pointed at the anonymous
 * implementations near the end of the class by init, and those callbacks read and fill the slot
 * arrays.
 */
public class ItemUserDef extends Item {
    private static final Logger Logger = LoggerFactory.getLogger(ItemUserDef.class);

    /**
     * Codes left in sErrorCode by the parser. parse sets NO_ERROR before it starts, so a
     * successful parse leaves zero and a failed one leaves the code of the failure that stopped
     * it. sErrorPos and sErrorStartPos then give character positions for building the message.
     */
    public static final int NO_ERROR = 0;
    public static final int UNKNOWN_CHAR = 1;
    public static final int UNKNOWN_CHAR_AT_END = 2;
    public static final int MISSING_CHAR = 3;
    public static final int UNKNOWN_ITEM = 4;
    public static final int UNKNOWN_FUNCTION = 5;
    public static final int UNEXPECTED_END_OF_INPUT = 6;
    public static final int ITEM_NOT_USER = 7;

    static final int MAX_SUGESSTIONS = 100;

    /**
     * Expression text as typed. Change it through setEvalString, which also drops the compiled
     * tree and the variables built from the old text.
     */
    private String mEvalString;
    String mNameSmallString;
    /**
     * Free-text unit shown when mUnitsType is 0. For other types the unit text comes from the
     * matching unit object in mDoGetUnitString, and types with no case there show an empty unit.
     */
    String mUnitString;
    /**
     * Returned by getDisplayDesc in place of a string resource.
     */
    String mDescriptionString;

    /**
     * Drives three separate switches: setUnitsType picks the unit choices, mDoUserDefinedString
     * converts from SI, and mDoGetUnitString picks the unit label. Values 0 to 13 carry meaning,
     * and the three switches do not cover the same set of values, so check all three when adding a
     * type.
     */
    private int mUnitsType;
    /**
     * Picks the formatter used after unit conversion. 0 and 7 give an integer, 1, 2 and 3 give the
     * decimal formats, 5 gives a percent, 6 gives a time, and anything else gives the big-float
     * format.
     */
    private int mDisplayFormatType;
    
    /**
     * When set, TimeTick evaluates the item every tick even if nothing displays it, so its
     * variables keep advancing.
     */
    private boolean mRunAlways;
    /**
     * Stored and serialized here only. userInputclick, which steps a variable for a button, does
     * not test it.
     */
    private boolean mPmButtons;

    public static final String USER_DEFINED_GROUP_NAME ="User expression";
    
    /**
     * Compiled tree. It is null until getExpression runs, and null again after setEvalString or a
     * failed parse. mDoUserDefinedSiValue parses on demand when it finds null.
     */
    private Item.Expression mExpression;
    /**
     * One variable map per slot, indexed by getWhatIndex. Entries survive startTick, so #
     * variables carry state from tick to tick until clearVars or setEvalString empties them. Array
     * elements appear as separate keys such as hist[3].
     */
    public List <Map<String,Double>> mVariables;
    /**
     * All user items. It is null until the first getUserDefItemList call, and after that call it
     * holds the items in dependency order rather than file order.
     */
    static ArrayList<ItemUserDef> s_user_def_items;
    /**
     * Size of s_item_list just before the first user item was appended. It is -1 until
     * addUserDefItemsMainList first runs, and later calls cut the list back to this length before
     * re-appending.
     */
    static int s_first_user_def_item_index = -1;
    
    /**
     * Labels indexed by BikeAccDate.mType, used only to tag rows in the debug CSV. Types beyond
     * the array are tagged UNKOWN.
     */
    static final String[] WHAT_NAMES = new String[] {
        "LAP","TRIP","BIKE","TOTAL","LAP_M1"
      };
    
    /**
     * Per-slot tick caches: whether the expression has run this tick, its numeric result, and its
     * formatted text. startTick resets all three, and a null text means the slot has not been
     * formatted yet this tick.
     */
    private boolean[] mRunThisTick;
    private double[] mDoubleResultThisTick;
    private String[] mStringResultThisTick;
    
    /**
     * Debug CSV. While sDebugWriter is non-null, each evaluation writes a row holding a timestamp,
     * the item, the accumulation label, the instance, every variable and item read or assigned,
     * and the result.
     */
    private static File sDebugFile = null;
    private static PrintWriter sDebugWriter = null;

    /**
     * When false, variables declared with a trailing # are still loaded from the accumulation
     * record but are never written back to it, by evaluation or by userInputclick.
     */
    public static boolean sSaveDbVars = true;
    /**
     * Turns on verbose logging in both the parser and evaluation, including every parse node as it
     * is built.
     */
    private static boolean sDbExpr = false;
    /**
     * Details of the last parse failure: the code, the position reached, the start of the
     * enclosing construct (-1 if none), the offending text, and a suggestion list when the parser
     * could build one.
     */
    public static int sErrorCode = 0;
    public static int sErrorPos = -1;
    public static int sErrorStartPos = -1;
    public static CharSequence sErrorValue = null;
    public static CharSequence sSugestions = null;

    /**
     * Scratch results of the latest parse, reset at its start and copied by getExpression. They
     * record whether any $ item is per-accumulation or has a range display, and whether all of
     * them are. sAllWhatStyle starts true, so an expression with no $ items ends with it still
     * true.
     */
    public static boolean sHasWhatStyle=false;
    public static boolean sAllWhatStyle=true;

    /**
     * More scratch from the latest parse: the OR of the sensor flags of every $ item, the names
     * declared with a trailing # for storage in the accumulation record, and the names of
     * referenced user items.
     */
    public static int sSensorFlags = 0;
    public static HashSet<String> sDbVariableNames = null;
    public static HashSet<String> sUdiReferences = null;
    /**
     * Copy of sDbVariableNames taken after parsing. It is null when no stored variables were
     * declared, so every use tests for null instead of emptiness.
     */
    public HashSet<String> mDbVariableNames;
    /**
     * Item copies of sHasWhatStyle and sAllWhatStyle. getOrderedList folds dependency flags into
     * them, and reAssessWhatFlags combines them into isWhatStyle.
     */
    private boolean mHasWhatStyle;
    private boolean mAllWhatStyle;
    /**
     * Names of user items this expression references, or null when there are none. getOrderedList
     * walks these names to put dependencies first.
     */
    private HashSet<String> mUdiReferences;
    /**
     * True while getOrderedList is working on this item, so a reference cycle returns instead of
     * recursing forever.
     */
    private boolean mInOrderedList = false;

    /**
     * Builds the item from explicit resource ids through the Item constructor. It does not call
     * init, so the user-defined callbacks are not assigned here.
     */
    public ItemUserDef( String name, String group, String default_string,
            int name_id, int name_id_small, int group_id, int desc_id,
            int units_id, int column_description_id, int color_index, int range_index, IGetStringDisplayEval display_eval, boolean disable_history_display
            ) {
        super( name, group, default_string, name_id, name_id_small, group_id, desc_id,
                units_id, column_description_id, color_index, range_index, display_eval, disable_history_display
        );
        mEvalString = "";
        mNameSmallString = "";
        mUnitString = "";
        mDescriptionString = "";

        mUnitsType = 0;
        mDisplayFormatType = 0;
        // Set before createStuff below, so the slot arrays are sized for one instance, which is
        // five slots.
        mMaxInstances = 1;
        mRunAlways = false;
        mPmButtons = false;
        
        mExpression = null;

        createStuff();
    }

    /**
     * Allocates the four per-slot arrays only when they are absent or when mMaxInstances no longer
     * matches their length. For example, going from one to three instances reallocates 15 slots
     * and discards old variables and results, while an unchanged count keeps everything.
     */
    public void createStuff() {
        if ( ( mRunThisTick == null ) || ( ( mMaxInstances * 5 ) != mRunThisTick.length ) ) {
            mVariables = new ArrayList<Map<String,Double>>( mMaxInstances * 5 );
            mRunThisTick = new boolean[ mMaxInstances * 5 ];
            mDoubleResultThisTick = new double[ mMaxInstances * 5 ];
            mStringResultThisTick = new String[ mMaxInstances * 5];
            // Each slot starts with an empty variable map, not run, a result of 0.0 and no text.
            for ( int i = 0; i < ( mMaxInstances * 5 ); i++ ) {
                mVariables.add( i, new HashMap<String,Double>() );
                mRunThisTick[ i ] = false;
                mDoubleResultThisTick[ i ] = 0.0;
                mStringResultThisTick[ i ] = null;
            }
        }
    }
    
    /**
     * createStuff runs first because readJason starts with init, which walks the slot arrays.
     * readJason then resizes the arrays to the instance count it read.
     */
    public ItemUserDef( JsonReader reader) throws IOException {
        createStuff();
        readJason( reader);
    }
    
    /**
     * Creates a duplicate from what was last saved for copy. It loads copy's file rather than
     * copy's in-memory fields, so unsaved edits to copy are not carried over, then saves the
     * result under a fresh file.
     */
    private ItemUserDef(ItemUserDef copy) {
        createStuff();
        init();
        // Loads into this fresh item, overwriting the defaults init just set, including mName,
        // which becomes copy's name.
        load(IpBikeApplication.GetNewUserDefItemFile(copy.mName, false));

        // Called with true here, and with false wherever an existing item's file is looked up by
        // name.
        File file = IpBikeApplication.GetNewUserDefItemFile(mName,true);
        
        // The item name becomes the new file name minus its last four characters, which keeps the
        // name and the file paired for later save and deleteFile calls.
        mName = file.getName();
        mName = mName.substring( 0, mName.length() - 4 );
        
        Logger.info( "new UserDefItem name :'{}' copied from '{}'", mName,copy.mName );
        
        // Saving at once means the file exists before the item joins either list.
        save( file);
    }
    /**
     * Creates a blank item with init defaults, saves it under a fresh file, and takes its own name
     * from that file as the copy constructor does.
     */
    private ItemUserDef() {
        createStuff();
        init();

        File file = IpBikeApplication.GetNewUserDefItemFile(mName,true);
        
        mName = file.getName();
        mName = mName.substring( 0, mName.length() - 4 );
        
        Logger.info( "new UserDefItem name :{}", mName );
        
        save( file);
    }
    
    /**
     * Removes the item's file if it exists. The item itself stays in both in-memory lists.
     */
    public void deleteFile() {
        File item_file = IpBikeApplication.GetNewUserDefItemFile(mName,false);
        
        if ((item_file != null) && (item_file.exists())) {
            item_file.delete();
        }
    }
    
    /**
     * Replaces this item's settings from a JSON file. If the read fails, the failure is reported
     * and logged, and the item keeps whatever readJason had set before it stopped, on top of init
     * defaults.
     */
    void load(File file) {
        if (file!= null ) {
            Logger.info( "ItemUserDef load :{} size {}", file.getName(),file.length() );
            FileInputStream in_stream = null;
            try {
                in_stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "load" , null);
            }
            if (in_stream != null) {
                try {
                    JsonReader json_reader = new JsonReader(new InputStreamReader(in_stream, "UTF-8"));
                    readJason( json_reader);
                    // Returning from inside the try still runs finally, so the stream is closed on
                    // success too. Only the exception paths reach the error log below.
                    return;
                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "load" , null);
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                    AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "load" , null);
                } catch (final IOException e) {
                    e.printStackTrace();
                    AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "load" , null);
                } finally {
                    try {
                        in_stream.close();
                    } catch (IOException e) {
                        Logger.error( "error on close for file :{}", file.getName() ,e );
                    }
                }
                Logger.error( "ItemUserDef load error" );
            }
        }
    }

    /**
     * Static counterpart of load that builds a new item. It returns null for a null or unopenable
     * file or a read failure, and loadUserDefItems relies on that null to skip bad files.
     */
    public static ItemUserDef loadNew(File file) {
        if (file!= null ) {
            Logger.debug( "ItemUserDef loadNew :{} size {}", file.getName(),file.length() );
            FileInputStream in_stream = null;
            try {
                in_stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "load" , null);
            }
            if (in_stream != null) {
                try {
                    JsonReader json_reader = new JsonReader(new InputStreamReader(in_stream, "UTF-8"));
                    // The stream is closed by finally after the constructor has read it, before
                    // the new item is returned.
                    return new ItemUserDef( json_reader);
                    
                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "load" , null);
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                    AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "load" , null);
                } catch (final IOException e) {
                    e.printStackTrace();
                    AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "load" , null);
                } finally {
                    try {
                        in_stream.close();
                    } catch (IOException e) {
                        Logger.error( "IOException closing user def file {}.",file.getName(), e );
                    }
                }
                Logger.error( "ItemUserDef loadNew error" );
                return null;
            }
        }
        return null;
    }
    
    /**
     * Resets every setting to its default and points the Item callbacks at this class's
     * implementations. Those callback fields are instance initializers, which run before any
     * constructor body, so they are already set when init copies them. The loop clears five slots,
     * one instance's worth, so the arrays must already hold at least that many.
     */
    public void init() {
        mGroup = USER_DEFINED_GROUP_NAME;
        mDefaultString = "123.4567";
        mNameId = 0;
        mNameIdSmall = 0;
        mGroupId = R.string.user_expression_group;
        mDescId = 0;
        mUnitId = 0;
        mContextId = 0;
        mColorIndex = 0;
        mRangeIndex = -1;
        mMaxInstances = 1;
        mSensorFlags = 0;
        isWhatStyle = false;
        mDisableHistoryDisplay = false;

        mUnitsChoice = null;
        mGetStringDisplay = null;
        mGetSiValue = mDoUserDefinedSiValue;
        mGetStringRangeDisplay = null;
        mOnContextItemSelected = null;
        mGetStringDisplayEval = null;
        mGetStringDisplayUserDefined = mDoUserDefinedString;
        mGetUnitString = mDoGetUnitString;
        mGetLabelString = mDoGetLabelString;
        
        // Default name. The constructors that create files replace it with a name taken from a
        // fresh file.
        mName = "user_defined_item";
        mEvalString = "";
        mNameSmallString = "";
        mUnitString = "";
        mDescriptionString = "";

        mUnitsType = 0;
        mDisplayFormatType = 0;
        
        mRunAlways = false;
        mPmButtons = false;
        
        mExpression = null;

        for ( int i = 0; i < ( mMaxInstances * 5 ); i++ ) {
            mVariables.get( i ).clear();
            mRunThisTick[ i ] = false;
            mDoubleResultThisTick[ i ] = 0.0;
            mStringResultThisTick[ i ] = null;
        }

    }

    @Override
    public String toString() {
        return mName;
    }
    

    /**
     * Keys are matched by field name in any order; unknown keys are skipped, and missing keys keep
     * the defaults set by init. mEvalString and mUnitsType go through their setters, so the
     * compiled tree is dropped and the unit choices follow the type.
     */
    public void readJason( final JsonReader reader) throws IOException {
        String name;
        // Calls init first, so keys absent from the file take defaults rather than values left by
        // an earlier read into this object.
        init();
        reader.beginObject();
        while (reader.hasNext()) {
          name = reader.nextName();
            if (name.equals("mName")) {
                mName = reader.nextString();
            } else if (name.equals("mDefaultString")) {
                mDefaultString = reader.nextString();
            } else if (name.equals("mEvalString")) {
                setEvalString( reader.nextString() );
            } else if (name.equals("mUnitString")) {
                mUnitString = reader.nextString();
             } else if (name.equals("mDescriptionString")) {
                mDescriptionString = reader.nextString();
            } else if (name.equals("mMaxLength")) {
                mMaxLength = reader.nextInt();
            } else if (name.equals("mNameSmallString")) {
                mNameSmallString = reader.nextString();
            } else if (name.equals("mUnitsType")) {
                setUnitsType(reader.nextInt());
            } else if (name.equals("mDisplayFormatType")) {
                mDisplayFormatType = reader.nextInt();
            } else if (name.equals("mRunAlways")) {
              mRunAlways = reader.nextBoolean();
            } else if (name.equals("mPmButtons")) {
              mPmButtons = reader.nextBoolean();
            } else if (name.equals("mDisableHistoryDisplay")) {
              mDisableHistoryDisplay = reader.nextBoolean();
            } else if (name.equals("mMaxInstances")) {
              mMaxInstances  = reader.nextInt();
            } else {
              Logger.trace( "ItemUserDef unrecognised :{}", name );
              reader.skipValue();
            }
          }
        reader.endObject();
        // Resizes the slots to the mMaxInstances just read. When that differs from the size built
        // earlier, the arrays are reallocated and start empty.
        createStuff();
    }

    /**
     * Saves to the file paired with the current name.
     */
    public void save() {
        save(IpBikeApplication.GetNewUserDefItemFile(mName,false));
    }
    /**
     * Writes indented JSON and reports open or write failures. createStuff runs in every case,
     * including a null file, so slots are resized if mMaxInstances was edited since they were
     * built.
     */
    public void save(File file) {
        if (file != null) {
            FileOutputStream out_stream = null;
            try {
                out_stream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                Logger.error( "ItemUserDef::save out_stream error",e );
                AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "save" , null);
            }
            if (out_stream != null) {
                try {
                    OutputStreamWriter out_writer = new OutputStreamWriter(out_stream, "UTF-8");
                    JsonWriter writer = new JsonWriter(out_writer);
                    writer.setIndent("  ");
                    writeJson(writer);
                    // Closing the JsonWriter also closes the wrapped OutputStreamWriter and file
                    // stream.
                    writer.close();
                } catch (final UnsupportedEncodingException e) {
                    Logger.error( "ItemUserDef::save error",e );
                    AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "save" , null);
                } catch (final IOException e) {
                    Logger.error( "ItemUserDef::save error",e );
                    AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "save" , null);
                }
            }
            Logger.info( "ItemUserDef save :{} size {}", file.getName(),file.length() );
        }
        createStuff();
    }
    
    
    /**
     * Key names match those readJason accepts, so a saved item reads back with the same settings.
     * mUnitsChoice and the compiled tree are not written; readJason rebuilds the first from
     * mUnitsType, and evaluation rebuilds the second.
     */
    public void writeJson(JsonWriter writer) {
        try {
         writer.beginObject();
         
         writer.name( "mName" ).value( mName );
         writer.name( "mDefaultString" ).value( mDefaultString );
         writer.name( "mEvalString" ).value( mEvalString );
         writer.name( "mUnitString" ).value( mUnitString );
         writer.name( "mDescriptionString" ).value( mDescriptionString );
         writer.name( "mMaxLength" ).value( mMaxLength );
         writer.name( "mNameSmallString" ).value( mNameSmallString );
         writer.name( "mUnitsType" ).value( mUnitsType );
         writer.name( "mDisplayFormatType" ).value( mDisplayFormatType );
         writer.name( "mMaxInstances" ).value( mMaxInstances );
         writer.name( "mRunAlways" ).value( mRunAlways );
         writer.name( "mPmButtons" ).value( mPmButtons );
         writer.name( "mDisableHistoryDisplay" ).value( mDisableHistoryDisplay );
         
         writer.endObject();
         } catch (final IOException e) {
           Logger.error( "ItemUserDef::writeJson error",e );
           AnaliticsWrapper.caughtExceptionHandeler(e, "ItemUserDef", "writeJson" , null);
         }
     }

    public String getEvalString() {
        return mEvalString;
    }

    /**
     * Dropping the tree makes the next evaluation parse the new text. Clearing the variables stops
     * values built by the old text from seeding the new one.
     */
    public void setEvalString( String mEvalString ) {
        this.mEvalString = mEvalString;
        Logger.debug( "{} mEvalString = '{}'", mName, this.mEvalString );
        mExpression = null;
        clearVars();
    }

    public int getUnitsType() {
        return mUnitsType;
    }

    /**
     * Picks the list of unit choices offered for this item. Types 0 and 12 have none, and a value
     * outside 0 to 13 leaves the previous choice in place.
     */
    public void setUnitsType( int units_type ) {
        this.mUnitsType = units_type;
        switch (mUnitsType) {
        case 0: {
            mUnitsChoice = null;
         } break;
        case 1: {
            mUnitsChoice = IpBikeApplication.sSpeedPaceUnitsArray;
          } break;
        case 2: {
            mUnitsChoice = IpBikeApplication.sDistancedUnitsArray;
        } break;
        case 3: {
            mUnitsChoice = IpBikeApplication.sAltitudeUnitsArray;
        } break;
         case 4: {
            mUnitsChoice = IpBikeApplication.sClimbRateUnitsArray;
        } break;
        case 5: {
            mUnitsChoice = IpBikeApplication.sInclineUnitsArray;
        } break;
        case 6: {
            mUnitsChoice = IpBikeApplication.sWeightrUnitsArray;
        } break;
        case 7: {
            mUnitsChoice =IpBikeApplication. sPowerUnitsArray;
        } break;
        case 8: {
            mUnitsChoice = IpBikeApplication.sHrUnitsArray;
        } break;
        case 9: {
            mUnitsChoice = IpBikeApplication.sTempUnitsArray;
        } break;
        case 10: {
            mUnitsChoice = IpBikeApplication.sWbalUnitsArray;
        } break;
        case 11: {
            mUnitsChoice = IpBikeApplication.sTimeUnitsArray;
        } break;
        case 12: {
            mUnitsChoice = null;
        } break;
        case 13: {
            mUnitsChoice = IpBikeApplication.sGearingUnitsArray;
        } break;
        }
    }

    public int getDisplayFormatType() {
        return mDisplayFormatType;
    }

    /**
     * Stored as given; mDoUserDefinedString maps it to a formatter.
     */
    public void setDisplayFormatType( int symbolic_format ) {
        this.mDisplayFormatType = symbolic_format;
    }


    public boolean isRunAlways() {
        return mRunAlways;
    }


    public void setRunAlways( boolean mRunAlways ) {
        this.mRunAlways = mRunAlways;
    }

    public boolean isPmButtons() {
        return mPmButtons;
    }

    public void setPmButtons( boolean mPmButtons ) {
        this.mPmButtons = mPmButtons;
    }
    
        /**
         * Slot accessors. wi is an index from getWhatIndex, from 0 up to mMaxInstances times five
         * minus one; other values throw ArrayIndexOutOfBoundsException.
         */
        public boolean isRunThisTick( int wi ) {
            return mRunThisTick[ wi ];
        }

        public void setRunThisTick( boolean mRunThisTick, int wi ) {
            this.mRunThisTick[ wi ] = mRunThisTick;
        }

        public double getDoubleResultThisTick( int wi ) {
            return mDoubleResultThisTick[ wi ];
        }

        public void setDoubleResultThisTick( double mDoubleResultThisTick, int wi ) {
            this.mDoubleResultThisTick[ wi ] = mDoubleResultThisTick;
        }

        public String getStringResultThisTick( int wi ) {
            return mStringResultThisTick[ wi ];
        }

        public void setStringResultThisTick( String mStringResultThisTick, int wi ) {
            this.mStringResultThisTick[ wi ] = mStringResultThisTick;
        }
        
        /**
         * Runs at the start of each tick so the next read of each slot evaluates afresh. Variables
         * are left alone, which is what lets expressions accumulate across ticks.
         */
        public void startTick() {
            for ( int i = 0; i < (mMaxInstances * 5); i++ ) {
                mRunThisTick[ i ] = false;
                mDoubleResultThisTick[ i ] = 0.0;
                mStringResultThisTick[ i ] = null;
            }
        }

        /**
         * Empties the variable maps of all slots. Every variable then reads as 0.0 until it is
         * assigned again, and stored variables are reloaded from the record on the next
         * evaluation.
         */
        public void clearVars() {
            for ( int i = 0; i < (mMaxInstances * 5); i++ ) {
                mVariables.get( i ).clear();
            }        
        }

        /**
         * Returns the raw item name instead of a resource string; the group and description below
         * do the same.
         */
        @Override
        public String getDisplayName( Context context ) {
            return mName;
        }

        @Override
        public String getDisplayGroup( Context context ) {
            return mGroup;
        }

        @Override
        public String getDisplayDesc( Context context ) {
            return mDescriptionString;
        }
        
        /**
         * Parses mEvalString and copies the parser's static scratch results into this item. The
         * copies must be taken straight after ceval, before another parse overwrites them. On a
         * parse error mExpression is null and the static error fields hold the cause. A parse
         * taking more than 10,000,000 ns, which is 10 ms, is logged with its duration.
         */
        public void getExpression() {
            long t1 = System.nanoTime();
            try {
               // ceval resets the static scratch fields and then fills them; the lines below copy
               // them into the item.
               mExpression = ceval( mEvalString );
               mSensorFlags = sSensorFlags;
               mHasWhatStyle = sHasWhatStyle;
               mAllWhatStyle = sAllWhatStyle;
               if (sDbVariableNames != null && ! sDbVariableNames.isEmpty()) {
                   mDbVariableNames = new HashSet<String>( sDbVariableNames.size()  );
                   mDbVariableNames.addAll( sDbVariableNames );
               } else {
                   mDbVariableNames = null;
               }
               // Stored variables are read from and written to the record being evaluated, so
               // declaring any of them marks the item as having per-accumulation state.
               mHasWhatStyle = mHasWhatStyle | (mDbVariableNames != null);

               if (sUdiReferences != null && ! sUdiReferences.isEmpty()) {
                   mUdiReferences = new HashSet<String>( sUdiReferences.size()  );
                   mUdiReferences.addAll( sUdiReferences );
               } else {
                   mUdiReferences = null;
               }
               
               // Derives isWhatStyle from the values just copied.
               reAssessWhatFlags();
            } catch (Exception e) {
                mExpression = null;
                Logger.error( "Expression bad '{}'", mName, e );
                Logger.error( "Expression was '{}'", mEvalString );
            }
            long t2 = System.nanoTime();
            long tt = t2 - t1;
            
            if (tt > 10000000) {
                Logger.info( "Initial parse of '{}' took {}ms", mName,(double)tt/(double)1000000L );
            }
        }

        /**
         * The item counts as per-accumulation only if some referenced item is, and either all
         * referenced items are or stored variables exist. For example, one per-accumulation $ item
         * plus one plain item with no stored variables gives false; adding a #count# variable
         * makes it true.
         */
        public void reAssessWhatFlags() {
            isWhatStyle = (mHasWhatStyle && (mAllWhatStyle || (mDbVariableNames != null)));
            Logger.debug( "{} isWhatStyle :{} mHasWhatStyle :{} mAllWhatStyle :{} mSensorFlags :{}", mName,isWhatStyle,mHasWhatStyle,mAllWhatStyle,Integer.toHexString( mSensorFlags ) );
            if (mDbVariableNames != null) {
                Logger.debug( "Initial parse of '{}' mDbVariableNames {}", mName, mDbVariableNames );
            }
            if (mUdiReferences != null) {
                Logger.debug( "Initial parse of '{}' mUdiReferences {}", mName, mUdiReferences );
            }
        }
        
        /**
         * Appends this item to list after the user items it references, depth first. Example: A
         * reads $B and B reads $A. A is marked and B is visited; B's visit to A returns at once,
         * so B is added, then A, giving B, A.
         */
        public void getOrderedList(final ArrayList<ItemUserDef> list) {
            if (mInOrderedList) {
                return;
            }
            mInOrderedList = true;
            if ((mUdiReferences != null) && ! mUdiReferences.isEmpty()) {
                for (String name : mUdiReferences) {
                    // Each referenced name is checked against every item, so every item carrying
                    // that name is visited.
                    for (ItemUserDef udi : s_user_def_items) {
                        if (udi.mName.equals( name )){
                            udi.getOrderedList( list );
                            
                            // Dependency flags are folded in here whether or not this item is
                            // already in list.
                            mSensorFlags |= udi.mSensorFlags;
                            mHasWhatStyle |= udi.isWhatStyle;
                            mAllWhatStyle &= udi.isWhatStyle;
                        }
                    }
                }
            }
            // When the item is not yet in list, getExpression parses it again, and its assignments
            // replace the folded flags with those gathered during parsing. In that parse, each $
            // reference to a dependency reads the dependency's isWhatStyle as already updated.
            if (list.contains( this ) == false) {
                this.getExpression();
                list.add( this );
            }
            // Cleared on the way out so a later ordering can visit this item again.
            mInOrderedList = false;
        }

        /**
         * Slot index is base times five plus an accumulation index, where base is instance, or 0
         * when instance is not below mMaxInstances. A plain item uses the shown accumulation; a
         * per-accumulation item uses the position of acc_date_event in sBikeData.mAccDate.
         * Example: mMaxInstances 2, instance 1 and the event at position 3 give 8, while instance
         * 4 gives base 0 and index 3.
         */
        int getWhatIndex(BikeAccDate acc_date_event, int instance) {
            int base = 0;
            if (instance < mMaxInstances) {
                base = instance;
            }
            base = base * 5;
            int result = base + IpBikeApplication.mAccDateToShow;
            // Without bike data, or for a plain item, the shown accumulation is kept. It is also
            // kept when the event is not one of the five records.
            if (( IpBikeApplication.sBikeData != null) && ( isWhatStyle ) ) {
                for (int i = 0; i < 5; i++) {
                    if ( IpBikeApplication.sBikeData.mAccDate[ i ] == acc_date_event) {
                        result = base + i;
                        break;
                    }
                }
            }
            return result;
        }
        
       /**
        * Parses every user item in list order. Each item's references are recorded but not yet
        * ordered.
        */
       public static void getAllExpressions() {
            for ( ItemUserDef item : s_user_def_items ) {
                item.getExpression();
            }
        }
       
       /**
        * Steps a variable for plus and minus buttons. It uses a variable in the slot whose name
        * ends the item name, for example item climbs_count with variable count. The variable must
        * already exist, so the expression has to have assigned it. Stored variables are refreshed
        * from the record before the step and written back after it. Returns the new value
        * truncated to int, or 0 when nothing matched.
        */
       int userInputclick( int inc, BikeAccDate acc_date_event, int instance) {
           int wi = (getWhatIndex( acc_date_event,  instance ));
           Map<String,Double> vars = mVariables.get( wi );
           // HashMap order is unspecified, so when several variable names end the item name, which
           // one gets stepped is not fixed.
           for (String name :vars.keySet() ) {
               if (this.mName.endsWith( name )) {
                   if ((mDbVariableNames != null) &&  (acc_date_event != null) && (mDbVariableNames.contains( name ))) {
                       vars.put( name, acc_date_event.getUserDefVariable( mName, name ));
                   }
                   // Adds inc, for example 3.0 with inc -1 gives 2.0, returned as 2.
                   double val = vars.get( name );
                   val = val + (double)inc;
                   vars.put( name, val );
                   Logger.info( "PM button '{}' inc: {} what type: {} instance: {} wi: {} var: '{}'={}", mName, inc, (acc_date_event == null ? -1 : acc_date_event.mType), instance, wi, name, val );
                   if ((mDbVariableNames != null) &&  (acc_date_event != null) && (sSaveDbVars) && (mDbVariableNames.contains( name ))) {
                       acc_date_event.setUserDefVariable( mName, name, vars.get( name ) );
                   }
                   return (int)val;
               }
           }
           Logger.warn( "Plus Minus button '{}' inc: {} wi: {} Failed to find variable in {}", mName, inc, wi, mVariables );
           return 0;
       }
    
    
    /**
     * Evaluates the expression at most once per slot per tick and returns the cached value on
     * every later call in that tick.
     */
    Item.IGetSiValue mDoUserDefinedSiValue = new Item.IGetSiValue() {
        public double getSiValue ( BikeAccDate acc_date_event, int instance) {
            int wi = (getWhatIndex( acc_date_event,  instance ));
            
            // The slot is marked as run before evaluating. A reference back to this item during
            // evaluation, through a cycle of $ references, therefore gets the in-progress 0.0
            // instead of recursing.
            if ( !mRunThisTick[ wi ] ) {
                mDoubleResultThisTick[ wi ] = 0.0;
                mRunThisTick[ wi ] = true;
                Map<String,Double> vars =  mVariables.get( wi );
                try {
                    if ( mExpression == null ) {
                        // cache the expression
                        getExpression();
                    }
                    long t1 = System.nanoTime();
                    // Stored values are reloaded from the record on every evaluation, overriding
                    // whatever the map held from an earlier tick.
                    if ((mDbVariableNames != null) &&  (acc_date_event != null)) {
                        for ( String name :mDbVariableNames ) {
                           // we can have array vars so we query db for all vars like this
                           String[] nms = acc_date_event.haveUserDefVariable( mName, name );
                           if ((nms != null) && (nms.length > 0)) {
                               for (int i = 0; i < nms.length;i++) {
                                   vars.put( nms[i], acc_date_event.getUserDefVariable( mName, nms[i] ) );
                                   if ( sDbExpr ) {
                                       Logger.info( "Loaded db variable {}.{}={} wi:{}", mName, nms[i], vars.get( nms[i] ), wi );
                                   }
                               }
                           }
                        }
                    }
                    // The label only tags the debug row.
                    String whats = "UNKOWN";
                    if ( (acc_date_event != null) && (acc_date_event.mType < WHAT_NAMES.length) ) {
                        whats = WHAT_NAMES[(acc_date_event.mType)];
                    }

                    if (sDebugWriter != null) {
                        // Starts a debug row. Variable and item reads made during eval append to
                        // the same line, and the result line below closes it.
                        sDebugWriter.format( "%d, E '%s', '%s', %d,", t1, mName, whats, instance );
                    }
                    // Evaluated with units 0, no context and speech off. Assignments in the
                    // expression write into this slot's map.
                    mDoubleResultThisTick[ wi ] = mExpression.eval( acc_date_event, 0, instance, null,false, vars );
                    
                    if (sDebugWriter != null) {
                        sDebugWriter.format( "R '%s' = %f\n", mName,mDoubleResultThisTick[ wi ]);
                    }

                    // Write-back: a plain name is saved under its own key, and an array name saves
                    // every key that starts with the name and '[', such as hist[0] and hist[1].
                    if ((mDbVariableNames != null) &&  (acc_date_event != null) && (sSaveDbVars)) {
                        for ( String name :mDbVariableNames ) {
                            if (vars.containsKey( name )) {
                                acc_date_event.setUserDefVariable( mName, name, vars.get( name ) );
                                if ( sDbExpr ) {
                                    Logger.info( "saved db variable {}={}", name, vars.get( name ) );
                                }
                            } else {
                                // we can have array vars so we do it like this
                                String check = name+"[";
                                for ( String key :vars.keySet() ) {
                                    if (key.startsWith( check )) {
                                        acc_date_event.setUserDefVariable( mName, key, vars.get( key ) );
                                        if ( sDbExpr ) {
                                            Logger.info( "saved array db variable {}={}", key, vars.get( key ) );
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    long t2 = System.nanoTime();
                    long tt = t2 - t1;
                    
                    if (tt > ((sDebugWriter != null) ? 100000000 : 20000000)) { // 20ms or 100ms when debugging
                        Logger.info( "Eval expr slow res '{}'={} Variables count:{} took {}ms", mName, mDoubleResultThisTick[ wi ], vars.size(), (double)tt/(double)1000000L );
                    }
                    
                } catch (Exception e) {
                    // Failures are counted in the shared error counter and logged for counts 1 to
                    // 64, then only at each multiple of 64, such as 128 and 192. The slot keeps
                    // the 0.0 set above and stays marked as run, so the rest of the tick sees 0.0.
                    // A null tree left by a failed parse also ends up here.
                    s_error_count++;
                    if (( ( s_error_count & 0x3F ) == 0) || (s_error_count < 64)){
                        Logger.warn( "Failed to evaluate user expression '{}' error count {}", mEvalString, s_error_count ,e );
                    }
                }
                if ( sDbExpr ) {
                    Logger.info( "mDoUserDefinedSiValue '{}' Variables count:{} res {}", mName, mVariables.get( wi ).size(), mDoubleResultThisTick[ wi ] );
                }
            } else {
                if ( sDbExpr ) {
                    Logger.info( "mDoUserDefinedSiValue '{}' cached res {} wi:{} vars {}", mName, mDoubleResultThisTick[ wi ], wi, mVariables.get( wi ) );
                }
            }
            
            // Returns the cached value, which is 0.0 after a failed evaluation.
            return mDoubleResultThisTick[ wi ];
        }
    };
    

     /**
      * Formats the slot's value for display, once per slot per tick. The number comes from
      * mDoUserDefinedSiValue, so that method's cache serves this path too. The number is converted
      * from SI to the chosen units through shared helpers, which are set and then read, and is
      * then formatted according to mDisplayFormatType.
      */
     Item.IGetStringDisplayUserDefined mDoUserDefinedString = new Item.IGetStringDisplayUserDefined() {
        public String getStringDisplay( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak) {
            int wi = (getWhatIndex( acc_date_event,  instance ));

            // null means this slot has not been formatted this tick; startTick resets it to null.
            if ( mStringResultThisTick[ wi ] == null ) {
                double si_value = mDoUserDefinedSiValue.getSiValue( acc_date_event, instance);
                // Unit types without a case here, such as 5, 11 and 12, pass the SI value through
                // unchanged.
                switch (mUnitsType) {
                case 1:
                    sSpeedHelper.setSpeed( (float) si_value );
                    si_value = sSpeedHelper.getFloatPaceOrSpeedFromUnit( units );
                    break;
                case 2:
                    sDistanceHelper.setDistance( si_value );
                    si_value =  sDistanceHelper.getDistanceFromUnits( units );
                    break;
                case 3:
                    sAltitudeHelper.setAltitude( (float) si_value );
                    si_value =  sAltitudeHelper.getAltitudeFromUnits( units );
                    break;
                case 4:
                    sClimbRateHelper.setClimbRate( (float) si_value );
                    si_value = sClimbRateHelper.getClimbRateFromUnits( units ); 
                    break;
                // Type 13 goes through the Wbal helper and scales its value by 100. For a negative
                // units value the index comes from the global speed and distance setting: 1 for
                // imperial, otherwise 0. Example: a helper value of 0.5 gives 50.0 for units 0,
                // and 50.0 / 2.54, about 19.69, for other units.
                case 13:
                    sWbalanceHelper.setWbal( (float) si_value );
                    double pc = sWbalanceHelper.getValueInUnits(units);
                    if (units < 0) {
                        if (UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL) {
                           units = 1;
                        } else {
                           units = 0;
                        }
                    }
                    if ( units == 0 ) {
                        si_value =  pc * 100.0;
                    } else {
                        si_value = (pc * 100.0)/2.54f;
                    }
                    break;
                case 6:
                    sWeightHelper.setWeight( (float) si_value );
                    si_value = sWeightHelper.getWeightInUnits(units);
                    break;
                case 7:
                    sPowerHelper.setPower( (int) si_value );
                    si_value = sPowerHelper.getPowerInUnits(units);
                    break;
                case 8:
                    sHeartRateHelper.setRate( (int) si_value );
                    si_value = sHeartRateHelper.getRateInUints(units);
                    break;
                case 9:
                    sTemperatureHelper.setTemp( (float) si_value );
                    si_value = sTemperatureHelper.getTemperatureFromUnit( units );
                    break;
                case 10:
                    sWbalanceHelper.setWbal( (float) si_value );
                    si_value = sWbalanceHelper.getValueInUnits( units );
                    break;
                }

                // Integer formats truncate through an int cast, so 12.7 shows as 12.
                switch (mDisplayFormatType) {
                    
                case 0: {
                    mStringResultThisTick[ wi ] =  UnitsHelperBase.getShortDigitString( (int) si_value );
                } break;
                
                case 1: {
                    mStringResultThisTick[ wi ] =  UnitsHelperBase.getNegFloatString( (float) si_value );
                }  break;
                
                case 2: {
                    mStringResultThisTick[ wi ] =  UnitsHelperBase.get2DigNegFloatString( (float) si_value );
                }  break;
                
                case 3: {
                    mStringResultThisTick[ wi ] =  UnitsHelperBase.getFloat3DecimalString( (float) si_value );
                }  break;
                
                case 5: {
                    mStringResultThisTick[ wi ] =  UnitsHelperBase.getPercentString( (float) si_value );
                }  break;

                case 6: {
                    // The value is truncated to whole seconds before the time helper formats it,
                    // possibly as spoken text.
                    sTimeHelper.setTime( (int) si_value );
                    mStringResultThisTick[ wi ] =  sTimeHelper.getTimeStringTalk( context, speak, units );
                } break;
                
                case 7: {
                    mStringResultThisTick[ wi ] =  UnitsHelperBase.getShortDigitString( (int) si_value );
                } break;
                
                // Format 4 and any unlisted value use the big-float format.
                default: {
                    mStringResultThisTick[ wi ] = UnitsHelperBase.getBigFloatString( (float) si_value );
                } break;
                }
            }
            return mStringResultThisTick[ wi ];
        }
     };
     
     /**
      * Type 0 shows the user's own unit text, and the other cases delegate to the shared
      * unit-string object of the same kind. Types 5, 11, 12 and 13, and any unlisted value, get an
      * empty unit.
      */
     Item.IGetUnitString mDoGetUnitString = new Item.IGetUnitString(){
         @Override
        public String GetUnitString( int units, boolean speak) {
             switch (mUnitsType) {
             case 0: {
                 return mUnitString;
              }
             
             case 1: {
                return mSpeedPaceUnits.GetUnitString( units,speak  );
              }
             case 2: {
                 return mDistanceUnits.GetUnitString( units,speak  );
             }
             case 3: {
                 return mAltitudeUnits.GetUnitString( units,speak  );
             }
              case 4: {
                 return mClimbRateUnits.GetUnitString( units,speak  );
             }
             case 6: {
                 return mWeightUnits.GetUnitString( units,speak  );
             }
             case 7: {
                 return mPowerUnits.GetUnitString( units,speak  );
             }
             case 8: {
                 return mHrUnits.GetUnitString( units,speak  );
             }
             case 9: {
                 return mTemperatureUnits.GetUnitString( units,speak  );
             }
             case 10: {
                 return mWbalanceUnits.GetUnitString( units,speak  );
             }
             default: {
                 return "";
             }
             }
        }
     };

     /**
      * The label is always the short name, whatever label is asked for.
      */
     Item.IGetLabelString mDoGetLabelString = new Item.IGetLabelString() {
         @Override
        public String GetLabelString(boolean talkDisplay,  int unitArrayIndex, Context context, int talk, int text) {
             return mNameSmallString;
        }
     };


    /**
     * Position of the named item in the ordered list, loading the list if needed. A missing name
     * returns the list size, for example 3 for a three-item list, which is one past the end rather
     * than a separate marker.
     */
    public static int getUserDefItemPos( String name ) {
        int result = 0;
        for ( ItemUserDef item : getUserDefItemList() ) {
            if ( item.mName.equals( name ) ) {
                return result;
            }
            result++;
        }
        return result;
    }

    /**
     * Starts a new list and adds every loadable regular file in the directory, in whatever order
     * listFiles returns them. A missing directory or an unreadable listing leaves the list empty,
     * and files that fail to load are skipped.
     */
    static void loadUserDefItems() {
        s_user_def_items = new ArrayList<ItemUserDef>();

        File dir = IpBikeApplication.GetUserDefinedItemDirectory();
        if ((dir != null) && dir.exists() && dir.isDirectory()) {
            Logger.info( "loadUserDefItems dir '{}'", dir.getAbsolutePath() );
            File[] user_items = dir.listFiles();
            if (user_items != null) {
                Logger.info( "loadUserDefItems looking at {} files", user_items.length );
                for (File user_item : user_items) {
                    // Subdirectories and null entries are ignored.
                    if ((user_item != null) && (user_item.exists()) && (!user_item.isDirectory())) {
                        ItemUserDef u = ItemUserDef.loadNew( user_item );
                        if (u != null) {
                            s_user_def_items.add( u );
                        }
                    }
                }
            } else {
                Logger.warn( "loadUserDefItems files list null dir {}", (dir != null ? dir.getAbsolutePath() : "null") );
            }
        } else {
            Logger.warn( "loadUserDefItems dir bad {}", (dir != null ? dir.getAbsolutePath() : "null") );
        }
    }

    /**
     * Writes each item to its own file; the list must already be loaded.
     */
    public static void saveUserDefItems() {
        for ( ItemUserDef item : s_user_def_items ) {
            if ( item != null ) {
                item.save();
            }
        }
    }
    
    /**
     * Puts the user items at the end of the shared item list. The first call records where they
     * start, and later calls cut the list back to that point before appending, so a reload
     * replaces entries rather than duplicating them. Example: 120 built-ins and 3 user items give
     * 123 entries; reloading 4 items removes indexes 122 to 120 and ends at 124.
     */
    public static void addUserDefItemsMainList() {
        if (s_item_list == null) {
            // This calls the class's own getItemList, which fills the built-in items, adds three
            // debug expression items and then loads the user items.
            getItemList();
        }
        // A negative value means no user items have been appended yet.
        if (s_first_user_def_item_index < 0) {
            s_first_user_def_item_index = s_item_list.size();
            Logger.info( "addUserDefItemsMainList inital size :{}", s_first_user_def_item_index );
        } else {
            // remove from the end so no entry is skipped
            for (int i = s_item_list.size() - 1; i >= s_first_user_def_item_index; i--) {
                s_item_list.remove( i );
            }
        }
        
        for ( ItemUserDef item : s_user_def_items ) {
            if ( item != null ) {
                s_item_list.add( item );
                Logger.debug( "addUserDefItemsMainList adding '{}'", item );
            } else {
                Logger.info( "addUserDefItemsMainList item null" );
            }
        }
        // Cleared because positions after the start index have changed.
        s_item_indexes = null;
    }

    /**
     * On first use, loads, appends, parses and orders the user items; later calls return the
     * cached list. The main item list keeps file order, and only this list is reordered.
     */
    public static ArrayList<ItemUserDef> getUserDefItemList() {
        if ( s_user_def_items == null ) {
            long ots = System.currentTimeMillis();
            loadUserDefItems();
            
            addUserDefItemsMainList();

            // Do some shinnanigans to get the dependencies worked out correctly when udi.udi used.
            getAllExpressions();  // Get al all the expression done this will get the references
            Logger.info( "About to re-order getUserDefItemList" );
            // Collects items in the order getOrderedList reaches them.
            ArrayList<ItemUserDef> ordered_list = new ArrayList<ItemUserDef>();
            for ( ItemUserDef udi : s_user_def_items ) {
                udi.getOrderedList(ordered_list);
            }
            // Items reached only through references are added by the items that read them, and the
            // contains check keeps each item in the list once.
            s_user_def_items = ordered_list;
            long nts = System.currentTimeMillis();
            Logger.info( "Done getUserDefItemList took {}ms", (nts - ots) );
        }
        return s_user_def_items;
    }
    
    /**
     * Creates, saves and registers a blank item at the end of both lists, and clears the name
     * index.
     */
    public static ItemUserDef getNewUserDefItem() {
        ItemUserDef b = new ItemUserDef();
        getUserDefItemList().add(b);
        getItemList().add(b);
        s_item_indexes = null;
        return b;
    }
    
    /**
     * Same as above for a duplicate built from copy's saved settings.
     */
    public static ItemUserDef getNewUserDefItem(ItemUserDef copy) {
        ItemUserDef b = new ItemUserDef(copy);
        getUserDefItemList().add(b);
        getItemList().add(b);
        s_item_indexes = null;
        return b;
    }
    
    /**
     * Index refers to the ordered list; an out-of-range value logs a warning and returns null.
     */
    public static ItemUserDef getUserDefItem( int i ) {
        ArrayList<ItemUserDef> items = getUserDefItemList();
        if ( ( i >= 0 ) && ( i < items.size() ) ) {
            return items.get( i );
        } else {
            Logger.warn( "getUserDefItem :{} out of range", i );
            return null;
        }
    }

    /**
     * Builds the shared item list once, under the class lock: built-in items from Item first, then
     * three debug items that evaluate an expression handed to their callback, then the user items
     * through getUserDefItemList. Later calls return the existing list unchanged.
     */
    public synchronized static ArrayList<Item> getItemList() {
        if (s_item_list == null) {
            // get the source list
            Item.getItemList();
            
            // Debug item shown in the big-float format. Its callback returns null when there is no
            // bike data or no expression, and formats 0.0 when evaluation throws. Failures share
            // the throttled counter used by mDoUserDefinedSiValue.
            Item item = new Item( "user_expression", "Debug", "1.547", R.string.user_expression, R.string.user_expression_small,
                    R.string.debug_group, R.string.desc_user_expression, 6, -1, 0, 0, new IGetStringDisplayEval() {
                        @Override
                        public String getStringDisplayEval(BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak, Expression expr, Map<String,Double> vars) {
                            if ((IpBikeApplication.sBikeData != null) && (expr != null)) {
                                double res = 0.0;        
                                try {
                                    res = expr.eval( acc_date_event, units, instance, context, speak, vars );
                                } catch (Exception e) {
                                    s_error_count++;
                                    if ((( s_error_count & 0x3F ) == 0) || (s_error_count < 64)){
                                        Logger.warn( "Failed to evaluate user expression '{}' error count {}", expr, s_error_count ,e );
                                    }
                                }
                                Logger.debug( "Evaluating '{}' result {}", expr, res );
                                return UnitsHelperBase.getBigFloatString( (float) res );
                            }
                            return null;
                        }
                        
                    }
                    ,false
                    );
    
                    s_item_list.add( item );

                    // The same evaluation, shown with the getNegFloatString format.
                    item = new Item( "user_expression_1_dp", "Debug", "15.5", R.string.user_expression_1_dp, R.string.user_expression_1_dp_small,
                            R.string.debug_group, R.string.desc_user_expression_1_dp, 6, -1, 0, 0, new IGetStringDisplayEval() {
                                @Override
                                public String getStringDisplayEval(BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak, Expression expr, Map<String,Double> vars) {
                                    if ((IpBikeApplication.sBikeData != null) && (expr != null)) {
                                        double res = 0.0;
                                        try {
                                            res = expr.eval( acc_date_event, units, instance, context, speak, vars );
                                        } catch (Exception e) {
                                            s_error_count++;
                                            if ((( s_error_count & 0x3F ) == 0) || (s_error_count < 64)){
                                                Logger.warn( "Failed to evaluate user expression '{}' error count {}", expr, s_error_count ,e );
                                            }
                                        }
                                        Logger.debug( "Evaluating '{}' result {}", expr, res );
                                        return UnitsHelperBase.getNegFloatString( (float) res );
                                    }
                                    return null;
                                }
                            }
                    ,false
                            );
            
                            s_item_list.add( item );
            
                            // The same evaluation, truncated to an int for getShortDigitString, so
                            // 15.9 shows as 15.
                            item = new Item( "user_expression_int", "Debug", "154", R.string.user_expression_int, R.string.user_expression_int_small,
                                    R.string.debug_group, R.string.desc_user_expression_int, 6, -1, 0, 0, new IGetStringDisplayEval() {
                                        @Override
                                        public String getStringDisplayEval(BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak, Expression expr, Map<String,Double> vars) {
                                            if ((IpBikeApplication.sBikeData != null) && (expr != null)) {
                                                double res = 0.0;
                                                try {
                                                    res = expr.eval( acc_date_event, units, instance, context, speak, vars );
                                                } catch (Exception e) {
                                                    s_error_count++;
                                                    if ((( s_error_count & 0x3F ) == 0) || (s_error_count < 64)){
                                                        Logger.warn( "Failed to evaluate user expression '{}' error count {}", expr, s_error_count ,e );
                                                    }
                                                }                                                
                                                Logger.debug( "Evaluating '{}' result {}", expr, res );
                                                return UnitsHelperBase.getShortDigitString( (int) res );
                                            }
                                            return null;
                                        }
                                    }
                    ,false
                                    );
                    
                                    s_item_list.add( item );
        
                                    // Loads the user items if not loaded yet, appending them after
                                    // the three debug items.
                                    getUserDefItemList();
                                    Logger.info( "Done getItemList" );
                                }
        return s_item_list;
    }
    
    /**
     * Empties every item's variables, so each expression restarts from unset variables and stored
     * ones are reloaded from the record.
     */
    public static void StartSensors() {
                    Logger.info( "Udi clearing variables." );
                    for ( ItemUserDef ap :  getUserDefItemList() ) {
                        ap.clearVars();
                    }
    }
    
    /**
     * Resets every item's tick caches without evaluating anything.
     */
    public static void clearCache() {
        for ( ItemUserDef item :  getUserDefItemList() ) {
            item.startTick();
        }
    }
    
    /**
     * Clears all caches, then evaluates run-always items in list order, which is dependency order.
     * Per-accumulation items run for the first two accumulation records at instance 0, and the
     * others run for the shown record. The results stay cached for display reads later in the same
     * tick.
     */
    public static void TimeTick() {
        ArrayList<ItemUserDef> list = getUserDefItemList();
        for ( ItemUserDef item :  list ) {
            item.startTick();
        }
        // Without bike data only the caches are cleared.
        if (IpBikeApplication.sBikeData != null) {
            for ( ItemUserDef item :  list ) {
                if (item.mRunAlways) {
                    if (item.isWhatStyle) {
                        // A null record is skipped here, while the shown record below is passed
                        // even when null; evaluation skips stored variables for a null record.
                        if (IpBikeApplication.sBikeData.mAccDate[0] != null) {
                            item.mGetSiValue.getSiValue( IpBikeApplication.sBikeData.mAccDate[0], 0 );
                        }
                        if (IpBikeApplication.sBikeData.mAccDate[1] != null) {
                            item.mGetSiValue.getSiValue( IpBikeApplication.sBikeData.mAccDate[1], 0 );
                        }
                    } else {
                        item.mGetSiValue.getSiValue( IpBikeApplication.sBikeData.mAccDate[IpBikeApplication.mAccDateToShow], 0 );
                    }
                }
            }
        }
    }
    
    /**
     * Opens a new CSV before closing the previous writer, then installs the new one. If opening
     * fails, logging ends up stopped. Rows go through a buffered PrintWriter, so they reach the
     * file as the buffer fills or when StopLogging closes it.
     */
    public static void initLogging() {

        // A new temp file is created each time logging starts.
        sDebugFile = IpBikeApplication.GetNewTempFile( ".csv", "user_def_expression" );

        BufferedOutputStream bos_1 = null;
        if ( sDebugFile != null ) {
            try {
                FileOutputStream f_out = new FileOutputStream( sDebugFile, false );
                bos_1 = new BufferedOutputStream( f_out );
                Logger.debug( "ItemUserDef :{}", sDebugFile.getPath() );
            } catch (IOException e) {
                Logger.error( "File error :{}", sDebugFile.getPath(), e );
                AnaliticsWrapper.caughtExceptionHandeler( e, "ItemUserDef", "Debugfile error open",
                        new String[] { "sDebugFile.getPath :" + sDebugFile.getPath() } );
            }
        }
        // Closes any earlier writer; the stream just opened is not affected.
        StopLogging();

        if (bos_1 != null) {
            sDebugWriter = new PrintWriter( bos_1 );
        }
        
    }
    
    /**
     * Closes and flushes the CSV. Evaluation stops writing rows as soon as the writer is null.
     */
    public static void StopLogging() {
        if ( sDebugWriter != null ) {
            sDebugWriter.close();
            sDebugWriter = null;
        }
    }
    
    public static void setDebugExpression(boolean state) {
        sDbExpr = state;
    }
    
    /**
     * Builds a comma-separated list of index names matching name. Returns null when the index is
     * missing, name is empty, or nothing matches. The query is lower-cased and compared with keys
     * as they are: one character matches prefixes only, two or more also match substrings.
     * Example: 'hr' with 3 prefix and 150 substring matches lists only the 3; with no prefix match
     * it lists all 150. Set order is unspecified.
     */
    public static CharSequence getItemSugestionsByName(String name) {
        CharSequence result = null;
        if ((s_item_indexes != null) && (name != null) && (name.length() >= 1)) {
            Set<String> starts_with = new HashSet<String>();
            Set<String> contains = new HashSet<String>();

            String look_for = name.toLowerCase();
            int total_matches = 0;
            for ( String cname : s_item_indexes.keySet() ) {
                // A prefix match is not counted again as a substring match.
                if (cname.startsWith( look_for )) {
                    starts_with.add( cname );
                    total_matches++;
                } else if ((look_for.length() >= 2) && (cname.contains( look_for ))) {
                    contains.add( cname );
                    total_matches++;
                }
            }
            int suggestions = 0;
            if (total_matches >0) {
                StringBuilder sb = new StringBuilder();
                boolean used_one = false;
                for ( String cname : starts_with ) {
                    if (used_one) {
                        sb.append( ", " );
                    }
                    sb.append( cname );
                    suggestions++;
                    used_one = true;
                }
                // suggestions is 0 here only when there were no prefix matches.
                if (suggestions == 0 || (starts_with.size() + contains.size() < 100)) {
                    for ( String cname : contains ) {
                        if (used_one) {
                            sb.append( ", " );
                        }
                        sb.append( cname );
                        suggestions++;
                        used_one = true;
                    }
                }
                Logger.info( "getItemSuggestionsByName '{}' count {} starts_with {} contains {}", look_for,suggestions,starts_with.size(),contains.size()  );
                result = sb.toString();
            }
        }
        return result;
    }
    
    /**
     * Records a parse failure. Suggestions are left untouched, so setSugestions can add them
     * afterwards.
     */
    public static void setErrorCode(int error,CharSequence offending,int pos, int start_position) {
        sErrorCode = error;
        sErrorPos = pos;
        sErrorStartPos = start_position;
        sErrorValue = offending;
    }


    /**
     * Sets only the code and clears everything else, suggestions included; parse calls it with
     * NO_ERROR before each run.
     */
    public static void setErrorCode(int error) {
        sErrorCode = error;
        sErrorPos = -1;
        sErrorStartPos = -1;
        sErrorValue = null;
        sSugestions = null;
    }

    public static void setSugestions( CharSequence list ) {
        sSugestions = list;
    }
    
    
    /**
     * Compiles str into an Expression tree using an anonymous recursive-descent parser whose state
     * lasts only for this call. Precedence from loosest to tightest: comma sequence, ?:, | and &
     * together, comparisons, + and -, then *, / and %, then factors with prefix operators and a
     * right-associative ^. Nodes receive the record and variable map only when evaluated, so one
     * tree serves every slot. Failures set the static error fields and throw RuntimeException.
     */
    public static Expression ceval( final String str ) {
        if ( sDbExpr ) {
            Logger.info( "eval str '{}'", str );
        }
        return new Object() {
            // pos is the index of ch and starts at -1 before the first nextChar; ch is -1 past the
            // end. depth only feeds log lines, and count is the number of nodes built.
            int pos = -1, ch;
            int depth = 0;
            int count = 0;
            
            // Names declared with # so far. A bare name resolves only if it was declared earlier
            // in the text: '#x = 1, x + 1' parses, but 'x + 1, #x = 1' fails with
            // UNKNOWN_FUNCTION.
            HashSet<String> variable_names = new HashSet<String>();
            
            void nextChar() {
                ch = (++pos < str.length()) ? str.charAt( pos ) : -1;
            }

            // Skips spaces, tabs, CR and LF, then consumes ch if it matches. Whitespace is skipped
            // only here; name and number scans stop at it.
            boolean eat( int charToEat ) {
                while (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') nextChar();
                if (ch == charToEat) {
                    nextChar();
                    if ( sDbExpr ) {
                        Logger.debug( "{} pos:{} {}", depth, pos, (char)charToEat );
                    }
                    return true;
                }
                return false;
            }

            // Checks for a two-character operator, skipping spaces only. If the second character
            // differs, it rewinds pos and ch so a one-character check can follow. In 'a<b', for
            // example, the '<=' test fails and restores, and eat('<') then matches.
            boolean eatPair( int charToEat1, int charToEat2 ) {
                while (ch == ' ') nextChar();
                if (ch == charToEat1) {
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} match {}", depth, pos, (char)charToEat1 );
                    }
                    int save_pos = pos;
                    int save_ch = ch;
                    nextChar();
                    if (ch == charToEat2) {
                        nextChar();
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} match {}{}", depth, pos, (char)charToEat1,(char)charToEat2 );
                        }
                        return true;
                    } else {
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} fail {}{}", depth, pos, (char)charToEat1,(char)charToEat2 );
                        }
                        pos = save_pos;
                        ch = save_ch;
                    }
                }
                return false;
            }

            // Resets the static scratch and error state, reads the first character and parses one
            // statement. Characters left over mean the grammar stopped early: '1 2' stops at the
            // '2', whose position is reported as pos+1, here 3, counting from 1.
            Expression parse() {
                sHasWhatStyle=false;
                sAllWhatStyle=true;
                sSensorFlags = 0;
                // Fresh sets for each parse; getExpression copies them into the item.
                sDbVariableNames = new HashSet<String>();
                sUdiReferences = new HashSet<String>();
                setErrorCode( NO_ERROR );
                nextChar();
                Expression x = parseStatment();
                // pos equals str.length() once all input is used, including trailing whitespace
                // skipped by the last eat.
                if (pos < str.length()) {
                    if ( sDbExpr ) {
                        Logger.error( "Unexpected at end: '{}' at end pos {}", (char) ch, pos + 1 );
                    }
                    setErrorCode( UNKNOWN_CHAR_AT_END, ""+(char)ch, pos+1,-1 );
                    throw new RuntimeException( "Unexpected at end: '" + (char) ch + "' at end position " + (pos + 1) );
                }
                // myString gives each node's text form, so the whole tree can be logged.
                Logger.debug("Parse '{}' expression count:{} parse tree.\n{}", str,count,x.myString() );
                return x;
            }
            
            // Handles a variable once its name has been read. define is true for the #name form,
            // where a following # marks the variable as stored in the accumulation record, as in
            // '#count#'. An optional [index] makes it an array element. With allow_assign and a
            // lone '=' it builds an assignment, with alow_read it builds a read, and otherwise it
            // returns null, which tells parseStatment to rewind.
            Expression parseVariable(final boolean define, final boolean allow_assign, final boolean alow_read, final String var_name) {
                Expression index_expr = null;
                int start_position = pos;
                boolean is_db = false;
                if (define) {
                    // Only the #name form can mark a variable as stored; its name then goes into
                    // sDbVariableNames.
                    if (eat( '#' )) {
                        sDbVariableNames.add( var_name );
                        is_db = true;
                    }
                }
                int old_pos = pos;
                // The index may be any statement. It is evaluated at run time and truncated to int
                // when the key is formed.
                if (eat( '[' )) {
                    // check if its an array var
                    final Expression index = parseStatment();
                    if (eat( ']' )) {
                        index_expr = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                               double index_value = index.eval( acc_date_event, units, instance, context, speak, vars );
                               return index_value;
                            }

                            @Override
                            public String myString() {
                                return "[ "+index.myString()+" ]";
                            }
                            
                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, index_expr.myString() );
                        }
                    } else {
                        if ( sDbExpr ) {
                            Logger.error( "Failed to find ']' at startPos {} pos {}", old_pos, pos );
                        }
                        setErrorCode( MISSING_CHAR, "]",pos,start_position  );
                        throw new RuntimeException( "Failed to find ']' startPos " + old_pos + " at position " + pos );
                    }
                }
                if (allow_assign) {
                    old_pos = pos;
                    // check for assignment operation
                    if (eat( '=' )) {
                        // A second '=' means a comparison, so pos goes back to where the check
                        // began and ch to '=', leaving '==' for parseRational.
                        if ( ! eat( '=' ) ) {
                            // assignment
                            if (define) {
                                // The name is registered before the right side is parsed, so '#x =
                                // x + 1' can read x, which is 0.0 the first time.
                                variable_names.add( var_name );
                            }
                            // The right side stops at ',', so '#a = 1, 2' assigns 1 and the
                            // sequence then yields 2.
                            final Expression code = parseTconditional();
                            final boolean is_db_final = is_db;
                            Expression result;
                            if (index_expr == null) {
                                result = new Expression() {
                                    @Override
                                    public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                       double val = code.eval( acc_date_event, units, instance, context, speak, vars );
                                       if (sDebugWriter != null) {
                                           sDebugWriter.format( "#%s=%s ,", var_name,val );
                                       }
                                       // Writes into the map passed at evaluation time, which is
                                       // the current slot's map, and yields the assigned value.
                                       vars.put( var_name, val );
                                       return val;
                                    }

                                    @Override
                                    public String myString() {
                                        return (define ? "#" : "") + var_name + (is_db_final ? "#" : "") + "= " + code.myString();
                                    }
                                    
                                };
                            } else {
                                final Expression index = index_expr;
                                result = new Expression() {
                                    @Override
                                    public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                        // The index is evaluated before the value, and the key
                                        // truncates it: index 2.7 writes x[2], and -0.5 writes
                                        // x[0].
                                        double index_value = index.eval( acc_date_event, units, instance, context, speak, vars );
                                        double val = code.eval( acc_date_event, units, instance, context, speak, vars );
                                        String name = var_name + "[" + (int)index_value + "]";
                                        vars.put( name, val );
                                        if (sDebugWriter != null) {
                                            sDebugWriter.format( "#%s=%s ,", name,val );
                                        }
                                        return val;
                                     }

                                    @Override
                                    public String myString() {
                                        return (define ? "#" : "") + var_name + (is_db_final ? "#" : "") + "[ "+index.myString()+" ]= " + code.myString();
                                    }
                                    
                                };
                            }
                            count++;
                            if ( sDbExpr ) {
                                Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                            }
                            return result;
                        } else {
                            pos = old_pos;
                            ch = '=';
                        }
                    }
                }
                // Reads are built only for factors. The statement-level #name form is assign-only
                // and falls through to the null return.
                if (alow_read) {
                    if (define) {
                        variable_names.add( var_name );
                    }
                    Expression result;
                    if (index_expr == null) {
                        final boolean is_db_final = is_db;
                        result = new Expression() {

                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                // An unset variable reads as 0.0 without adding a key, so counters
                                // can start from nothing.
                                if (vars.containsKey( var_name )) {
                                    double result_d = vars.get( var_name );
                                    if (sDebugWriter != null) {
                                        sDebugWriter.format( "#%s(%s) ,", var_name,result_d );
                                    }
                                    return result_d;
                                } else {
                                    if (sDebugWriter != null) {
                                        sDebugWriter.format( "#%s(unset 0.0) ,", var_name );
                                    }
                                    return 0.0;
                                }
                            }

                            @Override
                            public String myString() {
                                return (define ? "#" : "") + var_name + (is_db_final ? "#" : "");
                            }

                        };
                    } else {
                        final Expression index = index_expr;
                        final boolean is_db_final = is_db;
                        result = new Expression() {
                            
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                double index_value = index.eval( acc_date_event, units, instance, context, speak, vars );
                                String name = var_name + "[" + (int)index_value + "]";
                                if (vars.containsKey( name )) {
                                    double d = vars.get( name );
                                    if (sDebugWriter != null) {
                                        sDebugWriter.format( "#%s(%s) ,", name,d );
                                    }
                                    return d;
                                } else {
                                    if (sDebugWriter != null) {
                                        sDebugWriter.format( "#%s(unset 0.0) ,", name );
                                    }
                                    return 0.0;
                                }
                            }

                            @Override
                            public String myString() {
                                return (define ? "#" : "") + var_name + (is_db_final ? "#" : "") + "[ "+index.myString()+" ]";
                            }

                        };
                    }
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                    }
                    return result;
                }
                return null;
            }
            
            // A statement is an optional #name assignment or a conditional, optionally followed by
            // ',' and further statements, nested to the right. Every part is evaluated in order,
            // and the value is that of the last one.
            Expression parseStatment() {
                Expression result = null;
                int saved_pos = pos;
                int saved_ch = ch;
                // Tries '#name =' first. If parseVariable returns null, as for '#x + 1', pos, ch
                // and the node count are restored and the text is parsed again as a conditional,
                // in which #x becomes a read.
                if (eat( '#' )) {
                    int old_pos = pos;
                    while ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_') {
                        nextChar();
                    }
                    String var_name = str.substring( old_pos, pos );
                    int old_count = count;
                    result = parseVariable(true,  true,  false,  var_name);
                    if (result == null) {
                        count = old_count;
                        pos = saved_pos;
                        ch = saved_ch;
                        result = parseTconditional();
                    }
                } else {

                    result = parseTconditional();
                }
                // The comma is handled after either form, so '#a = 1, #b = 2, a + b' runs both
                // assignments and returns 3.
                if (eat( ',' )) {
                    final Expression first = result;
                    final Expression second = parseStatment();
                    result = new Expression() {
                        @Override
                        public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                            double d1 = first.eval( acc_date_event, units, instance, context, speak, vars );
                            if ( sDbExpr ) {
                                Logger.trace( "expression: {}", d1 );
                            }
                            // The first value is discarded after evaluation; only its side
                            // effects, such as assignments, remain.
                            return second.eval( acc_date_event, units, instance, context, speak, vars );
                        }

                        @Override
                        public String myString() {
                            return " "+first.myString() + ",\n" + second.myString();
                        }
                        
                    };
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} count:{} '{}'", depth, pos,count, result.myString() );
                    }
                } else {
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} count:{} '{}'", depth, pos,count, result.myString() );
                    }
                }
                return result;
            }

            // t_conditional = expression <conditional> <then> <else>
            Expression parseTconditional() {
                // The then-branch is parsed at logical level, so a nested ?: there needs
                // parentheses. The else-branch recurses, so 'a ? 1 : b ? 2 : 3' groups to the
                // right. Only the chosen branch is evaluated, and any non-zero condition counts as
                // true.
                Expression result = parseLogical();
                int start_position;
                while (true) {
                     start_position = pos;
                    if (!eat( '?' )) break;
                    final Expression th_expr = parseLogical();
                    if (!eat( ':' )) {
                        setErrorCode( MISSING_CHAR, ":",pos,start_position  );
                        throw new RuntimeException( "Failed to find ':' startPos " + start_position + " at position " + pos );
                    }
                    final Expression el_expr = parseTconditional();
                    final Expression cond_expr = result;
                    result = new Expression() {
                        @Override
                        public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                            double conditional = cond_expr.eval( acc_date_event, units, instance, context, speak, vars );
                            if ( conditional != 0.0 ) {
                                double res = th_expr.eval( acc_date_event, units, instance, context, speak, vars );
                                return res;
                            } else {
                                double res = el_expr.eval( acc_date_event, units, instance, context, speak, vars );
                                return res;
                            }
                        }

                        @Override
                        public String myString() {
                            return "("+cond_expr.myString() + "?" + th_expr.myString() + ":" + el_expr.myString()+")";
                        }
                    };
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                    }
                }
                if ( sDbExpr ) {
                    Logger.debug( "{} pos:{} {}", depth, pos, result.myString() );
                }
                return result;
            }
            
            // logical = rational | rational '|' rational | rational '&' rational
            Expression parseLogical() {
                
                // | and & share one level and group left to right, so 'a | b & c' is (a | b) & c.
                // Both sides are always evaluated, and the result is 1.0 or 0.0.
                Expression result = parseRational();
                for (;;) {
                    if (eat( '|' )) {
                        final Expression right = parseRational();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                boolean left_b =  left.eval( acc_date_event, units, instance, context, speak, vars ) != 0.0;
                                boolean right_b =  right.eval( acc_date_event, units, instance, context, speak, vars ) != 0.0;
                                boolean res = left_b | right_b;
                                return (res ? 1.0 : 0.0);
                            }

                            @Override
                            public String myString() {
                                return left.myString() + " | " + right.myString();
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString()  );
                        }
                    } else if (eat( '&' )) {
                        final Expression right = parseRational();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                boolean left_b =  left.eval( acc_date_event, units, instance, context, speak, vars ) != 0.0;
                                boolean right_b =  right.eval( acc_date_event, units, instance, context, speak, vars ) != 0.0;
                                boolean res = left_b & right_b;
                                return (res ? 1.0 : 0.0);
                            }

                            @Override
                            public String myString() {
                                return left.myString() + " & " + right.myString();
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else {
                        if ( sDbExpr ) {
                            Logger.debug( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                        return result;
                    }
                }
            }
            
            Expression parseRational() {
                
                // Two-character operators are tried before '>' and '<', so '<=' is not read as '<'
                // followed by '='. Comparisons chain left to right on 1.0 or 0.0: '3 > 2 > 1' is
                // (1.0 > 1), which gives 0.0. == and != compare doubles exactly.
                Expression result = parseExpression();
                for (;;) {
                    if (eatPair( '<', '=' )) {
                        final Expression right = parseExpression();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                boolean res =  left.eval( acc_date_event, units, instance, context, speak, vars ) <= right.eval( acc_date_event, units, instance, context, speak, vars );
                                return (res ? 1.0 : 0.0);
                            }

                            @Override
                            public String myString() {
                                return "("+left.myString() + "<=" + right.myString()+")";
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else if (eatPair( '>', '=' )) {
                        final Expression right = parseExpression();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                boolean res =  left.eval( acc_date_event, units, instance, context, speak, vars ) >= right.eval( acc_date_event, units, instance, context, speak, vars );
                                return (res ? 1.0 : 0.0);
                            }

                            @Override
                            public String myString() {
                                return "("+left.myString() + ">=" + right.myString()+")";
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else if (eatPair( '=', '=' )) {
                        final Expression right = parseExpression();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                boolean res =  left.eval( acc_date_event, units, instance, context, speak, vars ) == right.eval( acc_date_event, units, instance, context, speak, vars );
                                return (res ? 1.0 : 0.0);
                            }

                            @Override
                            public String myString() {
                                return "("+left.myString() + "==" + right.myString()+")";
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else if (eatPair( '!', '=' )) {
                        final Expression right = parseExpression();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                boolean res =  left.eval( acc_date_event, units, instance, context, speak, vars ) != right.eval( acc_date_event, units, instance, context, speak, vars );
                                return (res ? 1.0 : 0.0);
                            }

                            @Override
                            public String myString() {
                                return "("+left.myString() + "!=" + right.myString()+")";
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else if (eat( '>' )) {
                        final Expression right = parseExpression();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                boolean res =  left.eval( acc_date_event, units, instance, context, speak, vars ) > right.eval( acc_date_event, units, instance, context, speak, vars );
                                return (res ? 1.0 : 0.0);
                            }

                            @Override
                            public String myString() {
                                return "("+left.myString() + ">" + right.myString()+")";
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else if (eat( '<' )) {
                        final Expression right = parseExpression();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                boolean res =  left.eval( acc_date_event, units, instance, context, speak, vars ) < right.eval( acc_date_event, units, instance, context, speak, vars );
                                return (res ? 1.0 : 0.0);
                            }

                            @Override
                            public String myString() {
                                return "("+left.myString() + "<" + right.myString()+")";
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else {
                        if ( sDbExpr ) {
                            Logger.debug( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                        return result;
                    }
                }
            }
            
            // expression = term | expression '+' term | expression '-' term
            Expression parseExpression() {

                // Left-associative: '8 - 3 - 2' builds (8 - 3) - 2, which gives 3.
                Expression result = parseTerm();
                for (;;) {
                    if (eat( '+' )) {
                        final Expression right = parseTerm();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                double res = left.eval( acc_date_event, units, instance, context, speak, vars ) + right.eval( acc_date_event, units, instance, context, speak, vars );
                                return res;
                            }

                            @Override
                            public String myString() {
                                return left.myString() + " + " + right.myString();
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else if (eat( '-' )) {
                        final Expression right = parseTerm();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars) {
                                double res = left.eval( acc_date_event, units, instance, context, speak, vars ) - right.eval( acc_date_event, units, instance, context, speak,vars );
                                return res;
                            }

                            @Override
                            public String myString() {
                                return left.myString() + " - " + right.myString();
                            }
                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else {
                        if ( sDbExpr ) {
                            Logger.debug( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                        return result;
                    }
                }
            }

            // term = factor | term '*' factor | term '/' factor | term '%' factor
            Expression parseTerm() {
                // Double arithmetic is used, so '5 / 0' gives Infinity and '0 / 0' gives NaN
                // rather than an error. % keeps the sign of the left side, so -7 % 3 gives -1.0.
                Expression result = parseFactor();
                for (;;) {
                    if (eat( '*' )) {
                        final Expression right = parseFactor();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                double res = left.eval( acc_date_event, units, instance, context, speak, vars ) * right.eval( acc_date_event, units, instance, context, speak, vars );
                                return res;
                            }

                            @Override
                            public String myString() {
                                return left.myString() + " * " + right.myString();
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else if (eat( '/' )) {
                        final Expression right = parseFactor();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars) {
                                double res = left.eval( acc_date_event, units, instance, context, speak, vars ) / right.eval( acc_date_event, units, instance, context, speak, vars );
                                return res;
                            }

                            @Override
                            public String myString() {
                                return left.myString() + " / " + right.myString();
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else if (eat( '%' )) {
                        final Expression right = parseFactor();
                        final Expression left = result;
                        result = new Expression() {
                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars) {
                                double res = left.eval( acc_date_event, units, instance, context, speak, vars ) % right.eval( acc_date_event, units, instance, context, speak, vars );
                                return res;
                            }

                            @Override
                            public String myString() {
                                return left.myString() + " % " + right.myString();
                            }

                        };
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                    } else {
                        if ( sDbExpr ) {
                            Logger.debug( "{} pos:{} {}", depth, pos, result.myString() );
                        }
                        return result;
                    }
                }
            }

            // factor = '+' factor | '-' factor | '!' factor | '(' expression ')' | number
            //        | function factor | factor '^' factor
            Expression parseFactor() {
                int old_position = 0;

                // Prefix +, - and ! take a whole factor including its ^, so '-2^2' gives -4. Each
                // of these branches lowers depth itself because it returns before the end of the
                // method.
                depth++;
                if (eat( '+' )) {
                    final Expression operand = parseFactor();
                    Expression result = new Expression() {
                        @Override
                        public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                            double res =  operand.eval( acc_date_event, units, instance, context, speak, vars );
                            return res;
                        }

                        @Override
                        public String myString() {
                            return " +(" + operand.myString() + ")";
                        }

                    };
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos {} {}", depth, pos, result.myString() );
                    }
                    depth--;
                    return result;
                } if (eat( '-' )) {
                    final Expression operand = parseFactor();
                    Expression result = new Expression() {
                        @Override
                        public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                            double res =  -operand.eval( acc_date_event, units, instance, context, speak, vars );
                            return res;
                        }

                        @Override
                        public String myString() {
                            return " -(" + operand.myString() + ")";
                        }

                    };
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                    }
                    depth--;
                    return result;
                } else if (eat( '!' )) {
                    final Expression operand = parseFactor();
                    Expression result = new Expression() {
                        @Override
                        public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                            double res =  operand.eval( acc_date_event, units, instance, context, speak, vars );
                            // Logical not: 0.0 becomes 1.0, and anything else becomes 0.0.
                            return (res == 0.0 ? 1.0 : 0.0);
                        }

                        @Override
                        public String myString() {
                            return " !(" + operand.myString() + ")";
                        }

                    };
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                    }
                    depth--;
                    return result;
                } 
                old_position = pos;
                int start_position = pos;
                Expression x;
                if (eat( '(' )) { // parentheses
                    // The parentheses hold a full statement, so commas and # assignments are
                    // allowed inside them.
                    Expression inner = parseStatment();
                    if (eat( ')' )) {
                        final Expression inner_f = inner;
                        x = new Expression() {

                            @Override
                            public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                double inner_res = inner_f.eval( acc_date_event, units, instance, context, speak, vars );
                                return inner_res;
                            }

                            @Override
                            public String myString() {
                                return "( " + inner_f.myString() + " )";
                            }
                            
                        };
                    } else {
                        if ( sDbExpr ) {
                            Logger.error( "Failed to find ')' at startPos {} pos {}", old_position, pos  );
                        }
                        // The reported start is where the '(' opened.
                        setErrorCode( MISSING_CHAR, ")",pos,old_position  );
                        throw new RuntimeException( "Failed to find ')' startPos " + old_position + " at position " + pos );
                    }
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} {}", depth, pos, x.myString() );
                    }
                } else if ((ch >= '0' && ch <= '9') || ch == '.') {
                    while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
                    // Only digits and dots are scanned, so a sign belongs to the prefix operator
                    // and there is no exponent form.
                    final double fval = Double.parseDouble( str.substring( old_position, pos ) );
                    x = new Expression() {
                        @Override
                        public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                            return fval;
                        }

                        @Override
                        public String myString() {
                            return "" + fval;
                        }
                        
                    };
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} {}", depth, pos, x.myString() );
                    }
                } else if (eat('#')) {
                    old_position = pos;
                    // local state veriable
                    while ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_') {
                        nextChar();
                    }
                    String var_name = str.substring( old_position, pos );
                    // In a factor the # form only reads, but it still registers the name, so later
                    // bare uses resolve. Bare names stop at '_', so a name containing an
                    // underscore has to be read in this # form.
                    x = parseVariable(true,  false,  true,  var_name);
                } else if (eat('$')) {
                    old_position = pos;
                    // item lookup
                    while ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_') {
                        nextChar();
                    }
                    final String item_name = str.substring( old_position, pos );
                    // $name refers to another item. Its flags are folded into the scratch results,
                    // and a user item is also recorded as a reference for ordering.
                    final Item item = getItemByName(item_name);
                    if (item != null) {
                        
                        int range_display_index_position = -1;
                        Expression range_display_index_expr = null;
                        
                        // A range display counts as per-accumulation for these flags.
                        sHasWhatStyle = sHasWhatStyle | item.isWhatStyle | (item.mGetStringRangeDisplay != null);
                        sAllWhatStyle = sAllWhatStyle & (item.isWhatStyle | (item.mGetStringRangeDisplay != null));
                        sSensorFlags |= item.getSensorFlags();
                        
                        final boolean is_udi = (item instanceof ItemUserDef);
                        if (is_udi) {
                            sUdiReferences.add( item_name );
                        }
                        
                        // '$udi#var' reads a variable of another user item. For items that are not
                        // user items the # is left unconsumed.
                        if (is_udi && eat( '#' )) {
                            final ItemUserDef udi = (ItemUserDef)item;
                            old_position = pos;
                            // udi local state veriable
                            while ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_') {
                                nextChar();
                            }
                            // The position after the variable name marks where an index, if any,
                            // begins.
                            range_display_index_position = pos;
                            if (eat( '[' )) {
                            final Expression index = parseStatment();
                            if (eat( ']' )) {
                                range_display_index_expr = new Expression() {
                                    @Override
                                    public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                       double index_value = index.eval( acc_date_event, units, instance, context, speak, vars );
                                       return index_value;
                                    }

                                    @Override
                                    public String myString() {
                                        return "[ "+index.myString()+" ]";
                                    }
                                    
                                };
                                count++;
                                if ( sDbExpr ) {
                                    Logger.info( "{} pos:{} {}", depth, pos, range_display_index_expr.myString() );
                                }
                            } else {
                                if ( sDbExpr ) {
                                    Logger.error( "Failed to find ']' at startPos {} pos {}", range_display_index_position, pos );
                                }
                                setErrorCode( MISSING_CHAR, "]",pos,start_position  );
                                throw new RuntimeException( "Failed to find ']' startPos " + range_display_index_position + " at position " + pos );
                            }
                        }

                            // The variable name runs from after the # to where the scan stopped,
                            // before any index.
                            final String var_name = str.substring( old_position, range_display_index_position );

                            if (range_display_index_expr == null) {
                                x = new Expression() {
                                    @Override
                                    public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars) {
                                        // Runs the referenced item for this slot first, which
                                        // returns its cached value if it already ran this tick,
                                        // then reads the variable from its map for the same slot;
                                        // an unset variable gives 0.0.
                                        udi.mGetSiValue.getSiValue( acc_date_event, instance );
                                        int wi = udi.getWhatIndex( acc_date_event, instance );
                                        if (udi.mVariables.get(wi).containsKey( var_name )) {
                                            double d = udi.mVariables.get(wi).get( var_name );
                                            if (sDebugWriter != null) {
                                                sDebugWriter.format( "$%s#%s(%s) ,", item_name,var_name,d );
                                            }
                                            return d;
                                        } else {
                                            if (sDebugWriter != null) {
                                                sDebugWriter.format( "$%s#%s(unset 0.0) ,", item_name,var_name );
                                            }
                                            return 0.0;
                                        }
                                    }

                                    @Override
                                    public String myString() {
                                        return "$"+ item_name + "#" + var_name;
                                    }

                                };
                            } else {
                                final Expression index = range_display_index_expr;
                                    x = new Expression() {
                                        @Override
                                        public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars) {
                                            udi.mGetSiValue.getSiValue( acc_date_event, instance );
                                            int wi = udi.getWhatIndex( acc_date_event, instance );
                                            double index_value = index.eval( acc_date_event, units, instance, context, speak, vars );
                                            // The index is truncated the same way as array keys,
                                            // so $udi#hist[1.9] reads hist[1].
                                            String name = var_name + "[" + (int)index_value + "]";
                                            if (sDbExpr) {
                                                Logger.info( "${}#{}  wi {}", item_name,name,wi );
                                            }
                                            if (udi.mVariables.get(wi).containsKey( name )) {
                                                double d = udi.mVariables.get(wi).get( name );
                                                if (sDebugWriter != null) {
                                                    sDebugWriter.format( "$%s#%s(%s) ,", item_name,name,d );
                                                }
                                                if (sDbExpr) {
                                                    Logger.info( "${}#{}  val {}", item_name,name,d );
                                                }
                                                return d;
                                            } else {
                                                if (sDebugWriter != null) {
                                                    sDebugWriter.format( "$%s#%s(unset 0.0) ,", item_name,name );
                                                }
                                                if (sDbExpr) {
                                                    Logger.info( "${}#{}  failed to find vars {} res 0.0", item_name,name,udi.mVariables.get(wi) );
                                                }
                                                return 0.0;
                                            }
                                        }

                                        @Override
                                        public String myString() {
                                            return "$"+ item_name + "#" + var_name + "[ "+index.myString()+" ]";
                                        }

                                    };
                            }
                            count++;
                        } else {
                         // For items with a range display, an optional [index] selects the
                         // instance passed to the display-text path below.
                         if (item.mGetStringRangeDisplay != null) {

                             range_display_index_expr = null;
                             range_display_index_position = pos;
                             
                             if (eat( '[' )) {
                                 final Expression index = parseStatment();
                                 if (eat( ']' )) {
                                     range_display_index_expr = new Expression() {
                                         @Override
                                         public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                            double index_value = index.eval( acc_date_event, units, instance, context, speak, vars );
                                            return index_value;
                                         }

                                         @Override
                                         public String myString() {
                                             return "[ "+index.myString()+" ]";
                                         }
                                         
                                     };
                                     count++;
                                     if ( sDbExpr ) {
                                         Logger.info( "{} pos:{} {}", depth, pos, range_display_index_expr.myString() );
                                     }
                                 } else {
                                     if ( sDbExpr ) {
                                         Logger.error( "Failed to find ']' at startPos {} pos {}", range_display_index_position, pos );
                                     }
                                     setErrorCode( MISSING_CHAR, "]",pos,start_position  );
                                     throw new RuntimeException( "Failed to find ']' startPos " + range_display_index_position + " at position " + pos );
                                 }
                             }
                            }
                         // Items with an SI getter are read directly for the current record and
                         // instance.
                         if (item.mGetSiValue != null) {
                             x = new Expression() {
                                 @Override
                                 public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                     double d = item.mGetSiValue.getSiValue( acc_date_event, instance);
                                     if ( sDbExpr ) {
                                         Logger.debug( "${}={}", item_name, d );
                                     }
                                     if (sDebugWriter != null) {
                                         sDebugWriter.format( "$%s(%s) ,", item_name,d );
                                     }
                                     return d;
                                 }

                                 @Override
                                 public String myString() {
                                     return "$"+ item_name ;
                                 }
                             };
                             count++;
                             if ( sDbExpr ) {
                                 Logger.info( "{} pos:{} {}", depth, pos, x.myString() );
                             }
                         } else {
                             // types that need some massaging
                             double to_si_multiplier = 1.0;
                             int unit_type = 0;
                             
                             // types that have a known unit
                             if ((item.mGetUnitString == mSpeedPaceUnits) || (item.mGetUnitString == mSpeedUnits)) {
                                 // unit_type is passed as the units argument when the display text
                                 // is requested.
                                 unit_type = 2;
                             } else if (item.mGetUnitString == mClimbRateUnits) {
                                 unit_type = 0;
                             } else if (item.mGetUnitString == mDistanceUnits) {
                                 unit_type = 2;
                                 to_si_multiplier = 1000.0;
                             } else if (item.mGetUnitString == mEnergyPerDistUnits) {
                                 unit_type = 2;
                                 to_si_multiplier = 0.001;
                             } else if (item.mGetUnitString == mGearingUnits) {
                                 to_si_multiplier = 0.01;
                             }

                             final Expression index_arg = (range_display_index_expr == null ? null : range_display_index_expr);
                             
                             final int uif = unit_type;
                             final double scale_factor =  to_si_multiplier;
                             x = new Expression() {
                                     @Override
                                     public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                         if (index_arg != null) {
                                             double position =  index_arg.eval( acc_date_event, units, instance, context, speak, vars );
                                             // The index replaces the instance for this call only.
                                             instance = (int)position;
                                         }
                                         
                                         double d = 0.0;
                                         String df = item.getStringDisplay(acc_date_event, uif, context, speak, instance, null, vars);
                                         if (df != null) {
                                         // The locale decimal separator is turned into '.' so that
                                         // parseDouble accepts the text.
                                         if ( UnitsHelperBase.sDS != '.' ) {
                                             df = df.replace(UnitsHelperBase.sDS, '.');
                                         }
                                         if (df.length() != 0){ // try and convert to double
                                             // Text containing a colon is read as time: '1:02:03'
                                             // gives 3723 and '2:30' gives 150, with no multiplier
                                             // applied. Any other number of parts leaves 0.0.
                                             if (df.contains( ":" )) { // time
                                                 // try and decode date
                                                 String[] times=df.split( ":" );
                                                 if (times != null) {
                                                     if (times.length == 3) {
                                                         d = ((Double.parseDouble( times[0] )*(double)3600) + (Double.parseDouble( times[1] )*(double)60) + Double.parseDouble( times[2] ));
                                                     } else if (times.length == 2) {
                                                         d = ((Double.parseDouble( times[0] )*(double)60) + Double.parseDouble( times[1] ));
                                                     }
                                                 }
                                             } else if ("-----".equals(df) || "--".equals(df) ) {  // null value for things like power gear etc...
                                                 d = 0.0;
                                             } else if ( df.endsWith( "%" )) { // percent
                                                 // A trailing % is stripped before scaling.
                                                 String num =  df.substring( 0,df.length()-1 );
                                                 d =  scale_factor *Double.parseDouble( num );
                                             } else {
                                                 // Plain numbers are scaled. Text that does not parse
                                                 // throws NumberFormatException, which the evaluation
                                                 // catch counts.
                                                 d =  scale_factor *Double.parseDouble( df );
                                             }
                                         }
                                         if ( sDbExpr ) {
                                             Logger.debug( "${}={}", item_name, d );
                                         }
                                         if (index_arg == null) {
                                             if (sDebugWriter != null) {
                                                 sDebugWriter.format( "$%s(%s) ,", item_name,d );
                                             }
                                         } else {
                                             if (sDebugWriter != null) {
                                                 sDebugWriter.format( "$%s[%d](%s) ,", item_name,instance,d );
                                             }
                                         }
                                         return d;
                                         }
                                         // A null display text throws, and the evaluation catch
                                         // counts it like any other failure.
                                         Logger.warn( "Item result for ${} was null", item_name );
                                         throw new RuntimeException( "Item result " +item_name+ " was null");
                                     }
    
                                     @Override
                                     public String myString() {
                                         if (index_arg != null) {
                                             return "$"+ item_name+index_arg.myString();
                                         }
                                         return "$"+ item_name ;
                                     }
                                 };
                                 count++;
                                 if ( sDbExpr ) {
                                     Logger.info( "{} pos:{} {}", depth, pos, x.myString() );
                                 }
                             }
                        }
                    } else {
                        if ( sDbExpr ) {
                            Logger.error( "Unknown item '{}' at pos {}", item_name, pos  );
                        }
                        // For an unknown item, suggestions are built from the name index before
                        // the exception is thrown.
                        setErrorCode( UNKNOWN_ITEM, item_name,pos,start_position  );
                        setSugestions( getItemSugestionsByName( item_name ) );
                        throw new RuntimeException( "Unknown item '"+item_name+ "' at position " + pos );
                    }
                } else {
                    // anything else has to start with a letter
                    if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
                        // Reaching the end here means an operand was expected, as in '1 +'. Any
                        // other non-letter, such as '@', gives UNKNOWN_CHAR.
                        if (ch == -1) {
                            if ( sDbExpr ) {
                                Logger.error( "Unexpected end of input at pos {}", pos );
                            }
                            setErrorCode( UNEXPECTED_END_OF_INPUT, null, pos, -1 );
                            throw new RuntimeException( "Unexpected end of input: at position " + pos );
                        }
                        if ( sDbExpr ) {
                            Logger.error( "Unexpected '{}' pos {}", (char) ch, pos );
                        }
                        setErrorCode( UNKNOWN_CHAR, "" + (char) ch, pos, -1 );
                        throw new RuntimeException( "Unexpected: '" + (char) ch + "' #" + ch + " at position " + pos );
                    }
                    // Keywords and function names are letters and digits only, with no underscore.
                    int old_pos = pos;
                    while ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) nextChar();
                    String func = str.substring( old_pos, pos );
                    // The form is 'for(init; cond; inc) body;', and the closing ';' is required.
                    // Each of the four parts is a full statement.
                    if (func.equals( "for" )) {
                        if (eat( '(' )) {
                            final Expression init_expr = parseStatment();
                            if (eat( ';' )) {
                                final Expression cond_expr = parseStatment();
                                if (eat( ';' )) {
                                    final Expression inc_expr = parseStatment();
                                    if (eat( ')' )) {
                                        final Expression body_expr = parseStatment();
                                        if (eat( ';' )) {
                                            Expression for_loop = new Expression() {

                                                @Override
                                                public String myString() {
                                                    return "for("+init_expr.myString()+";"+cond_expr.myString()+";"+inc_expr.myString()+")" +body_expr.myString()+";";
                                                }

                                                @Override
                                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                                    // Runs init once, then body and inc while cond is
                                                    // non-zero, stopping after 9999 bodies. Returns the
                                                    // last body value, or 0.0 if the body never ran.
                                                    // Example: '#s = 0, for(#i = 0; i < 4; i = i + 1) s
                                                    // = s + i;' gives 6.
                                                    init_expr.eval( acc_date_event, units, instance, context, speak, vars );
                                                    int count = 0;
                                                    double res = 0.0;
                                                    while (cond_expr.eval( acc_date_event, units, instance, context, speak, vars ) != 0.0) {
                                                        if (count >= 9999) {
                                                            // bomb out if the loop was run 9999 times.
                                                            break;
                                                        }
                                                        res = body_expr.eval( acc_date_event, units, instance, context, speak, vars );
                                                        inc_expr.eval( acc_date_event, units, instance, context, speak, vars );
                                                        count++;
                                                    }
                                                    // A warning is logged when the cap was reached.
                                                    if (count >= 9999) {
                                                        Logger.warn( "User expression for loop to large breaking out early at {} iterations.",count );
                                                    }
                                                    return res;
                                                }
                                                
                                            };
                                            x = for_loop;
                                        } else {
                                            if ( sDbExpr ) {
                                                Logger.error( "Failed to find ';' for 'for' at startPos {} pos {}", start_position, pos  );
                                            }
                                            setErrorCode( MISSING_CHAR, ";",pos,start_position  );
                                            throw new RuntimeException( "Failed to find ';' startPos " + start_position + " at position " + pos );
                                        }
                                    } else {
                                        if ( sDbExpr ) {
                                            Logger.error( "Failed to find ')' for 'for' at startPos {} pos {}", start_position, pos  );
                                        }
                                        setErrorCode( MISSING_CHAR, ")",pos,start_position  );
                                        throw new RuntimeException( "Failed to find ')' startPos " + start_position + " at position " + pos );
                                    }
                                } else {
                                    if ( sDbExpr ) {
                                        Logger.error( "Failed to find ';' for 'for' at startPos {} pos {}", start_position, pos  );
                                    }
                                    setErrorCode( MISSING_CHAR, ";",pos,start_position  );
                                    throw new RuntimeException( "Failed to find ';' startPos " + start_position + " at position " + pos );
                                }
                            } else {
                                if ( sDbExpr ) {
                                    Logger.error( "Failed to find ';' for 'for' at startPos {} pos {}", start_position, pos  );
                                }
                                setErrorCode( MISSING_CHAR, ";",pos,start_position  );
                                throw new RuntimeException( "Failed to find ';' startPos " + start_position + " at position " + pos );
                            }
                        } else {
                            // Each missing delimiter reports MISSING_CHAR with start_position,
                            // which is where the factor holding 'for' began.
                            if ( sDbExpr ) {
                                Logger.error( "Failed to find '(' for 'for' at startPos {} pos {}", start_position, pos  );
                            }
                            setErrorCode( MISSING_CHAR, "(",pos,start_position  );
                            throw new RuntimeException( "Failed to find '(' startPos " + start_position + " at position " + pos );
                        }
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos {} {}", depth, pos, x.myString() );
                        }
                    } else {
                        switch (func) {
                        // Each function takes one factor as its operand, with no parentheses
                        // needed: 'sqrt 16 + 9' gives 13. Because the operand includes its own ^,
                        // 'sqrt 16^2' gives 16.
                        case "sqrt":
                            final Expression sq_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.sqrt( sq_operand.eval( acc_date_event, units, instance, context, speak, vars ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "sqrt "+sq_operand.myString();
                                }
                            };
                            break;
                        case "sin":
                            final Expression sin_operand = parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    // Trigonometric functions take degrees, so sin 30 gives about
                                    // 0.5, and the inverse functions return degrees.
                                    double res = Math.sin( Math.toRadians( sin_operand.eval( acc_date_event, units, instance, context, speak, vars ) ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "sin " + sin_operand.myString();
                                }
                            };
                            break;
                        case "cos":
                            final Expression cos_operand = parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.cos( Math.toRadians( cos_operand.eval( acc_date_event, units, instance, context, speak, vars ) ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "cos " + cos_operand.myString();
                                }
                            };
                            break;
                        case "tan":
                            final Expression tan_operand = parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.tan( Math.toRadians( tan_operand.eval( acc_date_event, units, instance, context, speak, vars ) ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "tan " + tan_operand.myString();
                                }
                            };
                            break;
                        case "asin":
                            final Expression asin_operand = parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.toDegrees( Math.asin( asin_operand.eval( acc_date_event, units, instance, context, speak, vars ) ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "asin " + asin_operand.myString();
                                }
                            };
                            break;
                        case "acos":
                            final Expression acos_operand = parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.toDegrees( Math.acos( acos_operand.eval( acc_date_event, units, instance, context, speak, vars ) ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "acos " + acos_operand.myString();
                                }
                            };
                            break;
                        case "atan":
                            final Expression atan_operand = parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.toDegrees( Math.atan( atan_operand.eval( acc_date_event, units, instance, context, speak, vars ) ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "atan " + atan_operand.myString();
                                }
                            };
                            break;
                        case "abs":
                            final Expression abs_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.abs( abs_operand.eval( acc_date_event, units, instance, context, speak, vars ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "abs " + abs_operand.myString();
                                }
                            };
                            break;
                        case "floor":
                            final Expression floor_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.floor( floor_operand.eval( acc_date_event, units, instance, context, speak, vars ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "floor " + floor_operand.myString();
                                }
                            };
                            break;
                        case "round":
                            final Expression round_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    // Math.round rounds halves up: round 2.5 gives 3, and round
                                    // -2.5 gives -2.
                                    double res = Math.round( round_operand.eval( acc_date_event, units, instance, context, speak, vars ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "round " + round_operand.myString();
                                }
                            };
                            break;
                        case "ceil":
                            final Expression ceil_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.ceil( ceil_operand.eval( acc_date_event, units, instance, context, speak, vars ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "ceil " + ceil_operand.myString();
                                }
                            };
                            break;
                        case "log":
                            final Expression log_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    // log is the natural logarithm; log10 below is base ten.
                                    double res = Math.log( log_operand.eval( acc_date_event, units, instance, context, speak, vars ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "log " + log_operand.myString();
                                }
                            };
                            break;
                        case "log10":
                            final Expression log10_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.log10( log10_operand.eval( acc_date_event, units, instance, context, speak, vars ) );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "log10 " + log10_operand.myString();
                                }
                            };
                            break;
                        case "exp":
                            final Expression exp_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    double res = Math.exp( exp_operand.eval( acc_date_event, units, instance, context, speak, vars ) );
                                    return res;
                                }
                                
                                @Override
                                public String myString() {
                                    return "exp " + exp_operand.myString();
                                }

                            };
                            break;

                        case "int":
                            final Expression int_operand=parseFactor();
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    // The int cast truncates toward zero: int -2.7 gives -2, while
                                    // floor gives -3.
                                    double res = (int)int_operand.eval( acc_date_event, units, instance, context, speak, vars );
                                    return res;
                                }

                                @Override
                                public String myString() {
                                    return "(int) " + int_operand.myString();
                                }
                            };
                            break;
                        // Takes no operand and yields the instance being evaluated, with negative
                        // values read as 0.
                        case "instance":
                            x = new Expression() {
                                @Override
                                public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                                    if ( sDbExpr ) {
                                        Logger.info( "Instance {}", instance );
                                    }
                                    instance = instance < 0 ? 0 : instance;
                                    return (double)instance;
                                }

                                @Override
                                public String myString() {
                                    return "instance";
                                }
                                
                            };
                            break;
                            default:
                            // Otherwise the name must be a declared variable, which can be
                            // assigned here without #, as in 'x = x + 1'.
                            if (variable_names.contains( func )) {
                                x = parseVariable(false,  true,  true,  func);
                            } else {
                                if ( sDbExpr ) {
                                    Logger.error( "Unknown function or variable '{}' pos {}", func, pos  );
                                }
                                setErrorCode( UNKNOWN_FUNCTION, func,pos,start_position  );
                                StringBuilder sugestions = new StringBuilder();
                                // The suggestion text lists the functions and every variable
                                // declared so far.
                                sugestions.append( "Functions {sqrt, abs, floor, round, ceil, log, log10, exp, cos, sin, tan, acos, asin, atan, int}\n Variables {" );
                                boolean first = false;
                                for (String var : variable_names) {
                                    if (first) {
                                        sugestions.append(", ");
                                    }
                                    sugestions.append(var);
                                    first = true;
                                }
                                sugestions.append("} use #var_name to declare new variable.");
                                setSugestions( sugestions.toString() );
                                throw new RuntimeException( "Unknown function or variable : "+func+ "' at position " + pos );
                            }
                        }
                        count++;
                        if ( sDbExpr ) {
                            Logger.info( "{} pos:{} {}", depth, pos, x.myString() );
                        }
                    }
                }

                // A ^ after any primary, function calls included, groups to the right: '2^3^2'
                // gives 2^9, which is 512.
                if (eat( '^' )) { // exponentiation
                    final Expression base = x;
                    final Expression power = parseFactor();
                    Expression result = new Expression() {

                        @Override
                        public double eval( BikeAccDate acc_date_event, int units, int instance, Context context, boolean speak,Map<String,Double> vars ) {
                            double inner_res = base.eval( acc_date_event, units, instance, context, speak, vars );
                            double power_res = power.eval( acc_date_event, units, instance, context, speak, vars );
                            double res = Math.pow( inner_res, power_res );
                            return res;
                        }
                        
                        @Override
                        public String myString() {
                            return "("+base.myString()+"^"+power.myString()+")";
                        }
                    };
                    count++;
                    if ( sDbExpr ) {
                        Logger.info( "{} pos:{} {}", depth, pos, result.myString() );
                    } 
                    x = result;
                }
                // depth is lowered here for every path that did not return early.
                depth--;
                return x;
            }
        }.parse();
    }

}
