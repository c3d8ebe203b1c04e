package com.valnetia.lagunatalpopuler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom ImageView which maintains its aspect ratio and is capable of shrinking
 * itself to the picture contained within the ImageView
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x1 of the adjust attribute enables width adjustment and bit 0x2 enables height
		// adjustment, so a value of 3 enables both.
		this.adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
		this.adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
		// Without a ratio view id this stays -1, and the ancestor lookup in onMeasure is skipped.
		this.ratioViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
		// Both ratios default to 1, and when both are 1 the ratio view is ignored even if an id is
		// set.
		this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int padHor = getPaddingLeft() + getPaddingRight();
		final int padVert = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padHor;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padVert;
		double viewWidth = 0;
		double viewHeight = 0;

		// Ensure max width and height do not exceed ratio view dimensions if it
		// is provided
		if (this.ratioViewId != -1
				&& (this.widthRatio != 1 || this.heightRatio != 1)) {
			View ratioView = null;
			// Only ancestors are searched, so the ratio view must enclose this view; a sibling
			// with the id is never found. The search ends at the window, whose parent is no View.
			ViewParent currentView = getParent();
			while (currentView instanceof View && ratioView == null) {
				if (((View) currentView).getId() == this.ratioViewId) {
					ratioView = (View) currentView;
				} else {
					currentView = currentView.getParent();
				}
			}

			if (ratioView != null) {
				ViewGroup.LayoutParams lp = ratioView.getLayoutParams();
				if (lp != null) {
					// A positive layout size is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
					// are negative, so the ratio view's current measured size is used instead.
					if (lp.width > 0) {
						viewWidth = lp.width * this.widthRatio - padHor;
					} else {
						viewWidth = ratioView.getMeasuredWidth()
								* this.widthRatio - padHor;
					}

					if (lp.height > 0) {
						viewHeight = lp.height * this.heightRatio - padVert;
					} else {
						viewHeight = ratioView.getMeasuredHeight()
								* this.heightRatio - padVert;
					}
				}

				// The ratio view can only shrink the limits. For example, widthRatio 0.5, an 800
				// px ancestor and 20 px padding give 380, which replaces a larger maxWidth.
				if (viewWidth > 0 && maxWidth > viewWidth) {
					maxWidth = viewWidth;
				}
				if (viewHeight > 0 && maxHeight > viewHeight) {
					maxHeight = viewHeight;
				}
			}
		}

		Drawable dr = getDrawable();
		if (dr != null) {
			if (this.adjustWidth && this.adjustHeight) {
				// If both width and height are adjustable modify the image
				// width and height to fit within max width and height while
				// maintaining the aspect ratio.
				viewWidth = dr.getIntrinsicWidth();
				viewHeight = dr.getIntrinsicHeight();
				if (viewWidth > 0 && viewHeight > 0) {
					// The smaller scale fits both limits and may enlarge the image. A 200x100
					// drawable within 300x300 gets min(1.5, 3) = 1.5, giving 300x150.
					double multiplier = Math.min(
							Math.abs(maxWidth / viewWidth),
							Math.abs(maxHeight / viewHeight));
					viewWidth = viewWidth * multiplier;
					viewHeight = viewHeight * multiplier;
					// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
					// removed earlier is added back.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (viewWidth + 0.5) + padHor,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (viewHeight + 0.5) + padVert,
									MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size (for example a ColorDrawable reports -1)
					// fall back to normal measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				// If image width is adjustable, modify image width to maintain
				// aspect ratio.
				viewWidth = dr.getIntrinsicWidth();
				viewHeight = dr.getIntrinsicHeight();
				if (viewWidth > 0) {
					// Height follows the width limit. A 200x100 drawable with maxWidth 300 becomes
					// 150 high, while the width spec passes through unchanged.
					viewHeight *= maxWidth / viewWidth;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (viewHeight + 0.5) + padVert,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				// if the image height is adjustable, modify image height to
				// maintain aspect ratio
				viewWidth = dr.getIntrinsicWidth();
				viewHeight = dr.getIntrinsicHeight();
				if (viewHeight > 0) {
					viewWidth *= maxHeight / viewHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (viewWidth + 0.5) + padHor,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
