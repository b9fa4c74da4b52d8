package com.TorsaZa.tamer;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the number of columns in a grid so that the width of each column
 * stays close to the display width divided by the requested number of
 * columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * A weak reference, so the layout manager does not keep a detached view alive; it is cleared
	 * on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef =
		new WeakReference<RecyclerView>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// If the width is still 0, computeSpanCount returns the count unchanged and retries after
		// the next layout pass.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Given a desired minimum number of columns, this method computes an actual
	 * number of columns so that the width of each column is approximately the
	 * display width divided by the desired number of columns.
	 *
	 * @param spanCount The desired minimum number of columns to show.
	 *
	 * @return The actual number of columns to show.
	 */
	protected final int computeSpanCount(int spanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) return spanCount;

		if (recyclerView.getWidth() == 0)
		{
			// Wait until the size is known.

			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new SpanCountLayoutListener(recyclerView));

			return spanCount;
		}

		Context context = recyclerView.getContext();

		if (DisplayUtils.isTablet(context))
		{
			int recyclerViewWidth = recyclerView.getWidth();
			int displayWidth = DisplayUtils.getDisplayWidth(context);
			// This is the target column width. For example, a display 1200 wide with 3 requested
			// columns gives 400.
			int columnWidth = displayWidth / spanCount;

			int previousDelta = Integer.MAX_VALUE;
			int minimumDelta = Integer.MAX_VALUE;

			// Tries at most 9 counts, starting at the requested one and increasing. For example,
			// with a view 1000 wide and a target of 400: 3 columns gives 333 (delta 67), 4 columns
			// gives 250 (delta 150), so the search stops at 3.
			for (int i = 0, j = spanCount; i < 9; ++i, ++j)
			{
				// Only increase the number of columns, never decrease.

				int currentColumnWidth = recyclerViewWidth / j;
				int currentDelta = Math.abs(currentColumnWidth - columnWidth);

				// On a tie the smaller column count is kept.
				if (currentDelta < minimumDelta)
				{
					spanCount = j;
					minimumDelta = currentDelta;
				}
				else if (currentDelta > previousDelta)
				{
					// We have found a minimum, so we don't need to test anymore
					// candidates.

					return spanCount;
				}

				previousDelta = currentDelta;
			}
		}

		return spanCount;
	}

	protected final class SpanCountLayoutListener
	implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		/**
		 * Adjusts the number of grid columns once the recycler view layout has
		 * been determined.
		 */
		@Override
		public final void onGlobalLayout()
		{
			// Unregister first, using the API matching the platform version.

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().
					removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager)(recyclerView.getLayoutManager())).setSpanCount(
				computeSpanCount(spanCount));
		}
	}
}
