/*
 * Shows the production status fetched from a server. onCreate wires the two buttons to other
 * screens, hides the production table and starts DownloadWebpageTask. The task shows the progress
 * bar, decodes the status URL supplied by the Lru instance and fetches it through
 * CertificateHelper.makeRequest on a background thread. If an exception occurs, the task sets one
 * failure flag. onPostExecute runs on the UI thread and uses those flags to choose an error
 * message, or on success shows the response and reveals the table. The views live in static fields
 * that the task reads when it finishes.
 */
package nl.daldalin.pillmail;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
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

public class CheckStatusActivity extends AppCompatActivity {

    public static ProgressBar progressBar;
    public static TextView seeMoreL;
    /**
     * doInBackground sets at most one of these flags per run, and onPostExecute reads them to
     * choose what to show.
     */
    private boolean intruder=false;
    private boolean serverDown=false;
    private boolean notFound=false;
    public static TableLayout productionLayout;

    Lru lru = new Lru();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_status);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        seeMoreL = findViewById(R.id.seeMoreStatus);
        productionLayout=findViewById(R.id.tableProduction);
        // The table stays hidden unless the fetch succeeds.
        productionLayout.setVisibility(View.INVISIBLE);
        final Button button2 = findViewById(R.id.checkStatusOkButton);
        final Button buttonNext = findViewById(R.id.seeMoreButton);

        buttonNext.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CheckStatusActivity.this, seeMoreActivity.class);
                startActivity(intent);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(CheckStatusActivity.this, DisplayMenuActivity.class);
                startActivity(intent2);
            }
        });

        // This runs on every onCreate, so a recreated activity fetches the status again.
        new DownloadWebpageTask().execute();
    }

    // Uses AsyncTask to create a task away from the main UI thread. This task decodes a
    // URL string and uses it to create an HttpUrlConnection. Once the connection
    // has been established, the AsyncTask downloads the contents of the webpage as
    // an InputStream. Finally, the InputStream is converted into a string, which is
    // displayed in the UI by the AsyncTask's onPostExecute method.
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground starts.
            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            // The status URL is Base64-encoded eight times.
            URL theUrl = null;
            String theDecodedURLstring="";
            int j;
            byte[] data = Base64.decode(lru.getURLcheckStatus(), Base64.DEFAULT);
            // The first decode plus these seven must match the encoding depth exactly. A different
            // count yields wrong bytes or an IllegalArgumentException from Base64.decode.
            for (j = 0; j < 7; j++) {
                data = Base64.decode(data, Base64.DEFAULT);
            }
            try {
                // UTF-8 is a charset every Java runtime must support, so this catch does not fire
                // in practice.
                theDecodedURLstring = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // If parsing fails, theUrl stays null.
                theUrl = new URL(theDecodedURLstring);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                // Order matters: ConnectException, SocketTimeoutException and
                // FileNotFoundException are all IOException subclasses, so they must be caught
                // first. Any other IOException, such as an SSLHandshakeException when the server
                // certificate does not chain to the bundled one, sets intruder.
                return CertificateHelper.makeRequest(getApplicationContext(),theUrl);
            } catch (ConnectException ce){
                ce.printStackTrace();
                serverDown=true;
                return "The connection was refused, is the server really up??";
            } catch (SocketTimeoutException se){
                se.printStackTrace();
                serverDown=true;
                return "The connection was refused, is the server really up??";
            } catch (FileNotFoundException nt){
                nt.printStackTrace();
                // For example, a 404 response reaches here through getInputStream.
                notFound=true;
                return "File Not found. Please contact the administrator!";
            } catch (IOException e){
                e.printStackTrace();
                intruder=true;
                return "Sorry, no intruders allowed!!";
            } catch (KeyStoreException e) {
                intruder=true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            } catch (CertificateException e) {
                intruder=true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            } catch (NoSuchAlgorithmException e) {
                intruder=true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            } catch (KeyManagementException e) {
                intruder=true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // The flags are checked in this order: serverDown, intruder, notFound. Each error
            // branch shows fixed text, and only the success branch displays the returned string.
            if(serverDown) {
                seeMoreL.setText("Timeout!\nFactory is down : <");
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Make sure you are connected!!", Toast.LENGTH_LONG).show();
            } else
            if(intruder){
                seeMoreL.setTextColor(Color.RED);
                seeMoreL.setText("Sorry, no intruders allowed!! ;)");
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "You are interfering with production!", Toast.LENGTH_LONG).show();
            }
            else if(notFound) {
                seeMoreL.setTextColor(Color.RED);
                seeMoreL.setText("Not found (404). Please contact the administrator!");
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Not found (404). Please contact the administrator!", Toast.LENGTH_LONG).show();
            }
            else {
                // result is the response body with its line breaks removed by readIt.
                seeMoreL.setText(result);
                progressBar.setVisibility(View.GONE);
                productionLayout.setVisibility(View.VISIBLE);
            }
        }


    }

}
