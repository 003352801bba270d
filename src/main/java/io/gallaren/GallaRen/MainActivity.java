/*
 * Hosts the web app in a single WebView and connects it to native features. An incoming app-link
 * intent chooses the first URL. A JavaScript interface named NativeAndroid lets the page copy
 * text, share links, ask for the device location and start the rating or notification prompts. The
 * chrome client answers page alerts, confirms and geolocation prompts with native dialogs and
 * permission requests. Location fixes go back to the page as a script calling
 * SearchHelper.placeMarker with JSON coordinates, while a launch counter and a notification opt-in
 * flag, kept in one SharedPreferences file, decide when prompts appear.
 */
package io.gallaren.GallaRen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

// Main activity loads our app based on the URL passed to our webView.
// Unless overwritten, we load our website in our webView.

public class MainActivity extends AppCompatActivity {

  /**
   * Default page. Any intent that is not an accepted app link loads it, and reloadWebView returns
   * to it.
   */
  public static final String homeUrl = "https://pin-place.example/?target=android";
  private WebView webView;
  /**
   * URL for the current load. loadWebView sets it on entry and puts it back to homeUrl as soon as
   * the load has started.
   */
  private String hostUrl = homeUrl;


  // used for permission callback
  private String mGeolocationOrigin;
  /**
   * Origin and callback of a page geolocation request, held while the system permission dialog is
   * open so onRequestPermissionsResult can answer that page. Only the latest pending request is
   * kept.
   */
  private GeolocationPermissions.Callback mGeolocationCallback;

  // Google Play related
  private LocationManager locationManager;
  /**
   * getCurrentLocation uses the fused client; getCurrentLocationOld uses locationManager.
   */
  private FusedLocationProviderClient fusedLocationClient;

  // User defaults keys
  private static final String launchCounterKey = "LaunchCounterKey";
  /**
   * Keys inside the preferences file named by R.string.preferences_file_key, which the counter and
   * opt-in helpers share.
   */
  private static final String notificationsKey = "NotificationsKey";

  // request code of the WebView geolocation permission request
  private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Counted first, so askRatings later in this session sees the new value. apply updates the
    // in-memory preferences at once, so a read right after it already returns the increment.
    incrementLaunchCounter();
    // A window feature must be requested before setContentView, or the request throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_main);

    // Allow back button to go back to previous webview
    setTitle("");
    Toolbar toolbar = findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    // Fails fast if the toolbar did not become the action bar; the next line reuses that same bar.
    Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    // initialize Google Play related classes
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    // App link specific code
    Intent intent = getIntent();
    // The launching intent picks the first page; onNewIntent repeats this when the running
    // activity receives a later link.
    handleIntent(intent);

  }

  // App link specific code
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Reuses the existing WebView, so the new link replaces the page being shown.
    handleIntent(intent);
  }

  // App link specific code
  private void handleIntent(Intent appLinkIntent) {
    // Only a VIEW intent whose http or https URI has an accepted host is loaded from the link.
    // Anything else, including a launcher intent with no data, loads homeUrl.
    String appLinkAction = appLinkIntent.getAction();
    Uri appLinkData = appLinkIntent.getData();

    if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null && isAppLinkHost(appLinkData)){
      String unsafeUrlString = appLinkIntent.getDataString();
      String separator = "?";

      if (unsafeUrlString.contains("?") && unsafeUrlString.contains("=")) {
        separator = "&";
      }

      String urlStringToLoad = unsafeUrlString;

      // A link that already carries target=android loads unchanged, so the marker is never
      // appended twice.
      if (!unsafeUrlString.contains("target=android")) {
        urlStringToLoad = unsafeUrlString + separator + "target=android&appLink=true";
      }

      loadWebView(urlStringToLoad);

    } else {
      loadWebView(homeUrl);
    }
  }

  /**
   * Matches the host of homeUrl or of webAppUrl, ignoring case, port and path. A URI with no host
   * or with any other scheme is rejected.
   */
  private boolean isAppLinkHost(Uri uri) {
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
      return false;
    }
    return host.equalsIgnoreCase(Uri.parse(homeUrl).getHost())
      || host.equalsIgnoreCase(Uri.parse(getString(R.string.webAppUrl)).getHost());
  }

  /**
   * Drops the current page and runs the full WebView setup again with homeUrl.
   */
  public void reloadWebView(View view) {
    loadWebView(homeUrl);
  }

  /**
   * Every call sets up the same WebView again, registering the bridge and both clients afresh, and
   * then starts the load.
   */
  public void loadWebView(String urlToLoad) {
    System.out.println("Loading webview " + urlToLoad);
    hostUrl = urlToLoad;

    // findViewById returns the same view each time, so repeated calls replace its bridge object
    // and clients rather than creating a new WebView.
    webView = findViewById(R.id.webView);
    WebSettings mWebSettings = webView.getSettings();

    // JavaScript is required for the NativeAndroid bridge and for evaluateJavascript. Enabling
    // geolocation lets page requests reach onGeolocationPermissionsShowPrompt.
    mWebSettings.setJavaScriptEnabled(true);
    mWebSettings.setGeolocationEnabled(true);

    // Allow user to zoom, but disable built-in zoom controls.
    mWebSettings.setSupportZoom(true);
    mWebSettings.setBuiltInZoomControls(true);
    mWebSettings.setDisplayZoomControls(false);

    mWebSettings.setDatabaseEnabled(true);
    // Lets the page keep localStorage data.
    mWebSettings.setDomStorageEnabled(true);
    mWebSettings.setBlockNetworkLoads(false);
    mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    mWebSettings.setUserAgentString("firefox_ua");

    // adding clipboard functionality via native bridge
    webView.addJavascriptInterface(new Object() {

      // The page calls bridge methods on a WebView background thread, not the UI thread.
      @JavascriptInterface
      public void copyToClipboard(String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // "demo" is only the clip's label; the page's text is the clip content.
        android.content.ClipData clip = android.content.ClipData.newPlainText("demo",text);
        clipboard.setPrimaryClip(clip);
      }

      @JavascriptInterface
      public void shareData(String geoLocationString) {
        System.out.println("shareData button tapped.. executing custom code...");

        try {
          shareDataBanner(geoLocationString);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @JavascriptInterface
      public void markerPlacedAndroid(String ratingString) {
        System.out.println("markerPlacedAndroid.. executing custom code...");

        try {
          JSONObject ratingsJson = new JSONObject(ratingString);
          int markerCount = ratingsJson.optInt("markerCount", 1);
          System.out.println(markerCount);

          // use timer scheduler to delay actions
          Timer timer = new Timer();
          TimerTask ratingTask = new TimerTask() {
            @Override
            public void run() {
              // One task per timer: its thread ends once the task has run.
              timer.cancel();
              // The Timer's thread has no Looper: dialogs and the review flow run on the UI thread.
              runOnUiThread(() -> {
              if (markerCount == 1) {
                askRatings(true);
              } else if (markerCount == 2) {
                askRemoteNotifications();
              }
              });
            }

          };

          // 10 * 1000 ms is a 10-second delay.
          timer.schedule(ratingTask, 10 * 1000);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      @JavascriptInterface
      public void getCurrentLocationAndroid() {
        System.out.println("getCurrentLocationAndroid button tapped.. executing custom code...");
        // Checks the location permission first; getCurrentLocation runs only once it is granted.
        askLocationPermission();
      }

      @JavascriptInterface
      public void startRatingsFlowAndroid(String ratingString) {
        // The argument is ignored. Passing true skips the launch-count window in askRatings.
        askRatings(true);
      }

      @JavascriptInterface
      public void startNotificationsFlowAndroid(String ratingString) {
        // The bridge's thread has no Looper: the dialog is shown from the UI thread.
        runOnUiThread(() -> askRemoteNotifications());
      }

    }, "NativeAndroid");

    // Hides the splash image every time a page finishes loading. After the first page, this only
    // repeats the hidden state.
    webView.setWebViewClient(new CustomWebViewClient() {
      public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        hideSplashImageView();
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // An alert containing "clipboard" is treated as a share request: the clipboard URL is
        // shared and no dialog appears. Any other alert shows a native OK dialog. confirm is
        // called straight away, so the page carries on without waiting for the tap.
        if (message.contains("clipboard")) {
          shareLocationButtonTapped();
          result.confirm();
        } else {
          new AlertDialog.Builder(view.getContext())
            .setTitle("")
            .setMessage(message)
            .setPositiveButton("OK", (dialog, which) -> {})
            .create()
            .show();
          result.confirm();
        }
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Returning true makes the page wait until one of the buttons calls confirm or cancel.
        new AlertDialog.Builder(view.getContext())
          .setTitle("")
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
          .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
          .create()
          .show();
        return true;
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
                                                     GeolocationPermissions.Callback callback) {

        // Below API 23 permissions are granted at install time, so the page is allowed at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // request permission (see result in onRequestPermissionsResult() method)
          if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The request code sends the answer to onRequestPermissionsResult, which uses the
            // origin and callback saved next.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            // save the params for the callback
            mGeolocationOrigin = origin;
            mGeolocationCallback = callback;
          } else {
            // denied before: answer the page instead of leaving its request waiting
            callback.invoke(origin, false, false);
          }
        } else {
          // permission already granted
          callback.invoke(origin, true, false);
        }
      }
    });

    webView.loadUrl(hostUrl);
    hostUrl = homeUrl;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the page geolocation request uses this code; the launchers report through their own
    // callbacks.
    if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
      // A cancelled request arrives with empty grantResults and is treated as a denial in the
      // branch below.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        if (mGeolocationCallback != null) {
          // call back to web chrome client
          mGeolocationCallback.invoke(mGeolocationOrigin, true, false);
        }
      }
      else if (mGeolocationCallback != null) {
        // Tells the page that location was refused.
        mGeolocationCallback.invoke(mGeolocationOrigin, false, false);
      }
    }
  }

  void hideSplashImageView() {
    ImageView splashImageView = findViewById(R.id.splashImageView);
    splashImageView.setVisibility(View.INVISIBLE);
    // INVISIBLE alone still reserves the image's space; height 0 collapses it.
    splashImageView.getLayoutParams().height = 0;
  }

  /**
   * Shares the first clipboard item through a chooser when its text parses as a URL; otherwise the
   * text is only logged.
   */
  void shareLocationButtonTapped(){

    android.content.ClipboardManager cb = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    String url = cb.getPrimaryClip().getItemAt(0).getText().toString();
    System.out.println(url);

    if (URLUtil.isValidUrl(url)) {
      Intent sendIntent = new Intent();
      sendIntent.setType("text/plain");
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_TEXT, "Here's my smart address:\n" + url);
      startActivity(Intent.createChooser(sendIntent, null));
    } else {
      System.out.println("Looks like "+ url +" it not a valid URL!");
    }

  }

  /**
   * Missing fields fall back to a default text and the webAppUrl string. For example,
   * {"text":"Hi"} shares "Hi", a newline, then webAppUrl. Input that is not a JSON object throws
   * JSONException.
   */
  void shareDataBanner(String dataString) throws JSONException {

    JSONObject dataJson = new JSONObject(dataString);
    String text = dataJson.optString("text", "Here's the smart address:");
    String url = dataJson.optString("url", this.getString(R.string.webAppUrl));

    System.out.println(url);

    if (URLUtil.isValidUrl(url)) {
      Intent sendIntent = new Intent();
      sendIntent.setType("text/plain");
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
      startActivity(Intent.createChooser(sendIntent, null));
    } else {
      System.out.println("Looks like "+ url +" it not a valid URL!");
    }
  }

  /**
   * Asks the fused provider for one high-accuracy fix and passes it to the page. Nothing is
   * requested below API 30. askLocationPermission reaches this only once ACCESS_FINE_LOCATION is
   * granted.
   */
  void getCurrentLocation() {

    System.out.println("getCurrentLocationNEW " +  this.fusedLocationClient);


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

      CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();


      // Scoping the listener to the activity removes it when the activity stops, so a fix that
      // arrives after that is dropped.
      this.fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken()).addOnSuccessListener(this, new OnSuccessListener<Location>() {
          @Override
          public void onSuccess(Location location) {
              if (location != null) {

                  double latitude = location.getLatitude();
                  double longitude = location.getLongitude();
                  double accuracy = location.getAccuracy();

                  // Example: a fix at 59.5, 18.5 with 12.5 m accuracy becomes JSON with those
                  // three keys (HashMap order is not fixed). The page then receives
                  // SearchHelper.placeMarker('<that JSON>').
                  Map<String, Object> coordsMap = new HashMap<>();
                  coordsMap.put("latitude", latitude);
                  coordsMap.put("longitude", longitude);
                  coordsMap.put("accuracy", accuracy);

                  JSONObject jsonObject = new JSONObject(coordsMap);
                  String coords = jsonObject.toString();
                  System.out.println("Coords " +coords);
                  String jsString = "SearchHelper.placeMarker('" + coords + "')";
                  System.out.println(jsString);

                  // evaluateJavascript must run on the WebView's UI thread, so the call is posted
                  // to the view.
                  webView.post(() -> webView.evaluateJavascript(jsString, null));
              } else {
                    // A null fix means none could be obtained. Both dialog buttons only close the
                    // dialog.
                    new AlertDialog.Builder(webView.getContext())
                      .setTitle("Uh oh!")
                      .setMessage("Unable to get your location. Please try again.")
                      .setPositiveButton("OK", (dialog, which) -> {})
                      .setNegativeButton(android.R.string.cancel, (dialog, which) -> {})
                      .create()
                      .show();
                }
          }
        });
    }
  }

  /**
   * Produces the same page call as getCurrentLocation, but reads the GPS provider through
   * LocationManager and delivers on the main executor. It also requests nothing below API 30.
   */
  void getCurrentLocationOld() {

    System.out.println("getCurrentLocationOld " +  this.locationManager);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // With a null cancellation signal, this request cannot be cancelled from here.
      this.locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null , getMainExecutor(), new Consumer<Location>() {
        @Override
        public void accept(Location location) {

          if (location != null) {

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double accuracy = location.getAccuracy();

            Map<String, Object> coordsMap = new HashMap<>();
            coordsMap.put("latitude", latitude);
            coordsMap.put("longitude", longitude);
            coordsMap.put("accuracy", accuracy);

            JSONObject jsonObject = new JSONObject(coordsMap);
            String coords = jsonObject.toString();
            System.out.println("Coords " +coords);
            String jsString = "SearchHelper.placeMarker('" + coords + "')";
            System.out.println(jsString);

            webView.post(() -> webView.evaluateJavascript(jsString, null));
          } else {
            new AlertDialog.Builder(webView.getContext())
              .setTitle("Uh oh!")
              .setMessage("Unable to get your location. Please try again.")
              .setPositiveButton("OK", (dialog, which) -> {})
              .setNegativeButton(android.R.string.cancel, (dialog, which) -> {})
              .create()
              .show();
          }
        }

      });
    }
  }

  /**
   * Offers the app's store link through a share chooser titled "Share App".
   */
  public void shareAppButtonClicked(View view){
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_TEXT, "\nI'm sharing this app with you because figured you might find it useful!\n\n" +
                                         "https://play.google.com/store/apps/details?id=io.gallaren.GallaRen" + "\n");
    startActivity(Intent.createChooser(sendIntent, "Share App"));
  }

  public void menuButtonTapped(View view) {
    // Clicks the page element with id menuButton, so the native button opens the web menu. If the
    // page has no such element, the script fails and nothing opens.
    webView.evaluateJavascript("document.getElementById('menuButton').click()", null);
  }

  //Create a bitmap
  public Bitmap getBitmapFromView() {
    //Define a bitmap with the same size as the view
    View view = getWindow().getDecorView().getRootView();
    // Captures the whole window at its current size. The view must already be laid out, because a
    // width or height of 0 makes createBitmap throw.
    Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
    //Bind a canvas to it
    Canvas canvas = new Canvas(returnedBitmap);
    //Render this specific view
    view.draw(canvas);

    return returnedBitmap;
  }


  //take screenshot
  public Uri getScreenShot() {

    // Saves the capture as images/image.png in the cache directory, overwriting the previous shot,
    // and returns a FileProvider content URI. It returns null if opening or writing the file
    // fails.
    Bitmap bitmap = getBitmapFromView();

    File path = new File(webView.getContext().getCacheDir(), "images");

    // Creates the images directory if absent; an existing directory is left as is.
    path.mkdirs();

    try {
      FileOutputStream stream = new FileOutputStream(path + "/image.png");
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      stream.close();

      File newFile = new File(path, "image.png");
      // The authority must match the app's declared FileProvider and a path it shares; otherwise
      // getUriForFile throws IllegalArgumentException.
      return FileProvider.getUriForFile(webView.getContext(), "io.gallaren.GallaRen.fileprovider", newFile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();

    }

    return null;
  }

  @Override
  public void onBackPressed() {
    // Back first walks the WebView history and leaves the activity only when no earlier page is
    // left.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // The home item closes the activity; onCreate turns off the up arrow on this bar.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }


  /**
   * Registered as a field initialiser so it exists before the activity starts, as
   * registerForActivityResult requires. A grant fetches the location; a denial shows a dialog
   * pointing to app settings.
   */
  private final ActivityResultLauncher<String> locationPermissionLauncher = registerForActivityResult(
    new ActivityResultContracts.RequestPermission(),
    isGranted -> {
          if (isGranted) {
              System.out.println("App can get location.");
              getCurrentLocation();
          } else {
              new AlertDialog.Builder(this)
                      .setTitle("Location Error")
                      .setMessage("Allow location permission from App Settings.")
                      .setPositiveButton("OK",  (dialog, which) -> { })
                      .create()
                      .show();
          }
      }
  );

  /**
   * A grant subscribes to the topic. A denial only shows a settings hint, and the opt-in flag,
   * already set to true, stops the prompt from returning.
   */
  private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
    new ActivityResultContracts.RequestPermission(),
    isGranted -> {
          if (isGranted) {
              // FCM SDK (and your app) can post notifications.
              System.out.println("App can get notifications.");
              subscribeToFirebaseNotifications();
          } else {
              new AlertDialog.Builder(this)
                      .setTitle("Notifications Error")
                      .setMessage("Allow notification permission from App Settings.")
                      .setPositiveButton("OK",  (dialog, which) -> { })
                      .create()
                      .show();
          }
      }
  );

  /**
   * Both branches for a missing permission launch the same request; the rationale branch differs
   * only in its log line.
   */
  private void askLocationPermission() {
    System.out.println("askLocationPermission... 1");

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        System.out.println("askLocationPermission... 2");
        getCurrentLocation();
    } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
        System.out.println("askLocationPermission called...3");
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    } else {
        // Directly ask for the permission
        System.out.println("askLocationPermission called...4");
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }
  }

  /**
   * Below API 33 posting notifications needs no runtime permission, so the subscription starts
   * directly.
   */
  private void askNotificationPermission() {
    System.out.println("askNotificationPermission called...1");
    // This is only necessary for API level >= 33 (TIRAMISU)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        // FCM SDK (and your app) can post notifications.
        System.out.println("askNotificationPermission called...2");
        subscribeToFirebaseNotifications();
      } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
        // TODO: display an educational UI explaining to the user the features that will be enabled
        //       by them granting the POST_NOTIFICATION permission. This UI should provide the user
        //       "OK" and "No thanks" buttons. If the user selects "OK," directly request the permission.
        //       If the user selects "No thanks," allow the user to continue without notifications.
        System.out.println("askNotificationPermission called...3");
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      } else {
        // Directly ask for the permission
        System.out.println("askNotificationPermission called...4");
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    } else {
      subscribeToFirebaseNotifications();
      System.out.println("askNotificationPermission called...5");
    }
  }

  /**
   * Shows the prompt only while the stored flag is false. Both buttons set the flag to true, so
   * the dialog appears once unless a failed subscription clears the flag again.
   */
  void askRemoteNotifications() {

    System.out.println("askRemoteNotifications called...");

    Boolean alreadyOptedIn = getNotificationsOptInStatus();

    if (!alreadyOptedIn) {
      new AlertDialog.Builder(webView.getContext())
              .setTitle("Get notifications?")
              .setMessage("Notifications include important tips & updates.")
              .setPositiveButton("OK", (dialog, which) -> {
                  setNotificationsOptInStatus(true);
                askNotificationPermission();
              })
              .setNegativeButton(android.R.string.cancel, (dialog, which) -> setNotificationsOptInStatus(true))
              .create()
              .show();
    }
  }

  /**
   * On failure the opt-in flag is cleared, so askRemoteNotifications will offer the prompt again.
   */
  void subscribeToFirebaseNotifications() {
    FirebaseMessaging.getInstance().subscribeToTopic("GallaRen-General")
      .addOnCompleteListener(task -> {
        String msg = "Topic subscription success!";
        if (!task.isSuccessful()) {
          setNotificationsOptInStatus(false);
          msg = "Topic subscription failed";
        }
        System.out.println(msg);
      });
  }

  /**
   * Without startImmediately, the flow runs only when launchCounter % 20 is 2, 3 or 4: counters 22
   * to 24 qualify, 21 and 25 do not. Both callers in this class pass true.
   */
  void askRatings(boolean startImmediately) {

      int launchCounter = getLaunchCounter();

      // without startImmediately, only ask on launches 2-4 of every 20
      if (startImmediately || ((launchCounter % 20) > 1 && (launchCounter % 20) <= 4)) {
        System.out.println("Starting askRatings flow...");

        // requestReviewFlow must succeed first, because the ReviewInfo it returns is needed to
        // launch the review dialog.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> manager_request = manager.requestReviewFlow();
        manager_request.addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
              // We can get the ReviewInfo object
              ReviewInfo reviewInfo = task.getResult();
              Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
              flow.addOnCompleteListener(task2 -> {
                  // The flow has finished. The API does not indicate whether the user
                  // reviewed or not, or even whether the review dialog was shown. Thus, no
                  // matter the result, continue your app flow.
                  System.out.println("Rating flow has finished.");
              });
          } else {
            // There was some problem, continue regardless of the result.
            System.out.println("Rating flow has encountered errors.");
          }
        });
      }
    }

  Boolean getNotificationsOptInStatus() {
    // defaults to false
    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    // Reads the same preferences file that holds the launch counter.
    return sharedPref.getBoolean(MainActivity.notificationsKey, false);
  }

  void setNotificationsOptInStatus(Boolean optedIn) {
    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean(MainActivity.notificationsKey, optedIn);
    // apply writes to disk in the background; the next read sees the new value straight away.
    editor.apply();
  }

  /**
   * Stores the current count plus one, so the first launch stores 1.
   */
  void incrementLaunchCounter() {
    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    int currentLaunchCounter = getLaunchCounter();
    System.out.println("Launch counter is " + currentLaunchCounter);
    editor.putInt(MainActivity.launchCounterKey, currentLaunchCounter + 1);
    editor.apply();
  }

  int getLaunchCounter() {
    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    // Returns 0 before the first increment.
    return sharedPref.getInt(MainActivity.launchCounterKey, 0);
  }

  /**
   * Clears the WebView cache and reloads when at least three days have passed since the previous
   * call. A first call, with stored 0, always clears. The timestamp is updated on every call:
   * calls on day 0 and day 2 keep the cache, and a call on day 5 clears it (day 2 + 3 = day 5).
   */
  void clearCache() {

    SharedPreferences pref = webView.getContext().getSharedPreferences("clearCache", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    Long cacheExistingTimeStamp = pref.getLong("date_lastLaunch", 0); // get last screen view date

    System.out.println("1 " + "Date last launched" + cacheExistingTimeStamp);

    final long CACHE_DURATION_THREE_DAYS = 259200000;  // 3 * 24 * 60 * 60 * 1000 //3 Days

    Long cacheExpiryDate = cacheExistingTimeStamp + CACHE_DURATION_THREE_DAYS;
    Long currentDate = System.currentTimeMillis();
    if (currentDate >= cacheExpiryDate) {
      webView.clearCache(true);
      webView.reload();
    }
    editor.putLong("date_lastLaunch", System.currentTimeMillis()); //set visited date
    // commit writes synchronously, unlike the apply calls elsewhere in this class.
    editor.commit();
  }


}
