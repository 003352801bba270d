package io.gallaren.GallaRen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here: from the launcher, or from a link given as
 * -Dlink=URL. Prints the URL that the WebView loads and saves the app's own screenshot as
 * target/screen.png. Run by name (README); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    // The link comes from -Dlink; without it the app starts as from the launcher.
    String link = System.getProperty("link");
    Intent intent = link == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // Runs the page load and the layout before the screenshot.
    shadowOf(Looper.getMainLooper()).idle();
    WebView webView = activity.findViewById(R.id.webView);
    System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
    File screen = new File(activity.getCacheDir(), "images/image.png");
    // getScreenShot() writes images/image.png in the cache dir, so it must run before the copy.
    System.out.println("Screenshot: " + activity.getScreenShot());
    // The target folder must exist, or Files.copy throws.
    Files.copy(screen.toPath(), Paths.get("target", "screen.png"),
        StandardCopyOption.REPLACE_EXISTING);
    System.out.println("Saved as target/screen.png");
  }
}
