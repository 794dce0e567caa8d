package com.welmelio.android.ipbike;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.TextView;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;
import com.welmelio.android.ipbike.upload.Uploader;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.IconifiedTextListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RideEditor extends IpBikeSwipeBaseListActivity {

	private static final Logger Logger = LoggerFactory.getLogger(RideEditor.class);

	/**
	 * Static, so queued actions survive across instances. Null means nothing is pending.
	 */
	public static ArrayList<SendAction> sQueuedActions = null;

	/**
	 * Index order here must match mSelectedFileTypes and the fileTypes argument of saveFiles.
	 */
	public static final CharSequence[] sFileTypes = {".csv",".gpx",".tcx",".fit",".pwx",".ipp",".dat"};
	/**
	 * These come first in the combined upload selection. mSites entries and send actions follow.
	 */
	public static final String[] sUploadTargets = {"AttackPoint","RunKeeper","TrainingPeaks","SportTracks.mobi","Trainingstagebuch","Strava","CyclingAnalytics","RunningAHEAD","Velo Hero","TodaysPlan","StriveMax","RUNALYZE.com","Intervals.icu"};
	public String[] mUploadTargets = null;
	
	public ArrayList<SendAction> mSendActions = null;

	public OpenFitApiSites mSites = null;

	IconifiedTextListAdapter mAdapter;
	boolean[] mSelectedFileTypes = null;
	boolean[] mSelectedUploadTargets = null;

	BikeAccDate mRideData;
	protected TextView mBikeText;
	protected IppActivity mIppActivity = null;
	protected File mImpFile = null;
	protected static String[] mBikeNames = null;
	protected static int[] mBikeIds = null;
	protected static int[] mBikeStatIds = null;

	// ridefile
	protected Uri mUri;
	Dialog mWhereAlert = null;

	/**
	 * Import a ride file into this ride.
	 * 
	 * @param imp
	 *            the file to be imported
	 * @return true if an ipp file without a time stamp was imported
	 */

	protected boolean doImport(File imp) {

		Logger.info("doImport {}", imp.getName());

		mIppActivity = IppActivity.setRideHistory(imp, mUri, (IpBikeApplication) this.getApplication());
		if (( mIppActivity != null ) && ( mIppActivity.getRecordCount() > 0)) {
			Logger.info("doImport got IppActivity");

			mIppActivity.updateStatsOffRecords(true,true);
			mRideData.LoadFromUri();
			Logger.info("doImport done rescan");
			// guess a file name give ipp preference.
			String nameBase = imp.getName();
			// A name that only starts with a dot, like ".ipp", keeps its full name instead of
			// becoming empty.
			if (nameBase.lastIndexOf('.')>0) {
				nameBase = nameBase.substring(0, nameBase.lastIndexOf('.'));
			}
			final long ippTimeStamp = mIppActivity.getIppTimestamp();

			// If no logging file can be got, the name, date and ipp copy are not saved. The ride
			// data is still reloaded above.
			File save = IpBikeApplication.GetLoggingFile(".ipp",nameBase,false);
			if (save != null) {
				mRideData.setFileName(nameBase);
				mRideData.setName(nameBase);
				// A timestamp of 0 means the file carried none, and the ride's date is left as it
				// was.
				if (ippTimeStamp != 0) {
					mRideData.setDate(ippTimeStamp);
				}
				mRideData.SaveToUri(true);
				mIppActivity.saveIppFile(save);
				Logger.info("doImport saved to {}",save.getName());
			}
			
			// True only for an ipp file with no timestamp, matching the return contract above.
			if (( imp.getName().endsWith(".ipp")) && ( ippTimeStamp == 0)) {
				return true;
			}

		} else {
			Logger.error("doImport IppActivity null");
			mApp.talkingToast(R.string.save_load_error, true);
		}

		return false;
	}

	protected void importForBike(int position) {
		Logger.info("importForBike {} ({})", mBikeNames[position], mBikeIds[position]);
		final int bikeId = mBikeIds[position];
		mBikeText.setText(mBikeNames[position]);
		mRideData.mBike = bikeId;
		// get various info from about the bike
		Uri bikeInfoUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bikeId);

		Cursor current = getContentResolver().query(bikeInfoUri, new String[] {
				"activity",
				"workout_type", 
				"bike_dated_stats",
				"wheel_mm"
		}, null, null, null);
			
		if ( current != null) {
			if (current.moveToFirst()) {
				try {
					mRideData.mDatedStatsId = current.getInt(2);
					mRideData.mActivity = current.getString(0);
					mRideData.mWorkoutType = current.getString(1);
					IpBikeApplication.setBikeWheelSizeMm(current.getInt(3));
					Logger.info("importForBike mDatedStatsId :{} mActivity :'{}' mWorkoutType :'{}'",mRideData.mDatedStatsId,mRideData.mActivity, mRideData.mWorkoutType);	
				} catch (Exception e) {
				}
			}
			current.close();
		}

		// and cp + cps + wp
		Uri datedStatsUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS,mRideData.mDatedStatsId );

		current = getContentResolver().query(datedStatsUri, new String[] {
				"ftp",
				"critical_power", 
				"w_prime"
		}, null, null, null);
			
		if ( current != null) {
			if (current.moveToFirst()) {
				try {
					mRideData.setFtp(current.getInt(0));
					final int cp = current.getInt(1);
					final int wp = current.getInt(2);
					IpBikeApplication.setPowerFTP(mRideData.getFtp());
					IpBikeApplication.sBikeCP = cp;
					IpBikeApplication.sBikeAwc = wp;
					
					// Must run after the FTP, CP and W' globals are set, so derived units use the
					// new values.
					mApp.setUnitHelper();		// force to recalculate after ftp fetched

					Logger.info("importForBike ftp :{} cp :'{}' wp :'{}'",mRideData.getFtp(), cp, wp);	
				} catch (Exception e) {
				}
			}
			current.close();
		}

		
		// The bike and stats fields are stored before the import task starts.
		mRideData.SaveToUri(true);
		new ImportTask().execute(mImpFile);
	}

	/**
	 * Do the actual save to bike 
	 */
	protected void doChangeBike(int position) {

		// The array length stands for "old bike not found".
		int oldBikeIndex = mBikeIds.length;

		for (int j = 0; j < mBikeIds.length; j++) {
			if ( mRideData.mBike == mBikeIds[j]) {
				oldBikeIndex = j;
				break;
			}
		}
		
		// Subtracts the ride from the old bike's totals before adding it to the new bike, so the
		// ride is never counted on both bikes. If the ride had no known bike, only the add
		// happens.
		if (oldBikeIndex < mBikeIds.length) {
			Uri old = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, mBikeStatIds[oldBikeIndex]);
			BikeAccDate oldStats = new BikeAccDate(this, (IpBikeApplication) this.getApplication(), old);
			Logger.trace("old was {}",oldStats.getSummary());
			oldStats.subOther(mRideData,false);
			Logger.trace("old new {}",oldStats.getSummary());
			oldStats.SaveToUri(true);
		} else {
			Logger.info("doChangeBike. No old bike to delete data from.");
		}

		Uri stats = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, mBikeStatIds[position]);
		BikeAccDate newStats = new BikeAccDate(this, (IpBikeApplication) this.getApplication(), stats);
		Logger.trace("new was {}",newStats.getSummary());
		newStats.AddOther(mRideData,false);
		Logger.trace("new now {}",newStats.getSummary());
		newStats.SaveToUri(true);
		// Updated last, because the lookup above needs the previous bike id.
		mRideData.mBike = mBikeIds[position];
	}
	
	protected void changeBike(int position) {
		Logger.info("changeBike from {} to {} ({})", mBikeText.getText(), mBikeNames[position], mBikeIds[position]);
		ChangeBikeTask task = new ChangeBikeTask();
		mBikeText.setText(mBikeNames[position]);
		task.execute(position);
	}

	protected void MultiUpload() {

		for (int i = 0; i < mSelectedUploadTargets.length; i++) {
			if (mSelectedUploadTargets[i]) { 
				// The selection array lists the fixed targets first, then the mSites entries, then
				// the send actions. With 13 fixed targets and 2 sites, i = 15 maps to send action
				// 0.
				if ( i < sUploadTargets.length + mSites.getCount()) {
					if ( !this.isUploadedAlready( mUploadTargets[i]) ){
						final Intent uploadIntent = new Intent(mCtxt, Uploader.class);
						uploadIntent.setData(mUri);
						uploadIntent.putExtra("com.welmelio.android.ipbike.EXTRA_TARGET",mUploadTargets[i]);
						Logger.info("schedualing upload for {}", mUploadTargets[i]);
						startService(uploadIntent);
					} else {
						Logger.info("MultiUpload already uploaded to {}", mUploadTargets[i]);
						final String msg = this.getString(R.string.already_uploaded,mUploadTargets[i]);
						mApp.talkingToast(msg, true);
					}
				} else {
					int index = i-(sUploadTargets.length+mSites.getCount());
					final String sendName = mSendActions.get(index).getmName();
					if ( !this.isUploadedAlready( sendName ) ){
						Logger.info("Do SendAction index :{}",index);
						queueSendAction(index);
					} else {
						Logger.info("MultiUpload already sent to {}", sendName);
					}
				}
			}
		}
		// Starts only the head of the queue, however many actions were queued above.
		checkSendActions();
	}
	
	public void queueSendAction(int index) {
		if (sQueuedActions==null){
			sQueuedActions = new ArrayList<SendAction>();
		}
		SendAction tAction = mSendActions.get(index);
		tAction.setmSubject(mRideData.getName());
		tAction.setmMsg(mRideData.mDescription);
		// This is the same object as tAction, so the subject and message set above travel with it.
		// Queued entries are the shared mSendActions objects themselves.
		sQueuedActions.add( mSendActions.get(index));
	}
	
	public void checkSendActions() {
		if (sQueuedActions!=null){
			if (sQueuedActions.size()>0) {
				// Taken off the queue before it runs, so it is never started twice from here.
				mSendAction = sQueuedActions.get(0);
				sQueuedActions.remove(0);
				new SendActionTask().execute(mSendAction);
			} else {
				// An empty queue goes back to null, the "nothing pending" state.
				sQueuedActions = null;
			}
		}
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Dialog 12 gets its list adapter each time it is shown.
		case 12:
			Logger.debug("RideEditor onPrepare() WHERE_DIALOG_ID");
			final ListView list = (ListView) mWhereAlert.findViewById(R.id.icontext_list);
			list.setAdapter(mAdapter);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Do a "SaveAs" after prompting user
	 */
	public void saveAs() {
		// Build a decent file name
		String saveName = null;
		if ( mRideData != null) {
			saveName = mRideData.getUserFileName();
		}
		if (saveName==null) {
			saveName="route";
		}
		
		String typeName = "";
		int i;
		int count = 0;
		for (i = 0; i < sFileTypes.length ; i++) { 
			if (mSelectedFileTypes[i]) {
				count++;
				typeName = (String)sFileTypes[i];
			}
		}
		if (count==0) {
			Logger.trace("no file types");
			return;
		} else if (count==1) {
			Logger.trace("one file type :{}", typeName);
		} else {
			// With several types, the picker gets no extension and each file gets its own
			// extension later.
			typeName = "";
			Logger.trace("{} file types", count);
		}
		// Kept for saveFiles, which uses the count to tell a single-document result from a tree
		// result.
		mExtCount = count;
		File saveFile = IpBikeApplication.GetLoggingFile(typeName,saveName,true);
		if (saveFile!=null) {
			Logger.debug("saveAs inital name :{}", saveFile.getPath());
			Intent save = new Intent("org.openintents.action.PICK_FILE");

			save.setClass(mApp, FileSelector.class);

			// set saveName
			save.setData(Uri.fromFile(saveFile));
			// add title
			save.putExtra("org.openintents.extra.TITLE",	mCtxt.getString(R.string.menu_save_as));
			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW",true);
			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE",true);
			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT",false);
			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT",true);
			save.putExtra("FILE_EXTENSION", typeName);
			save.putExtra("org.openintents.extra.BUTTON_TEXT",mCtxt.getString(R.string.menu_save));

			save.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY","sSaveAsDirectory");

			startActivityForResult(save, 1);
		} else {
			Logger.info("About to show no SD Card dialog");
			// Dialog 2 is shown when no logging file could be got for the initial name.
			showDialog(2);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && data != null) {

			Uri imp = data.getData();

			// A result with no data uri starts no save.
			if (imp != null) {

				// For a content uri the filename passed on is null. saveFiles then writes temp
				// files and copies them into the uri.
				if ( imp.getScheme().equals("content")) {
					// content uri, the files are saved to temp files and copied over
					mContentUri = imp;
					Logger.info("RideEditor onActivityResult resultCode :{} data :{}", resultCode, data);

					imp = null;
				} else {
					mContentUri = null;
				}

				String filename = null;
				if (imp != null) {
					filename = imp.getPath();
				}
				
				mSaveTask = new SaveRideTask();
				mSaveTask.execute(filename);

			}
		}
	}

	private SaveRideTask mSaveTask;
	
	/**
	 * Do the actual save.  
	 * 
	 * NB. this is run in background.
	 * 
	 * @param filename
	 *            the base file name to save to, or null for temporary files
	 * @param fileTypes
	 *            which of sFileTypes to save
	 */
	private void saveFiles(String filename,boolean[] fileTypes) {
		final long startTime = System.currentTimeMillis();
		Logger.info("saveFiles :{} fileTypes:{}", filename, fileTypes);
		int i;
		// Waits up to ten times, for 1 s, 2 s, … 10 s (at most 55 s in all), and stops as soon as
		// mIppActivity is set. If it is still null after that, nothing is written.
		for (i = 0; (mIppActivity == null) && (i < 10); i++) {
			// try to cope with slow or failed load.
			try {
				synchronized (this) {
					this.wait((i+1)*1000);
				}
			} catch (InterruptedException e) {
			}
		}
		if (mIppActivity == null) {
			Logger.warn("Failed to saveFiles mIppActivity null");
			return;
		}
		mIppActivity.refreshRideData(); // update on screen changes
		
		// Strips an extension only when it has exactly three letters, so "/rides/morning.gpx"
		// becomes "/rides/morning" and each selected type then appends its own extension. A
		// four-letter extension stays in the name.
		if ((filename != null) && (filename.substring(filename.length()-4, filename.length()-3).equals("."))) {
			// strip off any extention and use our own.
			filename = filename.substring(0,filename.length()-4);
		}

		int fileCount = 0;
		for (i = 0; i < sFileTypes.length; i++) {
			if (fileTypes[i]) {
				fileCount++;
			}
		}
		
		// One slot per selected type, filled in sFileTypes order.
		mSendActionSaveFiles = new File[fileCount];
		
		int saveIndex = 0;
		for (i = 0; i < sFileTypes.length; i++) {
			if (fileTypes[i]) {

				String ext = (String)sFileTypes[i];
				File dstFile;
				
				if (filename!=null) {
					dstFile = new File(filename + ext);
				} else {
					dstFile = IpBikeApplication.GetNewTempFile(ext, mRideData.getUserFileName());
				}

				Logger.trace("saveFile :{}",dstFile.getName());
				if (ext.equals(".csv")) {
					mIppActivity.saveCsvFile(dstFile,this);
				}
				if (ext.equals(".gpx")) {
					mIppActivity.saveGpsTrackFileQuick(dstFile,IpBikeApplication.sStravaSpoofGarmin);
				}
				if (ext.equals(".tcx")) {
					mIppActivity.saveTcxTrackFile(dstFile,this,IpBikeApplication.sStravaSpoofGarmin);
				}
				if (ext.equals(".fit")) {
					mIppActivity.saveFitFile(dstFile,this);
				}
				if (ext.equals(".ipp")) {
					mIppActivity.saveIppFile(dstFile);
				}
				if (ext.equals(".pwx")) {
					mIppActivity.savePwxFile(dstFile,this);
				}	
				if (ext.equals(".dat")) {
					mIppActivity.saveRrFile(dstFile,this);
				}
				mSendActionSaveFiles[saveIndex++] = dstFile;
				// One selected type means the picker returned a single document, so the temp file
				// is copied straight into it. More than one type means a tree, so a new document
				// is created for each file.
				if (((mContentUri !=null) && ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))) {
					// copy plain file to text document of parent 
					if (mExtCount==1) {
						final String safFileName = FileSelector.getSAFName( this, mContentUri);
						try {
							Logger.info("RideEditor saveAs content from {} to {}", dstFile.getName(), safFileName);
							final OutputStream out = getContentResolver().openOutputStream(mContentUri);
							IpBikeApplication.copyFileToOutStream(dstFile,out);
							dstFile.delete();
						} catch (FileNotFoundException e) {
							Logger.error("RideEditor SaveAs FileNotFoundException name :{}", safFileName, e);								
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							// need to see if this a tree uri or if we build a tree uri from the this.
							String docId = DocumentsContract.getTreeDocumentId(mContentUri);
							Uri uri = null;
							if (docId!=null) {
								uri = DocumentsContract.buildDocumentUriUsingTree(mContentUri, docId);
							} else {
								Logger.error("RideEditor getTreeDocumentId failed for uri :{}", mContentUri);
							}
							Uri newUri = null;
							if (uri!=null) {
								// The new document takes the temp file's name and a MIME type
								// taken from the extension.
								newUri=DocumentsContract.createDocument(this.getContentResolver(), uri, FileSelector.getMimeTypeFromExtention(ext), dstFile.getName());
							} else {
								Logger.error("RideEditor buildDocumentUriUsingTree failed for uri :{}", mContentUri);
							}
							if (newUri!=null) {
								final String safFileName = FileSelector.getSAFName( this, newUri);
								Logger.info("RideEditor saveAs Tree content from {} to {} newUri :{}",dstFile.getName(), safFileName,newUri);
								Logger.debug("RideEditor saveAs Tree mContentUri :{} docId :{} dirUri :{} newUri :{}",mContentUri,docId,uri,newUri);
								final OutputStream out = getContentResolver().openOutputStream(newUri);
								IpBikeApplication.copyFileToOutStream(dstFile,out);
							} else {
								Logger.error("RideEditor createDocument failed for uri :{}", mContentUri);
							}
						} catch (FileNotFoundException e) {

							Logger.error("RideEditor createDocument exception for uri :{}", mContentUri);
						} finally {
							// In the tree case the temp file is always deleted, whether or not the
							// copy succeeded.
							dstFile.delete();
						}
					}
				}
			}
		}
		final long stopTime = System.currentTimeMillis();
		Logger.info("rideEditor saveFiles took :{}", (stopTime-startTime));

		// Cleared so that a later save without a content uri does not write into this document
		// again.
		mContentUri = null;

	}

	/**
	 * Mark ride as uploaded to target
	 * 
	 * 
	 * @param rideId
	 *            id of ride
	 * @param target
	 *            name of target
	 * @param url
	 *            url of the upload
	 * @param sent_id
	 *            id of the upload at the target
	 */
	public void addUploadDetails(long rideId,String target,String url, String sent_id){

		ContentValues uploadDetails = new ContentValues(4);
		uploadDetails.put("trip", rideId);
		uploadDetails.put("site", target);
		uploadDetails.put("url", url);
		uploadDetails.put("upload_id", sent_id);

		try {
			Uri status = this.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_UPLOADS,uploadDetails);
			Logger.debug("addUploadDetails uri :{} site :{} ID :{}",status,target,sent_id);

		} catch (Exception e) {
			Logger.error("Upload Failed addUploadDetails",e);
			new StringBuilder("trip id :").append(rideId);
			new StringBuilder("site :").append(target);
			new StringBuilder("url :").append(url);
			new StringBuilder("upload id :").append(sent_id);
			AnaliticsWrapper.caughtExceptionHandeler(e, "Upload", "addUploadDetails", null);

		}
	}

	boolean mSendFileGood = false;
	String mSendType = null;
	int mSendTypeIndex = 0;
	Intent mSendIntent = null;
	int mExtCount = 0;
	Uri mContentUri = null;
	File[] mSendActionSaveFiles = null;
	SendAction mSendAction = null;
	
	public void doSendDone() {
		// Sends only when an intent was built and the file step succeeded.
		if ((mSendIntent != null)&&( mSendFileGood)) {

			HashMap<String,String> eventParams = new HashMap<String, String>();
			eventParams.clear();
			eventParams.put("type", mSendType);
			eventParams.put("type_index", ""+mSendTypeIndex);
			eventParams.put("Action", mSendIntent.getAction());
			eventParams.put("ClassName", mSendIntent.getComponent().getClassName());  		// for example com.android.email.activity.MessageCompose
			eventParams.put("PackageName", mSendIntent.getComponent().getPackageName());  	// for example com.android.email 
			eventParams.put("Distance", (String)mRideData.mOrd.getDistanceBinned());
			eventParams.put("time", (String)mRideData.mActiveTime.getTimeBinned());
			AnaliticsWrapper.logEvent("Application_Send", eventParams);
			Logger.info("doSendDone type :{} type_index :{} Action :{} ClassName :{} PackageName :{}");
			Logger.info("doSendDone mSendIntent :{}", mSendIntent);
			setupClipboard();
			this.startActivity(mSendIntent);
		}
	}
	
	public void setupClipboard() {
		String sendText ="";
		// An empty description leaves sendText empty, so the clipboard is not touched.
		if ((mRideData.mDescription!=null)&&(mRideData.mDescription.length()>0)){
			sendText = mRideData.mDescription;
		}
			
		if ((sendText!=null)&&(sendText.length()>0)){
			// The clipboard is only written below API 29. From 29 on, this just logs.
			if (Build.VERSION.SDK_INT <29) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				if (clipboard != null) {
					try {
						clipboard.setPrimaryClip(ClipData.newPlainText("simple text", sendText));
					} catch (Exception e) {
						Logger.error("setupClipboard error new api",e);
						
						AnaliticsWrapper.caughtExceptionHandeler(e, "RideEditor","setupClipboard", null);
					}
				}
			} else {
				Logger.error("can not safely use clipboard on api 29.  (periodic system crashes)");
			}
		}
	}

}
