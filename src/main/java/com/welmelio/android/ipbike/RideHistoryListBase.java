/*
 * Shows the ride list from a content provider and runs per-ride and bulk actions on it: delete,
 * clear, merge with the row above, re-stats, climb laps, summary totals, CSV summary export, bulk
 * file export, bulk upload and import. One managed cursor, mCursor, is loaded in getCursor on each
 * onResume and is shared by every action and by the row adapter, so each method repositions it
 * before reading. A context-menu choice stores the row in mUri/mPosition/mId and shows a
 * confirmation dialog. The dialog's positive button either acts at once or starts an AsyncTask
 * whose background step calls the worker method, with a progress dialog shown before and dismissed
 * after. File destinations come back through onActivityResult, are only recorded there, and are
 * acted on by the following onResume.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.display.Item;
import com.welmelio.android.ipbike.display.ItemUserDef;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;
import com.welmelio.android.ipbike.upload.Uploader;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.AutoSizeButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List activity for rides; subclasses can narrow the rows through MSelect, since getCursor passes
 * it as the query selection.
 */
public class RideHistoryListBase extends IpBikeBaseList {
	private static final Logger Logger = LoggerFactory
			.getLogger(RideHistoryListBase.class);

	/**
	 * Column order here must match the COLUMN_INDEX_* constants below, which read the cursor by
	 * position; inserting a column means renumbering those constants.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "name",
			"datetime", "distance",
			"type", "accent",
			"active_time", "ride_file_name" };

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; an id not matched there is handed to
	 * the superclass, so new ids must not clash with these.
	 */
	protected static final int DIALOG_CONFIRM_MERGE_ID = 5;
	protected static final int DIALOG_CONFIRM_CLEAR_ID = 4;
	protected static final int DIALOG_CONFIRM_RE_STAT_GPS_ID = 9;
	protected static final int DIALOG_CONFIRM_RE_STAT_ID = 10;
	protected static final int DIALOG_CONFIRM_DELETE_ID = 11;
	protected static final int DIALOG_CONFIRM_DELETE_COMPONENT_ID = 13;
	protected static final int DIALOG_CONFIRM_CLIMB_LAPS_ID = 14;
	protected static final int PROGRESS_BAR_DIALOG = 6;
	/**
	 * Request codes for the file pickers. onActivityResult tests these three first and treats any
	 * other non-cancelled result as a return from the ride editor, whose request code is a row
	 * position.
	 */
	private static final int SAVE_ALL = 1;
	private static final int IMPORT = 3;
	private static final int SAVE_SUMMARY = 2;
	/**
	 * Context menu item ids, one per action, counted up from Menu.FIRST so they stay distinct.
	 */
	public static final int MENU_ITEM_DELETE = Menu.FIRST;
	public static final int MENU_ITEM_INSERT = Menu.FIRST + 1;
	public static final int MENU_ITEM_CLEAR = Menu.FIRST + 2;
	public static final int MENU_ITEM_MERGE = Menu.FIRST + 3;
	public static final int MENU_ITEM_RE_STAT_GPS = Menu.FIRST + 4;
	public static final int MENU_ITEM_RE_STAT = Menu.FIRST + 5;
	public static final int MENU_ITEM_DELETE_COMPONENT = Menu.FIRST + 6;
	public static final int MENU_ITEM_CLIMB_LAPS = Menu.FIRST + 7;


	protected static final int DELETE_ALL_DIALOG_ID = 12;
	protected static final int EXPORT_DIALOG_ID = 8;
	protected static final int UPLOAD_DIALOG_ID = 7;
	/**
	 * Positions of the PROJECTION columns in mCursor.
	 */
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_NAME = 1;
	private static final int COLUMN_INDEX_DATETIME = 2;
	private static final int COLUMN_INDEX_DISTANCE = 3;
	private static final int COLUMN_INDEX_TYPE = 4;

	private static final int COLUMN_INDEX_ACCENT = 5;

	private static final int COLUMN_INDEX_ACTIVE_TIME = 6;

	private static final int COLUMN_INDEX_FILE_NAME = 7;

	/**
	 * Shared cursor over the listed rides; getCursor replaces it, and the adapter, the context
	 * menu and every bulk or per-ride action move its position.
	 */
	private Cursor mCursor;
	/**
	 * Target ride of the pending confirmation dialog, set by onContextItemSelected and read when
	 * the user confirms.
	 */
	private Uri mUri;
	/**
	 * Row position of that target ride; Merge, ReStat, generateClimbLaps and Clear read it later,
	 * so it must be set before their dialog is shown.
	 */
	private int mPosition;
	/**
	 * Ride id for a confirmed delete; only the delete path sets it.
	 */
	private long mId;

	/**
	 * Task references are kept only so onDestroy can drop them; a running task is not stopped by
	 * that.
	 */
	private MergeRideTask mTask = null;

	private ReStatRideTask mTaskReStat = null;

	private SumRideTask mTaskSum = null;

	private SaveSumRideTask mTaskSaveSum = null;
	private SaveSumRideUriTask mTaskSaveSumUri = null;

	private ClimbLapsTask mTaskClimbLaps = null;

	/**
	 * Rows in the list; set from the cursor count in getCursor and lowered by one on each
	 * deleteIdPos call.
	 */
	protected int mCount;

	protected TextView mCountText;

	/**
	 * Destinations chosen in a picker; onActivityResult fills at most one of the four and onResume
	 * runs the matching save and then clears it.
	 */
	private String mBulkSavePath = null;
	private Uri mBulkSaveUri = null;
	private String mSaveSummaryPath = null;
	private Uri mSaveSummaryUri = null;

	/**
	 * Selection for the ride query; null selects every row under the intent's data URI.
	 */
	protected String MSelect = null;

	/**
	 * Sort order; getCursor reloads it from preferences on every call, so the value set in
	 * onCreate is only a starting value.
	 */
	protected String MSort = null;

	protected TextView mSelectionText;

	public AutoSizeButton mSumBt;

	public AutoSizeButton mSaveSumBt;

	public AutoSizeButton mBulkSaveBt;

	public AutoSizeButton mBulkUploadBt;

	public AutoSizeButton mDeleteAllBt;

	public AutoSizeButton mImportBt;

	/**
	 * Names shown by the upload dialog, rebuilt in each onResume: built-in targets first, then one
	 * entry per open fit site.
	 */
	public String[] mUploadTargets = null;

	/**
	 * File type picked in the export dialog; it must survive until the directory picker returns,
	 * so it is saved in the instance state.
	 */
	public String mSaveAllType = null;

	/**
	 * Text the progress dialog is built with; each task sets it in onPreExecute before showDialog.
	 */
	public String mProgressMsg = "";

	/**
	 * Records copied from the second file by the last mergeFiles run; moveLaps uses it to size the
	 * lap made from a ride without laps.
	 */
	public int other_count = 0;

	/**
	 * Checked state for the delete-components dialog; onCreateDialog replaces it whenever it
	 * builds one of the re-stat dialogs.
	 */
	boolean[] mDeleteComponents = { false, false, false, false };

	/**
	 * moveLaps reads only column 0, the lap id, from cursors over this projection.
	 */
	private static final String[] LAPS_PROJECTION = new String[] {
			"_id", "name" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires the six buttons and the list, and makes sure the intent carries a data URI before
		// any cursor is queried.
		super.onCreate(savedInstanceState);
		Logger.info("RHL:onCreate");
		setContentView(R.layout.ride_history);

		mSumBt = (AutoSizeButton)findViewById(R.id.button_sum);
		mSaveSumBt = (AutoSizeButton)findViewById(R.id.button_save_summary);
		mBulkSaveBt = (AutoSizeButton)findViewById(R.id.button_bulk_save);
		mBulkUploadBt = (AutoSizeButton)findViewById(R.id.button_bulk_upload);
		mDeleteAllBt = (AutoSizeButton)findViewById(R.id.button_delete_all);
		mImportBt = (AutoSizeButton)findViewById(R.id.button_import);
		mSelectionText = (TextView) findViewById(R.id.ride_history_list_selection);
		mCountText = (TextView) findViewById(R.id.ride_history_list_count);

		// default sort
		MSort = "_id DESC";

		// With shortcut mode, key presses not handled by the list are matched against menu
		// shortcuts.
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		mSumBt.setOnClickListener(m_on_click_sum);
		mSaveSumBt.setOnClickListener(m_on_click_save_sum);
		mBulkSaveBt.setOnClickListener(m_on_click_bulk_save);
		mBulkUploadBt.setOnClickListener(m_on_click_bulk_upload);
		mDeleteAllBt.setOnClickListener(m_on_click_delete_all);
		mImportBt.setOnClickListener(m_on_click_import);

		// If no data was given in the intent, then use our default content provider.
		Intent intent = getIntent();
		// Every ride URI in this class is built by appending an id to getIntent().getData(), so
		// this default must be in place before getCursor runs.
		if (intent.getData() == null) {
			intent.setData(IpBikeDbProvider.CONTENT_URI_TRIPS);
		}

		// Inform the list we provide context menus for items
		getListView().setOnCreateContextMenuListener(this);

		// Scrolling cache is turned off only on API 23 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // SDK 23 Marshmallow
		{
			getListView().setScrollingCacheEnabled(false);
		}

		// A new instance starts with no pending save, so onResume does nothing until a picker
		// returns.
		mBulkSavePath = null;
		mBulkSaveUri = null;
		mSaveSummaryPath = null;
		mSaveSummaryUri = null;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the export file type is kept; pending destinations are not saved and are set again
		// by onActivityResult.
		outState.putString("mSaveAllType", mSaveAllType);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mSaveAllType = savedInstanceState.getString("mSaveAllType");
	}
	
	/**
	 * Queries the rides with the stored sort and current selection, attaches an adapter that fills
	 * name, date, distance, climb and time, and updates the count label. It must run before
	 * anything reads mCursor.
	 */
	protected void getCursor() {

		SharedPreferences prefs = getSharedPreferences(
				"IpBikePrefs", Context.MODE_PRIVATE);
        // The sort string goes straight into the query as its ORDER BY; the default lists the
        // highest ids first.
        MSort = prefs.getString("RideHistorySelector_mSortOrder", "_id DESC");

		// Get a cursor to all rides
		mCursor = managedQuery(getIntent().getData(), PROJECTION, MSelect, null,
				MSort);

		// The adapter gets the same cursor object as mCursor, so drawing rows moves the shared
		// cursor position.
		ListAdapter adapter = new MySimpleCursorAdapter(this,
				R.layout.ridehistorylist_item, mCursor, new String[] {
						"name", "datetime",
						"distance" }, new int[] {
						R.id.rhl_name, R.id.rhl_datetime, R.id.rhl_distance });

		setListAdapter(adapter);

		// A null cursor leaves mCount and the label unchanged.
		if (mCursor != null) {
			mCount = mCursor.getCount();
			mCountText.setText(getString(R.string.rhl_count) + mCount);
			Logger.info("RideHistoryListBase Count :{}", mCount);
			HashMap<String, String> log_data = new HashMap<>();
			log_data.clear();
			log_data.put("mCount", "" + mCount);
			log_data.put("MSort", "" + MSort);
			log_data.put("MSelect", "" + MSelect);
			AnaliticsWrapper.logEvent(
					"RideHistoryListBase_onResume", log_data,
					4);
		}
	}

	/**
	 * Refresh the list from the provider
	 */
	@Override
	protected void onResume() {
		// getCursor runs first so that any pending bulk save or summary below walks the freshly
		// queried rows.
		Logger.info("RHL:onResume");
		getCursor();

		OpenFitApiSites open_fit_sites = IpBikeApplication.getOpenFitApiSites();

		// Example: 3 built-in targets and 2 open fit sites give 5 entries; index 3 holds site 0
		// and index 4 holds site 1.
		mUploadTargets = new String[RideEditor.sUploadTargets.length
				+ open_fit_sites.getCount()];
		for (int i = 0; i < RideEditor.sUploadTargets.length; i++) {
			mUploadTargets[i] = RideEditor.sUploadTargets[i];
		}

		for (int i = RideEditor.sUploadTargets.length; i < mUploadTargets.length; i++) {
			mUploadTargets[i] = open_fit_sites
					.getSiteName(i - RideEditor.sUploadTargets.length);
		}

		// Each pending destination is used once and then cleared, so a later resume does not
		// repeat the save.
		if (mBulkSavePath != null) {
			doRealBulkSave(mBulkSavePath);
			mBulkSavePath = null;
		}

		if (mBulkSaveUri != null) {
			doRealBulkSaveUri(mBulkSaveUri);
			mBulkSaveUri = null;
		}

		if (mSaveSummaryPath != null) {
			doRealSaveSummary(mSaveSummaryPath);
			mSaveSummaryPath = null;
		}

		if (mSaveSummaryUri != null) {
			doRealSaveSummaryUri(mSaveSummaryUri);
			mSaveSummaryUri = null;
		}

		super.onResume();
		Logger.info("RHL:onResume Done");
	}

	/**
	 * Builds totals for every listed ride into the static IpBikeApplication.sAggragateData: a
	 * fresh BikeAccDate is created, then each row's ride is loaded by URI and added to it. It runs
	 * on a task's background thread, and saveSummaryStream and the aggregate editor read the
	 * result.
	 */
	public void genSum() {
		IpBikeApplication.sAggragateData = new BikeAccDate(mApp);

		try {
			// moveToFirst returning false means an empty list, so the aggregate stays at its fresh
			// starting state.
			if ((mCursor != null) && (mCursor.moveToFirst())) {
				for (int i = 0; i < mCursor.getCount(); i++) {
					if (mCursor.moveToPosition(i)) {
						long id = mCursor.getLong(COLUMN_INDEX_ID);
						Uri trip_uri = ContentUris.withAppendedId(getIntent()
								.getData(), id);
						BikeAccDate other = new BikeAccDate(mCtxt, mApp,
								trip_uri);
						IpBikeApplication.sAggragateData.AddOther(other);
					}
				}
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException ends the loop, and the aggregate keeps only the rides added
			// before it.
			Logger.warn("RideHistoryListBase genSum IllegalStateException data will be wrong:", e);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Builds the menu for one row: rows of type 0 or 1 with id above 2 get delete and, when
		// the ride's .ipp file exists, the file-based actions; every other row gets only clear.
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Logger.error("bad menuInfo", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "RideHistoryListBase", "onCreateContextMenu bad menuInfo",null);
			return;
		}

		if (mCursor != null) {
			// The header and all checks below read the row under the long-pressed position.
			if (mCursor.moveToPosition(info.position)) {
				// Setup the menu header
				menu.setHeaderTitle(mCursor.getString(COLUMN_INDEX_NAME) + " "
						+ mCursor.getString(COLUMN_INDEX_DATETIME));

				if (((mCursor.getInt(COLUMN_INDEX_TYPE) == 1) ||
				(mCursor.getInt(COLUMN_INDEX_TYPE) == 0))     &&

						(info.id > 2)) {
					// Add a menu item to delete the ride
					menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
					String ride_file_name = mCursor.getString(COLUMN_INDEX_FILE_NAME);
                    String name = mCursor.getString(COLUMN_INDEX_NAME);
                    // An empty or null file name falls back to the ride name; ReStat,
                    // generateClimbLaps and deleteIdPos use the same fallback.
                    if ((ride_file_name==null) || (ride_file_name.length()==0)) {
                        // degrade gracefully if the file name is null, use the display name
                        ride_file_name = name;
                    }
					File ride_file = IpBikeApplication.GetLoggingFile(".ipp",
							ride_file_name, false);
					// Re-stat, component delete, climb laps and merge all rework the .ipp file, so
					// they are offered only when that file is present.
					if ((ride_file != null) && (ride_file.exists())) {
						menu.add(0, MENU_ITEM_RE_STAT_GPS, 0,
								R.string.menu_stats_off_gps);
						menu.add(0, MENU_ITEM_RE_STAT, 0,
								R.string.menu_summary_stats_rework);
						menu.add(0, MENU_ITEM_DELETE_COMPONENT, 0,
								R.string.menu_delete_components);
						menu.add(0, MENU_ITEM_CLIMB_LAPS, 0,
								R.string.menu_climb_laps);

						// Merge joins this row with the row above it, so the first row cannot
						// offer it, and it is offered only while the main state is IDLE. The
						// cursor steps back for the other ride's name and then forward again to
						// restore its position.
						if ((mCursor.isFirst() == false)
								&& (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.IDLE)) {
							mCursor.moveToPrevious();
							String name2 = mCursor
									.getString(COLUMN_INDEX_NAME);
							mCursor.moveToNext();
							menu.add(0, MENU_ITEM_MERGE, 0,
									getString(R.string.menu_merge) + " "
											+ name2);
						}
					}
				} else {
					// Add a menu item to clear the ride
					menu.add(0, MENU_ITEM_CLEAR, 0, R.string.menu_clear);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the task references; tasks already running still finish, as no cancel is issued.
		super.onDestroy();
		mTask = null;
		mTaskReStat = null;
		mTaskSum = null;
		mTaskSaveSum = null;
		mTaskClimbLaps = null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Stores the chosen row in the fields the confirmation dialogs read and shows the matching
		// dialog; returns true for any known item and false otherwise.
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Casts the incoming data object into the type for AdapterView
			// objects.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			// If the menu object can't be cast, logs an error.
			Logger.error("bad menuInfo", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "RideHistoryListBase", "onContextItemSelected bad menuInfo",null);
			return false;
		}

		{

			switch (item.getItemId()) {
			case MENU_ITEM_DELETE: {
				// With confirmation turned off, the ride is deleted at once and mId/mPosition are
				// not set.
				if (IpBikeApplication.sConfirmRideDelete) {
					mUri = ContentUris.withAppendedId(getIntent().getData(),
							info.id);
					mId = info.id;
					mPosition = info.position;
					showDialog(DIALOG_CONFIRM_DELETE_ID);
				} else {
					deleteIdPos(info.id, info.position, false);
				}
				return true;
			}
			case MENU_ITEM_CLEAR: {
				mUri = ContentUris.withAppendedId(getIntent().getData(),
						info.id);
				mPosition = info.position;
				showDialog(DIALOG_CONFIRM_CLEAR_ID);
				return true;
			}
			case MENU_ITEM_MERGE: {
				mUri = ContentUris.withAppendedId(getIntent().getData(),
						info.id);
				mPosition = info.position;
				showDialog(DIALOG_CONFIRM_MERGE_ID);
				return true;
			}
			case MENU_ITEM_RE_STAT_GPS: {
				mUri = ContentUris.withAppendedId(getIntent().getData(),
						info.id);
				mPosition = info.position;
				showDialog(DIALOG_CONFIRM_RE_STAT_GPS_ID);
				return true;
			}
			case MENU_ITEM_RE_STAT: {
				mUri = ContentUris.withAppendedId(getIntent().getData(),
						info.id);
				mPosition = info.position;
				showDialog(DIALOG_CONFIRM_RE_STAT_ID);
				return true;
			}
			case MENU_ITEM_DELETE_COMPONENT: {
				mUri = ContentUris.withAppendedId(getIntent().getData(),
						info.id);
				mPosition = info.position;
				showDialog(DIALOG_CONFIRM_DELETE_COMPONENT_ID);
				return true;
			}
			case MENU_ITEM_CLIMB_LAPS: {
				mUri = ContentUris.withAppendedId(getIntent().getData(),
						info.id);
				mPosition = info.position;
				showDialog(DIALOG_CONFIRM_CLIMB_LAPS_ID);
				return true;
			}
			}
		}
		return false;
	}

	private void deleteAll() {
		// Deletes every listed ride through deleteIdPos and then requeries. It runs on the UI
		// thread from the delete-all dialog.
		long id;
		int pos;
		if (mCursor != null) {
			if (mCursor.isClosed() == false) {

				// Delete from the end first.
				int size = mCursor.getCount();
				// Walks from the last position down, reading each id just before deleting it; if
				// the cursor content shifts after a removal, only rows already visited move.
				for (int i = size - 1; i >= 0; i--) {
					if (mCursor.moveToPosition(i)) {
						id = mCursor.getLong(COLUMN_INDEX_ID);
						pos = i;
						Logger.info("|Delete all next id {}" , id);
						deleteIdPos(id, pos, false);
					}
				}

				// And re init just to be sure.
				getCursor();
			}
		}
	}

	private void deleteIdPos(long id, int pos, boolean keepFiles) {
		// Removes one ride: its .ipp file unless keepFiles is true, then its lap, bin and upload
		// rows (all matched by trip id), then the trip row itself. It is called on the UI thread
		// and from MergeRideTask's background thread, which is why the label update is posted.
		mUri = ContentUris.withAppendedId(getIntent().getData(), id);

		{
			String external_as_rec_file_name;
			// The cursor must reach pos to find the file name; if it cannot, the file and the
			// child rows are left, but the trip row is still deleted below.
			if ((mCursor != null) && (mCursor.isClosed() == false)
					&& (mCursor.moveToPosition(pos))) {
				external_as_rec_file_name = mCursor
						.getString(COLUMN_INDEX_FILE_NAME);

				String name = mCursor.getString(COLUMN_INDEX_NAME);
				if ((external_as_rec_file_name==null) || (external_as_rec_file_name.length()==0)) {
					// degrade gracefully if the file name is null, use the display name
					external_as_rec_file_name = name;
				}
			
				// Merge passes keepFiles true when both rides name the same file, so that file is
				// not deleted with the second ride.
				if ((external_as_rec_file_name != null) && (!keepFiles)) {
					File ride_file = IpBikeApplication.GetLoggingFile(
							".ipp",
							external_as_rec_file_name, false);

					if (ride_file != null) {
						Logger.info("deleteIdPos Going to delete file {}",
								ride_file.getName());
						// The delete is handed to the application object rather than done here.
						mApp.delayedDeleteFile(ride_file);
					}
				} else {
					Logger.error("delete file name null:");
					AnaliticsWrapper.unexpectedNullHandeler("RideHistoryListBase", "name", "deleteIdPos",
							new String[] {"id :"+id,"pos :"+pos,"keepFiles :"+keepFiles,
							"mUri :"+mUri},2);
				}

				String where_str;

				// Numeric id goes straight into the WHERE text; the same clause is used for laps,
				// bins and uploads.
				where_str = "trip=" + id;

				// delete the laps
				mApp
						.getContentResolver()
						.delete(IpBikeDbProvider.CONTENT_URI_LAPS,
								where_str, null);

				// delete the bins
				mApp
						.getContentResolver()
						.delete(IpBikeDbProvider.CONTENT_URI_BINS,
								where_str, null);

				// delete any upload records
				mApp
						.getContentResolver()
						.delete(IpBikeDbProvider.CONTENT_URI_UPLOADS,
								where_str, null);

			} else {
				Logger.error("delete file bad cursor move to ID:{}", pos);
				AnaliticsWrapper.genericError("RideHistoryListBase", "deleteIdPos bad cursor move to ID",
						new String[] {"id :"+id,"pos :"+pos,"keepFiles :"+keepFiles,"mUri :"+mUri});
			}
		}

		Logger.info("deleteIdPos Going to delete db id {} Uri {}", id, mUri);
		
		// The trip row is removed last, after its child rows.
		getContentResolver().delete(mUri, null, null);

		// mCount is lowered here, not recounted; getCursor sets the true count on the next query.
		mCount--;
		// Posted to the UI thread because this method also runs on a background thread and views
		// may only be touched on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Logger.trace("About to set count");
				mCountText.setText("Count :" + mCount);
				Logger.trace("Set count : {}", mCount);
			}
		});

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With ACTION_PICK or ACTION_GET_CONTENT the chosen ride's URI is returned to the caller;
		// otherwise the ride opens in the editor.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);

		String action = getIntent().getAction();
		if (Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a ride selected by
			// the user. They have clicked on one, so return it now.
			setResult(RESULT_OK, new Intent().setData(uri));
			finish();
		} else {


			// startViewActivity reads the type at the cursor's current row, so the cursor is moved
			// to the clicked row first.
			if ((mCursor != null) && (mCursor.moveToPosition(position))) {
				startViewActivity(position, id);
			} else {
				Logger.error("RideList Item click cursor error.");
				AnaliticsWrapper.genericError("RideHistoryListBase", "onListItemClick Item click cursor error",
						new String[] {"id :"+id,"position :"+position,
						"action :"+action,"uri :"+uri});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused by later showDialog calls. The button
		// callbacks therefore read mId, mPosition and mUri when clicked, not when the dialog was
		// built.
		switch (id) {
		case DIALOG_CONFIRM_DELETE_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_are_you_sure)
					.setCancelable(false)
					.setPositiveButton(R.string.bt_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Uses the row stored when the menu item was chosen.
									deleteIdPos(mId, mPosition, false);
								}
							})
					.setNegativeButton(R.string.bt_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			return alert;
		}
		case DIALOG_CONFIRM_CLEAR_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_are_you_sure)
					.setCancelable(false)
					.setPositiveButton(R.string.bt_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Clear();
								}
							})
					.setNegativeButton(R.string.bt_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			return alert;
		}
		case DIALOG_CONFIRM_MERGE_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_are_you_sure)
					.setCancelable(false)
					.setPositiveButton(R.string.bt_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Merge rewrites files and several tables, so it runs off the
									// UI thread behind the progress dialog.
									mTask = new MergeRideTask();
									mTask.execute();
								}
							})
					.setNegativeButton(R.string.bt_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			return alert;
		}
		case DIALOG_CONFIRM_RE_STAT_GPS_ID: {
			// The list item index of the filter mode is passed on as the filter number; GPS
			// re-stats delete no components.
			mDeleteComponents = new boolean[] { false, false, false, false };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dlg_gps_filter)
					.setCancelable(true)
					.setItems(getResources().getStringArray(
							R.array.gps_filter_modes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mTaskReStat = new ReStatRideTask(true,
											which, new boolean[] { false, false, false, false });
									mTaskReStat.execute();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			return alert;
		}
		case DIALOG_CONFIRM_RE_STAT_ID: {
			mDeleteComponents = new boolean[] { false, false, false, false };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_are_you_sure_standard_re_stat)
					.setCancelable(false)
					.setPositiveButton(R.string.bt_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Standard re-stat: no GPS reprocessing, filter 0, no
									// components deleted.
									mTaskReStat = new ReStatRideTask(false, 0,
											new boolean[] { false, false, false, false });
									mTaskReStat.execute();
								}
							})
					.setNegativeButton(R.string.bt_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			return alert;
		}
		case DIALOG_CONFIRM_CLIMB_LAPS_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_are_you_sure_climb_laps)
					.setCancelable(false)
					.setPositiveButton(R.string.bt_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mTaskClimbLaps = new ClimbLapsTask();
									mTaskClimbLaps.execute();
								}
							})
					.setNegativeButton(R.string.bt_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			return alert;
		}
		case DIALOG_CONFIRM_DELETE_COMPONENT_ID: {
			// Five slots, one per item of the component list; chosen_components is the same array
			// the dialog uses for its check marks, so each tick updates the array that the
			// positive button hands to ReStatRideTask.
			mDeleteComponents = new boolean[] { false, false, false, false,
					false };
			final boolean[] chosen_components = mDeleteComponents;
			// Use an AlertDialog.Builder to create the dialog

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dlg_components_to_delete)
					.setCancelable(false)
					.setPositiveButton(R.string.bt_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mTaskReStat = new ReStatRideTask(false, 0,
											chosen_components);
									mTaskReStat.execute();
								}
							})
					.setNegativeButton(R.string.bt_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setMultiChoiceItems(R.array.delete_component_items,
							mDeleteComponents,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {

									// Records the tick for list index which.
									chosen_components[which] = isChecked;

								}
							});

			// Create the AlertDialog object and return it
			return builder.create();
		}
		case PROGRESS_BAR_DIALOG: {
			// Has no buttons and cannot be cancelled; the running task's onPostExecute dismisses
			// it.
			return new AlertDialog.Builder(this).setTitle("")
					.setMessage(mProgressMsg).setCancelable(false).create();
		}
		case UPLOAD_DIALOG_ID: {
			{
				Logger.debug("RideHistoryListBase Create() UPLOAD_DIALOG_ID");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.upload_dialog_title)
						.setCancelable(true)
						.setItems(mUploadTargets,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {

										// The chosen entry's name is the upload target; the dialog
										// is dismissed after the services are started, and a
										// dismiss error is only logged.
										doBulkUpload(mUploadTargets[item]);
										try {
											dialog.dismiss();
										} catch (IllegalArgumentException e) {
											Logger.error("Bulk UPLOAD", e);
										}
									}
								})
						.setNegativeButton(R.string.menu_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										Logger.trace("Upload no");
									}
								});

				AlertDialog alert;

				alert = builder.create();

				return alert;

			}
		}
		case EXPORT_DIALOG_ID: {
			{
				Logger.debug("RideEditor Create() EXPORT_DIALOG_ID");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.export_dialog_title)
						.setCancelable(false)
						.setItems(RideEditor.sFileTypes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {

										// Picks the file type and moves on to the directory
										// picker; the rides are saved only after the picker
										// returns.
										doBulkSave((String) RideEditor.sFileTypes[item]);
										try {
											dialog.dismiss();
										} catch (IllegalArgumentException e) {
											Logger.error("Bulk Save", e);
										}
									}
								})
						.setNegativeButton(R.string.menu_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										Logger.trace("Export no");
									}
								});

				AlertDialog alert;

				alert = builder.create();

				return alert;

			}
		}
		case DELETE_ALL_DIALOG_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_are_you_sure)
					.setCancelable(false)
					.setPositiveButton(R.string.bt_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Runs every deletion on the UI thread, without a progress
									// dialog.
									deleteAll();
								}
							})
					.setNegativeButton(R.string.bt_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			return alert;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Starts one Uploader service per listed ride that has no upload row for the_site yet,
	 * skipping the others with a log line.
	 */
	protected void doBulkUpload(String the_site) {

		long id;
		Uri uri;
		String upload_id;
		Logger.info("RideHistoryListBase doBulkUpload() :{}", the_site);

		if ((mCursor != null) && (mCursor.moveToFirst())) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				if (mCursor.moveToPosition(i)) {
					id = mCursor.getLong(COLUMN_INDEX_ID);
					upload_id = CheckUploadExists(id, the_site);
					if (upload_id == null) {
						uri = ContentUris.withAppendedId(getIntent().getData(),
								id);

						Intent upload = new Intent(mCtxt, Uploader.class);
						upload.setData(uri);
						upload.putExtra("com.welmelio.android.ipbike.EXTRA_TARGET", the_site);
						// The notify flag is true only for the last cursor position; with 5 rows,
						// only i == 4 gets true, and if that ride is skipped no started service
						// gets it.
						upload.putExtra("com.welmelio.android.ipbike.EXTRA_NOTIFY",
								i == (mCursor.getCount() - 1));

						startService(upload);
					} else {
						Logger.info("Already uploaded {} to {} at {}",
								mCursor.getString(COLUMN_INDEX_NAME), the_site,
								upload_id);
					}
				}
			}
		}
	}

	/**
	 * Returns the upload_id of the first upload row for this ride and site, or null when there is
	 * none. The site name is passed as a bound argument, and the numeric id is written into the
	 * clause.
	 */
	private String CheckUploadExists(long id, String site) {
		String upload_id = null;
		String where_upload_str = "(" + "trip" + "=" + id + ")"
				+ "AND(" + "site" + "=?)";

		Cursor upload_cursor = this.getContentResolver().query(
				IpBikeDbProvider.CONTENT_URI_UPLOADS,
				new String[] { "_id",
						"upload_id" }, where_upload_str, new String[] { site },
				null);

		// Column 1 is upload_id in the projection above.
		if ((upload_cursor != null) && (upload_cursor.moveToFirst())) {
			upload_id = upload_cursor.getString(1);
		}

		if (upload_cursor != null) {
			upload_cursor.close();
		}

		return upload_id;

	}

	/**
	 * Stores the type, then opens FileSelector in directory mode, seeded with a sample file of
	 * that type; onActivityResult receives the choice as SAVE_ALL. A null file makes it show the
	 * no-SD-card dialog.
	 */
	protected void doBulkSave(String type) {
		Logger.info("RideHistoryListBase doBulkSave() :{}", type);

		mSaveAllType = type;

		File export_file = IpBikeApplication.GetLoggingFile(type,
				"sample", true);

		if (export_file != null) {
			Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY");
			intent.setClass(mApp, FileSelector.class);
			intent.setData(Uri.fromFile(export_file));
			intent.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.bt_bulk_save));
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", true);
			intent.putExtra("FILE_EXTENSION", mSaveAllType);
			intent.putExtra("org.openintents.extra.BUTTON_TEXT",
					mCtxt.getString(R.string.bt_bulk_save));
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY",
					"sSaveAsDirectory");

			startActivityForResult(intent, SAVE_ALL);

		} else {
			Logger.info("About to show no SD Card dialog");
			showDialog(IpBikeApplication.NO_SD_CARD);
		}
	}

	/**
	 * Starts one FILE_SAVE Uploader service per listed ride, each given the ride URI as data, the
	 * saved file type and the target directory path; only the last position gets the notify flag.
	 */
	public void doRealBulkSave(String path) {
		Logger.info("RideHistoryListBase doRealBulkSave() :{} :{}", path, mSaveAllType);

		if ((mCursor != null) && (mCursor.moveToFirst())) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				if (mCursor.moveToPosition(i)) {
					long id = mCursor.getLong(COLUMN_INDEX_ID);

					Uri uri = ContentUris.withAppendedId(getIntent().getData(),
							id);

					Intent upload = new Intent(mCtxt, Uploader.class);
					upload.setData(uri);
					upload.putExtra("com.welmelio.android.ipbike.EXTRA_TARGET", "FILE_SAVE");
					upload.putExtra("com.welmelio.android.ipbike.EXTRA_NOTIFY",
							i == (mCursor.getCount() - 1));
					upload.putExtra("com.welmelio.android.ipbike.EXTRA_TYPE", mSaveAllType);
					upload.putExtra("com.welmelio.android.ipbike.EXTRA_DIR", path);

					startService(upload);
				}
			}
		}
	}

	/**
	 * Same as doRealBulkSave for a content destination: the chosen URI becomes the intent data
	 * with read and write grants, and the ride URI travels in EXTRA_CONTENT_URI.
	 */
	public void doRealBulkSaveUri(Uri uri) {
		Logger.info("RideHistoryListBase doRealBulkSaveUri() :{} :{}", uri, mSaveAllType);

		if ((mCursor != null) && (mCursor.moveToFirst())) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				if (mCursor.moveToPosition(i)) {
					long id = mCursor.getLong(COLUMN_INDEX_ID);

					Uri file_uri = ContentUris.withAppendedId(
							getIntent().getData(), id);

					Intent upload = new Intent(mCtxt, Uploader.class);
					upload.setData(uri);
					upload.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					upload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					upload.putExtra("com.welmelio.android.ipbike.EXTRA_TARGET", "FILE_SAVE");
					upload.putExtra("com.welmelio.android.ipbike.EXTRA_NOTIFY",
							i == (mCursor.getCount() - 1));
					upload.putExtra("com.welmelio.android.ipbike.EXTRA_TYPE", mSaveAllType);
					upload.putExtra("com.welmelio.android.ipbike.EXTRA_CONTENT_URI", file_uri);

					startService(upload);
				}
			}
		}
	}

	public void doRealSaveSummaryUri(Uri uri) {
		// Summary writes run on a task so that genSum and the CSV writing stay off the UI thread.
		Logger.trace("RideHistoryListBase doRealSaveSummaryUri() :{}", uri);
		mTaskSaveSumUri = new SaveSumRideUriTask();
		mTaskSaveSumUri.execute(uri);

	}

	public void doRealSaveSummary(String createPath) {
		Logger.trace("RideHistoryListBase doRealSaveSummary() :{}", createPath);
		mTaskSaveSum = new SaveSumRideTask();
		mTaskSaveSum.execute(createPath);

	}

	/**
	 * Makes a field fit the semicolon-separated summary: each double quote is doubled and each
	 * semicolon becomes a colon, so a"b;c becomes a""b:c. It calls source.length(), so source must
	 * not be null.
	 */
	public String csvEscape(String source) {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			final char c = source.charAt(i);
			switch (c) {
			case '"':
				escaped.append('"');
				escaped.append(c);
				break;
			case ';':
				escaped.append(':');
				break;
			default:
				escaped.append(c);
				break;
			}
		}
		return escaped.toString();
	}

	/**
	 * Opens an output stream on a content URI through the resolver and passes it to
	 * saveSummaryStream; the display name is looked up only on API 16 and above, and only for
	 * logging.
	 */
	public void saveSummaryUri(Uri uri) {

		if (uri != null) {
			String fiUrl = "";
			try {
				OutputStream fileOut = getContentResolver().openOutputStream(
						uri);
				if (fileOut != null) {
					BufferedOutputStream bufferedFileOut = new BufferedOutputStream(
							fileOut);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						fiUrl = FileSelector.getSAFName(this, uri);
					}
					Logger.info("RideHistoryListBase saveSummaryUri :{}", fiUrl);

					saveSummaryStream(bufferedFileOut);
				} else {
					Logger.error("RideHistoryListBase::saveSummaryUri outputStream null");
				}

			} catch (IOException e) {
				Logger.error("RideHistoryListBase::saveSummaryUri error :{}", fiUrl, e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "RideHistoryListBase", "saveSummaryUri",new String[] {"uri :"+fiUrl});
				return;
			}
		} else {
			Logger.error("RideHistoryListBase::saveSummaryUri uri null.");
		}
	}

	/**
	 * Writes the summary to a file path, replacing any earlier content since append is false; an
	 * open failure is logged and nothing is written.
	 */
	public void saveSummary(String path) {
		Logger.info("RideHistoryListBase saveSummary() :{}", path);

		FileOutputStream stream;

		File file = new File(path);
		try {
			stream = new FileOutputStream(file, false);
			BufferedOutputStream lStream = new BufferedOutputStream(stream);
			saveSummaryStream(lStream);
		} catch (IOException e) {
			Logger.error("File error :{}", file.getPath(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "RideHistoryListBase", "saveSummary error open",new String[] {"fi.getPath :"+file.getPath()});
			return;
		}

	}

	/**
	 * Writes the CSV: a header row with eight fixed columns and one column per item instance, then
	 * one line per listed ride. Columns are chosen from the aggregate's sensor flags, so genSum
	 * must have filled sAggragateData first; if it is null, nothing is written. Closing the writer
	 * closes the stream too.
	 */
	public void saveSummaryStream(OutputStream lStream) {

		PrintWriter pw = null;

		if (lStream != null) {
			pw = new PrintWriter(lStream);
		}

		if ((pw == null) || (IpBikeApplication.sAggragateData == null)) {
			return;
		}

		int Flags = IpBikeApplication.sAggragateData.getSenorFlags();
		Logger.info("saveSummary Flags :{}", Flags);

		ArrayList<Item> items = ItemUserDef.getItemList();

		pw.printf("%s ;%s ; %s ;%s ;%s ;%s ;%s ;%s ;", 
				getResources().getString(R.string.ride_editor_datetime_title),
				getResources().getString(R.string.ride_name_hint),
				getResources().getString(R.string.ride_editor_bike_title),
				getResources().getString(R.string.internal_file_name),
				getResources().getString(R.string.ride_editor_activity_prompt),
				getResources().getString(R.string.ride_editor_workout_type_prompt),
				getResources().getString(R.string.ride_editor_quality_prompt),
				getResources().getString(R.string.ride_editor_effort_prompt)
				);

		for (Item item : items) {

			// An item is included only when all its sensor bits are present in the aggregate.
			// Example: item bits 0101 with Flags 0111 gives 0101 & 0111 = 0101, so it is kept;
			// with Flags 0011 the result 0001 differs, so it is dropped.
			if ((item.isWhatStyle)
					&& ((item.mSensorFlags & Flags) == item.mSensorFlags)) {
				for (int i = 0; i < item.mMaxInstances; i++) {
					String display = item.getDisplayName(this);
					// An item with 3 instances gives three headers, name[0], name[1] and name[2];
					// a single-instance item keeps its plain name.
					if (item.mMaxInstances > 1) {
						display = display + "[" + i + "]";
					}
					pw.printf("%s ;",display);

				}
			}
		}

		pw.printf("\n");

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

		if ((mCursor != null) && (mCursor.moveToFirst())) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				if (mCursor.moveToPosition(i)) {
					long id = mCursor.getLong(COLUMN_INDEX_ID);
					Uri uri = ContentUris.withAppendedId(getIntent().getData(),
							id);
					// Each ride is reloaded from the provider rather than read from the list
					// cursor, so all its stats fields are available.
					BikeAccDate rec = new BikeAccDate(mCtxt, mApp, uri);

					AllBinHandelers bins = new AllBinHandelers(mApp, rec
							.getId(), rec.mDatedStatsId);
					// The ride's bins are registered as the active handler before its item values
					// are produced.
					AllBinHandelers.SetActiveBinHandler(bins);

					// Stored dates use the yyyy-MM-dd HH:mm:ss pattern; a date that does not parse
					// leaves the column empty.
					Date curent_date_time = df.parse(rec.mDate,
							new ParsePosition(0));
					String sdate = "";
					if (curent_date_time != null) {
						try {
							DateFormat date_fmt = DateFormat
									.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);
							sdate = date_fmt.format(curent_date_time);
						} catch (Exception e) {
							// leave the date empty
							sdate = "";
						}
					}


					String string2 = "";
					int bike_id = rec.mBike;
				      // The bike name is looked up only for a positive bike id; only column 0, the
				      // name, is used.
				      if( bike_id > 0 ) {
				          Uri bi_uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bike_id);
				          String[] bi_cols = {
				                  "name",
				                  "pace_not_speed",
				                  "fake_power_mode"
				          };
				          Cursor  bi_c = getContentResolver().query(bi_uri,bi_cols,null, null, null);
				          if( bi_c.moveToFirst() == true ) {
				              string2 = bi_c.getString(0);
				          }
				          bi_c.close();
				      }
					Logger.info("Save Summary {} name {} date {}", i,rec.getName(), sdate);
					pw.printf("%s ;%s ; %s ;%s ;%s ;%s ;%s ;%s ;",
							sdate,
							csvEscape(rec.getName()),
							csvEscape(string2),
							csvEscape(rec.getFileName()),
							csvEscape(rec.mActivity),
							csvEscape(rec.mWorkoutType),
							csvEscape(rec.mQuality),
							csvEscape(rec.mEffort)
							);

					for (Item item : items) {

						if ((item.isWhatStyle)
								&& ((item.mSensorFlags & Flags) == item.mSensorFlags)) {
							for (int j = 0; j < item.mMaxInstances; j++) {
								String export_str;
								// Each value comes from the item's fixed display function if it
								// has one, else from its user-defined function unless history
								// display is off, else "0". This keeps every line's column count
								// equal to the header's.
								if (item.mGetStringDisplay != null)
									export_str = item.mGetStringDisplay
									.getStringDisplay(rec, -1, j, this,false);
								else if ((item.mGetStringDisplayUserDefined != null)&&(item.mDisableHistoryDisplay == false))
								{
									((ItemUserDef)item).startTick();
									export_str = item.mGetStringDisplayUserDefined.getStringDisplay(rec, -1, j, this,false);
								}
								else
									export_str = "0";

								pw.printf("%s;", export_str);
							}
						}
					}

					pw.printf("\n");

				}
			}
		}

		pw.close();

	}

	/**
	 * Resets the stats of the ride at mUri and saves it; nothing happens if the adapter has no row
	 * at mPosition.
	 */
	protected void Clear() {

		Cursor item = (Cursor) getListAdapter().getItem(mPosition);
		if (item == null) {
			return;
		}
		BikeAccDate ride = new BikeAccDate(this, mApp, mUri);
		ride.RealClear();
		ride.SaveToUri(true);

	}

	/**
	 * Merges the ride above mPosition (ride2) into the ride at mPosition (ride1): the .ipp files
	 * are joined, laps are moved, ride and bin stats are added, and ride2 is deleted. With the
	 * default "_id DESC" order, ride2 is the row with the larger id. It runs on MergeRideTask's
	 * background thread.
	 */
	protected void Merge() {

		int pos = mPosition;
		if ((mCursor != null) && (mCursor.moveToPosition(pos))) {
			long id = mCursor.getLong(COLUMN_INDEX_ID);
			Uri uri1 = ContentUris.withAppendedId(getIntent().getData(), id);

			if (mCursor.moveToPrevious()) {
				int pos2 = mCursor.getPosition();
				long id2 = mCursor.getLong(COLUMN_INDEX_ID);
				Uri uri2 = ContentUris.withAppendedId(getIntent().getData(),
						id2);

				BikeAccDate ride1 = new BikeAccDate(this, mApp, uri1);
				BikeAccDate ride2 = new BikeAccDate(this, mApp, uri2);

				AllBinHandelers bins1 = new AllBinHandelers(mApp, ride1
						.getId(), ride1.getDatedStatsId());
				AllBinHandelers bins2 = new AllBinHandelers(mApp, ride2
						.getId(), ride2.getDatedStatsId());

				int merge_record_count = 0;
				Logger.info("About to merge : {} and : {}", ride1
						.getFileName(), ride2.getFileName());

				boolean unrecoverable_overlap = false;
				if (ride1.getFileName().equals(ride2.getFileName()) == false) {
					// Gap between the two ride start times after dividing by 1000; a difference of
					// 600000 gives 600. mergeFiles uses it as the least offset for ride2's record
					// times.
					long first_time = (ride2.getTime() - ride1.getTime()) / 1000;

					merge_record_count = mergeFiles(ride1.getFileName(),
							ride2.getFileName(), (int) first_time);
					Logger.info("Files merged record count {}",
							merge_record_count);
				} else {
					Logger.info(
							"Can not merge files as the look to be the same name :{}",
							ride1.getFileName());
					// With one shared file name, the files are not joined, and the flag makes
					// deleteIdPos keep that file when ride2 is removed.
					unrecoverable_overlap = true;
				}

				// Runs after mergeFiles, since it uses the returned ride1 record count and the
				// other_count that mergeFiles sets.
				moveLaps(ride1, ride2, merge_record_count);

				ride1.AddOther(ride2);
				ride1.SaveToUri(true);

				bins1.AddOther(bins2);
				bins1.SaveBins();
				// ride2's bins are deleted after being added into ride1's and saved.
				bins2.deleteBins();

				deleteIdPos(id2, pos2, unrecoverable_overlap);

				IppActivity.clearRideHistory();

				Logger.info("Merge completed.");
			} else {
				Logger.info("Merge failed moveToPrevious");
			}

		} else {
			Logger.info("Merge failed bad currsor");
		}
	}

	/**
	 * Moves ride2's laps into ride1 after the merge, placing them after ride1's last lap. When
	 * ride1 has no lap rows, a lap covering records 0 to last_record_number is made from ride1;
	 * when ride2 has none, one lap is made from ride2's summary. If neither ride has lap rows, no
	 * lap is written.
	 */
	private void moveLaps(BikeAccDate ride1, BikeAccDate ride2,
			int last_record_number) {
		BikeAccDate last_lap = null;
		int lap1_count = 0;
		String where_str = "trip" + "=" + ride1.mId;



		Cursor lap1_cursor = mApp.getContentResolver().query(
				IpBikeDbProvider.CONTENT_URI_LAPS, LAPS_PROJECTION, where_str,
				null, "start_point ASC");
		// Laps are sorted by start_point, so the last row is ride1's final lap and its end point
		// marks where ride2's records begin.
		if ((lap1_cursor != null) && (lap1_cursor.moveToLast())) {
			Uri trip_uri = ContentUris.withAppendedId(
					IpBikeDbProvider.CONTENT_URI_LAPS, lap1_cursor.getLong(0));
			last_lap = new BikeAccDate(this, mApp, trip_uri);
			lap1_count = lap1_cursor.getCount();
		}
		if (lap1_cursor != null) {
			lap1_cursor.close();
		}

		if (last_lap == null) {
			// We need a lap
			last_lap = new BikeAccDate(this, mApp,
					ContentUris.withAppendedId(getIntent().getData(),
							ride1.mId));
			last_lap.mType = 0;
			last_lap.clearUri();
			last_lap.mId = 0;
			last_lap.mTrip = (int) ride1.mId;
			last_lap.mStartPoint = 0;
			last_lap.mEndPoint = last_record_number;
		}

		Cursor lap2_cursor = mApp.getContentResolver().query(
				IpBikeDbProvider.CONTENT_URI_LAPS, LAPS_PROJECTION,
				"trip" + "=" + ride2.mId, null,
				"start_point ASC");

		if ((lap2_cursor != null) && (lap2_cursor.moveToFirst())) {

			// We have laps to copy over.

			if (lap1_count == 0) {
				// The lap made from ride1 is saved only when ride1 had no laps and ride2 brings
				// some, so ride1's records keep a lap of their own.
				last_lap.SaveToUri(true);
			}

			while (!lap2_cursor.isAfterLast()) {
				Uri lap_uri2 = ContentUris.withAppendedId(
						IpBikeDbProvider.CONTENT_URI_LAPS, lap2_cursor
								.getLong(0));
				BikeAccDate the_lap = new BikeAccDate(this, mApp, lap_uri2);
				the_lap.mTrip = (int) ride1.mId;
				// Shifts each lap into the merged numbering; with last_lap ending at 1200, a lap
				// spanning 0 to 300 becomes 1200 to 1500.
				the_lap.mStartPoint += last_lap.mEndPoint;
				the_lap.mEndPoint += last_lap.mEndPoint;
				the_lap.setName(the_lap.getName() + "_merge");
				the_lap.SaveToUri(true);
				lap2_cursor.moveToNext();
			}
			lap2_cursor.close();
		} else {
			// We need to copy the ride laps over.
			if (lap1_count > 0) {
				Uri lap_uri2 = ContentUris.withAppendedId(getIntent()
						.getData(), ride2.mId);
				BikeAccDate the_lap = new BikeAccDate(this, mApp, lap_uri2);
				the_lap.mTrip = (int) ride1.mId;
				the_lap.mStartPoint = last_lap.mEndPoint;
				// The new lap spans ride2's copied records; with last_lap ending at 1200 and
				// other_count 900, it covers 1200 to 2100.
				the_lap.mEndPoint = other_count + last_lap.mEndPoint;
				the_lap.setName(the_lap.getName() + "_merge");
				the_lap.mId = 0;
				the_lap.mType = 0;
				the_lap.clearUri();
				the_lap.SaveToUri(true);
			}
		}
	}

	/**
	 * Joins two .ipp files into a temp file and copies it over the first file: a header with
	 * file1's timestamp, file1's records unchanged, then file2's records shifted in time and
	 * distance. Returns the count of file1 records and stores file2's count in other_count. If
	 * either file is missing, nothing is changed, 0 is returned and other_count keeps its old
	 * value.
	 */
	private int mergeFiles(String to_file_name, String from_file_name,
			int time_gap) {

		// number of records taken from the first file
		int count = 0;

		File rec_file1 = IpBikeApplication.GetLoggingFile(".ipp",
				to_file_name, false);
		File rec_file2 = IpBikeApplication.GetLoggingFile(".ipp",
				from_file_name, false);

		if ((rec_file1 == null) || (rec_file2 == null)) {
			return 0;
		}

		if ((rec_file1.exists()) && (rec_file2.exists())) {
			// Create a temporary output file
			File rec_temp_file = IpBikeApplication.GetLoggingFile(".ipp",
					"temp_dst", false);

			DataInputStream dis1 = null;
			DataInputStream dis2 = null;
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(rec_temp_file)));
				dis1 = new DataInputStream(new BufferedInputStream(
						new FileInputStream(rec_file1)));
				dis2 = new DataInputStream(new BufferedInputStream(
						new FileInputStream(rec_file2)));

				RecordItem record1 = new RecordItem();

				int old_time1 = 0;
				int old_distance1 = 0;
				boolean terminator = false;

				int version1 = RecordItem.readIppHeaderVersion(dis1);
				if (version1 > 0) {
					long time_stamp = 0;
					// Headers of version 11 and above carry a timestamp, which must be read to
					// reach the first record.
					if (version1 >= 11) {
						time_stamp = RecordItem.readIppHeaderTimeStamp(dis1);
					}

					boolean status = RecordItem.writeIppHeader(dos, time_stamp);

					Logger.trace("mergeFiles :{} version :{}", rec_file1.getName(), version1);
					while ((terminator == false) && (status != false)) {
						status = record1.initFromIppStream(dis1, version1);
						// A jump of more than 60 in timestamp triggers a range check on speed and
						// time, with time limited to 7*24*60*60 = 604800. A failing record sets
						// terminator, which ends this loop and also stops file2 from being read.
						if ((status != false)
								&& (((record1.getTimeStamp() - old_time1) > 60))) {
							Logger.trace("merge ipp load discontinuity count :{} Time :{} Old time: {}", count, record1.getTimeStamp(), old_time1);
							if ((record1.getSpeed() < 0)
									|| (record1.getSpeed() > 200)
									|| (record1.getTimeStamp() < 0)
									|| (record1.getTimeStamp() > 7 * 24 * 60 * 60)) {
								Logger.error("merge ipp Bad data stoping load count :{}", count);
								AnaliticsWrapper.genericError("RideHistoryListBase", "mergeFiles merge ipp Bad data stoping load count",
										new String[] {"count :"+count,"speed :"+record1.getSpeed(),
										"time :"+record1.getTimeStamp()});
								terminator = true;
							}
						}
						if (terminator == false) {
							// Offsets 0 and 0 copy file1's records with their own time and
							// distance.
							if (record1.WriteToIppFile(dos, 0, 0) == false) {
								Logger.error("mergeFiles file write error");
							}
							old_time1 = record1.getTimeStamp();
							old_distance1 = record1.getDistance();
							count++;
						} else {
							Logger.error("merge ipp reading bad on record count :{}", count);
							AnaliticsWrapper.genericError("RideHistoryListBase", "mergeFiles merge ipp reading exception on record count",
									new String[] {"count :"+count},4);
						}

					}
				} else {
					Logger.error("merge ipp first version bad :{}", version1);
				}
				Logger.info("Merge src Ipp file read count :{}", count);

				// read count of the last file processed
				int count1 = count;
				int version2 = RecordItem.readIppHeaderVersion(dis2);
				if (version2 > 0) {
					if (version2 >= 11) {
						RecordItem.readIppHeaderTimeStamp(dis2);
					}

					// time offset applied to the second file records
					int time_offset = old_time1 + 1;
					if (time_gap > time_offset) {
						Logger.info("time_gap ({}) > first_time ({})",time_gap, time_offset);
						time_offset = time_gap;
					}

					Logger.debug("mergeFiles :{} o_version :{} length :{}",rec_file2.getName(), version2, rec_file2.length());
					count1 = 0;
					int old_time2 = 0;
					boolean status = true;
					while ((terminator == false) && (status != false)) {
						status = record1.initFromIppStream(dis2, version2);
						if ((status != false)
								&& (((record1.getTimeStamp() - old_time2) > 60))) {
							Logger.info("Merge ipp load discontinuity count :{} Time :{} Old time: {}", count1, record1.getTimeStamp(), old_time2);
							if ((record1.getSpeed() < 0)
									|| (record1.getSpeed() > 200)
									|| (record1.getTimeStamp() < 0)
									|| (record1.getTimeStamp() > 7 * 24 * 60 * 60)) {
								Logger.error("Merge ipp Bad data stoping load count :{}", count1);
								AnaliticsWrapper.genericError("RideHistoryListBase", "mergeFiles merge ipp Bad data stoping load count",
										new String[] {"count :"+count1,"speed :"+record1.getSpeed(),
										"time :"+record1.getTimeStamp()});
								terminator = true;
							}
						}
						if (terminator == false) {
							// Distances are shifted by file1's last distance so that they continue
							// from where file1 ended.
							if (record1.WriteToIppFile(dos, time_offset,
									old_distance1) == false) {
								Logger.error("mergeFiles file second write error");
							}
							// old_time2 holds the raw time, as the 60 s gap check above
							// compares it with the raw time of the next record.
							old_time2 = record1.getTimeStamp();
							count1++;
						} else {
							Logger.error("merge ipp reading exception on record count :{}", count1);
							AnaliticsWrapper.genericError("RideHistoryListBase", "mergeFiles merge ipp reading exception on record count",
									new String[] {"count :"+count1},4);
						}

					}
				} else {
					Logger.error("merge ipp second version bad :{}", version2);
				}
				Logger.info("Merge other Ipp file read count :{}", count1);
				// Read by moveLaps to size the lap made from ride2's summary.
				other_count = count1;

			} catch (IOException ioe) {
				Logger.error("Merge .ipp error :", ioe);
				AnaliticsWrapper.caughtExceptionHandeler(ioe, "RideHistoryListBase", "mergeFiles Merge .ipp error",null);
			} finally {
				try {
					if (dis1 != null) {
						dis1.close();
					}
					if (dis2 != null) {
						dis2.close();
					}
					if (dos != null) {
						dos.close();
					}

				} catch (IOException e) {
					Logger.error("merge File close error :", e);
					AnaliticsWrapper.caughtExceptionHandeler(e, "RideHistoryListBase", "mergeFiles File close error",null);
				}
			}

			// Delete the old to ipp file
			mApp.delayedDeleteFile(rec_file1);

			// Move temp to to ipp
			try {
				copyFile(rec_temp_file, rec_file1);
			} catch (IOException e) {
				Logger.error("merge File copy error :", e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "RideHistoryListBase", "mergeFiles File copy error",null);
			}
			mApp.delayedDeleteFile(rec_temp_file);

		}

		// return the number of records taken from the first file.
		return count;
	}

	/**
	 * Reworks the stats of the ride at mPosition from its .ipp file: a GPS rescan with the given
	 * filter mode when full_re_process is set, otherwise a rescan that deletes the flagged
	 * components. The cached ride history is then cleared. It runs on ReStatRideTask's background
	 * thread.
	 */
	public void ReStat(boolean full_re_process, int gps_filter_mode,
			boolean[] delete_components) {

		if (mCursor != null) {
			if (mCursor.moveToPosition(mPosition)) {
				long id = mCursor.getLong(COLUMN_INDEX_ID);
				Uri trip_uri = ContentUris.withAppendedId(getIntent().getData(),
						id);
				String ride_file_name = mCursor
						.getString(COLUMN_INDEX_FILE_NAME);
                String name = mCursor.getString(COLUMN_INDEX_NAME);
                if( (ride_file_name==null) || (ride_file_name.length()==0) ) {
                    // degrade gracefully if the file name is null, use the display name
                    ride_file_name = name;
                }

				File ride_file = IpBikeApplication.GetLoggingFile(
						".ipp", ride_file_name, false);
				IppActivity rec_activity = new IppActivity(ride_file, trip_uri,
						mApp);

				if (full_re_process) {
					Logger.info("About to ReScanGps : {} filter {}",
							ride_file_name, gps_filter_mode);
					rec_activity.reScanGps(gps_filter_mode);
				} else {
					Logger.info("About to ReScan : {}", ride_file_name);
					rec_activity.reScan(delete_components);
				}
				IppActivity.clearRideHistory();
			}
		}
	}

	/**
	 * Makes climb laps for the ride at mPosition from its .ipp file, using the same file-name
	 * fallback as ReStat, then clears the cached ride history.
	 */
	public void generateClimbLaps() {

		if (mCursor != null) {
			if (mCursor.moveToPosition(mPosition)) {
				long id = mCursor.getLong(COLUMN_INDEX_ID);
				Uri trip_uri = ContentUris.withAppendedId(getIntent().getData(),
						id);
				String ride_file_name = mCursor
						.getString(COLUMN_INDEX_FILE_NAME);
                String name = mCursor.getString(COLUMN_INDEX_NAME);
                if( (ride_file_name==null) || (ride_file_name.length()==0) ) {
                    // degrade gracefully if the file name is null, use the display name
                    ride_file_name = name;
                }

				File ride_file = IpBikeApplication.GetLoggingFile(
						".ipp", ride_file_name, false);
				IppActivity rec_activity = new IppActivity(ride_file, trip_uri,
						mApp);

				rec_activity.generateClimbLaps();
				IppActivity.clearRideHistory();
			}
		}
	}

	/**
	 * Copies a whole file with one channel transfer; a null argument does nothing. The destination
	 * is created if missing and truncated when opened, and both channels are closed even on error.
	 */
	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		if (sourceFile == null) {
			return;
		}
		if (destFile == null) {
			return;
		}
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("onActivityResult requestCode :{} resultCode :{}",
				requestCode, resultCode);
		// Clears all pending destinations first, so only the result of this request can be acted
		// on by the next onResume.
		super.onActivityResult(requestCode, resultCode, data);

		mBulkSavePath = null;
		mBulkSaveUri = null;
		mSaveSummaryPath = null;
		mSaveSummaryUri = null;

		if ((resultCode == RESULT_OK) && (data != null)
				&& (requestCode == SAVE_ALL)) {
			Uri result = data.getData();
			// A content-scheme result is kept as a URI for a content-resolver write; any other
			// scheme is kept as a file-system path.
			if (result.getScheme().equals("content")) {
				mBulkSaveUri = result;
				Logger.info("Want to save all to :{}", mBulkSaveUri);
			} else {
				mBulkSavePath = result.getPath();
				Logger.info("Want to save all to :{}", mBulkSavePath);
			}
		} else if ((resultCode == RESULT_OK) && (data != null)
				&& (requestCode == IMPORT)) {
			Uri result = data.getData();
			// Import takes only a file path; the ride editor opened with ACTION_INSERT loads it.
			String result_str = result.getPath();
			File new_file = new File(result_str);

			if (new_file.exists()) {
				Logger.info("Want to import from :{}", result_str);

				Intent import1 = new Intent(Intent.ACTION_INSERT, result);
				import1.setClass(mCtxt, RideEditor.class);
				startActivity(import1);
			}
		} else if ((resultCode == RESULT_OK) && (data != null)
				&& (requestCode == SAVE_SUMMARY)) {
			Uri result = data.getData();

			if (result.getScheme().equals("content")) {
				mSaveSummaryUri = result;
				Logger.info("Want to save summary to :{}", mSaveSummaryUri);
			} else {
				mSaveSummaryPath = result.getPath();
				Logger.info("Want to save summary to :{}", mSaveSummaryPath);
			}
		} else if (resultCode != RESULT_CANCELED) {
			// A non-cancelled result for any other code comes from the ride editor, whose request
			// code was the row position; resultCode minus 3 gives the step to the next ride to
			// open.
			Logger.info("RideHistoryListBase request :{} result :{}",
					requestCode, resultCode - 3);

			long id = -1;
			int pos;
			boolean done;

			if (mCursor != null) {
				// request code is the position, result code gives the step
				pos = requestCode + (resultCode - 3);
				done = true;
				while (done) {
					done = false;
					// A stale cursor is requeried and the read retried. If the position cannot be
					// reached, id stays -1 and no editor opens.
					if (mCursor.moveToPosition(pos) && (!mCursor.isClosed())) {
						try {
							id = mCursor.getLong(COLUMN_INDEX_ID);
						} catch (StaleDataException e) {
							Logger.info("RideHistoryListBase Stale cursor requerying :{}", id);
							mCursor = managedQuery(getIntent().getData(),
									PROJECTION, MSelect, null, MSort);
							done = true;
						}
					}
				}
				if (id != -1) {
					startViewActivity(pos, id);
				} else {
					Logger.info("failing to go to next or previous falling back to main activity");
				}
			}
		}
	}

	private void startViewActivity(int pos, long id) {
		// Opens the ride at pos in RideEditor: editable for type 1, read-only otherwise. It reads
		// the type at the cursor's current row, so callers must first move the cursor to pos.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);

		if (mCursor != null) {
			Intent intent;
			if (mCursor.getInt(COLUMN_INDEX_TYPE) == 1) {
				intent = new Intent(Intent.ACTION_EDIT, uri);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			intent.setClass(mCtxt, RideEditor.class);
			intent.putExtra("CAN_DO_NEXT", (pos < (mCursor.getCount() - 1)));
			intent.putExtra("CAN_DO_PREVIOUS", (pos > 0));
			// The row position is the request code, which is how onActivityResult knows where to
			// step from.
			startActivityForResult(intent, pos);
		}
	}

	private View.OnClickListener m_on_click_import = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Opens FileSelector in file mode for .fit, .ipp or .gpx files; the result comes back
			// as IMPORT. A null start file ends the click without action.
			File export_file = IpBikeApplication.GetNewRideImportFile(".ipp", "*", false);
			if (export_file == null) {
				return;
			}
			Logger.info("RideHistoryListBase import inital name :{}", export_file.getPath());

			Intent intent = new Intent("org.openintents.action.PICK_FILE");
			intent.setClass(mApp, FileSelector.class);
			intent.setData(Uri.fromFile(export_file));
			intent.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.bt_import));
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY",
					"sRideImportDirectory");
			String[] ext_list = { ".fit", ".ipp", ".gpx" };
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_EXT_LIST", ext_list);
			startActivityForResult(intent, IMPORT);

		}
	};

	private View.OnClickListener m_on_click_sum = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			// Totals are built on a background task before the aggregate editor opens.
			mTaskSum = new SumRideTask();
			mTaskSum.execute();
		}
	};

	/**
	 * Fills IpBikeApplication.sAggragateData through genSum in the background, then opens
	 * RideEditor with the aggregate action on this list's URI.
	 */
	private class SumRideTask extends AsyncTask<File, Void, Void> {

		@Override
		protected Void doInBackground(File... file) {
			genSum();
			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressMsg = mCtxt.getString(R.string.progress_working);
			showDialog(PROGRESS_BAR_DIALOG);
		}

		@Override
		protected void onPostExecute(Void foo) {

			try {
				// clear the save progress dialog
				dismissDialog(PROGRESS_BAR_DIALOG);

				Intent sum = new Intent("com.welmelio.android.ipbike.RideEditor.ACTION_AGREGATE",getIntent().getData());

				sum.setClass(mCtxt, RideEditor.class);
				startActivity(sum);

			} catch (Exception e) {
				Logger.warn("Sum() onPostExecute Error :", e);
			}
		}

	}

	private View.OnClickListener m_on_click_save_sum = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Logger.info("RideHistoryListBase save summary");

			// Seeds FileSelector with a default .csv name; the choice returns as SAVE_SUMMARY, and
			// a null file shows the no-SD-card dialog.
			File export_file = IpBikeApplication.GetNewSummarySaveFile(".csv","ride_summary", true);
			if (export_file != null) {
				Logger.debug("saveSummary inital name :{}", export_file.getPath());

				Intent intent = new Intent("org.openintents.action.PICK_FILE");
				intent.setClass(mApp, FileSelector.class);
				intent.setData(Uri.fromFile(export_file));
				intent.putExtra("org.openintents.extra.TITLE",
						mCtxt.getString(R.string.bt_save_summary));
				intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", true);
				intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
				intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", false);
				intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", true);
				intent.putExtra("FILE_EXTENSION", ".csv");
				intent.putExtra("org.openintents.extra.BUTTON_TEXT",
						mCtxt.getString(R.string.bt_save_summary));
				intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY",
						"sSaveSummaryDirectory");

				startActivityForResult(intent, SAVE_SUMMARY);

			} else {
				Logger.info("About to show no SD Card dialog");
				showDialog(IpBikeApplication.NO_SD_CARD);
			}

		}
	};

	/**
	 * Builds the totals and then writes the CSV to a path, both in the background; genSum must
	 * come first because the column set depends on the aggregate.
	 */
	private class SaveSumRideTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... createPath) {
			genSum();
			saveSummary(createPath[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressMsg = mCtxt.getString(R.string.progress_working);
			showDialog(PROGRESS_BAR_DIALOG);
		}

		@Override
		protected void onPostExecute(Void foo) {

			try {
				// clear the save progress dialog
				dismissDialog(PROGRESS_BAR_DIALOG);

			} catch (Exception e) {
				Logger.warn("Sum() onPostExecute Error :", e);
			}
		}
	}

	/**
	 * Same as SaveSumRideTask, but writes through a content URI.
	 */
	private class SaveSumRideUriTask extends AsyncTask<Uri, Void, Void> {

		@Override
		protected Void doInBackground(Uri... uri) {
			genSum();
			saveSummaryUri(uri[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressMsg = mCtxt.getString(R.string.progress_working);
			showDialog(PROGRESS_BAR_DIALOG);
		}

		@Override
		protected void onPostExecute(Void foo) {

			try {
				// clear the save progress dialog
				dismissDialog(PROGRESS_BAR_DIALOG);

			} catch (Exception e) {
				Logger.warn("Sum() onPostExecute Error :", e);
			}
		}

	}

	private View.OnClickListener m_on_click_bulk_save = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			Logger.trace("Bulk Save pressed count :{}", mCount);
			// Only opens the type chooser; nothing is saved until a directory is picked.
			showDialog(EXPORT_DIALOG_ID);
		}
	};
	private View.OnClickListener m_on_click_bulk_upload = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			Logger.trace("Bulk Upload pressed count :{}", mCount);
			showDialog(UPLOAD_DIALOG_ID);
		}
	};

	private View.OnClickListener m_on_click_delete_all = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			Logger.trace("Delete all pressed count :{}", mCount);
			showDialog(DELETE_ALL_DIALOG_ID);
		}
	};

	/**
	 * Runs Merge in the background behind the merge progress message.
	 */
	private class MergeRideTask extends AsyncTask<File, Void, Void> {

		@Override
		protected Void doInBackground(File... file) {
			Merge();
			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressMsg = mCtxt.getString(R.string.progress_mergeing);
			showDialog(PROGRESS_BAR_DIALOG);
		}

		@Override
		protected void onPostExecute(Void foo) {

			try {
				// clear the save progress dialog
				dismissDialog(PROGRESS_BAR_DIALOG);

			} catch (Exception e) {
				Logger.warn("Merge() onPostExecute Error :", e);
			}
		}

	}

	/**
	 * Carries the re-stat options chosen in a dialog into the background call to ReStat.
	 */
	private class ReStatRideTask extends AsyncTask<File, Void, Void> {
		boolean off_gps;
		int filter;
		boolean[] delete_comp;

		public ReStatRideTask(boolean which_off_gps, int which_filter,
				boolean[] delete_components) {
			off_gps = which_off_gps;
			filter = which_filter;
			delete_comp = delete_components;
		}

		@Override
		protected Void doInBackground(File... file) {
			ReStat(off_gps, filter, delete_comp);
			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressMsg = mCtxt.getString(R.string.progress_working);
			showDialog(PROGRESS_BAR_DIALOG);
		}

		@Override
		protected void onPostExecute(Void foo) {

			try {
				dismissDialog(PROGRESS_BAR_DIALOG);
			} catch (Exception e) {
				Logger.warn("ReStat() onPostExecute Error :", e);
			}
		}

	}

	/**
	 * Runs generateClimbLaps in the background behind the progress dialog.
	 */
	private class ClimbLapsTask extends AsyncTask<File, Void, Void> {

		@Override
		protected Void doInBackground(File... file) {
			generateClimbLaps();
			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressMsg = mCtxt.getString(R.string.progress_working);
			showDialog(PROGRESS_BAR_DIALOG);
		}

		@Override
		protected void onPostExecute(Void foo) {

			try {
				dismissDialog(PROGRESS_BAR_DIALOG);
			} catch (Exception e) {
				Logger.warn("generateClimbLaps() onPostExecute Error :", e);
			}
		}

	}

	/**
	 * Row adapter that fills the layout's name, date, distance, climb and active-time views,
	 * including the last two, which the from/to mapping leaves out.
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

			View v = null;
			// Rows are reused when the list passes one back; otherwise the item layout is
			// inflated.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.ridehistorylist_item, null);

			} else {
				v = convertView;
			}

			// c is the activity's mCursor, so drawing a row moves the shared cursor to that
			// position.
			c.moveToPosition(position);
			TextView text = (TextView) v.findViewById(R.id.rhl_name);
			TextView date = (TextView) v.findViewById(R.id.rhl_datetime);
			TextView text2 = (TextView) v.findViewById(R.id.rhl_distance);
			TextView text3 = (TextView) v.findViewById(R.id.rhl_climb);
			TextView text4 = (TextView) v.findViewById(R.id.rhl_time);

			text.setText(c.getString(COLUMN_INDEX_NAME));

			String sdate = "";
			// The stored text is parsed with the same pattern as the summary export, but shown in
			// the SHORT date and time style; a value that does not parse shows an empty date.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
			Date curent_date_time = df.parse(
					c.getString(COLUMN_INDEX_DATETIME), new ParsePosition(0));

			if (curent_date_time != null) {
				try {
					DateFormat date_fmt = DateFormat.getDateTimeInstance(
							DateFormat.SHORT, DateFormat.SHORT);
					sdate = date_fmt.format(curent_date_time);
				} catch (NullPointerException e) {
					Logger.info("RideHistoryListBase getView problem with getDateTimeInstance data :{}", curent_date_time);
				}
			}

			date.setText(sdate);

			// The raw distance, climb and time values are turned into display text by the helper
			// classes, with the app's unit labels added.
			DistanceHelper dh = new DistanceHelper(
					c.getInt(COLUMN_INDEX_DISTANCE));
			text2.setText(dh.getDistanceString() + " "
					+ IpBikeApplication.getDistanceUnitsString());

			AltitudeHelper ah = new AltitudeHelper(
					c.getInt(COLUMN_INDEX_ACCENT));
			text3.setText(ah.getAltitudeString() + " "
					+ IpBikeApplication.getAltitudeUnitsString());
			TimeHelper th = new TimeHelper(c.getInt(COLUMN_INDEX_ACTIVE_TIME));
			text4.setText(th.getTimeString(-1));

			return v;
		}
	}
}
