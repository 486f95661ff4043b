package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Customized <code>ImageView</code> that can keep the aspect ratio of
 * its drawable when one of its dimensions is given, and can limit its
 * size by ratios of an ancestor partner <code>View</code>.
 */
public class AspectRatioImageView extends ImageView {

    /** Derives the height from the width, keeping the drawable's
     * aspect ratio. */
    private final boolean fitWidth;

    /** Derives the width from the height, keeping the drawable's
     * aspect ratio. */
    private final boolean fitHeight;

    /** Resource ID of the ancestor view from which to inherit relative
     * size. */
    private final int ratioViewId;

    /** Relative sizing multiplier for the partner view's width. */
    private final double widthRatio;

    /** Relative sizing multiplier for the partner view's height. */
    private final double heightRatio;

    /**
     * The two-argument constructor passes 0 as defStyle, so only the XML attributes and the theme
     * supply values.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // bit 0: fit width, bit 1: fit height
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
        // A value of 3 sets both bits, so both fitWidth and fitHeight are true; the default of 0
        // sets neither.
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        // -1 means there is no partner view, and onMeasure then skips the ancestor search.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All fields are read before the TypedArray is recycled, since it must not be used
        // afterwards.
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // recompute widthHint and heightHint by subtracting any
        // padding within the area;
        int availableWidth = width - (getPaddingLeft() + getPaddingRight());
        // The hints are content sizes; padding is added back when the exact specs are built below.
        int availableHeight = height - (getPaddingTop() + getPaddingBottom());
        double widthHint = (double) availableWidth;
        double heightHint = (double) availableHeight;

        // size ratios relative to a partner view
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent p = getParent();
            // The walk starts at the direct parent and stops at the first ancestor with a matching
            // id. If none matches, the hints keep their measured values.
            while (p != null && p instanceof View) {
                View parent = (View) p;
                if (parent.getId() == ratioViewId) {
                    // we've found the partner view from which to
                    // derive our maximum width and height
                    ViewGroup.LayoutParams p2 = parent.getLayoutParams();
                    if (p2 != null) {
                        double partnerWidth, partnerHeight;

                        // Only a fixed layout size is positive. MATCH_PARENT and WRAP_CONTENT are
                        // negative and fall back to the partner's measured size from its last
                        // measure pass. For example, a 400 px partner with widthRatio 0.5 and 10
                        // px padding on each side gives 180.
                        if (p2.width > 0) {
                            // widthRatio times the partner's layout
                            // width
                            partnerWidth = (double) p2.width * widthRatio
                                    - (getPaddingLeft() + getPaddingRight());
                        }
                        else {
                            // widthRatio times the partner's
                            // measured pixel width
                            partnerWidth = (double) parent.getMeasuredWidth() * widthRatio
                                    - (getPaddingLeft() + getPaddingRight());
                        }

                        if (p2.height > 0) {
                            // heightRatio times the partner's layout
                            // height
                            partnerHeight = (double) p2.height * heightRatio
                                    - (getPaddingTop() + getPaddingBottom());
                        }
                        else {
                            // heightRatio times the partner's
                            // measured pixel height
                            partnerHeight = (double) parent.getMeasuredHeight() * heightRatio
                                    - (getPaddingTop() + getPaddingBottom());
                        }

                        // The partner limits only ever shrink the hints, and a limit of zero or
                        // less is ignored.
                        if (partnerWidth > 0d && widthHint > partnerWidth) {
                            widthHint = partnerWidth;
                        }
                        if (partnerHeight > 0d && heightHint > partnerHeight) {
                            heightHint = partnerHeight;
                        }
                    }
                    break;
                }
                p = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Scales by the smaller factor so the drawable fits both hints. For example, 300x300
            // hints and a 200x100 drawable give min(1.5, 3) = 1.5, so 300x150 plus padding.
            if (fitWidth && fitHeight) {
                // maintain the aspect ratio, constrained by certain
                // dimensions.

                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to the incoming
                // specs.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double ratio =
                            Math.min(Math.abs(widthHint / intrinsicWidth),
                                    Math.abs(heightHint / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int ratioedWidth = (int) (ratio * intrinsicWidth + 0.5);
                    int ratioedHeight = (int) (ratio * intrinsicHeight + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            ratioedWidth + (getPaddingLeft() + getPaddingRight()),
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                            ratioedHeight + (getPaddingTop() + getPaddingBottom()),
                            MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec passes through unchanged and only the height is made exact.
                    // For example, a 300 px width hint and a 200x100 drawable give a height of
                    // 150.
                    int ratioedHeight =
                            (int) ((widthHint * drawable.getIntrinsicHeight()) /
                                intrinsicWidth + 0.5);
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                            ratioedHeight + (getPaddingTop() + getPaddingBottom()),
                            MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the fitWidth case: a 150 px height hint and a 200x100 drawable
                    // give a width of 300.
                    int ratioedWidth =
                            (int) ((heightHint * drawable.getIntrinsicWidth()) /
                                intrinsicHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            ratioedWidth + (getPaddingLeft() + getPaddingRight()),
                            MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
