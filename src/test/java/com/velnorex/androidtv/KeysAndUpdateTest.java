/*
 * Covers key loading and the update path. One test round-trips values between the app's
 * CryptoManager and the backend's cipher after keys arrive over TLS. Another points the key URL at
 * a missing endpoint and checks that nothing decrypts and no update check or channel list follows.
 * The last offers a newer build and checks that the APK is downloaded and handed to the installer
 * before any list is fetched.
 */
package com.velnorex.androidtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class KeysAndUpdateTest extends AppTest {

    @Test
    public void keysComeOverTlsAndDecryptAndEncrypt() throws Exception {
        signedIn(5);
        assertTrue(requested("/keys"));
        // Backend to app and app to backend both round-trip, which shows the two sides derive the
        // same key and IV.
        assertEquals("http://cdn.streams.example/x", CryptoManager.decrypt(backend.encrypt("http://cdn.streams.example/x")));
        assertEquals(ANA, backend.decrypt(CryptoManager.encrypt(ANA)));
    }

    @Test
    public void withoutKeysNothingDecryptsAndNoListLoads() throws Exception {
        // The property is saved and restored in finally, so later tests use the decoded endpoint
        // again.
        String setting = System.getProperty("velnorex.keys.url");
        System.setProperty("velnorex.keys.url", "https://keys.stub.example/none");
        try {
            backend.giveDays(ANA, 5);
            openPlayer();
            // The text is the exception message from fetchConfig with the app's prefix.
            waitForToast("Error llaves: Error http 404");
            assertNull(CryptoManager.decrypt(backend.encrypt("x")));
            // Neither the update check nor the channel list is requested once key loading fails.
            assertFalse(requested("/update/index.php"));
            assertFalse(requested("/listaplay.json"));
        } finally {
            System.setProperty("velnorex.keys.url", setting);
        }
    }

    @Test
    public void anOutdatedBuildDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        backend.setLatestVersionCode(2); // the manifest's versionCode is 1
        backend.giveDays(ANA, 5);
        MainActivity main = openPlayer();
        Intent install = nextStarted(main);

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A FileProvider content URI for the file saved in the external files directory, readable
        // by the installer because of the grant flag.
        assertEquals("content://com.velnorex.androidtv.fileprovider/updates/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/update.apk")),
                Files.readAllBytes(new File(main.getExternalFilesDir(null), "update.apk").toPath()));
        // The channel list is not fetched while an update is pending.
        assertFalse(requested("/listaplay.json"));
    }
}
