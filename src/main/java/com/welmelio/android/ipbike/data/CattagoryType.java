/*
 * Maps free text to a category result by the smallest case-insensitive Levenshtein distance to any
 * of each category's names. Each getBestDistance call overwrites that instance's best index, value
 * and target, and GetBestMatchOrOther records in the shared static sIsOther whether no category
 * came close enough.
 */
package com.welmelio.android.ipbike.data;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CattagoryType {

    String[] mNames;
	int     mBestIndex;
	int     mBestValue;
	String  mTarget;
	String  mResult;
	static boolean sIsOther = false;

	public CattagoryType(String[] names,String result) {
		mNames = names;
		mResult = result;
		mTarget = null;
		mBestIndex = 0;
		mBestValue = 1000;
	}
	/**
	 * Ties keep the earlier name, since only a strictly smaller distance replaces the best.
	 */
	public int getBestDistance(String target) {
		mBestIndex = 0;
		mBestValue = 1000;
		mTarget = target;
    	for (int i=0; i < mNames.length ; i++ ) {
    		int d = StringUtils.getLevenshteinDistance(mNames[i].toLowerCase(), mTarget.toLowerCase());
    		if (d < mBestValue) {
    			mBestValue = d;
    			mBestIndex = i;
    		}
    	}   	
        return mBestValue;
	}
    private static final Logger Logger = LoggerFactory
    .getLogger(CattagoryType.class);

    /**
     * Strict comparison keeps the earlier category on ties; an empty list returns an empty string.
     */
    static public String GetBestMatch(String input, ArrayList<CattagoryType> cat ) {
    	int best_value = 1000;
    	String best_text = "";
    	for (int i=0; i < cat.size() ; i++ ) {
    		CattagoryType tmp_cat = cat.get(i);
    		int d = tmp_cat.getBestDistance(input);
    		if (d < best_value) {
    			best_value = d;
    			best_text = tmp_cat.mResult;
    		}
    	}
    	Logger.debug( "GetBestMatch best_value:{} text :{}",best_value,best_text);
    	return best_text;
    }
    
    /**
     * Uses <= so a tie within max_distance goes to the later category; with max_distance 2,
     * distances 3 then 2 pick the second. When none is within the limit, the input comes back
     * unchanged.
     */
    static public String GetBestMatchOrOther(String input, ArrayList<CattagoryType> cat, int max_distance ) {
    	int best_value = max_distance;
    	String best_text = input;
    	sIsOther = true;
    	for (int i=0; i < cat.size() ; i++ ) {
    		CattagoryType tmp_cat = cat.get(i);
    		int d = tmp_cat.getBestDistance(input);
    		if (d <= best_value) {
    			best_value = d;
    			best_text = tmp_cat.mResult;
    			sIsOther = false;
    		}
    	}
    	return best_text;
    }
 
}
