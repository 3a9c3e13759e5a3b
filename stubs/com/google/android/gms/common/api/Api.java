// Stand-in for Play services' Api (com.google.android.gms:play-services-base): the key of an API
// that a GoogleApiClient is built with, O being the type of its options.
package com.google.android.gms.common.api;

/**
 * Holds nothing, unlike Play services' Api, which also carries a name and a client builder.
 */
public final class Api<O> {
}
