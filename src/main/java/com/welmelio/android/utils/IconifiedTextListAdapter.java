/*
 * Holds IconifiedText items in the order addItem adds them. Each one is shown as a single TextView
 * with its icon drawn to the left of its text, and its position doubles as its item id.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter showing each IconifiedText as its icon followed by its text.
 */
public class IconifiedTextListAdapter extends BaseAdapter {

    private Context mContext;
    private List<IconifiedText> mItems = new ArrayList<IconifiedText>();

    public IconifiedTextListAdapter(Context context) {
        mContext = context;
    }

    public void addItem(IconifiedText it) {
        mItems.add(it);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any recycled TextView is reused, so every style below is set again in case the view was
        // last used for another row.
        TextView view = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mContext);
        // This is 48 dp in pixels. At density 2.0 it is 96, giving 16 px padding on each side and
        // 24 px between icon and text.
        int size = (int) (48 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(size / 6, size / 6, size / 6, size / 6);
        view.setCompoundDrawablePadding(size / 4);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(18);
        IconifiedText item = mItems.get(position);
        Drawable icon = item.getIcon();
        if (icon != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they are set here to a
            // size-by-size square; a null icon leaves a text-only row.
            icon.setBounds(0, 0, size, size);
        }
        view.setCompoundDrawables(icon, null, null, null);
        view.setText(item.getText());
        return view;
    }
}
