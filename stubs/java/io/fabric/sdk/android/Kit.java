/* Stand-in for the Fabric SDK, which no registry serves here. */
package io.fabric.sdk.android;

/**
 * A service that Fabric.with starts.
 */
public interface Kit {
}
