/*
 * Runs as one Robolectric test that starts the app through Host, opens the main screen from the
 * launcher and lets the app run for three seconds. It then prints the stored VPN profiles and
 * every visible text, and renders the screen into a PNG file. Host.tearDown sits in a finally
 * block, so the backend stops even when a step throws.
 */
package net.syverio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.syverio.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.strongswan.android.data.VpnProfile;

/**
 * The start (mvn -Pstart test): runs the app under Robolectric from its launcher screen with the
 * backend replacement, prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.setUp();
        try {
            MainActivity main = Host.launch();
            // launch returns null when the splash does not start the main screen within 20 s; the
            // run then ends without failing.
            if (main == null) {
                System.out.println("The main screen did not open in time.");
                return;
            }
            // Three seconds of looper and background work let the backend requests answer before
            // the screen is read.
            Host.run(3000);
            View root = main.getWindow().getDecorView();
            System.out.println("Stored VPN profiles from the backend: " + main.profiles.size());
            for (VpnProfile profile : main.profiles) {
                System.out.println("  " + profile.getName() + " (" + profile.getServerType() + ") " + profile.getGateway());
            }
            System.out.println("Main screen:");
            print(root);
            // The root is measured and laid out at exactly 1080 by 1920 pixels, the bitmap's size,
            // so the views have sizes before they are drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            Host.tearDown();
        }
    }

    /**
     * Walks the views depth first in child order and prints each non-empty text; a view that is
     * not VISIBLE is skipped with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
