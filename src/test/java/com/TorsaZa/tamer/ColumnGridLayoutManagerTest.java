/*
 * Checks how many columns ColumnGridLayoutManager reports for a RecyclerView of a given width on a
 * Robolectric display 1200dp wide at mdpi. The asked column count of 3 is expected to grow only on
 * an xlarge screen, and only once the view has a width.
 */
package com.TorsaZa.tamer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h1920dp-xlarge-mdpi")
public class ColumnGridLayoutManagerTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	// Attach a manager that asks for 3 columns to a view already laid out at a width
	private int columnsAt(int width)
	{
		RecyclerView view = new RecyclerView(activity);
		activity.setContentView(view);
		// The view is laid out before the manager is attached, so the manager can see the width as
		// soon as it is set.
		view.layout(0, 0, width, 100);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		view.setLayoutManager(manager);
		return manager.getSpanCount();
	}

	@Test
	public void aTabletAddsColumnsToAViewWiderThanTheDisplay()
	{
		// At mdpi, 1200dp is 1200 px, so 2000 is wider than the display and 1000 is narrower; only
		// the wider view gets more than 3 columns.
		assertEquals(5, columnsAt(2000));
		assertEquals(3, columnsAt(1000));
	}

	@Test
	public void aViewWithoutWidthIsAdjustedOnceLaidOut()
	{
		RecyclerView view = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		view.setLayoutManager(manager);
		activity.setContentView(view, new ViewGroup.LayoutParams(2000, 100));
		// The content view has not been measured yet, so the manager still reports the count it
		// was given.
		assertEquals(3, manager.getSpanCount());

		// Idling the main looper runs the pending layout pass, which gives the view its 2000 px
		// width.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, view.getWidth());
		assertEquals(5, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w400dp-h800dp-normal-mdpi")
	public void aPhoneKeepsTheColumnsAsked()
	{
		// On a normal-size screen even a view wider than the display keeps the 3 columns asked.
		assertEquals(3, columnsAt(2000));
	}
}
