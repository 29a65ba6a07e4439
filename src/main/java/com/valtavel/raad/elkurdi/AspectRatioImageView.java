package com.valtavel.raad.elkurdi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// ImageView subclass that can maintain its aspect ratio in any direction (width/height) as required
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0x1 of aspectFlags sets keepWidthRatio and bit 0x2 sets keepHeightRatio; with both set
	 * the drawable is fitted inside the box.
	 */
	private final boolean	keepWidthRatio;
	private final boolean	keepHeightRatio;
	private final int		ratioParentId;
	private final double	widthRatio;
	private final double	heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		keepWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x1) == 0x1);
		keepHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x2) == 0x2);
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int paddingW = getPaddingLeft() + getPaddingRight();
		final int paddingH = getPaddingTop() + getPaddingBottom();

		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		// Ancestor-based shrinking runs only when an ancestor id is set and at least one ratio
		// differs from 1.
		if ((ratioParentId != View.NO_ID) && ((widthRatio != 1.0f) || (heightRatio != 1.0f)))
		{
			// Find the ancestor whose id matches ratioParentId
			ViewParent ancestor;
			// Only parents that are views are looked at; if no ancestor has the id, the loop ends at
			// the root (null, or the window's non-view parent) and the step is skipped.
			for (ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent())
			{
				if (((View) ancestor).getId() == ratioParentId)
				{
					break;
				}
			}

			if (ancestor instanceof View)
			{
				ViewGroup.LayoutParams parentLayout = ((View) ancestor).getLayoutParams();

				if (parentLayout != null)
				{
					double scaledWidth = 0.0;
					double scaledHeight = 0.0;

					// Use width from layout params if explicitly defined
					if (parentLayout.width > 0) // Neither FILL_PARENT, nor WRAP_CONTENT
					{
						scaledWidth = parentLayout.width * widthRatio;
					}
					else
					{
						scaledWidth = ((View) ancestor).getMeasuredWidth() * widthRatio;
					}

					// Subtract left and right padding
					scaledWidth -= paddingW;

					// Use height from layout params if explicitly defined
					if (parentLayout.height > 0) // Neither FILL_PARENT, nor WRAP_CONTENT
					{
						scaledHeight = parentLayout.height * heightRatio;
					}
					else
					{
						scaledHeight = ((View) ancestor).getMeasuredHeight() * heightRatio;
					}

					// Subtract top and bottom padding
					scaledHeight -= paddingH;

					// Each scaled value is used only if it is greater than 0 and less than the requested value
					if (((scaledWidth > 0.0) && (desiredWidth > scaledWidth)) && ((scaledHeight > 0.0) && (desiredHeight > scaledHeight)))
					{
						// Both sizes change only when both scaled values qualify; otherwise width
						// is tried first, then height.
						desiredWidth = scaledWidth;
						desiredHeight = scaledHeight;
					}
					else if ((scaledWidth > 0.0) && (desiredWidth > scaledWidth))
					{
						desiredWidth = scaledWidth;
					}
					else if ((scaledHeight > 0.0) && (desiredHeight > scaledHeight))
					{
						desiredHeight = scaledHeight;
					}
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null)
		{
			if (keepWidthRatio && keepHeightRatio)
			{
				double intrinsicW = d.getIntrinsicWidth();
				double intrinsicH = d.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, so measuring falls back to the
				// incoming specs.
				if ((intrinsicW > 0.0) && (intrinsicH > 0.0))
				{

					double scaleW = Math.abs(desiredWidth / intrinsicW);
					double scaleH = Math.abs(desiredHeight / intrinsicH);
					// The smaller scale keeps the drawable inside both limits. With a 300x200 box
					// and a 100x100 drawable, scale is 2 and the result is 200x200 plus padding.
					double scale = Math.min(scaleW, scaleH);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicW * scale) + 0.5) + paddingW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((intrinsicH * scale) + 0.5) + paddingH, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (keepWidthRatio)
			{
				double intrinsicW = d.getIntrinsicWidth();

				if (intrinsicW > 0.0)
				{
					// Height follows the drawable's proportions: a 200x100 drawable at width 300
					// gives 150, rounded, plus vertical padding.
					double newH = d.getIntrinsicHeight() * desiredWidth / intrinsicW;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newH + 0.5) + paddingH, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (keepHeightRatio)
			{
				double intrinsicH = d.getIntrinsicHeight();

				if (intrinsicH > 0.0)
				{
					// Width follows the drawable's proportions, mirroring the width-only case.
					double newW = d.getIntrinsicWidth() * desiredHeight / intrinsicH;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newW + 0.5) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
