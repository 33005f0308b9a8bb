/*
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a chosen
 * ancestor's size. The constructor reads the adjust bits, the ancestor id and the ratios once from
 * XML. onMeasure shrinks the content box to the ancestor's size times the ratios. It then derives
 * the adjusted dimension or dimensions from the drawable's intrinsic size and hands exact specs to
 * ImageView.
 */
package com.lorvivex.whistlesoundsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth, adjustHeight;
	private final int targetViewId;
	/**
	 * Both default to 1; if both stay 1 the ancestor is never searched, even with an id set.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the adjust attribute adjusts width and bit 2 adjusts height; a value of 3 sets
		// both.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int pLR = getPaddingLeft() + getPaddingRight();
		int pTB = getPaddingTop() + getPaddingBottom();
		double wContent = MeasureSpec.getSize(widthMeasureSpec) - pLR;
		double hContent = MeasureSpec.getSize(heightMeasureSpec) - pTB;

		// Limit the content size by the size of the ancestor with the target id, scaled by the ratios
		if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View target = null;
			ViewParent vp = getParent();
			// Walks up from the parent and stops at the first non-View parent, so only View
			// ancestors can match.
			while (vp != null) {
				if (!(vp instanceof View)) {
					break;
				}
				View vw = (View)vp;
				if (vw.getId() == targetViewId) {
					target = vw;
					break;
				}
				vp = vp.getParent();
			}
			if (target != null) {
				ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
				if (layoutParams != null) {
					// A positive layout width wins, otherwise the measured width is used, and a w
					// of 0 or less is ignored. Example: a width of 400, widthRatio 0.5 and 20
					// padding give w = 180, so a content width of 300 drops to 180.
					int tw = layoutParams.width > 0 ? layoutParams.width
							: target.getMeasuredWidth();
					double w = tw * widthRatio - pLR;
					double h = layoutParams.height > 0 ? layoutParams.height * heightRatio - pTB
							: target.getMeasuredHeight() * heightRatio - pTB;
					if (w > 0 && wContent > w) {
						wContent = w;
					}
					if (h > 0 && hContent > h) {
						hContent = h;
					}
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// The smaller scale fits both limits: a 200x100 drawable in a 300x300 box
					// gives min(1.5, 3) = 1.5, so the view is 300x150 plus padding, both EXACTLY.
					double scale = Math.min(Math.abs(wContent / dw), Math.abs(hContent / dh));
					dw = scale * dw;
					dh = scale * dh;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + dw) + pLR,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(0.5 + dh) + pTB,
									MeasureSpec.EXACTLY));
					return;
				}
				// Without a positive intrinsic size, such as a color drawable's -1, measuring
				// falls back to ImageView's own.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (adjustWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					double dh = d.getIntrinsicHeight();
					// Height follows content width: a width of 300 with a 200x100 drawable gives
					// 150, rounded by adding 0.5 before truncating; the width spec is passed on
					// unchanged.
					dh = wContent * dh / dw;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(0.5 + dh) + pTB,
									MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (adjustHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					double dw = d.getIntrinsicWidth();
					dw = hContent * dw / dh;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + dw) + pLR,
							MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// With no adjust bit set the ancestor limit has no effect and ImageView measures as
			// usual.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
