/*
 * Preference that stores one packed key-gesture int and edits it through KeySelectDialog. A click
 * opens the dialog seeded with the stored value and registers this preference as its listener. OK
 * in the dialog calls onKeyChanged, which persists the int when the preference is persistent,
 * keeps it in mValue and tells any change listener.
 */
package com.welmelio.android.ipbike;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * KeySelectPreference a preference based key selection preference.
 */
public final class KeySelectPreference extends Preference implements
    Preference.OnPreferenceClickListener, KeySelectDialog.OnKeyChangedListener {
    
	private static final Logger Logger = LoggerFactory
			.getLogger(KeySelectPreference.class);

	// The current value.
	int mValue = 0;

    public KeySelectPreference(Context context) {
    	super(context, null);
    	setOnPreferenceClickListener(this);
    }
    
    public KeySelectPreference(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	setOnPreferenceClickListener(this);
    }

    public CharSequence getValueAsString(int value) {
    	return KeySelectDialog.getValueAsString(value);
    }

    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);    	
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // Lets the summary wrap to up to four lines.
        summary.setMaxLines(4);
		Logger.trace("onBindView()");
    }

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, 0 when absent, which decodes to no key.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj) {
		// Routes the chosen value through onKeyChanged so it is also written and reported.
		onKeyChanged(restoreValue ? getValue() : ((Integer) defaultValueObj).intValue());
	}

	public int getValue() {
		try {
			if (isPersistent()) {
				mValue = getPersistedInt(0); 
			};
		} catch (ClassCastException ex) {
			// A stored value of another type reads as 0, meaning no key.
			mValue = 0;
		}
		return mValue;
	}

	@Override
	public void onKeyChanged(int key) {
		Logger.trace("onKeyChanged() value :{}",key);
		if (isPersistent()) {
			persistInt( key);
		}
		mValue = key;
		try {
			// With no change listener set, the getter returns null and the resulting
			// NullPointerException is swallowed.
			getOnPreferenceChangeListener().onPreferenceChange(this, key);
		} catch (NullPointerException err) {
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Logger.trace("onPreferenceClick() making Dialog.");
	    CharSequence title=getTitle();
		KeySelectDialog num = new KeySelectDialog(this.getContext(),getValue(),title);
    	num.setOnKeyChangedListener(this);
        num.show();
		// Returning false lets the Preference's own click handling run as well.
		return false;
	}

}
