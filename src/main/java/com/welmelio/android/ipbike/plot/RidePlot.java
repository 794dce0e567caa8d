/*
 * Shows one ride as a set of stacked plots on a landscape screen, and lets the user edit, save and
 * share the rendered image. onCreate reads the ride URI from an ACTION_PLOT intent, builds a
 * BikeAccDate and starts SetupPlotTask. That task waits in the background for the shared
 * IppActivity ride history to finish loading, then creates the TripPlotHelper that context menus,
 * saving, sending, trimming and splitting go through. Dialogs are created by ID in onCreateDialog,
 * and save or send results come back through onActivityResult. The altitude recalibration tasks
 * back up, change and save the ride file, then restart this screen with the same intent, while
 * trim and split finish it.
 */
package com.welmelio.android.ipbike.plot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.welmelio.android.ipbike.HintsManager;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeBaseActivity;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.IconifiedText;
import com.welmelio.android.utils.IconifiedTextListAdapter;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RidePlot extends IpBikeBaseActivity {
	private static final Logger Logger = LoggerFactory.getLogger(RidePlot.class);

	/**
	 * Sizes the plot array; onCreate binds exactly four view IDs, so changing this needs matching
	 * views in the layout and matching lines in onCreate.
	 */
	private static final int PLOT_COUNT = 4;

	/**
	 * Dialog IDs passed to showDialog and matched in onCreateDialog; any ID not listed there falls
	 * through to the base class, so these must stay distinct.
	 */
	protected static final int PROGRESS_BAR_DIALOG = 4;
	protected static final int WHERE_DIALOG_ID = 5;
	protected static final int ALTITUDE_DIALOG_ID = 6;
	protected static final int MANUAL_DIALOG_ID = 7;
	protected static final int TRIM_DIALOG_ID = 8;
	protected static final int SPLIT_DIALOG_ID = 9;

	// The plots
	protected MyXYPlot[] mTripPlot;
	/**
	 * mLastUri and mRideData let onCreate skip a reload when it runs again with the same URI on
	 * this same object; on a new instance both start null, so the check fails.
	 */
	protected Uri mUri = null;
	protected Uri mLastUri;
	protected BikeAccDate mRideData;
	RidePlot mMe;
	public static final String ACTION_PLOT = "com.welmelio.android.ipbike.ACTION_PLOT";

	/**
	 * Send state shared between send(), the where-dialog click handler and doSendDone(). mSendList
	 * and mAdapter are filled in the same loop, so a list position in the dialog indexes the
	 * matching ResolveInfo.
	 */
	Dialog mWhereAlert = null;
	CharSequence mWhereList[];
	IconifiedTextListAdapter mAdapter;
	String mSendType = null;
	Uri mFileUri = null;
	Intent mSendIntent = null;
	List<ResolveInfo> mSendList = null;
	SetupPlotTask mTask;
	SplitRideTask mSplitRideTask;
	TrimRideTask mTrimTask;
	ReCalibrateAltitudeManual mRecalManualTask;
	ReCalibrateAltitudeInternet mRecalManualInternet;
	/**
	 * Null until SetupPlotTask's background step creates it; the lifecycle hooks check for null,
	 * but the context menu, activity result and event logging paths call it directly.
	 */
	protected TripPlotHelper mTripPlotHelper;
	/**
	 * Set by the trim dialog buttons just before TrimRideTask starts and read on its background
	 * thread.
	 */
	boolean mUpdateDb;
	/**
	 * Set by the split dialog buttons just before SplitRideTask starts and read on its background
	 * thread.
	 */
	boolean mDeleteOriginal = false;
	/**
	 * Written by doRecalibrate before ReCalibrateAltitudeManual starts and read in its background
	 * step; the manual dialog passes the same value for both.
	 */
	int mStartAltitudeOffset = 0;
	int mEndAltitudeOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMe = this;
		// Non-square screens are forced to sensor landscape, and the setup below runs only on a
		// square screen or once the configuration is already landscape; otherwise nothing is
		// loaded.
		if (!mApp.sSquareScreen) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		if (mApp.sSquareScreen || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			Logger.debug("RidePlot onCreate()");
			HintsManager.DoHints(this, 4);

			Intent intent = getIntent();

			// Only ACTION_PLOT intents load a ride; any other action leaves the content view
			// unset.
			if (ACTION_PLOT.equals(intent.getAction())) {

				mUri = intent.getData();

				setContentView(R.layout.ride_plot);

				// Order matters: the last element is the only plot that onCreateContextMenu
				// serves.
				mTripPlot = new MyXYPlot[PLOT_COUNT];
				mTripPlot[0] = (MyXYPlot) findViewById(R.id.ride_plot);
				mTripPlot[1] = (MyXYPlot) findViewById(R.id.ride_plot_1);
				mTripPlot[2] = (MyXYPlot) findViewById(R.id.ride_plot_2);
				mTripPlot[3] = (MyXYPlot) findViewById(R.id.ride_plot_3);

				// Plots stay hidden until the helper's setVisibility call in
				// SetupPlotTask.onPostExecute, so half-built series are never shown.
				for (int i = 0; i < mTripPlot.length; i++) {
					mTripPlot[i].setVisibility(View.INVISIBLE);
				}

				 if( mLastUri != null && mLastUri.equals(mUri) &&
				 mRideData != null) {
				 Logger.trace("RidePlot onCreate() Using LastUri");
				 return;
				 }
				mLastUri = mUri;

				// mDescription, mOrd and mActiveTime on this object are read later by the send
				// paths.
				mRideData = new BikeAccDate(this, (IpBikeApplication) this.getApplication(), mUri);

				// The ride history comes from a static accessor and may still be loading;
				// SetupPlotTask waits for it instead of blocking the UI thread.
				IppActivity ride = IppActivity.getRideHistory();
				mTask = new SetupPlotTask();
				mTask.execute(ride);

			}
		} else {
			Logger.debug("RidePlot onCreate() not Landscape");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("RidePlot onResume");
		// Before SetupPlotTask's background step finishes, the helper does not exist and these
		// forwards are skipped.
		if (mTripPlotHelper != null) {
			mTripPlotHelper.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("RidePlot onPause");
		if (mTripPlotHelper != null) {
			mTripPlotHelper.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This only drops the reference; the AsyncTask itself is not cancelled here.
		mTask = null;
		Logger.trace("RidePlot onDestroy");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// mTripPlot is set only on the ACTION_PLOT landscape path of onCreate; only the last plot
		// gets the helper's menu.
		if (v == mTripPlot[mTripPlot.length - 1]) {
			mTripPlotHelper.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mTripPlotHelper.onContextItemSelected(item);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// With Activity.showDialog, onCreateDialog runs only the first time an ID is shown, and
		// later shows reuse the dialog built here.
		switch (id) {
		case PROGRESS_BAR_DIALOG:
			AlertDialog.Builder progbuild = new AlertDialog.Builder(this);
			// A message-only dialog that cannot be dismissed with Back.
			progbuild.setTitle("").setMessage(mCtxt.getString(R.string.progress_loading)).setCancelable(false);

			return progbuild.create();
		case WHERE_DIALOG_ID:
			Logger.trace("RidePlot Create() WHERE_DIALOG_ID");
			// Lists the apps found by send(); the chosen app gets a new ACTION_SEND intent aimed
			// at its component.
			mWhereAlert = new Dialog(mCtxt);
			mWhereAlert.setContentView(R.layout.icontext_list_dialog);

			mWhereAlert.setTitle(R.string.where_dialog_title);
			Button cancelButton0 = (Button) mWhereAlert.findViewById(R.id.button_cancel);
			final ListView whereListView = (ListView) mWhereAlert.findViewById(R.id.icontext_list);
			whereListView.setAdapter(mAdapter);
			whereListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					String addon = "";
					// The ride description becomes the text, title and subject; it stays empty
					// when there is no description.
					if ((mRideData.mDescription != null) && (mRideData.mDescription.length() > 0)) {
						addon = mRideData.mDescription;
					}
					// Unlike the query intent in send(), this one carries the file URI as data
					// with the MIME type and a read grant, so the target app can open the image.
					Intent send = new Intent(android.content.Intent.ACTION_SEND);
					send.setDataAndType(mFileUri, mSendType);
					send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					send.putExtra(Intent.EXTRA_STREAM, mFileUri);
					// no text extras for Google Docs
					if (!mSendList.get(position).activityInfo.packageName.equals("com.google.android.apps.docs")) {
						send.putExtra(android.content.Intent.EXTRA_TEXT, addon);
						send.putExtra(android.content.Intent.EXTRA_TITLE, addon);
						send.putExtra(android.content.Intent.EXTRA_SUBJECT, addon);
					}
					// setClassName sets an explicit component, which doSendDone later reads for
					// analytics.
					send.setClassName(mSendList.get(position).activityInfo.packageName, mSendList.get(position).activityInfo.name);
					mSendIntent = send;
					// A dismiss that fails with IllegalArgumentException is logged and ignored, so
					// the send still goes ahead.
					try {
						mWhereAlert.dismiss();
					} catch (IllegalArgumentException e) {
						Logger.error("RidePlot send", e);
					}
					// mSendIntent was just assigned, so doSendDone always runs here.
					mAdapter = null;
					if (mSendIntent != null) {
						doSendDone();
					}
				}
			});

			// Cancel only closes the dialog; the send state is left as it is.
			cancelButton0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mApp.clickFeedback(v);
					try {
						mWhereAlert.dismiss();
					} catch (IllegalArgumentException e) {
						Logger.error("bike_chooser_0", e);
					}
				}
			});
			return mWhereAlert;

		case ALTITUDE_DIALOG_ID:
			return reCalibrateAltitude();

		case MANUAL_DIALOG_ID:
			return ManualOffsetDialog();

		case TRIM_DIALOG_ID:
			return trimRide();

		case SPLIT_DIALOG_ID:
			return splitRide();

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.trace("RidePlot onConfigurationChanged :{}", newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.trace("RidePlot onActivityResult resultCode :{}", resultCode + " data :" + data);
		// Acts only on RESULT_OK with a data URI that has a non-null path. SELECT_STYLE passes
		// just the last path segment, for example "b" from a path "/a/b", to selectStyle.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					String uriString = uri.getPath();
					if (uriString != null) {
						if (requestCode == TripPlotHelper.SELECT_STYLE) {
							mTripPlotHelper.selectStyle(uri.getLastPathSegment());
						} else {
							// A content-scheme URI is written through a stream, while any other
							// scheme is written to the path as a file; after saving, a SEND
							// request goes on to share the same URI.
							if(uri.getScheme().equals("content"))
							{
								mTripPlotHelper.savePlotStream(uri);
							} else
							{
								mTripPlotHelper.savePlot(uriString);
							}
							if (requestCode == TripPlotHelper.SEND) {
								send(uri);
							} else {
								logPlotEvent("RidePlot_SaveAs");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Requires the helper to exist; every value is turned into a string by concatenating it with
	 * "".
	 */
	private void logPlotEvent(String text) {
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.clear();
		parms.put("mDataSize", "" + mTripPlotHelper.mDataSize);
		parms.put("mTimeAxis", "" + mTripPlotHelper.mTimeAxis);
		parms.put("sPlotXSize", "" + mApp.getPlotXSize());
		parms.put("sPlotYSize", "" + mApp.getPlotYSize());
		AnaliticsWrapper.logEvent(text, parms);
	}

	/**
	 * Builds a typeless-data ACTION_SEND intent with type image/png only to ask which activities
	 * can take it. The intent actually sent is built when the user picks an entry in the where
	 * dialog.
	 */
	public void send(Uri fileUri) {
		String addon = "";
		if ((mRideData.mDescription != null) && (mRideData.mDescription.length() > 0)) {
			addon = mRideData.mDescription;
		}
		Logger.info("RidePlot fileUri '{}' Send desc: {}", fileUri, addon);
		mFileUri = fileUri;
		// The type is fixed to PNG whatever the file is, and it is reused by the click handler and
		// by doSendDone's analytics.
		mSendType = "image/png";

		Intent send = new Intent(android.content.Intent.ACTION_SEND);
		send.setType(mSendType);
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		send.putExtra(Intent.EXTRA_STREAM, mFileUri);
		// Extras are added only for a non-empty description, so the query matches apps with or
		// without text.
		if (addon.length() > 0) {
			send.putExtra(android.content.Intent.EXTRA_TEXT, addon);
			send.putExtra(android.content.Intent.EXTRA_TITLE, addon);
			send.putExtra(android.content.Intent.EXTRA_SUBJECT, addon);
		}

		try {
			PackageManager pm = getPackageManager();
			mAdapter = new IconifiedTextListAdapter(this);
			// Each match adds one label and icon to the adapter in list order, which keeps dialog
			// positions aligned with mSendList.
			mSendList = pm.queryIntentActivities(send, 0);
			mWhereList = new CharSequence[mSendList.size()];
			int counter = 0;
			for (ResolveInfo a : mSendList) {
				String text = a.loadLabel(pm).toString();
				Drawable icon = a.loadIcon(pm);
				String className = a.activityInfo.name;
				mWhereList[counter] = text;
				mAdapter.addItem(new IconifiedText(text, icon));
				counter++;
				Logger.debug("Send type :{} Name :{} activity :{}", mSendType, text, className);
			}
			showDialog(WHERE_DIALOG_ID);
			logPlotEvent("RidePlot_Send");
		} catch (android.content.ActivityNotFoundException ex) {
			Logger.trace("Send failed");
		}

	}

	public void doSendDone() {
		// Only runs with a chosen target. It logs the share to analytics, puts the description on
		// the clipboard, and then starts the target app.
		if (mSendIntent != null) {

			HashMap<String, String> parms = new HashMap<String, String>();
			parms.clear();
			parms.put("type", mSendType);
			// A fixed type index of 10 is always reported for sends from this screen.
			parms.put("type_index", "" + 10);
			parms.put("Action", mSendIntent.getAction());
			parms.put("ClassName", mSendIntent.getComponent().getClassName());
			parms.put("PackageName", mSendIntent.getComponent().getPackageName());
			// Distance and active time are reported in binned form taken from the ride data.
			parms.put("Distance", mRideData.mOrd.getDistanceBinned());
			parms.put("time", mRideData.mActiveTime.getTimeBinned());
			AnaliticsWrapper.logEvent("Application_Send", parms);

			String addon = "";
			if ((mRideData.mDescription != null) && (mRideData.mDescription.length() > 0)) {
				addon = mRideData.mDescription;
			}
			// The clipboard gets the description as plain text, or an empty string when there is
			// none; clipboard errors are logged and reported, and they do not stop the send.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				try {
					ClipData clip = ClipData.newPlainText("simple text", addon);
					clipboard.setPrimaryClip(clip);
				} catch (Exception e) {
					Logger.error("setupClipboard error new api", e);
					AnaliticsWrapper.caughtExceptionHandeler(e, "RideEditor", "setupClipboard", null);
				}
			}
			Logger.info("RidePlot send {}", mSendIntent);
			startActivity(mSendIntent);
		}
	}

	public Dialog reCalibrateAltitude() {
		// Offers three choices: Manual opens the offset dialog, online lookup starts the internet
		// task, and Cancel closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.rebase_altitude_msg).setCancelable(true).setTitle(R.string.rebase_altitude_title).setPositiveButton(R.string.manual, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				showDialog(MANUAL_DIALOG_ID);
			}
		}).setNeutralButton(R.string.online_lookup, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				doOnlineCalibration();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	protected void doOnlineCalibration() {
		// The ride history is fetched again here, and the task waits if it is still loading.
		IppActivity ride = IppActivity.getRideHistory();
		mRecalManualInternet = new ReCalibrateAltitudeInternet();
		mRecalManualInternet.execute(ride);
	}

	public Dialog trimRide() {
		// Both action buttons start the same TrimRideTask and differ only in mUpdateDb, which is
		// set before execute so the background step sees it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.trim_msg).setCancelable(true).setTitle(R.string.trim_title).setPositiveButton(R.string.trim_do_db, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mUpdateDb = true;
				mTrimTask = new TrimRideTask();
				mTrimTask.execute();
			}
		}).setNeutralButton(R.string.trim_no_db, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mUpdateDb = false;
				mTrimTask = new TrimRideTask();
				mTrimTask.execute();
			}
		}).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	public Dialog splitRide() {
		// Keep (positive) and Delete (neutral) start the same SplitRideTask and differ only in
		// mDeleteOriginal.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.split_msg).setCancelable(true).setTitle(R.string.split_title).setPositiveButton(R.string.bt_split_keep, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mDeleteOriginal = false;
				mSplitRideTask = new SplitRideTask();
				mSplitRideTask.execute();
			}
		}).setNeutralButton(R.string.bt_split_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mDeleteOriginal = true;
				mSplitRideTask = new SplitRideTask();
				mSplitRideTask.execute();
			}
		}).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	public Dialog ManualOffsetDialog() {
		String alert_title = getString(R.string.manual_offset_altitude_title);
		String alert_msg = getString(R.string.manual_offset_altitude_msg);
		String alert_hint = getString(R.string.manual_offset_altitude_hint);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(alert_title);

		alert.setMessage(alert_msg);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setHint(alert_hint);
		// The field starts at 0 and accepts signed whole numbers in display units.
		input.setText(String.valueOf(0));
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String new_val = input.getText().toString();
				try {
					// convert from display units to the internal altitude units
					int offset = (int)(Integer.valueOf(new_val) / UnitsHelperBase.sToAltitudeFactor);
					// A manual offset shifts the start and end of the ride by the same amount.
					doRecalibrate(offset,offset);
				} catch (NumberFormatException e) {
					Logger.error("ManualOffsetDialog NumberFormatException input :{}", new_val, e);
					AnaliticsWrapper.caughtExceptionHandeler(e, "ManualOffsetDialog", "NumberFormatException", new String[]{"new_val :"+new_val});
					Toast.makeText(getApplicationContext(), new_val + getString(R.string.range_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		return alert.create();
	}

	protected void doRecalibrate(int start, int end) {
		// The offsets are stored before execute, which makes them visible to the task's background
		// thread.
		mStartAltitudeOffset = start;
		mEndAltitudeOffset = end;
		IppActivity ride = IppActivity.getRideHistory();
		mRecalManualTask = new ReCalibrateAltitudeManual();
		mRecalManualTask.execute(ride);
	}

	/**
	 * Runs the slow helper construction off the UI thread, then fills and shows the plots on the
	 * UI thread.
	 */
	private class SetupPlotTask extends AsyncTask<IppActivity, Void, Void> {

		@Override
		protected Void doInBackground(IppActivity... params) {
			IppActivity ride = params[0];
			int count = 0;
			if (ride != null) {
				// Polls every 50 ms while holding the ride's monitor, which wait releases; count
				// is the number of polls, so 10 polls is about 500 ms. Interrupts are ignored and
				// the loop keeps going. A null ride skips the wait, but the helper is still built
				// with it.
				while (ride.isLoading()) {
					synchronized (ride) {
						try {
							ride.wait(50);
							count++;
						} catch (InterruptedException e) {
						}
					}
				}
			}
			Logger.trace("SetupPlotTask IppActivity wait count :{}", count);
			mTripPlotHelper = new TripPlotHelper(mApp, mCtxt, mTripPlot, params[0]);
			mTripPlotHelper.setRidePlot(mMe);

			return null;
		}

		@Override
		protected void onPreExecute() {
			Logger.trace("RidePlot onPreExecute Done.");
			// Starts a timed analytics event that onPostExecute ends once the plots are ready.
			AnaliticsWrapper.logEvent("RidePlot_loadtime", true);
		}

		@Override
		protected void onPostExecute(Void result) {
			// For each plot index, the series and range ticks are set before a relayout is
			// requested; setVisibility then reveals the plots.
			if (mTripPlotHelper != null) {
				mTripPlotHelper.InitHandler();
				mTripPlotHelper.setBtState();
				for (int i = 0; i < mTripPlot.length; i++) {
					mTripPlotHelper.tripPlotSetSeries(i);
					mTripPlotHelper.tweekRangeTicks(i);
					mTripPlot[i].requestLayout();
				}
				mTripPlotHelper.setVisibility();
				AnaliticsWrapper.endTimedEvent("RidePlot_loadtime");
				logPlotEvent("RidePlot_SetupPlotTask");
				Logger.trace("RidePlot onPostExecute Done.");
			}
		}
	}

	private class ReCalibrateAltitudeInternet extends AsyncTask<IppActivity, Void, Void> {

		@Override
		protected Void doInBackground(IppActivity... params) {
			// Waits for loading the same way SetupPlotTask does, then backs up the ride file
			// before the online recalibration changes it and saves it.
			IppActivity ride = params[0];
			int count = 0;
			if (ride != null) {
				while (ride.isLoading()) {
					synchronized (ride) {
						try {
							ride.wait(50);
							count++;
						} catch (InterruptedException e) {
						}
					}
				}
			}
			Logger.trace("ReCalibrateAltitudeInternet IppActivity wait count :{}", count);
			ride.backupIppFile();
			ride.doRecalibrateInternet();
			ride.saveIppFile();
			return null;
		}

		@Override
		protected void onPreExecute() {
			Logger.trace("ReCalibrateAltitudeInternet onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void result) {
			logPlotEvent("RidePlot_ReCalibrateAltitude");
			Logger.trace("RidePlot ReCalibrateAltitudeInternet Done.");
			// Restarts the screen with its original intent and no transition animation, so a new
			// instance runs onCreate again on the recalibrated ride.
			Intent startIntent = getIntent();
			overridePendingTransition(0, 0);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();

			overridePendingTransition(0, 0);
			startActivity(startIntent);

		}
	}
	
	private class ReCalibrateAltitudeManual extends AsyncTask<IppActivity, Void, Void> {

		@Override
		protected Void doInBackground(IppActivity... params) {
			// Same wait, backup and save sequence as the online task, but it applies the offsets
			// stored by doRecalibrate.
			IppActivity ride = params[0];
			int count = 0;
			if (ride != null) {
				while (ride.isLoading()) {
					synchronized (ride) {
						try {
							ride.wait(50);
							count++;
						} catch (InterruptedException e) {
						}
					}
				}
			}
			Logger.trace("ReCalibrateAltitudeManual IppActivity wait count :{}", count);
			ride.backupIppFile();
			ride.doRecalibrate(mStartAltitudeOffset,mEndAltitudeOffset);
			ride.saveIppFile();
			return null;
		}

		@Override
		protected void onPreExecute() {
			Logger.trace("ReCalibrateAltitudeManual onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void result) {
			logPlotEvent("RidePlot_ReCalibrateAltitude");
			Logger.trace("RidePlot ReCalibrateAltitudeManual Done.");
			// Same animation-free restart as the online task, so the plots show the offset
			// altitudes.
			Intent startIntent = getIntent();
			overridePendingTransition(0, 0);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();

			overridePendingTransition(0, 0);
			startActivity(startIntent);

		}
	}

	private class TrimRideTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Progress dialog shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog pd;

		@Override
		protected Void doInBackground(Void... params) {
			// The trim itself is delegated to the helper; mUpdateDb picks the trim variant chosen
			// in the dialog.
			if (mTripPlotHelper != null) {
				mTripPlotHelper.trimRide(mUpdateDb);
			} else {
				Logger.warn("trying to trim null mTripPlotHelper!");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			AnaliticsWrapper.logEvent("RidePlot_SaveTimed", true);
			pd = new ProgressDialog(mCtxt);
			pd.setTitle("");
			pd.setMessage(mCtxt.getString(R.string.progress_saving));
			pd.setCancelable(true);
			// Cancel only closes the dialog and logs it; the background trim keeps running, and
			// onPostExecute still finishes the screen.
			pd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Logger.info("onCancel");

				}
			});
			pd.setIndeterminate(true);

			pd.setOwnerActivity(mCtxt);
			pd.show();

			Logger.trace("RidePlot TrimRide onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void result) {
			// Sets the application's ride-editor exit flag before finishing; an exception from
			// dismiss or finish is logged and swallowed.
			try {
				pd.dismiss();
				AnaliticsWrapper.endTimedEvent("RidePlot_SaveTimed");
				mApp.sRideEditorExit = true;
				finish();
			} catch (Exception ignore) {
				Logger.warn("TrimRideTask onPostExecute error", ignore);
			}
			Logger.trace("RidePlot TrimRide onPostExecute Done.");

		}
	}

	private class SplitRideTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;

		@Override
		protected Void doInBackground(Void... params) {
			// The split is delegated to the helper, which receives the delete-original choice made
			// in the split dialog.
			if (mTripPlotHelper != null) {
				mTripPlotHelper.splitRideDoIt(mDeleteOriginal);
			} else {
				Logger.warn("trying to trim null mSplitPlotHelper!");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			AnaliticsWrapper.logEvent("SplitRide_SaveTimed", true);
			pd = new ProgressDialog(mCtxt);
			pd.setTitle("");
			pd.setMessage(mCtxt.getString(R.string.progress_saving));
			pd.setCancelable(true);
			// As with trimming, cancelling only closes the progress dialog and does not stop the
			// split.
			pd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Logger.info("onCancel");

				}
			});
			pd.setIndeterminate(true);

			pd.setOwnerActivity(mCtxt);
			pd.show();

			Logger.trace("RidePlot SplitRide onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void result) {
			// Same ending as TrimRideTask: dismiss the dialog, end the timed event, set the exit
			// flag and finish, with any exception logged.
			try {
				pd.dismiss();
				AnaliticsWrapper.endTimedEvent("SplitRide_SaveTimed");
				mApp.sRideEditorExit = true;
				finish();
			} catch (Exception ignore) {
				Logger.warn("SplitRideTask onPostExecute error", ignore);
			}
			Logger.trace("RidePlot SplitRide onPostExecute Done.");

		}
	}	
}
