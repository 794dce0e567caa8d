/*
 * Shows an error message passed in through intent extras, with an optional title, on a screen with
 * two buttons. onCreate reads the message, the title and a no-support flag from the launching
 * intent. It picks plain or html rendering by looking for an "<html>" marker, and always renders
 * into the TextView while hiding the WebView. The OK button just closes the screen. The support
 * button opens the support preferences screen and then closes this one.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays an error message, optionally as html, with an optional button
 * leading to the support preferences.
 */
public class ErrorMessage extends IpBikeBaseActivity {
	private static final Logger Logger = LoggerFactory.getLogger(ErrorMessage.class);

	// The intent extra Strings
	public static final String EXTRA_ERROR = "com.welmelio.android.ipbike.EXTRA_ERROR";
	/**
	 * A null or empty title leaves the title text set by the layout.
	 */
	public static final String EXTRA_TITLE = "com.welmelio.android.ipbike.EXTRA_TITLE";
	/**
	 * Read as a boolean with default false, so the support button only disappears when a caller
	 * sets it to true.
	 */
	public static final String EXTRA_NO_SUPPORT = "com.welmelio.android.ipbike.EXTRA_NO_SUPPORT";

	// our Context
	public Activity mCtxt;

	public TextView mErrorMessage;
	public TextView mTitle;
	public WebView mErrorWebMessage;
	public Button mOkBt;
	public Button mSupportBt;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.trace("ErrorMessage:onCreate");

		// Save our context
		mCtxt = this;

		setContentView(R.layout.error_message);

		mOkBt = (Button) findViewById(R.id.button_ok);
		mOkBt.setOnClickListener(m_on_click_ok);

		mSupportBt = (Button) findViewById(R.id.button_support);
		mSupportBt.setOnClickListener(m_on_click_support);

		mErrorMessage = (TextView) findViewById(R.id.error_message);
		mTitle = (TextView) findViewById(R.id.error_title);
		mErrorWebMessage = (WebView) findViewById(R.id.error_web_message);

		Intent intent = getIntent();
		String errorMessage = intent.getStringExtra(EXTRA_ERROR);
		String title = intent.getStringExtra(EXTRA_TITLE);
		boolean no_support = intent.getBooleanExtra(EXTRA_NO_SUPPORT, false);
		boolean showAsHtml = false;
		Logger.trace("Error :{}", errorMessage);
		// A missing message is shown as an empty text rather than skipped.
		if (null != errorMessage) {
			// Only the literal "<html>" tag switches on html parsing, so a message like
			// "<b>Low</b>" without it shows its tags as plain characters.
			showAsHtml = errorMessage.contains("<html>");
		} else {
			errorMessage = "";
		}
		if ((null != title) && (title.length() > 0)) {
			mTitle.setText(title);
		}
		// Both branches fill the TextView and hide the WebView, so they differ only in whether the
		// text goes through Html.fromHtml.
		if (showAsHtml) {
			Spanned message = Html.fromHtml(errorMessage);

			mErrorMessage.setText(message);

			mErrorMessage.setVisibility(View.VISIBLE);
			mErrorWebMessage.setVisibility(View.GONE);

		} else {
			mErrorMessage.setText(errorMessage);
			mErrorMessage.setVisibility(View.VISIBLE);
			mErrorWebMessage.setVisibility(View.GONE);
		}
		if (no_support) {
			mSupportBt.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener m_on_click_ok = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();

		}
	};

	private View.OnClickListener m_on_click_support = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			// The action string comes from the key_support_preferences resource while the class is
			// set explicitly to PreferencesFromXml, and finish() follows so Back does not return
			// to this error.
			Intent launchPreferencesIntent = new Intent(getString(R.string.key_support_preferences)).setClass(mCtxt,
					PreferencesFromXml.class);
			startActivity(launchPreferencesIntent);
			finish();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}
}
