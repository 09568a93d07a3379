// Stand-in for Play services' common.api.Api, written from this project's callers: a token naming an API added to a
// client.
package com.google.android.gms.common.api;

public final class Api {
}
