/*
 * Tests the login screen against the stub backend: a successful sign-in and what it saves, the
 * saved session skipping the form, blank fields and a wrong password, an expired account, and the
 * device-limit dialog. fillDevices registers three extra devices by signing in from each with a
 * different ANDROID_ID, so that a fourth sign-in brings up the dialog.
 */
package com.velnorex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

    @Test
    public void signInSavesTheSessionChecksTheDaysAndOpensThePlayer() throws Exception {
        backend.giveDays(ANA, 7);
        // nextStarted waits for the sign-in requests to finish and MainActivity to be started.
        Intent next = nextStarted(typeLogin(ANA, ANA_PASSWORD));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Inicio de sesión exitoso", toast());
        assertTrue(prefs().isLoggedIn());
        assertEquals(ANA, prefs().getUserEmail());
        assertEquals(DEVICE, prefs().getDeviceID());
        assertEquals(7, prefs().getRestan());
        // A saved session goes straight to the player.
        LoginActivity again = launch();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndWrongPasswordStayOnTheLoginScreen() throws Exception {
        // A password of spaces counts as empty, so no validation request is sent.
        LoginActivity empty = typeLogin(ANA, "  ");
        assertEquals("Por favor, completa todos los campos.", toast());
        assertFalse(requested("/digitalplay/apis-protect/validarusuario.php"));

        LoginActivity wrong = typeLogin(ANA, "nope");
        waitForToast("Usuario o contraseña inválida.");
        // Neither attempt started another screen.
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(prefs().isLoggedIn());
    }

    @Test
    public void anExpiredAccountIsToldAndStillOpensThePlayer() throws Exception {
        // No days were granted, so the toast shows restan=null, -1 is saved, and the player opens
        // anyway.
        Intent next = nextStarted(typeLogin(ANA, ANA_PASSWORD));
        assertEquals("La cuenta parece expirada (restan=null).", toast());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, prefs().getRestan());
    }

    /** Registers three other devices on the account, each through the app. */
    void fillDevices() throws Exception {
        for (String device : new String[] {"tv-a", "tv-b", "tv-c"}) {
            setDevice(device);
            nextStarted(typeLogin(ANA, ANA_PASSWORD));
            // Clearing the saved preferences keeps the next typeLogin from going straight to the
            // player with the stored session.
            RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", 0).edit().clear().commit();
        }
        // The test's own device id is restored, so the next sign-in is the fourth device.
        setDevice(DEVICE);
    }

    @Test
    public void aFourthDeviceRemovesOneFromTheDialogAndSignsIn() throws Exception {
        fillDevices();
        LoginActivity login = typeLogin(ANA, ANA_PASSWORD);
        AlertDialog devices = dialog();
        assertEquals("Dispositivos activos", dialogTitle(devices));
        // Item 1 is the second registered device, tv-b.
        assertEquals("tv-b (robolectric robolectric)", devices.getListView().getItemAtPosition(1));

        // Checking tv-b and pressing the positive button removes it, and sign-in then goes on to
        // MainActivity under the test's own device id.
        devices.getListView().setItemChecked(1, true);
        devices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(requested("/digitalplay/api/eliminar_device.php"));
        assertEquals(DEVICE, prefs().getDeviceID());
    }

    @Test
    public void eliminarWithNoDeviceChosenRemovesNone() throws Exception {
        fillDevices();
        typeLogin(ANA, ANA_PASSWORD);
        // The positive button with nothing checked shows a toast and sends no removal.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("No se seleccionó ningún dispositivo.", toast());
        assertFalse(requested("/digitalplay/api/eliminar_device.php"));
    }
}
