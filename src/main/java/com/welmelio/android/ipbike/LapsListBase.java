/*
 * Lists laps from a content provider and lets the user open, pick, delete or merge them. onCreate
 * fixes the data URI (the laps URI when the intent has none), an optional selection from the
 * "Where" extra and sorting by start_point. onResume queries these into mCursor, which the
 * adapter, context menu, merge and next/previous navigation all read by position. Opening a row
 * starts RideEditor with the row position as the request code, and onActivityResult turns the
 * returned code into the neighbouring position to open next. Delete-all and merge go through
 * confirmation dialogs; merge uses the position saved when its menu item was chosen.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity holds a list of laps.
 * 
 */
public class LapsListBase extends IpBikeBaseList {
    private final static Logger Logger = LoggerFactory
            .getLogger(LapsListBase.class);

    /**
     * Cursor from the latest onResume query; it is replaced by a requery when it goes stale.
     */
    private Cursor mCursor;
    /**
     * Selection from the intent's Where extra, also applied to merge and delete-all deletions;
     * null selects every lap under the URI.
     */
    protected String MSelect = null;
    protected String MSort = null;

    // UI elements
    public ListView m_list;
    public Button mDeleteAllBt;

    /**
     * Row chosen for merging, kept for Merge because the confirmation dialog carries no menu info.
     */
    private int mPosition;

    private Uri mUri;

    /**
     * Column order must match the COLUMN_INDEX constants below.
     */
    private static final String[] PROJECTION = new String[] {
        "_id", // 0
        "name", // 1
        "datetime", // 2
        "distance", // 3
        "accent", // 4
        "decent", // 5
        "active_time", // 6
    };

    private static final int COLUMN_INDEX_ID = 0;

    private static final int COLUMN_INDEX_NAME = 1;

    private static final int COLUMN_INDEX_DATETIME = 2;

    private static final int COLUMN_INDEX_DISTANCE = 3;

    private static final int COLUMN_INDEX_ACCENT = 4;

    private static final int COLUMN_INDEX_DECENT = 5;

    private static final int COLUMN_INDEX_ACTIVE_TIME = 6;

    // List menu things
    public static final int MENU_ITEM_DELETE = Menu.FIRST;

    public static final int MENU_ITEM_MERGE = Menu.FIRST + 1;

    protected static final int DIALOG_CONFIRM_DELETE_ID = 4;

    protected static final int DIALOG_CONFIRM_MERGE_ID = 5;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("RHL:onCreate");
        setContentView(R.layout.laps_list);
        mDeleteAllBt = (Button) findViewById(R.id.button_laps_delete_all);

        // sort by start point
        MSort = "start_point ASC";
        // Typed keys that nothing else handles are treated as menu shortcuts.
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        mDeleteAllBt.setOnClickListener(m_on_click_delete_all);

        final Intent intent = getIntent();
        if (intent.getData() == null) {
            // Writing the default into the intent lets later code always build row URIs from
            // getIntent().getData().
            intent.setData(IpBikeDbProvider.CONTENT_URI_LAPS);
        }

        MSelect = intent.getStringExtra("Where");

        // Long presses on rows open the menu built in onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

    }

    @Override
    protected void onResume() {
        // managedQuery ties the cursor to the activity lifecycle, and querying on each resume
        // picks up changes made in the editor.
        mCursor = managedQuery(getIntent().getData(), PROJECTION, MSelect,
                null, MSort);

        // The from/to mapping is given to the base class, but getView below fills every field
        // itself.
        ListAdapter adapter = new MySimpleCursorAdapter(this,
                R.layout.ridehistorylist_item, mCursor, new String[] {
                        "name",
                        "datetime",
                        "distance" }, new int[] {
                        R.id.rhl_name, R.id.rhl_datetime, R.id.rhl_distance,
                 });
        setListAdapter(adapter);

        super.onResume();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "LapsListBase", "onCreateContextMenu", null);
            return;
        }

        // The header shows the row's name and date; merge is offered only when a following row
        // exists to fold into this one.
        if (mCursor.moveToPosition(info.position)) {
            menu.setHeaderTitle(mCursor.getString(COLUMN_INDEX_NAME) + " "
                    + mCursor.getString(COLUMN_INDEX_DATETIME));
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
            if (!mCursor.isLast()) {
                // Steps forward to read the next row's name and then back, leaving the cursor on
                // the pressed row.
                mCursor.moveToNext();
                String name = mCursor.getString(COLUMN_INDEX_NAME);
                mCursor.moveToPrevious();
                menu.add(0, MENU_ITEM_MERGE, 0, getString(R.string.menu_merge)
                        + " " + name);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "LapsListBase", "onContextItemSelected", null);
            return false;
        }

        switch (item.getItemId()) {
            case MENU_ITEM_DELETE: {
                // Delete the selected item from the provider
                mUri = ContentUris.withAppendedId(getIntent().getData(),
                        info.id);
                getContentResolver().delete(mUri, null, null);
                return true;
            }
            case MENU_ITEM_MERGE: {
                mUri = ContentUris.withAppendedId(getIntent().getData(),
                        info.id);
                // Only the position is needed later, because Merge reads both ids from the cursor
                // at this position and the next one.
                mPosition = info.position;
                showDialog(DIALOG_CONFIRM_MERGE_ID);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);

        final String action = getIntent().getAction();
        // In picker mode the row URI is returned to the caller instead of being opened.
        if (Intent.ACTION_PICK.equals(action)
                || Intent.ACTION_GET_CONTENT.equals(action)) {
            // The caller is waiting for us to return a lap selected by
            // the user. The have clicked on one, so return it now.
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        } else {
            // Opens the editor only if the position still exists in the cursor.
            if (mCursor.moveToPosition(position)) {
                startViewActivity(position, id);
            } else {
                Logger.error("LapsList Item click cursor error.");
                AnaliticsWrapper.genericError("LapsListBase", "onListItemClick Item click cursor error", null);
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_CONFIRM_DELETE_ID: {
                // Create out AlterDialog
                builder.setMessage(R.string.dlg_are_you_sure).setCancelable(
                        false).setPositiveButton(R.string.bt_yes,
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                DeleteAll();
                            }
                        }).setNegativeButton(R.string.bt_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                return alert;
            }
            case DIALOG_CONFIRM_MERGE_ID: {
                // Create out AlterDialog
                builder.setMessage(R.string.dlg_are_you_sure).setCancelable(
                        false).setPositiveButton(R.string.bt_yes,
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Merge();
                            }
                        }).setNegativeButton(R.string.bt_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                return alert;
            }
        }
        // Other dialog ids fall through to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Folds the row after mPosition into the row at mPosition. Both rows are loaded as
     * BikeAccDate, the second is added to the first, the first is saved back to its URI and the
     * second row is deleted. Nothing happens if either position is past the end of the cursor.
     */
    protected void Merge() {
        int pos = mPosition;
        if (mCursor.moveToPosition(pos)) {
            long first_id = mCursor.getLong(COLUMN_INDEX_ID);
            Uri firstLeg = ContentUris
                    .withAppendedId(getIntent().getData(), first_id);
            if (mCursor.moveToNext()) {
                long second_id = mCursor.getLong(COLUMN_INDEX_ID);
                Uri secondLeg = ContentUris.withAppendedId(getIntent()
                        .getData(), second_id);

                BikeAccDate merged = new BikeAccDate(this, mApp, firstLeg);
                BikeAccDate second_merged = new BikeAccDate(this, mApp,
                        secondLeg);
                Logger.info("About to merge : {} and : {}", merged.getName(), second_merged.getName());
                merged.AddOther(second_merged);
                merged.SaveToUri(true);
                // The delete uses the second lap's own URI plus MSelect, so the row must also
                // match the list's selection to be removed.
                mApp.getContentResolver().delete(secondLeg, MSelect, null);

            }
        }

    }

    /**
     * Removes every lap matching MSelect under the laps URI, whatever URI the intent holds.
     */
    protected void DeleteAll() {
        mApp.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_LAPS,
                MSelect, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than cancel asks to move to another row; the code is an offset around
        // 3.
        if (resultCode != RESULT_CANCELED) {
            Logger.debug("RideHistoryListBase request :{} result :{}",
                    requestCode, (resultCode - 3));
            if (mCursor != null) {
                // The request code is the position that was opened, so a result of 3 means the
                // same row. For example, from position 5 a result of 4 gives 6 and a result of 2
                // gives 4.
                int nextIndex = requestCode + resultCode - 3;
                boolean requery;
                long id = -1;
                // retry only when the cursor went stale and was requeried
                do {
                    requery = false;
                    // A position out of range leaves id at -1 and ends the loop, while a stale
                    // cursor is requeried and the same position read again.
                    if ((mCursor.moveToPosition(nextIndex)) && (!mCursor.isClosed())) {
                        try {
                            id = mCursor.getLong(COLUMN_INDEX_ID);
                        } catch (StaleDataException e) {
                            Logger.info("RideHistoryListBase Stale cursor requerying :{}", id);
                            mCursor = managedQuery(getIntent().getData(),
                                    PROJECTION, MSelect, null, MSort);
                            requery = true;
                        }
                    }
                } while (requery);
                // -1 means no row was read at the target position, so no editor is started.
                if (id != -1) {
                    startViewActivity(nextIndex, id);
                } else {
                    Logger
                            .info("failing to go to next or previous falling back to main activity");
                }
            }
        }

    }

    private void startViewActivity(int nextIndex, long id) {
        Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);
        Intent view_ride = new Intent(Intent.ACTION_VIEW, uri);
        view_ride.setClass(mCtxt, RideEditor.class);
        // Next is allowed only when a row follows; with 10 rows, index 9 gets false. Previous is
        // allowed for any index above 0.
        view_ride.putExtra("CAN_DO_NEXT",
                (nextIndex < (mCursor.getCount() - 1)));
        view_ride.putExtra("CAN_DO_PREVIOUS",
                (nextIndex > 0));
        // Passing the index as the request code lets onActivityResult find the neighbouring row.
        startActivityForResult(view_ride, nextIndex);
    }

    /**
     * Fills list rows by hand so the date, distance, climb and time can be formatted through the
     * unit helpers.
     */
    public class MySimpleCursorAdapter extends SimpleCursorAdapter {
        Cursor c;

        Context context;

        Activity activity;

        public MySimpleCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.c = c;
            this.context = context;
            this.activity = (Activity) context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // Recycled row views are reused; new ones are inflated from the row layout.
            if (v == null) {
                v = View.inflate(context, R.layout.ridehistorylist_item, null);
            }
            // The cursor must sit on this row before any column is read; it is the cursor passed
            // in from onResume.
            c.moveToPosition(position);

            TextView name = (TextView) v.findViewById(R.id.rhl_name);
            TextView date = (TextView) v.findViewById(R.id.rhl_datetime);
            TextView distance = (TextView) v.findViewById(R.id.rhl_distance);
            TextView climb = (TextView) v.findViewById(R.id.rhl_climb);
            TextView time = (TextView) v.findViewById(R.id.rhl_time);

            name.setText(c.getString(COLUMN_INDEX_NAME));
            String DateString = c.getString(COLUMN_INDEX_DATETIME);
            // db date format is always "yyyy-MM-dd' 'HH:mm:ss"
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
            // Turns the stored text timestamp into a Date so it can be shown as a short date and
            // time in the default locale.
            Date RideDate = df.parse(DateString, new ParsePosition(0));
            // ui date format uses the default locale
            DateFormat d_df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT);
            date.setText(d_df.format(RideDate));

            int dist = c.getInt(COLUMN_INDEX_DISTANCE);
            DistanceHelper distance_helper = new DistanceHelper(dist);
            distance.setText(distance_helper.getDistanceString() + " "
                    + IpBikeApplication.getDistanceUnitsString());
            // Descent >= Ascent *2 is descent.
            int accent = c.getInt(COLUMN_INDEX_ACCENT);
            int decent = c.getInt(COLUMN_INDEX_DECENT);
            int alt = accent;
            // For example, ascent 100 and descent 250 shows -250 because 200 <= 250, while ascent
            // 100 and descent 150 shows 100.
            if ((accent * 2) <= decent) {
                alt = (-decent);
            }
            AltitudeHelper altitude_helper = new AltitudeHelper(alt);
            climb.setText(altitude_helper.getAltitudeString() + " "
                    + IpBikeApplication.getAltitudeUnitsString());
            TimeHelper total_time_helper = new TimeHelper(c
                    .getInt(COLUMN_INDEX_ACTIVE_TIME));
            time.setText(total_time_helper.getTimeString(-1));

            return v;
        }
    }

    private View.OnClickListener m_on_click_delete_all = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Gives click feedback, then asks for confirmation before DeleteAll runs.
            IpBikeApplication.clickFeedback(v);
            showDialog(DIALOG_CONFIRM_DELETE_ID);
        }
    };

}
