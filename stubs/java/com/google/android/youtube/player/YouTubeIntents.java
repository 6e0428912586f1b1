/* Stand-in for the YouTube Android Player API, which no registry serves here. */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intents that ask a video app to play a video.
 */
public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    /** A view intent for vnd.youtube:videoId, with the two options as boolean extras. */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                .putExtra("fullscreen", fullscreen)
                .putExtra("finishOnEnd", finishOnEnd);
    }
}
