/*
 * Drives MainActivity through Robolectric, using start from MainActivityTestBase, which builds a
 * fresh activity for each test. The tests check what one launch stores and sets up, how a VIEW
 * intent's URL is rewritten or replaced by homeUrl, what each toolbar button does, and how back
 * presses are split between WebView history and finishing. The loadedForLink and tap helpers wrap
 * the intent launch and the toolbar lookup.
 */
package io.gallaren.GallaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;

import org.junit.Test;

/** Launch, app links, toolbar buttons and back. */
public class MainActivityTest extends MainActivityTestBase {

  @Test
  public void launchCountsSetsUpTheWebViewAndHidesTheSplashOnceThePageFinished() {
    start();
    // The counter lives in the app's named preferences file. A fresh Robolectric run has no stored
    // value, so one launch must leave exactly 1.
    int count = activity.getSharedPreferences(activity.getString(R.string.preferences_file_key),
        Context.MODE_PRIVATE).getInt("LaunchCounterKey", 0);
    assertEquals(1, count);
    assertNotNull(activity.getSupportActionBar());
    WebSettings settings = webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    assertTrue(settings.supportZoom());
    // The bridge must be registered under "NativeAndroid", the name that callBridge in the base
    // class looks up.
    assertNotNull(shadowOf(webView).getJavascriptInterface("NativeAndroid"));
    assertEquals(MainActivity.homeUrl, shadowOf(webView).getLastLoadedUrl());

    View splash = activity.findViewById(R.id.splashImageView);
    assertEquals(View.VISIBLE, splash.getVisibility());
    // The shadow WebView only records URLs and never reports a finished page on its own, so the
    // page finish is signalled here by hand.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.homeUrl);
    assertEquals(View.INVISIBLE, splash.getVisibility());
  }

  /**
   * Starts a fresh activity from a VIEW intent for the link, and returns the URL the WebView was
   * last told to load.
   */
  private String loadedForLink(String link) {
    start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    return shadowOf(webView).getLastLoadedUrl();
  }

  @Test
  public void appLinksOnTheAppsHostsLoadMarkedAndOthersLoadHome() {
    // On pin-place.example and its app. subdomain, over https or http,
    // "target=android&appLink=true" is appended, after "?" or "&" depending on whether a query
    // exists. A link that already has target=android loads unchanged, and another host or an ftp
    // scheme falls back to homeUrl.
    assertEquals("https://pin-place.example/place/7?target=android&appLink=true",
        loadedForLink("https://pin-place.example/place/7"));
    assertEquals("http://app.pin-place.example/map?zoom=3&target=android&appLink=true",
        loadedForLink("http://app.pin-place.example/map?zoom=3"));
    assertEquals("https://pin-place.example/?target=android&x=1",
        loadedForLink("https://pin-place.example/?target=android&x=1"));
    assertEquals(MainActivity.homeUrl, loadedForLink("https://elsewhere.example/place/7"));
    assertEquals(MainActivity.homeUrl, loadedForLink("ftp://pin-place.example/place/7"));
  }

  @Test
  public void appLinkWhileRunningLoadsThroughOnNewIntent() {
    start();
    // A link sent to the running activity goes through the same rewrite as one sent at launch.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pin-place.example/p")));
    assertEquals("https://pin-place.example/p?target=android&appLink=true",
        shadowOf(webView).getLastLoadedUrl());
  }

  /**
   * Looks only at the toolbar's direct children and clicks every Button whose text equals the
   * word. A missing button does nothing, so the assertions that follow are what catch it.
   */
  private void tap(String word) {
    ViewGroup toolbar = activity.findViewById(R.id.my_toolbar);
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      if (child instanceof Button && word.contentEquals(((Button) child).getText())) {
        child.performClick();
      }
    }
  }

  @Test
  public void toolbarButtonsReloadShareAndOpenThePagesMenu() {
    start();
    // Loading another page first shows that Reload goes back to homeUrl rather than reloading the
    // current page.
    webView.loadUrl("https://pin-place.example/other");
    tap("Reload");
    assertEquals(MainActivity.homeUrl, shadowOf(webView).getLastLoadedUrl());

    tap("Menu");
    assertEquals("document.getElementById('menuButton').click()",
        shadowOf(webView).getLastEvaluatedJavascript());

    tap("Share");
    // peek leaves the chooser queued, so sharedText can still take it with getNextStartedActivity.
    Intent chooser = shadowOf(activity).peekNextStartedActivity();
    assertEquals("Share App", chooser.getStringExtra(Intent.EXTRA_TITLE));
    assertTrue(sharedText().contains(
        "https://play.google.com/store/apps/details?id=io.gallaren.GallaRen"));
  }

  @Test
  public void backGoesBackInTheWebViewThenClosesTheActivity() {
    start();
    // With history, a back press calls goBack and keeps the activity open. Without history, the
    // second press finishes it.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
