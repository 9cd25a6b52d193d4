/*
 * Stand-in for the Android support library's RecyclerView, which no registry here serves: only the
 * members that this project calls. It hands its window attach and detach to its layout manager.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class RecyclerView extends View {

    private LayoutManager layoutManager;

    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Unlike the support library, no attach callback if already attached.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    public static final class Recycler {
    }

    public abstract static class LayoutManager {

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
