// Stand-in for Play services' common.api.Result, written from this project's callers.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
