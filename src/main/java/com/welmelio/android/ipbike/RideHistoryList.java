/*
 * Shows the ride history list limited to rows of type 1, hiding the selection text and the bulk,
 * delete-all and summing buttons while showing import.
 */
package com.welmelio.android.ipbike;

import android.os.Bundle;
import android.view.View;

public class RideHistoryList extends RideHistoryListBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        MSelect = "(type = 1)";
        super.onCreate(savedInstanceState);
        mSelectionText.setVisibility(View.GONE);
        mBulkSaveBt.setVisibility(View.GONE);
        mBulkUploadBt.setVisibility(View.GONE);
        mDeleteAllBt.setVisibility(View.GONE);
        mSaveSumBt.setVisibility(View.GONE);
        mSumBt.setVisibility(View.GONE);
        mImportBt.setVisibility(View.VISIBLE);
    }
}
