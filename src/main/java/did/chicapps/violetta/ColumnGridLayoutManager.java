/*
 * A GridLayoutManager that, on each attach to a RecyclerView, picks a span count whose column
 * width comes closest to a reference width divided by the constructor's count. If the view has no
 * width yet, a one-shot global layout listener reruns the computation after layout. The view is
 * held weakly and cleared on detach, and every span count set through this class is mirrored into
 * a field.
 */
package did.chicapps.violetta;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView
            = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    /** The count given to the constructor, from which each attach adapts. */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    protected final int computeSpanCount(final int defaultSpanCount) {
        RecyclerView view = recyclerView.get();
        if (view == null) {
            // Not attached, so there is no width to adapt to.
            return defaultSpanCount;
        }
        // wait for the view to be added to the viewTree, it's width can't be computed before this
        if (view.getWidth() == 0) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            // Until layout happens the default is returned, and the listener applies the real
            // count later.
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(view));
        } else {
            Context context = view.getContext();
            if (DisplayUtils.shouldAdaptColumns(context)) {
                int width = view.getWidth();
                int currentDiff = Integer.MAX_VALUE;
                // Worked example: width 1080, reference width 720 and default 2 give a target of
                // 360.
                int targetWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;
                int computedSpanCount = defaultSpanCount;
                // At most nine counts are tried, from the default up to default + 8; on a tie the
                // smaller count wins because only a strictly smaller diff replaces it. In the
                // example, 2 gives 540 (diff 180), 3 gives 360 (diff 0), and 4 gives 270 (diff
                // 90), which breaks, so 3 is returned.
                for (int i = 0; i < 9; i++) {
                    int tmpSpanCount = defaultSpanCount + i;
                    int tmpWidth = width / tmpSpanCount;
                    int tmpDiff = Math.abs(tmpWidth - targetWidth);
                    // keep the span count whose column width is closest to targetWidth,
                    // stop as soon as the diff starts growing again
                    if (tmpDiff < currentDiff) {
                        currentDiff = tmpDiff;
                        computedSpanCount = tmpSpanCount;
                    } else if (tmpDiff > currentDiff) {
                        break;
                    }
                }
                return computedSpanCount;
            } else {
                return defaultSpanCount;
            }
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be set before computing, or computeSpanCount would just return the
        // default.
        recyclerView = new WeakReference<RecyclerView>(view);
        this.setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detach, computeSpanCount falls back to the default.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView listenedView;

        public SpanUpdateListener(RecyclerView listenedView) {
            this.listenedView = listenedView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.listenedView;
            // we don't need this to fire again
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing the listener makes it fire only once; below Jelly Bean only the older
                // method name exists.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // This cast assumes the view still uses a GridLayoutManager. defaultSpanCount below is
            // the outer field.
            GridLayoutManager layoutManager = (GridLayoutManager) this.listenedView.getLayoutManager();
            // The width is now known, so the adapted count is computed; a width still at 0 would
            // register another listener.
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
