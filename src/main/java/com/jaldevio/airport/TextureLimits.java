/*
 * Static fields shared across the app; a reader must treat 0 as not yet measured.
 */
package com.jaldevio.airport;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout records it; 0 until then.
 */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
