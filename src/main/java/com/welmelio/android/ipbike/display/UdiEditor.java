/*
 * Edits one user-defined item and writes changes back to it while the screen is open. onCreate
 * finds the item from the number in the URI for ACTION_EDIT, or creates a new one for
 * ACTION_INSERT, then wires the fields to watchers and listeners. The text watchers flag bad names
 * and out-of-range numbers, and checkInError turns any flagged field or expression error into
 * mInError, which disables OK and blocks saveChanges. updateViews copies the item into the fields
 * and only then sets mDoneInit, so nothing is saved before the first onResume. After that, each
 * checkbox or spinner change, the OK press and onPause call saveChanges.
 */
package com.welmelio.android.ipbike.display;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeSwipeBaseActivity;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdiEditor extends IpBikeSwipeBaseActivity implements UserExprTextWatcher.IcheckInError {

    private static final Logger Logger = LoggerFactory.getLogger(UdiEditor.class);
    public static final String AUTHORITY = "com.welmelio.android.ipbike";
    public static final String ITEM_NAME = "userDefItem";
    public static final Uri CONTENT_URI_ITEM_INFO = Uri.parse("content://" + AUTHORITY + "/" + ITEM_NAME);

    private Uri mUri;
    private EditText mNameText;
    private NameTextWatcher mNameWatcher;
    private EditText mDescText;
    private EditText mLableText;
    private EditText mMaxCharsText;
    private EditText mDefaultText;
    private EditText mUnitsText;
    private EditText mMaxInstancesText;
    private LinearLayout mUnitsLayout;
    private UserExprTextWatcher mExpressionWatcher;
    private EditText mExpressionText;
    private TextView mPromptsText;
    private TextView mErrorText;
    private CheckBox mRunAlways;
    private CheckBox mDontShowHistory;
    private CheckBox mPmButtons;
    private Spinner mUnitsType;
    private Spinner mDisplayFormatType;

    private Button mOkBt;

    private ItemUserDef mItem;
    /**
     * False until updateViews has filled the fields once; until then saveChanges refuses to run,
     * so empty fields are never copied onto the item.
     */
    private boolean mDoneInit;
    /**
     * Set by checkInError; true while any checked field or the expression shows an error.
     */
    private boolean mInError;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mDoneInit = false;

        // Do some setup based on the action being performed.
        final Intent intent = getIntent();
        final String action = intent.getAction();

        if (Intent.ACTION_EDIT.equals(action)) {
            // Requested to edit: set that state, and the data being edited.
            mUri = intent.getData();
            Logger.info("UdiEditor onCreate() ACTION_EDIT mUri: {}", mUri);
            // The last path segment is the position appended by UdiChooserActivity, or the last
            // index built for an insert, so a value that doesn't parse as a number never reaches
            // the lookup.
            mItem = ItemUserDef.getUserDefItem(Integer.parseInt(mUri.getLastPathSegment()));
            if (mItem != null) {
                Logger.info("UdiEditor onCreate() ACTION_EDIT expression '{}'", mItem.getEvalString());
            } else {
                Logger.error("Failed to find the item for some reason.");
            }
        } else if (Intent.ACTION_INSERT.equals(action)) {
            // Requested to insert: create a new entry in the container.
            mItem= ItemUserDef.getNewUserDefItem();
            // The new entry is last in the list, build its uri from its index.
            int last_item_index = ItemUserDef.getUserDefItemList().size() -1;
            // With five items after the insert the index is 4, and the URI ends in /userDefItem/4.
            mUri =  UdiEditor.CONTENT_URI_ITEM_INFO.buildUpon().appendPath("" + last_item_index).build();

            Logger.info("UdiEditor onCreate() ACTION_INSERT mUri: {}", mUri);
            // The caller gets the new item's URI as the result intent's action string, not as its
            // data.
            setResult(RESULT_OK, new Intent().setAction(mUri.toString()));

        }

        // Any action other than edit or insert leaves mItem null and ends here, as does an edit
        // whose number finds no item.
        if (mItem == null) {
            // Unknown action or the item could not be found.
            Logger.error("Unknown action or bad item, exiting.  {} {}", action,mUri);
            AnaliticsWrapper.genericError("UdiEditor", "Unknown action", new String[]{"Action :"+action});
            finish();
            return;
        }

        setContentView(R.layout.user_defined_item_editor);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Watch the name editor so we can limit it to valid names.
        mNameText =  (EditText)findViewById(R.id.udi_name);
        // The item's current name is the watcher's original, so leaving the name as it is does not
        // report the item's own file as already existing.
        mNameWatcher = new NameTextWatcher(mNameText,mItem.mName);
        mNameText.addTextChangedListener(mNameWatcher);
        mLableText =  (EditText)findViewById(R.id.udi_lable);
        mDescText =  (EditText)findViewById(R.id.udi_description);
        mMaxCharsText =  (EditText)findViewById(R.id.udi_max_length);
        mDefaultText =  (EditText)findViewById(R.id.udi_default_text);
        mUnitsText =  (EditText)findViewById(R.id.udi_units_text);
        mMaxInstancesText =  (EditText)findViewById(R.id.udi_max_instances_text);
        mUnitsLayout =  (LinearLayout)findViewById(R.id.linearLayout_udi_units);
        // The second argument is only the watcher's starting value; both fields get the same 1 to
        // 99 range check.
        MaxLengthTextWatcher mLengthWatcher = new MaxLengthTextWatcher(mMaxCharsText,8);
        mMaxCharsText.addTextChangedListener(mLengthWatcher);
        MaxLengthTextWatcher mInstancesWatcher = new MaxLengthTextWatcher(mMaxInstancesText,1);
        mMaxInstancesText.addTextChangedListener(mInstancesWatcher);
        mRunAlways =  (CheckBox)findViewById(R.id.udi_run_allways);
        mRunAlways.setOnCheckedChangeListener(m_run_always_listener);

        mDontShowHistory =  (CheckBox)findViewById(R.id.udi_dont_show_history);
        mDontShowHistory.setOnCheckedChangeListener(m_dont_show_history_listener);
        mPmButtons =  (CheckBox)findViewById(R.id.udi_pm_buttons);
        mPmButtons.setOnCheckedChangeListener(m_pm_buttons_listener);

        // Put listeners on the spinners.
        mUnitsType =  (Spinner)findViewById(R.id.udi_units_spinner);

        mUnitsType.setOnItemSelectedListener(m_units_type_listener);
        mDisplayFormatType =  (Spinner)findViewById(R.id.udi_display_spinner);

        mDisplayFormatType.setOnItemSelectedListener(m_display_type_listener);

        mExpressionWatcher = null;

        mExpressionText =  (EditText)findViewById(R.id.udi_user_expression);
        mPromptsText =  (TextView)findViewById(R.id.udi_sugesstions);
        mErrorText =  (TextView)findViewById(R.id.udi_error_text);

        // Tie up ok.
        mOkBt = (Button)findViewById(R.id.udi_ok);
        mOkBt.setOnClickListener(m_ok_pressed);

    }

    /*
     * The user has completed editing -- save the item and close.
     */
    private View.OnClickListener m_ok_pressed = new View.OnClickListener() {
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            Logger.debug("m_ok_pressed");
            // OK is enabled only while mInError is false, so this save normally goes through
            // before finish closes the editor.
            saveChanges();
            finish();
        }
    };

    /**
     * Validates the name field on every edit, comparing in lower case because saveChanges stores
     * the name lower-cased.
     */
    protected class NameTextWatcher implements TextWatcher {

        private EditText mEditText;
        private String mOriginal;

        public NameTextWatcher(EditText editText, String original) {
            mEditText = editText;
            mOriginal = original;
        }
        public void setOriginal(String original) {
            mOriginal = original;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String newValue = s.toString().toLowerCase();

            // Clearing first means a name that has become valid loses its old error.
            mEditText.setError(null);

            // The checks run in order and stop at the first hit: characters not allowed in file
            // names, then an existing user item file for the name, then a built-in item with the
            // name; typing "a/b" gives the bad character error without any file lookup.
            if (!newValue.equals(mOriginal)) {
                if (newValue.contains("/") | newValue.contains("\\") | newValue.contains("\"") | newValue.contains(":")
                        | newValue.contains("*") | newValue.contains("?") | newValue.contains(">") | newValue.contains("<")
                        | newValue.contains("|")) {
                    mEditText.setError(getString(R.string.bad_character));
                } else {
                    File template = IpBikeApplication.GetNewUserDefItemFile(newValue,false);
                    if (template.exists()) {
                        mEditText.setError(getString(R.string.udi_user_item_already_exists));
                    } else {
                        Item item = Item.getItemByName(newValue);
                        if (item != null) {
                            mEditText.setError(getString(R.string.udi_standard_item_already_exists));
                        }
                    }
                }
            }
            // Runs even when the name is unchanged, so the OK button follows a cleared error.
            checkInError();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }


    }

    /**
     * Accepts only whole numbers from 1 to 99: "" or "12a" fail parsing, "0" or "100" fail the
     * range check, and each case sets the field error that checkInError counts.
     */
    protected class MaxLengthTextWatcher implements TextWatcher {

        private EditText mEditText;
        private int mValue;

        public MaxLengthTextWatcher(EditText editText, int value) {
            mEditText = editText;
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {

            String valueStr = s.toString();
            mEditText.setError(null);
            int value = 0;
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException nfe) {
                try {
                    mEditText.setError(getString(R.string.max_length_range));
                } catch (ClassCastException e) {
                    Logger.error("onTextChanged ClassCastException", e);
                }
                checkInError();
                return;
            }
            if ((value < 1) || (value > 99))  {
                try {
                    mEditText.setError(getString(R.string.max_length_range));
                } catch (ClassCastException e) {
                    Logger.error("onTextChanged ClassCastException", e);
                }
                checkInError();
                return;
            }
            mValue = value;

            checkInError();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * The checkbox and spinner listeners all take the same steps: change mItem, save, then refresh
     * the fields.
     */
    private CompoundButton.OnCheckedChangeListener m_run_always_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mItem.setRunAlways(isChecked);
            Logger.debug("m_run_always_listener");
            saveChanges();
            // The refresh is skipped while a field is in error, because the save did not happen
            // and updateViews would overwrite the user's unfinished text with the item's stored
            // values.
            if (!mInError) updateViews();
        }
    };

    private CompoundButton.OnCheckedChangeListener m_dont_show_history_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mItem.mDisableHistoryDisplay = isChecked;
            Logger.debug("m_dont_show_history_listener");
            saveChanges();
            if (!mInError) updateViews();
        }
    };

    private CompoundButton.OnCheckedChangeListener m_pm_buttons_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mItem.setPmButtons(isChecked);
            Logger.debug("m_pm_buttons_listener");
            saveChanges();
            if (!mInError) updateViews();
        }
    };

    private AdapterView.OnItemSelectedListener m_units_type_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // An item was selected. You can retrieve the selected item using
            // parent.getItemAtPosition(pos)
            Logger.debug("mUnitsType :" + pos);

            // The spinner position is stored as the units type, and position 0 is the type that
            // shows the custom units text.
            mItem.setUnitsType(pos);
            saveChanges();
            if (!mInError) updateViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Another interface callback
        }
    };

    private AdapterView.OnItemSelectedListener m_display_type_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // An item was selected. You can retrieve the selected item using
            // parent.getItemAtPosition(pos)
            Logger.debug("mDisplayFormatType :" + pos);

            mItem.setDisplayFormatType(pos);
            saveChanges();
            if (!mInError) updateViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Another interface callback
        }
    };

    @Override
    protected void onPause() {

        super.onPause();

        // Saving comes before the listeners are detached, so the last typed values are kept even
        // if the activity does not come back.
        saveChanges();

        // All of these are reattached in onResume; the expression watcher is not touched here and
        // stays attached.
        mNameText.removeTextChangedListener(mNameWatcher);
        mRunAlways.setOnCheckedChangeListener(null);
        mDontShowHistory.setOnCheckedChangeListener(null);
        mPmButtons.setOnCheckedChangeListener(null);
        mUnitsType.setOnItemSelectedListener(null);
        mDisplayFormatType.setOnItemSelectedListener(null);
        mOkBt.setOnClickListener(null);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing first keeps the name watcher registered only once, since onCreate already added
        // it before the first onResume.
        mNameText.removeTextChangedListener(mNameWatcher);
        mNameText.addTextChangedListener(mNameWatcher);
        mRunAlways.setOnCheckedChangeListener(m_run_always_listener);
        mDontShowHistory.setOnCheckedChangeListener(m_dont_show_history_listener);
        mPmButtons.setOnCheckedChangeListener(m_pm_buttons_listener);
        mUnitsType.setOnItemSelectedListener(m_units_type_listener);
        mDisplayFormatType.setOnItemSelectedListener(m_display_type_listener);
        mOkBt.setOnClickListener(m_ok_pressed);

        // Refilling the fields here also re-runs the name and number watchers and the error check
        // on the item's stored values.
        updateViews();
    }

    private void updateViews() {
        if (mItem == null) return;

        Logger.debug("updateViews");

        mNameText.setText(mItem.mName);
        mLableText.setText(mItem.mNameSmallString!=null?mItem.mNameSmallString:"");
        mDescText.setText(mItem.mDescriptionString!=null?mItem.mDescriptionString:"");
        mMaxCharsText.setText(""+mItem.mMaxLength);
        mDefaultText.setText(mItem.mDefaultString);
        mUnitsText.setText(mItem.mUnitString!=null?mItem.mUnitString:"");
        mMaxInstancesText.setText(""+mItem.mMaxInstances);

        String exp = mItem.getEvalString();
        Logger.debug("{} Setting expression to '{}'", mItem.mName,exp);
        mExpressionText.setText(exp!=null?exp:"");
        // The expression watcher is made only once, after the first setText, so loading the stored
        // expression does not reach it the first time; it is given mErrorText, the view
        // checkInError reads for expression errors.
        if (mExpressionWatcher == null) {
            mExpressionWatcher = new UserExprTextWatcher(this, mExpressionText, mPromptsText, mErrorText, this);
            mExpressionText.addTextChangedListener(mExpressionWatcher);
        }

        // Changing a checkbox or spinner here can fire its listener, which, unless a field shows
        // an error, saves and calls this method again.
        mUnitsType.setSelection(mItem.getUnitsType());
        mDisplayFormatType.setSelection(mItem.getDisplayFormatType());

        // Custom units text is only shown for units type 0.
        if (mItem.getUnitsType() == 0) {
            mUnitsLayout.setVisibility(View.VISIBLE);
        } else {
            mUnitsLayout.setVisibility(View.GONE);
        }

        mRunAlways.setChecked(mItem.isRunAlways());
        mDontShowHistory.setChecked(mItem.mDisableHistoryDisplay);
        mPmButtons.setChecked(mItem.isPmButtons());

        // Recomputed after every field is refilled, since the setText calls above have re-run the
        // watchers.
        checkInError();

        // Set last, so listener calls caused by the setSelection and setChecked calls above during
        // the first fill do not save.
        mDoneInit = true;
    }

    @Override
    public void checkInError() {

        // An error text of one character or none does not count, so an empty text means no
        // expression error; a set error on the name, length or instances field also counts.
        mInError = ((mErrorText.getText().toString().length() > 1) || (mNameText.getError() != null) || (mMaxCharsText.getError() != null) || (mMaxInstancesText.getError() != null));

        mOkBt.setEnabled(!mInError);

    }

    public void saveChanges() {
        if ((!mInError) && mDoneInit) {
            Logger.debug("Save changes");

            // Lower-cased to match the comparison in NameTextWatcher.
            String newValue = mNameText.getText().toString().toLowerCase();

            // Name changed then delete old file.
            if (!mItem.mName.equals(newValue)) {
                // The old file is deleted while mItem still holds the old name.
                mItem.deleteFile();
                mItem.mName = newValue;
                ItemUserDef.s_item_indexes = null;
                // The watcher's original becomes the new name, so the file saved under it is not
                // then reported as an already existing user item.
                mNameWatcher.setOriginal(newValue);
            }

            mItem.mNameSmallString = mLableText.getText().toString();
            mItem.mDescriptionString =  mDescText.getText().toString();
            // A length or instance count that doesn't parse leaves the item's previous value, and
            // only the log records it.
            try {
                mItem.mMaxLength = Integer.parseInt(mMaxCharsText.getText().toString());
            } catch (NumberFormatException nfe) {
                Logger.error("String length not a valid number :{}", mMaxCharsText.getText().toString(), nfe);
            }
            mItem.mDefaultString = mDefaultText.getText().toString();
            mItem.mUnitString = mUnitsText.getText().toString();
            try {
                mItem.mMaxInstances = Integer.parseInt(mMaxInstancesText.getText().toString());
            } catch (NumberFormatException nfe) {
                Logger.error("String max instances not a valid number :{}", mMaxInstancesText.getText().toString(), nfe);
            }

            mItem.createStuff();

            mItem.setEvalString(mExpressionText.getText().toString());

            mItem.getExpression();

            mItem.save();
        } else {
            Logger.info("SaveChanges called when in error or not initalised.  Not saving.");
        }
    }

}
