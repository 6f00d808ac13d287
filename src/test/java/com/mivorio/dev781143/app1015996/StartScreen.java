/*
 * Runs one launcher screen by hand under Robolectric's native graphics, chosen by the screen
 * system property, and optionally taps a row. It then draws the window's decor view to a PNG and
 * prints the texts that are shown. The StubServer is started first and stopped in the finally
 * block whatever happens. The activity class is found through the package's launcher entries, so
 * only screens with such an entry can be started.
 */
package com.mivorio.dev781143.app1015996;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev781143.app1015996.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen as the launcher would, with Robolectric as the phone:
 * {@code mvn test -Dtest=StartScreen -Dscreen=Audio575297 [-Drow=1]}. Writes what the screen shows
 * to target/Audio5753xx.png and prints its visible texts. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio575297");
        // The port comes from stub.port, else 8765.
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 8765));
        try {
            Phone.setUp(RuntimeEnvironment.getApplication());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> type = null;
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
                // Matching on a dot before the name means "Audio575297" matches only a class named
                // exactly that, not one whose name merely ends in it; with several matches the
                // last one wins.
                if (info.activityInfo.name.endsWith("." + screen)) {
                    type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                    // The intent is aimed at the found class so the activity starts from an
                    // explicit launcher intent.
                    launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            if (type == null) {
                throw new IllegalArgumentException("no launcher entry for " + screen);
            }
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            Phone.settle();
            String row = System.getProperty("row");
            if (row != null) {
                RecyclerView list = activity.findViewById(R.id.recycler);
                // The row property is a row position; a non-number throws NumberFormatException
                // and a row without a bound view a NullPointerException.
                list.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
                Phone.settle();
            }
            // Idles the main looper so layout and posted work finish before drawing.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target", screen + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality of 100 has no effect on the lossless PNG format.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen + " drawn to " + file.getPath() + "; visible texts:");
            printTexts(root);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Hidden views and their children are skipped and empty texts are not printed, so only
        // what is visible is listed, in tree order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
