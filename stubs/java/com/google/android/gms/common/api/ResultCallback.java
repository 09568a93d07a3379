// Stand-in for Play services' common.api.ResultCallback, written from this project's callers.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
