/*
 * Starts the app's launcher activity under Robolectric the way Android would, then prints its
 * visible texts and renders its window to a PNG. The launch intent comes from the package manager,
 * is resolved to the activity's class name, and that class is built through Robolectric's full
 * setup lifecycle. The window's decor view is then walked for texts and drawn onto a bitmap at its
 * laid-out size.
 */
package com.peltavan.mhome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start example (README): Robolectric plays the Android host. It starts the app's Application, launches
 * the manifest's launcher activity as Android would, prints the texts on screen and writes target/screen.png.
 * Run: mvn -B test -Dtest=StartExample (with the stand-ins started, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Gives the manifest's MAIN/LAUNCHER activity for this package, or null if the manifest
        // declares none.
        Intent launch = QSYS.App_Context.getPackageManager().getLaunchIntentForPackage(QSYS.App_Context.getPackageName());
        ResolveInfo info = QSYS.App_Context.getPackageManager().resolveActivity(launch, 0);
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // and laid out before its size is read below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + info.activityInfo.name + ":");
        printTexts(root);
        // Width and height come from layout; Bitmap.createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target folder must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }

    /**
     * Depth-first, so texts print in view-tree order; a view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field falls back to its hint, which is printed in square brackets to tell
            // it apart from real text.
            CharSequence text = tv.length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + (tv.length() > 0 ? text : "[" + text + "]"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
