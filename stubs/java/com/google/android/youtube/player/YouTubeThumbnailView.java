/* Stand-in for the YouTube Android Player API, which no registry serves here. */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a video's thumbnail through the loader that initialize hands on. There
 * is no player service here, so initialization always succeeds at once; the key is not checked.
 */
public class YouTubeThumbnailView extends ImageView {

    /** Told whether the view got its thumbnail loader. */
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubeThumbnailLoader(this));
    }
}
