/*
 * Stand-in for Google Play services' Api token (stubs/): names the one API the client connects to.
 */
package com.google.android.gms.common.api;

public final class Api {
}
