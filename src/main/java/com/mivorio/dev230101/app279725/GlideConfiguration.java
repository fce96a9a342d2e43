package com.mivorio.dev230101.app279725;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
    /**
     * ARGB_8888 stores 4 bytes per pixel; a 1000×1000 bitmap needs 4,000,000 bytes.
     */
    @Override
    public final void a(f_2 builder)
    {
        // Decode images as ARGB_8888
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
