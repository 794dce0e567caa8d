/*
 * Shows a dialog with a text field, an add button and a list backed by the caller's adapter.
 * Callers attach behaviour through setters that return the dialog for chaining, and read the typed
 * text with getResult.
 */
package com.welmelio.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ComboBoxDialog extends Dialog {

	protected EditText mText = null;
	protected ListView mList = null;
	protected Button mAdd = null;
	protected ListAdapter mAdapter = null;
	
	public ComboBoxDialog(Context pContext,ListAdapter pAdapter,boolean pCancellable) {
		super(pContext);
		// The content view must be set before the findViewById calls, which would otherwise find
		// nothing.
		setContentView(R.layout.dialog_combobox);
		mAdapter = pAdapter;
		mText = (EditText) findViewById(R.id.combobox_edittext);
		mList = (ListView) findViewById(R.id.combobox_list);
		mAdd = (Button) findViewById(R.id.combobox_add_bt);
		mList.setAdapter(mAdapter);

	}
	@Override
	public void onBackPressed() {
	   // Back press goes through cancel, so any cancel listener runs, not only dismiss.
	   cancel();
	}
	public ComboBoxDialog setAddListener(View.OnClickListener l) {
		mAdd.setOnClickListener(l);
		return this;
	}
	public ComboBoxDialog setItemClickListener(AdapterView.OnItemClickListener l) {
		mList.setOnItemClickListener(l);
		return this;
	}
	public ComboBoxDialog setItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		mList.setOnItemLongClickListener(l);
		return this;
	}
	public String getResult(){
		// Returns the current field text, empty when nothing has been typed.
		return mText.getText().toString(); 
	}
	public void setText(String pString) {
		mText.setText(pString);
	}
	}
