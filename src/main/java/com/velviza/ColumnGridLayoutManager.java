/*
 * Grid layout manager that can raise its column count to suit the width of the RecyclerView it is
 * attached to. The count that callers set is kept in columnCount. When ScreenUtils reports
 * adaptive columns, computeSpanCount derives a count from the view's width and applies it through
 * super.setSpanCount, which leaves columnCount unchanged. If the view has no width yet, a global
 * layout listener repeats the computation after layout and then removes itself.
 */
package com.velviza;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * Weak, so the manager does not keep a detached view alive. It is empty while detached, and
     * then computeSpanCount returns the count it was given.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);



    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }
    // Picks the column count (at most 8 above the given one) whose column width comes closest
    // to the target column width.
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView rv;
        if ((rv = recyclerView.get()) == null)
            return spanCount;
        else if (rv.getWidth() == 0) {
            // A width of 0 means no layout has happened yet. The given count is used until the
            // listener recomputes it after the next layout pass.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return spanCount;
        } else {
            final Context context = rv.getContext();
            if (ScreenUtils.hasAdaptiveColumns(context)) {
                final int w = rv.getWidth();
                // Example: if the target width is 600 and spanCount is 2, the ideal column width
                // is 300. For w = 1080, counts 2, 3, 4 and 5 give widths 540, 360, 270 and 216 and
                // gaps 240, 60, 30 and 84. The loop stops at 5 and returns 4.
                final int idealColumnWidth = ScreenUtils.getTargetGridWidth(context) / spanCount;
                int oldAdj = Integer.MAX_VALUE;
                int currentCount = spanCount;
                for (int count = spanCount; count < spanCount + 9; count++) {
                    int adj = Math.abs(w / count - idealColumnWidth);
                    // A tie keeps the earlier, smaller count and the search goes on. The first
                    // larger gap ends the search, because w / count only shrinks as count grows.
                    if (adj < oldAdj) {
                        oldAdj = adj;
                        currentCount = count;
                    } else if (adj > oldAdj)
                        break;
                    else
                        oldAdj = adj;
                }
                return currentCount;
            } else return spanCount;
        }
    }

    @Override public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // Applies the computed count through super, so columnCount keeps the caller's base count.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView recyclerView,
                                               RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the count that callers set, so later recomputations start from it. Computed
        // counts go to super.setSpanCount and leave it alone.
        columnCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @SuppressWarnings("deprecation")
        @Override public final void onGlobalLayout() {
            // The listener removes itself first so that it runs for one layout only. The older
            // method name is needed below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }


}
