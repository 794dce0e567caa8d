/*
 * Shows a dialog that captures one hardware key gesture and packs it into a single int, with the
 * gesture style in the high 16 bits and the KeyEvent key code in the low 16 bits. The first key
 * down starts tracking that key. onKeyLongPress records a long press, and a second down of the
 * same key while a 400 ms wait is pending records a double press. If no second down arrives, the
 * delayed runnable records a plain press. Each recorded value is shown through setText, and only
 * the OK button hands mValue to the listener before dismissing.
 */
package com.welmelio.android.ipbike;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KeySelectDialog a preference based key selection dialog.
 */
public class KeySelectDialog extends Dialog {

	@SuppressWarnings("unused")
	private final static Logger Logger = LoggerFactory.getLogger(KeySelectDialog.class);

	private TextView mTitleText;

	private CharSequence mTitle;

	private TextView mValueText;

	// The current value.
	private int mValue;

	private Button mOkButton, mCancelButton, mClearButton;

	/**
	 * Receives mValue when OK is pressed; it stays null until setOnKeyChangedListener is called,
	 * and OK then only dismisses.
	 */
	private KeySelectDialog.OnKeyChangedListener mListener;

	/**
	 * Pairs a first key with a follow-up key: while the first is tracked, a down of the paired key
	 * moves tracking to it so the gesture is recorded against the paired key.
	 */
	protected HashMap<Integer,Integer> mMapedKeys = null;

    /**
     * True from the first key up of an undecided gesture until a second down, a long press or the
     * timeout decides it.
     */
    private boolean mWaitingDoubleTap;

    /**
     * Styles sit in the high 16 bits so they can be ORed with a key code; for example
     * STYLE_LONG_PRESS | 24 gives 0x20018.
     */
    public static final int STYLE_PRESS = 0x10000;
    public static final int STYLE_LONG_PRESS = 0x20000;
    public static final int STYLE_DOUBLE_PRESS = 0x30000;
    public static final int STYLE_TRIPLE_PRESS = 0x40000;
    /**
     * Selects the style half of a packed value; getValueAsString uses the same mask written as a
     * literal.
     */
    public static final int STYLE_MASK = 0xffff0000;

    /**
     * True from the first key down until the gesture ends, so further downs of the same key count
     * as repeats or second presses rather than a new gesture.
     */
    private boolean mTracking;
    private int mTrackingKey;
    /**
     * Set once a style has been chosen for the tracked key, so the next key up ends tracking
     * instead of starting a double-press wait.
     */
    private boolean mAsigned;

    public static final int DOUBLE_PRESS_TIMEOUT = 400;
    private Runnable mDoublePressRunnable = new Runnable() {
        public void run() {
        	// If a second down or a long press already decided the gesture, mWaitingDoubleTap is
        	// false and the runnable only logs.
        	if (mWaitingDoubleTap) {
        		mWaitingDoubleTap = false;
        		mValue = STYLE_PRESS | mTrackingKey;
        		setText();
        		// The key is already up by now, so clearing tracking lets the next down start a
        		// new gesture.
        		mTracking = false;
        		mAsigned = true;

        		Logger.trace("mDoublePressRunnable() Press : {} : {}",mTrackingKey,keyCeyCodeString(mTrackingKey));
        	} else {
        		Logger.trace("mDoublePressRunnable() already done double Press");
        	}
        }
    };

	// reads in a title and value from an int.
	// turns back into a int for the callback
	// format
	// xxxxyyyy
	// xxxx 1 = press 2 = long press 3 = double press 4 = triple press
	// yyyy = keycode see KeyEvent

	/**
	 * @param context
	 * @param value
	 * @param title
	 */
	public KeySelectDialog(Context context, int value, CharSequence title) {
		super(context);
		Logger.trace("KeySelectDialog : {} :{}",title, value);
		init(value, title);
	}

	private void init(int value, CharSequence title) {

		mTitle = title;
		mValue = value;
		mMapedKeys = new HashMap<Integer,Integer>();
		// Only one pairing is set: a camera key down while the focus key is tracked continues the
		// same gesture.
		mMapedKeys.put(KeyEvent.KEYCODE_FOCUS, KeyEvent.KEYCODE_CAMERA);
		mListener = null;

		// start with no tracking
		mTracking = false;
		// and no key assigned
		mAsigned = false;
		// make sure we don't think a double press is running.
		mWaitingDoubleTap = false;
		mTrackingKey = 0;
		// setUp shows both the title and the value straight away, so mTitle and mValue must be set
		// before it runs.
		setUp(value);
	}

	/**
	 * @param value
	 */
	private void setUp(int value) {
		this.setCancelable(false); // we don't allow cancel we have a cancel
									// button.
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.dialog_key_capture, null);

		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);

		mTitleText = (TextView) view.findViewById(R.id.textTitle);
		mTitleText.setText(mTitle);

		mValueText = (TextView) view.findViewById(R.id.current_value);
		setText();

		// button
		mOkButton = (Button) view.findViewById(R.id.ok);
		mCancelButton = (Button) view.findViewById(R.id.cancel);
		mClearButton = (Button) view.findViewById(R.id.clear);

		mOkButton.setOnClickListener(mOkClick);
		mCancelButton.setOnClickListener(mCancelClick);
		mClearButton.setOnClickListener(mClearClick);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first down of any key starts a gesture; startTracking lets the framework deliver
		// onKeyLongPress for it.
		if (!mTracking) {
			Logger.trace("onKeyDown() : {} : {}",keyCode,keyCeyCodeString(keyCode));
			mTracking = true;
			mAsigned = false;
			// make sure we don't think a double press is running.
			mWaitingDoubleTap = false;
			mTrackingKey = keyCode;
			event.startTracking();
			return true;
		}
		// Another down of the tracked key is either auto-repeat while the key is held or a second
		// press after a key up. Only the second case has mWaitingDoubleTap set, and it becomes a
		// double press; repeats are consumed without change.
		if (keyCode == mTrackingKey) {
			if (mWaitingDoubleTap) {
				Logger.trace("onKeyLongPress() : {} : {}",keyCode,keyCeyCodeString(keyCode));
				mValue = STYLE_DOUBLE_PRESS | keyCode;
				setText();
				mAsigned = true;
				mWaitingDoubleTap = false;
			}
			return true;
		}

		// A different key continues the gesture only when it is the paired key for the tracked
		// one; otherwise it goes to the default Dialog handling.
		if (mMapedKeys.get(mTrackingKey)!=null) {
			if (mMapedKeys.get(mTrackingKey) == keyCode) {

				Logger.trace("onKeyDown() Paired key : {} : {}",keyCode,keyCeyCodeString(keyCode));
				mTrackingKey = keyCode;
				event.startTracking();
				return true;
			}
		}
		Logger.trace("onKeyDown() Extra key: {} : {}",keyCode,keyCeyCodeString(keyCode));
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Only the tracked key can become a long press; clearing mWaitingDoubleTap stops a pending
		// press runnable from overwriting it.
		if ((mTracking) && ( keyCode == mTrackingKey )) {
			Logger.trace("onKeyLongPress() : {} : {}",keyCode,keyCeyCodeString(keyCode));
			mValue = STYLE_LONG_PRESS | keyCode;
			setText();
			mAsigned = true;
			mWaitingDoubleTap = false;
			return true;
		}
		Logger.trace("onKeyLongPress() Extra key : {} : {}",keyCode,keyCeyCodeString(keyCode));
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// First up of an undecided gesture: wait DOUBLE_PRESS_TIMEOUT ms for a second down before
		// the runnable records a single press, with tracking left on meanwhile. Posting on the
		// value view runs the runnable on that view's thread.
		if ((mTracking) && ( keyCode == mTrackingKey ) && (!mAsigned)) {
			Logger.trace("onKeyUp() : {} : {}",keyCode,keyCeyCodeString(keyCode));
			mWaitingDoubleTap = true;
			mValueText.postDelayed(mDoublePressRunnable, DOUBLE_PRESS_TIMEOUT);
			return true;
		}
		// Up after a long or double press: the value is already set, so only tracking ends.
		if ((mTracking) && ( keyCode == mTrackingKey ) && (mAsigned)) {
			Logger.trace("onKeyUp() already assigned : {} : {}",keyCode,keyCeyCodeString(keyCode));
			mTracking = false;
			return true;
		}
		Logger.trace("onKeyUp() Extra key : {} : {}",keyCode,keyCeyCodeString(keyCode));
		return super.onKeyUp(keyCode, event);
	}
	
    public void setText() {
    	String temp = getValueAsString(mValue).toString();
    	// An empty string means the key code half is 0, as after Clear.
    	if (temp.length()>0) {
    		mValueText.setText(temp);
    	} else {
    		// we need to unassigned
            mValueText.setText( getContext().getString(R.string.key_unassigned) ); //Unassigned
    	}
		Logger.info("setText to :{}", mValueText.getText());
    }

	/**
	 * Decodes a packed value into text. For example, 0x30000 | 24 splits into style 0x30000 and
	 * code 24, giving "Double Press :" followed by the key name and " (24)". A zero key code gives
	 * an empty string whatever the style, and an unknown style gives the key text with no prefix.
	 */
	public static CharSequence getValueAsString(int value) {
		int keyCodeVal = value & 0x0000ffff;
		int keyCodeStyle = value & 0xffff0000;
		String temp = "";
		if (keyCodeVal != 0) {
			switch (keyCodeStyle) {
			case STYLE_PRESS:
				temp = "Press :";
				break;
			case STYLE_LONG_PRESS:
				temp = "Long Press :";
				break;
			case STYLE_DOUBLE_PRESS:
				temp = "Double Press :";
				break;
			case STYLE_TRIPLE_PRESS:
				temp = "Triple Press :";
			}
			temp = temp + keyCeyCodeString(keyCodeVal);
		}
		return temp;
	}

	public static String keyCeyCodeString(int keyCode) {
		return KeyEvent.keyCodeToString(keyCode) + " (" + keyCode +")";
	}

	/**
	 * Interface definition for a callback to be invoked when the key is changed.
	 */
	public interface OnKeyChangedListener {
		/**
		 * Called when the value is changed and the dialog has clicked OK.
		 * 
		 * @param key
		 *            : The new value.
		 */
		void onKeyChanged(int key);
	}

	public void setOnKeyChangedListener(KeySelectDialog.OnKeyChangedListener onKeyChangedListener) {
		mListener = onKeyChangedListener;
		Logger.trace("setOnKeyChangedListener()");
	}

	private View.OnClickListener mOkClick = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.trace("OK.onClick()");
			// mValue is sent even if it is unchanged; with no listener, OK just closes the dialog.
			if (mListener != null)
				mListener.onKeyChanged(mValue);
			KeySelectDialog.this.dismiss();
		}
	};

	private View.OnClickListener mCancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.trace("Cancel.onClick()");
			// Discards the captured value without calling the listener.
			KeySelectDialog.this.dismiss();
		}

	};

	private View.OnClickListener mClearClick = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.trace("Clear.onClick()");
			// Zero encodes no key; the listener only hears of it if OK is pressed afterwards.
			mValue = 0;
			setText();
		}

	};

}
