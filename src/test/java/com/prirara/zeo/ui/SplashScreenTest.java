/*
 * Launches SplashScreen and waits, in real time and looper time, until it starts another activity.
 * It then builds SignInActivity from that intent and checks that the phone field and country
 * picker exist and are shown. The visible texts of both screens are printed. The sign-in screen is
 * drawn into a bitmap through native graphics and saved as a PNG, so a run leaves a picture as
 * well as a result.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.liteezal.app.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: the launcher shows its logo, then the sign-in screen after 2 s. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashScreenTest {

    @Test
    public void launcherOpensSignInAfterTwoSeconds() throws Exception {
        standin.StandIn.start();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        print(splash);
        // SplashScreen hands on from a java.util.Timer thread, so real time must pass as well
        Intent next = null;
        // Stops at the first started intent or after 10 s of real time, whichever comes first. The
        // assertion below reports the timeout.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            // Each pass moves the looper clock on 2 s, so delayed posts fall due. The sleep below
            // gives the timer thread real time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(100);
        }
        assertNotNull("nothing started after 2 s", next);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());

        // Building from the splash screen's intent starts the sign-in screen as if launched by it,
        // with the same extras.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        print(signIn);
        View root = signIn.getWindow().getDecorView();
        // The bitmap takes the decor view's current width and height, so the drawing covers
        // exactly what setup laid out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the constructor throws if the target
        // directory is missing. Try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        assertTrue(signIn.findViewById(R.id.phNumber) instanceof EditText);
        assertTrue(signIn.findViewById(R.id.phNumber).isShown());
        assertTrue(signIn.findViewById(R.id.ccp) instanceof CountryCodePicker);
        assertTrue(signIn.findViewById(R.id.ccp).isShown());
    }

    /**
     * Prints the class name and title, then every shown text under the window's decor view.
     */
    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, so only what is on screen is printed.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so the empty phone field still shows up in
            // the output.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        // Children are visited in index order, depth first, so the output follows the layout
        // order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
