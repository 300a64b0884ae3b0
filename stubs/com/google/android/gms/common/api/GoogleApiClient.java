// Stand-in for Play services' GoogleApiClient (play-services-base is not on the class path): the
// app only declares a field of this type and never builds a client, so the stand-in is the type.
package com.google.android.gms.common.api;

/**
 * Empty here, while Play services' GoogleApiClient declares connect, disconnect and a Builder.
 */
public abstract class GoogleApiClient {
}
