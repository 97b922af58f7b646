/*
 * Drives the screens that query the server against PillMailServer from stubs. The server is
 * started per test on a free loopback port, with the planned orders written to a temporary file,
 * and the app reaches it through the JVM's HTTPS proxy properties. Each test builds a screen and
 * waits with awaitAnswer until its progress bar is GONE. It then checks the text, colour, toast or
 * visibility that the screen set. The server socket is closed after every test.
 */
package nl.daldalin.pillmail;

import static nl.daldalin.pillmail.Screens.assertOpens;
import static nl.daldalin.pillmail.Screens.awaitAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PillMailServer;

/** The screens that ask the server, each against the stand-in in stubs/, reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    /**
     * Read relative to the working directory. Because its certificate is a CA's, the server issues
     * a fresh certificate for whatever host the app connects to.
     */
    private static final String KEY_STORE = "stubs/pillmail.p12";
    /**
     * Written one per line. The server trims them and keeps their order, so FIRST is the entry the
     * next-order screen must show.
     */
    private static final String FIRST = "2027-01-04 Paracetamol 500 mg";
    private static final String SECOND = "2027-01-11 Ibuprofen 400 mg";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerSocket server;

    /**
     * Writes the orders, possibly none, to a new temporary file. It then starts the server on port
     * 0, so the system picks a free port, and routes HTTPS through that port.
     */
    private void serve(String keyStore, String... orders) throws Exception {
        File data = folder.newFile();
        Files.write(data.toPath(), Arrays.asList(orders));
        server = PillMailServer.start(0, keyStore, data.getPath());
        proxyTo(server.getLocalPort());
    }

    /**
     * These are JVM-wide system properties that outlive the test, so every test sets them again
     * before building a screen.
     */
    private static void proxyTo(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void loginSaysWrongAndThenBruteForce() throws Exception {
        serve(KEY_STORE, FIRST);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView error = login.findViewById(R.id.labelError);
        // Six failed logins in a row. Only the first is checked for the plain error; after the
        // sixth, the label must carry the brute-force warning above it.
        for (int attempt = 1; attempt <= 6; attempt++) {
            login.findViewById(R.id.loginButton).performClick();
            // Checked before the looper is idled, so the click itself must show the bar.
            assertEquals(View.VISIBLE, LoginActivity.progressBar.getVisibility());
            awaitAnswer(LoginActivity.progressBar);
            if (attempt == 1) {
                assertEquals("Wrong Username or Password", error.getText().toString());
            }
        }
        assertEquals("Brute force attack detected!\nWhy don't you try something else instead? :)\nWrong Username or Password",
                error.getText().toString());
    }

    @Test
    public void checkStatusShowsTheServersStatus() throws Exception {
        serve(KEY_STORE, FIRST, SECOND);
        CheckStatusActivity status = Robolectric.buildActivity(CheckStatusActivity.class).setup().get();
        awaitAnswer(CheckStatusActivity.progressBar);
        // Two orders were served, so the server's count reads 2.
        assertEquals("Production is running: 2 orders are planned.", CheckStatusActivity.seeMoreL.getText().toString());
        assertEquals(View.VISIBLE, CheckStatusActivity.productionLayout.getVisibility());
        assertOpens(status, R.id.seeMoreButton, seeMoreActivity.class);
        assertOpens(status, R.id.checkStatusOkButton, DisplayMenuActivity.class);
    }

    @Test
    public void seeMoreKeepsTheKeyAndShowsThePlannedOrdersInGreen() throws Exception {
        serve(KEY_STORE, FIRST, SECOND);
        seeMoreActivity seeMore = Robolectric.buildActivity(seeMoreActivity.class).setup().get();
        // The key must already be stored in private preferences during setup, and it must differ
        // from EncryptRole's key.
        String key = seeMore.getPreferences(Context.MODE_PRIVATE).getString("PillMailKey", null);
        assertNotNull(key);
        assertNotEquals(EncryptRole.getKey(), key);
        awaitAnswer(seeMoreActivity.progressBar);
        assertEquals("Planned orders: " + FIRST + "; " + SECOND, seeMoreActivity.seeMoreL.getText().toString());
        assertEquals(Color.GREEN, seeMoreActivity.seeMoreL.getCurrentTextColor());
    }

    @Test
    public void nextOrderShowsTheFirstPlannedOrderInBlue() throws Exception {
        serve(KEY_STORE, FIRST, SECOND);
        Robolectric.buildActivity(OrderActivity.class).setup();
        awaitAnswer(OrderActivity.progressBar);
        assertEquals("Next order: " + FIRST, OrderActivity.nextOrderContentL.getText().toString());
        assertEquals(Color.BLUE, OrderActivity.nextOrderContentL.getCurrentTextColor());
    }

    @Test
    public void nothingListeningIsServerDown() throws Exception {
        // Binding to port 0 and closing at once leaves a loopback port with nothing listening, so
        // the app's connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyTo(closed.getLocalPort());
        }
        Robolectric.buildActivity(OrderActivity.class).setup();
        awaitAnswer(OrderActivity.progressBar);
        assertEquals("The connection was refused, is the server really up??", OrderActivity.nextOrderContentL.getText().toString());
        assertEquals("The connection was refused, is the server really up??", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPlannedOrderIsNotFound() throws Exception {
        // With an empty order list, the server answers 404 on the next-order route.
        serve(KEY_STORE);
        Robolectric.buildActivity(OrderActivity.class).setup();
        awaitAnswer(OrderActivity.progressBar);
        assertEquals("Not found (404). Please contact the administrator!", OrderActivity.nextOrderContentL.getText().toString());
    }

    @Test
    public void anotherCertificateOrHostIsAnIntruder() throws Exception {
        // Both key stores present certificates the app must reject. The server is restarted for
        // each store and closed at the end of each pass, so stop closes an already closed socket,
        // which ServerSocket allows.
        for (String keyStore : new String[] {"src/test/resources/intruder.p12", "src/test/resources/otherhost.p12"}) {
            serve(keyStore, FIRST);
            Robolectric.buildActivity(CheckStatusActivity.class).setup();
            awaitAnswer(CheckStatusActivity.progressBar);
            assertEquals("Sorry, no intruders allowed!! ;)", CheckStatusActivity.seeMoreL.getText().toString());
            assertEquals("You are interfering with production!", ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, CheckStatusActivity.productionLayout.getVisibility());
            // Login against the same server must also refuse the certificate and show the intruder
            // toast.
            Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.loginButton).performClick();
            awaitAnswer(LoginActivity.progressBar);
            assertEquals("Sorry, no intruders allowed!! ;)", ShadowToast.getTextOfLatestToast());
            server.close();
        }
    }
}
