/*
 * Lists every item of ItemUserDef.getItemList() with its display group and name joined by " : ". A
 * click returns the intent's data uri with the clicked position appended as its id, then finishes.
 * The caller must look that id up in the same list order.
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
 * Lists all display items and returns the clicked one. The id in the returned uri is the item's
 * position in ItemUserDef.getItemList().
 */
public class ItemChooserActivity extends IpBikeBaseList {
	private static final Logger Logger = LoggerFactory.getLogger(ItemChooserActivity.class);
	public static final String AUTHORITY = "com.welmelio.android.ipbike";
	public static final String ITEM_NAME = "item";
	public static final Uri CONTENT_URI_ITEM = Uri.parse("content://" + AUTHORITY + "/" + ITEM_NAME);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Logger.info("ItemChooserActivity onCreate");

		setContentView(R.layout.udi_list);
		((TextView) findViewById(R.id.udi_list_title)).setText(R.string.menu_change_item);

		// Gives onListItemClick a base uri to append to when the caller supplied none.
		if (getIntent().getData() == null) {
			getIntent().setData(CONTENT_URI_ITEM);
		}

		ArrayList<String> names = new ArrayList<String>();
		for (Item item : ItemUserDef.getItemList()) {
			// A group "A" and name "B" show as "A : B". The list index here matches the
			// getItemList index.
			names.add(item.getDisplayGroup(this) + " : " + item.getDisplayName(this));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), position);
		Logger.info("Item clicked uri :{}", uri);
		setResult(RESULT_OK, new Intent().setData(uri));
		finish();
	}
}
