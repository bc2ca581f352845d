/*
 * Re-exports the generated AspectRatioImageView styleable array as a public constant, so views can
 * read its attributes by the fixed indexes given below.
 */
package com.dev.app.meryam.fariss;

/** Resource ids that the views read by index. */
public final class ResourceIds {
	private ResourceIds() {
	}

	public static final class Styleable {
		/** Indexes: 0 flags, 1 heightRatio, 2 parentId, 3 widthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
