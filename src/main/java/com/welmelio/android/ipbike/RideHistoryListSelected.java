/*
 * Shows the ride history filtered by the where clause saved in IpBikePrefs, with the summing, bulk
 * save, bulk upload and delete-all buttons shown and import hidden. The clause is read in onCreate
 * and again in onResume, so a clause saved while this screen was paused takes effect when it
 * resumes. onResume also shows the clause text only when advanced search is on.
 */
package com.welmelio.android.ipbike;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class RideHistoryListSelected extends RideHistoryListBase {
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // The where clause is stored in IpBikePrefs under "RideHistorySelector_mWhere". With no
        // selection saved the rides are listed, as an empty selection form gives.
        SharedPreferences prefs = getSharedPreferences("IpBikePrefs" , Context.MODE_PRIVATE);
        MSelect = prefs.getString("RideHistorySelector_mWhere", "(type = 1)");
        super.onCreate(savedInstanceState);
        mSumBt.setVisibility(View.VISIBLE);
        mSaveSumBt.setVisibility(View.VISIBLE);
        mBulkSaveBt.setVisibility(View.VISIBLE);
        mBulkUploadBt.setVisibility(View.VISIBLE);
        mDeleteAllBt.setVisibility(View.VISIBLE);
        mImportBt.setVisibility(View.GONE);
	}

    @Override
    protected void onResume() {         
        SharedPreferences prefs = getSharedPreferences("IpBikePrefs" , Context.MODE_PRIVATE);
        
        MSelect = prefs.getString("RideHistorySelector_mWhere", "(type = 1)");
        // An empty saved clause shows the empty-selection text instead of a blank line.
        if ((MSelect=="") || (MSelect.length() == 0)) {
            mSelectionText.setText(R.string.sql_where_empty);
        } else {
            mSelectionText.setText(MSelect);
        }
        if (IpBikeApplication.sAdvancedSearch) {
            mSelectionText.setVisibility(View.VISIBLE);
        } else {
            mSelectionText.setVisibility(View.GONE);
        }
        
        super.onResume(); 
    }
}
