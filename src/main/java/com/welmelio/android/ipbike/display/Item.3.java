package com.welmelio.android.ipbike.display;

import android.content.Context;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.NewBinHandeler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class Item In memory class to hold item details
 */
public class Item {
	private static final Logger Logger = LoggerFactory.getLogger(Item.class);

    /**
     * Translate a battery status to a string.
     *
     * @param current
     *            The battery status
     * @return The battery status string
     */
    protected static String batteryStateToString(Context inContext, int current) {
        String[] battery_strings = inContext.getResources().getStringArray(R.array.battery_states);
        // Negative or too-large status values fall through to the placeholder instead of throwing.
        if (current >= 0 && current < battery_strings.length) {
            return battery_strings[current];
        }

        return "---";
    }

    // There will be alot of items in here.
    // Use a map to find by name.
    protected static Map<String, Integer> s_item_indexes = null;

    /**
     * Find an item by name.
     *
     * @param inName
     *            the item to find
     * @return the item if found
     */
    public static Item getItemByName(String inName) {
    	ArrayList<Item> item_list = ItemUserDef.getItemList();

        // The index is built once, on first lookup. It stores positions in the list as it was
        // then, so s_item_indexes must be reset to null whenever the item list changes.
        if (s_item_indexes == null) {
            long start = System.nanoTime();
            s_item_indexes = new HashMap<String, Integer>();
            for (int i = 0; i < item_list.size(); i++) {
                Item item = item_list.get(i);
                // Items with none of the three display interfaces are left out of the index, so
                // they can never be found by name.
                if ((item.mGetStringDisplay != null) || (item.mGetStringDisplayUserDefined != null) || (item.mGetStringRangeDisplay != null) ) {
                    // Key normalisation, for example "Heart Rate %" becomes
                    // "heart_rate_percentage". If two names normalise to the same key, the later
                    // item overwrites the earlier one.
                    String item_name = item.mName.toLowerCase().replace(' ', '_').replace("%", "percentage");
                    Logger.debug("build Item HashMap '{}' : {}", item_name, i);
                    s_item_indexes.put(item_name, i);
                } else {
                    Logger.debug("build Item HashMap not being done {}", item.mName.toLowerCase());
                }
            }

            long finish = System.nanoTime();
            // Converts nanoseconds to milliseconds, for example 2,500,000 ns logs as 2.5ms.
            Logger.info("Recreate s_item_indexes count : {} took {}ms", s_item_indexes.size(), (finish - start) / 1000000.0);
        }

        // A negative index stands for "not found" and leads to the null return below.
        int item_number = -1; // never find this.
        // Only lowercasing is applied here, so a caller must already pass the underscore and
        // "percentage" form; "Heart Rate" will not match "heart_rate". Use getItemByScreenName for
        // menu-style names.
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
    	// Applies the same space and % rewriting as the index build, so "Power %" looks up
    	// "power_percentage". A null name throws here.
    	return getItemByName(inName.replace(' ', '_').replace("%", "percentage").toLowerCase());
    }

    /** Display name of this item  */
    public String mName;
    
    /** The derrived text display */
    public IGetStringDisplay mGetStringDisplay;
    
    /** The new user defined text display */
    public IGetStringDisplayUserDefined mGetStringDisplayUserDefined;
    
    /** The range text display */
    public IGetStringRangeDisplay mGetStringRangeDisplay;

    /**
     * Internal interface for derrived items.
     */
    public interface IGetStringDisplay {
        public String getStringDisplay(BikeAccDate inStats, final int inDisplayMode, final int inUnitMode, final Context inContext, boolean inShort);
    }

    /**
     * Internal interface for user defined formulae.
     */
    public interface IGetStringDisplayUserDefined {
        public String getStringDisplay(final BikeAccDate inStats, final int inDisplayMode, final int inUnitMode, final Context inContext, boolean inShort);
    }

    
    /**
     * Internal interface for range selection and display.
     */
    public interface IGetStringRangeDisplay {
        public String getStringRangeDisplay(NewBinHandeler bin, final int inDisplayMode, final int inUnitMode, final Context inContext,
                boolean inShort);

    }

    /**
     * Internal interface for getting an SI value.
     */
    public interface IGetSiValue {
        public double getSiValue(BikeAccDate inStats, final int inDisplayMode);
    }

    /**
     * Internal interface for display of an evaluated expression.
     */
    public interface IGetStringDisplayEval {
        public String getStringDisplayEval(BikeAccDate inStats, final int inDisplayMode, final int inUnitMode, final Context inContext,
                boolean inShort, Expression inExpression, Map<String, Double> inVariables);
    }

    /**
     * Internal interface for context menu selection.
     */
    public interface IOnContextItemSelected {
        public void onContextItemSelected(DisplayActivity inActivity, final int inItemId);
    }

    /**
     * Internal interface for the unit string.
     */
    public interface IGetUnitString {
        public String GetUnitString(final int inUnitMode, boolean inShort);
    }

    /**
     * Internal interface for the label string.
     */
    public interface IGetLabelString {
        public String GetLabelString(boolean inShort, final int inDisplayMode, final Context inContext, final int inUnitMode, final int inOther);
    }

    /**
     * An evaluable expression.
     */
    public interface Expression {
        public double eval(BikeAccDate inStats, final int inDisplayMode, final int inUnitMode, final Context inContext, boolean inShort,
                Map<String, Double> inVariables);

        public String myString();
    }
    
}
