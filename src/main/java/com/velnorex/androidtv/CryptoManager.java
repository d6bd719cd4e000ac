/*
 * Encrypts and decrypts strings with AES settings that are fetched at runtime over TLS with a
 * client certificate. After init stores the activity, loadKeys runs on a background thread. It
 * decodes the stored keystore password and endpoint, builds an SSLContext from two bundled raw
 * resources, installs it as the default for HttpsURLConnection, and posts a fixed ciphertext to
 * get the IV, key and cipher transformation strings. These go into static fields shared by every
 * caller, and decrypt and encrypt return null until keysReady is set. Callbacks are posted to the
 * activity's UI thread, so init must run before loadKeys.
 */
package com.velnorex.androidtv;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CryptoManager {
    private static Activity mainActivity;
    private static Context appContext;
    /**
     * Set to true only after all three values below have been parsed from a 200 response. It is
     * static, so it stays set for the life of the process; AppTest.newProcess resets it by
     * reflection.
     */
    private static boolean keysReady = false;
    private static String passIv;
    private static String passKey;
    private static String cipherAlgo;
    /**
     * Decoded through decodeString before use.
     */
    private static final String encodedKeystorePassword = "VUn1cENDIkQhKnhnQUq1DLkLMKjXSCB5SBPYTB==";
    private static final String encodedConfigUrl =  "YUhSMGNITTZMeTh4T0RZdU1UUTRMakl5TkM0eE16VTZOelEwTXk5MlpYSnBabms9";
    /**
     * Raw resource ids: a PKCS12 client keystore opened with the decoded password, and one X.509
     * CA certificate that becomes the only trusted root for the config connection.
     */
    private static final int clientKeystoreRes = R.raw.client;
    private static final int caCertRes = R.raw.ca;
    /**
     * Sent verbatim as the ciphertext field of the JSON body in fetchConfig.
     */
    private static final String ciphertextPayload = "nrm7CAwtrvcktCJs8bUP8uhSX5uZJpjyPH+dfkYzeWM=";

    /**
     * Receives exactly one call per loadKeys, on the UI thread through runOnMain.
     */
    public interface KeysCallback {
        void onSuccess();
        void onError(Exception e);
    }

    /**
     * Keeps the activity to post callbacks to its UI thread, and the application context to open
     * raw resources from the worker thread.
     */
    public static void init(Activity activity) {
        mainActivity = activity;
        appContext = activity.getApplicationContext();
    }

    /**
     * Once keys are loaded, this only posts onSuccess and does no network work. Otherwise each
     * call starts its own thread; if calls overlap, fetchConfig is synchronized and rechecks
     * keysReady, so only one request stores keys.
     */
    public static void loadKeys(final KeysCallback cb) {
        if (keysReady) {
            runOnMain(() -> cb.onSuccess());
            return;
        }

        new Thread(() -> {
            try {
                String password = decodeString(encodedKeystorePassword);
                // A system property overrides the decoded endpoint; KeysAndUpdateTest uses it to
                // point at a URL that answers 404.
                String url = System.getProperty("velnorex.keys.url", decodeString(encodedConfigUrl));

                // TLS has to be installed before fetchConfig, because fetchConfig opens a plain
                // HttpsURLConnection that picks up the default socket factory set here.
                setupTls(appContext, clientKeystoreRes, password, caCertRes, url);

                fetchConfig(url);

                runOnMain(() -> cb.onSuccess());
            } catch (Exception e) {
                e.printStackTrace();
                runOnMain(() -> cb.onError(e));
            }
        }).start();
    }

    /**
     * Returns null before keys are loaded and on any failure, such as bad Base64, a wrong key or
     * bad padding. The key is the 32-byte SHA-256 of passKey, which gives AES-256, and the IV is
     * the 16-byte MD5 of passIv, one AES block. Both are derived again on every call from the same
     * shared fields, so encrypt and the backend must derive them the same way.
     */
    public static String decrypt(String b64Cipher) {
        if (!keysReady) return null;

        try {
            byte[] ivBytes = md5(passIv.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = sha256(passKey.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            byte[] cipherBytes = Base64.decode(b64Cipher, Base64.NO_WRAP);

            // The transformation string comes from the server response, so mode and padding are
            // whatever it names.
            Cipher cipher = Cipher.getInstance(cipherAlgo);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] plainBytes = cipher.doFinal(cipherBytes);

            return new String(plainBytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirror of decrypt with the same key and IV, so decrypt(encrypt(s)) returns s. A null
     * plainText throws inside the try and yields null. NO_WRAP keeps the output on one line, which
     * lets callers put it in HTTP headers.
     */
    public static String encrypt(String plainText) {
        if (!keysReady) return null;

        try {
            byte[] ivBytes = md5(passIv.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = sha256(passKey.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance(cipherAlgo);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] cipherBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            return Base64.encodeToString(cipherBytes, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Synchronized with a recheck of keysReady, so a second caller that waited on the lock returns
     * at once.
     */
    private static synchronized void fetchConfig(String url) throws Exception {
        if (keysReady) return;

        URL urlObj = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = conn.getOutputStream()) {
            // The payload is inserted into the JSON without escaping, so it must not contain
            // quotes or backslashes.
            os.write(("{\"ciphertext\":\"" + ciphertextPayload + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 skips the parsing block and throws "Error http " plus the
        // code; for example 404 gives "Error http 404".
        int status = conn.getResponseCode();
        if (status == 200) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder r = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) r.append(line);
                // readLine drops line breaks, so a response split over several lines is joined
                // into one string before matching.
                String json = r.toString();

                // Fields may be assigned even when a later one is missing; keysReady stays false
                // in that case, so decrypt and encrypt still return null.
                passIv = extractValue(json, "PASS_IV");
                passKey = extractValue(json, "PASS_KEY");
                cipherAlgo = extractValue(json, "CIPHER_ALGO");
                if (passIv == null || passKey == null || cipherAlgo == null) throw new Exception("no keys");
                keysReady = true;
                return;
            }
        }
        conn.disconnect();
        throw new Exception("Error http " + status);
    }
    
    /**
     * Takes the text between the first "key":" and the next double quote. For
     * {"PASS_IV":"abc","PASS_KEY":"k"} and PASS_IV, start lands just after the opening quote of
     * abc and end on its closing quote, giving "abc". It matches only the compact form with no
     * space around the colon, and returns null when the key is absent or its value has no closing
     * quote.
     */
    private static String extractValue(String json, String key) {
        String pattern = "\"" + key + "\":\"";
        int start = json.indexOf(pattern);
        if (start == -1) return null;
        start += pattern.length();
        int end = json.indexOf("\"", start);
        if (end == -1) return null;
        return json.substring(start, end);
    }

    /**
     * Exposes the same flag that decrypt and encrypt check.
     */
    public static boolean llavesListas() {
        return keysReady;
    }

    /**
     * Gives 16 bytes, the IV length AES needs.
     */
    private static byte[] md5(byte[] input) throws Exception {
        return MessageDigest.getInstance("MD5").digest(input);
    }

    /**
     * Gives 32 bytes, used as an AES-256 key.
     */
    private static byte[] sha256(byte[] input) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(input);
    }

    private static void setupTls(Context context, int clientKeystoreRes, String keystorePassword, int caCertRes, String configUrl) throws Exception {
        KeyStore clientKeystore = KeyStore.getInstance("PKCS12");
        try (InputStream ksStream = context.getResources().openRawResource(clientKeystoreRes)) {
            // The same password opens the keystore and then unlocks its private key in kmf.init.
            clientKeystore.load(ksStream, keystorePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(clientKeystore, keystorePassword.toCharArray());

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty keystore; it must be loaded before
        // setCertificateEntry will accept an entry.
        caKeyStore.load(null, null);
        try (InputStream caStream = context.getResources().openRawResource(caCertRes)) {
            Certificate ca = cf.generateCertificate(caStream);
            caKeyStore.setCertificateEntry("ca", ca);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKeyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        // This is process-wide: every HttpsURLConnection opened after this call uses the client
        // certificate and trusts only the bundled CA, not just the config request.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * Throws instead of delivering when init was never called. Called from the loadKeys worker
     * thread, that exception ends the thread without a callback.
     */
    private static void runOnMain(Runnable r) {
        if (mainActivity != null) mainActivity.runOnUiThread(r);
        else throw new IllegalStateException("no mainActivity");
    }

    // The stored values are Base64 applied twice
    private static String decodeString(String base64) {
        // Example: "abc" encodes once to "YWJj" and again to "WVdKag=="; decoding "WVdKag==" gives
        // the text "YWJj", and decoding that gives "abc".
        byte[] decoded = Base64.decode(base64, Base64.NO_WRAP);
        byte[] secondDecoded = Base64.decode(new String(decoded, StandardCharsets.UTF_8), Base64.NO_WRAP);
        return new String(secondDecoded, StandardCharsets.UTF_8);
    }
}
