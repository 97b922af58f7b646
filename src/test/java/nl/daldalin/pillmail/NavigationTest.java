/*
 * Robolectric tests of how the app moves between screens. The package's launch entry must be the
 * login screen, with its two text fields and its button present and the progress bar hidden. The
 * menu's three buttons must each start their own screen, and the events screen's OK button must
 * lead back to the menu. Button checks click through Screens.assertOpens, which compares the next
 * started activity by class name.
 */
package nl.daldalin.pillmail;

import static nl.daldalin.pillmail.Screens.assertOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void launcherStartsTheLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // This resolves the activity that the manifest declares as the launcher. Without one it
        // would be null, and the next line would throw instead of failing the assertion.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.inputUsername) instanceof EditText);
        assertTrue(login.findViewById(R.id.inputPassword) instanceof EditText);
        assertTrue(login.findViewById(R.id.loginButton) instanceof Button);
        assertEquals(View.INVISIBLE, LoginActivity.progressBar.getVisibility());
    }

    @Test
    public void menuOpensItsThreeScreens() {
        DisplayMenuActivity menu = Robolectric.buildActivity(DisplayMenuActivity.class).setup().get();
        assertOpens(menu, R.id.checkStatusButton, CheckStatusActivity.class);
        assertOpens(menu, R.id.nextOrderButton, OrderActivity.class);
        assertOpens(menu, R.id.eventsButton, EventsActivity.class);
    }

    @Test
    public void eventsOkOpensTheMenu() {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        assertOpens(events, R.id.eventsOkButton, DisplayMenuActivity.class);
    }
}
