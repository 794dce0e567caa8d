/*
 * Works as a spinner whose display holds one chosen text value. A click opens a ComboBoxDialog
 * listing rows from a content provider, where the user can pick a row, add the typed text as a new
 * row, or long-press a row to delete it. setDb must run before the first click, because it opens
 * the cursor and builds the list adapter the dialog shows; closeDb releases that cursor. The
 * spinner's own adapter holds only the current value, at position 0.
 */
package com.welmelio.android.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbSpinner extends AppCompatSpinner{

    private static final Logger Logger = LoggerFactory.getLogger(DbSpinner.class);

	protected Context mContext = null;
	protected ComboBoxDialog mDialog = null;
	protected String[] mFrom = null;
	protected Cursor mCursor = null;
	protected SimpleCursorAdapter mListAdapter = null;
	protected ArrayAdapter<String> mSpinnerAdapter = null;
	protected Uri mUri = null;
    /**
     * Inserts the dialog text as one column, named by mFrom[0], at mUri. Provider errors are
     * logged and reported, not rethrown, and the field is cleared either way.
     */
    View.OnClickListener m_on_add = new View.OnClickListener() {

        public void onClick(View pV) {
            String name = mDialog.getResult();
            Logger.debug("DbSpinner.Add Val :{}", name);
            ContentValues cv = new ContentValues(1);
            cv.put(DbSpinner.this.mFrom[0], name);
            try {
                mContext.getContentResolver().insert(DbSpinner.this.mUri, cv);
            } catch (Exception e) {
                Logger.error("DbSpinner Failed m_on_add Uri :{}", DbSpinner.this.mUri,e);
                AnaliticsWrapper.caughtExceptionHandeler (e,
                        "DbSpinner","m_on_add", new String[] {
                                "mUri :" + DbSpinner.this.mUri,
                                "name :" +
                                name
                                });
            }
            mDialog.setText("");
        }
    };
    /**
     * pId is the adapter's row id, which SimpleCursorAdapter takes from the cursor's _id column;
     * it is appended to mUri to delete that row. Column index 1 is read only for logging.
     * Returning true consumes the long press, so no item click follows.
     */
    AdapterView.OnItemLongClickListener m_on_long_click = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> pParent, View pView, int pPosition,
                long pId) {
            mCursor.moveToPosition(pPosition);
            String name = mCursor.getString(1);
            Logger.trace("DbSpinner.LongClick Val :{} deleting.", name);
            Uri item_uri = ContentUris.withAppendedId(DbSpinner.this.mUri, pId);
            try {
                mContext.getContentResolver().delete(item_uri,
                        null, null);
            } catch (Exception e) {
                Logger.error("DbSpinner Failed delete uri :{}",mUri,e);
                AnaliticsWrapper.caughtExceptionHandeler (e,
                        "BikeEditor","delete", new String[] {
                     "mUri :" + mUri,
                     "name :" + name
                        });
            }
            return true;
        }
    };
    /**
     * Column index 1 of the clicked row becomes the displayed value, after the dialog closes.
     */
    private OnItemClickListener m_item_click = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
            mCursor.moveToPosition(pPosition);
            String name = mCursor.getString(1);
            Logger.trace("DbSpinner.Click Val :{}",name);
            mDialog.dismiss();
            DbSpinner.this.setText(name);
        }
    };

	public DbSpinner(Context pArg0) {
		super(pArg0);
		mContext = pArg0;
		Init();
	}

	public DbSpinner(Context pArg0, AttributeSet pArg1) {
		super(pArg0, pArg1);
		mContext = pArg0;
		Init();
	}

	public DbSpinner(Context pArg0, AttributeSet pArg1, int pArg2) {
		super(pArg0, pArg1, pArg2);
		mContext = pArg0;
		Init();
	}

	/**
	 * One empty item makes the spinner show blank until setText gives it a value.
	 */
	private void Init() {
		
	mSpinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
    mSpinnerAdapter.clear();
    mSpinnerAdapter.add("");
	mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	setAdapter(mSpinnerAdapter);
    setSelection(0);

	}
	/**
	 * The previous cursor is closed first. The query has no selection or sort, so every row the
	 * provider returns is listed. Rebuilding the spinner adapter resets the displayed value to
	 * blank. Only one view id is given, so the first mFrom name is the column bound to R.id.text.
	 */
	public void setDb(Uri pUri, String[] pProjection, String[] pFrom) {
    	closeDb();
    	mCursor = mContext.getContentResolver().query(pUri,pProjection, null, null, null);
    	mFrom = pFrom;
    	mUri = pUri;
    	mSpinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
        mSpinnerAdapter.clear();
        mSpinnerAdapter.add("");
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(mSpinnerAdapter);
        setSelection(0);

    	mListAdapter = new SimpleCursorAdapter(mContext, R.layout.simple_list_item, mCursor, mFrom, new int[] {  R.id.text});
        mListAdapter.setDropDownViewResource(R.layout.simple_list_item);

	}
	/**
	 * Null becomes empty; the single item is replaced, so the spinner always shows the last value
	 * set.
	 */
	public void setText(String pText) {
	    if(pText == null) {
	    	pText = "";
	    }
        mSpinnerAdapter.clear();
        mSpinnerAdapter.add(pText);
        setSelection(0);
	}
	/**
	 * super.performClick is not called, so the spinner's own drop-down never opens. Each click
	 * builds a new dialog over the current mListAdapter and replaces mDialog, which the listeners
	 * then use.
	 */
	@Override
	public boolean performClick() {
		Logger.trace("DbSpinner::performClick");
		mDialog = new ComboBoxDialog(mContext, mListAdapter,false);
		mDialog.setCancelable(true);
		mDialog.setTitle(getPrompt());
		mDialog.setAddListener(m_on_add);
		mDialog.setItemClickListener(m_item_click);
		mDialog.setItemLongClickListener(m_on_long_click);
		mDialog.show();

		return true;
	}
	/**
	 * Can run more than once; a null cursor is skipped and the field is always left null.
	 */
	public void closeDb(){
		if(mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
	}
}
