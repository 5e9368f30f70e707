package com.calmenix.zahirhabibullahapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that controls the number of columns
 * so that it fits the width of the {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Default constructor.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Called after this layout manager is attached to the specified parent.
	 * Keeps a weak reference to the parent and recomputes the span count
	 * with {@link #computeSpanCount(int)}.
	 *
	 * @param parent The {@link RecyclerView} to which this layout
	 *               manager is attached.
	 */
	@Override
	public void onAttachedToWindow(RecyclerView parent) {
		super.onAttachedToWindow(parent);
		// Must be set before computeSpanCount, which reads it.
		this.recyclerRef = new WeakReference<>(parent);
		// If the parent has not been laid out yet, computeSpanCount
		// returns the current span count and recomputes it later.
		setSpanCount(computeSpanCount(spanCount));
	}

	/**
	 * Called after this layout manager is detached from its parent.
	 * Clears the reference to the parent.
	 *
	 * @param parent The {@link RecyclerView} to which this layout
	 *               manager is attached.
	 * @param recycler An unused {@link RecyclerView.Recycler}.
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView parent,
									 RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(parent, recycler);
		// An empty reference, not null, so get() in computeSpanCount always has a target.
		this.recyclerRef = new WeakReference<>(null);
	}

	/**
	 * Compute and return the number of spans (columns) that should fit
	 * across the layout's width. If this is not possible to calculate
	 * because the layout has not yet been laid out, it will compensate
	 * by adding an {@link ColumnLayoutListener}.
	 *
	 * @param specSpanCount The span count to start from.
	 * @return Either a suitable calculated span count, or the original
	 * span count if it's impossible to calculate this yet.
	 */
	protected final
	int computeSpanCount(int specSpanCount) {
		// A weak reference keeps a detached RecyclerView collectable. Once it is cleared, the
		// given span count is returned unchanged.
		final RecyclerView parent = recyclerRef.get();
		if (parent == null) return specSpanCount;

		// Width is 0 before the first layout. The listener removes itself after one call and then
		// recomputes from the current spanCount.
		if (parent.getWidth() == 0) {
			// If there is no available width we cannot compute
			// columns so we attach a listener and return the
			// same spanCount.
			ViewTreeObserver vto = parent.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ColumnLayoutListener(parent));
		}
		else {
			Context context = parent.getContext();
			if (ThemeUtils.isLargeScreen(context)) {
				// Try span counts from specSpanCount upwards and pick the one
				// whose item width is closest to the target item width.
				final int width = parent.getWidth();
				// The target item width is the screen's portrait width divided by specSpanCount. For example,
				// a 1200 px screen with a spec of 3 gives 400. A 2000 px parent then tries 666
				// (3), 500 (4) and 400 (5), then 333 (6), where the difference grows, so 5 is
				// chosen.
				final int minItemWidth = ThemeUtils.getScreenWidth(context) / specSpanCount;
				int spanCount = specSpanCount;
				int smallestDiff = Integer.MAX_VALUE;
				int previousDiff = Integer.MAX_VALUE;
				// At most nine candidates are tried, from specSpanCount to specSpanCount + 8.
				for (int i = 0; i < 9; i++) {
					int span = specSpanCount + i;
					int itemWidth = width / span;
					int diff = Math.abs(itemWidth - minItemWidth);
					if (diff < smallestDiff) {
						smallestDiff = diff;
						spanCount = span;
					}
					else if (diff > previousDiff) {
						// The difference is getting bigger so we give up
						// and use the best fit so far.
						break;
					}
					previousDiff = diff;
				}
				return spanCount;
			}
		}
		return specSpanCount;
	}

	/**
	 * A {@link android.view.ViewTreeObserver.OnGlobalLayoutListener}
	 * to set up a {@link GridLayoutManager} once the {@link RecyclerView}
	 * has been laid out so that we can compute the correct spanCount.
	 */
	protected final class ColumnLayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		/**
		 * Construct a new {@link ColumnLayoutListener}
		 * to remeasure the column count after a recycler
		 * view has been laid out.
		 *
		 * @param recyclerView A {@link RecyclerView}.
		 */
		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		/**
		 * Removes this listener and recomputes the span (column count)
		 * of the {@link RecyclerView}'s layout manager.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			View view = recyclerView;
			// removeGlobalOnLayoutListener is the only form below API 16. Removing the listener
			// makes it run once rather than on every layout.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().
						removeGlobalOnLayoutListener(this);
			}
			else {
				view.getViewTreeObserver().
						removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
					computeSpanCount(spanCount));
		}
	}

	/**
	 * A weak reference to the {@link RecyclerView} that we need
	 * in order to compute the number of columns.
	 */
	protected WeakReference<RecyclerView> recyclerRef
			= new WeakReference<>(null);

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Mirrors the superclass count so that the listener can pass the current value back into
		// computeSpanCount.
		this.spanCount = spanCount;
	}
	/**
	 * The number of spans for this layout, kept so that our own
	 * listener can refer to it.
	 */
	protected int spanCount;

	// End of ColumnGridLayoutManager
}
