// Stand-in for Play services' Api (the token passed to GoogleApiClient.Builder.addApi). The real
// client library only talks to the Play services app, a device service that is not here.
package com.google.android.gms.common.api;

public final class Api {
}
