package au.com.norraren.airtouch4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import au.com.norraren.airtouch4.activity.InitActivity;
import au.com.norraren.airtouch4.activity.PPTCActivity;

/**
 * The start: runs the app as its host does, from the launcher activity on a fresh install, and
 * writes each screen it reaches to target/screens. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private int screenCount = 0;

    @Test
    public void start() throws Exception {
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
        Intent next = shadowOf(init.get()).getNextStartedActivity();
        init.pause().stop().destroy();

        // First run: the agreement page, agreed to as a person would.
        ActivityController<PPTCActivity> pptc = Robolectric.buildActivity(PPTCActivity.class, next).setup();
        pptc.windowFocusChanged(true);
        run(500);
        screen(pptc.get(), "agreement");
        pptc.get().findViewById(R.id.IDCbAgree).performClick();
        pptc.get().findViewById(R.id.IDBtnNext).performClick();
        next = shadowOf(pptc.get()).getNextStartedActivity();
        pptc.pause().stop().destroy();

        // The first screen, with window focus as a device gives it, while it searches.
        init = Robolectric.buildActivity(InitActivity.class, next).setup();
        init.windowFocusChanged(true);
        run(1500);
        screen(init.get(), "search");
        init.pause().stop().destroy();
    }

    /** Keeps the main looper going in real time while the app's threads work. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(String.format("target/screens/%02d-%s.png", ++screenCount, name));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out);
    }
}
