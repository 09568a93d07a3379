// Stand-in for Play services' ConnectionResult, written from this project's callers.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
