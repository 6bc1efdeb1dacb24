/*
 * ImageView that sizes itself to its drawable's aspect ratio. Attributes read once in the
 * constructor choose whether width, height or both are derived, and can name an ancestor whose
 * size, scaled by two ratios, caps the space available. onMeasure computes the space inside
 * padding, applies that cap, then hands exact specs to ImageView's own measuring.
 */
package com.jaldevio.airport;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
        // The first attribute is a bit flag: bit 1 sets adjustWidth and bit 2 sets adjustHeight,
        // so 3 enables both and the default 0 enables neither.
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is named, which turns off the cap in onMeasure.
        parentId = a.getResourceId(1, -1);
        widthRatio = a.getFloat(2, 1.0f);
        heightRatio = a.getFloat(3, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        @SuppressWarnings("unused")
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor search runs only when an id is set and at least one ratio differs from 1.0;
        // with both ratios at 1.0 no cap applies.
        if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View parentView = (View)getParent();
            // Walks up the parent chain until a view with the configured id is found, and stops at
            // that first match.
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // The cap is the ancestor's fixed layout size when positive, otherwise its
                        // last measured size, times the ratio, minus this view's padding. Example:
                        // lp.width 400, widthRatio 0.5 and padding 20 give 180.
                        final double availableMaxWidth = (lp.width > 0 ? (lp.width * widthRatio) : (parentView.getMeasuredWidth() * widthRatio)) - horizontalPadding;
                        final double availableMaxHeight = (lp.height > 0 ? (lp.height * heightRatio) : (parentView.getMeasuredHeight() * heightRatio)) - verticalPadding;
                        // The cap can only shrink the available space and is ignored when it is
                        // not positive.
                        if ((availableMaxHeight > 0) && (availableHeight > availableMaxHeight)) {
                            availableHeight = availableMaxHeight;
                        }
                        if ((availableMaxWidth > 0) && (availableWidth > availableMaxWidth)) {
                            availableWidth = availableMaxWidth;
                        }
                    }
                    break;
                } else {
                    parentView = (View)parentView.getParent();
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                // Adjust to available width and height
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // The smaller fit ratio keeps the image inside both limits. Example: 300x300
                    // available and a 600x200 drawable give ratios 0.5 and 1.5, so 0.5 is used,
                    // producing 300x100 plus padding. Adding 0.5 before truncating rounds to the
                    // nearest pixel.
                    final double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((ratio * intrinsicWidth) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((ratio * intrinsicHeight) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size cannot give a ratio, so the incoming specs
                    // are used unchanged.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // Adjust to available width
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec is kept, and the height is fixed at availableWidth times the
                    // drawable's height over its width, plus padding. Example: 200 available with
                    // a 400x300 drawable gives 150.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // Adjust to available height
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the width case: the width is derived from the available height
                    // and the drawable's proportions, and the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Use original sizes
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No drawable, use original sizes
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * All five settings are fixed at construction and only read during measuring.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;
}
