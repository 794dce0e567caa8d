/*
 * Checks a user-typed expression once typing pauses, by re-parsing the text with
 * ItemUserDef.ceval. afterTextChanged keeps the first and latest text and reschedules
 * mWorkRunnable 750 ms ahead on the EditText, so only the last edit in a burst runs doCheck. If
 * parsing fails, doCheck reads the error position, code, value and suggestions from ItemUserDef
 * static fields and colours the failing span red. It then shows a localized message and records
 * mInError and mError. Every check ends with the cursor restored and the IcheckInError callback
 * invoked.
 */
package com.welmelio.android.ipbike.display;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.welmelio.android.ipbike.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserExprTextWatcher implements TextWatcher {

    private static final Logger Logger = LoggerFactory.getLogger(UserExprTextWatcher.class);

    private EditText mEditText;
    private TextView mTextView;
    private TextView mErrorView;
    /**
     * Text seen on the first afterTextChanged call; it is not reset afterwards.
     */
    public String mOriginal = null;
    /**
     * Latest text seen; doCheck parses and redisplays this string.
     */
    public String mLast = null;
    public boolean mInError = false;
    public String mError = null;
    private Context mCtxt;

    public IcheckInError mCheckInError = null;

    public static final int MAX_SUGESTION_LENGTH = 10000;

    public UserExprTextWatcher(Context ctxt, EditText editText, TextView textView, TextView errorView,
            IcheckInError checkInError) {
        mEditText = editText;
        mTextView = textView;
        mErrorView = errorView;
        mCtxt = ctxt;
        mCheckInError = checkInError;
    }

    /**
     * Posted on the EditText by afterTextChanged, so doCheck runs on the view's thread.
     */
    Runnable mWorkRunnable = new Runnable() {
        @Override
        public void run() {
            doCheck();

        }
    };

    @Override
    public void afterTextChanged(Editable s) {
        if (mOriginal == null) {
            mOriginal = s.toString();
        }
        boolean changed = false;
        String now = s.toString();
        Logger.debug("afterTextChanged {}", now.length());

        // The first callback always counts as a change, so the initial text is checked too.
        if (mLast == null) {
            mLast = now;
            changed = true;
        } else {
            if (!(mLast.equals(now))) {
                changed = true;
            }
        }
        mLast = now;

        if (changed) {
            // Removing before posting debounces: edits at 0, 300 and 600 ms give a single check at
            // 1350 ms.
            mEditText.removeCallbacks(mWorkRunnable);
            mEditText.postDelayed(mWorkRunnable, 750);
        }
    }

    public void doCheck() {
        Logger.info("doCheck");
        mErrorView.setText(" ");
        mInError = false;
        // Saved because setText below replaces the text and moves the selection.
        int pos = mEditText.getSelectionStart();

        try {
            ItemUserDef.ceval(mLast);
            // Rewriting the same string drops any earlier red span; the re-entered
            // afterTextChanged sees text equal to mLast, so no new check is scheduled.
            mEditText.setText(mLast);
        } catch (Exception e) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(mLast);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 0, 0));
            int esp = ItemUserDef.sErrorStartPos;
            int eep = ItemUserDef.sErrorPos;
            // A start of -1 falls back to the error position, and an empty range is widened one
            // character back, e.g. error at 5 gives span 4..5; an error at 0 gives -1 and no span.
            if (esp == -1) {
                esp = eep;
            }
            if (eep == esp) {
                esp--;
            }
            // Clamped so the span stays inside the text, e.g. an end-of-input error past the last
            // character.
            if (eep > mLast.length()) {
                eep = mLast.length();
            }
            Logger.info("sErrorStartPos : {} sErrorPos: {} esp :{} eep :{} length :{}",
                    ItemUserDef.sErrorStartPos, ItemUserDef.sErrorPos, esp, eep, mLast.length());
            if (esp >= 0) {
                ssb.setSpan(fcs, esp, eep, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            mEditText.setText(ssb);

            String msg = e.getMessage();
            // Known parser error codes map to localized strings; any other code keeps the
            // exception message.
            switch (ItemUserDef.sErrorCode) {
                default:
                    mError = msg;
                    break;
                case 7:
                    mError = mCtxt.getString(R.string.error_not_user_defined);
                    break;
                case 4:
                    mError = mCtxt.getString(R.string.error_unknown_item, ItemUserDef.sErrorValue, ItemUserDef.sErrorPos);
                    break;
                case 5:
                    mError = mCtxt.getString(R.string.error_unknown_function, ItemUserDef.sErrorValue, ItemUserDef.sErrorPos);
                    break;
                case 1:
                    mError = mCtxt.getString(R.string.error_unknown_char, ItemUserDef.sErrorValue, ItemUserDef.sErrorPos);
                    break;
                case 3:
                    mError = mCtxt.getString(R.string.error_missing_char, ItemUserDef.sErrorValue, ItemUserDef.sErrorPos);
                    break;
                case 2:
                    mError = mCtxt.getString(R.string.error_unexpected_char_at_end, ItemUserDef.sErrorValue,
                            ItemUserDef.sErrorPos);
                    break;
                case 6:
                    mError = mCtxt.getString(R.string.error_unexpected_end_of_input, ItemUserDef.sErrorPos);
                    break;
            }
            // Parser suggestions, when present, replace the usual help text.
            if (ItemUserDef.sSugestions != null) {
                mTextView.setText(mCtxt.getString(R.string.error_try, ItemUserDef.sSugestions));
            } else {
                mTextView.setText(mCtxt.getString(R.string.user_expr_msg));
            }
            mInError = true;
            Logger.info("User expression parsing error '{}' message '{}'", mLast, mError);
        }
        // put cursor back
        mEditText.setSelection(pos);
        // The callback fires after both failed and successful checks.
        if (mInError) {
            mErrorView.setText(mError);
            if (mCheckInError != null) {
                mCheckInError.checkInError();
            }
        } else {
            if (mCheckInError != null) {
                mCheckInError.checkInError();
            }
            mTextView.setText(mCtxt.getString(R.string.user_expr_msg));
        }
    }

    /**
     * interface that is called after each check of the expression.
     *
     */
    public interface IcheckInError {
        public void checkInError();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
