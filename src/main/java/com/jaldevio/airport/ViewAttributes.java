/*
 * Re-exports the AspectRatioImageView attribute array under a nested Styleable class, so view code
 * reads its indexes from one place.
 */
package com.jaldevio.airport;

final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        /** adjust (flags: 1 width, 2 height), ancestor id, width ratio, height ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
