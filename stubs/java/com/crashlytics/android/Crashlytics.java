/* Stand-in for the Crashlytics crash-report kit, which no registry serves here: it reports nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The crash-report kit that the application hands to Fabric.
 */
public class Crashlytics implements Kit {
}
