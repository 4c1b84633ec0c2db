// The app's start here, where Robolectric is its host: FenbeNexApp and the launcher activity of the project's
// manifest, with the PortalServer stand-in publishing stubs/portal. It lets the start-up requests finish, prints
// the events that the server received and writes the main screen to target/main-screen.png.
// Run it with: mvn -B test -Dtest=AppStart
package com.fenbenex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class AppStart {
  @BeforeClass public static void server() throws Exception { PortalServer.start(new File("stubs/portal")); }

  /** The launcher activity of the project's manifest, created, started and resumed. */
  public static ActivityController<? extends Activity> launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication(); Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
  }

  @Test public void start() throws Exception {
    Activity screen = launch().get();
    for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
    System.out.println("Events received: " + PortalServer.events());
    View root = screen.getWindow().getDecorView(); Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap)); File png = new File("target/main-screen.png");
    try (OutputStream output = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
    System.out.println("Main screen: " + png.getAbsolutePath());
  }
}
