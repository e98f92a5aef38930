/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, driven by four XML
 * attributes read once in the constructor. A `dimension` bit flag chooses which side is derived:
 * with one bit set, the other side is computed from the drawable's proportions, and with both bits
 * set, the drawable is scaled uniformly to fit the space offered. An optional ancestor id plus
 * width/height ratios can further cap the space offered during measurement. The final sizes are
 * handed to `ImageView.onMeasure` as EXACTLY specs.
 */
package com.ZalleRio.BoySongs.AppMusics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of the `dimension` attribute; when it is the only bit, the height is derived
     * from the available width.
     */
    private final boolean useWidth;

    /**
     * Set from bit 2 of the `dimension` attribute; a value of 3 sets both flags and selects
     * fit-inside scaling.
     */
    private final boolean useHeight;

    /**
     * A value of -1 means no ancestor was named, and the ancestor cap in onMeasure is skipped.
     */
    private final int parentId;

    /**
     * Defaults to 1; the ancestor cap is applied only when at least one of the two ratios differs
     * from 1.
     */
    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The TypedArray must be recycled once all values are read, which happens at the end of
        // the constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        
        int dimension = a.getInt(R.styleable.AspectRatioImageView_dimension, 0);
        
        useWidth = (dimension & 1) == 1;
        
        useHeight = (dimension & 2) == 2;
        
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingWidth = getPaddingLeft() + getPaddingRight();

        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // This value can be negative when the padding exceeds the offered size; the fit branch
        // takes absolute values of the scales for that reason.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;

        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the size of the ancestor with the given id.
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {

            // Walks up through the parents until a View with parentId is found, and stops at the
            // first match or at a non-View parent.
            ViewParent parent = getParent();

            while (parent instanceof View) {

                View v = (View) parent;

                if (v.getId() == parentId) {

                    ViewGroup.LayoutParams params = v.getLayoutParams();

                    if (params != null) {

                        // A positive `params.width` is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width. For
                        // example, 1000 × 0.5 − 20 padding gives a cap of 480.
                        double parentWidth = (params.width > 0 ? params.width : v.getMeasuredWidth()) * widthRatio
                                - paddingWidth;

                        double parentHeight = (params.height > 0 ? params.height : v.getMeasuredHeight())
                                * heightRatio - paddingHeight;

                        // The ancestor limit can only shrink the offered size, never enlarge it,
                        // and a non-positive limit is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth) {

                            maxWidth = parentWidth;
                        }

                        if (parentHeight > 0 && maxHeight > parentHeight) {

                            maxHeight = parentHeight;
                        }
                    }

                    break;
                } else {

                    parent = v.getParent();
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {

            if (useWidth && useHeight) {

                double dWidth = d.getIntrinsicWidth();

                double dHeight = d.getIntrinsicHeight();

                // Fit mode: one uniform scale keeps the proportions. A 200×100 drawable in 480×300
                // gives sx 2.4 and sy 3, so s is 2.4 and the result is 480×240 plus padding.
                if (dWidth > 0 && dHeight > 0) {

                    double sx = maxWidth / dWidth;

                    double sy = maxHeight / dHeight;

                    double s = Math.min(Math.abs(sx), Math.abs(sy));

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int width = (int) (dWidth * s + 0.5) + paddingWidth;

                    int height = (int) (dHeight * s + 0.5) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useWidth) {

                double dWidth = d.getIntrinsicWidth();

                double dHeight = d.getIntrinsicHeight();

                if (dWidth > 0) {

                    double sx = maxWidth / dWidth;

                    // Only the height is forced; the width spec passes through unchanged. A
                    // 200×100 drawable with a 400 width gives a height of 200 plus padding.
                    int h = MeasureSpec.makeMeasureSpec((int) (dHeight * sx + 0.5) + paddingHeight,
                            MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, h);

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useHeight) {

                double dWidth = d.getIntrinsicWidth();

                double dHeight = d.getIntrinsicHeight();

                if (dHeight > 0) {

                    double sy = maxHeight / dHeight;

                    // The mirror of the width case: the width follows from the height scale, while
                    // the height spec is left as given.
                    int w = MeasureSpec.makeMeasureSpec((int) (dWidth * sy + 0.5) + paddingWidth,
                            MeasureSpec.EXACTLY);

                    super.onMeasure(w, heightMeasureSpec);

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {

                // Reached when `dimension` has neither bit set, so the view measures as a plain
                // ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
