/*
 * Lists the names of ItemSlot.sFonts in a single-choice list, checking the entry that equals the
 * caller's CURRENT_NAME extra. A click returns the intent's data uri with the clicked position
 * appended as its id, then finishes. The caller must read that id against the same sFonts order.
 */
package com.welmelio.android.ipbike.display;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.android.ipbike.IpBikeBaseList;
import com.welmelio.android.ipbike.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the system fonts and returns the clicked one. The id in the returned uri is the font's
 * position in ItemSlot.sFonts; the font named by CURRENT_NAME is shown checked.
 */
public class FontChooserActivity extends IpBikeBaseList {
	private static final Logger Logger = LoggerFactory.getLogger(FontChooserActivity.class);
	public static final String AUTHORITY = "com.welmelio.android.ipbike";
	public static final String FONT_NAME = "font";
	public static final Uri CONTENT_URI_FONT = Uri.parse("content://" + AUTHORITY + "/" + FONT_NAME);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Logger.info("FontChooserActivity onCreate");

		setContentView(R.layout.udi_list);
		((TextView) findViewById(R.id.udi_list_title)).setText(R.string.menu_set_font);

		// Gives onListItemClick a base uri to append to when the caller supplied none.
		if (getIntent().getData() == null) {
			getIntent().setData(CONTENT_URI_FONT);
		}
		String current = getIntent().getStringExtra(StyleChooserActivity.CURRENT_NAME);

		ArrayList<String> names = new ArrayList<String>();
		for (FontListParser.SystemFont font : ItemSlot.sFonts) {
			names.add(font.name);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A null or unknown current name gives -1 here, and then nothing is checked.
		if (names.indexOf(current) >= 0) {
			getListView().setItemChecked(names.indexOf(current), true);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), position);
		Logger.info("Font clicked uri :{}", uri);
		setResult(RESULT_OK, new Intent().setData(uri));
		finish();
	}
}
