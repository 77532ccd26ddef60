package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    // The count given to the constructor, which every recompute starts from.
    protected final int minSpanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /**
     *
     * @param spanCount the minimum number of columns (will be used in portrait mode)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minSpanCount = spanCount;
    }

    // compute the number of columns whose width is closest to the desired column width
    final protected int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();

        // With no attached view there is no width to measure, so the count is left unchanged.
        if (recyclerView == null) return spanCount;

        // recompute after the view has been laid out
        if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view has not been measured yet. The listener recomputes the
            // count once layout happens and then removes itself.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridSpanUpdater(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (DisplayUtils.isLandscape(context)) {
            int newSpanCount = spanCount;
            final int maxSpanCount = spanCount + 9;

            int recyclerViewWidth = recyclerView.getWidth();

            // column width to aim for
            int desiredColumnWidthPx = DisplayUtils.getPortraitWidthPx(context) / spanCount;

            int minDifference = Integer.MAX_VALUE;
            int previousDifference = minDifference;

            for (int candidateSpanCount = spanCount; candidateSpanCount < maxSpanCount; candidateSpanCount++) {
                int actualColumnWidthPx = recyclerViewWidth / candidateSpanCount;
                int currentDifference = Math.abs(actualColumnWidthPx - desiredColumnWidthPx);
                if (currentDifference < minDifference) {
                    newSpanCount = candidateSpanCount;
                    minDifference = currentDifference;
                } else {
                    // The search stops at the first rise after the minimum.
                    if (currentDifference > previousDifference) {
                        // stop once the difference starts increasing again
                        break;
                    }
                }
                previousDifference = currentDifference;
            }
            return newSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // Each recompute starts from the minimum, so landscape does not widen the grid further and
        // portrait gets the minimum back.
        setSpanCount(computeSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // The count is kept here as well, so computeSpanCount can read the current value.
        this.spanCount = spanCount;
    }

    protected final class GridSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GridSpanUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The removal method was renamed in API 16, so older versions need the deprecated
                // name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(minSpanCount));
        }
    }
}
