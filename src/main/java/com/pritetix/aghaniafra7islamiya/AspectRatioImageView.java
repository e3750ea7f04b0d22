/*
 * Sizes an ImageView from its drawable's intrinsic proportions. The constructor reads the enable
 * mask, an optional ancestor id and two scale factors from XML attributes. onMeasure takes the
 * space offered minus padding and may cap it by a fraction of that ancestor's size. It then
 * derives the missing side from the image's shape, or fits both sides, and hands EXACTLY specs to
 * ImageView.onMeasure. With no drawable, no ratio enabled, or no positive intrinsic size, it
 * measures like a plain ImageView.
 */
package com.pritetix.aghaniafra7islamiya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension of an ImageView that can scale to maintain the aspect ratio of it's image.
 * The aspect ratio is defined by the image's intrinsic dimensions. If not image is set, it behaves like
 * a regular ImageView.
 */

public class AspectRatioImageView extends ImageView
{
    private final boolean widthRatioEnabled;
    private final boolean heightRatioEnabled;
    private final int referenceViewId;
    /**
     * The fractions of the reference ancestor's width and height that this view may use; both
     * default to 1, and if both stay at 1 no cap is applied even when a reference view is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

        // aspectRatioEnabled is a bit mask: 1 enables the width ratio, 2 the height ratio, 3 both.
        // The default 0 makes this a plain ImageView.
        widthRatioEnabled = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 1) == 1;
        heightRatioEnabled = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 2) == 2;
        // View.NO_ID means no reference view, which skips the ancestor walk below.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        double width;
        double height;

        // These are the content sizes, with padding removed, so the scaled image fits inside the
        // padding that is added back when the specs are built.
        width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (referenceViewId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d))
        {
            View parent = (View) getParent();
            while (parent != null)
            {
                if (parent.getId() == referenceViewId)
                {
                    double indicatedWidth;
                    double indicatedHeight;
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        // A positive explicit pixel size in the ancestor's layout params is
                        // preferred; MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's
                        // last measured size is used instead. For example, params.width 400 with
                        // widthRatio 0.5 and 20 px of padding gives 180.
                        if (params.width > 0)
                            indicatedWidth = (double) params.width * widthRatio - horizontalPadding;
                        else
                            indicatedWidth = (double) parent.getMeasuredWidth() * widthRatio - horizontalPadding;

                        if (params.height > 0)
                            indicatedHeight = (double) params.height * heightRatio - verticalPadding;
                        else
                            indicatedHeight = (double) parent.getMeasuredHeight() * heightRatio - verticalPadding;

                        // The cap only ever shrinks the available size, and a non-positive cap is
                        // ignored.
                        if (indicatedHeight > 0d && height > indicatedHeight) {
                            height = indicatedHeight;
                        }
                        if (indicatedWidth > 0d && width > indicatedWidth) {
                            width = indicatedWidth;
                        }
                    }

                    // Only the nearest ancestor with the matching id is used; if none matches, the
                    // walk ends at the root with no cap.
                    break;
                }

                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (widthRatioEnabled && heightRatioEnabled)
            {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Scale by the smaller of the two ratios so the image fits both bounds. An
                    // unspecified bound, as in a scrolling container, sets no limit; with neither
                    // bound set the image keeps its own size.
                    double scale = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(width / intrinsicWidth),
                            heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(height / intrinsicHeight));
                    if (scale == Double.MAX_VALUE)
                        scale = 1d;

                    // Adding 0.5 before the int cast rounds to the nearest pixel. For example,
                    // 300x500 of space and a 100x50 image give scales 3 and 10, so min 3 yields a
                    // 300x150 content box.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(scale * intrinsicHeight + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no intrinsic size report a non-positive value, so the offered
                    // specs are used unchanged.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthRatioEnabled)
            {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();

                if (intrinsicWidth > 0)
                {
                    // The offered width spec is kept and only the height is forced. For example,
                    // 200 of content width and a 400x300 image give a height of 150 plus vertical
                    // padding.
                    double resultHeight = width * (double) drawable.getIntrinsicHeight() / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(resultHeight + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightRatioEnabled)
            {
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0)
                {
                    // This mirrors the width case: the height spec is kept and the width follows
                    // from the image's shape, for example 150 of content height and a 400x300
                    // image give a width of 200.
                    double resultWidth = (double) drawable.getIntrinsicWidth() * height / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(resultWidth + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
