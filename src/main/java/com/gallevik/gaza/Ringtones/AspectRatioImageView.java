/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions. onMeasure starts from the
 * measure-spec sizes minus padding and may shrink them to a fraction of the nearest ancestor whose
 * id matches the configured reference view. It then derives exact dimensions from the drawable's
 * width-to-height ratio, following the flag bits read once in the constructor. With no drawable,
 * no flag bit, or a non-positive intrinsic size, measurement falls back to ImageView's default.
 */
package com.gallevik.gaza.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep the drawable's aspect ratio, optionally limited
 * by a fraction of the size of an ancestor reference view.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        final int ratioFlag = a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlag, 0);
        // Bit 0x01 fits the image to the target width and bit 0x02 to the target height; flag 3
        // sets both, so the image must fit inside both targets.
        useWidthRatio = ((ratioFlag & 0x01) == 0x01);
        useHeightRatio = ((ratioFlag & 0x02) == 0x02);
        // -1 means no reference view, and onMeasure then skips the ancestor search.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If applicable, constrain to reference view
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The search runs only when a ratio differs from 1.0, so a reference view with both
            // ratios at 1.0 never limits the size; only ancestors are checked, and the first match
            // ends the walk.
            ViewParent parent = this.getParent();
            while (parent != null) {
                // Work our way up view hierarchy until we find reference view.
                if (parent instanceof View && ((View) parent).getId() == referenceViewId) {
                    // Found reference view
                    final View referenceView = (View) parent;
                    final ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
                    if (lp != null) {
                        // A positive explicit layout size wins over the measured size, while
                        // MATCH_PARENT and WRAP_CONTENT are negative and fall back to the measured
                        // size. Example: lp.width 400, widthRatio 0.5 and horizontal padding 20
                        // give width 180.
                        double refWidth = (lp.width > 0 ? lp.width : referenceView.getMeasuredWidth());
                        double width = (refWidth * widthRatio) - horizontalPadding;
                        double refHeight = (lp.height > 0 ? lp.height : referenceView.getMeasuredHeight());
                        double height = (refHeight * heightRatio) - verticalPadding;
                        // The reference limit can only shrink a target, and a non-positive limit,
                        // as when padding exceeds the scaled size, is ignored.
                        if ((width > 0.0) && (targetWidth > width)) {
                            targetWidth = width;
                        }
                        if ((height > 0.0) && (targetHeight > height)) {
                            targetHeight = height;
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        final Drawable d = this.getDrawable();

        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0.0 && dHeight > 0.0) {
                    // The smaller scale wins so the image fits both targets. Example: a 200x100
                    // drawable with targets 300x300 gives scales 1.5 and 3, so scale 1.5 and a
                    // 300x150 image; adding 0.5 before the int cast rounds to nearest.
                    final double widthScale = Math.abs(targetWidth / dWidth);
                    final double heightScale = Math.abs(targetHeight / dHeight);
                    final double scale = Math.min(widthScale, heightScale);
                    dWidth *= scale;
                    dHeight *= scale;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (dHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
                // else, fall through to default
            } else if (useWidthRatio) {
                final double dWidth = d.getIntrinsicWidth();
                final double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0.0) {
                    // Width keeps the incoming spec and height is derived from it: a target width
                    // of 300 with a 200x100 drawable gives height 150 plus vertical padding.
                    final double imageHeight = targetWidth * dHeight / dWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (imageHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
                // else, fall through to default
            } else if (useHeightRatio) {
                final double dWidth = d.getIntrinsicWidth();
                final double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0.0) {
                    // Height keeps the incoming spec and width is derived from it: a target height
                    // of 150 with a 200x100 drawable gives width 300 plus horizontal padding.
                    final double imageWidth = targetHeight * dWidth / dHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                // else, fall through to default
            }
        }
        // Reached without a drawable, with neither flag bit set, or when the intrinsic dimension a
        // branch divides by is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
