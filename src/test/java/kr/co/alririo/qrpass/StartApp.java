package kr.co.alririo.qrpass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.co.alririo.qrpass.ui.SplashActivity;

/**
 * Starts the app as its host does (see README): the launcher activity under Robolectric, pointed
 * at the server given by -Dqrpass.provisioning. It follows the activities the app starts, keeps
 * the main looper running while answers arrive, and prints the screen it reaches. -Dqrpass.input
 * hands on the user's input, steps split by ';': "view_id=text" types into a field, "view_id"
 * taps a view.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = settle(Robolectric.buildActivity(SplashActivity.class).setup().get());
        for (String step : System.getProperty("qrpass.input", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] parts = step.split("=", 2);
            View view = screen.findViewById(screen.getResources().getIdentifier(parts[0], "id", screen.getPackageName()));
            if (parts.length == 2) {
                view.requestFocus();
                shadowOf(screen).setCurrentFocus(view);
                ((EditText) view).setText(parts[1]);
            } else {
                view.performClick();
            }
            screen = settle(screen);
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper for three seconds, moving to each activity the app starts. */
    private static Activity settle(Activity screen) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> activity = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(activity, next).setup().get();
            }
            Thread.sleep(30);
        }
        return screen;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
