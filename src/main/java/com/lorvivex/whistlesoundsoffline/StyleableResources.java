package com.lorvivex.whistlesoundsoffline;

/** Styleable attribute arrays that the views read by index. */
final class StyleableResources {

	static final class Styleable {
		/** adjust flags, heightRatio, targetViewId, widthRatio, in that index order. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
