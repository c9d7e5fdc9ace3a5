// Stand-in for Play services' ConnectionResult. The real client library only talks to the Play
// services app, a device service that is not here; this stand-in's connections always succeed, so
// nothing creates one.
package com.google.android.gms.common;

public final class ConnectionResult {
}
