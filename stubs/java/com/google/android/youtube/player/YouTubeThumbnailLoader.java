/* Stand-in for the YouTube Android Player API, which no registry serves here. */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads a video's thumbnail into one YouTubeThumbnailView. Nothing is fetched here: the view shows
 * a dark placeholder, and the listener hears on the main looper that the video's thumbnail is
 * loaded, unless the loader has been released by then.
 */
public class YouTubeThumbnailLoader {

    /** Told when a thumbnail has loaded or failed. */
    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    /** Why a thumbnail failed; nothing fails here, so no reason is named. */
    public enum ErrorReason {
    }

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    public void setVideo(final String videoId) {
        view.setImageDrawable(new ColorDrawable(Color.DKGRAY));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released && listener != null) {
                    listener.onThumbnailLoaded(view, videoId);
                }
            }
        });
    }

    public void release() {
        released = true;
    }
}
