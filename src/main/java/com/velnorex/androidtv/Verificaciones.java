/*
 * Abstract base activity that checks the saved login session and, while the screen is in the
 * foreground, asks a server whether this device is still active and whether the account has
 * expired. onResume reads the credentials from SharedPreferences, runs both checks once, then
 * repeats them on two Handlers every 25 and 60 minutes until onPause removes them. Each check does
 * its HTTP call on a new background thread and applies the result on the UI thread. There it
 * updates three status flags, the stored plan data and the days label, and may log out, show an
 * expiry dialog or restart MainActivity. Subclasses must implement the two hooks that are called
 * on device deactivation and on expiry.
 */
package com.velnorex.androidtv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Verificaciones extends AppCompatActivity {

    // Variables para la sesión del usuario
    private String usuario;
    /**
     * Filled from preferences on every resume by verificarSesion, then read by both server checks
     * and by the expiry dialog.
     */
    private String deviceID;

    // Manejadores para verificaciones periódicas
    private final Handler handlerDevice = new Handler();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so both runnables and every check they start are launched from the UI thread.
     */
    private final Handler handlerFecha = new Handler();
    // Intervalos (cada 25 min para dispositivo, cada 60 min para fecha)
    private static final long INTERVALO_VERIF_DEVICE = 25 * 60 * 1000; // 25 min
    /**
     * In milliseconds: 25*60*1000 = 1,500,000 and 60*60*1000 = 3,600,000, both well within int
     * range before widening to long.
     */
    private static final long INTERVALO_VERIF_FECHA  = 60 * 60 * 1000; // 60 min

    /**
     * Written only inside runOnUiThread blocks; this flag and cuentaNoExpirada must both be true
     * before intentarNotificarSiListo logs success.
     */
    private boolean dispositivoActivo = false;
    private boolean cuentaNoExpirada = false;
    /**
     * Ensures the success log fires once per healthy streak; every failure path resets it to false
     * so the next full success logs again.
     */
    private boolean yaNotificado = false;
    /**
     * Set when an expired response arrives, so the next non-expired response knows the account was
     * reactivated and restarts MainActivity.
     */
    private boolean wasExpired = false; // para saber si la cuenta estaba vencida

    // Teléfono de contacto para reactivar la cuenta en caso de expiración
    private String telGuardado;

    @Override
    protected void onResume() {
        super.onResume();
        // Al reanudar la Activity, verificar sesión y comenzar verificaciones
        verificarSesion();
        // verificarSesion already ran both checks right away, so the first scheduled run waits a
        // full interval.
        iniciarVerificacionesPeriodicas();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Al pausar la Activity, detener verificaciones
        detenerVerificacionesPeriodicas();
    }

    /**
     * Verificar si la sesión está iniciada,
     * recuperar datos de usuario y device,
     * y hacer las verificaciones iniciales.
     */
    private void verificarSesion() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to false when the key is missing, so a first launch with empty preferences goes
        // straight to login.
        boolean isLoggedIn = sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false);

        if (!isLoggedIn) {
            // Si no está logueado, redirigir al login
            irAlLogin();
            return;
        }

        // Obtener datos del usuario
        usuario = sharedPreferences.getString(KEY_USUARIO, null);
        deviceID = sharedPreferences.getString(KEY_DEVICE_ID, null);
        // The empty default keeps telGuardado non-null, which the dialog's isEmpty test relies on.
        telGuardado = sharedPreferences.getString(KEY_TEL, ""); // campo tel (opcional)

        // A missing or empty user or device id would produce requests with blank parameters, so
        // any leftover session keys are cleared and the user must log in again.
        if (usuario == null || deviceID == null || usuario.isEmpty() || deviceID.isEmpty()) {
            Toast.makeText(this,
                    "No se encontraron datos de usuario y dispositivo. Inicia sesión nuevamente.",
                    Toast.LENGTH_SHORT).show();
            cerrarSesion();
            irAlLogin();
            return;
        }

        // Hacer verificaciones iniciales
        verificarDispositivo();
        verificarFecha();
    }

    // Iniciar las verificaciones periódicas
    private void iniciarVerificacionesPeriodicas() {
        // removeCallbacks in onPause drops every pending post of these runnables, so repeated
        // pause and resume cycles do not stack extra schedules.
        handlerDevice.postDelayed(runnableDevice, INTERVALO_VERIF_DEVICE);
        handlerFecha.postDelayed(runnableFecha, INTERVALO_VERIF_FECHA);
    }

    // Detener las verificaciones periódicas
    private void detenerVerificacionesPeriodicas() {
        handlerDevice.removeCallbacks(runnableDevice);
        handlerFecha.removeCallbacks(runnableFecha);
    }

    // Runnable para verificar dispositivo
    private final Runnable runnableDevice = new Runnable() {
        @Override
        public void run() {
            verificarDispositivo();
            // Reschedules itself right after starting the check; verificarDispositivo only spawns
            // a thread, so the interval counts from start to start.
            handlerDevice.postDelayed(this, INTERVALO_VERIF_DEVICE);
        }
    };

    // Runnable para verificar fecha/expiración
    private final Runnable runnableFecha = new Runnable() {
        @Override
        public void run() {
            verificarFecha();
            handlerFecha.postDelayed(this, INTERVALO_VERIF_FECHA);
        }
    };

    /**
     * Verifica el dispositivo con el servidor; si fue desactivado,
     * cierra la sesión y avisa a la subclase.
     */
    private void verificarDispositivo() {
        new Thread(() -> {
            // Uri.encode percent-escapes both values, for example an '@' in the user value becomes
            // %40, so they cannot break the query string.
            String url = "https://api.tv-service.example/app/apis-protect/verificar_device.php?device="
                    + Uri.encode(deviceID) + "&usuario=" + Uri.encode(usuario);

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    // The body is matched by substring, not parsed; if both markers appear, the
                    // deactivated branch wins because it is tested first, and if neither appears
                    // the device counts as inactive.
                    boolean activo = responseBody.contains("dispositivo_activo");
                    boolean desactivado = responseBody.contains("dispositivo_desactivado");

                    runOnUiThread(() -> {
                        if (desactivado) {
                            // Se cerró la sesión en otro dispositivo
                            Toast.makeText(this,
                                    "Se cerró la sesión desde otro dispositivo, por favor vuelva a ingresar",
                                    Toast.LENGTH_LONG).show();
                            // Order matters: preferences are cleared first, then the subclass is
                            // told, then irAlLogin finishes this activity.
                            cerrarSesion();
                            onSesionCerradaDesdeOtroDispositivo();
                            irAlLogin();
                            dispositivoActivo = false;
                            yaNotificado = false;
                        } else if (activo) {
                            dispositivoActivo = true;
                            intentarNotificarSiListo();
                        } else {
                            dispositivoActivo = false;
                            yaNotificado = false;
                        }
                    });
                } else {
                    // A non-2xx status resets both flags, so the success log needs a fresh
                    // positive answer.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Error al verificar dispositivo (HTTP)", Toast.LENGTH_SHORT).show();
                        dispositivoActivo = false;
                        yaNotificado = false;
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "Error de conexión al verificar dispositivo", Toast.LENGTH_SHORT).show();
                    dispositivoActivo = false;
                    yaNotificado = false;
                });
            }
        }).start();
    }

    /**
     * Verifica la expiración de la cuenta y guarda tel, plan y días restantes.
     */
    private void verificarFecha() {
        new Thread(() -> {
            String url = "https://api.tv-service.example/fecha.php?gmail=" + Uri.encode(usuario);

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();

                    // Expiry needs both substrings, for example a body containing "status":"error"
                    // and "restan":"null" with null quoted as text; any other body takes the
                    // non-expired branch.
                    boolean cuentaExpirada = responseBody.contains("\"status\":\"error\"")
                            && responseBody.contains("\"restan\":\"null\"");

                    String tell = "";
                    String plan = "";
                    String restan = "";

                    try {
                        // Expects a top-level JSON array; an object or malformed body throws, is
                        // caught, and leaves tell, plan and restan empty. An empty array also
                        // leaves restan empty, while a missing key yields the text "null".
                        JSONArray jsonArray = new JSONArray(responseBody);
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            tell   = jsonObject.optString("tell", "");
                            plan   = jsonObject.optString("plan", "");
                            restan = jsonObject.optString("restan", "null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Creamos finales para usarlas en el lambda
                    String finalRestan = restan;
                    String finalTell = tell;
                    String finalPlan = plan;

                    runOnUiThread(() -> {
                        if (cuentaExpirada) {
                            // Cuenta expirada
                            TextView tvDias = findViewById(R.id.tvDias);
                            if (tvDias != null) {
                                tvDias.setText("Expiró");
                            }
                            onCuentaExpirada();
                            mostrarDialogCuentaExpirada(usuario, telGuardado);

                            cuentaNoExpirada = false;
                            yaNotificado = false;
                            // MARCA COMO EXPIRADA
                            wasExpired = true;

                        } else {
                            TextView tvDias = findViewById(R.id.tvDias);
                            // The label changes only when restan is not the text "null": "12"
                            // shows "12 días", while an empty or non-numeric value fails parseInt
                            // and shows "Desconocido".
                            if (tvDias != null && finalRestan != null && !"null".equals(finalRestan)) {
                                try {
                                    int dias = Integer.parseInt(finalRestan);
                                    tvDias.setText(dias + " días");
                                } catch (NumberFormatException e) {
                                    tvDias.setText("Desconocido");
                                }
                            }

                            // Guardar tel, plan y restan en SharedPreferences
                            SharedPreferences.Editor editor =
                                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                            // Empty values and the literal text "null" count as absent, so a
                            // sparse response never overwrites a phone or plan saved earlier.
                            if (finalTell != null && !finalTell.isEmpty() && !"null".equals(finalTell)) {
                                editor.putString(KEY_TEL, finalTell);
                                telGuardado = finalTell;
                            }
                            if (finalPlan != null && !finalPlan.isEmpty() && !"null".equals(finalPlan)) {
                                editor.putString("PLAN", finalPlan);
                            }
                            if (finalRestan != null && !finalRestan.isEmpty() && !"null".equals(finalRestan)) {
                                try {
                                    int dias = Integer.parseInt(finalRestan);
                                    editor.putInt("restan", dias);
                                    // The fetch time is stored next to the day count, so whoever
                                    // reads "restan" can tell how old it is.
                                    editor.putLong("restan_obtenido_el", System.currentTimeMillis());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            // All the puts are written in one asynchronous apply; if nothing was
                            // put, the call changes nothing.
                            editor.apply();

                            // Cuenta no expirada => si antes estaba expirada, reiniciar MainActivity
                            cuentaNoExpirada = true;
                            // wasExpired is cleared before the restart so that the toast and the
                            // restart happen once per expired-to-active transition.
                            if (wasExpired) {
                                wasExpired = false; // para no volver a notificar
                                Toast.makeText(this, "¡Tu cuenta ha sido reactivada!", Toast.LENGTH_SHORT).show();
                                reiniciarMainActivity();
                            }

                            intentarNotificarSiListo();
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Error al obtener fecha (HTTP)", Toast.LENGTH_SHORT).show();
                        // An HTTP error marks the account as not confirmed, which blocks the
                        // success log until a later good response.
                        cuentaNoExpirada = false;
                        yaNotificado = false;
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "Error de conexión al obtener fecha", Toast.LENGTH_SHORT).show();
                    cuentaNoExpirada = false;
                    yaNotificado = false;
                });
            }
        }).start();
    }

    /**
     * Metodo que reinicia la actividad si se reactivó la cuenta.
     */
    private void reiniciarMainActivity() {
        // The new MainActivity instance goes through onResume again, so it reloads the session and
        // restarts both checks from scratch.
        finish();
        Intent intent = new Intent(Verificaciones.this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Si dispositivo + cuenta están OK, lo registra una sola vez en el log.
     */
    private void intentarNotificarSiListo() {
        Log.d("Verificaciones", "intentarNotificarSiListo - dispositivoActivo: "
                + dispositivoActivo + ", cuentaNoExpirada: " + cuentaNoExpirada
                + ", yaNotificado: " + yaNotificado);
        // Example: device true, account true and yaNotificado false logs once and sets
        // yaNotificado; later cycles with the same results skip the log until some failure resets
        // it.
        if (dispositivoActivo && cuentaNoExpirada && !yaNotificado) {
            yaNotificado = true;
            Log.d("Verificaciones", "Ejemplo: verificación completada con éxito");
        }
    }

    /**
     * Mostrar un diálogo en caso de que la cuenta expire.
     */
    private void mostrarDialogCuentaExpirada(String gmail, String telefono) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cuenta Expirada");
        builder.setMessage("La cuenta asociada a " + gmail
                + " ha expirado. Activa tu cuenta o vuelve a cargar para verificar si se ha reactivado.");

        builder.setPositiveButton("Activar cuenta", (dialog, which) -> {
            if (telefono != null && !telefono.isEmpty()) {
                // Removes plus signs, dashes and spaces, for example "+54 9 11-1234" becomes
                // "549111234", the digits-only form the chat link needs.
                String telLimpio = telefono.replace("+", "")
                        .replace("-", "")
                        .replace(" ", "");
                String mensaje = "Hola, mi cuenta ha expirado y necesito re-activarla.";
                String mensajeEncode = Uri.encode(mensaje);
                String urlWhatsapp = "https://wa.me/" + telLimpio + "?text=" + mensajeEncode;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlWhatsapp));
                // Starts the intent only when some installed app can handle it, so startActivity
                // is not called without a matching activity.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "No se encontró una app para abrir WhatsApp", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "No se tiene un número de teléfono guardado", Toast.LENGTH_SHORT).show();
            }
        });

        // "Volver a cargar" => provoca la verificación otra vez
        builder.setNegativeButton("Volver a cargar", (dialog, which) -> {
            // Cerrar el diálogo
            dialog.dismiss();
            // Realizar de nuevo las verificaciones
            verificarDispositivo();
            // Runs both checks again; a still-expired answer shows a new dialog, and a reactivated
            // account triggers the restart in verificarFecha.
            verificarFecha();
        });

        // Back and outside taps cannot dismiss the dialog, so the user has to choose one of the
        // two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Limpia la sesión del usuario en SharedPreferences.
     */
    private void cerrarSesion() {
        SharedPreferences.Editor editor =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        // Clears the login flag and removes every key this class writes, plus "idv" and
        // "cuentaCreada", so the next verificarSesion sends the user to login.
        editor.putBoolean(KEY_IS_LOGGED_IN, false);
        editor.remove(KEY_USUARIO);
        editor.remove(KEY_DEVICE_ID);
        editor.remove("idv");
        editor.remove("cuentaCreada");
        editor.remove(KEY_TEL);
        editor.remove("PLAN");
        editor.remove("restan");
        editor.remove("restan_obtenido_el");
        editor.apply();
    }

    /**
     * Redirige al usuario a la pantalla de login, quitando la Activity actual.
     */
    private void irAlLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from login cannot
        // return to a screen of the closed session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Hook que se invoca si la cuenta expiró,
     * para que la subclase gestione la UI extra (si lo requiere).
     */
    protected abstract void onCuentaExpirada();

    /**
     * Hook que se invoca si se cerró sesión en otro dispositivo,
     * para que la subclase lo sepa (ocultar UI, etc.).
     */
    protected abstract void onSesionCerradaDesdeOtroDispositivo();


    // Constantes para SharedPreferences
    private static final String PREFS_NAME = "MisPreferencias";
    /**
     * These keys are read by verificarSesion, written by verificarFecha (KEY_TEL) and removed by
     * cerrarSesion, so renaming one must change every place that uses it.
     */
    private static final String KEY_USUARIO = "usuario";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TEL = "tel";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
}
