// Stand-in for Google Play services' fused location provider, which needs Google Play services
// on the device: hands the app a client working through Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
