/*
 * Shows a login screen whose button starts a background HTTPS GET and, at the same moment, updates
 * an error label and a click counter. The background task turns a constant from Lru into a URL by
 * Base64-decoding it eight times. It then calls makeRequest, which trusts only a certificate
 * bundled in the app's assets and reads the whole response body through readIt. Each failure sets
 * one of three boolean fields in doInBackground, and onPostExecute reads them on the UI thread to
 * hide the progress bar and pick a toast. onPreExecute clears those fields before every run.
 */
package nl.daldalin.pillmail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class LoginActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity; onCreate and onPreExecute both
     * look it up again in the current layout before using it.
     */
    public static ProgressBar progressBar;
    /**
     * Holds the last response body written by readIt; because it is static, it keeps that value
     * after the activity is gone.
     */
    public static String responseHTTP  = "";
    /**
     * Counts earlier clicks of the login button; only the click handler changes it, always on the
     * UI thread.
     */
    private int attempts  = 0;
    /**
     * The three flags are written on the worker thread in doInBackground and read in
     * onPostExecute; a run sets at most one of them, since each catch sets a single flag and
     * returns.
     */
    private boolean intruder = false;
    private boolean serverDown = false;
    private boolean notFound = false;
    private boolean clicked = false;
    Lru lru = new Lru();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Hidden until a request starts; onPreExecute shows it and every branch of onPostExecute
        // hides it again.
        progressBar = findViewById(R.id.progressBarLogin);
        progressBar.setVisibility(View.INVISIBLE);

        final Button button = findViewById(R.id.loginButton);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView labelError = findViewById(R.id.labelError);

                EditText inputUsername = findViewById(R.id.inputUsername);
                EditText inputPassword = findViewById(R.id.inputPassword);

                clicked = true;
                // The request runs asynchronously, so the label text below is set before any
                // response arrives and does not depend on the result.
                new DownloadWebpageTask().execute();

                // From the fifth attempt on, show the brute force message as well
                if (attempts >= 5) {
                    // attempts counts earlier clicks, so clicks one to five see 0 to 4 and take
                    // the else branch; the sixth click sees 5, and that click and every later one
                    // show this longer text.
                    labelError.setText("Brute force attack detected!\nWhy don't you try something else instead? :)\nWrong Username or Password");
                    attempts = attempts+1;
                } else { // before that, show the error message normally
                    labelError.setText("Wrong Username or Password");
                    attempts = attempts+1;
                }
            }
        });
    }

    /**
     * Returns the response body of a GET to url, accepting only a server whose chain leads to the
     * certificate in the asset pillmail.crt, not the device's default trust store. url must be
     * non-null because it is dereferenced at once; every I/O or security exception goes to the
     * caller, which turns it into a flag.
     */
    private String makeRequest(Context ctx, URL url) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, KeyManagementException {
        // Load the CA from the bundled asset
        CertificateFactory cf = null;
        Certificate ca = null;

        InputStream caInput = ctx.getAssets().open("pillmail.crt");
        cf = CertificateFactory.getInstance("X.509");

        // The asset stream is closed in finally, so it is released even when parsing the
        // certificate throws.
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // A new KeyStore must be loaded before entries can be set; passing null creates an empty
        // one, so the bundled certificate becomes its only entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("PillMail", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // TrustManagers built from this store accept only chains that end at certificates stored
        // in it.
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source let the platform pick its defaults for those
        // two parts.
        context.init(null, tmf.getTrustManagers(), null);

        HttpsURLConnection conn = null;
        InputStream is = null;

        try {
            conn = (HttpsURLConnection) url.openConnection();
            // The socket factory is set on this connection only, so the narrowed trust applies to
            // this request and not to other HTTPS connections in the process.
            conn.setSSLSocketFactory(context.getSocketFactory());
            // Besides the trusted chain, the host name in url must match the server certificate,
            // or the handshake fails with an IOException.
            conn.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            // Waits up to 15 s to connect and then up to 10 s for each read; going over either
            // limit throws SocketTimeoutException, which the task reports as a down server.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            // getResponseCode below sends the request; for an error status getInputStream then
            // throws, with a 404 surfacing as FileNotFoundException.
            conn.setDoInput(true);
            // Starts the query
            conn.getResponseCode();
            is = conn.getInputStream();

            // Convert the InputStream into a string
            String contentAsString = readIt(is);

            return contentAsString;

        } finally {
            // is stays null when the request fails before a stream opens; the check keeps a
            // NullPointerException from replacing the original exception.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Reads the stream to its end with the platform default charset and joins the lines with no
     * separator, since readLine drops line endings: a body of "ok\nyes" comes back as "okyes". An
     * empty body gives "", and the result is also stored in the static responseHTTP.
     */
    public String readIt(InputStream stream) throws IOException {

        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuffer total = new StringBuffer();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }

        responseHTTP = total.toString();
        return total.toString();
    }



    /**
     * Runs one login request: onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker thread; it takes no parameters, and onPostExecute decides what to
     * show from the flags alone.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute(){
            // The flags are fields of the activity and carry over from the previous click, so they
            // are cleared before each run.
            serverDown = intruder = notFound = false;
            progressBar = findViewById(R.id.progressBarLogin);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String base64String = "";
            try {
                // Decode string 8 times.
                byte[] byteUrlString = Base64.decode(Lru.getURL(), Base64.DEFAULT);
                // Each round decodes the previous round's output, so the constant must be valid
                // Base64 at all eight levels, or Base64.decode throws.
                byteUrlString = Base64.decode(byteUrlString, Base64.DEFAULT);
                byteUrlString = Base64.decode(byteUrlString, Base64.DEFAULT);
                byteUrlString = Base64.decode(byteUrlString, Base64.DEFAULT);
                byteUrlString = Base64.decode(byteUrlString, Base64.DEFAULT);
                byteUrlString = Base64.decode(byteUrlString, Base64.DEFAULT);
                byteUrlString = Base64.decode(byteUrlString, Base64.DEFAULT);
                byteUrlString = Base64.decode(byteUrlString, Base64.DEFAULT);

                base64String = new String(byteUrlString, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

                URL orderPillsUrl;
            try {
                // An empty or malformed string makes orderPillsUrl null instead of ending the task
                // here.
                orderPillsUrl = new URL(base64String);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                orderPillsUrl = null;
            }

            try {
                // The subclasses of IOException are caught before IOException, as Java requires. A
                // refused connection or a timeout sets serverDown, a 404 sets notFound, and any
                // other I/O or security exception sets intruder.
                return makeRequest(getApplicationContext(),orderPillsUrl);

            } catch (ConnectException e) {
                e.printStackTrace();
                serverDown = true;
                return "The connection was refused, is the server really up??";
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                serverDown = true;
                return "The connection was refused, is the server really up??";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notFound = true;
                return "Not found (404). Please contact the administrator!";
            } catch (IOException e) {
                e.printStackTrace();
                intruder = true;
                return "Sorry, no intruders allowed!!";
            } catch (KeyStoreException e) {
                intruder = true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            } catch (CertificateException e) {
                intruder = true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            } catch (NoSuchAlgorithmException e) {
                intruder = true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            } catch (KeyManagementException e) {
                intruder = true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            // Check the error flags set in doInBackground.

            if (serverDown) { // is the server down
                // With no flag set the request succeeded, and the final branch only hides the
                // progress bar.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "The connection was refused, is the server really up??",Toast.LENGTH_LONG).show();
            } else if (intruder) { // certificate or other I/O errors
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Sorry, no intruders allowed!! ;)",Toast.LENGTH_LONG).show();
            } else if(notFound) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Not found (404). Please contact the administrator!",Toast.LENGTH_LONG).show();
            } else {
                progressBar.setVisibility(View.GONE);
            }

        }

    }
}
