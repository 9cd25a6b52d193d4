/*
 * Stand-in for the Android support library's GridLayoutManager, which no registry here serves:
 * only the members that this project calls. The constructor sets the span count through
 * setSpanCount, so a subclass sees it there.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * Unlike the support library, a count below 1 is not rejected.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }
}
