/*
 * Chooses the grid's span count from the RecyclerView's width. setSpanCount records the requested
 * value as a starting count. On attach, or after the first layout if the width was still zero,
 * computeSpanCount may raise the count so each column comes closest to a reference width from
 * DisplayUtils. The view is held weakly and cleared on detach, so while detached the starting
 * count is used unchanged.
 */
package com.mivorio.dev230101.app279725;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * The starting count last passed to setSpanCount; computed counts go through super's setter so
     * they never overwrite it.
     */
    protected int columnCount;
    /**
     * Starts empty, so computeSpanCount returns the starting count before attach; weak so this
     * manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Returns startingCount unless the view is attached, has a width and adaptive columns are
     * enabled.
     */
    protected final int computeSpanCount(int startingCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return startingCount;

        int width = recyclerView.getWidth();
        if (width == 0) {
            // Add a layout listener, which will kick this off again when the
            // view is laid out (at which point we can find a valid width). The
            // implication here is that, if the view is not attached, we will
            // effectively ignore all calls to update spanCount until the view
            // is reattached.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return startingCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            // Example: reference width 1200 and startingCount 2 give a 600 target; on a 1900-wide
            // view, 2 columns give 950 (diff 350), 3 give 633 (diff 33), and 4 give 475 (diff 125,
            // larger than the previous one), so the loop stops and 3 is returned.
            int targetWidth = DisplayUtils.getReferenceWidth(context) / startingCount;
            int bestCount = startingCount;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;

            // Tries at most nine counts upward from the start, never fewer, and stops as soon as
            // the difference starts to grow.
            for (int i=0; i < 9; i++) {
                int count = startingCount + i;
                int columnWidth = width / count;
                int diff = Math.abs(columnWidth - targetWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestCount = count;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }

            return bestCount;
        }

        // Defaults
        return startingCount;
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // super's setter: the computed count must not replace the starting count it comes from.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Later computations then fall back to the starting count until the view is attached
        // again.
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Removes itself on the first layout pass and recomputes the span count from the width that is
     * now known.
     */
    protected final class ColumnLayoutListener
                                        implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from Jelly Bean on; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
