// Stand-in for Google Play services' ConnectionResult (a plain stand-in, not the vendor's code).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
