package nl.daldalin.pillmail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

/** What the screen tests share: following a button, and waiting for a screen's request. */
final class Screens {

    private Screens() {
    }

    static void assertOpens(Activity from, int button, Class<? extends Activity> screen) {
        from.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Idles the main looper until the request has ended and the screen has hidden its bar. */
    static void awaitAnswer(ProgressBar bar) throws InterruptedException {
        for (int i = 0; i < 300 && bar.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, bar.getVisibility());
    }
}
