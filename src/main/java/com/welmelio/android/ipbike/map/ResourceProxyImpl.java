/*
 * Each lookup maps an osmdroid resource enum constant to the app resource field of the same name
 * by reflection, so declaring a resource with that name overrides the default; any failure returns
 * the superclass result.
 */
package com.welmelio.android.ipbike.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welmelio.android.ipbike.R;

import java.lang.reflect.Field;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

/**
 * Resource proxy that looks up strings and bitmaps in the app's resources by name,
 * falling back to the defaults.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {
	private final Context context;

	public ResourceProxyImpl(Context pContext) {
		super(pContext);
		context = pContext;
	}

	@Override
	public String getString(ResourceProxy.string pResId) {
		String result;
		try {
			// A constant named foo reads R.string.foo; a missing field throws and lands in the
			// fallback.
			Field f = R.string.class.getDeclaredField(pResId.name());
			int id = f.getInt(null);
			result = context.getString(id);
		} catch (Exception e) {
			result = super.getString(pResId);
		}
		return result;

	}

	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
		Bitmap result;
		try {
			Field f = R.drawable.class.getDeclaredField(pResId.name());
			int id = f.getInt(null);
			// decodeResource can return null without throwing, and that null is returned as it is.
			result = BitmapFactory.decodeResource(context.getResources(), id);
		} catch (Exception e) {
			result = super.getBitmap(pResId);
		}
		return result;
	}

}
