/*
 * Glide module that sets decoding options while Glide is being built; it changes only the decode
 * format.
 */
package com.mivorio.dev230101.app279725;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Nothing is registered, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
