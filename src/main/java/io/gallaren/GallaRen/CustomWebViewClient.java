package io.gallaren.GallaRen;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Keeps links to the host of the page shown in the WebView, and opens links to any other host in
// NewWebViewActivity.
public class CustomWebViewClient extends WebViewClient {

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    String currentHost = Uri.parse(view.getUrl()).getHost();
    // A URL with no host, such as mailto:, opens in NewWebViewActivity; hosts compare ignoring
    // case.
    if (url.getHost() != null && url.getHost().equalsIgnoreCase(currentHost)) {
      // false lets this WebView load the link itself.
      return false;
    }
    Intent intent = new Intent(view.getContext(), NewWebViewActivity.class);
    intent.putExtra("URL", url.toString());
    view.getContext().startActivity(intent);
    return true;
  }
}
