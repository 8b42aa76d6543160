/*
 * Launches MainActivity once through a Host and waits, with 20000 as the limit given to
 * host.until, until the login button or the main drawer appears. It then prints the top activity's
 * class and each visible non-empty text, and saves a PNG of the window to target/screen.png. find
 * and texts walk the view tree depth first; texts skips hidden subtrees entirely.
 */
package net.norvonor.norvonor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the backend stand-in, then MainActivity under Robolectric with the host's
 * part; prints the activity that shows and its visible texts, and writes target/screen.png.
 * Not part of the test suite: run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch(MainActivity.class);
        // find is run on the current top's decor view on every poll, so it follows a switch from
        // the intro to the main screen.
        host.until(() -> find(host.top().getWindow().getDecorView()), 20000);
        Activity top = host.top();
        View root = top.getWindow().getDecorView();
        System.out.println("Showing: " + top.getClass().getName());
        texts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The native graphics mode on the class is what makes this draw produce real pixels for
        // the PNG.
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        host.stop();
    }

    /** True once the login button or the main screen shows. */
    private static boolean find(View v) {
        // Matches the login page by its button and the main screen by its drawer layout id.
        if (v instanceof LoginButton || v.getId() == R.id.drawer_layout) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void texts(View v) {
        // isShown is false when the view or any ancestor is not visible, so a hidden group returns
        // before its children are visited.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
