/* Stand-in for the Fabric SDK, which no registry serves here: it starts nothing and sends nothing. */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * The entry point that the application hands its kits to at start.
 */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
