package com.dev.app.meryam.fariss;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio. Bit 1 of attribute 0 sets fixWidth and
 * bit 2 sets fixHeight, so a value of 3 sets both. An optional ancestor, picked by parentId and
 * scaled by the two ratios, can cap the space that is used.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fixWidth; // Calculate height based on width
	private final boolean fixHeight; // Calculate width based on height
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Load the view's styled attributes
		TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
		// The R.styleable.AspectRatioImageView_* indexes are positions in ResourceIds.Styleable.AspectRatioImageView, so
		// reordering that array changes which attribute each field reads.
		this.fixWidth = (attributes.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1;
		this.fixHeight = (attributes.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2;
		// -1 means no ancestor cap.
		this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Here we get the full lengths of the sides, which we may or may not use.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

		int paddingHoriz = this.getPaddingLeft() + this.getPaddingRight();
		int paddingVert = this.getPaddingTop() + this.getPaddingBottom();
		double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
		double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

		// Starting here we try to reduce the size of the Image to fit into the currently available viewport.
		if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View parent = (View) this.getParent();

			while (parent != null) {
				if (parent.getId() == this.parentId) {
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();

					if (parentParams != null) {
						double maxWidth = 0, maxHeightWithoutPadding = 0;
						// A fixed size in the layout params wins. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the last measured size. That size can
						// still be 0, which makes the limit zero or negative, and the cap is then
						// skipped.
						double parentParamsWidth = parentParams.width > 0 ? parentParams.width : parent.getMeasuredWidth();
						double parentParamsHeight = parentParams.height > 0 ? parentParams.height : parent.getMeasuredHeight();

						// Try to fit into parent's width, or parent's measured width if layout parameters are not defined.
						maxWidth = (parentParamsWidth * this.widthRatio) - paddingHoriz;

						// Try to fit into parent's height, or parent's measured height if layout parameters are not defined.
						maxHeightWithoutPadding = (parentParamsHeight * this.heightRatio) - paddingVert;

						// Reduce the size, if the current available space is bigger than the parent's size
						if (maxWidth > 0 && parentWidth > maxWidth) {
							parentWidth = maxWidth;
						}
						if (maxHeightWithoutPadding > 0 && parentHeight > maxHeightWithoutPadding) {
							parentHeight = maxHeightWithoutPadding;
						}
					}

					break;
				}

				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();

		// Without a drawable, measuring falls through to the standard path.
		if (drawable != null) {
			// Ensure we don't divide by 0
			if (this.fixWidth && this.fixHeight) {
				// This is a special case where you want to fit the ImageView inside the available space without
				// distorting the aspect ratio of the original drawable.

				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they use the standard measure.
				if (dWidth > 0 && dHeight > 0) {
					double widthScale = parentWidth / dWidth;
					double heightScale = parentHeight / dHeight;

					// The smaller factor keeps both sides inside the space. Example: 600x400
					// available and a 300x300 drawable give 2.0 and 1.33, so the result is
					// 400x400. The available size goes negative when padding exceeds the spec
					// size; abs keeps the factor non-negative.
					double factor = Math.min(Math.abs(widthScale), Math.abs(heightScale));

					double newWidth = dWidth * factor;
					double newHeight = dHeight * factor;

					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel. Padding is added back because the computed sizes exclude it.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + newWidth) + paddingHoriz, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (0.5 + newHeight) + paddingVert, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (this.fixWidth) {
				// Calculate height base on width

				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();

				if (dWidth > 0) {
					// The width spec is passed on unchanged, so an ancestor cap only affects the
					// derived height. Example: 400 px available and a 200x100 drawable give a
					// height of 200 plus the vertical padding.
					double dScaledHeight = parentWidth * dHeight / dWidth;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (0.5 + dScaledHeight) + paddingVert, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (this.fixHeight) {
				// Calculate width base on new height

				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();

				if (dHeight > 0) {
					// The height spec is passed on unchanged, so an ancestor cap only affects the
					// derived width.
					double dScaledWidth = parentHeight * dWidth / dHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + dScaledWidth) + paddingHoriz, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}

		// Fallback to standard
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
