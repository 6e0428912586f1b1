/* Stand-in for the CarouselLayoutManager library, which no registry serves here. */
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;

/**
 * Once a carousel stops scrolling, scrolls it on until its nearest item sits in the centre. It
 * does nothing under other layout managers.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager instanceof CarouselLayoutManager) {
            int dx = ((CarouselLayoutManager) layoutManager).offsetToCenterItem();
            if (dx != 0) {
                recyclerView.smoothScrollBy(dx, 0);
            }
        }
    }
}
