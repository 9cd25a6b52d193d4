package com.velvevia.denny_caknan.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Can widen the grid beyond the configured span count so columns stay near the width set by
 * DisplayUtils.getReferenceWidth.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // The span count stored by setSpanCount is the starting point each time. The computed
        // count goes to the superclass only, so attaching again does not build on the last result.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();

        // A width of 0 means there has been no layout yet; dividing 0 would give column widths of
        // 0, so the recompute waits for the first layout.
        if (recyclerViewWidth == 0) {

            // The RecyclerView hasn't been laid out yet, so recompute once it is
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));

            // Return the existing span count until the RecyclerView is laid out
            return spanCount;
        }

        final Context context = recyclerView.getContext();

        if (!DisplayUtils.isAdaptiveGrid(context)) {

            return spanCount;
        }

        int minDifference = Integer.MAX_VALUE;
        int previousDifference = Integer.MAX_VALUE;

        // For example, a reference width of 1080 and a span count of 3 give a desired column width
        // of 360.
        int desiredColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;

        int result = spanCount;

        // Try the span count and up to 8 larger ones, and keep the one whose column width is closest to the desired one
        for (int i = 0; i < 9; i++) {

            int j = spanCount + i;

            int difference = Math.abs(recyclerViewWidth / j - desiredColumnWidth);

            if (difference < minDifference) {

                minDifference = difference;
                result = j;

            } else if (difference > previousDifference) {

                break;
            }
            previousDifference = difference;
        }

        return result;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // Before Jelly Bean only the deprecated removal method exists. The listener removes
            // itself, so it runs once per zero-width measurement.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
