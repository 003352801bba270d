/*
 * Exercises what MainActivity's page can reach: bridge methods called by reflection through
 * callBridge, the WebChromeClient's alert, confirm and geolocation prompts, and the activity's
 * screenshot and cache clearing. Results are read back from the clipboard, from started chooser
 * intents, from shown dialogs and from the shadow WebView. Each dialog's JsResult answer lands in
 * the shared answers list, so a test can check both the order and the value of the page's answers.
 */
package io.gallaren.GallaRen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's bridge, dialogs and geolocation, the screenshot and the cache. */
public class PageBridgeTest extends MainActivityTestBase {

  /**
   * JUnit makes a new instance for each test, so this list and the JsResult below start empty in
   * every test.
   */
  private final List<Boolean> answers = new ArrayList<>();
  /**
   * The receiver records getResult each time the result is answered, so one JsResult can collect
   * several answers.
   */
  private final JsResult result = new JsResult(r -> answers.add(r.getResult()));

  private ClipboardManager clipboard() {
    return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  private WebChromeClient chrome() {
    return shadowOf(webView).getWebChromeClient();
  }

  @Test
  public void copyToClipboardPutsTheTextOnTheClipboard() throws Exception {
    start();
    // Invokes the bridge method by name with the string as its argument, as the page's JavaScript
    // would.
    callBridge("copyToClipboard", "https://pin-place.example/p/1");
    assertEquals("https://pin-place.example/p/1",
        clipboard().getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void shareDataSharesTextAndUrlWithDefaultsAndNothingForAnInvalidUrl() throws Exception {
    start();
    // The text and the URL are joined with a newline into a single shared string.
    callBridge("shareData", "{\"text\":\"Meet here\",\"url\":\"https://pin-place.example/p/2\"}");
    assertEquals("Meet here\nhttps://pin-place.example/p/2", sharedText());
    // Empty JSON falls back on a default text and the app's URL.
    callBridge("shareData", "{}");
    assertEquals("Here's the smart address:\nhttps://app.pin-place.example/", sharedText());
    // An unparsable URL starts no chooser, so sharedText returns null.
    callBridge("shareData", "{\"url\":\"not a url\"}");
    assertNull(sharedText());
  }

  @Test
  public void alertWithClipboardSharesTheClipboardUrlAndOtherAlertsShowADialog() {
    start();
    clipboard().setPrimaryClip(ClipData.newPlainText("url", "https://pin-place.example/p/3"));
    // This message returns true, meaning the client handles the alert itself: it shares the
    // clipboard's URL with its own prefix instead of showing a dialog.
    assertTrue(chrome().onJsAlert(webView, MainActivity.homeUrl, "copied to clipboard", result));
    assertEquals("Here's my smart address:\nhttps://pin-place.example/p/3", sharedText());

    // Any other message appears as a native dialog with the same text.
    chrome().onJsAlert(webView, MainActivity.homeUrl, "Marker saved", result);
    assertEquals("Marker saved",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Each of the two alerts confirmed the shared result once.
    assertEquals(Arrays.asList(true, true), answers);
  }

  @Test
  public void confirmAnswersThePageWithTheButtonTapped() {
    start();
    chrome().onJsConfirm(webView, MainActivity.homeUrl, "Delete marker?", result);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Delete marker?", shadowOf(dialog).getMessage().toString());
    // idle lets the click handling that the dialog posts to the main looper run before the check.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Arrays.asList(true), answers);

    // A separate result keeps this cancel apart from the confirm recorded above.
    JsResult cancelled = new JsResult(r -> answers.add(r.getResult()));
    chrome().onJsConfirm(webView, MainActivity.homeUrl, "Delete marker?", cancelled);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
        .performClick();
    idle();
    assertTrue(shadowOf(cancelled).wasCancelled());
  }

  @Test
  public void pageGeolocationAsksForThePermissionAndAnswersWithTheResult() {
    start();
    List<Boolean> allowed = new ArrayList<>();
    // Without the permission, the prompt requests ACCESS_FINE_LOCATION, and the test expects
    // request code 100.
    chrome().onGeolocationPermissionsShowPrompt("https://pin-place.example",
        (origin, allow, retain) -> allowed.add(allow));
    assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    // Both results go to the same callback in order, denied then granted, giving false then true.
    activity.onRequestPermissionsResult(100, permissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    activity.onRequestPermissionsResult(100, permissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(Arrays.asList(false, true), allowed);

    // Denied once before: no request is made, and the page is answered with a denial.
    shadowOf(activity.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
    chrome().onGeolocationPermissionsShowPrompt("https://pin-place.example",
        (origin, allow, retain) -> allowed.add(allow));
    assertEquals(Arrays.asList(false, true, false), allowed);

    // Once the permission is already granted, the page is answered true and no request is needed.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    chrome().onGeolocationPermissionsShowPrompt("https://pin-place.example",
        (origin, allow, retain) -> allowed.add(allow));
    assertEquals(Arrays.asList(false, true, false, true), allowed);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void screenshotIsAPngOfTheWindowServedByTheFileProvider() throws Exception {
    // NATIVE graphics mode, set on this test, lets drawing produce real pixels. The idle lets
    // layout finish before the capture.
    start();
    idle();
    // The screenshot is written to images/image.png in the cache dir and served as a content URI
    // under the FileProvider authority.
    Uri uri = activity.getScreenShot();
    assertEquals("content", uri.getScheme());
    assertEquals("io.gallaren.GallaRen.fileprovider", uri.getAuthority());
    byte[] png = Files.readAllBytes(new File(activity.getCacheDir(), "images/image.png").toPath());
    // Bytes 1 to 3 of any PNG signature spell "PNG".
    assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
  }

  @Test
  public void clearCacheClearsFirstThenOnlyOnceThreeDaysHavePassed() {
    start();
    // The first call clears the cache and reloads. A second call straight after does nothing.
    activity.clearCache();
    assertTrue(shadowOf(webView).wasClearCacheCalled());
    assertEquals(1, shadowOf(webView).getReloadInvocations());
    activity.clearCache();
    assertEquals(1, shadowOf(webView).getReloadInvocations());
    SharedPreferences pref = activity.getSharedPreferences("clearCache", 0);
    // 3 * 24 * 60 * 60 * 1000L is 259,200,000 ms; the L keeps the product in long arithmetic.
    // Moving the stored time back by exactly this much triggers a clear, so three days is an
    // inclusive bound.
    long threeDaysAgo = pref.getLong("date_lastLaunch", 0) - 3 * 24 * 60 * 60 * 1000L;
    pref.edit().putLong("date_lastLaunch", threeDaysAgo).commit();
    activity.clearCache();
    assertEquals(2, shadowOf(webView).getReloadInvocations());
  }
}
