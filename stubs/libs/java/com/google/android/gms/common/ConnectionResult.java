// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: only the type of
// the failed-connection callback's parameter (there is no Play services connection here).
package com.google.android.gms.common;

public class ConnectionResult {
}
