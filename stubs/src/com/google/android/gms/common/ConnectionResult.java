/*
 * Stand-in for Google Play services' base library: the availability codes the app compares.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
