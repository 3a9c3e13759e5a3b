/*
 * Launches every launcher entry in turn and saves a picture of the screen each one ends up on.
 * GraphicsMode NATIVE is what makes Robolectric draw views into real pixels for these images. For
 * each entry, screens are followed for as long as a started Intent names a component, pending
 * replies are awaited, and the window is drawn into a bitmap that is written as a PNG.
 */
package com.brarinex.slick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): starts the backend stand-in, lets Robolectric create SlickApplication
 * from the manifest, starts each launcher entry of the manifest as a launcher does, follows each
 * screen that opens, and saves the screen it lands on: target/start-screen.png for SplashActivity,
 * target/start-screen-MainActivity.png for the map screen. The device is in Melbourne.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SlickTestCase {

    @Test
    public void start() throws Exception {
        setDeviceLocation(-37.8136, 144.9631);
        // Exactly two launcher entries are expected; adding or removing one fails the test here,
        // before any screenshot is taken.
        assertEquals(2, launcherEntries().size());
        for (ResolveInfo entry : launcherEntries()) {
            Activity screen = launch(entry);
            // A permission request opens the system's dialog, not one of the app's screens.
            while (shadowOf(screen).peekNextStartedActivity() != null
                    && shadowOf(screen).peekNextStartedActivity().getComponent() != null) {
                screen = follow(screen);
            }
            // Lets the final screen's requests be answered and their results shown before it is
            // captured.
            waitForReplies();
            System.out.println("Launcher entry " + entry.activityInfo.name + " landed on " + screen.getClass().getName());

            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which setup has already measured.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String name = entry.activityInfo.name;
            // The splash entry keeps the plain file name; any other entry uses its simple class
            // name, for example MainActivity gives start-screen-MainActivity.png.
            File png = new File(name.equals(SplashActivity.class.getName()) ? "target/start-screen.png"
                    : "target/start-screen-" + name.substring(name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath());
        }
    }
}
