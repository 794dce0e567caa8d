/*
 * Shows a dialog that captures a button press from a remote sensor and lets the user accept, clear
 * or discard it. While the dialog is started, a broadcast receiver listens for generic-control
 * intents. A press from the sensor whose id equals PreferencesFromXmlBase.sRemoteDbid goes to
 * onKeyPressed, which packs the command with STYLE_PRESS and refreshes the displayed name. OK
 * hands the packed value to the registered listener and dismisses; Cancel dismisses without
 * calling it. getValueAsString and keyCeyCodeString are static, so other classes can render stored
 * values the same way.
 */
package com.welmelio.android.ipbike;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welmelio.android.utils.AnaliticsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for selecting a remote key to bind to an action.
 */
public class RemoteKeySelectDialog extends Dialog  {
	@SuppressWarnings("hiding")
	private static final Logger Logger = LoggerFactory.getLogger(RemoteKeySelectDialog.class);
    /**
     * Flag in the upper 16 bits marking a value as a press; every captured key gets it, so even
     * key code 0 gives a non-zero value, unlike a cleared binding of 0.
     */
    public static final int STYLE_PRESS = 0x10000;
    public static final int STYLE_MASK = 0xffff0000;
	
    /**
     * The callback interface used to indicate the user is done selecting
     * a key (they clicked on the 'OK' button).
     */
    public interface OnKeyChangedListener {
        /**
         * @param value The Selected value
         */
        void onKeyChanged(int value);
    }
    
	private OnKeyChangedListener mListener;
	/**
	 * Packed binding being edited: the low 16 bits hold the key code, the high 16 bits the style,
	 * and 0 means unassigned.
	 */
	private int mValue;

	private CharSequence mTitle;
	private TextView mTitleText;

	private TextView mValueText;
	private Button mOkButton;
	private Button mCancelButton;
	private Button mClearButton;
	private TextView mInstructionsText;

	private IntentFilter mStatusIntentFilter;


	public RemoteKeySelectDialog(Context context, int value, CharSequence title) {
		super(context);
		Logger.trace("KeySelectDialog : {} :{}", title, value);
		init(value, title);
	}
	private void init(int value, CharSequence title) {
		mTitle = title;
		mValue = value;
		mListener = null;

		setUp(value);
	}
	private void setUp(int value) {
		// The back key cannot cancel the dialog, so it closes through the OK or Cancel buttons.
		setCancelable(false);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_key_capture, null);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);

		mTitleText = (TextView)view.findViewById(R.id.textTitle);
		mTitleText.setText(mTitle);

		mValueText = (TextView)view.findViewById(R.id.current_value);
		
		mInstructionsText = (TextView)view.findViewById(R.id.textInstructions);
		setValueText();
		setInstructionsText();
		mOkButton = (Button)view.findViewById(R.id.ok);
		mCancelButton = (Button)view.findViewById(R.id.cancel);
		mClearButton = (Button)view.findViewById(R.id.clear);

		mOkButton.setOnClickListener(mOkClick);
		mCancelButton.setOnClickListener(mCancelClick);
		mClearButton.setOnClickListener(mClearClick);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is registered here and removed in onStop, so key presses are captured only
		// while the dialog is started.
		mStatusIntentFilter = new IntentFilter();
		mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL");
		getContext().registerReceiver(mReceiver, mStatusIntentFilter, Context.RECEIVER_EXPORTED);
		// Refreshes the instructions on each start, because the shared sensor state may have
		// changed since construction.
		setInstructionsText();
	}
	@Override
	protected void onStop() {
		super.onStop();
        // unregisters for sensor service status messages
        try {
	        // Unregistering a receiver that is not registered throws IllegalArgumentException,
	        // which is logged and reported instead of propagating.
	        getContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ex) {
        	Logger.warn("onStop unregisterReceiver error" ,ex);
			AnaliticsWrapper.caughtExceptionHandeler(ex,"RemoteKeySelectDialog","onStop unregisterReceiver error",null);
        }
	}

	private  final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL")) {
				// A missing bd_id reads as 0 and a missing command as -1; broadcasts from any
				// other sensor id are only logged.
				int dbId = intent.getIntExtra("bd_id", 0);
				int command = intent.getIntExtra("command", -1);
				
				if (PreferencesFromXmlBase.sRemoteDbid==dbId) {
				  onKeyPressed(command);
				} else {
					Logger.warn("Got control from wrong sensor. want :{} got :{} command :{}",PreferencesFromXmlBase.sRemoteDbid,dbId,command);
				}
			} else {
				Logger.warn("Service Broadcast reciver unknowen action :{}",action);
			}
		}
	};
	private View.OnClickListener mOkClick = new View.OnClickListener() {
		public void onClick(View v)
		{
			Logger.trace("OK.onClick()");
			if(mListener!=null) {
				// Only OK delivers the value; without a listener the choice is dropped.
				mListener.onKeyChanged(mValue);
			}
			dismiss();
		}
	};
	private View.OnClickListener mCancelClick = new View.OnClickListener() {
		public void onClick(View v)
		{
			Logger.trace("Cancel.onClick()");
			dismiss();
		}
	};
	private View.OnClickListener mClearClick = new View.OnClickListener() {
		public void onClick(View v)
		{
			Logger.trace("Clear.onClick()");
			// Clears the binding on screen only; the listener sees it only if OK follows.
			mValue = 0;
			setValueText();
		}
	};
	public boolean onKeyPressed(int keyCode) {
		Logger.info("onKeyPressed() : {} : {}",keyCode,keyCeyCodeString(keyCode));
		// Example: key code 2 becomes 0x10002 and is shown as "Press :select (2)". Any earlier
		// value is replaced, and the method always returns true.
		mValue = (keyCode  | STYLE_PRESS);
		setValueText();
		return true;
	}

	public void setInstructionsText() {
		String instruction_str = "";
		// Maps the shared state code to a message: state 4 embeds sErrorMsg, and codes outside 0
		// to 4 leave the text empty.
		switch(PreferencesFromXmlBase.sState) {
		case 0 :
			instruction_str = "Idle?";
			break;
		case 1 :
			instruction_str = getContext().getString(R.string.remote_key_select_waiting_ipsensorman);
			break;
		case 2 :
			instruction_str = getContext().getString(R.string.remote_key_select_waiting_sensor);
			break;
		case 3 :
			instruction_str = getContext().getString(R.string.remote_key_select_instructions);
			break;
		case 4 :
			instruction_str = getContext().getString(R.string.remote_key_select_error,PreferencesFromXmlBase.sErrorMsg);
			break;	
		}
		
		mInstructionsText.setText(instruction_str);
		Logger.info("setInstructionsText to :{}",instruction_str);

	}
	
	public void setValueText() {
		String valstr = getValueAsString(mValue).toString();
		// An empty string comes only from a value whose high half is zero, such as 0 after Clear,
		// and that is shown as key_unassigned.
		if(valstr.length()>0) {
			mValueText.setText(valstr);
		} else {
			valstr = getContext().getString(R.string.key_unassigned);
			mValueText.setText(valstr);
		}
		Logger.info("setText to :{}",mValueText.getText());
	}

	public static CharSequence getValueAsString(int value) {
		int cmd = (int)(value & 0x0000ffff);
		int action = (int)(value & 0xffff0000);
		String valstr ="";
		// any assigned key gets its name, press style gets a prefix
		if (action != 0) {
			// A non-zero high half other than STYLE_PRESS gets the key name with no prefix.
			if (action == STYLE_PRESS) {
				valstr = "Press :";
			}
			valstr += keyCeyCodeString(cmd);
		}
		return valstr;
	}
	public static String keyCeyCodeString(int keyCode) {
		String str;
		// Unknown codes get an empty name but still the numeric suffix, so the result is never
		// empty; for example, 7 gives " (7)".
		switch (keyCode){
		case 0:
			str = "up";
			break;
		case 1:
			str = "down";
			break;
		case 2:
			str = "select";
			break;
		case 3:
			str = "back";
			break;
		case 4:
			str = "home";
			break;
		case 5:
			str = "left";
			break;
		case 6:
			str = "right";
			break;
		case 32:
			str = "start";
			break;
		case 33:
			str = "stop";
			break;
		case 34:
			str = "reset";
			break;
		case 35:
			str = "length";
			break;
		case 36:
			str = "lap";
			break;
		default:
			str = "";
			break;
		}
		str += " (" + keyCode + ")"; 
		return str;
	}

	/**
	 * Only one listener is kept, and a later call replaces the earlier one.
	 */
	public void setOnKeyChangedListener(OnKeyChangedListener onKeyChangedListener) {
		mListener = onKeyChangedListener;
		Logger.trace("setOnKeyChangedListener()");
	}
}
