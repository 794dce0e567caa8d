/*
 * Shows the ride history list limited to rows of type 2 or 3, with every action button, the
 * selection text and the count text hidden.
 */
package com.welmelio.android.ipbike;

import android.os.Bundle;
import android.view.View;

public class RideHistoryListBikes extends RideHistoryListBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MSelect = "type IN (2,3)";
        super.onCreate(savedInstanceState);
        mSumBt.setVisibility(View.GONE);
        mSaveSumBt.setVisibility(View.GONE);
        mBulkSaveBt.setVisibility(View.GONE);
        mBulkUploadBt.setVisibility(View.GONE);
        mDeleteAllBt.setVisibility(View.GONE);
        mImportBt.setVisibility(View.GONE);
        mSelectionText.setVisibility(View.GONE);
        mCountText.setVisibility(View.GONE);
    }
}
