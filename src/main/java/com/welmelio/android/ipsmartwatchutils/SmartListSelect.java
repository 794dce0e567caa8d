package com.welmelio.android.ipsmartwatchutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelio.android.utils.AnaliticsWrapper;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A screen that lets the user pick one item from a list, shown page by page.
 */
public class SmartListSelect extends SmartWatchScreen {

    /**
     * Row pressed on the last touch-down, 1-based from the top. It is -1 after a title press or a
     * release on another row, so that release cannot select anything.
     */
    protected int mTilePressIndex;

    // The Views we need to populate/update.
    protected LinearLayout mMainLayout = null;
    protected ArrayList<TextView> mListText = null;

    // Misc constants.
    public static final int ITEMS_PER_PAGE = 3;

    /**
     * These are bit flags combined with OR. DO_TITLE_FIRST_PAGE puts the title in the top row of
     * page 0, and DO_TITLE_ALL_PAGES puts it in the top row of every later page. Either can be set
     * without the other.
     */
    public static final int DO_TITLE_FIRST_PAGE = 0x01;
    public static final int DO_TITLE_ALL_PAGES = 0x02;

    // Misc tracking.
    protected int mPage;
    protected int mFlags;
    protected String mTitle;
    /**
     * Index in mList of the first item on the current page. Only getFullImage() sets it, so
     * onTouch() uses the value left by the last redraw.
     */
    protected int mBase = 0;
    protected Object[] mList;
    protected Object mSelected;
    protected OnSelectListener mSelectListener = null;


    // This call back interface is used to inform selection or cancel of a selection.
    public interface OnSelectListener {
        /**
         * Inform that an item has been selected.
         * @param item which items was selected in the array
         * @param index what the index of the item in the array was selected
         */
        void OnSelect ( Object item,int index );
        /**
         * Inform that the selection has been canceled.
         * @param what the swipe direction that caused the selection to be canceled.
         */
        void OnCancel(int what);

    };

    /**
     * The constructor.
     * @see SmartWatchScreen
     * @param context The context used to do lots of stuff like resources ect.
     * @param handler The handler.
     * @param parent The parent control object.
     * @param width The width of the screen to draw.
     * @param height The height of the screen to draw.
     * @param flags what flags to use,
     * @param title given title string which may or may not be shown depending on flags.
     * @param list The array of object to select from.
     */
    public SmartListSelect (Context context, Handler handler, IpSmartWatchControlBase parent, int width,int height,int flags,String title,Object[] list) {
        super(context, handler,parent,width,height);
        mFlags = flags;
        mTitle = title;
        // The list must hold at least one item. Reading mList[0] below throws
        // ArrayIndexOutOfBoundsException on an empty array and NullPointerException on a null one.
        mList = list;
        // Make sure we have a valid current item initially.
        mSelected = mList[0];
        mPage = 0;

        Log.d(TAG, "SmartListSelect Constructed.");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /*
         * Load layout to use... please see /res/layout/smart_list_select.xml
         */
        mMainLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.smart_list_select, mMainRoot);
        // Populate the list of Views we need to draw to.
        mListText = new ArrayList<TextView>(ITEMS_PER_PAGE);
        // Views are added top to bottom, so a row number from getListIndex() maps to entry row -
        // 1.
        mListText.add((TextView) mMainRoot.findViewById(R.id.l1));
        mListText.add((TextView) mMainRoot.findViewById(R.id.l2));
        mListText.add((TextView) mMainRoot.findViewById(R.id.l3));
        mListText.add((TextView) mMainRoot.findViewById(R.id.l4));
    }

    /**
     * Used to set the OnSelectListener for this screen so the caller is informed of selection or cancel
     * @param l listener to set
     */
    public void setSelectListener(OnSelectListener l) {
        mSelectListener = l;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "SmartListSelect onDestroy");
        super.onDestroy();
    }

    /** baseOnTouch() decides what to do.
     *
     * no action on debounce .
     */
    @Override
    protected boolean onTouch(ControlTouchEvent event) {
        int tileindex;

        switch (event.getAction()) {
            case 0: {
                // Press.
                mTilePressIndex = getListIndex(event);
                Log.v(TAG, "Pressed Tile :" + mTilePressIndex);
                // Row 1 holds the title whenever haveTitle() is true, so a press there is dropped.
                // Storing -1 makes the matching release select nothing.
                if ((haveTitle()) && (mTilePressIndex == 0x01)) {
                    // Can not select title.
                    mTilePressIndex = -1;
                    return true;
                } else {
                    // The grey highlight marks the pressed row until release, whether the release
                    // is over the same row or another one.
                    mListText.get(mTilePressIndex - 1).setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
                }
                break;
            }
            case 2: {
                // Release.
                tileindex = getListIndex(event);
                Log.v(TAG, "Released Tile :" + tileindex);
                // Only a press and release on the same row selects, so sliding off a row cancels
                // it.
                if (tileindex == mTilePressIndex) {
                    if((mTilePressIndex <= 0) || (mTilePressIndex > ITEMS_PER_PAGE)) {
                        // Spurious press on non list item.
                        return true;
                    }
                    mListText.get(mTilePressIndex - 1).setBackgroundColor(Color.TRANSPARENT);
                    Log.v(TAG, "Pressed Tile :" + tileindex);
                    mControl.myStartVibrator(50, 0, 1);
                    // Maps the row to an index in mList. With both title flags set on page 1,
                    // mBase is 2, so row 2 gives 2 + 2 - 1 = 3, less 1 for the title = 2. That is
                    // the first item under the title.
                    int callBackIndex = mBase + mTilePressIndex - 1;
                    if( haveTitle() ) {
                        callBackIndex -= 1;
                    }
                    // A hidden row past the end of the list can still be tapped; this check keeps
                    // the index in range.
                    if (callBackIndex < mList.length) {
                        if( mSelectListener != null) {
                            Log.i(TAG, "OnSelect index :" + callBackIndex+" item :" + mList[callBackIndex].toString());
                            mSelectListener.OnSelect(mList[callBackIndex],callBackIndex);
                        }
                    }
                } else {
                    // No action on release over another tile. allows a think again
                    Log.v(TAG, "Skipping Pressed tile: " + mTilePressIndex + ", Release tile: " + tileindex);
                    // Clear all pressed tiles. Not likely to be essential but lets be safe.
                    for(TextView t : mListText) {
                        t.setBackgroundColor(Color.TRANSPARENT);
                    }
                    mTilePressIndex = -1;
                }
                break;
            }
            default: {
                // Other actions need no redraw.
                return true;
            }
        }

        drawCurrentImage(true);

        return true;
    }

    /**
     * Whether the top row of the current page is the title. Page 0 follows DO_TITLE_FIRST_PAGE and
     * later pages follow DO_TITLE_ALL_PAGES. This must agree with getPageCount() and the mBase
     * sums in getFullImage().
     */
    private boolean haveTitle() {
        return ((mPage == 0) && (( mFlags & DO_TITLE_FIRST_PAGE) == DO_TITLE_FIRST_PAGE)) ||
          (( mPage > 0)  && (( mFlags & DO_TITLE_ALL_PAGES) == DO_TITLE_ALL_PAGES));
    }

    @Override
    protected boolean onSwipe(int direction) {
        Log.d(TAG, "onSwipe() " + direction);
        switch(direction) {
            // Directions 2 and 3 cancel, 1 goes back a page and 0 goes forward. Any other value
            // returns false.
            case 3:
            case 2:{
                // Sideways swipe cancels the selection.
                if (mSelectListener != null) {
                    mSelectListener.OnCancel(direction);
                }
                return true;
            }
            case 1: {
                // prev if not at start.
                if(mPage > 0) {
                    // getFullImage() draws into the shared full bitmap and returns that same
                    // object. The outgoing page is therefore copied before mPage changes, and the
                    // copy is the old frame for the animation.
                    Bitmap old = getFullImage().copy(BITMAP_CONFIG, false);

                    mPage--;
                    mControl.myStartVibrator(50, 0, 1);
                    mControl.AnimateScreen(old, mControl.mDownSwiper);
                }
                return true;
            }
            case 0: {

                // next if not at end.
                if (mPage < getPageCount() - 1) {
                    Bitmap old = getFullImage().copy(BITMAP_CONFIG, false);

                    mPage++;
                    mControl.myStartVibrator(50, 0, 1);
                    mControl.AnimateScreen(old, mControl.mUpSwiper);
                }

                return true;
            }
        }

        // If we get to here there must be a mapping error.
        return false;
    }

    /**
     * Example: 7 items with only DO_TITLE_FIRST_PAGE set. Page 0 takes 2, leaving 5 at 3 per page,
     * so (5 + 2) / 3 + 1 = 3 pages. An empty list still returns 1.
     */
    public int getPageCount() {
        int total = mList.length;
        int first_page_items = ((mFlags & DO_TITLE_FIRST_PAGE) == DO_TITLE_FIRST_PAGE)?ITEMS_PER_PAGE-1:ITEMS_PER_PAGE;
        if(total <= first_page_items) {
            return 1;
        }
        total -= first_page_items;
        int other_pages_items = ((mFlags & DO_TITLE_ALL_PAGES) == DO_TITLE_ALL_PAGES)?ITEMS_PER_PAGE-1:ITEMS_PER_PAGE;
        int pages = ((total + other_pages_items - 1) / other_pages_items)+1;
        return pages;
    }

    @Override
    protected Bitmap getFullImage() {
        Log.v(TAG, "SmartListSelect getFullImage page :" + mPage);

        // mBase counts the items on earlier pages: the first page's count, then one full count for
        // each page in between. With only DO_TITLE_FIRST_PAGE set, page 2 gives mBase = 2 + 1 * 3
        // = 5.
        mBase = 0;
        if(mPage > 0) {
            if(( mFlags & DO_TITLE_FIRST_PAGE) == DO_TITLE_FIRST_PAGE ) {
                mBase = ITEMS_PER_PAGE - 1;
            } else {
                mBase = ITEMS_PER_PAGE;
            }
            if(( mFlags & DO_TITLE_ALL_PAGES) == DO_TITLE_ALL_PAGES ) {
                mBase += (mPage - 1 ) * (ITEMS_PER_PAGE - 1);
            } else {
                mBase += (mPage - 1) * ITEMS_PER_PAGE;
            }
        }
        int index;

        // With a title, items start at row 2.
        if( haveTitle()) {
            Log.v(TAG, "SmartListSelect mTitle :" + mTitle);
            TextView v = mListText.get(0);
            v.setText(mTitle);
            v.setBackgroundColor(Color.BLUE);
            v.setTextColor(Color.rgb(0xff, 0x80, 0x00));
            // Text up to 10 characters uses size 24 and longer text uses 16; items follow the same
            // rule.
            if (mTitle.length() <= 10) {
                v.setTextSize(24);
            } else {
                v.setTextSize(16);
            }
            index = 1;
        } else {
            // Rows are reused across pages, so the title colours are undone here when row 1 shows
            // an item.
            TextView v = mListText.get(0);
            v.setBackgroundColor(Color.BLACK);
            v.setTextColor(Color.WHITE);
            index = 0;
        }
        int src_index = mBase;
        for (; index < mListText.size(); index++,src_index++) {
            TextView v = mListText.get(index);
            // Rows past the end of the list are set GONE on the last page, and rows past
            // ITEMS_PER_PAGE are always GONE.
            if((index < ITEMS_PER_PAGE) && (src_index < mList.length)) {
                v.setVisibility(View.VISIBLE);
                // Items are shown with toString(), so a null entry throws NullPointerException
                // here.
                String text = mList[src_index].toString();
                v.setText(text);
                Log.v(TAG, "SmartListSelect src :" + src_index+ " Text :" + text);
                if (text.length() <= 10) {
                    v.setTextSize(24);
                } else {
                    v.setTextSize(16);
                }
            } else {
                v.setVisibility(View.GONE);
            }

        }
        // Load up the ListLayout in to a Bitmap.
        mMainLayout.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
        mMainLayout.layout(0, 0, mMainLayout.getMeasuredWidth(), mMainLayout.getMeasuredHeight());
        // mFullCanvas is null before onCreate() and after onDestroy(). Then nothing is drawn and
        // mFullImage is returned as it stands.
        if (mFullCanvas != null) {
            mMainLayout.draw(mFullCanvas);
        }

        return mFullImage;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "SmartListSelect onPause");
        super.onPause();
    }

    /*
     * @see com.welmelio.android.ipsmartwatchutils.SmartWatchScreen#onResume()
     */
    @Override
    public void onResume() {
        Log.d(TAG, "SmartListSelect onResume");
        // What do we need to update.

        baseDrawCurrentImage(true);
        super.onResume();
    }

    /**
     * Always sends the whole image; the full flag is not used here.
     */
    protected void drawCurrentImage(boolean full) {
        Bitmap b = getFullImage();
        mControl.showBitmap(b);

    }

    /**
     * Values are stored as strings, so a null name is recorded as "null".
     */
    public void doAnalitics(String locationName,String name) {
        // Lets do some Analytics logging.
        HashMap<String, String> analiticData = new HashMap<String, String>();
        analiticData.clear();
        analiticData.put("mFlags", "" + mFlags);
        analiticData.put("extra", "" + name);
        AnaliticsWrapper.logEvent(locationName, analiticData, 3);
    }

    protected int getListIndex(ControlTouchEvent event) {
        int y = event.getY();

        // Gives a 1-based row, each mHeight / ITEMS_PER_PAGE tall. With a height of 120, y = 85
        // gives 85 / 40 + 1 = 3. If the height is not a multiple of three, the last few pixels
        // give 4. A height below 3 divides by zero.
        int tileindex = (y / (mHeight/ITEMS_PER_PAGE))+1;

        return tileindex;

    }


}
