/*
 * Renders the app's main screen off-device. Robolectric's native graphics mode and the 411×900 dp
 * qualifier give the window a real size, and its decor view is drawn into a bitmap that is saved
 * as a PNG under the working directory.
 */
package at.asp1.woli;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README: launches WoliActivity with WolisService created and bound,
 * and writes the main screen to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h900dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        WoliActivity main = new AppHost().start().activity();
        View screen = main.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out when start() returns.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screens/main.png");
        // FileOutputStream fails on a missing folder, so the folder is created first; mkdirs just
        // returns false if it already exists.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("main screen written to " + out.getAbsolutePath());
    }
}
