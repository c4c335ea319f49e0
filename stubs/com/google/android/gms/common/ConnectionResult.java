/*
 * Stand-in for Google Play services' ConnectionResult (stubs/): the location service here never
 * fails to connect, so no result is ever built.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
