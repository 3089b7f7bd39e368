/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.bralevio.v2.rc;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.bralevio.wls_78472586.rc.C2D_MESSAGE";
  }
}
