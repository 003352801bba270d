package io.gallaren.GallaRen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started from the launcher, and the page's ways into it. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainActivityTestBase {

  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView webView;

  void start(Intent intent) {
    // setup() takes the activity through create and resume to visible, so its views exist.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.findViewById(R.id.webView);
  }

  void start() {
    start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Calls a method of the "NativeAndroid" bridge object, as the page's JavaScript does. */
  void callBridge(String name, String... args) throws Exception {
    Object bridge = shadowOf(webView).getJavascriptInterface("NativeAndroid");
    // Invokes every public method of that name; one whose parameters don't match the strings
    // throws, and no match calls nothing.
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name)) {
        method.invoke(bridge, (Object[]) args);
      }
    }
  }

  /** The text that the last started chooser shares, or null when none was started. */
  String sharedText() {
    // Takes the intent off the queue, so the next call sees a later one or null.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    if (chooser == null) {
      return null;
    }
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
