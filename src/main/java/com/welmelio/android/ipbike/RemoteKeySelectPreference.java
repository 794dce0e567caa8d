/*
 * Stores a remote-key binding as an int preference and edits it through RemoteKeySelectDialog.
 * Clicking the preference opens the dialog, seeds it with the persisted value and registers this
 * object as its listener. When the user presses OK, onKeyChanged persists the packed value and
 * forwards it to any preference change listener.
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
 * Preference used to allow binding of an action to a remote control button.
 */
public final class RemoteKeySelectPreference extends Preference implements
		Preference.OnPreferenceClickListener, RemoteKeySelectDialog.OnKeyChangedListener {
	@SuppressWarnings("hiding")
    private static final Logger Logger = LoggerFactory.getLogger(RemoteKeySelectPreference.class);
	int mValue = 0;

	public RemoteKeySelectPreference(Context context) {
		super(context, null);
        //  manual init
		setOnPreferenceClickListener(this);
    }
		
	public RemoteKeySelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreferenceClickListener(this);

	}
	
	public CharSequence getValueAsString(int value) {
		return(RemoteKeySelectDialog.getValueAsString(value));
	}

	@Override
	protected void onBindView(View v) {
		super.onBindView(v);
		TextView summary = (TextView)v.findViewById(android.R.id.summary);
		// Allows the summary more lines than the default layout gives it.
		summary.setMaxLines(4);
		Logger.trace("onBindView()");
	}

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted value is read and then written back through onKeyChanged,
        // which also notifies the change listener.
        onKeyChanged(restoreValue ? getValue() : (Integer) defaultValue);
 
    }
	
	public int getValue() {
		try {
		// A persisted value of another type throws ClassCastException and falls back to 0, the
		// unassigned binding; a non-persistent preference returns the last value set.
		if (isPersistent()) {
			mValue = getPersistedInt(0);
		}
		} catch(ClassCastException ex) {
			mValue = 0;
		}		
		return mValue;
	}

	@Override
	public void onKeyChanged(int value) {
		Logger.trace("onKeyChanged() value :{}",value);
		
		if (isPersistent()) {
			persistInt(value);
		}
		mValue = value;
        try {
            // The listener's return value is ignored, so it cannot veto a change that is already
            // persisted; with no listener set, the NullPointerException is swallowed.
            getOnPreferenceChangeListener().onPreferenceChange(this, value);

		} catch (NullPointerException e) {
			// no change listener set
			
		}
		
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Logger.trace("onPreferenceClick() making Dialog.");
		CharSequence title = getTitle();
		RemoteKeySelectDialog dlg = new RemoteKeySelectDialog(getContext(), getValue(), title);
		dlg.setOnKeyChangedListener(this);
		dlg.show();
		// Returning false lets the default preference click handling continue.
		return false;
	}
}
