/*
 * Wraps the same private SharedPreferences file and key names that LoginActivity writes, so
 * session data saved at login can be read back here. It also stores the remaining days with the
 * time they were saved, the PIN, the last channel and the favorite channels. One editor is created
 * in the constructor and reused, and every save method ends with apply, which writes
 * asynchronously.
 */
package com.velnorex.androidtv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PreferencesManager {

    private static final String PREFS_NAME = "MisPreferencias";

    // Claves
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USUARIO = "usuario";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CUENTA_CREADA = "cuentaCreada";
    private static final String KEY_TEL = "tel";
    private static final String KEY_PLAN = "PLAN";

    // Días restantes
    private static final String KEY_RESTAN = "restan";
    /**
     * Written only by saveRestan as System.currentTimeMillis(); reads return 0 when it was never
     * set.
     */
    private static final String KEY_RESTAN_OBTENIDO_EL = "restan_obtenido_el";

    private static final String KEY_PIN = "pin_adultos";
    private static final String KEY_LAST_CHANNEL = "ultimo_canal";
    private static final String KEY_FAVORITES = "canales_favoritos";

    private final SharedPreferences prefs;
    /**
     * Reused by every save method; each method applies its own changes, so no edit is left pending
     * between calls.
     */
    private final SharedPreferences.Editor editor;

    public PreferencesManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public String getUserEmail() {
        return prefs.getString(KEY_USUARIO, "");
    }
    public String getDeviceID() {
        return prefs.getString(KEY_DEVICE_ID, "");
    }
    public String getCuentaCreada() {
        return prefs.getString(KEY_CUENTA_CREADA, "");
    }
    public String getTel() {
        return prefs.getString(KEY_TEL, "");
    }
    public String getPlan() {
        return prefs.getString(KEY_PLAN, "");
    }
    public int getRestan() {
        // -1 means nothing is stored yet, which differs from the 0 that LoginActivity writes for a
        // missing, null or non-numeric count.
        return prefs.getInt(KEY_RESTAN, -1);
    }
    public long getRestanObtenidoEl() {
        return prefs.getLong(KEY_RESTAN_OBTENIDO_EL, 0);
    }
    public String getPIN() {
        return prefs.getString(KEY_PIN, "");
    }
    public int getLastChannel() {
        return prefs.getInt(KEY_LAST_CHANNEL, 0);
    }
    /**
     * Parses the comma-joined text from saveFavorites. For example, "3,x,7" gives {3, 7} because
     * tokens that fail Integer.parseInt are skipped, and an empty string gives an empty set.
     */
    public Set<Integer> getFavorites() {
        String favStr = prefs.getString(KEY_FAVORITES, "");
        Set<Integer> favSet = new HashSet<>();
        if (!favStr.isEmpty()) {
            String[] parts = favStr.split(",");
            for (String p : parts) {
                try {
                    favSet.add(Integer.parseInt(p));
                } catch (NumberFormatException ignored) {}
            }
        }
        return favSet;
    }

    public void saveUserSession(String email, String deviceId, String cuentaCreada) {
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USUARIO, email);
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.putString(KEY_CUENTA_CREADA, cuentaCreada);
        editor.apply();
    }

    public void saveRestan(int restan) {
        editor.putInt(KEY_RESTAN, restan);
        editor.putLong(KEY_RESTAN_OBTENIDO_EL, System.currentTimeMillis());
        editor.apply();
    }
    public void saveTel(String tel) {
        editor.putString(KEY_TEL, tel);
        editor.apply();
    }
    public void savePlan(String plan) {
        editor.putString(KEY_PLAN, plan);
        editor.apply();
    }
    public void setPIN(String pin) {
        editor.putString(KEY_PIN, pin);
        editor.apply();
    }
    public void saveLastChannel(int index) {
        editor.putInt(KEY_LAST_CHANNEL, index);
        editor.apply();
    }
    public void saveFavorites(Set<Integer> favorites) {
        // Joins the IDs with commas in the set's iteration order, for example {3, 7} as "3,7"; an
        // empty set stores "", which getFavorites reads back as empty.
        StringBuilder sb = new StringBuilder();
        for (Integer fav : favorites) {
            if (sb.length() > 0) sb.append(",");
            sb.append(fav);
        }
        editor.putString(KEY_FAVORITES, sb.toString());
        editor.apply();
    }
    public void clearSession() {
        // Removes every key in the file, not only the login keys, so the PIN, favorites, last
        // channel and remaining days are reset as well.
        editor.clear().apply();
    }
}
