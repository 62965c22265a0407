/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.lanralin.snapmobileandroid;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.govoip1.permission.C2D_MESSAGE";
  }
}
