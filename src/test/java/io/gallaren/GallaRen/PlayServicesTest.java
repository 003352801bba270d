/*
 * Drives the location, in-app review and notification flows that the page starts through the
 * bridge, and checks the outcomes in the page's evaluated JavaScript, in printed lines and in
 * dialogs. Location comes from a fix simulated on LocationManager, which
 * FusedLocationProviderClient and the older path both read. ReviewManager's tasks complete at
 * once, and FirebaseMessaging keeps its subscribed topics where the test can read them. printed
 * captures System.out for the flows that report only by printing.
 */
package io.gallaren.GallaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Current location, ratings and notifications, started from the page. */
public class PlayServicesTest extends MainActivityTestBase {

  private void grant(String permission) {
    shadowOf(activity.getApplication()).grantPermissions(permission);
  }

  private String latestDialogTitle() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
  }

  /**
   * A fix with fixed numbers that assertPageGotTheMarker checks, timestamped with the current wall
   * clock and elapsed-realtime time.
   */
  private void simulateLocation() {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(59.33);
    location.setLongitude(18.06);
    location.setAccuracy(12);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
  }

  private void assertPageGotTheMarker() throws Exception {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith("SearchHelper.placeMarker('") && js.endsWith("')"));
    // 26 is the length of "SearchHelper.placeMarker('" and 2 drops the closing "')", which leaves
    // only the JSON object.
    JSONObject coords = new JSONObject(js.substring(26, js.length() - 2));
    assertEquals(59.33, coords.getDouble("latitude"), 1e-9);
    assertEquals(18.06, coords.getDouble("longitude"), 1e-9);
    assertEquals(12, coords.getDouble("accuracy"), 1e-9);
  }

  @Test
  public void currentLocationGoesToThePage() throws Exception {
    start();
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    simulateLocation();
    callBridge("getCurrentLocationAndroid");
    // The client delivers its result on the main executor, so idle is what lets the marker reach
    // the page.
    idle();
    assertPageGotTheMarker();
  }

  @Test
  public void currentLocationThroughLocationManagerGoesToThePage() throws Exception {
    start();
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    simulateLocation();
    // Takes the LocationManager route directly rather than the bridge, and should reach the page
    // with the same marker.
    activity.getCurrentLocationOld();
    idle();
    assertPageGotTheMarker();
  }

  @Test
  public void noFixShowsUhOh() throws Exception {
    start();
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    callBridge("getCurrentLocationAndroid");
    // No fix is simulated, so the request can only end without a location. Advancing the looper a
    // minute lets that happen and shows the error dialog.
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(1));
    assertEquals("Uh oh!", latestDialogTitle());
  }

  @Test
  public void deniedLocationPermissionShowsLocationError() throws Exception {
    start();
    callBridge("getCurrentLocationAndroid");
    // The request code is read back from the request made, not hard-coded.
    int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
    activity.onRequestPermissionsResult(requestCode,
        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Location Error", latestDialogTitle());
  }

  /** Runs the work with System.out captured, and gives what it printed. */
  private String printed(ThrowingRunnable work) throws Throwable {
    // The original stream is restored in finally, so a failing run never leaves System.out
    // captured. Autoflush makes each println reach the buffer at once.
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      work.run();
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }

  @Test
  public void ratingsFlowRunsToItsEnd() throws Throwable {
    start();
    String out = printed(() -> {
      callBridge("startRatingsFlowAndroid", "{}");
      idle();
    });
    // The review tasks complete at once, so a single idle carries the flow to its end.
    assertTrue(out, out.contains("Rating flow has finished."));
  }

  @Test
  public void placedMarkersStartRatingsOrNotificationsAfterTenSeconds() throws Throwable {
    start();
    String out = printed(() -> {
      callBridge("markerPlacedAndroid", "{\"markerCount\":1}");
      callBridge("markerPlacedAndroid", "{\"markerCount\":2}");
      callBridge("markerPlacedAndroid", "{\"markerCount\":3}");
      idle();
      // Right after the three calls nothing is shown yet; the flows wait until the delay has
      // passed.
      assertTrue(ShadowDialog.getShownDialogs().isEmpty());
      // Sleeping 10.5 seconds passes the ten-second wait, and the idle after it runs what became
      // due.
      Thread.sleep(10_500);
      idle();
    });
    // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the exact
    // number of occurrences. Three markers lead to one ratings flow.
    assertEquals(1, out.split("Rating flow has finished.", -1).length - 1);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertEquals("Get notifications?", latestDialogTitle());
  }

  @Test
  public void notificationsPromptSubscribesOnOkAndIsNotAskedAgainAfterCancel() throws Exception {
    start();
    grant(Manifest.permission.POST_NOTIFICATIONS);
    // The page's calls come in on WebView's bridge thread, which has no Looper.
    FutureTask<Void> fromPage = new FutureTask<>(() -> {
      callBridge("startNotificationsFlowAndroid", "{}");
      return null;
    });
    new Thread(fromPage).start();
    fromPage.get();
    idle();
    assertEquals("Get notifications?", latestDialogTitle());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    idle();
    assertTrue(FirebaseMessaging.getInstance().subscribedTopics.contains("GallaRen-General"));
    assertTrue(activity.getNotificationsOptInStatus());

    // Resetting the opt-in brings the prompt back. After Cancel, the third call shows no dialog,
    // so only two are shown in all.
    activity.setNotificationsOptInStatus(false);
    callBridge("startNotificationsFlowAndroid", "{}");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
        .performClick();
    idle();
    callBridge("startNotificationsFlowAndroid", "{}");
    assertEquals(2, ShadowDialog.getShownDialogs().size());
  }
}
