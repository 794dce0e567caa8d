package com.welmelio.android.ipbike.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeApplication.MyMainState;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.TripPlotHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActivity extends IpBikeBaseMapActivity implements
		SensorEventListener, TapDetector.IOnTapDetected {

	private static final Logger Logger = LoggerFactory
			.getLogger(DisplayActivity.class);

	protected LinearLayout mCustomMainLayout;
	protected int mFileIndex;
	protected TripPlotHelper mTripPlotHelper;

	protected boolean mScreenLocked = false;
	protected boolean mOverrideActionBar = false;
	protected boolean mOverrideActionBarShow = false;
	protected ArrayList<File> mScreenFiles = null;
	protected Screen mScreen = null;
	protected boolean mEditing = false;
	protected boolean mEdited = false;
	protected ItemSlotStyle mCopyStyle = null;

	void doNext() {
		// At the last screen the two branches differ: while the service runs or a trip is active
		// the index wraps to 0, otherwise the user is asked whether to add a screen.
		if (mFileIndex == (mScreenFiles.size() - 1)) {
			// wrap to the first screen while the service is on or a trip is active,
			// otherwise offer to add a new screen
			if ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON)
					|| (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE)) {
				// Saved before the index changes, so any edits go to the screen being left and not
				// the one about to load.
				checkSaveScreen();
				mFileIndex = 0;
				mScreen.removeViews();
				mScreen.load(mScreenFiles.get(mFileIndex));
				switchDisplay(true);
				try {
					Logger.info("next to :{}", mScreen.mFile.getName());
				} catch (Exception e) {
				}
			} else {

				checkSaveScreen();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.add_new_screen_msg)
				.setCancelable(true)
				.setTitle(R.string.add_new_screen_title)
				.setPositiveButton(R.string.default_screen,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {
						mScreen.removeViews();
						mScreen = new Screen(
								mCtxt,
								mApp);
						File newFile = mApp
								.GetScreenFile(
										".txt",
										null,
										IpBikeApplication
										.isPortrait());
						mScreen.mFile = newFile;
						// Flagged as edited so the following checkSaveScreen treats the brand new,
						// empty screen as changed.
						mEdited = true;
						checkSaveScreen();
						mScreenFiles
								.add(newFile);
						// The new file was appended at the end and the index was on the last
						// entry, so one increment lands on the new screen.
						mFileIndex++;
						switchDisplay(true);
					}
				})
				.setNeutralButton(R.string.menu_load,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {

						File newFile = mApp
								.GetScreenFile(
										".txt",
										"*",
										IpBikeApplication
										.isPortrait());
						if (newFile != null) {
							// Only the picker is started here; the chosen file comes back through
							// onActivityResult request code 1 and is just stored in
							// mNewScreenFile.
							Intent intent = new Intent(
									"org.openintents.action.PICK_FILE");
							intent.setClass(
									mApp,
									FileSelector.class);
							intent.setData(Uri.fromFile(
									newFile));
							intent.putExtra(
									"org.openintents.extra.TITLE",
									mCtxt.getString(R.string.load_screen));
							intent.putExtra(
									"com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW",
									false);
							intent.putExtra(
									"com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE",
									false);
							intent.putExtra(
									"com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT",
									false);
							intent.putExtra(
									"FILE_EXTENSION",
									".txt");
							String[] excludes = new String[1] ;
							// The screen list file shares the .txt extension, so it is hidden from
							// the picker.
							excludes[0] = "screens_list.txt";
							intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_EXCLUDE_LIST",excludes);
							startActivityForResult(
									intent,
									1);
						} else {
							Logger.error("Next screen load file null");
						}
					}
				})
				.setNegativeButton(R.string.all_items,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {

						mScreen.removeViews();
						mScreen = new Screen(mCtxt, mApp);
						File newFile = mApp
								.GetScreenFile(
										".txt",
										mCtxt.getString(R.string.all_items),
										IpBikeApplication
										.isPortrait());
						mScreen.mFile = newFile;
						mScreen.setAllItems();
						mEdited = true;
						checkSaveScreen();
						mScreenFiles
								.add(newFile);
						mFileIndex++;
						switchDisplay(true);
					}
				});
				AlertDialog newScreenDialog = builder.create();
				newScreenDialog.setOwnerActivity(this);
				newScreenDialog.show();
			}
		} else {
			checkSaveScreen();
			mFileIndex++;
			mScreen.removeViews();
			mScreen.load(mScreenFiles.get(mFileIndex));
			switchDisplay(true);
			Logger.info("next to :{}", mScreen.mFile.getName());
		}
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		// While locked every touch is consumed, so nothing underneath reacts.
		if (mScreenLocked) {
			return true;
		}

		if (mGestureDetector != null) {
			// The gesture detector gets the first look; views only see events it did not consume.
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	private GestureDetector mGestureDetector;

	protected void previous() {
		doPrevious();
	}

	protected void next() {
		doNext();
	}

	protected void up() {
		LogLayoutState(0, mScrollView, 0);
		// Each press backs out one level in priority order: copy-style mode, then editing, then
		// the forced action bar.
		if (mCopyStyle != null) {
			mCopyStyle = null;
			mApp.MyToast(getString(R.string.copy_style_mode_off), false);
		} else {
			if (mEditing) {
				mEditing = false;
				checkSaveScreen();
				setEditControls();
			} else {
				if (mOverrideActionBarShow) {
					mOverrideActionBarShow = false;
					configActionBar();
					setButtonState();
				}
			}
		}
	}

	protected void down() {
		LogLayoutState(0, mScrollView, 0);
		// The first press shows the action bar; only a second press enters editing, and only while
		// idle or paused.
		if (!mOverrideActionBarShow) {
			mOverrideActionBarShow = true;
			if(IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) mOverrideActionBar = true;
			configActionBar();
			setButtonState();
		} else {
			if (!mEditing) {
				if ((IpBikeApplication.getMainState() == MyMainState.IDLE)
						|| (IpBikeApplication.getMainState() == MyMainState.TRIP_PAUSED)) {
					mEditing = true;
					setEditControls();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(
				"DisplayActivity onActivityResult requestCode :{} resultCode :{} data :{}",
				Integer.toHexString(requestCode), resultCode, data);
		// A cancelled result is ignored for every request code, so earlier pending values stay
		// untouched.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				// Cleared even when the result is not OK, so a failed pick never reuses an older
				// file.
				mNewScreenFile = null;
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						String uriString;
						Uri inuri = data.getData();
						if (inuri != null) {
							uriString = inuri.getPath();

							if (uriString != null) {
								mNewScreenFile = new File(uriString);
								Logger.info("setting up mNewScreenFile :{}",
										mNewScreenFile.getName());
							}
						}
					}
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						String uriString;
						Uri inuri = data.getData();
						if (inuri != null) {
							uriString = inuri.getPath();

							if (uriString != null) {
								File newCalFile = new File(uriString);
								Logger.info(
										"testing Calibration with from :{}",
										newCalFile.getName());
								IpBikeApplication.sCalFile = newCalFile;
							}
						}
					}
				}
				break;
			case 258:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri inuri = data.getData();
					if (inuri != null) {

						// The last path segment is taken as the style name.
						mTripPlotHelper.selectStyle(inuri
								.getLastPathSegment());
					}
				}
				break;

			case 3:
				int group = IpBikeApplication.display_group;
				int line = IpBikeApplication.display_line;
				int item = IpBikeApplication.display_item;

				// The item id must be the decimal last path segment; anything else throws
				// NumberFormatException.
				int itemId = Integer.valueOf(data.getData()
						.getLastPathSegment());
				Logger.info(
						"DisplayActivity onActivityResult item select :{}:{}:{} id :{} :{}",
						group, line, item, itemId, Item.getItem(itemId).mName);

				// Holds 3 or 4, telling later code whether an item or a style choice is pending.
				mNewItemPosition = requestCode;
				mNewItemId = itemId;

				break;

			case 4:
				int styleGroup = IpBikeApplication.display_group;
				int styleLine = IpBikeApplication.display_line;
				int styleItem = IpBikeApplication.display_item;

				int styleId = Integer.valueOf(data.getData()
						.getLastPathSegment());
				Logger.info(
						"DisplayActivity onActivityResult style select :{}:{}:{} id :{} :{}",
						styleGroup, styleLine, styleItem, styleId,
						ItemSlotStyle.getStylesList().get(styleId).mUserName);

				mNewItemPosition = requestCode;
				mNewStyleId = styleId;

				break;

			}
		}

	}

	/**
	 * Walks the view tree depth first and returns the running count of views logged. For a root
	 * with two leaf children called with viewCount 0, it returns 3.
	 */
	public int LogLayoutState(int depth, View view, int viewCount) {
		if (view != null) {
			String pad = " ";
			for (int i = 0; i < depth; i++) {
				pad += " ";
			}
			// The padding is spliced into the format string so the depth shows as indentation.
			Logger.trace("LLS :{}:{}" + pad
							+ "{} {} v {} w {} lw {} h {} lh {}", viewCount, depth,
					view.getId(), view.toString(), view.getVisibility(),
					view.getWidth(), view.getLayoutParams().width,
					view.getHeight(), view.getLayoutParams().height);
			viewCount++;

			if (view instanceof ViewGroup) {

				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					viewCount = LogLayoutState(depth + 1, vg.getChildAt(i),
							viewCount);
				}
			}
		}
		return viewCount;
	}

	protected Sensor mProximitySensor = null;

	protected float mLastProximity = 100;
	PowerManager.WakeLock mTempWakeLock = null;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == mProximitySensor) {
			float proximity = event.values[0];
			Logger.trace("mProximitySensor :{}", proximity);
			// Only a falling reading wakes the screen. The start value of 100 means the first
			// reading below 100 also does.
			if (proximity < mLastProximity) {
				// getting closer
				Logger.info("mProximitySensor Brightening");
				wakeScreen();
			}
			// Updated on every event, so the next comparison is always against the latest reading.
			mLastProximity = proximity;
		}

	}


	private Runnable mTempWakeLockReleaser = new Runnable() {
		@SuppressWarnings("deprecation")
		public void run() {
			if( mTempWakeLock != null)
			{
				Logger.info("releaseing temp wake lock");
				mTempWakeLock.release();
				mTempWakeLock = null;
			}
		}

	};

	public void wakeScreen() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on even when it is off. ON_AFTER_RELEASE keeps it
		// on a little after the lock is released.
		int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE;
		if( mTempWakeLock == null)
		{
			mTempWakeLock = pm.newWakeLock(flags, "IpBike:Screen_Proximity_Wakeup");		
		}
		Logger.info("acquire temp wake lock");
		mTempWakeLock.acquire();
		// The release is delayed by sMinimumWakeTime seconds. For example, 5 becomes 5000 ms. Each
		// wake posts another releaser.
		mCustomMainLayout.postDelayed(mTempWakeLockReleaser, IpBikeApplication.sMinimumWakeTime*1000);
	}

	protected ScrollView mScrollView = null;
	protected EditText mMapPainPercentage = null;

	protected class FileNameTextWatcher implements TextWatcher {

		private EditText mEditText;

		public FileNameTextWatcher(EditText editText) {
			mEditText = editText;
		}

		public String mOriginal = null;
		public boolean mInError = false;

		@Override
		public void afterTextChanged(Editable s) {
			// The first text seen is kept as the original value.
			if (mOriginal == null) {
				mOriginal = s.toString();
			}
			String text = s.toString();
			mEditText.setError(null);
			// Check bad characters. 
			// \ / : * ? " < > |
			mInError = false;
			// These characters are rejected because many file systems do not allow them in file
			// names.
			if (text.contains("/")) {
				mInError = true;
			}
			if (text.contains("\\")) {
				mInError = true;
			}
			if (text.contains("\"")) {
				mInError = true;
			}
			if (text.contains(":")) {
				mInError = true;
			}
			if (text.contains("*")) {
				mInError = true;
			}
			if (text.contains("?")) {
				mInError = true;
			}
			if (text.contains(">")) {
				mInError = true;
			}
			if (text.contains("<")) {
				mInError = true;
			}
			if (text.contains("|")) {
				mInError = true;
			}
			if (mInError) {
				mEditText.setError(getString(R.string.bad_format));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	protected class PercentageTextWatcher implements TextWatcher {

		private EditText mEditText;

		public PercentageTextWatcher(EditText editText) {
			mEditText = editText;
		}

		public String mOriginal = null;
		public int mLastValue = 50;
		public boolean mInError = false;

		@Override
		public void afterTextChanged(Editable s) {
			// The first text seen seeds mLastValue. If it is empty or not a number, mLastValue
			// stays at 50.
			if (mOriginal == null) {
				mOriginal = s.toString();
				// remember the old value
				try {
					if (mOriginal != null) {
						if (mOriginal.length() > 0) {
							int val = Integer.valueOf(s.toString());
							mLastValue = val;
						}
					}
				} catch (NumberFormatException e) {
					Logger.warn("Original bad percentage got '{}'", s.toString(), e);
				}

			}
			mEditText.setError(null);
			String text = s.toString();
			int val = 50;
			try {
				val = Integer.valueOf(text);
				// Valid range is 10 to 90 inclusive. For example, "9" and "91" are errors while
				// "25" is applied.
				if (val < 10) {
					mInError = true;
				} else if (val > 90) {
					mInError = true;
				} else {
					mInError = false;
				}
			} catch (NumberFormatException e) {
				mInError = true;
				Logger.warn("Screen split bad percentage string was '{}'", text);
			}

			if (mInError) {
				mEditText.setError(getString(R.string.bad_map_percentage_format));
			} else {
				// check its different
				if( val != mLastValue) {
					// split has changed so lock it in
					mLastValue = val;
					mScreen.mMapPainPercentage = val;
					mEdited = true;
					positionDisplayFromScreen();
					setEditControls();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	protected TapDetector mTapDetector = null;
	protected File mNewScreenFile = null;
	protected int mNewItemId = -1;
	protected int mNewStyleId = -1;
	protected int mNewItemPosition = -1;

	private class SlowInitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Waits on its own monitor purely as a 2 second delay; an interrupt just shortens
				// it.
				synchronized (this) {
					this.wait(2000);
				}
			} catch (InterruptedException e) {
			}
			// delayedInit runs only if the units helper is not yet initialised.
			if (!UnitsHelperBase.sInitalised) {
				mApp.delayedInit();
			}

			doScreenAnalitics();
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			Logger.info("SlowInitTask::onPostExecute");
			// Runs on the UI thread after the background delay, so overlay changes are allowed
			// here.
			enableDynamicTrip();
			if (mMapRoute) {
				enableRouteOverlay(true);
				checkRoute();
			} else {
				disableRouteOverlay();
			}
			Logger.info("SlowInitTask::onPostExecute done route stuff.");
		}

		@Override
		protected void onPreExecute() {
			Logger.info("SlowInitTask::onPreExecute");
		}
	}

	Dialog mUnlockDialog = null;

	@Override
	public void onTapDetected(final int type, final String typeString) {

		// Posting with no delay moves the work onto the UI thread, which the lock and dialog
		// changes need.
		mCustomMainLayout.postDelayed(new Runnable() { 
			public void run() {
				Logger.trace(
						"onTapDetected :{}",
						typeString);
				// tap types that toggle the screen lock
				switch (type) {
				case 9:
				case 10:
				case 12:
				case 17:
				case 18:
				case 20:
					// The detector is stopped before the lock toggles, and any open unlock dialog
					// is dismissed.
					if (mTapDetector != null) { mTapDetector.stop(); }
					mScreenLocked = !mScreenLocked;
					doScreenLock();
					try {
						if (mUnlockDialog != null) {
							mUnlockDialog.dismiss();
							mUnlockDialog = null;
						}
					} catch ( Exception e2) {}
					break;
				default:
					break;
				}
			}
		}, 0);
	}

	/**
	 *  Scales a float and rounds it half away from zero to an int.
	 */
	public int toScaledInt(float floatColor,float scale) {
		// Example with scale 255: 0.5 gives 127.5 + 0.5 = 128.0, which becomes 128. -0.5 gives
		// -128.0, which the cast toward zero keeps as -128.
		if (floatColor < 0.00) {
			floatColor = (float) ((floatColor * scale) -0.5);
		} else {
			floatColor = (float) ((floatColor * scale) +0.5);
		}		      
		return (int) floatColor;
	}	


    public void doScreenshot() {

    	File file = IpBikeApplication.GetNewScreenShotFile();
    	if (file != null) {
    		try {

            	View rootView = getWindow().getDecorView().getRootView();
            	rootView.setDrawingCacheEnabled(true);
            	// The bitmap is copied before the drawing cache is disabled, because disabling it
            	// discards the cache bitmap.
            	Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            	rootView.setDrawingCacheEnabled(false);

                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                //Flush the stream
                fos.flush();
                //Do not forget to close the stream
                fos.close();
                // Size is shown in whole kilobytes. For example, 2047 bytes shows as 1.
                Logger.info("captured screenshot to :{} size :{}k",file.getAbsolutePath(),(int)((double)file.length()/1024));
                // The file is scanned so it appears in the device gallery.
                MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null,
                		new MediaScannerConnection.OnScanCompletedListener() {
                				public void onScanCompleted(String path, Uri uri) {
                					Logger.debug("added to gallery path :{} uri :{}",path,uri);
                	}
                });

            } catch (Exception e) {
           		Logger.error("DisplayActivity::takeScreenshot exception", e );
           		AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "takeScreenshot",
           				new String[] { "path :"+ file.getAbsolutePath(), null, null });
			}    		
    	} else {
    		Logger.error("DisplayActivity::takeScreenshot Failed to get image file for screenshot");
    	}
    }
}
