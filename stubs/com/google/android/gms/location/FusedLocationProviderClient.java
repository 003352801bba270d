// Stand-in for Google Play services' fused location provider, which needs Google Play services
// on the device: asks Android's LocationManager for the current location (the GPS provider for
// high accuracy, else the network one) and completes the Task with it, or with null.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

  private final Context context;

  FusedLocationProviderClient(Context context) {
    this.context = context;
  }

  public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
    TaskCompletionSource<Location> source = new TaskCompletionSource<>(token);
    CancellationSignal signal = new CancellationSignal();
    token.onCanceledRequested(signal::cancel);
    // Other priorities use the network provider here; the real client chooses sources itself.
    String provider = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    LocationManager manager = context.getSystemService(LocationManager.class);
    manager.getCurrentLocation(provider, signal, context.getMainExecutor(), source::trySetResult);
    return source.getTask();
  }
}
