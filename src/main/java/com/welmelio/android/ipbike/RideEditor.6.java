package com.welmelio.android.ipbike;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.IconifiedText;
import com.welmelio.android.utils.IconifiedTextListAdapter;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for editing one saved ride's summary values, and for exporting, sending and uploading
 * it. Every edit sets mChange.
 */
public class RideEditor extends IpBikeSwipeBaseListActivity {

	private static final Logger Logger = LoggerFactory.getLogger(RideEditor.class);
	
	/**
	 * Raised whenever a settings or send-action editor is opened from the upload list. It is
	 * static, so it outlives this instance.
	 */
	public static boolean mNeedRestart = false;

	// Used to dynamically translate extensions to internal names.
	static public final CharSequence [] sFileTypes = { ".csv", ".gpx", ".tcx", ".fit", ".pwx", ".ipp", ".dat" };

	// for share intent.
	protected static final CharSequence [] sSendTypes = { "description", ".csv", ".gpx", ".tcx", ".fit", ".pwx", ".ipp", ".dat" };
	/**
	 * Used when there is no data file, so the send list can only yield index 0.
	 */
	protected static final CharSequence [] sSendDescriptionOnly = { "description" };
	
	// Used to dynamically translate sites to internal names.
	static public final String [] sUploadTargets = { "AttackPoint", "RunKeeper", "TrainingPeaks", "SportTracks.mobi", "Trainingstagebuch", "Strava", "CyclingAnalytics", "RunningAHEAD", "Velo Hero", "TodaysPlan", "StriveMax" , "RUNALYZE.com", "Intervals.icu"  };

	// Used to dynamically translate bike names.
	protected static String [] mBikeNames = null;
	
	/**
	 * Rows for the where-to-send dialog. They are rebuilt on every send choice and set to null
	 * after one is picked.
	 */
	IconifiedTextListAdapter mAdapter;
	BikeAccDate mRideData;
	protected Uri mUri;
	// List items
	// main rows
	protected TextView mSpRangeText;
	protected TextView mTemperatureRangeText;
	protected TextView mHcRangeText;

	// Summary rows
	protected TextView mMaxSpeedText;
	protected TextView mDistanceText;
	protected TextView mMaxCadenceText;
	protected TextView mMaxHrText;
	protected TextView mMaxPowerText;

	protected EditText mNameText;
	protected EditText mDescText;
	public String[] mUploadTargets = null;
	public OpenFitApiSites mSites = null;
	boolean mChange = false;
	boolean mPaceNotSpeed = false;
	boolean mGovss = false;

	/**
	 * Labels kept parallel to the adapter rows: view handlers first, then send handlers.
	 */
	CharSequence [] mWhereList;

	/**
	 * Checked state parallel to sFileTypes. The export dialog updates it in place.
	 */
	boolean [] mSelectedFileTypes = null;
	/**
	 * Checked state parallel to mUploadTargets. The multi-upload dialog updates it in place.
	 */
	boolean [] mSelectedUploadTargets = null;

	protected File mImpFile = null;

	Calendar mCalendar = Calendar.getInstance();
	
	Dialog mWhereAlert = null;
	
	ProgressDialog mPd = null;
	
	File mSendFile = null;
	/**
	 * The where dialog sends at once only while this is true. Otherwise it shows a wait dialog
	 * instead.
	 */
	boolean mSendFileGood = false;
	String mSendType = null;
	/**
	 * 0 means the description was chosen. Otherwise it is an index into sSendTypes.
	 */
	int mSendTypeIndex = 0;
	Uri mFileUri = null;
	Intent mSendIntent = null;
	List<ResolveInfo> mSendTextList = null;
	List<ResolveInfo> mSendList = null;
	List<ResolveInfo> mViewList = null;

	/**
	 * Builds each dialog by numeric id. The platform calls this only the first time an id is shown
	 * and then reuses that dialog, so item lists and captured arrays reflect their state at first
	 * creation.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog result;
		AlertDialog.Builder builder;
		AlertDialog alert;

		builder = new AlertDialog.Builder(this);

		switch(id) {
			case 4: // reset speed
				builder.setMessage(R.string.dlg_reset_max)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       })
			       .setPositiveButton(R.string.bt_yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Speed has only a maximum to reset. Its row is updated directly
			        	   // instead of through updateScreen().
			        	   mRideData.mMaxSpeed.setSpeed(0);
			        	   mChange = true;
   			        	   mMaxSpeedText.setText(mRideData.mMaxSpeed.getPaceOrSpeed(mPaceNotSpeed)); 			           }
			       }).setTitle(R.string.speed);
				alert = builder.create();
				result = alert;				
				break;
				
			case 5: // reset cadence
				builder.setMessage(R.string.dlg_reset_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mMaxCadence.setRateDirect(0);
			        	   mChange = true;
			        	   mMaxCadenceText.setText(mRideData.mMaxCadence.getRateString()); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // clear pedle cadence stuff.
			        	   mRideData.mPedleRevs = 0;
			        	   mRideData.mTimeCoasting.setTime(0);
			        	   mRideData.mTimePedeling.setTime(0);
			        	   mChange = true;
			        	   updateScreen();
			           }
			       }).setTitle(R.string.cadence);
				alert = builder.create();
				result = alert;				
				break;
				
			case 6: // reset heart rate
				builder.setMessage(R.string.dlg_reset_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mMaxHr.setRateDirect(0);
			        	   mChange = true;
			        	   mMaxHrText.setText(mRideData.mMaxHr.getRateString()); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // The beat count and its timer are cleared as a pair so the average
			        	   // starts over.
			        	   mRideData.mHrBeats = 0;
			        	   mRideData.mHrTime.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.heart_rate);
				alert = builder.create();
				result = alert;				
				break;
				
			case 7: // reset power
				builder.setMessage(R.string.dlg_reset_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mMaxPower.setPower(0);
			        	   mChange = true;
			        	   mMaxPowerText.setText(mRideData.mMaxPower.getPowerString()); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Clears every power accumulator together with the power timer, so no
			        	   // derived average mixes old and new data.
			        	   mRideData.mWattSeconds = 0.0;
			        	   mRideData.mLteAcc = 0.0;
			        	   mRideData.mRteAcc = 0.0;
			        	   mRideData.mLpsAcc = 0.0;
			        	   mRideData.mRpsAcc = 0.0;
			        	   mRideData.mCpsAcc = 0.0;
			        	   mRideData.mPowerTime.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.power);
				alert = builder.create();
				result = alert;				
				break;
				
			case 18: // reset temperature
				builder.setMessage(R.string.dlg_reset_min_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_min_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Max goes below and min above any plausible reading, so the next real
			        	   // sample replaces both. The row is blanked so the sentinels are never
			        	   // shown.
			        	   mRideData.mMaxTemp.setTemp(-999.0f);
			        	   mRideData.mMinTemp.setTemp(999.0f);
			        	   mChange = true;
			        	   mTemperatureRangeText.setText(""); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mTempSecs = 0.0;
			        	   mRideData.mTempTime.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.temperature);
				alert = builder.create();
				result = alert;				
				break;
				
			case 19: // reset haemoglobin concentration
				builder.setMessage(R.string.dlg_reset_min_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_min_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Same sentinel pattern as temperature: -999 for max, 999 for min.
			        	   mRideData.mMaxHc.setHc(-999.0f);
			        	   mRideData.mMinHc.setHc(999.0f);
			        	   mChange = true;
			        	   mHcRangeText.setText(""); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mHcAcc = 0.0;
			        	   // mMo2Time is also reset by the saturation average below, so the two
			        	   // averages share one timer.
			        	   mRideData.mMo2Time.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.he_con);
				alert = builder.create();
				result = alert;				
				break;
				
			case 20: // reset saturation
				builder.setMessage(R.string.dlg_reset_min_max_avg)
			       .setCancelable(true)
			       .setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       }).setPositiveButton(R.string.bt_min_max, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mMaxSp.setPer(-999.0f);
			        	   mRideData.mMinSp.setPer(999.0f);
			        	   mChange = true;
			        	   mSpRangeText.setText(""); 			           }
			       }).setNeutralButton(R.string.bt_average, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mRideData.mSpAcc = 0.0;
			        	   mRideData.mMo2Time.setTime(-1);
			        	   mChange = true;
			        	   updateScreen(); 			           }
			       }).setTitle(R.string.sat_per);
				alert = builder.create();
				result = alert;				
				break;
				
			case 11: // send
				Logger.debug("RideEditor Create() SEND_DIALOG_ID");
			    builder.setTitle(R.string.send_dialog_title)
			   	.setCancelable(true)
		    	.setItems(haveDataFile()?sSendTypes:sSendDescriptionOnly, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Save the index into our where dialog.
		    			mSendTypeIndex = which;
		    			// Index 0 is the description: no file is written, so it counts as ready at
		    			// once.
		    			if (which == 0) {
		    				mSendFile = null;
		    				mSendFileGood = true;
		    				mFileUri = null;
		    				mSendIntent = null;
		    			} else {
			    			// Create a temporary file
			    			String extension = (String) sFileTypes[which-1];
			    			// F its not going to out put phone storage Its just a temp file.
			    			String name = mRideData.getUserFileName();
			    			// Falls back to a fixed base name when the ride has no user file name,
			    			// whether null or empty.
			    			if ((name == null) || (name.length() == 0)) {
			    				name = "temp_file";
			    			}
			    			mSendFile = IpBikeApplication.GetNewTempFile(extension,name);
			    			// Stays false while SaveSendFileTask writes the file. The where dialog
			    			// waits on this flag.
			    			mSendFileGood = false;
			    			// From API 24 the file is shared through the FileProvider.
							if(Build.VERSION.SDK_INT >= 24) {
								mFileUri = FileProvider.getUriForFile(mCtxt, "com.welmelio.android.ipbike.fileprovider", mSendFile);
							}
							else {
								mFileUri = Uri.fromFile(mSendFile);
							}
			    			// preemptive
			    			mSendIntent = null;
	
			    				SaveSendFileTask ST = new SaveSendFileTask();
	
			    				ST.execute(mSendFile.getPath());
			    				
			    		}
		    			
		    			// Pick the mime type for the chosen entry.
		    			if (which != 0) {
		    				switch (which) {
							case 1:
								mSendType = "text/csv";
								break;
							case 2:
								mSendType = "application/gpx+xml";
								break;
							case 3:
								mSendType = "application/vnd.garmin.tcx+xml";
								break;
							case 4:
								mSendType = "application/vnd.dsi.fit.activity";
								break;
							case 5:
								mSendType = "application/vnd.ipbike.ipp";
								break;
							}
		    			} else {
		    				mSendType = "text/plain";
		    				mSendType="text/csv";
		    			}

	    				// Only handlers the package manager reports for this exact intent and type
	    				// are offered.
	    				PackageManager pm = getPackageManager();
	        			mAdapter = new IconifiedTextListAdapter(RideEditor.this);
	        			mSendTextList = null;
		    			mSendList = null;
		    			mViewList = null;
		    			int count = 0;
		    			int index = 0;

		    			if (which == 0) {
		    				Intent sendTextIntent = new Intent(android.content.Intent.ACTION_SEND);
		    				sendTextIntent.setType("text/plain");
		    				sendTextIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDescText.getText());
		        	    	sendTextIntent.putExtra(android.content.Intent.EXTRA_TITLE, mNameText.getText());
		        	    	sendTextIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mNameText.getText());
		    				mSendTextList = pm.queryIntentActivities(sendTextIntent, 0);
		    				count = mSendTextList.size();
		    				mWhereList = new CharSequence[count];
				    		Iterator<ResolveInfo> it = mSendTextList.iterator();         
						    while(it.hasNext()) {
					        	ResolveInfo inf = it.next();
					        	String name = inf.loadLabel(pm).toString();
				        		Drawable icon = inf.loadIcon(pm);
				        		String activityName = inf.activityInfo.name;
				        		mWhereList[index] = name; 
				        		mAdapter.addItem(new IconifiedText(name, icon));
				        		index++; 
			                    Logger.debug("Send type :{} Name :{} activity :{}", mSendType, name, activityName);
						    }
		    			} else {
		    				Intent sendViewIntent = new Intent(android.content.Intent.ACTION_VIEW);
		    				sendViewIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		    				// Lets the chosen app read the content Uri produced by FileProvider.
		    				sendViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    				sendViewIntent.setDataAndType(mFileUri, mSendType);
			    			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			    			sendIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
			    			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, mFileUri);
		    				sendIntent.setType(mSendType);
		
		    				mSendList = pm.queryIntentActivities(sendIntent, 0);
		    				mViewList = pm.queryIntentActivities(sendViewIntent, 0);
		    				// View handlers are added before send handlers. The where dialog
		    				// relies on this order to map a row back to its list.
		    				count = mViewList.size()+mSendList.size();
		    				mWhereList = new CharSequence[count];

				    		Iterator<ResolveInfo> it = mViewList.iterator();         
						    while(it.hasNext()) {
					        	ResolveInfo inf = it.next();
					        	String name = inf.loadLabel(pm).toString();
				        		Drawable icon = inf.loadIcon(pm);
				        		String activityName = inf.activityInfo.name;
				        		mWhereList[index] = name; 
				        		mAdapter.addItem(new IconifiedText(name, icon));
				        		index++; 
			                    Logger.debug("View type :{} Name :{} activity :{}", mSendType, name, activityName);
						    }
				    		it = mSendList.iterator();         
						    while(it.hasNext()) {
					        	ResolveInfo inf = it.next();
					        	String name = inf.loadLabel(pm).toString();
				        		Drawable icon = inf.loadIcon(pm);
				        		String activityName = inf.activityInfo.name;
				        		mWhereList[index] = name; 
				        		mAdapter.addItem(new IconifiedText(name, icon));
				        		index++; 
			                    Logger.debug("Send type :{} Name :{} activity :{}", mSendType, name, activityName);
						    }
	    			        							    		
		    			}

		    			// Show the follow up send where dialog
		    			showDialog(12);
		        	}

		    		// cancel button
		        	
		        }).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel(); 
		                Logger.trace("Export no");
		           }
		        });
		        result = builder.create();
				break;
			
			case 10: // export
				Logger.debug("RideEditor Create() EXPORT_DIALOG_ID");
				builder.setTitle(R.string.export_dialog_title)
				.setCancelable(false)
				.setMultiChoiceItems(sFileTypes, mSelectedFileTypes, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mSelectedFileTypes[which] = isChecked;
					}
				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Logger.trace("Export no");
					}
				})
				.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Logger.trace("Export yes");
						saveAs();
					}
				});
				result = builder.create();
				break;

			case 12: // where to send
				Logger.debug("RideEditor Create() WHERE_DIALOG_ID");
				// A plain Dialog with a custom layout, so the list can show each handler's icon
				// next to its label.
				mWhereAlert = new Dialog(RideEditor.this.mCtxt);
				mWhereAlert.setContentView(R.layout.icontext_list_dialog);
				mWhereAlert.setTitle(R.string.where_dialog_title);
				Button button = (Button) mWhereAlert.findViewById(R.id.button_cancel);
		    		ListView imageListView = (ListView) mWhereAlert.findViewById(R.id.icontext_list);

		    	imageListView.setAdapter(mAdapter);
		    	imageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			    public void onItemClick(
        			        AdapterView<?> parent, View view, int position, long id)
        			    {
			    			// Rebuilds the intent and targets the exact activity picked, so no
			    			// system chooser appears.
			    			if (mSendTypeIndex == 0) {
		    		    		Intent sendTextIntent = new Intent(android.content.Intent.ACTION_SEND);
		    		    		sendTextIntent.setType("text/plain");
			    				sendTextIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDescText.getText());
				        	    sendTextIntent.putExtra(android.content.Intent.EXTRA_TITLE, mNameText.getText());
				        	    sendTextIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mNameText.getText());
		    		    		sendTextIntent.setClassName(mSendTextList.get(position).activityInfo.packageName, mSendTextList.get(position).activityInfo.name);
		    		    		mSendIntent = sendTextIntent;
		    				} else { 
		    					// Rows 0 to mViewList.size()-1 are view handlers, and the rest are
		    					// send handlers. For example, with 2 view and 3 send handlers, row
		    					// 3 becomes mSendList[1].
		    					if (position < mViewList.size()) {
		    						Intent intent = new Intent(Intent.ACTION_VIEW);
		    						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    						intent.setDataAndType(mFileUri, mSendType);
		    						intent.setClassName(mViewList.get(position).activityInfo.packageName, mViewList.get(position).activityInfo.name);
		    						mSendIntent = intent;
		    					} else {
			    					if ((position - mViewList.size()) < mSendList.size()) {
			    						position -= mViewList.size();
			    						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    						emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    						emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, mFileUri);
			    						emailIntent.setType(mSendType);
			    						emailIntent.setClassName(mSendList.get(position).activityInfo.packageName, mSendList.get(position).activityInfo.name);
			    						mSendIntent = emailIntent;
			    					}
		    					}
		    				}
		        	    	// Dismissing a dialog whose window is already detached throws
		        	    	// IllegalArgumentException. It is logged and ignored so the send can
		        	    	// go on.
		        	    	try {
		        	    		mWhereAlert.dismiss();
		        	    	} catch (IllegalArgumentException e) {
		        	        	Logger.error("WHERE",e);        	        		
		        	    	}
		        	    	mAdapter = null;
		        	    	// Sends now only if a target was set and the file is ready. Otherwise
		        	    	// a cancelable wait dialog is shown.
		        	    	if ((mSendIntent != null) && mSendFileGood) {
		        	    		doSendDone();
		        	    	} else {
		        	    		mPd = new ProgressDialog(mCtxt);
		        	    		mPd.setTitle("");
		        	    		mPd.setMessage(mCtxt.getString(R.string.progress_wait));
		        	    		mPd.setCancelable(true);
		        	    		mPd.setIndeterminate(true);
		        	    		mPd.setOwnerActivity(mCtxt);
		        	    		mPd.show();
		        	    	}

						}

					});
		    	
				// cancel button
		    		button.setOnClickListener(new View.OnClickListener(){
		    			public void onClick(View view){
		    				IpBikeApplication.clickFeedback(view);
		        	    	try {
		        	    		mWhereAlert.dismiss();
		        	    	} catch (IllegalArgumentException e) {
		        	        	Logger.error("WHERE_cancel",e);        	        		
		        	    	}
		    	    	}                                          
		        });    	
				
				return mWhereAlert;
				
			case 9: // progress bar
				Logger.debug("RideEditor Create() PROGRESS_BAR_DIALOG");
				// Not cancelable, so only code can close it while an upload runs.
				return new AlertDialog.Builder(this)
        		.setTitle("")
                .setMessage(mCtxt.getString(R.string.progress_uploading))
                .setCancelable(false)
                .create();
				
			case 14: // upload
				Logger.debug("RideEditor Create() UPLOAD_DIALOG_ID");
				builder.setTitle(R.string.upload_dialog_title)
				.setCancelable(true)
				.setItems(mUploadTargets, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LogEvent("RideEditor_Upload");
						// The list is the built-in targets, then mSites entries, then send
						// actions. With 13 built-in targets and 2 sites, item 16 is send action 1.
						if( which < (sUploadTargets.length + mSites.getCount())) {
							Intent i = new Intent(mCtxt, com.welmelio.android.ipbike.upload.Uploader.class);
							i.setData(mUri);
							// The chosen label is passed as-is, so mUploadTargets must use the
							// same strings the Uploader expects.
							i.putExtra("com.welmelio.android.ipbike.EXTRA_TARGET", mUploadTargets[which]);
							RideEditor.this.startService(i);
						} else {
							// We have a SendAction. Adjust index by number of inbuilt sites.
							int index = which - (sUploadTargets.length + mSites.getCount());
							Logger.info("Do SendAction index :{}", index);
							queueSendAction(index);
							checkSendActions();
						}
						try {
		        	    	dialog.dismiss();
		        	    } catch (IllegalArgumentException e) {
		        	        Logger.error("UPLOAD",e);        	        		
		        	    }
						
					}
				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Logger.trace("Upload no");
					}
				});

				result = builder.create();
				break;
			
			case 15: // multi upload
				Logger.debug("RideEditor Create() MULTI_UPLOAD_DIALOG_ID");
				builder.setTitle(R.string.upload_dialog_title)
				.setCancelable(true)
				.setMultiChoiceItems(mUploadTargets, mSelectedUploadTargets, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mSelectedUploadTargets[which] = isChecked;
					}
				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Logger.trace("MultiUpload no");
					}
				})
				.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Logger.trace("MultiUpload yes");
						MultiUpload();
						try {
		        	    	dialog.dismiss();
		        	    } catch (IllegalArgumentException e) {
		        	         Logger.error("MULTI_UPLOAD",e);        	        		
		        	    }
					}
				});

				result = builder.create();
				
				// Need to set here for individual edit.
				result.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(final DialogInterface dialog) {
						Logger.info("Upload dialog onShow()");
						ListView listView = ((AlertDialog) dialog).getListView();
						if( listView != null) {
							listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								public boolean onItemLongClick(AdapterView<?> a, View v, int i, long id) {
									Logger.info("Upload List LongPress pos :{}", i);
									if( i < (sUploadTargets.length + mSites.getCount())) {
										String key = null;
										// Built-in targets take their settings key by position
										// from sSettingsKeys. Site entries use "key_" plus the
										// site name as the preference screen action.
										if( i < sUploadTargets.length ) {
											key = sSettingsKeys[i];
										} else {
											int index = i - sUploadTargets.length;
											key = "key_" + mSites.getSiteName(index);
										}
										if (key != null) {
											Intent intent = new Intent(key).setClass(mCtxt, com.welmelio.android.ipbike.PreferencesFromXml.class);
											// The dialog is dismissed before the editor starts,
											// and mNeedRestart is raised on both editor paths.
											dialog.dismiss();
											mNeedRestart = true;
											mCtxt.startActivity(intent);	
										}
									} else {
										// It's a SendLink lets edit it.
										// We have a SendAction. Adjust index by number of inbuilt sites.
										int index = i - (sUploadTargets.length + mSites.getCount());
										Logger.info("Edit SendAction index :{}", index);

										// Send actions are edited by their index after the
										// built-in targets and sites.
										Intent intent = new Intent(android.content.Intent.ACTION_EDIT,getIntent().getData()).setClass(mCtxt,com.welmelio.android.ipbike.SendExtrasDialog.class);
										intent.putExtra("SendExtrasDialog.EXTRA_INDEX", index);
										dialog.dismiss();
										mNeedRestart = true;
										mCtxt.startActivity(intent);	
									}
									// Consumes the long press so it is not also treated as a tap
									// on the item.
									return true;
								}
							});
						} else {
							Logger.warn("Failed to get listview for Upload dialog.");
						}
					}
				});
				break;
				
			case 16: // set distance
				String title = getString(R.string.set_distance_title);
				String message = getString(R.string.set_distance_msg);
				String ok = getString(R.string.ok);

				builder.setTitle(title);
				builder.setMessage(message);
				final EditText distance_input = new EditText(this);
				distance_input.setText(mRideData.mOrd.getDistanceString());
				distance_input.setSingleLine();
				distance_input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);// 0x00002002
				builder.setView(distance_input);

				builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      String new_val = distance_input.getText().toString();
				      try {
				    	  // Accepts a decimal comma, so "12,5" parses as 12.5.
				    	  new_val = new_val.replace(",", ".");
				    	  // we use user facing units.
				    	  float distance = Float.valueOf(new_val);
				          mRideData.mOrd.setDistanceInUnits(distance);
				          mChange = true;
				          mDistanceText.setText(mRideData.mOrd.getDistanceString());
			    	} catch (NumberFormatException e) {
			    		Logger.error("setDistanceDialog NumberFormatException input :{}", new_val, e);
			    		AnaliticsWrapper.caughtExceptionHandeler(e,"setDistanceDialog","NumberFormatException", new String[]{"new_val :"+new_val});
			    		Toast.makeText(getApplicationContext(),new_val+getString(R.string.range_error), Toast.LENGTH_SHORT).show();
			    	}
				    }
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      // Canceled.
				    }
				});
				result = builder.create();
				break;

			case 17: // set ftp
				title = getString(R.string.set_ftp_title);
				message = getString(R.string.set_ftp_msg);
				// With mGovss set, the same field is shown under the LTP title and message.
				if (mGovss) {
					title = getString(R.string.set_ltp_title);
					message = getString(R.string.set_ltp_msg);
				}
				ok = getString(R.string.ok);

				builder.setTitle(title);
				builder.setMessage(message);
				final EditText ftp_input = new EditText(this);
				ftp_input.setText(mRideData.getFtp()+"");
				ftp_input.setSingleLine();
				ftp_input.setInputType(InputType.TYPE_CLASS_NUMBER);// 0x00000002
				builder.setView(ftp_input);

				builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      String new_val = ftp_input.getText().toString();
				      try {
				    	  // Only whole numbers are accepted. Empty text or a value outside int
				    	  // range throws and leaves the FTP unchanged.
				    	  int ftp = Integer.valueOf(new_val);
				          mRideData.setFtp(ftp);
				      	mChange = true;
			    		updateScreen();
			    	} catch (NumberFormatException e) {
			    		Logger.error("setFtpDialog NumberFormatException input :{}", new_val, e);
			    		AnaliticsWrapper.caughtExceptionHandeler(e,"setFtpDialog","NumberFormatException", new String[]{"new_val :"+new_val});
			    		Toast.makeText(getApplicationContext(),new_val+getString(R.string.range_error), Toast.LENGTH_SHORT).show();
			    	}
				    }
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      // Canceled.
				    }
				});
				result = builder.create();
				break;
				
			case 21: { // manual bike
				Logger.debug("RideEditor Create() DIALOG_DO_MANUAL_BIKE");
				builder.setTitle(R.string.change_bike_dialog_title)
				.setCancelable(true)
				.setItems(mBikeNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LogEvent("RideEditor_ChangeBike");
						// Guards against an index past the bike list.
						if (which < mBikeNames.length) {

							// With a pending import file, the choice picks the bike to import for.
							// Otherwise it reassigns this ride.
							if (mImpFile != null) {
								importForBike(which);
							} else {
								changeBike(which);
							}
						}
						try {
		        	    	dialog.dismiss();
		        	    } catch (IllegalArgumentException e) {
		        	         Logger.error("ChangeBike",e);        	        		
		        	    }
					}

				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Logger.trace("ChangeBike no");
					}
				});

				result = builder.create();
				break;

			}

			case 22: { // date set
				// Loads the ride's start time. Calendar.MONTH is 0-based, as DatePickerDialog
				// expects.
				mCalendar.setTime(new Date(mRideData.getTime()));
				Logger.info("DIALOG_DO_DATE_SET {} {} {}",mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH),mCalendar.get(Calendar.DAY_OF_MONTH));
				DatePickerDialog aDatePickerDialog = new DatePickerDialog(this, mDateSetListener, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),mCalendar.get(Calendar.DAY_OF_MONTH)); 
				aDatePickerDialog.setCancelable(false);
				result = aDatePickerDialog;
				break;
			}

			case 23: { // time set
				// Reads mCalendar as last left, without reloading the ride time, so it depends on
				// the date step having set it. The true flag gives a 24-hour picker, and seconds
				// are not offered.
				Logger.info("DIALOG_DO_TIME_SET {} {} {}",mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE),mCalendar.get(Calendar.SECOND));
				TimePickerDialog aTimePickerDialog = new TimePickerDialog(this, mTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true); 
				aTimePickerDialog.setCancelable(false);
				result = aTimePickerDialog;
				break;
			}

			default:
				// Unknown ids fall through to the base activity.
				result = super.onCreateDialog(id);
		}


		return result;
	}
}
