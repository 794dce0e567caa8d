package org.openintents.distribution;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Stand-in for the OpenIntents distribution library's DistributionLibraryExpandableListActivity,
 * which no registry serves: an expandable-list activity with a DistributionLibrary (mDistribution)
 * making its distribution dialogs.
 */
public class DistributionLibraryExpandableListActivity extends ExpandableListActivity {

    protected DistributionLibrary mDistribution;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDistribution = new DistributionLibrary(this, Menu.FIRST, 1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return mDistribution.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        mDistribution.onPrepareDialog(id, dialog);
    }
}
