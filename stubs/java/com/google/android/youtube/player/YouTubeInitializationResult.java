/* Stand-in for the YouTube Android Player API, which no registry serves here. */
package com.google.android.youtube.player;

/**
 * Why a thumbnail view could not be initialized. The stand-in always initializes, so it names no
 * reason.
 */
public enum YouTubeInitializationResult {
}
