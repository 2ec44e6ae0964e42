package com.quavebex.bagai;

/**
 * Attribute arrays for custom views, in the index order their constructors read (aapt's
 * R.styleable arrays are sorted by attr id instead).
 */
public final class StyleableResources {
	public static final class styleable {
		/** 0 fixToRatio, 1 heightRatio, 2 parentId, 3 widthRatio. */
		public static final int[] AspectRatioImageView = {
			R.attr.fixToRatio, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
		};
	}
}
