package com.welmelio.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Custom dialog with input edittext and ok and cancel buttons. Caller can
 * assign listeners to ok or cancel.
 */
public class InputDialog extends Dialog {

    private EditText text = null;

    /**
     * Construct the input dialog
     * 
     * @param context
     * @param title
     * @param default_text
     * @param ok_text
     */
    public InputDialog(Context context, String title, String default_text, String ok_text) {
        super(context);

        // The content view must be set before the findViewById lookups below.
        setContentView(R.layout.input_dialog);

        setTitle(title);

        text = (EditText)findViewById(R.id.input_edittext);

        text.setText(default_text);

        Button ok_bt = (Button)findViewById(R.id.id_ok_bt);
        ok_bt.setText(ok_text);

    }
    
    @Override
    public void onBackPressed() {
        // Back cancels the dialog, which runs any OnCancelListener. The cancel button's click
        // listener is not called.
        cancel();
    }

    /**
     * Add a listener to the OK button
     * 
     * @param listener the {@link View.OnClickListener} for the button.
     */
    public InputDialog setOkListener(View.OnClickListener listener) {
        // Until a listener is set, clicking does nothing. The dialog stays open unless the
        // listener dismisses it.
        Button ok_bt = (Button)findViewById(R.id.id_ok_bt);
        ok_bt.setOnClickListener(listener);
        return (this);
    }

    /**
     * Add a listener to the cancel button
     * 
     * @param listener the {@link View.OnClickListener} for the button.
     */
    public InputDialog setCancelListener(View.OnClickListener listener) {
        Button cancel_bt = (Button)findViewById(R.id.id_cancel_bt);
        cancel_bt.setOnClickListener(listener);
        return (this);
    }

    /**
     * Returns the current edit text, which starts as default_text.
     */
    public String getResult() {
        return (text.getText().toString());
    }

    public EditText getKeyEdit() {
        return (text);
    }

}
