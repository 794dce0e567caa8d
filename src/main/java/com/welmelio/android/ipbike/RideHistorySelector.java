/*
 * Lets the user filter trips by name, date range and, with advanced search on, a free SQL clause,
 * and pick a sort order. onResume refills the fields from the same IpBikePrefs keys that save
 * writes, so entries survive leaving the tab. The apply button runs save, which checks the dates,
 * builds the clause, test-runs it and sort order against the trips provider, and writes
 * preferences only when that query succeeds. Only then does it switch the parent TabActivity to
 * tab index 2.
 */
package com.welmelio.android.ipbike;

import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.welmelio.android.utils.SharedPreferencesCompat;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Selection tab of RideHistoryTabs. It builds a where clause on trips from a name, a date range
 * and (with advanced search) a free SQL clause, and stores it with the sort order in IpBikePrefs as
 * "RideHistorySelector_mWhere" and "RideHistorySelector_mSortOrder" for the other tabs.
 */
public class RideHistorySelector extends IpBikeBaseActivity {
	private static final Logger Logger = LoggerFactory.getLogger(RideHistorySelector.class);

	private EditText mNameText;
	private EditText mFromText;
	private EditText mToText;
	private EditText mExtraText;
	private Spinner mSortSpin;
	/**
	 * Parallel to R.array.ride_history_sort_items shown in the spinner: spinner position i selects
	 * mSortValues[i] as the ORDER BY text, so both arrays must keep the same order and length.
	 */
	private String[] mSortValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ride_history_selector);

		mNameText = (EditText) findViewById(R.id.rhs_name);
		mFromText = (EditText) findViewById(R.id.rhs_from);
		mToText = (EditText) findViewById(R.id.rhs_to);
		mExtraText = (EditText) findViewById(R.id.rhs_where);
		mSortSpin = (Spinner) findViewById(R.id.rhs_sort);
		mSortValues = getResources().getStringArray(R.array.ride_history_sort_values);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ride_history_sort_items,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSortSpin.setAdapter(adapter);

		((Button) findViewById(R.id.button_rhs_apply)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failed save leaves the user on this tab with the error shown on the offending
				// field.
				IpBikeApplication.clickFeedback(v);
				// show the result in the Selected tab
				if (save() && (getParent() instanceof TabActivity)) {
					((TabActivity) getParent()).getTabHost().setCurrentTab(2);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
		mNameText.setText(prefs.getString("RideHistorySelector_mName", ""));
		mFromText.setText(prefs.getString("RideHistorySelector_mFrom", ""));
		mToText.setText(prefs.getString("RideHistorySelector_mTo", ""));
		mExtraText.setText(prefs.getString("RideHistorySelector_mExtra", ""));
		// Maps the stored sort text back to a spinner position, with "_id DESC" when nothing is
		// stored. A stored value missing from the array gives -1, which the next line clamps to
		// the first entry.
		int sort = Arrays.asList(mSortValues).indexOf(prefs.getString("RideHistorySelector_mSortOrder", "_id DESC"));
		mSortSpin.setSelection(Math.max(sort, 0));
		// When advanced search is off the extra field is hidden, and save ignores its text and
		// stores "" for it.
		mExtraText.setVisibility(IpBikeApplication.sAdvancedSearch ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rides only, then each filled field adds one clause, e.g.
	 * "(type = 1) AND (name LIKE '%hill%') AND (datetime >= '2020-01-01')". No fields gives "(type = 1)".
	 * A date not as yyyy-mm-dd or a clause the database refuses is marked on its field, and nothing is stored.
	 */
	private boolean save() {
		String name = mNameText.getText().toString().trim();
		String from = mFromText.getText().toString().trim();
		String to = mToText.getText().toString().trim();
		String extra = IpBikeApplication.sAdvancedSearch ? mExtraText.getText().toString().trim() : "";

		for (EditText date : new EditText[] { mFromText, mToText }) {
			// The group is optional, so an empty field passes, "2020-01-05" passes and "2020-1-5"
			// fails. Only the shape is checked, not the digit ranges.
			if (!date.getText().toString().trim().matches("(\\d{4}-\\d\\d-\\d\\d)?")) {
				// Stops at the first bad field, so the To field is not checked while From is
				// wrong.
				date.setError(date.getHint());
				return false;
			}
		}
		StringBuilder where = new StringBuilder();
		// The name is wrapped in % for a substring match and escaped, so a quote in a name such as
		// O'Neil is doubled inside the literal.
		if (name.length() > 0) {
			where.append(" AND (name LIKE ").append(DatabaseUtils.sqlEscapeString("%" + name + "%")).append(")");
		}
		if (from.length() > 0) {
			where.append(" AND (datetime >= ").append(DatabaseUtils.sqlEscapeString(from)).append(")");
		}
		// Appending " 23:59:59" makes the end day inclusive. For datetime text like "2020-01-05
		// 18:00:00", the string comparison with "2020-01-05 23:59:59" still passes.
		if (to.length() > 0) {
			where.append(" AND (datetime <= ").append(DatabaseUtils.sqlEscapeString(to + " 23:59:59")).append(")");
		}
		// The free clause goes in unescaped, inside its own parentheses. Text the database cannot
		// compile is caught by the test query below.
		if (extra.length() > 0) {
			where.append(" AND (").append(extra).append(")");
		}
		// Every added clause begins with " AND ", so prefixing the rides-only clause always yields
		// a valid expression.
		String mWhere = "(type = 1)" + where;
		// getSelectedItemPosition is -1 when nothing is selected; clamping to 0 keeps the array
		// index in range.
		String mSortOrder = mSortValues[Math.max(mSortSpin.getSelectedItemPosition(), 0)];
		try {
			// Asks only for _id and closes the cursor at once. Its only job is to make the
			// database compile the where clause and sort order before anything is stored. The
			// error goes on the extra field because the other clauses come from escaped or
			// shape-checked values.
			getContentResolver().query(IpBikeDbProvider.CONTENT_URI_TRIPS, new String[] { "_id" }, mWhere, null, mSortOrder).close();
		} catch (SQLiteException e) {
			mExtraText.setError(e.getMessage());
			return false;
		}
		Logger.info("RideHistorySelector where :{} sort :{}", mWhere, mSortOrder);

		// The raw field text is stored beside the built clause so onResume can refill the fields.
		// Other tabs read only the where and sort keys.
		SharedPreferences.Editor editor = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit();
		editor.putString("RideHistorySelector_mName", name);
		editor.putString("RideHistorySelector_mFrom", from);
		editor.putString("RideHistorySelector_mTo", to);
		editor.putString("RideHistorySelector_mExtra", extra);
		editor.putString("RideHistorySelector_mWhere", mWhere);
		editor.putString("RideHistorySelector_mSortOrder", mSortOrder);
		SharedPreferencesCompat.apply(editor);
		return true;
	}
}
