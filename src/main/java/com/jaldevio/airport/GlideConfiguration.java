package com.jaldevio.airport;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 factory) {
        // Requests 32-bit ARGB_8888 bitmaps for images this factory decodes.
        factory.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
