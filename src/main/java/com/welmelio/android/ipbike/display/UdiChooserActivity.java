/*
 * Shows the user-defined items held by ItemUserDef in a plain list, and either hands a chosen one
 * back to the caller or opens it in UdiEditor. onCreate picks the mode from the launching intent's
 * action and makes sure the intent carries a base URI. onResume reloads mItems and builds a new
 * adapter each time the screen comes back, so changes made in the editor appear. Items are
 * addressed by their list position appended to that base URI, and UdiEditor reads that number back
 * from the last path segment. The long-press menu copies or deletes an item, passing the pressed
 * position through sPosition.
 */
package com.welmelio.android.ipbike.display;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.android.ipbike.IpBikeBaseList;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdiChooserActivity extends IpBikeBaseList {
	private static final Logger Logger = LoggerFactory.getLogger(UdiChooserActivity.class);
	public static final String AUTHORITY = "com.welmelio.android.ipbike";
	public static final String ITEM_NAME = "userDefItem";
	public static final Uri CONTENT_URI_ITEM_INFO = Uri.parse("content://" + AUTHORITY + "/" + ITEM_NAME);

	private boolean mPickMode;
	private TextView mTitle;
	/**
	 * Null until the first onResume, and while it is null the context menu offers no entries.
	 */
	private ArrayList<ItemUserDef> mItems = null;
	private ArrayAdapter mAdapter;

	public final static int MENU_ITEM_COPY = Menu.FIRST;
	public final static int MENU_ITEM_DELETE = Menu.FIRST + 1;
	/**
	 * Holds the position recorded when the context menu is built, and is read back when an entry
	 * is chosen; being static, it is shared by every instance.
	 */
	static int sPosition = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mPickMode = false;

		Logger.info("UdiChooserActivity onCreate");

		setContentView(R.layout.udi_list);
		mTitle = (TextView) findViewById(R.id.udi_list_title);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		// Get the intent that started this activity.
		final Intent intent = getIntent();
		String action = intent.getAction();

		// Without a base URI, onListItemClick would have nothing to append the position to.
		if (intent.getData() == null) {
			intent.setData(CONTENT_URI_ITEM_INFO);
		}

		if (action != null) {
			// Are we doing pick mode or list edit mode.
			if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
				Logger.trace("UdiChooserActivity ACTION_PICK {}",action);
				mPickMode = true;
				mTitle.setText(R.string.menu_select_udi_item);
			} else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
				Logger.trace("UdiChooserActivity ACTION_EDIT {}",action);
				mPickMode = false;
				mTitle.setText(R.string.user_defined_items);
			} else {
				// Any other action leaves pick mode off and the title unchanged, so clicks open
				// the editor.
				Logger.info("UdiChooserActivity bad action :{}",action);
			}
		}

		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), position);
		Logger.info("Udi clicked uri :{}",uri);
		final String action = getIntent().getAction();
		if (mPickMode) {
			// The caller is waiting for us to return an item selected by
			// the user. They have clicked on one, so return it now.
			setResult(RESULT_OK, new Intent().setData(uri));
			finish();
		} else {
			// Launch activity to view/edit the currently selected item
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.setClass(mCtxt, UdiEditor.class);
			mCtxt.startActivity(intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int index;
		try {
			AdapterView.AdapterContextMenuInfo info;
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			index = info.position;
			sPosition = index;
		} catch (ClassCastException e) {
			Logger.error("bad menuInfo", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "UdiChooserActivity", "onCreateContextMenu bad menuInfo", null);
			return;
		}

		// A menu opened before onResume has loaded the list gets no header and no entries.
		if (mItems != null) {
			ItemUserDef item = mItems.get(index);
			menu.setHeaderTitle(item.mName);

			menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Logger.error("bad menuInfo", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "UdiChooserActivity", "onContextItemSelected bad menuInfo", null);
			return false;
		}

		// The position acted on is the one stored in onCreateContextMenu; a menu info of the wrong
		// type has already returned false.
		switch (item.getItemId()) {
		case MENU_ITEM_COPY: {
			copyPos(sPosition);
			return true;
		}
		case MENU_ITEM_DELETE: {
			deletePos(sPosition);
			return true;
		}

		}
		return false;
	}

	public void copyPos(int pos) {
		// The adapter then redraws from whatever mItems now holds.
		ItemUserDef.getNewUserDefItem(mItems.get(pos));
		mAdapter.notifyDataSetChanged();
	}

	public void deletePos(int pos) {
		ItemUserDef item = mItems.get(pos);
		if (item != null) {
			Logger.info("Deleting Udi '{}'", item.mName);
			// The file is removed while item still holds its name; then the entry leaves the list
			// and the main item list is rebuilt.
			item.deleteFile();
			mItems.remove(pos);
			ItemUserDef.addUserDefItemsMainList();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		mItems = ItemUserDef.getUserDefItemList();

		Logger.info("UdiChooserActivity onResume mItems :{}",mItems);

		// A fresh adapter on every resume picks up items added, renamed or removed by the editor.
		setListAdapter(mAdapter = new ArrayAdapter<ItemUserDef>(this, android.R.layout.simple_list_item_1, mItems));
	}

}
