/*
 * Runs the app on Robolectric from a plain main method. main runs the run method through
 * JUnitCore, prints each failure's stack trace and exits with 0 on success or 1 otherwise. run
 * sets up Main through its full lifecycle and moves the main looper's clock six seconds on, so
 * delayed work such as the splash has run. It then prints every visible non-empty text in the
 * window and draws the decor view into target/main.png.
 */
package com.garbelio.photo.kb;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbelio.photo.kb.activities.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is this app's host. Creates Main as the launcher intent does, lets the
 * splash run out, prints the texts on the screen and writes target/main.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // idleFor moves the paused looper's clock forward and runs every task due by then,
        // including delayed ones that a plain idle would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        View root = main.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/main.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with its whole subtree, so texts inside hidden
        // layouts are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
