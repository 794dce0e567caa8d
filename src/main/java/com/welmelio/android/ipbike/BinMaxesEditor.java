/*
 * Shows the zone tops of one bin type in one dated stats set and lets the user change them.
 * onCreate reads the extras, gets an editing binner for the set, registers the new-id listener on
 * it and then takes the handler for the type. fillList renders each zone's top in display units. A
 * tap on any zone except the last opens a number dialog; its value is range-checked in the same
 * units and passed back to the handler. The list is then redrawn from the handler.
 */
package com.welmelio.android.ipbike;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.NewBinHandeler;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edits the zone tops of one bin type of a dated stats set (EDIT on CONTENT_URI_BIN_MAXS with
 * extras DATED_STATS_ID, TYPE, BIKE_ID, SCALING_FACTOR). Values show multiplied by the scaling
 * factor. When the set is already used by rides, NewBinHandeler makes a new set; its id goes into
 * the bike's bike_dated_stats.
 */
public class BinMaxesEditor extends IpBikeBaseList {
    private static final Logger Logger = LoggerFactory.getLogger(BinMaxesEditor.class);

    private int mBikeId;
    private int mType;
    private float mScale;
    private NewBinHandeler mBins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bin_maxes_editor);

        Intent intent = getIntent();
        // Missing extras fall back to set 0, type 0 and a scale of 1; BIKE_ID falls back to -1,
        // which keeps any bike row from being updated.
        int datedStatsId = intent.getIntExtra("DATED_STATS_ID", 0);
        mType = intent.getIntExtra("TYPE", 0);
        mBikeId = intent.getIntExtra("BIKE_ID", -1);
        mScale = intent.getFloatExtra("SCALING_FACTOR", 1.0f);
        Logger.info("BinMaxesEditor stats :{} type :{} bike :{} scale :{}", datedStatsId, mType, mBikeId, mScale);

        AllBinHandelers binner = AllBinHandelers.getEditBinner(mApp, datedStatsId);
        binner.setNewIdListener(new AllBinHandelers.INewDatedStatsId() {
            @Override
            public void onNewDatedStatsId(int new_id) {
                Logger.info("BinMaxesEditor bike :{} new stats id :{}", mBikeId, new_id);
                // With no bike given, the new id is only logged and no row is written.
                if (mBikeId >= 0) {
                    ContentValues values = new ContentValues();
                    values.put("bike_dated_stats", new_id);
                    getContentResolver().update(ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, mBikeId), values, null, null);
                }
            }
        });
        // The listener is registered first, so it is already in place before any edit goes through
        // this handler.
        mBins = binner.getNewBinHandler(mType);
        ((TextView) findViewById(R.id.bme_title)).setText(NewBinHandeler.sTranslatedNames[mType]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fillList();
    }

    private void fillList() {
        ArrayList<String> rows = new ArrayList<String>();
        // One row per zone, each showing the zone index and its top converted with the same mScale
        // used by the dialog.
        for (int i = 0; i < mBins.getBinCount(); i++) {
            rows.add(getString(R.string.bme_zone, i, mBins.toScaledInt(mBins.getBinMax(i), mScale)));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * The top zone takes everything above the one below it, so only the others can be edited.
     */
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        // With 5 zones, positions 0 to 3 open the dialog and position 4 returns without one.
        if (position >= (mBins.getBinCount() - 1)) {
            return;
        }
        final EditText input = new EditText(this);
        // Accepts whole numbers with an optional minus sign; the text is parsed as an int below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The field starts with the current top in the same scaled units the list shows.
        input.setText("" + mBins.toScaledInt(mBins.getBinMax(position), mScale));
        new AlertDialog.Builder(this).setTitle(getString(R.string.bme_zone_title, position)).setView(input)
                .setNegativeButton(R.string.menu_cancel, null)
                .setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Empty or non-numeric text, or a number outside the int range, throws
                            // NumberFormatException and gets the same range-error toast as an
                            // out-of-range value.
                            int value = Integer.parseInt(input.getText().toString().trim());
                            // The entered value is in display units, so the type's minimum and
                            // maximum are scaled the same way before the comparison.
                            if ((value < mBins.toScaledInt(NewBinHandeler.sBinEndsMinSetting[mType], mScale))
                                    || (value > mBins.toScaledInt(NewBinHandeler.sBinEndsMaxSetting[mType], mScale))) {
                                mApp.talkingToast(R.string.range_error, true);
                            } else {
                                // The zone index is passed as its decimal string, for example "2",
                                // and the value is still scaled; mScale goes along with it.
                                mBins.onPreferencesUpdate(BinMaxesEditor.this, "" + position, value, mScale, "");
                            }
                        } catch (NumberFormatException e) {
                            mApp.talkingToast(R.string.range_error, true);
                        }
                        // Redrawn whether the value was taken or refused, so the list shows what
                        // the handler now holds.
                        fillList();
                    }
                }).show();
    }
}
