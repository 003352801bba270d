/*
 * Checks both halves of opening another site. The main WebView's client keeps links on the loaded
 * page's host and hands every other link to NewWebViewActivity in the "URL" extra.
 * NewWebViewActivity takes that extra to choose its title and the page it loads, and routes up and
 * back through its own WebView history before finishing.
 */
package io.gallaren.GallaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Links to other sites open NewWebViewActivity. */
public class NewWebViewActivityTest extends MainActivityTestBase {

  /** Follows a link tapped in the main page, as the WebView asks its client. */
  private boolean tapLink(String url) {
    // The proxy answers every WebResourceRequest method with the Uri. Only getUrl gets a value of
    // the right type, so the client may call nothing else on the request.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> Uri.parse(url));
    // false means the WebView loads the link itself; true means the client handled it.
    return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
  }

  @Test
  public void linkToAnotherHostOpensNewWebViewActivityAndOneOnTheSameHostStays() {
    start();
    // This link has the same host as the main page, so it stays in place and no activity is
    // started.
    assertFalse(tapLink("https://pin-place.example/places"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    assertTrue(tapLink("https://legal.example/privacy-policy"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(NewWebViewActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("https://legal.example/privacy-policy", started.getStringExtra("URL"));
  }

  private NewWebViewActivity open(String url) {
    // Builds the intent the same way the main WebView's client does, with the link in the "URL"
    // extra.
    Intent intent = new Intent(activity, NewWebViewActivity.class).putExtra("URL", url);
    return Robolectric.buildActivity(NewWebViewActivity.class, intent).setup().get();
  }

  @Test
  public void newWebViewActivityIsTitledByItsUrlAndLoadsIt() {
    start();
    // Each pair is a URL and the title expected for it, so the title is derived from the URL's
    // path.
    String[][] pages = {
        {"https://legal.example/about", "About"},
        {"https://legal.example/terms-and-conditions", "Terms & Conditions"},
        {"https://legal.example/privacy-policy", "Privacy Policy"}};
    for (String[] page : pages) {
      NewWebViewActivity opened = open(page[0]);
      assertEquals(page[1], opened.getSupportActionBar().getTitle().toString());
      WebView view = opened.findViewById(R.id.newWebView);
      assertEquals(page[0], shadowOf(view).getLastLoadedUrl());
    }
  }

  @Test
  public void upAndBackGoThroughItsHistoryThenCloseIt() {
    start();
    NewWebViewActivity opened = open("https://legal.example/about");
    WebView view = opened.findViewById(R.id.newWebView);
    shadowOf(view).setCanGoBack(true);
    // Up returns true and goes back just as the back button does, which makes two goBack calls in
    // total.
    assertTrue(opened.onSupportNavigateUp());
    opened.onBackPressed();
    assertEquals(2, shadowOf(view).getGoBackInvocations());
    assertFalse(opened.isFinishing());

    // With no history left, up finishes the activity instead of going back.
    shadowOf(view).setCanGoBack(false);
    opened.onSupportNavigateUp();
    assertTrue(opened.isFinishing());
  }
}
