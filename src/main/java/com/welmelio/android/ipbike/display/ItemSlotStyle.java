/*
 * Keeps a shared catalogue of display-slot appearances (colours, label and unit scale and
 * placement, font names), stored one JSON file per style in the style directory. The static list
 * is loaded lazily from those files on first use; addStylesList then compares each slot's look
 * with the list by closeMatch and either counts a use against an existing style or adds a new
 * candidate. A candidate is named, written to disk and applied to its slots only once MIN_COUNT
 * slots have shared it. readJson and writeJson define the file format, and loadStyle,
 * writeStyleFile and deleteFile handle the file for one style.
 */
package com.welmelio.android.ipbike.display;

import android.content.Context;
import android.view.Gravity;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemSlotStyle
{

	@SuppressWarnings("unused")
	private static final Logger Logger = LoggerFactory.getLogger(ItemSlotStyle.class);

	/**
	 * Number of slots counted against this style; once it reaches MIN_COUNT the style is named and
	 * saved.
	 */
	protected int mUsageCount;
	protected String mUserName;
	protected String mFileName;

	/**
	 * Slots held until the style reaches MIN_COUNT uses, so the style can be applied to them then;
	 * null otherwise.
	 */
	protected ArrayList<ItemSlot> mSeenSlots;

	// colors
	protected int mForgroundColor;
	protected int mBackgroundColor;
	protected int mBorderColor;
	protected int mLabelColor;
	protected int mUnitColor;

	// scale %
	protected int mLabelScale;
	protected int mUnitScale;

	// gravity flags
	protected int mUnitPosition;
	protected int mLabelPosition;

	protected String mFontName;
	protected String mLableFontName;
	protected String mUnitFontName;

	/**
	 * Built and filled from disk on the first getStylesList call, then shared by all the static
	 * methods.
	 */
	private static ArrayList<ItemSlotStyle> sStylesList = null;
	private static ItemSlotStyle sDefaultStyle = null;

	/**
	 * Next number to try in nameStyle; it only grows, and is reset to 1 only when the list is
	 * rebuilt.
	 */
	private static int sNewStyleNumber = 1;

	/**
	 * Tolerance for closeMatch, as a fraction of each colour channel's 0-255 range.
	 */
	public static float DEFAULT_MATCH = 0.2f;

	public static int MIN_COUNT = 2;

	public static String DEFAULT_NAME = "default_style";

	/**
	 * Cached on the first call: the first loaded style if there is one, else a fresh style with
	 * default appearance. Later changes to the list don't replace it.
	 */
	public static ItemSlotStyle getDefault() {
		if (sDefaultStyle == null) {
			ArrayList<ItemSlotStyle> styles = getStylesList();
			if (( styles != null ) && ( styles.size() > 0 ) && ( styles.get(0) != null ) ) {
				sDefaultStyle = styles.get(0);
			} else {
				sDefaultStyle = new ItemSlotStyle();
			}
		}
		return sDefaultStyle;
	}

	public static ArrayList<ItemSlotStyle> getStylesList() {
		if ( sStylesList == null ) {
			sStylesList = new ArrayList<ItemSlotStyle>();
			sNewStyleNumber = 1;
			loadStylesList(sStylesList);
		}
		return sStylesList;
	}

	public static ItemSlotStyle findStyle(String name) {
		ItemSlotStyle ret = null;
		for(ItemSlotStyle style: getStylesList() ) {
			if ( style == null ) {
				continue;
			}
			if ( ( style.mUserName != null ) && ( style.mUserName.equals(name)) ) {
				ret = style;
				break;
			}
		}
		return ret;
	}

	/**
	 * The first listed style that closely matches the slot takes the use. If none does, the
	 * candidate built from the slot takes the use and is appended, still unnamed unless MIN_COUNT
	 * is 1.
	 */
	public static void addStylesList(Context context, ItemSlot item ) {
		ArrayList<ItemSlotStyle> list = getStylesList();
		ItemSlotStyle itemStyle = new ItemSlotStyle(item);
		for ( ItemSlotStyle s : list ) {
			if ( s.closeMatch( itemStyle )) {
				s.addItemUsage(context, item);
				return;
			}
		}
		itemStyle.addItemUsage(context, item);
		list.add(itemStyle);
	}

	/**
	 * Any file that fails to open or parse is left out, so one bad file doesn't stop the rest from
	 * loading.
	 */
	public static void loadStylesList(ArrayList<ItemSlotStyle> list ) {
        File dir = IpBikeApplication.GetStyleDirectory();
		if ( ( dir != null ) && dir.exists() && dir.isDirectory() ) {
			File[] children = dir.listFiles();
			if ( children != null ) {
				for( File f : children ) {
					ItemSlotStyle i = new ItemSlotStyle();
					if ((f != null) && f.exists() && !f.isDirectory() && i.loadStyle(f)) {
						list.add(i);
						Logger.info("Loaded style :{}",i);
					}
				}
			}
		}
	}

	public static void saveStylesList(ArrayList<ItemSlotStyle> list ) {
		for ( ItemSlotStyle s : list ) {
			// Unnamed candidates that never got a file are skipped, so only styles that reached
			// MIN_COUNT or were loaded are written.
			if ( ( s.mUserName != null ) || ( s.mFileName != null ) ) {
				s.writeStyleFile();
			}
		}
	}

	/**
	 * Picks the lowest free "<base><n>" name at or above sNewStyleNumber. With base "Style",
	 * existing names Style1 and Style2 and the counter at 1, one pass moves it to 2 and then 3 if
	 * the list order allows it. Passes repeat until one pass finds no clash, giving Style3.
	 */
	public static void nameStyle(Context context, ItemSlotStyle style) {
		ArrayList<ItemSlotStyle> list = getStylesList();
		String baseName = context.getString(R.string.style_name);
		boolean freeName;
		do {
			freeName = true;
			for ( ItemSlotStyle s : list ) {
				if ( ( s.mUserName != null ) && s.mUserName.startsWith(baseName) ) {
					// possible match
					// check number
					String n = s.mUserName.substring(baseName.length());
					int number = 0;
					// A suffix that doesn't parse leaves number at 0, which never equals the
					// counter because the counter starts at 1 and only grows.
					try {
						number = Integer.parseInt(n);
					}
					catch( Exception pe) {
						Logger.warn("failed to parse '{}'",n,pe);
					}
					if ( sNewStyleNumber == number ) {
						sNewStyleNumber++;
						freeName = false;
					}
				}
			}
		} while ( !freeName );
		style.mUserName = baseName + sNewStyleNumber;
		Logger.info("Named style :{}", style.mUserName);
	}

	public ItemSlotStyle(ItemSlot sampleItem) {
		init();
		setFrom( sampleItem );
	}

	/**
	 * Scales are always reset to 33% here, not copied from the slot.
	 */
	private void setFrom(ItemSlot sampleItem) {
		mUserName = null;
		mFileName = null;
		mForgroundColor = sampleItem.getmForgroundColor();
		mBackgroundColor = sampleItem.getmBackgroundColor();
		mBorderColor = sampleItem.getmBorderColor();
		mLabelColor = sampleItem.getmLabelColor();
		mUnitColor = sampleItem.getmUnitColor();
		mLabelScale = 33;
		mUnitScale = 33;
		mUnitPosition = sampleItem.getUnitPosition();
		mLabelPosition = sampleItem.getLabelPosition();
		mFontName = sampleItem.getmFontName();
		mLableFontName = sampleItem.getmLableFontName();
		mUnitFontName = sampleItem.getmUnitFontName();
	}

	/**
	 * With MIN_COUNT 2, the first slot is only stored. The second slot names the style, saves it
	 * and applies it to both stored slots. Any later slot is applied at once.
	 */
	public void addItemUsage(Context context, ItemSlot item ) {
		if ( mUsageCount < MIN_COUNT ) {
			if ( mSeenSlots == null ) {
				mSeenSlots = new ArrayList<ItemSlot>(MIN_COUNT);
			}
			mSeenSlots.add(item);
			mUsageCount++;
			if ( mUsageCount == MIN_COUNT) {
				ItemSlotStyle.nameStyle(context, this);
				writeStyleFile();
				for( ItemSlot it: mSeenSlots) {
					it.setUseStyle(this, true);
				}
				// The pending list is dropped once used, so later calls take the else branch
				// directly.
				mSeenSlots.clear();
				mSeenSlots = null;
			}
		} else {
			mUsageCount++;
			item.setUseStyle(this, true);
		}
	}

	public ItemSlotStyle() {
		init();
	}
	/**
	 * Copies only the appearance; name, file and usage count are cleared so the copy is a new,
	 * unsaved style.
	 */
	public ItemSlotStyle(ItemSlotStyle other) {
		mUserName = null;
		mFileName = null;
		mUsageCount = 0;
		mSeenSlots = null;
		// colors
		mForgroundColor = other.mForgroundColor;
		mBackgroundColor = other.mBackgroundColor;
		mBorderColor = other.mBorderColor;
		mLabelColor = other.mLabelColor;
		mUnitColor = other.mUnitColor;

		// scale %
		mLabelScale = other.mLabelScale;
		mUnitScale = other.mUnitScale;

		// gravity flags
		mUnitPosition = other.mUnitPosition;
		mLabelPosition = other.mLabelPosition;

		mFontName = other.mFontName;
		mLableFontName = other.mLableFontName;
		mUnitFontName = other.mUnitFontName;
	}

	public void init() {
		setDefaultApearance();
	}

	public void setDefaultApearance() {
		mUsageCount = 0;
		mSeenSlots = null;
		// The top (alpha) byte is masked off, so default colours have alpha 0. This matters to
		// fullColourMatch, which needs equal alpha bytes.
		mForgroundColor = IpBikeApplication.sColorText & 0xffffff;
		mBackgroundColor = IpBikeApplication.sColorBackground & 0xffffff;
		mBorderColor = IpBikeApplication.sColorBorder & 0xffffff;
		mLabelColor = IpBikeApplication.sLabelColor & 0xffffff;
		mUnitColor = IpBikeApplication.sUnitsColor & 0xffffff;
		mLabelScale = 33;
		mUnitScale = 33;
		mUnitPosition = Gravity.TOP | Gravity.RIGHT;
		mLabelPosition = Gravity.TOP | Gravity.LEFT;
		mFontName = null;
		mLableFontName = null;
		mUnitFontName = null;
	}

	/**
	 * Returns true only when the file opened and parsed. The file name is kept without its ".txt"
	 * ending so writeStyleFile and deleteFile can rebuild it.
	 */
	private boolean loadStyle(File f) {
		boolean ret = true;

		FileInputStream in_stream = null;
		if (f != null) {
			try {
				in_stream = new FileInputStream(f );
				mFileName = f.getName();
				if ( mFileName.endsWith(".txt")) {
					mFileName = mFileName.substring(0,mFileName.length()-4);
				}
			} catch (FileNotFoundException e) {
				Logger.error("ItemSlotStyle::load in_stream error", e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "Style", "save", null);
				ret = false;
			}
		}

		try {
			if (in_stream != null) {
				InputStreamReader inStreamReader = new InputStreamReader(in_stream, "UTF-8");
				JsonReader reader = new JsonReader(inStreamReader);
				readJson( reader );
				reader.close();
			} else {
				Logger.error("ItemSlotStyle::load error for : '{}'", mUserName);
				ret = false;
			}
		} catch (UnsupportedEncodingException e) {
			Logger.error("ItemSlotStyle::load error", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "ItemSlotStyle", "load", null );
			ret = false;
		} catch (IOException e) {
			Logger.error("ItemSlotStyle::load error", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "ItemSlotStyle", "load", null );
			ret = false;
		} catch (RuntimeException e) {
			Logger.error("ItemSlotStyle::load error", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "ItemSlotStyle", "load", null );
			ret = false;
		} finally {
			// The reader is closed above, but the stream is also closed here so it is released
			// when parsing throws part way.
			if (in_stream != null) {
				try {
					in_stream.close();
				} catch (IOException e) {
					Logger.error("IO error closing file", e);
				}
			}
		}

		return ret;
	}

	/**
	 * Keys not set in the file keep their values from before the call, defaults after the
	 * no-argument constructor. Unknown keys are skipped so that extra fields don't break loading.
	 */
	public void readJson(JsonReader reader) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("mUserName")) {
				mUserName = reader.nextString();
			} else if (name.equals("mForgroundColor")) {
				mForgroundColor = reader.nextInt();
			} else if (name.equals("mBackgroundColor")) {
				mBackgroundColor = reader.nextInt();
			} else if (name.equals("mBorderColor")) {
				mBorderColor = reader.nextInt();
			} else if (name.equals("mLabelColor")) {
				mLabelColor = reader.nextInt();
			} else if (name.equals("mUnitColor")) {
				mUnitColor = reader.nextInt();
			} else if (name.equals("mLabelScale")) {
				mLabelScale = reader.nextInt();
			} else if (name.equals("mUnitScale")) {
				mUnitScale = reader.nextInt();
			} else if (name.equals("mUnitPosition")) {
				mLabelPosition = reader.nextInt();
			} else if (name.equals("mLabelPosition")) {
				mUnitPosition = reader.nextInt();
			} else if (name.equals("mUnitPositionNew")) {
				mUnitPosition = reader.nextInt();
			} else if (name.equals("mLabelPositionNew")) {
				mLabelPosition = reader.nextInt();
			} else if (name.equals("mFontName")) {
				mFontName = reader.nextString();
			} else if (name.equals("mLableFontName")) {
				mLableFontName = reader.nextString();
			} else if (name.equals("mUnitFontName")) {
				mUnitFontName = reader.nextString();
			} else {
				Logger.warn("itemSlotStyle unrecognised :{}",name);
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * The file is asked for by file name if the style has one, else by user name. The returned
	 * name, minus ".txt", becomes mFileName, so later writes go to the same file.
	 */
	public void writeStyleFile() {
		File f = null;
		if ( mFileName == null ) {
			f = IpBikeApplication.GetNewStyleFile(mUserName, false);
		} else {
			f = IpBikeApplication.GetNewStyleFile(mFileName, false);
		}
		FileOutputStream out_stream = null;
		if (f != null) {
			mFileName = f.getName();
			if ( mFileName.endsWith(".txt")) {
				mFileName = mFileName.substring(0,mFileName.length()-4);
			}
			Logger.info("writing style '{}' file name :{}",mUserName,mFileName );
			try {
				out_stream = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				Logger.error("ItemSlotStyle::save out_stream error", e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "Style", "save", null);
			}
		} else {
			Logger.error("Failed to get a file to save style null for file !!!");
		}

		try {
			if (out_stream != null) {
				OutputStreamWriter outStreamWriter = new OutputStreamWriter(out_stream, "UTF-8");
				JsonWriter writer = new JsonWriter(outStreamWriter);
				writer.setIndent("  ");
				writeJson( writer );
				writer.close();
			} else {
				Logger.error("ItemSlotStyle::save error for : '{}'", mUserName);
			}
		} catch (UnsupportedEncodingException e) {
			Logger.error("ItemSlotStyle::save error", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "ItemSlotStyle", "save", null );
		} catch (IOException e) {
			Logger.error("ItemSlotStyle::save error", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "ItemSlotStyle", "save", null );
		} finally {
			if (out_stream != null) {
				try {
					out_stream.close();
				} catch (IOException e) {
					Logger.error("IO error closing file", e);
				}
			}
		}

	}

	/**
	 * Font names are written only when set, so on reading a missing key leaves the font null after
	 * default init.
	 */
	public void writeJson(JsonWriter writer) {
		try {
			writer.beginObject();

			writer.name("mUserName").value(mUserName);

			writer.name("mForgroundColor").value(mForgroundColor);
			writer.name("mBackgroundColor").value(mBackgroundColor);
			writer.name("mBorderColor").value(mBorderColor);
			writer.name("mLabelColor").value(mLabelColor);
			writer.name("mUnitColor").value(mUnitColor);
			writer.name("mLabelScale").value(mLabelScale);
			writer.name("mUnitScale").value(mUnitScale);
			writer.name("mUnitPositionNew").value(mUnitPosition);
			writer.name("mLabelPositionNew").value(mLabelPosition);

			if (mFontName != null) {
				writer.name("mFontName").value(mFontName);
			}
			if (mLableFontName != null) {
				writer.name("mLableFontName").value(mLableFontName);
			}
			if (mUnitFontName != null) {
				writer.name("mUnitFontName").value(mUnitFontName);
			}

			writer.endObject();
		} catch (IOException e) {
			Logger.error("ItemSlotStyle::writeJson error", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "ItemSlot", "writeJson", null );
		}
	}

	//region accessores
	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public int getmForgroundColor() {
		return mForgroundColor;
	}

	public void setmForgroundColor(int mForgroundColor) {
		this.mForgroundColor = mForgroundColor;
	}

	public int getmBackgroundColor() {
		return mBackgroundColor;
	}

	public void setmBackgroundColor(int mBackgroundColor) {
		this.mBackgroundColor = mBackgroundColor;
	}

	public int getmBorderColor() {
		return mBorderColor;
	}

	public void setmBorderColor(int mBorderColor) {
		this.mBorderColor = mBorderColor;
	}

	public int getmLabelColor() {
		return mLabelColor;
	}

	public void setmLabelColor(int mLabelColor) {
		this.mLabelColor = mLabelColor;
	}

	public int getmUnitColor() {
		return mUnitColor;
	}

	public void setmUnitColor(int mUnitColor) {
		this.mUnitColor = mUnitColor;
	}

	/**
	 * Stored as whole percent: 33 gives 0.33.
	 */
	public float getmLabelScale() {
		return ((float) mLabelScale)/100.0f;
	}

	/**
	 * Clamped to 0..1 then truncated to whole percent, so 0.337 stores 33 and 1.5 stores 100.
	 */
	public void setmLabelScale(float labelScale) {
		if ( labelScale < 0.0f ) { labelScale = 0.0f; }
		if ( labelScale > 1.0f ) { labelScale = 1.0f; }
		mLabelScale = (int)(labelScale*100.0f);
	}

	public float getmUnitScale() {
		return ((float) mUnitScale)/100.0f;
	}

	public void setmUnitScale(float unitScale) {		if ( unitScale < 0.0f ) { unitScale = 0.0f; }
		if ( unitScale > 1.0f ) { unitScale = 1.0f; }
		mUnitScale = (int)(unitScale*100.0f);
	}

	public int getmUnitPosition() {
		return mUnitPosition;
	}

	public void setmUnitPosition(int mUnitPosition) {
		this.mUnitPosition = mUnitPosition;
	}

	public int getmLabelPosition() {
		return mLabelPosition;
	}

	public void setmLabelPosition(int mLabelPosition) {
		this.mLabelPosition = mLabelPosition;
	}

	public String getmFontName() {
		return mFontName;
	}

	public void setmFontName(String mFontName) {
		this.mFontName = mFontName;
	}

	public String getmLableFontName() {
		return mLableFontName;
	}

	public void setmLableFontName(String mLableFontName) {
		this.mLableFontName = mLableFontName;
	}

	public String getmUnitFontName() {
		return mUnitFontName;
	}

	public void setmUnitFontName(String mUnitFontName) {
		this.mUnitFontName = mUnitFontName;
	}

	//endregion

	//region compare

	public boolean closeMatch(ItemSlotStyle other) {
		return closeMatch( other, DEFAULT_MATCH);
	}

	/**
	 * Colours are compared within the tolerance, while scales, positions and font names must be
	 * exactly equal. The && chain stops at the first mismatch.
	 */
	public boolean closeMatch(ItemSlotStyle other, float proportion) {
		if (this == other)
			return true;

		if ( other == null) {
			return false;
		}

		boolean ret = true;

		ret = ret && fullColourMatch(mForgroundColor,other.mForgroundColor,proportion);
		ret = ret && fullColourMatch(mBackgroundColor,other.mBackgroundColor,proportion);
		ret = ret && fullColourMatch(mBorderColor,other.mBorderColor,proportion);
		ret = ret && fullColourMatch(mLabelColor,other.mLabelColor,proportion);
		ret = ret && fullColourMatch(mUnitColor,other.mUnitColor,proportion);

		ret = ret && other.mLabelScale	== mLabelScale;
		ret = ret && other.mUnitScale == mUnitScale;

		ret = ret && mUnitPosition == other.mUnitPosition;
		ret = ret && mLabelPosition == other.mLabelPosition;

		ret = ret && fontMatch( mFontName, other.mFontName );
		ret = ret && fontMatch( mLableFontName, other.mLableFontName );
		ret = ret && fontMatch( mUnitFontName, other.mUnitFontName );

		return ret;
	}

	/**
	 * Two nulls match, but null against any name doesn't.
	 */
	public boolean fontMatch(String f1, String f2) {
		if ( f1 == null && f2 == null ) {
			return true;
		}
		if ( f1 == null || f2 == null ) {
			return false;
		}
		return( f1.equals(f2));
	}

	/**
	 * Alpha bytes must be equal exactly, and only the RGB channels get the tolerance.
	 */
	public static boolean fullColourMatch( int c1, int c2, float proportion) {
		return  ((c1 & 0xff000000) == (c2 & 0xff000000) ) &&
				colourMatch(c1,c2,proportion);
	}

	// each RGB channel must differ by less than proportion of its full range
	public static boolean colourMatch( int c1, int c2, float proportion) {
		// Each bound is the channel mask times the proportion. At 0.2, red allows a gap under
		// 0x330000, that is 51 steps: 0x808080 against 0xA08080 differs by 32 and matches, while
		// against 0xB48080 it differs by 52 and fails.
		boolean ret = Math.abs( (c1 & 0xff0000) - (c2 & 0xff0000)) < 0xff0000*proportion;
		ret = ret && Math.abs( (c1 & 0xff00) - (c2 & 0xff00)) < 0xff00*proportion;
		ret = ret && Math.abs( (c1 & 0xff) - (c2 & 0xff)) < 0xff*proportion;
		return ret;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ItemSlotStyle that = (ItemSlotStyle) o;

		// Colours and styles
		return !(mForgroundColor != that.mForgroundColor
				|| mBackgroundColor != that.mBackgroundColor
				|| mBorderColor != that.mBorderColor
				|| mLabelColor != that.mLabelColor
				|| mUnitColor != that.mUnitColor
				|| that.mLabelScale != mLabelScale
				|| that.mUnitScale != mUnitScale
				|| mUnitPosition != that.mUnitPosition
				|| mLabelPosition != that.mLabelPosition
				|| !mUserName.equals(that.mUserName)
				|| !mFileName.equals(that.mFileName)
				|| !fontMatch(mFontName,that.mFontName)
				|| !fontMatch(mLableFontName,that.mLableFontName)
				|| !fontMatch(mUnitFontName,that.mUnitFontName));

	}

	//endregion
	@Override
	public String toString() {
		// Colours and positions are printed in hex, so gravity flags and RGB bytes are easy to
		// read in the log.
		final StringBuilder sb = new StringBuilder("ItemSlotStyle{");
		sb.append("mUsageCount=").append(mUsageCount);
		if ( mUserName != null ) {
			sb.append(", mUserName='").append(mUserName).append('\'');
		}
		if ( mUserName != null ) {
			sb.append(", mFileName='").append(mFileName).append('\'');
		}
		// colors
		sb.append(", mForgroundColor=").append(Integer.toHexString(mForgroundColor));
		sb.append(", mBackgroundColor=").append(Integer.toHexString(mBackgroundColor));
		sb.append(", mBorderColor=").append(Integer.toHexString(mBorderColor));
		sb.append(", mLabelColor=").append(Integer.toHexString(mLabelColor));
		sb.append(", mUnitColor=").append(Integer.toHexString(mUnitColor));

		sb.append(", mLabelScale=").append(mLabelScale);
		sb.append(", mUnitScale=").append(mUnitScale);

		sb.append(", mUnitPosition=").append(Integer.toHexString(mUnitPosition));
		sb.append(", mLabelPosition=").append(Integer.toHexString(mLabelPosition));

		if ( mFontName != null ) {
			sb.append(", mFontName='").append(mFontName).append('\'');
		}
		if ( mLableFontName != null ) {
			sb.append(", mLableFontName='").append(mLableFontName).append('\'');
		}
		if ( mUnitFontName != null ) {
			sb.append(", mUnitFontName='").append(mUnitFontName).append('\'');
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Rebuilds the path from mFileName plus ".txt", the same ending stripped when loading and
	 * writing. The style is not removed from the list here.
	 */
	public void deleteFile() {
		File dir = IpBikeApplication.GetStyleDirectory();
		if ( ( dir != null ) && dir.exists() && dir.isDirectory() ) {
			File f = new File(dir, mFileName + ".txt");
			if ( f.exists() ) {
				f.delete();
				Logger.info("deleted file for style :{} name :{}",mUserName,mFileName);
			}
		}
	}
}
