// The start on this machine, whose host for the app is Robolectric: brings up the stand-ins, starts
// the app from its launcher activity as a phone does, and for each screen it reaches saves a
// screenshot (target/screens/) and prints the activity's name and the texts it shows. With
// -Dpiper.email and -Dpiper.password it signs in, accepting the EULA as a user does.
package com.evvovio.piper.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PiperStart {
    private static final long SETTLE_MS = 3000;

    private final Phone phone = new Phone();
    private final File screens = new File(System.getProperty("piper.screens", "target/screens"));
    private int shots;
    private Activity shown;
    private Activity shot;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PiperStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        PiperHost.reset();
        screens.mkdirs();
        phone.launch(Phone.launcherIntent());
        String email = System.getProperty("piper.email", "");
        // The user's taps, each once its text shows: agree to the EULA, then sign in when asked to (0: type).
        int[] taps = email.isEmpty() ? new int[] {R.string.ev_continue_action, R.string.eula_i_agree_action}
                : new int[] {R.string.ev_continue_action, R.string.eula_i_agree_action, R.string.ev_sign_in_action, 0, R.string.ev_sign_in_action};
        for (int tap : taps) {
            settle();
            String text = tap == 0 ? "the sign-in form" : RuntimeEnvironment.getApplication().getString(tap);
            TextView emailField = phone.top() == null ? null : (TextView) phone.top().findViewById(R.id.email);
            if (tap == 0 && emailField != null) {
                // setText fills the fields at once, with none of the key or input-method events
                // that real typing sends, so listeners for those events never fire.
                emailField.setText(email);
                ((TextView) phone.top().findViewById(R.id.password)).setText(System.getProperty("piper.password", ""));
            } else if (tap == 0 || !phone.waitUntil(() -> phone.tap(text), 10000)) {
                System.out.println("\"" + text + "\" is not on screen: " + phone.describe());
                break;
            }
        }
        settle();
        phone.close();
    }

    /** Lets the app run until its screen stays the same for a while, showing each new screen. */
    private void settle() throws IOException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < SETTLE_MS) {
            phone.idle(100);
            if (phone.top() != shown) {
                shown = phone.top();
                quietSince = System.currentTimeMillis();
            }
        }
        if (shown != null && shown != shot) {
            shoot(shown);
            shot = shown;
        }
    }

    private void shoot(Activity activity) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(phone.describe() + "\n  -> " + file);
    }
}
