package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.DbSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class RideEditor
 *
 *
 * An activity that let's you view and edit a Ride.
 *
 */


public class RideEditor extends IpBikeSwipeBaseListActivity {
	private static final Logger Logger = LoggerFactory.getLogger(RideEditor.class);
    /**
     * Columns are read by position elsewhere (2 is site, 3 is url), so this order must be kept. A
     * CursorAdapter needs "_id", and it also supplies the row id used for deletion.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",            // 0
            "trip",      // 1
            "site",      // 2
            "url",      // 3
            "upload_id",      // 4
    };
    	
	protected Uri mUri;
	protected boolean mEdit;
	boolean mChange = false;
	protected IppActivity mIppActivity = null;
	protected File mImpFile = null;
	public static String NEED_TIMESET = "NEED_TIMESET";
	/**
	 * Because this is static, the flag is shared by every RideEditor instance.
	 */
	public static boolean mNeedRestart = false;
	private Cursor mCursor;
	protected LinearLayout mListLayout;
	protected TextView mBikeText;
	boolean mLoading;
	BikeAccDate mRideData;

	protected DbSpinner mActivity;
	protected DbSpinner mWorkoutType;
	protected DbSpinner mEffort;
	protected DbSpinner mQuality;
	
	/**
	 * The order is fixed because index i is used as the "mSelectedFileTypes_" preference suffix
	 * and as mSendTypeIndex - 1. Reordering would change which files earlier settings select.
	 */
	public static final CharSequence[] sFileTypes = { ".csv",".gpx",".tcx",".fit",
        ".pwx",".ipp",".dat" };

	ProgressDialog mPd = null;
	File[] mSendActionSaveFiles = null;
	SendAction mSendAction = null;

	@Override
	protected void onDestroy() {
		try {
			// The spinners' databases are closed only for mType 1. Any exception is swallowed so
			// that super.onDestroy() always runs.
			if ( mRideData != null && mRideData.mType == 1) {
					mActivity.closeDb();
					mWorkoutType.closeDb();
					mQuality.closeDb();
					mEffort.closeDb();
			}
		} catch (Exception e) {
			// well we tried
		}
		super.onDestroy();
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo",e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "RideEditor", "onCreateContextMenu", null);
            return;
        }

        // A cursor adapter returns its Cursor moved to this row, so column 2 below is the site.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
    	menu.setHeaderTitle(cursor.getString(2));
    
        // Add menu items to delete the upload reference and to view it
        menu.add(0, 1, 0, R.string.menu_delete_upload_reference);
        menu.add(0, 2, 0, R.string.view);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "RideEditor", "onContextItemSelected", null);
            return false;
        }

        switch (item.getItemId()) {
        case 1: {
            // info.id is the upload row's _id. Re-listing afterwards refreshes the rows and hides
            // the list once none remain.
            Uri deleteUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_UPLOADS,info.id);
            getContentResolver().delete(deleteUri, null, null);
            doList();
        	return true;
        }
        case 2: {
        	
        	// If the row cannot be reached, control leaves the switch and returns false.
        	if (mCursor.moveToPosition(info.position)) {
        		String sUri = (mCursor.getString(3));
                if (sUri != null && sUri.length() > 0) {
                	Logger.info("Position :{} Going to view at :{}",info.position,sUri);
                	Uri uri = Uri.parse(sUri);
                	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                	startActivity(intent);
                } else {
                	Logger.info("Can not view as no uri");
                }
        		return true;
        	}
        }
        }
        return false;
    }

    private void doList() {
    	// Uploads are linked by "trip" to the ride id, which is the last segment of mUri.
    	String selectClause = "trip" + "=" + mUri.getLastPathSegment();
    	Logger.trace("About to look up uploads where :{}",selectClause);
    	mCursor = managedQuery(IpBikeDbProvider.CONTENT_URI_UPLOADS, PROJECTION, selectClause , null, null);

    	// With no uploads for the ride, the list section is hidden.
    	if (( mCursor != null ) && (mCursor.getCount() > 0) ) {
    		int[] to = new int[]{R.id.uploaded_site, R.id.uploaded_url};
    		SimpleCursorAdapter rows = new MySimpleCursorAdapter(this, 
    				R.layout.uploadedlist_item, mCursor, new String[]{"site","url"},to);

    		this.setListAdapter(rows);
    		mListLayout.setVisibility(View.VISIBLE);
    		setListHeight();
    	} else {
    		mListLayout.setVisibility(View.GONE);
    	}
    }

    /**
     * The site match ignores case. This moves mCursor's position, which is harmless because
     * readers of mCursor position it themselves first.
     */
    protected boolean isUploadedAlready(String site) {
    	if (((mCursor == null ) || (mCursor.getCount() <= 0) ) ) {
    		return false;
    	}

    	mCursor.moveToFirst();
    	while (!mCursor.isAfterLast()) {
    		if ( (mCursor.getString(2)).equalsIgnoreCase(site)) {
    			return true;
    		}
    		mCursor.moveToNext();
    	}
		return false;
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

    	if (mCursor.moveToPosition(position)) {
    		String sUri = (mCursor.getString(3));
            if (sUri != null) {
            	if (sUri.length() > 0) {
            		Uri uri = Uri.parse(sUri);
            		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            		startActivity(intent);
            	}
            }
    	}
	}

	// Scales a value and rounds it half away from zero.
	public int toScaledInt(float value, float scale) {
		// The cast truncates toward zero, so adding 0.5 to positive products and subtracting it
		// from negative ones rounds halves away from zero. For example, 1.25 × 2 = 2.5 gives 3,
		// and -1.25 × 2 = -2.5 gives -3.
		return (int) (value < 0.0F ? value * scale - 0.5F : value * scale + 0.5F);
	}
	
	private class ImportTask extends AsyncTask<File, Void, Boolean> {
		ProgressDialog pd;
		@Override
		protected Boolean doInBackground(File... params) {
			return doImport(params[0]);
		}

		@Override
		protected void onPreExecute() {
	        pd = new ProgressDialog(mCtxt);
	        pd.setTitle("");
	        pd.setMessage(mCtxt.getString(R.string.progress_loading));
	        // Let the user cancel the dialog
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        // Set ourselves as the parent so we'll get killed when our parent goes away
	        pd.setOwnerActivity(mCtxt);
	        pd.show();
			Logger.trace( "RideEditor ImportTask onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Boolean need_timeset) {
			try {
				pd.dismiss();
				Logger.info( "done ImportTask re-starting");
				// These are cleared before relaunching, so the new instance edits the imported
				// ride instead of importing again.
				mNeedRestart = false;
				mImpFile = null;
				mEdit = false;
			    Intent intent = getIntent();
			    intent.setAction(Intent.ACTION_EDIT);
				intent.setData(mUri);
				// This passes on whether the import needs its time set.
				intent.putExtra(NEED_TIMESET,need_timeset);
				// Suppressing the transition both before and after finish(), together with
				// NO_ANIMATION, makes the restart of the same intent look seamless.
				overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				overridePendingTransition(0, 0);

				startActivity(intent);
				
			} catch (Exception e) {
				Logger.warn( "ImportTask onPostExecute error",e);
			}
			Logger.trace( "ImportTask onPostExecute Done.");
		}
	}
	
	private class ChangeBikeTask extends AsyncTask<Integer, Void, Void> {
		ProgressDialog pd;
		@Override
		protected Void doInBackground(Integer... params) {
			doChangeBike(params[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
	        pd = new ProgressDialog(mCtxt);
	        pd.setTitle("");
	        pd.setMessage(mCtxt.getString(R.string.progress_change_bike));
	        // Let the user cancel the dialog
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        // Set ourselves as the parent so we'll get killed when our parent goes away
	        pd.setOwnerActivity(mCtxt);
	        pd.show();
			Logger.trace( "RideEditor ChangeBikeTask onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				pd.dismiss();
				// This marks the ride as changed after its bike was reassigned.
				mChange = true;
				updateScreen();
				Logger.info( "done changeBike to {} ({})",mBikeText.getText(),mRideData.mBike);
			} catch (Exception e) {
				Logger.warn( "ChangeBikeTask onPostExecute error",e);
			}
			Logger.trace( "ChangeBikeTask onPostExecute Done.");
		}
	}
	
	private class SendActionTask extends AsyncTask<SendAction, Void, Void> {
		ProgressDialog pd;
		@Override
		protected Void doInBackground(SendAction... params) {
			// This is kept in a field because onPostExecute reads mSendAction and the resulting
			// mSendActionSaveFiles after the background step.
			mSendAction = params[0];
			
			int type = mSendAction.getmType();
			int[] types = mSendAction.getmTypes();
			Logger.info("SendActionTask type: {} types:{}",type,types);
			
			
			boolean[] selectedSendFileTypes = new boolean[sFileTypes.length];
			switch (type) {
			// Type 0 saves no file. The null array skips saveFiles, and the null file list makes
			// onPostExecute send without attachments.
			case 0:
				mSendActionSaveFiles = null;
				selectedSendFileTypes = null;
				break;
			// Only entries of types greater than zero count. Each one is mapped to an extension
			// and matched exactly against sFileTypes, so several files can be selected.
			case 7:
				for ( int i = 0; i < sFileTypes.length; i++ ) {
					selectedSendFileTypes[i] = false;
				}
				for ( int i = 0; i < types.length; i++ ) {
					if ( types[i] > 0 ) {
						String fileType = mSendAction.getFileType(types[i]);
						for (int j = 0; j < sFileTypes.length; j++) {
							if (sFileTypes[j].equals(fileType)) {
								selectedSendFileTypes[j] = true;
							}
						}
					}
				}
				break;
			// Any other type selects the single file whose extension equals getFileType(). If
			// nothing matches, no type is selected.
			default:
				String fileType = mSendAction.getFileType();
				for (int i = 0; i < sFileTypes.length; i++) {
					selectedSendFileTypes[i] = sFileTypes[i].equals(fileType);
				}
				break;
			}
			
			if (selectedSendFileTypes != null) {
				saveFiles(null,selectedSendFileTypes);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
	        pd = new ProgressDialog(mCtxt);
	        pd.setTitle("");
	        pd.setMessage(mCtxt.getString(R.string.progress_saving_ride));
	        // Let the user cancel the dialog
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        // Set ourselves as the parent so we'll get killed when our parent goes away
	        pd.setOwnerActivity(mCtxt);
	        pd.show();
			Logger.trace( "SendActionTask onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void unused) {

			try {
				pd.dismiss();
			} catch (Exception e) {
				Logger.warn("SendActionTask onPostExecute error",e);
			}

			Intent sendIntent = null;
			if (mSendActionSaveFiles == null) {
				sendIntent = mSendAction.getSendIntent(null,null,true);
			} else {
				 
				ArrayList<Uri> uris = new ArrayList<>();
				for (int i = 0 ; i < mSendActionSaveFiles.length; i++) {
					if (mSendActionSaveFiles[i] != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							uris.add(FileProvider.getUriForFile(mCtxt,"com.welmelio.android.ipbike.fileprovider",mSendActionSaveFiles[i]));
						} else {
							uris.add(Uri.fromFile(mSendActionSaveFiles[i]));
						}
					}
				}
				// if uris has only one file then send it as a single file to keep some backwards compatibility.
				if (mSendActionSaveFiles.length == 1) {
					Logger.info("send will use uri : {}",uris.get(0));
					sendIntent = mSendAction.getSendIntent(null,uris.get(0),true);
				} else {
					sendIntent = mSendAction.getSendIntent(uris,true);
				}
			}

			if (sendIntent != null) {
				String send_type = mSendAction.getSendType();
				HashMap<String, String> map = new HashMap<String, String>();
				map.clear();
				map.put("type", send_type);
				map.put("Action", mSendAction.getmAction());
				map.put("ClassName", mSendAction.getmTargetActivity());
				map.put("PackageName", mSendAction.getmTargetPackage());
				map.put("PackageLable", mSendAction.getmTargetLabel());
				map.put("Distance", mRideData.mOrd.getDistanceBinned());
				map.put("time", mRideData.mActiveTime.getTimeBinned());	
				map.put("email", mSendAction.getmEmail());	
				AnaliticsWrapper.logEvent("Uploader_SendAction", map);
				Logger.info( "SendAction Starting activity :{}",sendIntent);
				Logger.info( "SendAction extras :{}", sendIntent.getExtras());
				try {
					startActivity(sendIntent);
					
					// Add the uploaded reference.
					addUploadDetails(mRideData.getId(), mSendAction.getmName(), "", "");
				} catch (Exception e) { // Catch the exception .
					Logger.warn( "SendActionTask Save onPostExecute failed for {}.",mSendAction.getmName(),e);
					mApp.talkingToast(R.string.send_action_error,true);
				}
			}

			Logger.trace( "SendActionTask Save onPostExecute Done.");
		}
	}

	private class SetupIppActivity extends AsyncTask<File, Void, Void> {
		private long start_time;
	
		/*
		 * Called on a background thread.
		 */
		@Override
		protected Void doInBackground(File... targets) {
			// This runs off the UI thread. mIppActivity is only read again in onPostExecute on the
			// UI thread.
			mIppActivity = IppActivity.setRideHistory(targets[0], mUri, (IpBikeApplication)getApplication());
			return null;
		}
	
		/*
		 * Runs on the UI thread before doInBackground().
		 */
		@Override
		protected void onPreExecute() {
			start_time = SystemClock.elapsedRealtime();
			mLoading = true;
		}
	
		/*
		 * Runs on the UI thread after doInBackground().
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (mIppActivity != null) {
				long time = (SystemClock.elapsedRealtime() - start_time);
				Logger.debug( "SetupIppActivity onPostExecute Done time :{} Count :{}" , time, mIppActivity.getRecordCount());
			}
			mLoading = false;
			// A null result or one with no records is treated as bad data. It is set to null so
			// that setButtonState sees nothing loaded.
			if (mIppActivity == null || mIppActivity.getRecordCount() <= 0) {
				mApp.talkingToast(R.string.error_bad_data,true);
				mIppActivity = null;
			}
			setButtonState();
		}
	}
	
	private class SaveRideTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		@Override
		protected Void doInBackground(String... params) {
	    	
			boolean[] selectedSendFileTypes = new boolean[sFileTypes.length];
			// A type with no stored preference defaults to false, so no file of that type is
			// written.
			SharedPreferences prefs = getSharedPreferences("IpBikePrefs", 0);
			for ( int i = 0; i < sFileTypes.length; i++ ) {
				selectedSendFileTypes[i] = prefs.getBoolean("mSelectedFileTypes_" + i, false);
			}
			
			saveFiles(params[0],selectedSendFileTypes);
		
			return null;
		}

		@Override
		protected void onPreExecute() {
			AnaliticsWrapper.logEvent("RideEditor_SaveTimed", true);
	        pd = new ProgressDialog(mCtxt);
	        pd.setTitle("");
	        pd.setMessage(mCtxt.getString(R.string.progress_saving_ride));
	        // Let the user cancel the dialog
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        // Set ourselves as the parent so we'll get killed when our parent goes away
	        pd.setOwnerActivity(mCtxt);
	        pd.show();
			Logger.trace( "RideEditor Save onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				pd.dismiss();
				AnaliticsWrapper.endTimedEvent("RideEditor_SaveTimed");
				LogEvent("RideEditor_SaveDone");
			} catch (Exception e) {
				Logger.warn( "SaveRideTask onPostExecute error",e);
			}
			Logger.trace( "SaveRideTask Save onPostExecute Done.");
		}
	}
	
 	protected class CustomTextWatcher implements TextWatcher {
 	    public String mOriginal = null;
 	    private EditText mEditText;
 	    public CustomTextWatcher(EditText e) {
 	        mEditText = e;
 	    }
 	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
 	    public void onTextChanged(CharSequence s, int start, int before, int count) { }
 	    /**
 	     * Any earlier error is cleared on every change. The text after the first change becomes
 	     * the baseline, and the error is shown only when later text differs from it and is empty.
 	     */
 	    public void afterTextChanged(Editable s) {
 	        mEditText.setError(null);
 	        if (mOriginal == null) {
 	          mOriginal = s.toString();
 	        }
 	        if (!s.toString().equals(mOriginal)) {
 	    	    if (s.toString().length() == 0) {
 	    	        try {
 	    	    	    mEditText.setError(getString(R.string.file_name));
 	    	        } catch (final ClassCastException e) {
 	    	            // Visual indicators are not critical, there may be no way to get them
 	    	        	Logger.error("onTextChanged ClassCastException",e);
 	    	        }
 	    	    } 
 	        }
 	    }
 	}
 	
	public class MySimpleCursorAdapter extends SimpleCursorAdapter {
	    Context context;
	    Cursor c;
	    Activity activity;
	    public MySimpleCursorAdapter(Context context, int layout,
	        Cursor c, String[] from, int[] to){
	        super(context, layout, c, from, to);
	        this.c=c;
	        this.context=context;
	        activity = (Activity) context;
	    }
	   
       @Override
       public View getView(int pos, View convertView, ViewGroup parent) {
           View row=convertView;

           if (row==null) {
        	    row = View.inflate(context, R.layout.uploadedlist_item, null);
           }

           // The shared cursor must be moved to this row before its columns are read, since rows
           // are recycled through convertView.
           c.moveToPosition(pos);
	        TextView txtSite = (TextView) row.findViewById(R.id.uploaded_site);
	        TextView txtUrl = (TextView) row.findViewById(R.id.uploaded_url);
	        String site = c.getString(2);
	        String siteTxt = site;
	        // Only an exact, case-sensitive "Strava" gets the longer label.
	        if ("Strava".equals(site)) {
	        	siteTxt = "View on Strava";
	        }
	        txtSite.setText(siteTxt);
	        txtUrl.setText(c.getString(3));
	        return row;
       }
 	}
 	
	int mSendTypeIndex = 0;
	boolean mSendFileGood = false;
	Intent mSendIntent = null;
	private class SaveSendFileTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
	    	
			boolean[] selectedSendFileTypes = new boolean[sFileTypes.length];
			for ( int i = 0; i < sFileTypes.length; i++ ) {
				// mSendTypeIndex is one-based against sFileTypes, and 0 selects no type. An index
				// of 3 selects only i = 2, which is ".tcx".
				selectedSendFileTypes[i] = (mSendTypeIndex - 1 == i);
			}
			
			saveFiles(params[0],selectedSendFileTypes);
		
			return null;
		}

		@Override
		protected void onPreExecute() {
			AnaliticsWrapper.logEvent("RideEditor_SaveSendFileTimed", true);
			Logger.trace( "RideEditor Save onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void unused) {

			try {
				AnaliticsWrapper.endTimedEvent("RideEditor_SaveSendFileTimed");
				// The save is marked done first, and doSendDone runs only if mSendIntent was
				// already prepared. Otherwise the flag lets the send proceed later.
				mSendFileGood = true;
				if (mPd != null) {
					Logger.debug( "RideEditor_SaveSendFile dismiss progress");
					mPd.dismiss();
					// This is set to null so the shared dialog is dismissed only once.
					mPd = null;
				}
				if ((mSendIntent != null ) && (mSendFileGood)) {
					doSendDone();
					
				}
			} catch (Exception e) {
				Logger.warn( "SaveRideTask onPostExecute error",e);
				mApp.talkingToast(R.string.send_action_error,true);
			}
			Logger.trace( "SaveRideTask Save onPostExecute Done.");
		}
	}

}
