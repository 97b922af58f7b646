/*
 * Stand-in for the PillMail HTTPS API server, which can't be had here; it is not that server.
 * It listens on 127.0.0.1 and is reached through the JVM's proxy setting
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT): it answers the app's CONNECT, does the TLS
 * handshake with a certificate for the host that the CONNECT names, issued by the CA key in stubs/pillmail.p12
 * (the CA's certificate is the app's asset pillmail.crt), and answers the GET in plain text computed from
 * stubs/orders.txt, the planned orders, the next first.
 * Start (after mvn test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt):
 * java -cp target/classes:$(cat target/cp.txt) stubs/PillMailServer.java PORT
 */

package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import nl.daldalin.pillmail.EncryptRole;

public class PillMailServer {

    private static final char[] PASSWORD = "pillmail".toCharArray();

    public static void main(String[] args) throws Exception {
        ServerSocket server = open(Integer.parseInt(args[0]));
        System.out.println("PillMailServer: listening on 127.0.0.1:" + server.getLocalPort());
        serve(server, load("stubs/pillmail.p12"), "stubs/orders.txt");
    }

    /** Serves in a background thread; port 0 takes a free one. Close the socket to stop. */
    public static ServerSocket start(int port, String keyStore, String orders) throws Exception {
        ServerSocket server = open(port);
        KeyStore keys = load(keyStore);
        Thread thread = new Thread(() -> serve(server, keys, orders));
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static ServerSocket open(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    private static KeyStore load(String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** The key's own certificate, or, where that is a CA's, a certificate that the CA issues for the host. */
    private static SSLContext tls(KeyStore keys, String host) throws Exception {
        String alias = keys.aliases().nextElement();
        X509Certificate ca = (X509Certificate) keys.getCertificate(alias);
        KeyStore served = keys;
        if (ca.getBasicConstraints() >= 0) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(now), new Date(now - 60000),
                    new Date(now + 86400000L), new X500Principal("CN=" + host), pair.getPublic());
            int type = host.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName;
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(type, host)));
            X509Certificate issued = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) keys.getKey(alias, PASSWORD))));
            served = KeyStore.getInstance("PKCS12");
            served.load(null, null);
            served.setKeyEntry(alias, pair.getPrivate(), PASSWORD, new Certificate[] {issued, ca});
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(served, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    private static void serve(ServerSocket server, KeyStore keys, String orders) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String[] connect = readHead(socket.getInputStream()).split(" ");
                if (!connect[0].equals("CONNECT")) {
                    continue;
                }
                // After this 200 a real HTTPS proxy relays the tunnel's bytes to the host named in
                // the CONNECT. This stub does not do that: it ends the TLS itself on this same
                // socket and answers as that host, with a certificate issued for the name it was
                // given.
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String[] target = connect[1].split(":");
                SSLSocket ssl = (SSLSocket) tls(keys, target[0]).getSocketFactory().createSocket(socket, target[0], Integer.parseInt(target[1]), true);
                ssl.setUseClientMode(false);
                String path = readHead(ssl.getInputStream()).split(" ")[1];
                System.out.println("PillMailServer: GET " + path);
                answer(ssl.getOutputStream(), path, Files.readAllLines(Paths.get(orders)));
                ssl.close();
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.out.println("PillMailServer: " + e);
                }
            }
        }
    }

    /** Reads a request line and its headers, byte by byte so that nothing after them is taken. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) {
                return text.substring(0, text.indexOf("\r\n"));
            }
        }
        throw new IOException("connection closed in the request head");
    }

    private static void answer(OutputStream out, String path, List<String> lines) throws Exception {
        List<String> planned = new ArrayList<>();
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                planned.add(line.trim());
            }
        }
        String route = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        String role = null;
        for (String pair : path.substring(route.length()).replace("?", "").split("&")) {
            if (pair.startsWith("role=")) {
                role = pair.substring("role=".length());
            }
        }
        int status = 200;
        String body;
        if (route.equals("/checkStatus")) {
            body = "Production is running: " + planned.size() + " orders are planned.";
        } else if (route.equals("/deadlines/") && !planned.isEmpty()) {
            body = "Next order: " + planned.get(0);
        } else if (route.equals("/") && EncryptRole.decrypt(role) == null) {
            body = "I am sorry, this role may not see the planned orders.";
        } else if (route.equals("/")) {
            body = "Planned orders: " + String.join("; ", planned);
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}
