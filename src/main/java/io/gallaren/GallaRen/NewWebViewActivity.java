/*
 * Shows the page given by the "URL" intent extra in its own WebView with JavaScript and pinch
 * zoom, titled by keywords found in that URL. The up arrow and the back button step back through
 * page history before closing.
 */
package io.gallaren.GallaRen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class NewWebViewActivity extends AppCompatActivity {

  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String URL = intent.getStringExtra("URL");

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.new_web_view);

    // A missing extra gives an empty title. For example, a URL containing privacy-policy is titled
    // Privacy Policy.
    String title = getTitle(URL != null ? URL : "");
    setTitle(title);
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

    webView = findViewById(R.id.newWebView);

    WebSettings mWebSettings = webView.getSettings();
    mWebSettings.setJavaScriptEnabled(true);

    // Allow user to zoom, but disable built-in zoom controls.
    mWebSettings.setSupportZoom(true);
    mWebSettings.setBuiltInZoomControls(true);
    mWebSettings.setDisplayZoomControls(false);

    webView.loadUrl(URL);
    webView.setWebViewClient(new CustomWebViewClient());
  }

  String getTitle(String URL) {
    // Checks run in order, so a URL containing both about and privacy-policy is titled About.
    if (URL.contains("about")) {
      return "About";
    } else if (URL.contains("terms-and-conditions")) {
      return "Terms & Conditions";
    } else if (URL.contains("privacy-policy")) {
      return "Privacy Policy";
    }
    return "";
  }

  @Override
  public boolean onSupportNavigateUp() {
    // The up arrow follows the same path as back, returning to the previous page first.
    onBackPressed();
    return true;
  }

  @Override
  public void onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

}
