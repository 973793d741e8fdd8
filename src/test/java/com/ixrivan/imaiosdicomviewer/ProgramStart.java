/*
 * Builds and shows MainActivity under Robolectric with native graphics, draws the window's decor
 * view into an ARGB bitmap of its size and writes it as PNG. The path comes from the "screen"
 * system property and defaults to target/screen.png. The test asserts nothing, so it fails only if
 * start-up, drawing or the file write throws.
 */
package com.ixrivan.imaiosdicomviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The program's start in its host: Robolectric builds the application and MainActivity, and the
 * screen is saved as target/screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist or FileOutputStream throws. PNG is lossless and
        // ignores the quality of 100, and try-with-resources closes the stream even if compress
        // fails.
        try (OutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
