/*
 * Pairs a text with a drawable icon and orders items by their text.
 */
package com.welmelio.android.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable<IconifiedText> {

    private String mText;
    private Drawable mIcon;

    public IconifiedText(String text, Drawable bullet) {
        mIcon = bullet;
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setIcon(Bitmap icon) {
        mIcon = new BitmapDrawable(icon);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Returns the Bitmap when the icon wraps one, and otherwise the drawable itself or null, which
     * is why the return type is Object.
     */
    public Object getIconBitmap() {
        if (mIcon instanceof BitmapDrawable) {
            return ((BitmapDrawable)mIcon).getBitmap();
        }
        return mIcon;
    }

    @Override
    public int compareTo(IconifiedText other) {
        // A null text on this item throws IllegalArgumentException, while a null text on the other
        // item makes String.compareTo throw NullPointerException. Ordering is case-sensitive, so
        // "Zeta" sorts before "alpha".
        if (this.mText != null) {
            return this.mText.compareTo(other.getText());
        }
        else
            throw new IllegalArgumentException();
    }
}
