/*
 * Binds one display item to a labelled text view and keeps that slot's appearance, units,
 * accumulator choice and optional user expression. readJason and writeJson load and save the
 * slot's settings as one JSON object. setupItemDisplay then applies them to the view: expression,
 * length filter, colours, background, label and unit texts, gravity and fonts. updateViews
 * refreshes only the value text from the shared IpBikeApplication.sBikeData. Colour and position
 * fields carry a flag bit 0x1000000 that decides whether the slot's own value or the attached
 * ItemSlotStyle wins, and getTtsString builds spoken text from the same label, value and unit
 * sources.
 */
package com.welmelio.android.ipbike.display;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.NewBinHandeler;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.AutoSizeButton;
import com.welmelio.android.utils.LabeledTextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most fields are public and are not applied to the view on their own, so setupItemDisplay has to
 * run after any of them changes for the view to follow.
 */
public class ItemSlot {

    private static final Logger Logger = LoggerFactory.getLogger(ItemSlot.class);

    /**
     * The item whose value is shown; null means the slot shows the note placeholder, or
     * mLabelOveride as plain text, instead of a value.
     */
    public Item mItem;
    /**
     * Index into sBikeData.mAccDate to read from; a negative value means follow
     * IpBikeApplication.mAccDateToShow. changeItem sets it to 0 for range-based items and -1
     * otherwise, and readJason can copy it into mInstance for range-based items.
     */
    public int mWhat;
    /**
     * Unit choice passed to the item's unit and display methods; init and changeItem set -1, and
     * getUnits and getUnitsTalk reset it to 0 when the item throws an index exception for it.
     */
    public int mUnits;
    /**
     * Instance number handed to the item; for range-based items it also selects the bin whose
     * maximum getUnits shows.
     */
    public int mInstance;
    /**
     * Replaces the label when non-empty while an item is set; with no item it becomes the value
     * text and the spoken text, and the label is blanked.
     */
    public String mLabelOveride;
    /**
     * When true, the plain branch of getLayout never registers the view for a context menu, and
     * setupItemDisplay takes the background alpha from IpBikeApplication.getSpeedAlpha.
     */
    public boolean mIsMainSensor;
    /**
     * Name of the style held in mIss, written by writeJson only when non-null; readJason sets it
     * to null when it falls back to the default style, which then sends the slot to
     * ItemSlotStyle.addStylesList.
     */
    public String mStyleName;


    /**
     * Activity used for resources, view creation and context-menu registration; when it is null,
     * init and initView leave mView null, so every view step is skipped.
     */
    public Activity mCtxt;

    public LabeledTextView mView;
    /**
     * Wrapper row and its minus and plus buttons, built only by getLayout for items with
     * plus/minus buttons and dropped by setItem or changeItem when the new item has none.
     */
    private LinearLayout mUserInputView;
    private AutoSizeButton mUserInputMinusView;
    private AutoSizeButton mUserInputPlusView;

    /**
     * Highest mWhat that gets an accumulator abbreviation prefixed to the label in
     * setupItemDisplay.
     */
    public static final int MAX_WHAT = 4;

    /**
     * Style supplying every colour and position whose override flag is clear, plus the label and
     * unit scales and the three font names.
     */
    public ItemSlotStyle mIss ;

    /**
     * Expression text; its compiled form and variable map below are built together by
     * ItemUserDef.ceval, and both are set to null when parsing throws.
     */
    private String mUserExpr = null;
    private Item.Expression mExpr = null;
    private Map<String, Double> mVariables = null;

    /**
     * Per-slot colour overrides with RGB in the low 24 bits; bit 0x1000000 set means the slot's
     * colour wins, clear means the getters return the style's colour.
     */
    private int mLabelColor;
    private int mUnitColor;
    private int mForgroundColor;
    private int mBackgroundColor;
    private int mBorderColor;
    /**
     * Label gravity override using the same 0x1000000 flag; a resulting position of 0 hides the
     * label.
     */
    private int mLabelPosition;

    /**
     * Unit gravity override with the same flag; 0 hides the units and 256 appends them to the
     * value.
     */
    private int mUnitPosition;

    /**
     * Shared font list; the three font indexes below are positions in it and are only valid for
     * the list they were computed against, and checkTypeface recomputes them.
     */
    public static List<FontListParser.SystemFont> sFonts = FontListParser.safelyGetSystemFonts();

    /**
     * Indexes into sFonts for the value, label and unit fonts, or -1 when the style names no font
     * or the name is not in the list.
     */
    private int mFontIndex;
    private int mLableFontIndex;
    private int mUnitFontIndex;

    /**
     * Rescans the system fonts on every call and replaces the shared list before returning it.
     */
    public static List<FontListParser.SystemFont> getFontList() {
        sFonts = FontListParser.safelyGetSystemFonts();
        return sFonts;
    }

    /**
     * Calls init, which builds mView right away when ctxt is non-null.
     */
    public ItemSlot(Activity ctxt) {
        super();
        mCtxt = ctxt;
        mIsMainSensor = false;
        init();
    }

    /**
     * Masking with 0xffffff clears the 0x1000000 flag, so every colour and position falls back to
     * mIss while the application colour is kept as a remembered RGB.
     */
    public void initStyle() {
        mForgroundColor = 0;
        mBackgroundColor = IpBikeApplication.sColorBackground & 0xffffff;
        mBorderColor = IpBikeApplication.sColorBorder & 0xffffff;
        mLabelColor = IpBikeApplication.sLabelColor & 0xffffff;
        mUnitColor = IpBikeApplication.sUnitsColor & 0xffffff;
        mUnitPosition = 0;
        mLabelPosition = 0;
    }

    /**
     * Returns the slot to an empty state with the default style, then builds a new view that shows
     * the note placeholder.
     */
    public void init() {
        mItem = null;
        initStyle();
        mWhat = -1;
        mUnits = -1;
        mInstance = 0;
        mLabelOveride = null;
        mUserExpr = null;
        mExpr = null;
        mVariables = null;

        // The style has to be in place before checkTypeface, which reads the font names from mIss.
        mIss = ItemSlotStyle.getDefault();
        mStyleName = mIss.mUserName;
        checkTypeface();

        // Build the layout.
        if (mCtxt != null) {

            mView = new LabeledTextView(mCtxt);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            params.setMargins(0, 0, 0, 0);
            mView.setLayoutParams(params);
            mView.setBackgroundResource(R.drawable.display_shape);
            mView.setTypeface(null, Typeface.BOLD);
            mView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // configureSize does nothing while mView is null, so it must come after the view is
            // created and given layout params.
            configureSize(-5, false);

            // no item yet so show a note
            if (mItem == null) {
                // mItem was cleared at the top of this method, so this note branch always runs
                // from init.
                String note = mCtxt.getString(R.string.note);

                mView.setLableGravity(0, Gravity.TOP|Gravity.LEFT);
                mView.setLableText(0, mCtxt.getString(R.string.note));
                mView.setLableColor(0, mCtxt.getResources().getColor(R.color.display_title));

                mView.setLableGravity(1, Gravity.TOP|Gravity.RIGHT);
                mView.setLableText(1, "Unit");
                mView.setLableColor(1, mCtxt.getResources().getColor(R.color.display_unit));

                mView.setMinEms(3);
                InputFilter[] filterArray = new InputFilter[1];
                // The length filter is sized to the note text so it fits exactly; setupItemDisplay
                // later replaces it with the item's mMaxLength or the override's length.
                filterArray[0] = new InputFilter.LengthFilter(note.length());
                mView.setFilters(filterArray);
                mView.setEfficentText(note);
            }

        } else {
            mView = null;
        }

    }

    /**
     * Adopts a view built elsewhere and reapplies the same layout and placeholder set-up that init
     * uses.
     */
    public void setView(LabeledTextView inView) {
        mView = inView;
        initView();
    }

    /**
     * Same view set-up as init, but it keeps an existing mView instead of always creating one and
     * does not reset mItem, so the note branch only runs for a slot with no item.
     */
    public void initView() {
        // Build the layout.
        if (mCtxt != null) {

            if (mView == null) {
                mView = new LabeledTextView(mCtxt);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            params.setMargins(0, 0, 0, 0);
            mView.setLayoutParams(params);
            mView.setBackgroundResource(R.drawable.display_shape);
            mView.setTypeface(null, Typeface.BOLD);
            mView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            configureSize(-5, false);

            // no item yet so show a note
            if (mItem == null) {
                String note = mCtxt.getString(R.string.note);

                mView.setLableGravity(0, Gravity.TOP|Gravity.LEFT);
                mView.setLableText(0, mCtxt.getString(R.string.note));
                mView.setLableColor(0, mCtxt.getResources().getColor(R.color.display_title));

                mView.setLableGravity(1, Gravity.TOP|Gravity.RIGHT);
                mView.setLableText(1, "Unit");
                mView.setLableColor(1, mCtxt.getResources().getColor(R.color.display_unit));

                mView.setMinEms(3);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(note.length());
                mView.setFilters(filterArray);
                mView.setEfficentText(note);
            }

        } else {
            mView = null;
        }

    }

    /**
     * Same resets as initStyle followed by checkTypeface, so fonts are also refreshed from mIss;
     * the view itself only changes at the next setupItemDisplay call.
     */
    public void setDefaultApearance() {
        mForgroundColor = 0;
        mBackgroundColor = IpBikeApplication.sColorBackground & 0xffffff;
        mBorderColor = IpBikeApplication.sColorBorder & 0xffffff;
        mLabelColor = IpBikeApplication.sLabelColor & 0xffffff;
        mUnitColor = IpBikeApplication.sUnitsColor & 0xffffff;
        mUnitPosition = 0;
        mLabelPosition = 0;
        checkTypeface();
    }

    /**
     * Maps a size code to a text-size dimension and a label/value offset: -7 gives small/1, -6
     * medsmall/2, -5 med/3, -3 big/5, -2 vbig/6, -1 top_only_one/7, and any other code, -4
     * included, gives medbig/4. With element true every view gets width 0, so layout weight alone
     * shares the row; otherwise widths wrap content.
     */
    public void configureSize(int size, boolean element) {
        if (mView != null) {
            int textValue;
            int offset;

            switch (size) {
                case -7:
                    textValue = mCtxt.getResources().getDimensionPixelOffset(R.dimen.small);
                    offset = 1;
                    break;
                case -6:
                    textValue = mCtxt.getResources().getDimensionPixelOffset(R.dimen.medsmall);
                    offset = 2;
                    break;
                case -5:
                    textValue = mCtxt.getResources().getDimensionPixelOffset(R.dimen.med);
                    offset = 3;
                    break;
                case -3:
                    textValue = mCtxt.getResources().getDimensionPixelOffset(R.dimen.big);
                    offset = 5;
                    break;
                case -2:
                    textValue = mCtxt.getResources().getDimensionPixelOffset(R.dimen.vbig);
                    offset = 6;
                    break;
                case -1:
                    textValue = mCtxt.getResources().getDimensionPixelOffset(R.dimen.top_only_one);
                    offset = 7;
                    break;
                default:
                    textValue = mCtxt.getResources().getDimensionPixelOffset(R.dimen.medbig);
                    offset = 4;
                    break;
            }
            int i;
            mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
            mView.setMainYOffset(offset);
            // label 0 is the top label, label 1 the units
            for (i = 0; i < 2; i++) {
                mView.setAutoScale(i, (i == 0) ? getLabelScale() : getUnitScale());
                mView.setYOffset(i,offset);
                mView.setXOffset(i,offset);
            }
            if (mUserInputMinusView != null) {
                // Button text is two thirds of the value size; for example, a 30 px value gives 30
                // * 0.666 = 19.98 px on the buttons.
                mUserInputMinusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue * 0.666f);
                ViewGroup.LayoutParams lp = mUserInputMinusView.getLayoutParams();
                if (element) {
                    lp.width = 0;
                } else {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            if (mUserInputPlusView != null) {
                mUserInputPlusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue * 0.666f);
                ViewGroup.LayoutParams lp = mUserInputPlusView.getLayoutParams();
                if (element) {
                    lp.width = 0;
                } else {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            ViewGroup.LayoutParams lp = mView.getLayoutParams();
            if (element) {
                lp.width = 0;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * Reads one JSON object of slot settings in any key order, logs and skips unknown keys, then
     * rebuilds the display. Keys missing from the object keep the slot's current values, so a slot
     * that is being reused keeps whatever it already held.
     */
    public void readJason(JsonReader reader) throws IOException {
        String itemName;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "mItem":
                    // Looks the name up first among built-in items by screen name, then by mName
                    // among user-defined items; if neither matches, mItem stays null and the slot
                    // shows the note.
                    itemName = reader.nextString();
                    mItem = null;
                    mItem = Item.getItemByScreenName(itemName);
                    if (mItem == null) {
                        // check for user_defined
                        for (Item nextItem : ItemUserDef.getItemList()) {
                            if (itemName.equals(nextItem.mName)) {
                                mItem = nextItem;
                                break;
                            }
                        }
                    }
                    // range based items take the instance from mWhat if not set
                    if ((mItem != null) && (mItem.isRangeBased())) {
                        // Keys are read in file order, so mWhat is copied only if it came before
                        // mItem; for example, {mWhat:2, mItem:range item} gives mInstance 2, while
                        // the reverse order leaves it 0. writeJson writes mItem after mWhat and
                        // mInstance, so its own output meets this order.
                        if (mInstance==0) {
                            if (mWhat > 0) {
                                mInstance = mWhat;
                            }
                        }
                    }
                    break;
                case "mStyleName":
                    // A name equal to ItemSlotStyle.DEFAULT_NAME takes the same path as a failed
                    // lookup: it logs an error, uses getDefault and sets mStyleName to null, which
                    // later sends the slot to addStylesList.
                    mStyleName = reader.nextString();
                    if (mStyleName != null) {
                        if (!ItemSlotStyle.DEFAULT_NAME.equals( mStyleName)) {
                            mIss = ItemSlotStyle.findStyle(mStyleName);
                        } else {
                            mIss = null;
                        }
                        if (mIss == null) {
                            Logger.error("findStyle failed for '{}' using default",mStyleName);
                            mIss = ItemSlotStyle.getDefault();
                            mStyleName = null;
                        }
                    }
                    break;
                case "mForgroundColor":
                    // Colours are stored as read, flag bit included, so the override state is
                    // restored exactly as writeJson saved it.
                    mForgroundColor = reader.nextInt();
                    break;
                case "mBackgroundColor":
                    mBackgroundColor = reader.nextInt();
                    break;
                case "mBorderColor":
                    mBorderColor = reader.nextInt();
                    break;
                case "mLabelColor":
                    mLabelColor = reader.nextInt();
                    break;
                case "mUnitColor":
                    mUnitColor = reader.nextInt();
                    break;
                case "mWhat":
                    mWhat = reader.nextInt();
                    break;
                case "mUnits":
                    mUnits = reader.nextInt();
                    break;
                case "mInstance":
                    mInstance = reader.nextInt();
                    break;
                case "mLabelPosition":
                    mLabelPosition = reader.nextInt();
                    break;
                case "mUnitPosition":
                    mUnitPosition = reader.nextInt();
                    break;
                case "mLabelOveride":
                    mLabelOveride = reader.nextString();
                    break;
                case "mUserExpr":
                    mUserExpr = reader.nextString();
                    break;
                // Unknown keys are skipped with skipValue so the reader stays positioned for the
                // next name.
                default:
                    Logger.warn("item unrecognised :{}", name);
                    reader.skipValue();

            }
        }
        reader.endObject();

        // Compiles mUserExpr and redraws the view from the values just read.
        setupItemDisplay();
        // A slot left with no style name is passed, with its activity, to
        // ItemSlotStyle.addStylesList; with no activity it simply keeps the default style.
        if (mStyleName==null) {
            if (mCtxt != null) {
                ItemSlotStyle.addStylesList(mCtxt, this);
            }
        }
    }

    public String getUserExpr() {
        return mUserExpr;
    }

    /**
     * Stores the expression and compiles it at once; on any exception the error is logged and
     * mExpr and mVariables are both null, so the display methods get no expression. The view is
     * not redrawn here.
     */
    public void setUserExpr(String inUserExpr) {
        mUserExpr = inUserExpr;

        // Check user experssion
        try {
            mExpr = ItemUserDef.ceval(mUserExpr);
            // Each successful compile gets a new empty variable map, so values kept for an earlier
            // expression are dropped.
            mVariables = new HashMap<>();
        } catch (Exception ex) {
            Logger.error("User expression parsing error '{}'", mUserExpr, ex);
            mExpr = null;
            mVariables = null;
        }
    }

    /**
     * Attaches a style. With inNulluneeded true, each colour override that matches the style
     * within ItemSlotStyle.DEFAULT_MATCH, and each position equal to the style's, is reset to 0 so
     * the style value shows; other overrides stay. With it false, initStyle resets every override.
     * A DisplayActivity is marked edited, but nothing is redrawn here.
     */
    public void setUseStyle(ItemSlotStyle inIss, boolean inNulluneeded) {
        mStyleName = inIss.mUserName;

        Logger.info("item {} set style to {}", (mItem!=null)?mItem.mName:"null",inIss.mUserName);

        mIss = inIss;
        if (inNulluneeded) {
            if (ItemSlotStyle.colourMatch(mForgroundColor,inIss.getmForgroundColor(),ItemSlotStyle.DEFAULT_MATCH)) {
                mForgroundColor = 0;
            }
            if (ItemSlotStyle.colourMatch(mBackgroundColor,inIss.getmBackgroundColor(),ItemSlotStyle.DEFAULT_MATCH)) {
                mBackgroundColor = 0;
            }
            if (ItemSlotStyle.colourMatch(mBorderColor,inIss.getmBorderColor(),ItemSlotStyle.DEFAULT_MATCH)) {
                mBorderColor = 0;
            }
            if (ItemSlotStyle.colourMatch(mLabelColor,inIss.getmLabelColor(),ItemSlotStyle.DEFAULT_MATCH)) {
                mLabelColor = 0;
            }
            if (ItemSlotStyle.colourMatch(mUnitColor,inIss.getmUnitColor(),ItemSlotStyle.DEFAULT_MATCH)) {
                mUnitColor = 0;
            }
            // The mask drops the flag before comparing; for example, 0x1000030 against a style
            // position of 0x30 is reset to 0.
            if ((mLabelPosition&0xffffff)==inIss.mLabelPosition) {
                mLabelPosition = 0;
            }
            if ((mUnitPosition&0xffffff)==inIss.mUnitPosition) {
                mUnitPosition = 0;
            }
        } else {
            initStyle();
        }

        if (mCtxt instanceof DisplayActivity) {
            // Config changed so set flag.
            ((DisplayActivity)mCtxt).setEdited(true);
        }
    }

    /**
     * Writes the raw override values with their flag bits; optional strings are written only when
     * non-null, and mItem goes last. An IOException is logged and reported through
     * AnaliticsWrapper instead of being thrown, so the writer can be left partway through the
     * object.
     */
    public void writeJson(JsonWriter writer) {
        try {
            writer.beginObject();
            if (mStyleName!=null) {
                writer.name("mStyleName").value(mStyleName);
            }
            writer.name("mForgroundColor").value(mForgroundColor);
            writer.name("mBackgroundColor").value(mBackgroundColor);
            writer.name("mBorderColor").value(mBorderColor);
            writer.name("mLabelColor").value(mLabelColor);
            writer.name("mUnitColor").value(mUnitColor);
            writer.name("mWhat").value(mWhat);
            writer.name("mUnits").value(mUnits);
            writer.name("mInstance").value(mInstance);
            writer.name("mLabelPosition").value(mLabelPosition);
            writer.name("mUnitPosition").value(mUnitPosition);
            if (mLabelOveride!=null) {
                writer.name("mLabelOveride").value(mLabelOveride);
            }
            if (mUserExpr != null) {
                writer.name("mUserExpr").value(mUserExpr);
            }
            if (mItem != null) {
                // Saves mName; on reading, mName is matched only against user-defined items, after
                // the screen-name lookup of built-in items.
                writer.name("mItem").value(mItem.mName);
            }
            writer.endObject();
        } catch (IOException ex) {
            Logger.error("ItemSlot::writeJson error", ex);
            AnaliticsWrapper.caughtExceptionHandeler(ex, "ItemSlot", "writeJson", null);
        }
    }

    /**
     * Sends a plus/minus click to the user-defined item with the accumulator at accIndex, or with
     * null when there is no bike data, the index is past the array or the entry is empty, and
     * returns the item's new value. The cast assumes mItem is an ItemUserDef, which the click
     * listener checks first.
     */
    protected int doPmClickWhat(int inDir, int inInstance, int accIndex) {
        BikeAccDate lItemAcc = null;
        if (IpBikeApplication.sBikeData!=null) {
            // check for early null
            if ((accIndex < IpBikeApplication.sBikeData.mAccDate.length) && (IpBikeApplication.sBikeData.mAccDate[accIndex]!=null)) {
                lItemAcc = IpBikeApplication.sBikeData.mAccDate[accIndex];
            }
        }
        return((ItemUserDef)mItem).userInputclick(inDir,lItemAcc,inInstance);
    }

    /**
     * Both buttons share this listener; the minus button is recognised by identity and gives delta
     * -1, any other view +1.
     */
    View.OnClickListener mUserInputBtLisener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if ((mItem != null) && (mItem instanceof ItemUserDef)) {
                // we are a user button send event
                int delta = 1;
                if (v == mUserInputMinusView)
                    delta = -1;

                // With a fixed accumulator only that one changes. Otherwise the shown accumulator
                // is changed and displayed, then 0 and 1 unless one of them is the shown one, so
                // each changes once; for example, showing 2 changes 2, 0 and 1.
                if (mWhat >= 0) {
                    // doing specific accdate so just do it.
                    int outValue = doPmClickWhat(delta,mInstance, mWhat);
                    mView.setEfficentText("" + outValue);
                } else {
                    int tmp = IpBikeApplication.mAccDateToShow;
                    int outValue = doPmClickWhat(delta,mInstance, tmp);
                    mView.setEfficentText("" + outValue);
                    // Also do the hidden ones of accdate 0 and 1
                    if (IpBikeApplication.sBikeData!=null) {
                        // The bike-data check only guards these extra calls; doPmClickWhat itself
                        // handles missing data by passing null.
                        if (tmp != 0) {
                            doPmClickWhat(delta, mInstance, 0);
                        }
                        if (tmp != 1) {
                            doPmClickWhat(delta, mInstance, 1);
                        }
                    }
                }
            } else {
                Logger.warn("UserItemButton bad click not a good item");
            }
        }
    };

    /**
     * Returns the view to place in the display row for the given sensor bits. Button items get the
     * wrapper row, built on the first call and reused afterwards. Other items get mView, with its
     * visibility, clickability and context-menu registration set by whether the bike supplies
     * every sensor the item needs. Returns null with no view, or with no activity for a button
     * item.
     */
    public View getLayout(int bits) {
        if (mView != null) {
            if ((mItem != null)&&(mItem instanceof ItemUserDef)&&(((ItemUserDef)mItem).isPmButtons())) {
                 if (mCtxt != null) {
                    if (mUserInputView==null) {
                        mUserInputView = new LinearLayout(mCtxt);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1.0f;
                        params.setMargins(0,0,0,0);
                        mUserInputView.setLayoutParams(params);
                        mUserInputView.setVisibility(View.VISIBLE);

                        mUserInputPlusView = new AutoSizeButton(mCtxt);
                        mUserInputMinusView = new AutoSizeButton(mCtxt);
                        // One params object serves both buttons; width 0 with weight 0.75 shares
                        // the spare width by weight with the value view, which has weight 1.
                        LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                        buttonparams.weight = 0.75f;
                        buttonparams.setMargins(2,2,2,2);
                        mUserInputMinusView.setLayoutParams(buttonparams);
                        mUserInputMinusView.setOnClickListener(mUserInputBtLisener);
                        if (!IpBikeApplication.sOverrideAllButtons) {
                            // noinspection deprecation
                            mUserInputMinusView.setBackgroundDrawable(mCtxt.getResources().getDrawable(R.drawable.ip_button));
                        }
                        mUserInputMinusView.setTextColor(mCtxt.getResources().getColor(R.color.bt_colour));
                        mUserInputMinusView.setMaxWidth(50);
                        mUserInputMinusView.setTextSize(32);
                        mUserInputMinusView.setText("-");
                        mUserInputView.addView(mUserInputMinusView);

                        mUserInputPlusView.setLayoutParams(buttonparams);
                        mUserInputPlusView.setOnClickListener(mUserInputBtLisener);
                        if (!IpBikeApplication.sOverrideAllButtons) {
                            // noinspection deprecation
                            mUserInputPlusView.setBackgroundDrawable(mCtxt.getResources().getDrawable(R.drawable.ip_button));
                        }
                        mUserInputPlusView.setTextColor(mCtxt.getResources().getColor(R.color.bt_colour));
                        mUserInputPlusView.setMaxWidth(50);
                        mUserInputPlusView.setTextSize(32);
                        mUserInputPlusView.setText("+");

                        // The button branch registers the value view for a context menu even when
                        // mIsMainSensor is set, unlike the plain branch below.
                        mCtxt.registerForContextMenu(mView);
                        mView.setOnClickListener(null);
                        mView.setClickable(true);

                        // The addView order makes the row minus, value, plus. Android throws if
                        // mView already has a parent, so it must not be placed anywhere else at
                        // this point.
                        mUserInputView.addView(mView);
                        mUserInputView.addView(mUserInputPlusView);

                    }
                    return mUserInputView;
                }
                return null;
            } else {
                // Every flag bit is required: with item flags 0b011 and bits 0b001 the AND gives
                // 0b001, not 0b011, so the slot is hidden. Items with flags 0 always show.
                if ((mItem!=null)&&(mItem.mSensorFlags!=0)&&((bits&mItem.mSensorFlags)!=mItem.mSensorFlags)) {
                    // Item can't be shown for this bike
                    mView.setVisibility(View.GONE);
                    if (!mIsMainSensor) {
                        mCtxt.unregisterForContextMenu(mView);
                    }
                    mView.setOnClickListener(null);
                    mView.setClickable(false);

                    return null;
                }
                mView.setVisibility(View.VISIBLE);
                if (!mIsMainSensor) {
                    mCtxt.registerForContextMenu(mView);
                    mView.setOnClickListener(null);
                    mView.setClickable(true);
                }
                return mView;
            }

        }
        return null;
    }

    // Called by activity to update the visuals
    public void updateViews() {
        // Sets only the value text; labels, colours and fonts are left to setupItemDisplay. With
        // no bike data, an accumulator index past the array or an empty entry, the item gets null.
        // With no item, a non-empty mLabelOveride is shown; otherwise the text is left unchanged.
        if (mView != null) {
            if (mItem != null) {
                int doAcc = mWhat;
                if (doAcc < 0) {
                    // use setting)
                    doAcc = IpBikeApplication.mAccDateToShow;
                }
                if ((IpBikeApplication.sBikeData!=null) && (doAcc < IpBikeApplication.sBikeData.mAccDate.length) && (IpBikeApplication.sBikeData.mAccDate[doAcc]!=null)) {
                    mView.setEfficentText(mItem.getStringDisplay(IpBikeApplication.sBikeData.mAccDate[doAcc], mUnits,
                            mCtxt,mInstance,mExpr,mVariables));
                } else {
                    mView.setEfficentText(mItem.getStringDisplay(null, mUnits,
                            mCtxt,mInstance,mExpr,mVariables));
                }
            } else {
                if ((mLabelOveride != null) && (mLabelOveride.length() > 0)) {
                    mView.setEfficentText(mLabelOveride);
                }
            }
        }
    }

    /**
     * Only undoes the context-menu registration; the view stays in whatever parent it was added
     * to.
     */
    public void removeViews() {
        if (mView != null) {
            mCtxt.unregisterForContextMenu(mView);
        }
    }

    /**
     * Sets the item without touching mWhat or mUnits, unlike changeItem, and redraws even when
     * inItem is null or unchanged. The expression is kept only for the three user_expression
     * items, and choosing the note item empties the slot through setupNote.
     */
    public void setItem(Item inItem) {
        if (inItem != null) {
            if (!inItem.mName.equals("user_expression")
                    && !inItem.mName.equals("user_expression_1_dp") && !inItem.mName.equals("user_expression_int")) {
                mUserExpr = null;
            }

            // no we aren't a user button any more.
            if (mUserInputView != null) {
                // This tests the incoming item, since mItem is only replaced further down.
                if ((inItem instanceof ItemUserDef)&&((ItemUserDef)inItem).isPmButtons()) {
                    // this is fine
                }  else {
                    // Removing all views detaches mView from the old row so getLayout can return
                    // it alone; the listeners are dropped and the buttons cleared so getLayout
                    // builds new ones if another button item comes in.
                    mUserInputView.removeAllViews();
                    mUserInputPlusView.setOnClickListener(null);
                    mUserInputMinusView.setOnClickListener(null);
                    mUserInputView = null;
                    mUserInputPlusView = null;
                    mUserInputMinusView = null;
                }
            }

            // the note item is shown as plain text with no item
            if (!inItem.mName.equals("note")) {
                // The override is cleared only when moving from an empty slot, so note text held
                // in mLabelOveride does not become the new item's label, while an override on an
                // existing item carries over.
                if (mItem == null) {
                    mLabelOveride = null;
                }
                mItem = inItem;

            } else {
                setupNote();
            }
            // todo validate pmunits

        }
        setupItemDisplay();
    }

    /**
     * Clears the item and shows the note placeholder with a filter of exactly its length;
     * mLabelOveride is left as it is, so a following setupItemDisplay shows the override instead
     * when one is set.
     */
    private void setupNote() {
        mItem = null;

        if (mView != null) {
            String note = mCtxt.getString(R.string.note);

            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(note.length());
            mView.setFilters(filterArray);

            mView.setEfficentText(note);
        }
    }

    /**
     * Does nothing when the item is unchanged. On a real change it applies the same expression,
     * button and note handling as setItem, then resets mUnits to -1 and mWhat to 0 for range-based
     * items or -1 otherwise, and redraws. A null item changes no fields but still redraws.
     */
    public void changeItem(Item inItem) {

        if ((mItem == null) || (!mItem.equals(inItem))) {
            if (inItem != null) {
                if (!inItem.mName.equals("user_expression")
                        && !inItem.mName.equals("user_expression_1_dp")
                        && !inItem.mName.equals("user_expression_int")) {
                    mUserExpr = null;
                }

                // no we aren't a user button any more.
                if (mUserInputView != null) {
                    if ((inItem instanceof ItemUserDef)&&((ItemUserDef)inItem).isPmButtons()) {
                        // this is fine
                    }  else {
                        mUserInputView.removeAllViews();
                        mUserInputPlusView.setOnClickListener(null);
                        mUserInputMinusView.setOnClickListener(null);
                        mUserInputView = null;
                        mUserInputPlusView = null;
                        mUserInputMinusView = null;
                    }
                }

                // the note item is shown as plain text with no item
                if (!inItem.mName.equals("note")) {
                    if (mItem == null) {
                        mLabelOveride = null;
                    }
                    mItem = inItem;
                    if (mItem.isRangeBased()) {
                        mWhat = 0;
                    } else {
                        mWhat = -1;
                    }
                    mUnits = -1;
                    // todo validate pmunits
                } else {
                    setupNote();
                }
            }
            setupItemDisplay();
        }
    }

    /**
     * Applies every display setting to the view in a fixed order: it recompiles the expression,
     * sets the length filter and line count, refreshes the value with updateViews, then sets label
     * and unit texts, colours, background, gravity, scales and fonts. When mView is set, mCtxt
     * must be non-null, since resources are read from it.
     */
    public void setupItemDisplay() {

        // Check user experssion
        if (mUserExpr != null) {
            try {
                mExpr = ItemUserDef.ceval(mUserExpr);
                mVariables = new HashMap<>();
            } catch (Exception ex) {
                Logger.error("User expression parsing error '{}'", mUserExpr, ex);
                mExpr = null;
                mVariables = null;
            }
        } else {
            // With no expression text the variable map is dropped; mExpr is only replaced when a
            // new text compiles or fails.
            mVariables = null;
        }

        if (mView != null) {
            checkTypeface();
            InputFilter[] filterArray = new InputFilter[1];
            if (mItem != null) {
                filterArray[0] = new InputFilter.LengthFilter(mItem.mMaxLength);
                mView.setFilters(filterArray);
                // For example, an item with mMaxLength 25 may wrap to 3 lines, and one with 8
                // stays on one line.
                if (mItem.mMaxLength > 20) {
                    // Long item allow 3 lines
                    mView.setMaxLines(3);
                } else {
                    // short item allow 1 line
                    mView.setMaxLines(1);
                }
            } else if (mLabelOveride != null) {
                filterArray[0] = new InputFilter.LengthFilter(mLabelOveride.length());
                mView.setFilters(filterArray);
            } else {
                String note = mCtxt.getString(R.string.note);

                filterArray[0] = new InputFilter.LengthFilter(note.length());
                mView.setFilters(filterArray);

                mView.setEfficentText(note);
            }
            updateViews();

            boolean showText = IpBikeApplication.sShowLabels;
            boolean showUnits = IpBikeApplication.sShowUnits;
            boolean unitsInLabel = IpBikeApplication.sUnitsInline;
            int gravity = getLabelPosition();
            // A position of 0 hides the label; any other value is used directly as its gravity.
            boolean showLable = (gravity!=0);

            mView.setLableGravity(0, gravity);
            gravity = getUnitPosition();
            boolean showUnit = (gravity!=0);
            // a unit position of 256 appends the units to the value
            boolean unitsEndOfLabel = (gravity == 256);

            mView.setLableGravity(1, gravity);

            int useColor;
            // The foreground override is used only when its flag is set, whether it comes from the
            // slot or the style; otherwise the application text colour is used, or the item's
            // colour from sColorArray unless single-colour text is on or there is no item.
            if ((getmForgroundColor()&0x1000000)!=0x1000000) {
                if (IpBikeApplication.sSingleColorText || (mItem == null)) {
                    useColor = IpBikeApplication.sColorText;
                } else {
                    useColor = IpBikeApplication.sColorArray[mItem.mColorIndex];
                }
                mView.setTextColor(useColor);
            } else {
                mView.setTextColor(getmForgroundColor());
            }

            if ((getmBackgroundColor()&0x1000000)!=0x1000000) {
                useColor = IpBikeApplication.sColorBackground;
            } else {
                useColor = getmBackgroundColor();
            }
            int borderColor = ((getmBorderColor()&0x1000000)!=0x1000000) ? IpBikeApplication.sColorBorder : getmBorderColor() ;
            int selectedColour = mCtxt.getResources().getColor(R.color.graphic_orange);
            ColorDrawable dpressed = new ColorDrawable(selectedColour);

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, dpressed);

            if (mIsMainSensor) {
                int lBackAlpha = IpBikeApplication.getSpeedAlpha();
                // Replaces the alpha with the speed-alpha percentage scaled to 0-255; for example,
                // 50 gives 50 * 255 / 100 = 127, so the top byte becomes 0x7F.
                int lTempColour = (useColor & 0xffffff) | ((lBackAlpha*255/100)<<24);
                useColor = lTempColour;
            }
            // Both gradient stops use the same colour, so the fill is flat, with a 2 px border
            // stroke.
            GradientDrawable drawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] { useColor , useColor});
            drawable.setStroke(2, borderColor); // set stroke width and stroke color

            // StateListDrawable uses the first matching state, and the empty state array matches
            // everything, so the pressed state has to be added before this one.
            background.addState(new int[]{}, drawable);

            // noinspection deprecation
            mView.setBackgroundDrawable(background);


            // Label and unit colours default to the application values; when the flag is set,
            // OR-ing 0xff into the top byte makes the result fully opaque.
            int textColor = IpBikeApplication.sLabelColor;
            int unitColor = IpBikeApplication.sUnitsColor;
            if ((getmLabelColor()&0x1000000)!=0) {
                textColor = (0xff<<24) | getmLabelColor();
            }
            if ((getmUnitColor()&0x1000000)!=0) {
                unitColor = (0xff<<24) | getmUnitColor();
            }
            // Units show either as label 1 or, for unit position 256, appended to the value; in
            // that case label 1 is disabled but its text is still set and marked as appended.
            if ((showUnit || unitsEndOfLabel) && (mItem != null)) {
                mView.setLabelEnabel(1, !unitsEndOfLabel);
                mView.setLableText(1, getUnits(mCtxt));
                mView.setLableColor(1, unitColor);
                if (unitsEndOfLabel) {
                    mView.setApendedLable(1);
                } else {
                    mView.setApendedLable(-1);
                }
            } else {
                mView.setLabelEnabel(1, false);
                mView.setLableText(1, null);
                mView.setApendedLable(-1);
            }
            boolean lableTop = false;
            boolean lableBottom = false;

            if (showLable) {
                String showString = getLabel(mCtxt);
                // prefix the label with the accumulator abbreviation
                if ((mItem!= null) && !(mItem.isRangeBased()) && (mWhat >= 0) && (mWhat <= MAX_WHAT)) {
                    // For example, mWhat 3 with an abbreviation array of length 3 falls through to
                    // "P %s", giving "P " followed by the label; range-based items never get a
                    // prefix.
                    String[] abbl = mCtxt.getResources().getStringArray(
                            R.array.all_bike_trip_lap_abreviations);
                    if (mWhat < abbl.length) {
                        showString = String.format(abbl[mWhat], getLabel(mCtxt));
                    } else {
                        showString = String.format("P %s", getLabel(mCtxt));
                    }
                }

                // An override replaces the label of an item; with no item the label is blanked,
                // because updateViews already shows the override as the value.
                if ((mLabelOveride != null) && (mLabelOveride.length() > 0)) {
                    if (mItem != null) {
                        showString = mLabelOveride;
                    } else {
                        showString = "";
                    }
                }
                mView.setLabelEnabel(0, true);
                mView.setLableText(0, showString);
                mView.setLableColor(0, textColor);
            } else {
                mView.setLabelEnabel(0, false);
                mView.setLableText(0, null);
            }

            if (showLable) {
                // Only the vertical part of each gravity decides which side is taken, and units
                // appended to the value take no side.
                int lLableTest = (getLabelPosition()&Gravity.VERTICAL_GRAVITY_MASK);
                if (lLableTest == Gravity.TOP) {
                    lableTop = true;
                }
                if (lLableTest == Gravity.BOTTOM) {
                    lableBottom = true;
                }
            }
            if (showUnit) {
                if (!unitsEndOfLabel) {
                    int lUnitTest = (getUnitPosition()&Gravity.VERTICAL_GRAVITY_MASK);
                    if (lUnitTest == Gravity.TOP) {
                        lableTop = true;
                    }
                    if (lUnitTest == Gravity.BOTTOM) {
                        lableBottom = true;
                    }
                }
            }

            // bigger is false only for items whose mMaxLength is below 10.
            boolean bigger = true;
            if (mItem != null) {
                if (mItem.mMaxLength < 10) {
                    bigger = false;
                }
            }

            // move the value away from the labels when only one side is taken
            if ((mItem != null) && (lableTop != (lableBottom || bigger))) {
                // When exactly one side is decided, the value moves away from the labels. For
                // example, a label on top with a short item gives true against false, so the value
                // goes to the bottom; labels on top with a long item give true against true, so it
                // is centred; no labels with a long item put the value at the top.
                if (lableTop) {
                    mView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                } else {
                    mView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }
            } else {
                mView.setGravity(Gravity.CENTER);
            }

            // User auto scale settings
            mView.setAutoScale(0, getLabelScale());
            mView.setAutoScale(1, getUnitScale());

            // The indexes were refreshed by checkTypeface earlier in this method; -1 sets a null
            // typeface, which uses the default.
            if (mFontIndex>=0) {
                mView.setTypeface(sFonts.get(mFontIndex).typeface);
            } else {
                mView.setTypeface(null);
            }
            if (mLableFontIndex>=0) {
                mView.setTypeface(0, sFonts.get(mLableFontIndex).typeface);
            } else {
                mView.setTypeface(0, null);
            }
            if (mUnitFontIndex>=0) {
                mView.setTypeface(1, sFonts.get(mUnitFontIndex).typeface);
            } else {
                mView.setTypeface(1, null);
            }
            mView.setMinimumHeight(0);
            mView.invalidate();
        }
    }

    /**
     * Range-based items show "instance : <= max", using the active bin handler's maximum scaled by
     * a factor that depends on mRangeIndex; for example, instance 2, max 12.3 and factor 1 give "2
     * : <= 12". Other items ask for the unit string of mUnits. A null result falls back to the
     * mUnitId resource, or "". mItem must be non-null.
     */
    public String getUnits(Context ctxt) {
        String valueString = "";
        if (mItem.isRangeBased()) {
            float conv = 1f;
            NewBinHandeler nbh = AllBinHandelers.getActiveBinner(ctxt).getNewBinHandler(mItem.mRangeIndex);
            switch (mItem.mRangeIndex) {
                case 3:
                    // speed bins
                    conv = (float) UnitsHelperBase.getsToSpeedFactor();
                    break;
                case 6:
                    // This factor is chosen by whether the speed/distance setting is imperial.
                    conv = (UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL) ? 39.37008f : 100f;
                    break;
            }
            float max = nbh.getBinMax(mInstance);
            valueString = mInstance + " : <= " + toScaledInt(max, conv);
        } else {
            try {
                valueString = mItem.getUnitString(mUnits);
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                Logger.error(
                        "{} getUnits mUnits :{} OOB exception reseting to 0",
                        mItem.mName, mUnits);
                // An out-of-range unit choice is reset to 0 and stays reset, so the next writeJson
                // saves 0.
                mUnits = 0;
                valueString = mItem.getUnitString(mUnits);
            }
        }

        if (valueString == null) {
            if (mItem.mUnitId > 0) {
                valueString = ctxt.getResources().getString(mItem.mUnitId);
            } else {
                valueString = "";
            }
        }
        return valueString;
    }

    /**
     * Range-based items use their bin handler name; others ask the item, falling back to the short
     * name resource when it returns null. Returns "" when there is no item.
     */
    public String getLabel(Context ctxt) {
        String valueString = "";
        if (mItem != null) {
            if (mItem.isRangeBased()) {
                valueString = ctxt.getResources().getString(AllBinHandelers.sBinNameIds[mItem.mRangeIndex]);
            } else {
                valueString = mItem.getLabelString(mInstance,ctxt,mItem.mNameIdSmall,mItem.mNameId);
            }
            if ((valueString== null)&&(mItem.mNameIdSmall > 0)) {
                valueString = ctxt.getResources().getString(mItem.mNameIdSmall);
            }

        }
        return valueString;
    }

    /**
     * Spoken units: the item's unit string with the spoken flag, with the same reset of mUnits to
     * 0 and the same resource fallback as getUnits, but with no bin text for range-based items.
     * mItem must be non-null.
     */
    public String getUnitsTalk(Context ctxt) {
        String valueString = "";

        try {
            valueString = mItem.getUnitString(mUnits, true);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            Logger.error("{} getUnits mUnits :{} OOB exception resetting to 0", mItem.mName, mUnits);
            mUnits = 0;
            valueString = mItem.getUnitString(mUnits, true);
        }

        if (valueString == null) {
            if (mItem.mUnitId > 0) {
                valueString = ctxt.getResources().getString(mItem.mUnitId);
            } else {
                valueString = "";
            }
        }
        return valueString;
    }

    /**
     * Spoken label: a non-empty override wins. Range-based items speak the bin name, mWhat and the
     * short name, ending with ". ". Other items use the item's spoken label, with the full name
     * resource as fallback. Without an override, mItem must be non-null.
     */
    public String getLabelTalk(Context ctxt) {
        String valueString = "";

        if ((mLabelOveride != null) && (mLabelOveride.length() > 0)) {
            valueString = mLabelOveride;
        } else {
            if (mItem.isRangeBased()) {
                valueString = ctxt.getResources().getString(AllBinHandelers.sBinNameIds[mItem.mRangeIndex]);
                valueString += " " + mWhat;
                if (mItem.mNameIdSmall > 0) {
                    valueString += " " + ctxt.getResources().getString(mItem.mNameIdSmall);
                }
                valueString += ". ";
            } else {
                valueString = mItem.getLabelString(true, mInstance, ctxt, mItem.mNameIdSmall, mItem.mNameId);

                if ((mItem.mNameId > 0) && (valueString == null)) {
                    valueString = ctxt.getResources().getString(mItem.mNameId);
                }

            }
            if ((valueString== null)&&(mItem.mNameId > 0)) {
                valueString = ctxt.getResources().getString(mItem.mNameId);
            }

        }
        return valueString;
    }

    /**
     * Appends this slot's spoken text to builder. Values that exactly match one of the listed
     * empty or zero forms are skipped, so the slot says nothing. Otherwise the label (when its
     * position is non-zero), the value and the units (when shown or appended) are joined and end
     * with ".  ". A slot with no item speaks only a non-empty override.
     */
    public void getTtsString(StringBuilder builder, Application ctxt, int bits) {
        // Every flag bit of the item must be in bits; with flags 0 the test always passes.
        if ((mItem!= null)&&((bits&mItem.mSensorFlags)==mItem.mSensorFlags)) {
            // first check to see if we fit the bike.
            String data = "";
            int doAcc = mWhat;
            if (doAcc < 0) {
                // use setting)
                doAcc = IpBikeApplication.mAccDateToShow;
            }
            if ((IpBikeApplication.sBikeData!=null) && (doAcc < IpBikeApplication.sBikeData.mAccDate.length) && (IpBikeApplication.sBikeData.mAccDate[doAcc] != null)) {
                data = mItem.getStringTalk(IpBikeApplication.sBikeData.mAccDate[doAcc], mUnits, ctxt,mInstance,mExpr,mVariables);
            } else {
                data = mItem.getStringTalk(null, mUnits, ctxt,mInstance,mExpr,mVariables);
            }
            // Patch for un filled items
            if ((data != null) && (data.length() > 0) && (!data.equals("--")) && (!data.equals("0"))
                    && (!data.equals("0.0")) && (!data.equals("0.00")) && (!data.equals(" 0.0%"))
                    && (!data.equals("0.000")) && (!data.equals("-0")) && (!data.equals("-0.0"))
                    && (!data.equals("-0.00")) && (!data.equals(" -0.0%"))
                    && (!data.equals("-0.000"))) {

                // Only exact string matches are filtered, so a zero written any other way, for
                // example "0.0000", is still spoken.
                int gravity = getLabelPosition();
                boolean showLable = (gravity!=0);

                gravity = getUnitPosition();
                boolean showUnit = (gravity!=0);
                boolean unitsEndOfLabel = (gravity == 256);

                if (showLable) {
                    // Get the label from item
                    builder.append(getLabelTalk(ctxt) + " ");
                }
                // No space is added between the value and the units.
                builder.append(data);
                if ((showUnit) || (unitsEndOfLabel)) {
                    builder.append(getUnitsTalk(ctxt));
                }
                builder.append(".  ");
                Logger.trace( "getTtsString doing item {} value :'{}'", mItem.mName,data);
            } else {
                Logger.trace( "getTtsString not doing item {} value :'{}'", mItem.mName,data);
            }
        } else {
            if (mItem == null) {
                if ((mLabelOveride != null) && (mLabelOveride.length() > 0)) {
                    builder.append(mLabelOveride + ".  ");
                }
            }
        }
    }

    /**
     * Each of these getters returns the slot's own colour only when its 0x1000000 flag is set;
     * otherwise it returns the style's.
     */
    public int getmForgroundColor() {
        return ((mForgroundColor&0x1000000)==0) ? mIss.getmForgroundColor() : mForgroundColor;
    }

    public void setmForgroundColor(int mForgroundColor) {
        this.mForgroundColor = mForgroundColor;
    }

    public int getmBackgroundColor() {
        return ((mBackgroundColor&0x1000000)==0) ? mIss.getmBackgroundColor() : mBackgroundColor;
    }

    public void setmBackgroundColor(int mBackgroundColor) {
        this.mBackgroundColor = mBackgroundColor;
    }

    public int getmBorderColor() {
        return ((mBorderColor&0x1000000)==0) ? mIss.getmBorderColor() : mBorderColor;
    }

    public void setmBorderColor(int mBorderColor) {
        this.mBorderColor = mBorderColor;
    }

    /**
     * Merges the slot into the style colour. With the flag set, the style's alpha is kept and the
     * slot's RGB and flag replace the rest; any slot bits above the flag are then OR-ed in. For
     * example, style 0x80112233 with slot 0x1AABBCC gives 0x81AABBCC, while slot 0xAABBCC with the
     * flag clear returns 0x80112233 unchanged.
     */
    public int getmLabelColor() {
        int lTempColor = mIss.getmLabelColor();
        if ((mLabelColor & 0x1000000)==0x1000000) {
            lTempColor &= 0xff000000;
            lTempColor |= (mLabelColor & 0x1ffffff);
        }
        lTempColor |= mLabelColor & 0xfe000000;
        return lTempColor;
    }

    public void setmLabelColor(int mLabelColor) {
        this.mLabelColor = mLabelColor;
    }

    /**
     * Same merge as getmLabelColor, applied to the unit colour.
     */
    public int getmUnitColor() {
        int lTempColor = mIss.getmUnitColor();
        if ((mUnitColor & 0x1000000)==0x1000000) {
            lTempColor &= 0xff000000;
            lTempColor |= (mUnitColor & 0x1ffffff);
        }
        lTempColor |= mUnitColor & 0xfe000000;
        return lTempColor;
    }

    public void setmUnitColor(int mUnitColor) {
        this.mUnitColor = mUnitColor;
    }

    public float getLabelScale() {
        return mIss.getmLabelScale();
    }

    public float getUnitScale() {
        return mIss.getmUnitScale();
    }

    /**
     * Returns the slot's gravity without its flag when overridden, otherwise the style's; for
     * example, 0x1000030 gives 0x30.
     */
    public int getLabelPosition() {
        if ((mLabelPosition&0x1000000)!=0) {
            return mLabelPosition&0xffffff;
        }
        return mIss.getmLabelPosition();
    }

    public void setmLabelPosition(int mLabelPosition) {
        this.mLabelPosition = mLabelPosition;
    }

    public int getUnitPosition() {
        if ((mUnitPosition&0x1000000)!=0) {
            return mUnitPosition&0xffffff;
        }
        return mIss.getmUnitPosition();
    }

    public void setmUnitPosition(int mUnitPosition) {
        this.mUnitPosition = mUnitPosition;
    }

    public String getmFontName() {
        return mIss.mFontName;
    }

    public String getmLableFontName() {
        return mIss.mLableFontName;
    }

    public String getmUnitFontName() {
        return mIss.mUnitFontName;
    }

    /**
     * Resolves the three style font names to indexes in sFonts and loads each typeface found; it
     * has to run again after mIss or sFonts changes, which setupItemDisplay does.
     */
    public void checkTypeface() {
        mFontIndex = getFontIndex(getmFontName());
        mLableFontIndex = getFontIndex(getmLableFontName());
        mUnitFontIndex = getFontIndex(getmUnitFontName());
    }

    /**
     * Linear search by exact name; the first match is loaded and its index returned, or -1 for a
     * null name or no match.
     */
    private static int getFontIndex(String inName) {
        int rc = -1;
        if (inName != null) {
            for (int i = 0; i < sFonts.size(); i++) {
                if (inName.equals(sFonts.get(i).name)) {
                    rc = i;
                    sFonts.get(i).loadTypeface();
                    break;
                }
            }
        }
        return rc;
    }

    // rounds half away from zero
    public int toScaledInt(float value, float scale) {
        // Adding or subtracting 0.5 before the cast, which truncates towards zero, gives rounding;
        // for example, 2.5 with scale 1 gives 3, and -2.5 gives -3.
        return (int) (value < 0.0f ? value * scale - 0.5f : value * scale + 0.5f);
    }
}
