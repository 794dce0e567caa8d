package com.welmelio.android.ipbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * A Spinner that picks several items: a tap shows a multi choice dialog, the spinner shows the
 * picked items joined by ", " (or the prompt when none), and the listener gets the picks on close.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> mItems;
    private boolean[] mSelected;
    private String mPrompt;
    private MultiSpinnerListener mListener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        mSelected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        showSelection();
        mListener.onItemsSelected(mSelected);
    }

    @Override
    public boolean performClick() {
        if (mItems == null) {
            return false;
        }
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems.toArray(new CharSequence[mItems.size()]), mSelected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(this).show();
        return true;
    }

    /**
     * @param items - the texts shown.
     * @param values - the value of each item.
     * @param selected - the values picked now, joined by ",".
     * @param prompt - shown when nothing is picked.
     * @param listener - told the picks when the dialog closes.
     */
    public void setItems(List<String> items, List<String> values, String selected, String prompt, MultiSpinnerListener listener) {
        mItems = items;
        mPrompt = prompt;
        mListener = listener;
        List<String> picked = Arrays.asList(selected.split(","));
        mSelected = new boolean[values.size()];
        for (int i = 0; i < mSelected.length; i++) {
            mSelected[i] = picked.contains(values.get(i));
        }
        showSelection();
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mSelected.length; i++) {
            if (mSelected[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(mItems.get(i));
            }
        }
        String shown = (text.length() > 0) ? text.toString() : mPrompt;
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { shown }));
    }
}
