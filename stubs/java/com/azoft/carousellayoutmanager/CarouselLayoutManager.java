/* Stand-in for the CarouselLayoutManager library, which no registry serves here. */
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Lays the items out in a horizontal row that scrolls. Each item is laid out in the middle of the
 * RecyclerView; the PostLayoutListener then places it by its distance from the centre, in items,
 * and the manager applies that transformation to it.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;

    /** Gives each item its place from its distance to the centre. */
    public interface PostLayoutListener {
        ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    private final int orientation;
    private PostLayoutListener postLayoutListener;
    /** The adapter position at the centre, with the fraction scrolled past it. */
    private float centerPosition;
    private int itemWidth;

    public CarouselLayoutManager(int orientation) {
        this.orientation = orientation;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public int getCenterItemPosition() {
        return Math.round(centerPosition);
    }

    /** The scroll, in pixels, that brings the nearest item to the centre. */
    int offsetToCenterItem() {
        return Math.round((getCenterItemPosition() - centerPosition) * itemWidth);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        centerPosition = Math.max(0, Math.min(centerPosition, state.getItemCount() - 1));
        fill(recycler, state.getItemCount());
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (itemWidth == 0 || count == 0) {
            return 0;
        }
        float wanted = centerPosition + (float) dx / itemWidth;
        float reached = Math.max(0, Math.min(wanted, count - 1));
        int consumed = reached == wanted ? dx : Math.round((reached - centerPosition) * itemWidth);
        centerPosition = reached;
        fill(recycler, count);
        return consumed;
    }

    /** Lays out the centre item, then its neighbours on both sides as far as the width reaches. */
    private void fill(RecyclerView.Recycler recycler, int count) {
        detachAndScrapAttachedViews(recycler);
        int center = getCenterItemPosition();
        int reach = 0;
        for (int distance = 0; distance <= reach && (center - distance >= 0 || center + distance < count); distance++) {
            layoutItem(recycler, center - distance, count);
            if (distance > 0) {
                layoutItem(recycler, center + distance, count);
            }
            reach = getWidth() / Math.max(1, itemWidth) / 2 + 1;
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    private void layoutItem(RecyclerView.Recycler recycler, int position, int count) {
        if (position < 0 || position >= count) {
            return;
        }
        View child = recycler.getViewForPosition(position);
        addView(child);
        measureChildWithMargins(child, 0, 0);
        int width = getDecoratedMeasuredWidth(child);
        int height = getDecoratedMeasuredHeight(child);
        itemWidth = width;
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        layoutDecoratedWithMargins(child, left, top, left + width, top + height);
        if (postLayoutListener != null) {
            ItemTransformation transformation = postLayoutListener.transformChild(child, position - centerPosition, orientation);
            child.setScaleX(transformation.scaleX);
            child.setScaleY(transformation.scaleY);
            child.setTranslationX(transformation.translationX);
            child.setTranslationY(transformation.translationY);
        }
    }
}
