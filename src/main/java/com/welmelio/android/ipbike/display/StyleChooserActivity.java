/*
 * Shows every saved display style as a list row, each with a row naming the style and a row
 * rendering the item named by the ITEM_NAME extra in that style. When started with a pick or
 * get-content action, tapping a row returns the style URI with the row position appended. A long
 * press instead opens a context menu that copies, deletes or restyles the pressed style. Three
 * lists, mStyles, mItemSlotsName and mItemSlotsExample, are kept index-aligned, so every add or
 * remove touches all three. Font changes go out through FontChooserActivity under request codes
 * that pack the kind of change and the row position, and the whole style list is saved in onPause.
 */
package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.att.preference.colorpicker.ColorPickerDialog;
import com.welmelio.android.ipbike.IpBikeBaseList;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.LabeledTextView;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleChooserActivity extends IpBikeBaseList {
	private static final Logger	Logger		= LoggerFactory
													.getLogger(StyleChooserActivity.class);

	/**
	 * Source of truth for the adapter: getCount is its size, so the two slot lists must hold at
	 * least as many entries.
	 */
	private ArrayList<ItemSlotStyle> mStyles;
	/**
	 * One preview slot per style, at the same index, that draws mExampleItem in that style.
	 */
	private ArrayList<ItemSlot> mItemSlotsExample;
	/**
	 * One slot per style, at the same index, with no item; the adapter uses its label to show the
	 * style's name.
	 */
	private ArrayList<ItemSlot> mItemSlotsName;

	/**
	 * Set only by a pick or get-content action in onCreate; onListItemClick returns a result only
	 * while it is true.
	 */
	private boolean mPickMode = false;
	private boolean mEditMode = true;
	public static final String STYLE_NAME = "item_style";
	public static final String CURRENT_NAME = "CURRENT_NAME";
	public static final String ITEM_NAME = "ITEM_NAME";
	public static final String AUTHORITY = "com.welmelio.android.ipbike";
	/**
	 * Base URI that onCreate puts on the intent when the caller gave none, so onListItemClick
	 * always has a URI to append a position to.
	 */
	public static final Uri CONTENT_URI_STYLE_INFO = Uri.parse("content://" + AUTHORITY
			+ "/" + STYLE_NAME);

	private StyleAdapter mAdapter;

	private String mCurrentName = null;
	private String mItemName ;
	private Item mExampleItem = null;

	private TextView mTitle;

	/**
	 * Context menu item ids; onContextItemSelected dispatches on them, and every one differs from
	 * 0, the id given to the two submenu headers.
	 */
	public static final int MENU_ITEM_COPY = Menu.FIRST + 0;
	public static final int MENU_ITEM_DELETE = Menu.FIRST + 1;
	public static final int MENU_ITEM_DEFAULT_APEARANCE = Menu.FIRST + 2;
	public static final int MENU_ITEM_TEXT_COLOUR = Menu.FIRST + 3;
	public static final int MENU_ITEM_BACKGROUND_COLOUR = Menu.FIRST + 4;
	public static final int MENU_ITEM_BORDER_COLOUR = Menu.FIRST + 5;
	public static final int MENU_ITEM_LABLE_COLOUR = Menu.FIRST + 6;
	public static final int MENU_ITEM_UNIT_COLOUR = Menu.FIRST + 7;
	public static final int MENU_ITEM_SET_FONT = Menu.FIRST + 10;
	public static final int MENU_ITEM_SET_LABLE_FONT = Menu.FIRST + 11;
	public static final int MENU_ITEM_SET_UNIT_FONT = Menu.FIRST + 12;
	public static final int MENU_ITEM_PLUS_LABLE = Menu.FIRST + 13;
	public static final int MENU_ITEM_MINUS_LABLE = Menu.FIRST + 14;
	public static final int MENU_ITEM_PLUS_UNIT = Menu.FIRST + 15;
	public static final int MENU_ITEM_MINUS_UNIT = Menu.FIRST + 16;
	public static final int MENU_ITEM_UNIT_POSITION = Menu.FIRST + 17;
	public static final int MENU_ITEM_LABEL_POSITION = Menu.FIRST + 18;

	/**
	 * Request-code kinds for the font chooser, spaced 0x100 apart so the low byte stays free for
	 * the row position.
	 */
	public static final int STYLE_CHANGE_FONT = 0x100;
	public static final int STYLE_CHANGE_LABLE_FONT = 0x200;
	public static final int STYLE_CHANGE_UNIT_FONT = 0x300;

	private ColorPickerDialog mPicker;
	/**
	 * Style being edited by the open colour or position dialog; its listener writes through this
	 * field, so each new dialog replaces the target.
	 */
	private ItemSlotStyle mIss;
	private AlertDialog mPositionChooser = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.info("StyleChooserActivity onCreate");

		setContentView(R.layout.stylelist);

		mTitle = (TextView) findViewById(R.id.style_list_title);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		// we need the styles list
		mStyles = ItemSlotStyle.getStylesList();
		Logger.info("StyleChooserActivity mStyles :{}",mStyles);

		// We retrieve our intent.
		Intent intent = getIntent();

		// The action.
		String action = intent.getAction();

		// Both extras are optional; without ITEM_NAME, mExampleItem stays null and the example
		// slots are given a null item.
		if (intent.hasExtra(CURRENT_NAME)) {
			mCurrentName = intent.getStringExtra(CURRENT_NAME);
		}
		if (intent.hasExtra(ITEM_NAME)) {
			mItemName = intent.getStringExtra(ITEM_NAME);
		}
		if (mItemName != null) {
			mExampleItem = Item.getItem(mItemName);
		}
		// setup example and name itemslots;
		mItemSlotsName = new ArrayList<ItemSlot>(mStyles.size());
		mItemSlotsExample = new ArrayList<ItemSlot>(mStyles.size());
		// Builds one name slot and one example slot per style, keeping the three lists the same
		// length before the adapter is attached.
		for (int i = 0; i < mStyles.size(); i++) {
			ItemSlot tmps = new ItemSlot(this);
			tmps.setItem(mExampleItem);
			mItemSlotsExample.add(tmps);
			tmps = new ItemSlot(this);
			tmps.setItem(null);
			mItemSlotsName.add(tmps);
		}
		// If we were not given a data URI then use the style one
		if (intent.getData() == null) {
			intent.setData(CONTENT_URI_STYLE_INFO);
		}

		// With a null action neither branch runs and the field defaults hold, so the list opens in
		// edit mode with no title set.
		if (action != null) {
			// If it is a pick request we need to set the pickmode member.
			if (Intent.ACTION_PICK.equals(action)
					|| Intent.ACTION_GET_CONTENT.equals(action)) {
				Logger.trace("StyleChooserActivity ACTION_PICK {}", action);
				mPickMode = true;
				mEditMode = false;
				mTitle.setText(R.string.menu_set_style);
			} else if (Intent.ACTION_VIEW.equals(action)
					|| Intent.ACTION_EDIT.equals(action)) {
				Logger.trace("StyleChooserActivity ACTION_EDIT {}", action);
				mPickMode = false;
				mEditMode = true;
				mTitle.setText(R.string.menu_edit_style);
			} else {
				// Uh oh.
				Logger.info("StyleChooserActivity bad action :{}", action);
			}
		}

		// Register for context menus and set up the list adapter
		getListView().setOnCreateContextMenuListener(this);
		mAdapter = new StyleAdapter();
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Uri url = ContentUris.withAppendedId(getIntent().getData(), position);

		Logger.info("Style clicked uri :{}", url);

		String action = getIntent().getAction();
		if (mPickMode) {
			// The caller is waiting for us to return a style selected by
			// the user. The have clicked on one, so
			// return it now.
			setResult(RESULT_OK, new Intent().setData(url));
			finish();
		} else {
			Logger.info("StyleChooserActivity:onListItemClick() not pick mode action :{}",
					action);
		}

	}

	/**
	 * Row pressed for the most recent context menu; onContextItemSelected reads this instead of
	 * the menu info of the chosen item.
	 */
	static int sPosition = 0;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		int curpos = 0;

		// Need to determine which style this position is in. First get
		// the menuInfo.
		AdapterView.AdapterContextMenuInfo info;
		// A menuInfo that is not an adapter info means the press did not come from a list row, so
		// no menu is built.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			curpos = info.position;
			// and take a copy as we could be called a bit later.
			sPosition = curpos;
		} catch (ClassCastException e) {
			Logger.error("bad menuInfo", e);
			AnaliticsWrapper.caughtExceptionHandeler(e,
					"StyleChooserActivity", "onCreateContextMenu bad menuInfo",
					null);

			return;
		}

		// The header shows the pressed style's user name, and the font entries are added only when
		// the device API level is at least 21.
		if (mStyles != null) {
			// name the menu based on the data at the position.
			menu.setHeaderTitle(mStyles.get(curpos).mUserName);

			menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
			menu.add(0, MENU_ITEM_DEFAULT_APEARANCE, 0,
					R.string.menu_default_appearence);
			menu.add(0, MENU_ITEM_TEXT_COLOUR, 0, R.string.menu_text_color);
			menu.add(0, MENU_ITEM_BACKGROUND_COLOUR, 0,
					R.string.menu_background_color);
			menu.add(0, MENU_ITEM_BORDER_COLOUR, 0, R.string.menu_border_color);

			if (Build.VERSION.SDK_INT >= 21) {
				menu.add(0, MENU_ITEM_SET_FONT, 0, R.string.menu_set_font);
			}

			// Both submenu headers use item id 0, which matches no case in onContextItemSelected,
			// so selecting a header returns false there.
			SubMenu lable_menu = menu.addSubMenu(0, 0, 0,
					R.string.menu_lable_style);
			lable_menu.add(0, MENU_ITEM_LABLE_COLOUR, 0,
					R.string.menu_label_color);
			lable_menu.add(0, MENU_ITEM_LABEL_POSITION, 0,
					R.string.menu_label_position);
			if (Build.VERSION.SDK_INT >= 21) {
				lable_menu.add(0, MENU_ITEM_SET_LABLE_FONT, 0,
						R.string.menu_set_lable_font);
			}
			lable_menu.add(0, MENU_ITEM_PLUS_LABLE, 0,
					R.string.menu_plus_label);
			lable_menu.add(0, MENU_ITEM_MINUS_LABLE, 0,
					R.string.menu_minus_label);

			SubMenu unit_menu = menu.addSubMenu(0, 0, 0,
					R.string.menu_unit_style);
			unit_menu.add(0, MENU_ITEM_UNIT_COLOUR, 0,
					R.string.menu_units_color);
			unit_menu.add(0, MENU_ITEM_UNIT_POSITION, 0,
					R.string.menu_unit_position);
			if (Build.VERSION.SDK_INT >= 21) {
				unit_menu
						.add(0, MENU_ITEM_SET_UNIT_FONT, 0, R.string.menu_set_unit_font);
			}

			unit_menu.add(0, MENU_ITEM_PLUS_UNIT, 0, R.string.menu_plus_unit);
			unit_menu.add(0, MENU_ITEM_MINUS_UNIT, 0, R.string.menu_minus_unit);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo menuInfo;

		// The cast only checks the menu info; the row acted on is sPosition, not the position this
		// info carries.
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Logger.error("bad menuInfo", e);
			AnaliticsWrapper.caughtExceptionHandeler(e,
					"StyleChooserActivity",
					"onContextItemSelected bad menuInfo", null);
			return false;
		}

		// The size entries scale by 1.2 or 0.8, which are not inverses: one plus then one minus
		// takes a scale of 1.0 to 0.96.
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE:
			deletePos(sPosition);
			return true;
		case MENU_ITEM_COPY:
			copyPos(sPosition);
			return true;
		case MENU_ITEM_DEFAULT_APEARANCE:
			defaultApearancePos(sPosition);
			return true;
		case MENU_ITEM_TEXT_COLOUR:
		case MENU_ITEM_BACKGROUND_COLOUR:
		case MENU_ITEM_BORDER_COLOUR:
		case MENU_ITEM_LABLE_COLOUR:
		case MENU_ITEM_UNIT_COLOUR:
			ColourPos(sPosition, item.getItemId());
			return true;
		case MENU_ITEM_SET_FONT:
			setFontPos(sPosition);
			return true;
		case MENU_ITEM_SET_LABLE_FONT:
			setLableFontPos(sPosition);
			return true;
		case MENU_ITEM_SET_UNIT_FONT:
			setUnitFontPos(sPosition);
			return true;
		case MENU_ITEM_PLUS_LABLE:
			AdjustLableSize(sPosition, 1.2f);
			return true;
		case MENU_ITEM_MINUS_LABLE:
			AdjustLableSize(sPosition, 0.8f);
			return true;
		case MENU_ITEM_PLUS_UNIT:
			AdjustUnitSize(sPosition, 1.2f);
			return true;
		case MENU_ITEM_MINUS_UNIT:
			AdjustUnitSize(sPosition, 0.8f);
			return true;
		case MENU_ITEM_UNIT_POSITION:
		case MENU_ITEM_LABEL_POSITION:
			PositionPos(sPosition, item.getItemId());
			return true;
		}
		return false;
	}

	/**
	 * Appends a copy of the style at pos to the end of the list and writes it to its own file at
	 * once; the slot lists grow before mStyles so the adapter never sees a style without slots.
	 */
	public void copyPos(int pos) {
		ItemSlotStyle isSrc = mStyles.get(pos);
		ItemSlotStyle newStyle = new ItemSlotStyle(isSrc);
		ItemSlotStyle.nameStyle(this, newStyle);
		newStyle.writeStyleFile();
		// setup example and name itemslots;
		ItemSlot tmps = new ItemSlot(this);
		tmps.setItem(mExampleItem);
		mItemSlotsExample.add(tmps);
		tmps = new ItemSlot(this);
		tmps.setItem(null);
		mItemSlotsName.add(tmps);
		mStyles.add(newStyle);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes the style's file and drops the same index from all three lists, so every later row
	 * moves up by one.
	 */
	public void deletePos(int pos) {
		ItemSlotStyle curstyle = mStyles.get(pos);
		curstyle.deleteFile();
		mStyles.remove(pos);
		mItemSlotsExample.remove(pos);
		mItemSlotsName.remove(pos);
		mAdapter.notifyDataSetChanged();

	}

	public void defaultApearancePos(int pos) {
		ItemSlotStyle curstyle = mStyles.get(pos);
		curstyle.setDefaultApearance();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens a colour picker for one of five colour fields of the style at pos; what is a colour
	 * menu id and picks both the value read and the setter called.
	 */
	public void ColourPos(final int pos, final int what) {

		ItemSlotStyle curstyle = mStyles.get(pos);
		mIss = curstyle;

		int prevColour = 0;
		switch (what) {
		case MENU_ITEM_TEXT_COLOUR:
			prevColour = curstyle.getmForgroundColor();
			break;
		case MENU_ITEM_BACKGROUND_COLOUR:
			prevColour = curstyle.getmBackgroundColor();
			break;
		case MENU_ITEM_BORDER_COLOUR:
			prevColour = curstyle.getmBorderColor();
			break;
		case MENU_ITEM_LABLE_COLOUR:
			prevColour = curstyle.getmLabelColor();
			break;
		case MENU_ITEM_UNIT_COLOUR:
			prevColour = curstyle.getmUnitColor();
			break;
		}

			// OR-ing in 0xff000000 makes the start colour fully opaque, for example 0x00336699
			// becomes 0xFF336699, which matches the hidden alpha slider.
			mPicker = new ColorPickerDialog(mCtxt, prevColour | 0xff000000);
			mPicker.setAlphaSliderVisible(false);
			mPicker.setCancelable(true);
			mPicker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

						@Override
						public void onColorChanged(int newColour) {
							// The new colour is written to the style in memory only; it reaches
							// storage when onPause saves the list.
							switch (what) {
							case MENU_ITEM_TEXT_COLOUR:
								mIss.setmForgroundColor(newColour);
								break;
							case MENU_ITEM_BACKGROUND_COLOUR:
								mIss.setmBackgroundColor(newColour);
								break;
							case MENU_ITEM_BORDER_COLOUR:
								mIss.setmBorderColor(newColour);
								break;
							case MENU_ITEM_LABLE_COLOUR:
								mIss.setmLabelColor(newColour);
								break;
							case MENU_ITEM_UNIT_COLOUR:
								mIss.setmUnitColor(newColour);
								break;
							}
							// dismiss can throw IllegalArgumentException if the dialog's window is
							// already gone; it is caught so the change is still shown.
							try {
								// close the dialogue
								mPicker.dismiss();
							} catch (IllegalArgumentException e) {
								Logger.error("text_colour", e);
							}
							mAdapter.notifyDataSetChanged();
						}

					});

		mPicker.setOwnerActivity(this);
		mPicker.show();

	}

	/**
	 * Multiplies the label scale, so repeated taps compound: two plus taps take 1.0 to 1.44.
	 */
	public void AdjustLableSize(int pos, float amount) {
		ItemSlotStyle curstyle = mStyles.get(pos);
		curstyle.setmLabelScale(curstyle.getmLabelScale() * amount);
		mAdapter.notifyDataSetChanged();
	}

	public void AdjustUnitSize(int pos, float amount) {
		ItemSlotStyle curstyle = mStyles.get(pos);
		curstyle.setmUnitScale(curstyle.getmUnitScale() * amount);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the font chooser with the current font name, if any, and encodes the row in the
	 * request code, for example row 5 gives 0x100 | 5 = 0x105.
	 */
	public void setFontPos(int pos) {

		ItemSlotStyle curstyle = mStyles.get(pos);
		Intent selectIntent = new Intent(Intent.ACTION_PICK, null);
		selectIntent.setClass(mCtxt, FontChooserActivity.class);
		String cur_font_name = curstyle.getmFontName();
		if (cur_font_name != null) {
			// pass in the current font name
			selectIntent.putExtra(CURRENT_NAME, cur_font_name);
		}
		// Positions of 256 or more would spill into the kind bits and decode as a different kind
		// and row.
		mCtxt.startActivityForResult(selectIntent, STYLE_CHANGE_FONT | pos);
	}

	public void setLableFontPos(int pos) {

		ItemSlotStyle curstyle = mStyles.get(pos);
		Intent selectIntent = new Intent(Intent.ACTION_PICK, null);
		selectIntent.setClass(mCtxt, FontChooserActivity.class);
		String cur_font_name = curstyle.getmLableFontName();
		if (cur_font_name != null) {
			// pass in the current font name
			selectIntent.putExtra(CURRENT_NAME, cur_font_name);
		}
		mCtxt.startActivityForResult(selectIntent, STYLE_CHANGE_LABLE_FONT
				| pos);
	}

	/**
	 * Same as setFontPos but for the unit font, under the STYLE_CHANGE_UNIT_FONT kind.
	 */
	public void setUnitFontPos(int pos) {

		ItemSlotStyle curstyle = mStyles.get(pos);
		Intent selectIntent = new Intent(Intent.ACTION_PICK, null);
		selectIntent.setClass(mCtxt, FontChooserActivity.class);
		String cur_font_name = curstyle.getmUnitFontName();
		if (cur_font_name != null) {
			// pass in the current font name
			selectIntent.putExtra(CURRENT_NAME, cur_font_name);
		}
		mCtxt.startActivityForResult(selectIntent, STYLE_CHANGE_UNIT_FONT | pos);
	}

	/**
	 * Shows a single-choice list of positions for the unit or label text of the style at pos and
	 * stores the chosen entry of position_values.
	 */
	public void PositionPos(final int pos, final int what) {
		// Indexed in step with the item_positions string array, so entry i of that array names
		// entry i here; the array must have at least count strings.
		final int position_values[] = { 0, 51, 49, 53, 19, 17, 21, 83, 81,
				85, 256 };
		// Unit positions offer all eleven values; label positions use the first ten, leaving out
		// the last.
		int count = 11;

		ItemSlotStyle curstyle = mStyles.get(pos);
		mIss = curstyle;

		int prevPosition = 51;
		switch (what) {
		case MENU_ITEM_UNIT_POSITION:
			prevPosition = curstyle.mUnitPosition;
			break;
		case MENU_ITEM_LABEL_POSITION:
			prevPosition = curstyle.mLabelPosition;
			count = 10; // no inside one.
			break;
		}

		Resources res = getResources();

		String[] position_name_string = res.getStringArray(R.array.item_positions);

		String[] pos_items = new String[count];

		// If the stored value matches no entry, posit stays 0 and the first choice is shown as
		// selected.
		int posit = 0;
		for (int i = 0; i < count; i++) {
			if (prevPosition == position_values[i]) {
				posit = i;
			}
			pos_items[i] = position_name_string[i];
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_position);
		builder.setCancelable(true);
		builder.setSingleChoiceItems(pos_items, posit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						try {
							// close the dialogue
							dialog.dismiss();
						} catch (IllegalArgumentException e) {
							Logger.error("position_chooser", e);
						}
						// The chosen index maps straight into position_values, which is valid
						// because the list shown holds at most count entries.
						if (what == MENU_ITEM_LABEL_POSITION) {
							int new_value = position_values[item];
							mIss.mLabelPosition = new_value;
							Logger.info("Label positions set to {}",
									Integer.toHexString(new_value));
						} else if (what == MENU_ITEM_UNIT_POSITION) {
							int new_value = position_values[item];
							Logger.info("Unit positions set to {}",
									Integer.toHexString(new_value));
							mIss.mUnitPosition = new_value;
						}

						mAdapter.notifyDataSetChanged();
					}
				});
		mPositionChooser = builder.create();
		mPositionChooser.setOwnerActivity(this);
		mPositionChooser.show();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Font results are decoded whatever the request, as long as the result is not cancelled.
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug("DisplayActivity onActivityResult requestCode :{} resultCode :{} data :{}", Integer.toHexString(requestCode),resultCode,data);
		// If the request was not cancelled.
		if (resultCode != RESULT_CANCELED ) {
			// a font was picked...
			// We get the position from the low byte of the request code.
			int pos = requestCode & 0xFF;
			// We get the data.
			Uri returnedData = data.getData();
			// The last path segment of the returned URI must be a decimal integer, used as an
			// index into ItemSlot.sFonts; any other text makes valueOf throw
			// NumberFormatException.
			Integer u = Integer.valueOf(returnedData.getLastPathSegment());
			int id = u.intValue();

			int request = requestCode & ~0xFF;
			if (request == STYLE_CHANGE_FONT) {
				Logger.info("StyleChooserActivity onActivityResult font select pos :{} id :{} :{}", pos, u,ItemSlot.sFonts.get(id).name);
				mStyles.get(pos).setmFontName(ItemSlot.sFonts.get(id).name);
			}
			if (request == STYLE_CHANGE_LABLE_FONT) {
				Logger.info("StyleChooserActivity onActivityResult lable font select pos :{} id :{} :{}", pos, u,ItemSlot.sFonts.get(id).name);
				mStyles.get(pos).setmLableFontName(ItemSlot.sFonts.get(id).name);
			}
			if (request == STYLE_CHANGE_UNIT_FONT) {
				Logger.info("StyleChooserActivity onActivityResult unit font select pos :{} id :{} :{}", pos, u,ItemSlot.sFonts.get(id).name);
				mStyles.get(pos).setmUnitFontName(ItemSlot.sFonts.get(id).name);
			}
			
			// Both slots for the row reload their typeface and redraw so the new font shows
			// without rebuilding the list.
			mItemSlotsName.get(pos).checkTypeface();
			mItemSlotsName.get(pos).setupItemDisplay();
			mItemSlotsExample.get(pos).checkTypeface();
			mItemSlotsExample.get(pos).setupItemDisplay();
		}
	}	
	
	/**
	 * Binds each list row to the style and the two slots at the same index; a row's id is simply
	 * its position.
	 */
	public class StyleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mStyles.size();
		}

		@Override
		public Object getItem(int index) {
			return mStyles.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled row views are reused, and the slots for this position are rebound to the
			// row's views on every call.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.style_list_item, parent, false);
			}
			if (convertView != null) {
				LabeledTextView style_name = (LabeledTextView) convertView.findViewById(R.id.style_name);
				LabeledTextView style_example = (LabeledTextView) convertView
						.findViewById(R.id.style_example);
				ItemSlot isn = mItemSlotsName.get(position);
				ItemSlotStyle iss = mStyles.get(position);
				// The name row's label is the style's user name, or the default-style string when
				// the style or its name is null or empty.
				if (iss != null) {
					if (iss.mUserName != null && iss.mUserName.length()>0) {
						isn.mLabelOveride = mStyles.get(position).mUserName;
					} else {
						isn.mLabelOveride =  (String) getText(R.string.default_style);
					}
				} else {
					isn.mLabelOveride =  (String) getText(R.string.default_style);
				}
				
				// Both slots go through the same order, bind view, size, apply style, then set up
				// display, so the style is in place before drawing.
				isn.setView(style_name);
				isn.configureSize(-5, false);
				isn.setUseStyle(mStyles.get(position), false);
				
				isn.setupItemDisplay();
				ItemSlot isv = mItemSlotsExample.get(position);
				isv.setView(style_example);
				isv.configureSize(-5, false);
				isv.setUseStyle(mStyles.get(position), false);
				isv.setupItemDisplay();
			}
			return convertView;
		}
	}

	/**
	 * Every in-memory edit made here, including colour, size, position and font changes, is saved
	 * at this point.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Logger.info("StyleChooserActivity onPause saving styles");
		ItemSlotStyle.saveStylesList(mStyles);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("StyleChooserActivity onResume");
	}
	
	
}
