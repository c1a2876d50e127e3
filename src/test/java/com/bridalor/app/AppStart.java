/*
 * Launches MainActivity on the AppHost rule and gives one GPS fix with zero speed and bearing. It
 * waits until the splash view is gone and the choose-bus list has rows, then walks the decor view
 * to print the visible texts. The decor view is then drawn into an ARGB bitmap and saved as a PNG
 * under target. Native graphics mode makes draw() produce real pixels, and the qualifiers fix a
 * 360x640 dp hdpi screen, so the screenshot size is the same on every run.
 */
package com.bridalor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, Android's host here, against the backend stand-in.
 * MainActivity is launched as the launcher does, the location given on the command line
 * (-Dlat, -Dlng; a default near the stand-in's routes) reaches it through the LocationManager,
 * and once the start-up requests are answered the texts on screen are printed and a screenshot
 * is written. Run it with the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        // The lat and lng system properties override the defaults; a non-numeric value makes
        // parseDouble throw NumberFormatException.
        double lat = Double.parseDouble(System.getProperty("lat", "3.0958386"));
        double lng = Double.parseDouble(System.getProperty("lng", "101.6260689"));
        MainActivity activity = host.launch();
        host.fix(lat, lng, 0, 0);
        // Looked up once, right after the fix; the wait below tests this same reference and does
        // not look it up again.
        RecyclerView routes = activity.findViewById(R.id.listChooseBus);
        host.runUntil(() -> activity.findViewById(R.id.splashLayout) == null
                && routes != null && routes.getAdapter() != null && routes.getAdapter().getItemCount() > 0);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== On screen at " + lat + ", " + lng + " ==");
        printTexts(screen);
        // Sized to the laid-out decor view; createBitmap throws IllegalArgumentException if either
        // side is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory of the test run.
        File png = new File("target/start-screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png + " ==");
    }

    private static void printTexts(View view) {
        // A view that is not shown or has no visible area is skipped together with all its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so texts print top-down in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
