/*
 * Declares the custom permission string used for cloud-to-device messaging.
 */
package com.zalvevo.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evnevo.uacinemaapps.permission.C2D_MESSAGE";
  }
}
