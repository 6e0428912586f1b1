/* Stand-in for the CarouselLayoutManager library, which no registry serves here. */
package com.azoft.carousellayoutmanager;

/**
 * The scale and translation that a CarouselLayoutManager gives one item after laying it out.
 */
public class ItemTransformation {
    final float scaleX;
    final float scaleY;
    final float translationX;
    final float translationY;

    public ItemTransformation(float scaleX, float scaleY, float translationX, float translationY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.translationX = translationX;
        this.translationY = translationY;
    }
}
