/*
 * Shows the login form, or jumps straight to MainActivity when a stored flag says a session
 * already exists. A login attempt runs as a chain of asynchronous OkHttp calls whose callbacks
 * return to the UI thread through runOnUiThread. It posts the credentials together with the
 * Android ID and the manufacturer and model. On success it saves the session to SharedPreferences,
 * fetches the remaining days and then opens MainActivity in every outcome of that fetch. When the
 * server reports too many devices, it lists the account's devices in a dialog, deletes the chosen
 * one and retries the login with the credentials kept in fields.
 */
package com.velnorex.androidtv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Same file name and key names that PreferencesManager reads, so values written here are
     * visible there.
     */
    private static final String PREFS_NAME = "MisPreferencias";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USUARIO = "usuario";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * This key and KEY_IDV are also used as the JSON field names read from the login response in
     * guardarDatosSesion.
     */
    private static final String KEY_CUENTA_CREADA = "cuentaCreada";
    private static final String KEY_IDV = "idv";

    private final String URL_LOGIN = "https://api.streamhub.example/digitalplay/apis-protect/validarusuario.php";
    private final String URL_SESIONES_ACTIVAS = "https://api.streamhub.example/digitalplay/apis-protect/sesiones_activas_api.php";
    private final String URL_ELIMINAR_DEVICE = "https://api.streamhub.example/digitalplay/api/eliminar_device.php";

    /**
     * The email is appended URL-encoded in verificarFechaInmediata, so this constant must keep
     * ending in "gmail=".
     */
    private static final String URL_VERIFICAR_FECHA = "https://api.streamhub.example/fecha.php?gmail=";

    private TextInputEditText etEmail, etPassword;
    private View btnLogin;


    private OkHttpClient client;

    /**
     * Sent as the "id" form field on every login attempt and stored as the session's device_id;
     * eliminarDevice reaches it through LoginActivity.this because its own parameter has the same
     * name.
     */
    private String deviceID;
    private String model;

    /**
     * These hold the last attempt's trimmed credentials so that callbacks running later (session
     * saving, the days check, the device list and the retry after deleting a device) reuse exactly
     * what was submitted.
     */
    private String usuarioIntento = "";
    private String passwordIntento = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Comprobar si ya iniciaste sesión previamente
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false);
        // The flag is set only by guardarDatosSesion; returning here before setContentView means
        // no views, client or device ID are set up in this case.
        if (isLoggedIn) {
            // Ya hay sesión guardada, ir directamente a MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Si no estamos logueados, continuar con el login
        setContentView(R.layout.activity_login);

        // Obtener IDs (Android ID y modelo)
        deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        model = Build.MANUFACTURER + " " + Build.MODEL;

        // ============================
        //  Referencias UI
        // ============================
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);

        // A single client is shared by every request in this activity.
        client = new OkHttpClient();

        // ============================
        // Comportamiento para el Login
        // ============================
        btnLogin.setOnClickListener(v -> doLogin());

        // Si presionas "Done" en el teclado del Password (en versión móvil),
        // también disparamos el login:
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Lets the keyboard's Done action submit the form, the same as the button.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                return true;
            }
            return false;
        });

        // En Android TV con control remoto, cuando estás en el
        // campo de password y pulsas el “OK”,
        // dispara el evento KeyEvent.KEYCODE_DPAD_CENTER
        etPassword.setOnKeyListener((v, keyCode, event) -> {
            // Reacting only to ACTION_DOWN makes one OK press start one login instead of two (down
            // and up); returning true consumes the event.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // Mismo comportamiento: hacer login
                    doLogin();
                    return true;
                }
            }
            return false;
        });

        // Enfocar el email al iniciar
        etEmail.requestFocus();
    }

    /**
     * Ejecuta la lógica de login: valida campos y llama a ejecutarLogin(...).
     */
    private void doLogin() {
        // Both values are trimmed, so input of only spaces counts as empty and no request is sent.
        usuarioIntento = etEmail.getText().toString().trim();
        passwordIntento = etPassword.getText().toString().trim();

        if (usuarioIntento.isEmpty() || passwordIntento.isEmpty()) {
            Toast.makeText(this, "Por favor, completa todos los campos.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The device ID and model were set in onCreate before any listener could fire.
        ejecutarLogin(usuarioIntento, passwordIntento, deviceID, model);
    }

    private void ejecutarLogin(String usuario, String password, String id, String modelo) {
        FormBody body = new FormBody.Builder()
                .add("usuario", usuario)
                .add("password", password)
                .add("id", id)
                .add("modelo", modelo)
                .build();

        Request request = new Request.Builder()
                .url(URL_LOGIN)
                .post(body)
                .build();

        // The callbacks run on an OkHttp worker thread, so every Toast and UI step is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                        "Error de conexión: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status is reported as invalid credentials, whatever the actual
                // cause.
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                            "Usuario o contraseña inválida.", Toast.LENGTH_SHORT).show());
                    return;
                }

                // string() reads the whole body and closes it, so no separate close is needed on
                // this path.
                String respuesta = response.body().string();
                try {
                    // The result is expected under a "response" object; if it is missing or the
                    // body is not JSON, the catch below shows a parse error toast.
                    JSONObject jsonResponse = new JSONObject(respuesta).getJSONObject("response");
                    // A missing msg becomes "", which falls to the default branch as an
                    // authentication error.
                    String msg = jsonResponse.optString("msg", "");

                    runOnUiThread(() -> {
                        switch (msg) {
                            case "success_login":
                            case "dispositivo_activo":
                                // Éxito (primer login o el mismo dispositivo ya estaba guardado)
                                Toast.makeText(LoginActivity.this, "Inicio de sesión exitoso", Toast.LENGTH_SHORT).show();
                                guardarDatosSesion(jsonResponse);
                                // The session is saved first, so even if the days check fails, the
                                // navigation it always performs leads to a logged-in state.
                                verificarFechaInmediata(() -> navegarAMain());
                                break;
                            case "dispositivos_superados":
                                // Límite de dispositivos alcanzado, obtenemos la lista de sesiones activas
                                Toast.makeText(LoginActivity.this, "Límite de dispositivos alcanzado. Cargando sesiones activas...", Toast.LENGTH_SHORT).show();
                                // Uses the email of this attempt; the password stays in
                                // passwordIntento for the retry in eliminarDevice.
                                obtenerSesionesActivas(usuarioIntento);
                                break;
                            default:
                                Toast.makeText(LoginActivity.this, "Error de autenticación.", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                            "Error al parsear la respuesta: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Obtiene los datos de usuario (id, cuentaCreada, etc.) y los guarda en SharedPreferences.
     */
    private void guardarDatosSesion(JSONObject response) {
        // Missing fields are stored as empty strings rather than left unset.
        String userIDV = response.optString(KEY_IDV, "");
        String userCuentaCreada = response.optString(KEY_CUENTA_CREADA, "");

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Setting this flag makes the next onCreate skip the form and open MainActivity directly.
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USUARIO, usuarioIntento);
        editor.putString(KEY_DEVICE_ID, deviceID);
        editor.putString(KEY_IDV, userIDV);
        editor.putString(KEY_CUENTA_CREADA, userCuentaCreada);
        // apply writes asynchronously; the values are already visible in memory to other readers
        // of the same preferences.
        editor.apply();
    }


    /**
     * Llama a la API que devuelve "restan" y guarda ese valor en SharedPreferences.
     * @param onSuccess Runnable a ejecutar (por ej. navegarAMain()) en el hilo principal,
     *                  tanto si la verificación sale bien como si falla.
     */
    private void verificarFechaInmediata(Runnable onSuccess) {
        // Uri.encode escapes characters such as @ and + in the email so they cannot break the
        // query string.
        String urlVerificarFecha = URL_VERIFICAR_FECHA + Uri.encode(usuarioIntento);
        Request request = new Request.Builder()
                .url(urlVerificarFecha)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // En caso de error de red, notificamos y pasamos igualmente
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this,
                            "No se pudo verificar días restantes: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                    // Aún en caso de error, navegamos
                    onSuccess.run();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status still runs onSuccess after the toast, so navigation happens in
                // every outcome of this request.
                if (!response.isSuccessful()) {
                    // Error: algo salió mal en el servidor
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this,
                                "Error del servidor al verificar días restantes.",
                                Toast.LENGTH_SHORT).show();
                        // navegamos igualmente
                        onSuccess.run();
                    });
                    return;
                }

                // The body is inspected as raw text first because an expired account is recognised
                // by substring match, not by parsing.
                String verificationBody = response.body().string();

                // Vemos si en el JSON viene "restan":"null" con "status":"error"
                // para detectar que la cuenta está expirada
                if (verificationBody.contains("\"status\":\"error\"") &&
                        verificationBody.contains("\"restan\":\"null\"")) {

                    // CUENTA EXPIRADA -> Mostramos Toast y navegamos
                    runOnUiThread(() -> {
                        // In this branch the stored restan value is left untouched before
                        // navigating.
                        Toast.makeText(LoginActivity.this,
                                "La cuenta parece expirada (restan=null).",
                                Toast.LENGTH_SHORT).show();
                        onSuccess.run();
                    });
                    return;
                }

                // Intentar leer [{"restan":"2"}] o similar
                try {
                    // Expects an array whose first element holds "restan"; an empty array stores
                    // nothing, and a body that is not an array is caught below.
                    JSONArray jsonArray = new JSONArray(verificationBody);
                    if (jsonArray.length() > 0) {
                        JSONObject obj = jsonArray.getJSONObject(0);
                        String restanStr = obj.optString("restan", "null");
                        // Guardamos en preferencias
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // A missing value, the text "null" or an empty string is all stored as 0
                        // days.
                        if (restanStr == null || "null".equals(restanStr) || restanStr.isEmpty()) {
                            editor.putInt("restan", 0);
                        } else {
                            // parse numérico
                            try {
                                // A number such as "2" is stored as 2 under the same "restan" key
                                // that PreferencesManager.getRestan reads; non-numeric text such
                                // as "2d" throws and is stored as 0.
                                int numero = Integer.parseInt(restanStr);
                                editor.putInt("restan", numero);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                editor.putInt("restan", 0);
                            }
                        }
                        editor.apply();
                    }
                } catch (Exception e) {
                    // Parse failures are only logged; the code after this block still navigates.
                    e.printStackTrace();
                    // Si falla el parse, seguimos igual
                }

                // En cualquier otro caso -> Llamamos a onSuccess (navegar a Main)
                runOnUiThread(onSuccess);
            }
        });
    }

    /**
     * Navega a la MainActivity y cierra este LoginActivity.
     */
    private void navegarAMain() {
        // finish removes the login screen from the back stack, so Back from MainActivity does not
        // return here.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void obtenerSesionesActivas(String usuario) {
        // The list is looked up by email only, without the password.
        String url = URL_SESIONES_ACTIVAS + "?correo=" + Uri.encode(usuario);
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                        "Error obteniendo sesiones activas: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                            "Error del servidor al obtener sesiones activas.", Toast.LENGTH_SHORT).show());
                    return;
                }
                String respStr = response.body().string();
                try {
                    // Only the first object of the returned array is read.
                    JSONArray arr = new JSONArray(respStr);
                    if (arr.length() > 0) {
                        JSONObject obj = arr.getJSONObject(0);
                        ArrayList<String> devices = new ArrayList<>();
                        ArrayList<String> deviceIds = new ArrayList<>();
                        // Slots device1 to device3 are checked, and empty or null slots are
                        // skipped. For example, with only device1 and device3 filled, the list has
                        // two entries and position 1 maps to device3's ID.
                        for (int i = 1; i <= 3; i++) {
                            String deviceKey = "device" + i;
                            String modeloKey = "modelo" + i;
                            // deviceIds is kept parallel to devices so that the dialog position
                            // selects the raw ID, not the display text "id (model)".
                            if (obj.has(deviceKey) && !obj.isNull(deviceKey)) {
                                String deviceID = obj.getString(deviceKey);
                                String modelo = obj.optString(modeloKey, "N/A");
                                devices.add(deviceID + " (" + modelo + ")");
                                deviceIds.add(deviceID);
                            }
                        }
                        // The lists are filled on the worker thread and only read afterwards on
                        // the UI thread.
                        runOnUiThread(() -> {
                            if (devices.isEmpty()) {
                                Toast.makeText(LoginActivity.this,
                                        "No hay dispositivos para mostrar.", Toast.LENGTH_SHORT).show();
                            } else {
                                mostrarDialogDispositivos(devices, deviceIds);
                            }
                        });
                    } else {
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                                "No se encontraron sesiones activas.", Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                            "Error parseando sesiones activas: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    private void mostrarDialogDispositivos(ArrayList<String> devices, ArrayList<String> deviceIds) {
        CharSequence[] items = devices.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Dispositivos activos");
        // -1 starts with no row checked, and a null listener means a tap only marks a row; the
        // action happens in the positive button.
        builder.setSingleChoiceItems(items, -1, null);
        builder.setPositiveButton("Eliminar", (dialog, which) -> {
            // Reads the checked row when Eliminar is pressed; it stays -1 if the user never tapped
            // a row.
            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            if (selectedPosition >= 0) {
                // The position indexes deviceIds because it was built in the same order as
                // devices.
                String selectedDevice = deviceIds.get(selectedPosition);
                eliminarDevice(selectedDevice);
            } else {
                Toast.makeText(LoginActivity.this,
                        "No se seleccionó ningún dispositivo.", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void eliminarDevice(String deviceID) {
        FormBody body = new FormBody.Builder()
                .add("id", deviceID)
                .build();
        Request request = new Request.Builder()
                .url(URL_ELIMINAR_DEVICE)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                        "Error al eliminar dispositivo: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is not needed, so it is closed at once; isSuccessful only checks the
                // status code, which stays available after closing.
                response.close();
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this,
                            "Error del servidor al eliminar dispositivo.", Toast.LENGTH_SHORT).show());
                    return;
                }
                // After a deletion the same credentials and this device's ID are submitted again,
                // so a freed slot can lead straight to success_login.
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this,
                            "Dispositivo eliminado con éxito.", Toast.LENGTH_SHORT).show();
                    // Reintentar el login automáticamente
                    ejecutarLogin(usuarioIntento, passwordIntento, LoginActivity.this.deviceID, model);
                });
            }
        });
    }
}
