/*
 * LinearLayout that, when drawn on a hardware-accelerated canvas, copies that canvas's maximum
 * bitmap width and height into the static fields of TextureLimits.
 */
package com.jaldevio.airport;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // LinearLayout skips onDraw by default, so clearing this flag is what lets the limits be
        // read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
        setWillNotDraw(false);
    }

    // Records the hardware canvas bitmap size limits on the first draw, then stops drawing.
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // These canvas queries need API 14. On a software canvas the stored limits keep their
        // previous values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // This is turned off even when no limits were read, so a software canvas is never queried
        // again.
        setWillNotDraw(true);
    }
}
