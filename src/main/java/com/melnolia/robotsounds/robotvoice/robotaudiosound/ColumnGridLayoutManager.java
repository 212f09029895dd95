/*
 * Grid layout manager that, once attached to a RecyclerView, may raise the requested column count
 * so that the columns come closest to a target width supplied by ScreenUtils. If the view has no
 * width yet, the calculation waits for the next global layout. The requested count is kept apart
 * from the applied one, so every recalculation starts from the caller's value.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager {

    /**
     * Held weakly and reset on detach, so the layout manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries spanCount plus 0 through 8 columns and keeps the count whose column width is nearest
     * the target, stopping once the difference starts to grow. Example: a target grid width of
     * 1200 and spanCount 2 give a target column of 600. With 1800 px available, 2 columns give 900
     * (difference 300), 3 give 600 (difference 0) and 4 give 450 (difference 150, larger than the
     * previous one), so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null) {
            // A zero width means the view has not been laid out yet. The requested count is
            // returned for now and the listener recomputes later; each such call adds another
            // listener.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.useDynamicColumns(context)) {
                    // Pick the column count (up to 8 more than requested) whose width comes closest to the target column width
                    final int targetColumnWidth = ScreenUtils.getTargetGridWidth(context) / spanCount;

                    int minDifference = Integer.MAX_VALUE;
                    int availableWidthPixels = recyclerView.getWidth();

                    for (int i = 0, previousDiff = Integer.MAX_VALUE; i < 9; i++) {
                        int diffWidth = Math.abs((availableWidthPixels / (spanCount + i)) - targetColumnWidth);

                        if (diffWidth < minDifference)
                            result = spanCount + i;
                        else if (diffWidth > previousDiff)
                            break;
                        minDifference = Math.min(diffWidth, minDifference);
                        previousDiff = diffWidth;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        // Uses super so that the stored requested count stays the one passed to setSpanCount.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps a copy of the requested count so computeSpanCount always starts from it; the
        // computed count is applied through super and leaves it as it was.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs only once. Before Jelly Bean the
                // removal method had the older name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The result goes through super so that the requested spanCount is not overwritten by
            // the computed one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
