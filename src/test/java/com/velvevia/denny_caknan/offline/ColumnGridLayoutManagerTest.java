/*
 * Robolectric tests that ColumnGridLayoutManager raises its column count once it is laid out in a
 * wide view, and that a stored preference turns this off. showGrid gives the RecyclerView twice
 * DisplayUtils' reference width and two columns. After the main looper runs layout, the adaptive
 * case expects four columns, and it keeps them when the view is detached and attached again.
 */
package com.velvevia.denny_caknan.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Shows a RecyclerView twice as wide as the reference width, with a grid of two columns. */
    private static ColumnGridLayoutManager showGrid(Activity activity) {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(2 * DisplayUtils.getReferenceWidth(activity), 100));
        // Before layout, the count is still the one passed to the constructor.
        assertEquals(2, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    public void aWiderGridGetsMoreColumnsOnceLaidOutAndKeepsThemWhenAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager layoutManager = showGrid(activity);
        assertEquals(4, layoutManager.getSpanCount());

        ViewGroup content = activity.findViewById(android.R.id.content);
        View grid = content.getChildAt(0);
        // Removing and adding the view again runs attach and layout once more; the count must not
        // fall back to two.
        content.removeView(grid);
        content.addView(grid);

        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void theSpanCountStaysWhenTheGridIsNotAdaptive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Writes adaptive_grid as false into the preferences file named after DisplayUtils before
        // the grid is shown; commit writes at once, so the setting is there at layout.
        activity.getSharedPreferences(DisplayUtils.class.getSimpleName(), Context.MODE_PRIVATE).edit().putBoolean("adaptive_grid", false).commit();

        assertEquals(2, showGrid(activity).getSpanCount());
    }
}
