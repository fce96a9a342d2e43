/*
 * RecyclerView that swaps its adapter for null, removing and recycling its existing views, each
 * time it is detached from the window.
 */
package com.mivorio.dev230101.app279725;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // This runs after the superclass detach work, so a view that is attached again shows
        // nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
