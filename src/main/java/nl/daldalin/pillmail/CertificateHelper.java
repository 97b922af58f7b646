/*
 * Fetches the body of an HTTPS URL while trusting only the certificate stored in the app assets as
 * pillmail.crt. makeRequest builds an in-memory key store holding that one certificate, derives
 * trust managers and a TLS context from it, then opens a GET connection with strict hostname
 * checking and passes the response stream to readIt. readIt joins the lines into one string,
 * returns it and also stores it in the shared static responseHTTP. makeRequest blocks on network
 * I/O, so callers run it off the UI thread.
 */
package nl.daldalin.pillmail;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class CertificateHelper {

    /**
     * Holds the body from the most recent readIt call; it stays empty until a read completes and
     * each later read overwrites it.
     */
    public static String responseHTTP = "";
    public static String makeRequest(Context context, URL urlString) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, KeyManagementException {
        // Load the trusted certificate from the app assets as pillmail.crt
        InputStream caInput = context.getAssets().open("pillmail.crt");
        Certificate ca = null;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try {
            ca = cf.generateCertificate(caInput);

        } finally {
            caInput.close();
        }

        // load(null, null) creates an empty store; without it setCertificateEntry throws
        // KeyStoreException because the store is uninitialized.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("PillMail", ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // These trust managers accept only server chains anchored at the single bundled
        // certificate, not the system CAs.
        tmf.init(keyStore);

        // Create a SSLContext with the certificate that uses tmf (TrustManager)
        SSLContext context1 = SSLContext.getInstance("TLS");
        context1.init(null, tmf.getTrustManagers(), null);

        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        try {
            urlConnection = (HttpsURLConnection) urlString.openConnection();
            urlConnection.setSSLSocketFactory(context1.getSocketFactory());
            // The host name must also match the server certificate, on top of the pinned trust.
            urlConnection.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            // A read over 10 s or a connect over 15 s throws SocketTimeoutException, which callers
            // treat as the server being down.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // Starts the query
            urlConnection.getResponseCode();
            in = urlConnection.getInputStream();
            return readIt(in);
        } finally {
            // in stays null when opening the stream failed, so it is closed only if it was
            // obtained.
            if (in != null) {
                in.close();
            }
        }
    }

    // Reads an InputStream and converts it to a String.
    public static String readIt(InputStream stream) throws IOException {
        // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = "";
        StringBuffer responseOutput = new StringBuffer();
        while((line = reader.readLine()) != null) {
            responseOutput.append(line);
        }
        CertificateHelper.responseHTTP=responseOutput.toString();
        return responseOutput.toString();
    }
}
