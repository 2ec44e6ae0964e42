package com.quavebex.bagai;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colors read from the app's themes for the toolbar and the music controls.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, or 0. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** The color a theme attribute holds, or 0. */
	public static int getAttributeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** The primary text color of the given theme. */
	public static int getThemeLabelColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, 0xFFFFFFFF);
		a.recycle();
		return color;
	}

	/** The label color at the alpha of an active control (0xDF). */
	public static int getEdgeColor(int labelColor) {
		return (labelColor & 0x00FFFFFF) | 0xDF000000;
	}

	/** The label color at the alpha of an inactive control (0x61), so it is told apart from activeColor. */
	public static int getInactiveColor(int labelColor, int activeColor) {
		return (labelColor & 0x00FFFFFF) | 0x61000000;
	}
}
