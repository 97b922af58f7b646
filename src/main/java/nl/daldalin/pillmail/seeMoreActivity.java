/*
 * Fetches one response from a server and shows it in a label. onCreate decodes a stored key, saves
 * it to this activity's private preferences, then starts DownloadWebpageTask. The task decodes the
 * server base URL, appends a fixed path and requests it through CertificateHelper. Each failure
 * handler sets one flag and returns a message, and onPostExecute reads those flags on the UI
 * thread to choose the error text and toast, otherwise showing the response. The label and
 * progress bar are static fields shared with the task, so onCreate must assign the label before
 * the task starts.
 */
package nl.daldalin.pillmail;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class seeMoreActivity extends AppCompatActivity
{

    /**
     * Set for keystore, certificate, algorithm and key-management failures, and for any
     * IOException not caught by an earlier, more specific handler.
     */
    private boolean intruder = false;
    /**
     * Set when the connection is refused or times out, and checked first in onPostExecute.
     */
    private boolean serverDown = false;
    /**
     * Set only when the request throws FileNotFoundException.
     */
    private boolean notFound = false;
    /**
     * Static so the task can write to it in onPostExecute; onCreate assigns it before the task is
     * started.
     */
    public static TextView seeMoreL;
    public static ProgressBar progressBar;
    public static String responseHTTP = "";

    EncryptRole encryptRole = new EncryptRole();
    Lru         lru         = new Lru();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_more);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        seeMoreL = findViewById(R.id.seeMoreLabel);
        seeMoreL.setTypeface(Typeface.DEFAULT_BOLD);
        // The key is Base64-encoded four times
        String key = EncryptRole.getKey();
        // Each decode takes the previous call's output bytes as its input, so the four steps peel
        // one layer each and must stay in this order.
        byte[] data = Base64.decode(key, Base64.DEFAULT);
        data = Base64.decode(data, Base64.DEFAULT);
        data = Base64.decode(data, Base64.DEFAULT);
        data = Base64.decode(data, Base64.DEFAULT);
        try
        {
            // If UTF-8 were unsupported, key would keep the still-encoded value returned by
            // getKey, and that value would be saved.
            key = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Save the key in the activity preferences
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PillMailKey", key);
        // commit writes synchronously, so the value is stored before the task starts; its boolean
        // result is ignored.
        editor.commit();
        // Started with no arguments; doInBackground does not read urls.
        new DownloadWebpageTask().execute();

    }


    private class DownloadWebpageTask extends AsyncTask<String, Void, String>
    {


        protected void onPreExecute()
        {
            // Looked up here because onPreExecute runs on the UI thread before doInBackground, and
            // onPostExecute later hides it.
            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... urls)
        {
            URL serverURL = null;
            String urlServer = "";

            // The server URL is Base64-encoded eight times
            byte[] data = Base64.decode(Lru.getURL(), Base64.DEFAULT);
            data = Base64.decode(data, Base64.DEFAULT);
            data = Base64.decode(data, Base64.DEFAULT);
            data = Base64.decode(data, Base64.DEFAULT);
            data = Base64.decode(data, Base64.DEFAULT);
            data = Base64.decode(data, Base64.DEFAULT);
            data = Base64.decode(data, Base64.DEFAULT);
            data = Base64.decode(data, Base64.DEFAULT);
            try
            {
                urlServer = new String(data, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            try
            {
                // server = the specific directtory where the webpage is stored
                serverURL = new URL(urlServer + "22F349CFA9157691007A7D5E51B02273");
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            try
            {
                return CertificateHelper.makeRequest(getApplicationContext(), serverURL);
            }
            catch (java.net.ConnectException ce)
            {
                ce.printStackTrace();
                serverDown = true;
                return "The connection was refused, is the server really up??";
            }
            catch (SocketTimeoutException ce)
            {
                ce.printStackTrace();
                serverDown = true;
                return "The connection was refused, is the server really up??";
            }
            catch (FileNotFoundException fe)
            {
                fe.printStackTrace();
                notFound = true;
                return "File Not found. Please contact the administrator!";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                intruder = true;
                return "Sorry, no intruders allowed!!";
            }
            catch (KeyStoreException e)
            {
                intruder = true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            }
            catch (CertificateException e)
            {
                intruder = true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            }
            catch (NoSuchAlgorithmException e)
            {
                intruder = true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            }
            catch (KeyManagementException e)
            {
                intruder = true;
                e.printStackTrace();
                return "Sorry, no intruders allowed!!";
            }
        }


        @Override
        protected void onPostExecute(String result)
        {


            // Each catch sets exactly one flag, and a successful request sets none, so at most one
            // of these branches matches per run. The result string is not used in the error
            // branches; each shows its own fixed message.
            if (serverDown)
            {

                seeMoreL.setTextColor(Color.RED);
                seeMoreL.setText("The connection was refused, is the server really up??");
                progressBar.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), "The connection was refused, is the server really up??", Toast.LENGTH_LONG).show();
            }
            else if (intruder)
            {
                seeMoreL.setTextColor(Color.RED);
                seeMoreL.setText("Sorry, no intruders allowed!! ;)");
                progressBar.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), "Sorry, no intruders allowed!! ;)", Toast.LENGTH_LONG).show();
            }
            else if (notFound)
            {
                seeMoreL.setTextColor(Color.RED);
                seeMoreL.setText("Not found (404). Please contact the administrator!");
                progressBar.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), "Not found (404). Please contact the administrator!", Toast.LENGTH_LONG).show();

            }
            else
            {
                if (result.startsWith("I am sorry"))
                {
                    seeMoreL.setTextColor(Color.RED);
                }
                else
                {
                    seeMoreL.setTextColor(Color.GREEN);
                }
                seeMoreL.setText(result);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
