/*
 * Common base for the app's activities. onCreate applies the language, wraps an IncomingHandler in
 * a Messenger, stores the application object and creates a ServiceTalker. onResume registers that
 * Messenger through the ServiceTalker and onPause unregisters it. While registered, a message with
 * what 75 is spoken or shown through the application's talkingToast. Options menus are delegated
 * to the application, and onCreateDialog builds the shared dialogs by id, including a one-time
 * warning when no SD card is found.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;

import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.openintents.distribution.DistributionLibraryActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base activity class for all iPbike Activities
 * We do some common things here
 */
public class IpBikeBaseActivity extends DistributionLibraryActivity {

	private static final Logger Logger = LoggerFactory.getLogger(IpBikeBaseActivity.class);

	protected Messenger mMessenger;
	/**
	 * Static because the static IncomingHandler has no activity instance to reach it through. Each
	 * onCreate assigns it again.
	 */
	protected static IpBikeApplication mApp;
    protected ServiceTalker mServiceTalker = null;
    

	// Our context
	protected Activity mCtxt;

	/**
	 * A static nested handler, so it holds no reference to the activity that created it.
	 */
	protected static class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 75: // text to speak from the service
				// Expects msg.obj to be a Bundle whose "string" entry holds the text to speak.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtxt = this;
		IpBikeApplication.doLanguage(this);
		mMessenger = new Messenger(new IncomingHandler());

		mApp = (IpBikeApplication) getApplicationContext();

		mDistribution.setFirst(100, 100);

        // Created last in onCreate and used by onPause and onResume, so subclasses must call
        // super.onCreate first.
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
		// Pauses the talker and the application before unregistering the messenger, the reverse of
		// onResume's order.
		mServiceTalker.onPause();
		mApp.onPause();
		mServiceTalker.unRegisterCurentActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mServiceTalker.onResume();
        mServiceTalker.registerCurentActivity(mMessenger);

		
		mApp.onResume();
		// The warning is skipped once sDoneNoSDWarning is set, which happens when the dialog is
		// built, so it appears at most once while that static flag stays true.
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
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder b;
		switch (id) {
		case IpBikeApplication.KEY_DIALOG:
			return new KeyDialog(IpBikeBaseActivity.this);
		case IpBikeApplication.APM_DIALOG:
			return new APMDialog(IpBikeBaseActivity.this);
		case IpBikeApplication.APM_VERSION_DIALOG:
			return new APMVersionDialog(IpBikeBaseActivity.this);
		case IpBikeApplication.NO_SD_CARD: // no SD card
			// The flag is set when the dialog is created, not when OK is tapped.
			// setCancelable(false) means Back cannot close it, and the empty OK listener only lets
			// the button close it.
			IpBikeApplication.sDoneNoSDWarning = true;
			b = new AlertDialog.Builder(IpBikeBaseActivity.this).setMessage(R.string.no_sd_card_msg).setCancelable(false).setTitle(R.string.no_sd_card_title).setPositiveButton(
					R.string.bt_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			return b.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Reload the current Activity
	 * 
	 */
	public void reload() {
		// Restarts the same screen with its original intent. overridePendingTransition(0, 0)
		// around finish() and the NO_ANIMATION flag keep the swap from animating.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
}
