/*
 * Shows the next order fetched from a server as soon as the screen is created. A background task
 * Base64-decodes the getURLdead constant from Lru eight times into a URL and passes it to
 * CertificateHelper.makeRequest. Each exception from that call sets one of three boolean fields.
 * onPostExecute reads those fields on the UI thread: a set flag turns the label red with a fixed
 * message and a toast, while success shows the response body in blue.
 */
package nl.daldalin.pillmail;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class OrderActivity extends AppCompatActivity {

    /**
     * Static so the task can reach the label; onCreate assigns it before starting the task, which
     * onPostExecute relies on.
     */
    public static TextView nextOrderContentL;
    public static ProgressBar progressBar;
    public static String responseHTTP = "";
    /**
     * Written by doInBackground and read by onPostExecute; they start false with each new activity
     * instance, and onCreate starts the task once per instance.
     */
    private boolean intruder = false;
    private boolean serverDown = false;
    private boolean notFound = false;
    Lru lru = new Lru();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        nextOrderContentL = findViewById(R.id.nextOrderContentLabel);
        nextOrderContentL.setTypeface(Typeface.DEFAULT_BOLD);

        // Fetch the next order content from the server
        new DownloadWebpageTask().execute();


    }


    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute(){
            // The bar is looked up when the task starts; every branch of onPostExecute hides it
            // again.
            progressBar = findViewById(R.id.progressBarOrders);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String base64String = "";
            try {
                // Decode string 8 times.
                byte[] byteUrlString = Base64.decode(Lru.getURLdead(), Base64.DEFAULT);
                // Uses the same eight-round decoding as the login task on a different constant;
                // each round must produce valid Base64 for the next one.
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
                // A malformed or empty string leaves the URL null, and that null is still passed
                // on to the helper.
                orderPillsUrl = new URL(base64String);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                orderPillsUrl = null;
            }

            try {
                // These checked-exception catches compile only because the helper declares them.
                // IOException's subclasses come first, so a refusal or timeout sets serverDown, a
                // 404 sets notFound, and anything else sets intruder.
                return CertificateHelper.makeRequest(getApplicationContext(),orderPillsUrl);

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
                // Error branches paint the label red and show the same message as the toast; the
                // order of the checks does not matter, because at most one flag is set.
                nextOrderContentL.setTextColor(Color.RED);
                nextOrderContentL.setText("The connection was refused, is the server really up??");
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "The connection was refused, is the server really up??",Toast.LENGTH_LONG).show();
            } else if (intruder) { // certificate or other I/O errors
                nextOrderContentL.setTextColor(Color.RED);
                nextOrderContentL.setText("Sorry, no intruders allowed!! ;)");
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Sorry, no intruders allowed!! ;)",Toast.LENGTH_LONG).show();
            } else if(notFound) {
                nextOrderContentL.setTextColor(Color.RED);
                nextOrderContentL.setText("Not found (404). Please contact the administrator!");
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Not found (404). Please contact the administrator!",Toast.LENGTH_LONG).show();
            } else {
                // With no flag set, result is the body returned by the helper, shown unchanged in
                // blue.
                nextOrderContentL.setTextColor(Color.BLUE);
                nextOrderContentL.setText(result);
                progressBar.setVisibility(View.GONE);
            }



        }

    }

}
