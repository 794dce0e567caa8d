/*
 * Base for the app's expandable-list screens, with the same lifecycle work as IpBikeBaseActivity:
 * language, a Messenger around an IncomingHandler, the application object and a ServiceTalker in
 * onCreate, registration in onResume and unregistration in onPause. Here the handler is an inner
 * class reading the instance mApp, so the application reference is per activity rather than
 * static. The class also defines extra keys and result codes that list screens use for next and
 * previous navigation. The options menu and the shared dialogs are handled as in the base
 * activity.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;

import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.openintents.distribution.DistributionLibraryExpandableListActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikeBaseExpandableList extends DistributionLibraryExpandableListActivity {
	private static final Logger Logger = LoggerFactory.getLogger(IpBikeBaseExpandableList.class);
    protected ServiceTalker mServiceTalker = null;


    // Intent extra return value for next and previous
	public final static String EXTRA_CAN_DO_NEXT = "CAN_DO_NEXT";
	/**
	 * The two keys tell a screen whether next and previous navigation is possible.
	 */
	public final static String EXTRA_CAN_DO_PREVIOUS = "CAN_DO_PREVIOUS";

	// Result codes for next and previous
	public final static int RESULT_CODE_PREVIOUS = 2;

	/**
	 * Result codes 2 and 4 differ from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell
	 * navigation apart from a plain close.
	 */
	public final static int RESULT_CODE_NEXT = 4;

	// Binding to the service handles
	protected Messenger mMessenger;
	protected IpBikeApplication mApp;

	// Our context
	protected Activity mCtxt;

	/**
	 * An inner class, so it keeps a reference to this activity for as long as the Messenger holds
	 * it, and it reads this activity's mApp.
	 */
	protected class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 75: // text to speak from the service
				// msg.obj must be a Bundle carrying the text under "string".
				Bundle b = (Bundle) msg.obj;
				String arg = b.getString("string");
				mApp.talkingToast(arg, false);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtxt = this;
		IpBikeApplication.doLanguage(this);
		// Created here so that onResume has a Messenger to register.
		mMessenger = new Messenger(new IncomingHandler());

		mApp = (IpBikeApplication) getApplicationContext();

		mDistribution.setFirst(100, 100);

		// onPause and onResume use this talker, so subclasses must call super.onCreate.
		mServiceTalker = new ServiceTalker(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mApp.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mApp.onOptionsItemSelected(this, item);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mServiceTalker.onPause();
		mApp.onPause();
		// Unregisters after pausing the talker and the application, undoing onResume's steps in
		// reverse.
		mServiceTalker.unRegisterCurentActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mServiceTalker.onResume();
		mServiceTalker.registerCurentActivity(mMessenger);
		mApp.onResume();
		// Shares the static flag with IpBikeBaseActivity, so once either base class has built the
		// warning, neither shows it again.
		if (!IpBikeApplication.sDoneNoSDWarning && !IpBikeApplication.CheckSdCard()) {
			Logger.info("About to show no SD Card dialog");
			showDialog(IpBikeApplication.NO_SD_CARD);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnaliticsWrapper.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnaliticsWrapper.onEndSession(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This is to let the activity manage it's own state.
		// so we need to call the super version then the rest is up to
		// the activity.
		// the are no savable resorces at this level.
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder b;
		switch (id) {
		case IpBikeApplication.KEY_DIALOG:
			return new KeyDialog(this);
		case IpBikeApplication.APM_DIALOG:
			return new APMDialog(this);
		case IpBikeApplication.APM_VERSION_DIALOG:
			return new APMVersionDialog(this);
		case IpBikeApplication.NO_SD_CARD: // no SD card
			// Setting the flag on creation means the warning counts as done even before the user
			// taps OK.
			IpBikeApplication.sDoneNoSDWarning = true;
			b = new AlertDialog.Builder(this).setMessage(R.string.no_sd_card_msg).setCancelable(false).setTitle(R.string.no_sd_card_title).setPositiveButton(
					R.string.bt_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			return b.create();
		}
		return super.onCreateDialog(id);
	}


}
