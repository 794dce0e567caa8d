/*
 * Shows one hint at a time in a dialog for each screen and remembers, in the "IpBikePrefs"
 * preferences under "NextHint" plus a screen index, which hint comes next or whether that screen's
 * hints are disabled. DoHints(Activity) maps the activity type to a hint set index from 0 to 6.
 * The three-argument DoHints loads the title and hint arrays into static fields and calls
 * displayHintDialog. The shared button listener advances or disables the hints, saves the new
 * value, dismisses the dialog and, for Next, shows the next hint. All state is static, so only the
 * most recently shown dialog is tracked, and releaseDialog clears the references when that dialog
 * goes away.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welmelio.android.ipbike.display.DisplayActivity;
import com.welmelio.android.ipbike.map.RouteActivity;
import com.welmelio.android.ipbike.plot.RidePlot;
import com.welmelio.android.ipbike.workout.StepEditor;
import com.welmelio.android.ipbike.workout.WorkoutEditor;
import com.welmelio.android.utils.SharedPreferencesCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HintsManager.
 * 
 * Shows the per screen hints in a dialog.
 * 
 */
public class HintsManager {

	private static final Logger Logger = LoggerFactory.getLogger(HintsManager.class);

	private static Dialog mDialog;
	private static Activity mAct;
	private static String[] mTitles;
	private static String[] mHints;
	private static int mIndex;
	private static int mNextHint;

	/**
	 * Order matters where types overlap, and the checks that compare exact class names skip
	 * subclasses, while instanceof checks also cover them. An activity matching none gets no
	 * hints. Every branch forces display, so a screen with disabled hints still shows a hint, with
	 * the checkbox ticked.
	 */
	public static void DoHints(Activity act) {
		if (act instanceof DisplayActivity) {
			DoHints(act, 0, true);
		} else if (act.getClass().getName().equals(BikesList.class.getName())) {
			DoHints(act, 1, true);
		} else if (act instanceof BikeEditor) {
			DoHints(act, 1, true);
		} else if (act.getClass().getName().equals(RouteActivity.class.getName())) {
			DoHints(act, 2, true);
		} else if (act instanceof RideHistoryListBase) {
			DoHints(act, 3, true);
		} else if (act instanceof RideHistoryTabs) {
			DoHints(act, 3, true);
		} else if (act instanceof RideEditor) {
			DoHints(act, 5, true);
		} else if (act.getClass().getName().equals(RidePlot.class.getName())) {
			DoHints(act, 4, true);
		} else if (act.getClass().getName().equals(StepEditor.class.getName())) {
			DoHints(act, 6, true);
		} else if (act.getClass().getName().equals(WorkoutEditor.class.getName())) {
			DoHints(act, 6, true);
		}
	}
	/**
	 * Without force, a screen whose stored value is negative shows nothing.
	 */
	public static void DoHints(Activity act, int index) {
		DoHints(act, index, false);
	}
	public static void DoHints(Activity act, int index, boolean force) {
		mDialog = null;

		mIndex = index;
		if (IpBikeApplication.sDisableHints) {
			return;
		}
		mAct = act;
		Resources res = mAct.getResources();
		mTitles = res.getStringArray(R.array.hints_titles);
		// An index outside 0 to 6 matches no case and leaves mHints as it was.
		switch (mIndex) {
			case 0:
				mHints = res.getStringArray(R.array.main_hints);
				break;
			case 1:
				mHints = res.getStringArray(R.array.bikes_hints);
				break;
			case 2:
				mHints = res.getStringArray(R.array.route_hints);
				break;
			case 3:
				mHints = res.getStringArray(R.array.ride_list_hints);
				break;
			case 4:
				mHints = res.getStringArray(R.array.plot_hints);
				break;
			case 5:
				mHints = res.getStringArray(R.array.ride_hints);
				break;
			case 6:
				mHints = res.getStringArray(R.array.workout_hints);
				break;
		}

		SharedPreferences mPrefs = mAct.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);

		// A value of 0 or more is the next hint to show. A negative value means disabled, and its
		// magnitude is the hint to resume from. It defaults to 0, the first hint.
		mNextHint = mPrefs.getInt("NextHint" + mIndex, 0);

		// For example, a stored -3 returns here when force is false. When force is true, hint 3 is
		// shown with the checkbox ticked.
		if (!force && (mNextHint < 0)) {
			// a negative index means the hints for this screen are disabled
			mAct = null;
			return;
		}
		displayHintDialog(mNextHint < 0);

	}

	private static View.OnClickListener mOnClickListener = new View.OnClickListener()
	{

		public void onClick(View v) {
			int show = 0;
			IpBikeApplication.clickFeedback(v);
			// Next shows the following hint and carries the checkbox state into the new dialog. OK
			// with the box ticked negates the position, for example 2 becomes -2. A 0 becomes -1
			// because -0 would still read as enabled.
			if (v == mBtNext) {
				show = 1;
				mNextHint++;
			} else if (v == mBtOk) {
				// a negative index disables the hints, -1 when at the first hint
				if (mCb.isChecked()) {
					mNextHint = -mNextHint;
					if (mNextHint == 0) {
						mNextHint = -1;
					}
				} else {
					mNextHint++;
				}
			}
			// Only a positive value can overflow here. For example, with 5 hints, moving on from
			// hint 4 gives 5, which wraps to 0.
			if (mNextHint >= mHints.length) {
				// done back round to the start
				mNextHint = 0;
			}

			SharedPreferences mPrefs = mAct.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor mPrefsEdit = mPrefs.edit();

			mPrefsEdit.putInt("NextHint" + mIndex, mNextHint);

			SharedPreferencesCompat.apply(mPrefsEdit);

			// Dismissal triggers releaseDialog through the dismiss listener, whose identity check
			// keeps the replacement dialog's references when Next shows one.
			if (null != mDialog) {
				try {
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("mDialog.dismiss()", e);
				}
			}

			if (show != 0) {
				displayHintDialog(mCb.isChecked());
			}
		}
	};

	private static Button mBtOk = null;
	private static Button mBtNext = null;
	private static CheckBox mCb = null;
	private static TextView mText = null;

	private static void displayHintDialog(boolean disable) {
		// In test releases the method returns right after creating the dialog, so nothing is
		// shown.
		mDialog = new Dialog(mAct);
		if (IpBikeApplication.sTestRelease) {
			// no hints shown in test releases
			return;
		}
		if (null != mDialog) {
			mDialog.setContentView(R.layout.hint_dialog);
			// The title comes from mTitles[mIndex], so hints_titles needs an entry for every index
			// used.
			mDialog.setTitle(mAct.getString(R.string.named_hints, mTitles[mIndex]));
			mBtOk = (Button) mDialog.findViewById(R.id.button_ok);
			mBtNext = (Button) mDialog.findViewById(R.id.button_next_hint);
			mCb = (CheckBox) mDialog.findViewById(R.id.checkBox1);
			mText = (TextView) mDialog.findViewById(R.id.hint_text);

			mCb.setChecked(disable);

			// mask off neagtive bit
			if (mNextHint < 0) {
				mNextHint = -mNextHint;
			}
			if (mNextHint >= mHints.length) {
				// done back round to the start
				mNextHint = 0;
			}
			mText.setText(Html.fromHtml(mHints[mNextHint]));

			mCb.setText(mAct.getString(R.string.named_disable_hints, mTitles[mIndex]));

			// ***** hookup the buttons
			mBtOk.setOnClickListener(mOnClickListener);
			mBtNext.setOnClickListener(mOnClickListener);

			mDialog.setOwnerActivity(mAct);
			final Dialog dialog = mDialog;
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					releaseDialog(dialog);
				}
			});
			mDialog.show();
		}
	}

	private static void releaseDialog(Dialog dialog) {
		// Fields are cleared only if this is still the tracked dialog, so a dismiss callback from
		// a replaced dialog leaves the newer dialog's references intact.
		if (mDialog == dialog) {
			mDialog = null;
			mAct = null;
			mBtOk = null;
			mBtNext = null;
			mCb = null;
			mText = null;
		}
	}

	/**
	 * Stores 0 for each index from 0 up to the number of hint titles, which re-enables every
	 * screen's hints and restarts each at its first hint.
	 */
	public static void reEanbleAllHints(Context ctxt) {
		SharedPreferences mPrefs = ctxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefsEdit = mPrefs.edit();

		int count = ctxt.getResources().getStringArray(R.array.hints_titles).length;
		for (int i = 0; i < count; i++) {
			mPrefsEdit.putInt("NextHint" + i, 0);
		}

		SharedPreferencesCompat.apply(mPrefsEdit);
	}

}
