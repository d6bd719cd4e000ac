/*
 * Drives account features end to end through the screens: favourites kept across a process
 * restart, the PIN that guards the adult category, the settings list and sign-out, the
 * expired-account dialog and its reactivation paths, and a device removed from elsewhere. Most
 * tests begin with signedIn, which grants days on the stub backend, logs in and waits for a
 * channel to be tuned. They then act through remote keys, list clicks and dialog buttons, and
 * check toasts, list texts, saved preferences and started intents.
 */
package com.velnorex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {

    /**
     * Types into the PIN field of the latest dialog and presses its positive button. The idle runs
     * the app's handling and any toast before the caller asserts.
     */
    static void enterPin(String pin) throws InterruptedException {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.etPin)).setText(pin);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aLongPressKeepsAChannelInFavouritesAcrossARestart() throws Exception {
        MainActivity main = signedIn(5);
        // The centre key opens the channel panel, which must be visible before list items can be
        // clicked.
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        item(main, R.id.recycler_channels, "1001 - Deportes HD").performLongClick();
        assertEquals("Canal agregado a favoritos", toast());
        click(main, R.id.recycler_categories, "FAVORITOS");
        assertEquals(List.of("1001 - Deportes HD"), items(main, R.id.recycler_channels));

        // The activity is paused, stopped and destroyed first so the app saves its state, and
        // newProcess then clears the key flag so the relaunch must fetch keys again, as a new
        // process would.
        player.pause().stop().destroy();
        newProcess();
        // The launcher opens LoginActivity, which with a saved session goes straight to
        // MainActivity; that started intent is used to build the new activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, nextStarted(launch())).setup().get();
        waitFor(() -> playing(again) != null);
        key(again, KeyEvent.KEYCODE_DPAD_CENTER);
        click(again, R.id.recycler_categories, "FAVORITOS");
        assertEquals(List.of("1001 - Deportes HD"), items(again, R.id.recycler_channels));
    }

    @Test
    public void theFavouriteKeyAndALongPressKeepEachOther() throws Exception {
        MainActivity main = signedIn(5);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        click(main, R.id.recycler_channels, "1001 - Deportes HD");
        // F marks the playing channel 1001, and a long press then adds 1000. Seeing both in the
        // set shows that neither path overwrote the other's saved favourites.
        key(main, KeyEvent.KEYCODE_F);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        item(main, R.id.recycler_channels, "1000 - Noticias 24").performLongClick();
        assertEquals(Set.of(1000, 1001), prefs().getFavorites());
    }

    @Test
    public void theAdultCategoryAsksToCreateAPinThenOpensWithIt() throws Exception {
        MainActivity main = signedIn(5);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        click(main, R.id.recycler_categories, "ADULTOS XXX 18+");
        // No PIN is stored yet, so the first open asks for one to be created instead of checking
        // it.
        assertEquals("Crea tu PIN (4 dígitos)", dialogTitle(dialog()));
        enterPin("1234");
        assertEquals("PIN creado, reingrese en ADULTOS XXX 18+", toast());

        click(main, R.id.recycler_categories, "ADULTOS XXX 18+");
        assertEquals("Ingrese su PIN", dialogTitle(dialog()));
        enterPin("1234");
        assertEquals("PIN correcto, mostrando canales adultos", toast());
        assertEquals(List.of("1004 - Nocturno"), items(main, R.id.recycler_channels));
    }

    @Test
    public void aWrongOrShortPinFallsBackToTodos() throws Exception {
        prefs().setPIN("1234");
        MainActivity main = signedIn(5);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        click(main, R.id.recycler_categories, "ADULTOS XXX 18+");
        enterPin("4321");
        assertEquals("PIN incorrecto", toast());
        assertEquals(5, items(main, R.id.recycler_channels).size());

        click(main, R.id.recycler_categories, "ADULTOS XXX 18+");
        // A three-digit entry gets its own message, different from the one for a wrong PIN.
        enterPin("123");
        assertEquals("PIN inválido (4 dígitos)", toast());
        assertEquals(5, items(main, R.id.recycler_channels).size());
    }

    @Test
    public void settingsShowTheAccountAndCerrarSesionEndsIt() throws Exception {
        // Six days, so the first settings row and tvDias both show 6.
        MainActivity main = signedIn(6);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        click(main, R.id.recycler_categories, "AJUSTES");
        assertEquals(List.of("0 - El servicio expira en: 6 dias", "0 - Correo: ana@example.com", "0 - Device ID: tv-1",
                "0 - Cerrar sesión"), items(main, R.id.recycler_channels));
        assertEquals("Días restantes: 6", shown(main, R.id.tvDias));

        click(main, R.id.recycler_channels, "0 - Cerrar sesión");
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The toast carries the backend's raw response body.
        assertEquals("Sesión cerrada: {\"response\":\"eliminado\"}", toast());
        assertFalse(prefs().isLoggedIn());
    }

    @Test
    public void anExpiredAccountStopsThePlayerUntilVolverACargarFindsDays() throws Exception {
        // No days were granted, so the backend reports the account as expired (LoginTest shows
        // this saves -1).
        MainActivity main = openPlayer();
        AlertDialog expired = dialog();
        assertEquals("Cuenta Expirada", dialogTitle(expired));
        assertEquals("Expiró", shown(main, R.id.tvDias));
        // The list still loads and a channel is tuned, but the player stays idle while the account
        // is expired.
        waitFor(() -> shown(main, R.id.tv_channel_input) != null); // the list came and a channel was tuned
        assertEquals(Player.STATE_IDLE, player(main).getPlaybackState());
        assertFalse(toast().startsWith("Error"));

        // Days are granted before the negative button is pressed, so the recheck finds 4 days. The
        // app starts a new MainActivity, finishes this one and saves the new days and plan.
        backend.giveDays(ANA, 4);
        expired.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("¡Tu cuenta ha sido reactivada!", toast());
        assertTrue(main.isFinishing());
        assertEquals(4, prefs().getRestan());
        assertEquals("1", prefs().getPlan());
    }

    @Test
    public void activarCuentaWritesToTheSavedNumber() throws Exception {
        MainActivity main = signedIn(5);
        // The saved phone number arrives after sign-in; the link built below needs it.
        waitFor(() -> !prefs().getTel().isEmpty());
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Open");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataAuthority("wa.me", null);
        // Registers an activity that handles https links for that host, so the ACTION_VIEW intent
        // has a handler to resolve to.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(chat, links);

        // Removing the days and then pausing and resuming makes the app check again and show the
        // expired dialog. Its positive button opens a link to the saved number with a URL-encoded
        // message.
        backend.giveDays(ANA, null);
        player.pause().resume();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://wa.me/541155550101?text=Hola%2C%20mi%20cuenta%20ha%20expirado%20y%20necesito%20re-activarla.",
                nextStarted(main).getDataString());
    }

    @Test
    public void aDeviceRemovedElsewhereEndsTheSessionAtTheNextCheck() throws Exception {
        MainActivity main = signedIn(5);
        // Clearing the log means only requests made after this point count.
        backend.requests.clear();
        // Moving the clock on 25 minutes lets the periodic device check run; the assertions show
        // it asks verificar_device.php and not fecha.php.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        waitFor(() -> requested("/app/apis-protect/verificar_device.php"));
        assertFalse(requested("/fecha.php"));

        // Removes this device straight through the backend, as another device would, without the
        // app being involved.
        new OkHttpClient().newCall(new Request.Builder()
                .url("https://api.streamhub.example/digitalplay/api/eliminar_device.php")
                .post(new FormBody.Builder().add("id", DEVICE).build()).build()).execute().close();
        player.pause().resume();
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK is set, so going back cannot return to the player.
        assertNotEquals(0, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals("Se cerró la sesión desde otro dispositivo, por favor vuelva a ingresar", toast());
        assertFalse(prefs().isLoggedIn());
    }
}
