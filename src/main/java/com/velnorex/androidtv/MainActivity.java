package com.velnorex.androidtv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Verificaciones
        implements
        CategoryAdapter.OnCategorySelectedListener,
        ChannelAdapter.OnChannelSelectedListener,
        ChannelAdapter.OnChannelLongPressListener {

    private static final String CHANNELS_URL = "http://cdn.streams.example/listaplay.json";
    private PreferencesManager preferencesManager;

    private StringBuilder channelNumberInput = new StringBuilder();
    private final Runnable channelInputTimeoutRunnable = this::finalizeChannelInput;
    private static final int CHANNEL_INPUT_DELAY = 5000;
    private static final int CONTROLLER_HIDE_DELAY = 5000;

    private String currentPackageName;
    private String currentVersionName;
    private int currentVersionCode;

    private StyledPlayerView playerView;

    private View panelContainer;
    private RecyclerView recyclerCategories;
    private RecyclerView recyclerChannels;
    private TextView tvChannelInput;
    private LinearLayout daysInfoOverlay;
    private TextView tvDaysInfo;

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    private List<String> categories;
    private List<Channel> currentChannels;
    private List<Channel> allChannels;
    private List<Channel> ajustesList;

    private ExoPlayer exoPlayer;
    private DefaultTrackSelector trackSelector;

    private String videoUrl;
    private String drmLicense;
    private String typeDrm;
    private String headersJson;
    private String transmissionHtml;
    private String regexPattern;

    private long resumePosition = 0;
    private int globalChannelIndex = -1;
    private String currentCategory = "TODOS";
    private Set<Integer> favoritesSet;
    private String deviceid;

    private final Handler hideControllerHandler = new Handler(Looper.getMainLooper());
    private static final String URL_ELIMINAR_DEVICE = "https://api.service.example/app/api/eliminar_device.php";
    private Map<String, String> requestHeaders;

    private final Runnable hideControllerRunnable = () -> {
        if (playerView != null) {
            playerView.hideController();
        }
    };
    private String emailUsuario;

    // Runnable para ocultar daysInfoOverlay después de 3 segundos
    private final Runnable hideDaysOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (daysInfoOverlay != null) {
                daysInfoOverlay.setVisibility(View.GONE);
            }
        }
    };

    private void iniciarOcultamientoControlador() {
        hideControllerHandler.removeCallbacks(hideControllerRunnable);
        hideControllerHandler.postDelayed(hideControllerRunnable, CONTROLLER_HIDE_DELAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        applyImmersiveMode();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        playerView = findViewById(R.id.player_view);
        panelContainer = findViewById(R.id.panel_container);
        recyclerCategories = findViewById(R.id.recycler_categories);
        recyclerChannels = findViewById(R.id.recycler_channels);
        tvChannelInput = findViewById(R.id.tv_channel_input);

        // Inicializar el overlay de días y el TextView
        daysInfoOverlay = findViewById(R.id.days_info_overlay);
        tvDaysInfo = findViewById(R.id.tv_days_info);


        playerView.setControllerShowTimeoutMs(-1);

        preferencesManager = new PreferencesManager(this);

        deviceid = preferencesManager.getDeviceID();
        emailUsuario = preferencesManager.getUserEmail();
        int restan = preferencesManager.getRestan();


        categories = new ArrayList<>();
        currentChannels = new ArrayList<>();

        categoryAdapter = new CategoryAdapter(categories, this);
        channelAdapter = new ChannelAdapter(currentChannels, this, this);

        recyclerCategories.setLayoutManager(new LinearLayoutManager(this));
        recyclerCategories.setAdapter(categoryAdapter);

        recyclerChannels.setLayoutManager(new LinearLayoutManager(this));
        recyclerChannels.setAdapter(channelAdapter);

        ajustesList = new ArrayList<>();
        ajustesList.add(new Channel(0, "El servicio expira en: " + restan + " dias", "AJUSTES"));
        ajustesList.add(new Channel(0, "Correo: " + emailUsuario, "AJUSTES"));
        ajustesList.add(new Channel(0, "Device ID: " + deviceid, "AJUSTES"));
        ajustesList.add(new Channel(0, "Cerrar sesión", "AJUSTES"));

        favoritesSet = preferencesManager.getFavorites();

        CryptoManager.init(this);
        CryptoManager.loadKeys(new CryptoManager.KeysCallback() {
            @Override
            public void onSuccess() {
                obtenerDatosVersion();
                verificarActualizacion();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(
                        MainActivity.this,
                        "Error llaves: " + e.getMessage(),
                        Toast.LENGTH_SHORT
                ).show();
            }
        });

        // Inicializar ExoPlayer
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(
                new DefaultTrackSelector.ParametersBuilder(this).build()
        );

        cookieClient = getOkHttpClientWithCookies();
        exoPlayer = new ExoPlayer.Builder(this)
                .build();
        playerView.setPlayer(exoPlayer);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && panelContainer.getVisibility() != View.VISIBLE) {
                    forzarFocoEnBarraDeProgreso();
                    iniciarOcultamientoControlador();
                }
            }
        });

        // Mostrar días restantes por 3 segundos
        tvDaysInfo.setText("Te quedan " + restan + " días de servicio");
        daysInfoOverlay.setVisibility(View.VISIBLE);
        daysInfoOverlay.postDelayed(hideDaysOverlayRunnable, 3000);

    }


    @Override
    protected void onPause() {
        super.onPause();

        // Guardar el canal actual
        if (globalChannelIndex >= 0 && globalChannelIndex < allChannels.size()) {
            Channel current = allChannels.get(globalChannelIndex);
            preferencesManager.saveLastChannel(current.number);
        }

        if (exoPlayer != null) {
            resumePosition = exoPlayer.getCurrentPosition();
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (exoPlayer != null) {
            exoPlayer.stop(); // Detiene la reproducción
            // No liberar aquí — solo si App se cierra definitivamente
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Channel current = obtenerElCanalActual();
        if (current != null) {
            tuneChannel(current);
            if (exoPlayer != null) {
                exoPlayer.seekToDefaultPosition();
            }
        }
    }

    private Channel obtenerElCanalActual() {
        if (allChannels == null || allChannels.isEmpty() || globalChannelIndex < 0 || globalChannelIndex >= allChannels.size()) {
            return null;
        }
        return allChannels.get(globalChannelIndex);
    }

    private void obtenerDatosVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentPackageName = packageInfo.packageName;
            currentVersionName = packageInfo.versionName;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentVersionCode = (int) packageInfo.getLongVersionCode();
            } else {
                currentVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            currentPackageName = getPackageName();
            currentVersionName = "1.0.0";
            currentVersionCode = 100;
        }
    }

    private void verificarActualizacion() {
        new Thread(() -> {
            String urlString = "https://api.service.example/update/index.php"
                    + "?paquete=" + currentPackageName
                    + "&versionname=" + currentVersionName
                    + "&versioncode=" + currentVersionCode;

            Request request = new Request.Builder().url(urlString).build();

            try (Response response = updateClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JSONObject jsonResponse;
                    try {
                        JSONArray jsonArray = new JSONArray(responseBody);
                        jsonResponse = jsonArray.getJSONObject(0);
                    } catch (Exception e) {
                        jsonResponse = new JSONObject(responseBody);
                    }

                    String resultado = jsonResponse.optString("response", "");
                    if ("desactualizado".equals(resultado)) {
                        String apkUrl = jsonResponse.optString("url", "");
                        runOnUiThread(() -> descargarEInstalar(apkUrl));
                    } else {
                        runOnUiThread(this::loadAllChannelsFromUrl);
                    }
                } else {
                    runOnUiThread(this::loadAllChannelsFromUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(this::loadAllChannelsFromUrl);
            }
        }).start();
    }

    private void descargarEInstalar(String urlApk) {
        new Thread(() -> {
            File archivoApk = descargarAPK(urlApk);
            if (archivoApk != null && archivoApk.exists()) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "Descarga completa. Instalando...", Toast.LENGTH_SHORT).show();
                    instalarAPK(archivoApk);
                });
            } else {
                runOnUiThread(() -> {
                    Toast.makeText(this, "No se pudo descargar la actualización", Toast.LENGTH_SHORT).show();
                    loadAllChannelsFromUrl();
                });
            }
        }).start();
    }

    private File descargarAPK(String urlApk) {
        try {
            URL url = new URL(urlApk);
            URLConnection conexion = url.openConnection();
            conexion.connect();
            InputStream input = new BufferedInputStream(conexion.getInputStream());

            File dir = getExternalFilesDir(null);
            File archivoApk = new File(dir, "update.apk");
            FileOutputStream output = new FileOutputStream(archivoApk);

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            output.flush();
            output.close();
            input.close();

            return archivoApk;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void instalarAPK(File archivo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", archivo);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(archivo);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No se pudo iniciar la instalación.", Toast.LENGTH_SHORT).show();
            loadAllChannelsFromUrl();
        }
    }

    private void loadAllChannelsFromUrl() {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(CHANNELS_URL).build();
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String jsonStr = response.body().string();
                    Gson gson = new Gson();
                    CategoryJSON[] categoriesJson = gson.fromJson(jsonStr, CategoryJSON[].class);
                    // Built here; allChannels and the adapters' lists change on the main thread
                    List<Channel> loadedChannels = new ArrayList<>();
                    List<String> loadedCategories = new ArrayList<>();
                    loadedCategories.add("TODOS");
                    loadedCategories.add("FAVORITOS");
                    loadedCategories.add("AJUSTES");
                    String plan = preferencesManager.getPlan();
                    if (plan != null && plan.equals("1")) {
                        loadedCategories.add("ADULTOS XXX 18+");
                    }
                    int channelNumber = 1000;
                    for (CategoryJSON c : categoriesJson) {
                        loadedCategories.add(c.name);
                        for (ChannelJSON channelJson : c.lista) {
                            // Desencriptar para reproductor
                            String decryptedUri = null;
                            if (channelJson.uri != null && !channelJson.uri.isEmpty()) {
                                decryptedUri = CryptoManager.decrypt(channelJson.uri);
                            }
                            String decryptedDrmLicense = null;
                            if (channelJson.drm_license_url != null && !channelJson.drm_license_url.isEmpty()) {
                                decryptedDrmLicense = CryptoManager.decrypt(channelJson.drm_license_url);
                            }
                            String decryptedHeadersStr = null;
                            if (channelJson.headers != null && !channelJson.headers.isEmpty()) {
                                decryptedHeadersStr = CryptoManager.decrypt(channelJson.headers);
                            }
                            String decryptedTransmissionHtml = null;
                            if (channelJson.transmission_html != null && !channelJson.transmission_html.isEmpty()) {
                                decryptedTransmissionHtml = CryptoManager.decrypt(channelJson.transmission_html);
                            }
                            String decryptedRegex = null;
                            if (channelJson.regex_pattern != null && !channelJson.regex_pattern.isEmpty()) {
                                decryptedRegex = CryptoManager.decrypt(channelJson.regex_pattern);
                            }
                            Channel newChannel = new Channel(channelNumber++, channelJson.name, c.name);
                            newChannel.icon = channelJson.icon;
                            newChannel.drmScheme = channelJson.drm_scheme;
                            newChannel.uriDecrypted = decryptedUri;
                            newChannel.drmLicenseUrlDecrypted = decryptedDrmLicense;
                            newChannel.transmissionHtmlDecrypted = decryptedTransmissionHtml;
                            newChannel.regexPatternDecrypted = decryptedRegex;
                            // Procesar headers
                            if (decryptedHeadersStr != null && !decryptedHeadersStr.isEmpty()) {
                                String headersStr = decryptedHeadersStr.trim();

                                if (headersStr.startsWith("\"") && headersStr.endsWith("\"")) {
                                    headersStr = headersStr.substring(1, headersStr.length() - 1);
                                }

                                Type type = new TypeToken<List<Map<String, String>>>(){}.getType();
                                List<Map<String, String>> parsedHeaders = gson.fromJson(headersStr, type);

                                newChannel.headersDecrypted = headersStr; // (como JSON ya válido)
                                newChannel.headersList = parsedHeaders;
                            } else {
                                newChannel.headersList = new ArrayList<>();
                                newChannel.headersDecrypted = "";
                            }
                            loadedChannels.add(newChannel);
                        }
                    }
                    runOnUiThread(() -> {
                        allChannels = loadedChannels;
                        categories.clear();
                        categories.addAll(loadedCategories);
                        Set<Integer> favs = preferencesManager.getFavorites();
                        for (Channel c : allChannels) {
                            c.isFavorite = favs.contains(c.number);
                        }
                        categoryAdapter.notifyDataSetChanged();

                        int lastChannel = preferencesManager.getLastChannel();
                        if (lastChannel != 0) {
                            Channel restored = null;
                            for (Channel ch : allChannels) {
                                if (ch.number == lastChannel) {
                                    restored = ch;
                                    break;
                                }
                            }
                            if (restored != null) {
                                filterChannelsByCategory(restored.category);
                                globalChannelIndex = allChannels.indexOf(restored);
                                if (globalChannelIndex < 0) globalChannelIndex = 0;
                                tuneChannel(restored);
                                currentCategory = restored.category;
                                return;
                            } else {
                                filterChannelsByCategory("TODOS");
                                if (!currentChannels.isEmpty()) {
                                    globalChannelIndex = allChannels.indexOf(currentChannels.get(0));
                                    if (globalChannelIndex < 0) globalChannelIndex = 0;
                                    tuneChannel(currentChannels.get(0));
                                    currentCategory = "TODOS";
                                }
                                return;
                            }
                        }
                        filterChannelsByCategory("TODOS");
                        if (!currentChannels.isEmpty()) {
                            globalChannelIndex = allChannels.indexOf(currentChannels.get(0));
                            if (globalChannelIndex < 0) globalChannelIndex = 0;
                            tuneChannel(currentChannels.get(0));
                            currentCategory = "TODOS";
                        }
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Error cargando canales", Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Error de red al cargar canales", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (panelContainer.getVisibility() != View.VISIBLE) {
                showPanel();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (panelContainer.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                hidePanel();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9: {
                int digit = keyCode - KeyEvent.KEYCODE_0;
                channelNumberInput.append(digit);
                updateChannelInputDisplay();
                startChannelInputTimer();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                playerView.showController();
                iniciarOcultamientoControlador();
                forzarFocoEnBarraDeProgreso();
                return true;
            }
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_DPAD_UP: {
                channelUp();
                return true;
            }
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                channelDown();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                showPanel();
                return true;
            }
            case KeyEvent.KEYCODE_F: {
                toggleFavoriteOfSelectedChannel();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showPanel() {
        View progressBar = playerView.findViewById(R.id.exo_progress);
        if (progressBar != null) {
            progressBar.clearFocus();
        }
        panelContainer.setVisibility(View.VISIBLE);
        Channel selectedChannel = null;
        if (globalChannelIndex >= 0 && globalChannelIndex < allChannels.size()) {
            selectedChannel = allChannels.get(globalChannelIndex);
        }
        if (selectedChannel != null) {
            currentCategory = selectedChannel.category;
        }
        final Channel finalSelectedChannel = selectedChannel;
        recyclerCategories.post(() -> {
            int catPos = categories.indexOf(currentCategory);
            if (catPos < 0) catPos = 0;
            LinearLayoutManager lmCat = (LinearLayoutManager) recyclerCategories.getLayoutManager();
            lmCat.scrollToPositionWithOffset(catPos, 0);
            final int finalCatPos = catPos;
            recyclerCategories.post(() -> {
                View catView = recyclerCategories.getLayoutManager().findViewByPosition(finalCatPos);
                if (catView != null) {
                    catView.requestFocus();
                }
                filterChannelsByCategory(currentCategory);
                recyclerChannels.post(() -> {
                    int channelPos = 0;
                    if (finalSelectedChannel != null && currentChannels.contains(finalSelectedChannel)) {
                        channelPos = currentChannels.indexOf(finalSelectedChannel);
                    }
                    LinearLayoutManager lmChan = (LinearLayoutManager) recyclerChannels.getLayoutManager();
                    lmChan.scrollToPositionWithOffset(channelPos, 0);
                    final int posFinal = channelPos;
                    recyclerChannels.post(() -> {
                        View chanView = recyclerChannels.getLayoutManager().findViewByPosition(posFinal);
                        if (chanView != null) {
                            chanView.requestFocus();
                        } else if (!currentChannels.isEmpty()) {
                            recyclerChannels.scrollToPosition(0);
                            recyclerChannels.post(() -> {
                                View firstChild = recyclerChannels.getLayoutManager().findViewByPosition(0);
                                if (firstChild != null) {
                                    firstChild.requestFocus();
                                }
                            });
                        }
                    });
                });
            });
        });
    }

    private void hidePanel() {
        panelContainer.setVisibility(View.GONE);
    }

    private void channelUp() {
        if (allChannels == null || allChannels.isEmpty()) return;
        boolean canPlay = false;
        for (Channel chan : allChannels) {
            if (!"ADULTOS XXX 18+".equalsIgnoreCase(chan.category)) {
                canPlay = true;
                break;
            }
        }
        if (!canPlay) {
            Toast.makeText(this, "No hay canales no-adultos para sintonizar", Toast.LENGTH_SHORT).show();
            return;
        }
        do {
            globalChannelIndex--;
            if (globalChannelIndex < 0) {
                globalChannelIndex = allChannels.size() - 1;
            }
        } while ("ADULTOS XXX 18+".equalsIgnoreCase(allChannels.get(globalChannelIndex).category));
        tuneChannel(allChannels.get(globalChannelIndex));
        currentCategory = allChannels.get(globalChannelIndex).category;
    }

    private void channelDown() {
        if (allChannels == null || allChannels.isEmpty()) return;
        boolean canPlay = false;
        for (Channel chan : allChannels) {
            if (!"ADULTOS XXX 18+".equalsIgnoreCase(chan.category)) {
                canPlay = true;
                break;
            }
        }
        if (!canPlay) {
            Toast.makeText(this, "No hay canales no-adultos para sintonizar", Toast.LENGTH_SHORT).show();
            return;
        }
        do {
            globalChannelIndex++;
            if (globalChannelIndex >= allChannels.size()) {
                globalChannelIndex = 0;
            }
        } while ("ADULTOS XXX 18+".equalsIgnoreCase(allChannels.get(globalChannelIndex).category));
        tuneChannel(allChannels.get(globalChannelIndex));
        currentCategory = allChannels.get(globalChannelIndex).category;
    }

    private void updateChannelInputDisplay() {
        tvChannelInput.setText(channelNumberInput.toString());
        tvChannelInput.setVisibility(View.VISIBLE);
    }

    private void startChannelInputTimer() {
        tvChannelInput.removeCallbacks(channelInputTimeoutRunnable);
        tvChannelInput.postDelayed(channelInputTimeoutRunnable, CHANNEL_INPUT_DELAY);
    }

    private void finalizeChannelInput() {
        String inputStr = channelNumberInput.toString();
        // Los canales pueden no haberse cargado todavía
        if (!inputStr.isEmpty() && allChannels != null) {
            try {
                int targetNumber = Integer.parseInt(inputStr);
                Channel targetChannel = null;
                for (Channel ch : allChannels) {
                    if (ch.number == targetNumber) {
                        targetChannel = ch;
                        break;
                    }
                }
                if (targetChannel != null) {
                    globalChannelIndex = allChannels.indexOf(targetChannel);
                    if (globalChannelIndex < 0) globalChannelIndex = 0;
                    tuneChannel(targetChannel);
                    currentCategory = targetChannel.category;
                }
            } catch (NumberFormatException e) {
                // Ignorar error
            }
        }
        channelNumberInput.setLength(0);
        tvChannelInput.setVisibility(View.GONE);
    }

    private void toggleFavoriteOfSelectedChannel() {
        int selected = channelAdapter.getSelectedPosition();
        if (selected != RecyclerView.NO_POSITION && selected < currentChannels.size()) {
            Channel c = currentChannels.get(selected);
            c.isFavorite = !c.isFavorite;
            favoritesSet = updateFavoritesFromAllChannels();
            preferencesManager.saveFavorites(favoritesSet);
            filterChannelsByCategory(currentCategory);
        }
    }

    private Set<Integer> updateFavoritesFromAllChannels() {
        Set<Integer> favs = preferencesManager.getFavorites();
        favs.clear();
        for (Channel c : allChannels) {
            if (c.isFavorite) {
                favs.add(c.number);
            }
        }
        preferencesManager.saveFavorites(favs);
        return favs;
    }

    // ---------------------------------------------------
    // PIN para ADULTOS XXX 18+
    // ---------------------------------------------------

    private void showPinDialog(boolean isCreating) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pin, null);
        EditText etPin = dialogView.findViewById(R.id.etPin);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(isCreating ? "Crea tu PIN (4 dígitos)" : "Ingrese su PIN")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    String enteredPin = etPin.getText().toString();
                    if (enteredPin.length() == 4) {
                        if (isCreating) {
                            preferencesManager.setPIN(enteredPin);
                            Toast.makeText(this, "PIN creado, reingrese en ADULTOS XXX 18+", Toast.LENGTH_SHORT).show();
                            filterChannelsByCategory("TODOS");
                            currentCategory = "TODOS";
                        } else {
                            String savedPIN = preferencesManager.getPIN();
                            if (savedPIN.equals(enteredPin)) {
                                Toast.makeText(this, "PIN correcto, mostrando canales adultos", Toast.LENGTH_SHORT).show();
                                filterChannelsByCategory("ADULTOS XXX 18+");
                                currentCategory = "ADULTOS XXX 18+";
                                recyclerChannels.post(() -> {
                                    if (!currentChannels.isEmpty()) {
                                        View firstChan = recyclerChannels.getLayoutManager().findViewByPosition(0);
                                        if (firstChan != null) {
                                            firstChan.requestFocus();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(this, "PIN incorrecto", Toast.LENGTH_SHORT).show();
                                filterChannelsByCategory("TODOS");
                                currentCategory = "TODOS";
                            }
                        }
                    } else {
                        Toast.makeText(this, "PIN inválido (4 dígitos)", Toast.LENGTH_SHORT).show();
                        filterChannelsByCategory("TODOS");
                        currentCategory = "TODOS";
                    }
                })
                .setNegativeButton("Cancelar", (dialog, which) -> {
                    Toast.makeText(this, "Operación cancelada", Toast.LENGTH_SHORT).show();
                    filterChannelsByCategory("TODOS");
                    currentCategory = "TODOS";
                });
        builder.show();
    }

    // ---------------------------------------------------
    // Interfaces de los Adapters
    // ---------------------------------------------------
    @Override
    public void onCategorySelected(String category) {
        currentCategory = category;
        TextView tvDias = findViewById(R.id.tvDias);
        if (tvDias != null) {
            tvDias.setVisibility(View.GONE);
        }
        if (category.equalsIgnoreCase("AJUSTES")) {
            int restan = preferencesManager.getRestan();
            tvDias.setVisibility(View.VISIBLE);
            tvDias.setText("Días restantes: " + restan);
            currentChannels.clear();
            currentChannels.addAll(ajustesList);
            channelAdapter.notifyDataSetChanged();
            recyclerChannels.post(() -> {
                if (!currentChannels.isEmpty()) {
                    recyclerChannels.scrollToPosition(0);
                    recyclerChannels.post(() -> {
                        View firstItem = recyclerChannels.getLayoutManager().findViewByPosition(0);
                        if (firstItem != null) {
                            firstItem.requestFocus();
                        }
                    });
                }
            });
            return;
        }
        if (category.equalsIgnoreCase("ADULTOS XXX 18+")) {
            String savedPIN = preferencesManager.getPIN();
            if (savedPIN == null || savedPIN.isEmpty()) {
                showPinDialog(true);
            } else {
                showPinDialog(false);
            }
            return;
        }
        filterChannelsByCategory(category);
        recyclerChannels.post(() -> {
            if (!currentChannels.isEmpty()) {
                recyclerChannels.scrollToPosition(0);
                recyclerChannels.post(() -> {
                    View firstView = recyclerChannels.getLayoutManager().findViewByPosition(0);
                    if (firstView != null) {
                        firstView.requestFocus();
                    }
                });
            }
        });
    }

    private OkHttpClient cookieClient;
    private OkHttpClient updateClient = new OkHttpClient();

    @Override
    public void onChannelSelected(Channel channel) {
        hidePanel();
        if (channel.category.equalsIgnoreCase("AJUSTES")) {
            if (channel.name.startsWith("El servicio expira")) {
                Toast.makeText(MainActivity.this, channel.name, Toast.LENGTH_SHORT).show();
            } else if (channel.name.equals("Cerrar sesión")) {
                cerrarSesion();
            }
            return;
        }
        globalChannelIndex = allChannels.indexOf(channel);
        if (globalChannelIndex < 0) globalChannelIndex = 0;
        tuneChannel(channel);
        currentCategory = channel.category;
    }

    @Override
    public void onChannelLongPressed(Channel channel) {
        if (channel.isFavorite) {
            channel.isFavorite = false;
            favoritesSet.remove(channel.number);
            preferencesManager.saveFavorites(favoritesSet);
            Toast.makeText(this, "Canal removido de favoritos", Toast.LENGTH_SHORT).show();
        } else {
            channel.isFavorite = true;
            favoritesSet.add(channel.number);
            preferencesManager.saveFavorites(favoritesSet);
            Toast.makeText(this, "Canal agregado a favoritos", Toast.LENGTH_SHORT).show();
        }
        filterChannelsByCategory(currentCategory);
    }

    private void cerrarSesion() {
        if (deviceid != null && !deviceid.isEmpty()) {
            Log.d("CerrarSesion", "deviceid: " + deviceid);
        } else {
            Log.e("CerrarSesion", "deviceid vacío o nulo");
        }
        new Thread(() -> {
            OkHttpClient client = getOkHttpClientWithCookies();
            RequestBody formBody = new FormBody.Builder()
                    .add("id", deviceid != null ? deviceid : "")
                    .build();
            Request request = new Request.Builder()
                    .url(URL_ELIMINAR_DEVICE)
                    .post(formBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                String responseBody = "";
                if (response.body() != null) {
                    responseBody = response.body().string();
                }
                final String finalResponseBody = responseBody;
                Log.d("CerrarSesion", "Respuesta del servidor: " + finalResponseBody);
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "Sesión cerrada: " + finalResponseBody, Toast.LENGTH_SHORT).show();
                    preferencesManager.clearSession();
                    Log.d("CerrarSesion", "isLoggedIn() tras clearSession(): " + preferencesManager.isLoggedIn());
                    if (exoPlayer != null) {
                        exoPlayer.stop();
                        exoPlayer.release();
                        exoPlayer = null;
                    }
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Error al cerrar sesión", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void filterChannelsByCategory(String category) {
        if (allChannels == null) return;
        currentChannels.clear();
        if (category.equals("TODOS")) {
            currentChannels.addAll(allChannels);
        } else if (category.equals("FAVORITOS")) {
            for (Channel c : allChannels) {
                if (c.isFavorite) {
                    currentChannels.add(c);
                }
            }
        } else if (category.equalsIgnoreCase("AJUSTES")) {
            // AJUSTES no muestra canales de la lista
        } else if (category.equalsIgnoreCase("ADULTOS XXX 18+")) {
            for (Channel c : allChannels) {
                if (c.category.equalsIgnoreCase("ADULTOS XXX 18+")) {
                    currentChannels.add(c);
                }
            }
        } else {
            for (Channel c : allChannels) {
                if (c.category.equalsIgnoreCase(category)) {
                    currentChannels.add(c);
                }
            }
        }
        channelAdapter.notifyDataSetChanged();
    }

    private void tuneChannel(Channel channel) {
        try {
            videoUrl = channel.uriDecrypted;
            drmLicense = channel.drmLicenseUrlDecrypted;
            typeDrm = channel.drmScheme;
            headersJson = channel.headersDecrypted;
            transmissionHtml = channel.transmissionHtmlDecrypted;
            regexPattern = channel.regexPatternDecrypted;

            tvChannelInput.setText(channel.name);
            tvChannelInput.setVisibility(View.VISIBLE);
            tvChannelInput.removeCallbacks(hideChannelInfoRunnable);
            tvChannelInput.postDelayed(hideChannelInfoRunnable, 2000);

            inicializarReproductor();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Error sintonizando: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private final Runnable hideChannelInfoRunnable = () -> tvChannelInput.setVisibility(View.GONE);

    private void inicializarReproductor() {
        try {
            // Si no tenemos videoUrl pero sí tenemos "transmission_html + regex_pattern", implementamos lógica "async".
            // Para simplificar, aquí lo hacemos de forma síncrona dentro de un Thread, y luego volvemos al Main Thread.
            if ((videoUrl == null || videoUrl.isEmpty())
                    && (transmissionHtml != null && !transmissionHtml.isEmpty())
                    && (regexPattern != null && !regexPattern.isEmpty())) {

                new Thread(() -> {
                    try {
                        // 1. Descargar HTML
                        String htmlContent = downloadHtml(transmissionHtml, parseHeaders(headersJson));
                        if (htmlContent != null) {
                            // 2. Extraer la URL del video usando el regex
                            videoUrl = extractVideoUrlFromHtml(htmlContent, regexPattern);
                        }

                        // 3. De nuevo ejecutamos la lógica de reproducción en el Main Thread
                        runOnUiThread(() -> {
                            if (videoUrl != null && !videoUrl.isEmpty()) {
                                // Ahora que tenemos videoUrl, procedemos con DRM si corresponde
                                continuarConDRMOCargar();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() ->
                                Toast.makeText(MainActivity.this,
                                        "Error inicializando video (extrayendo HTML): " + e.getMessage(),
                                        Toast.LENGTH_SHORT).show()
                        );
                    }
                }).start();

                // Salimos por aquí, porque la segunda fase de la lógica se ejecutará en el callback.
                return;
            }

            // (Caso normal) Si videoUrl ya es válida desde la API, procedemos directamente con DRM
            if (videoUrl == null || videoUrl.isEmpty()) {
                Toast.makeText(MainActivity.this,
                        "No se pudo obtener la URL del video (vacía o nula)",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            continuarConDRMOCargar();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this,
                    "Error inicializando llaves: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prepara los headers y configura DRM/ClearKey dependiendo de "drm_scheme"
     * antes de cargar el video en el reproductor.
     */
    private void continuarConDRMOCargar() {
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(MainActivity.this,
                    "No se pudo reproducir: URL del video vacía",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        requestHeaders = parseHeaders(headersJson);
        if (requestHeaders == null) {
            requestHeaders = new HashMap<>();
        }

        // DRM: ClearKey
        if ("clearkey".equalsIgnoreCase(typeDrm)
                && drmLicense != null && !drmLicense.isEmpty()) {

            new Thread(() -> {
                try {
                    String userAgent = CryptoManager.encrypt(deviceid) + "|" + CryptoManager.encrypt(emailUsuario);
                    String jsonClearKey = descargarClearKeyJson(drmLicense, userAgent);
                    if (jsonClearKey == null || jsonClearKey.isEmpty()) return;

                    byte[] clearKeyBytes = obtenerLlavesClearKey(jsonClearKey);
                    if (clearKeyBytes == null) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                "No se pudieron obtener las llaves ClearKey",
                                Toast.LENGTH_SHORT).show());
                        return;
                    }

                    LocalMediaDrmCallback localDrmCallback = new LocalMediaDrmCallback(clearKeyBytes);
                    DefaultDrmSessionManager drmSessionManager =
                            new DefaultDrmSessionManager.Builder()
                                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                                    .build(localDrmCallback);

                    runOnUiThread(() -> configurarExoPlayer(videoUrl, requestHeaders, drmSessionManager));

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "Error procesando ClearKey: " + e.getMessage(),
                            Toast.LENGTH_LONG).show());
                }
            }).start();

            return;
        }

        // Caso normal: sin DRM
        configurarExoPlayer(videoUrl, requestHeaders, null);
    }

    private void configurarExoPlayer(String videoUrl, Map<String, String> requestHeaders, DefaultDrmSessionManager drmManager) {
        // Evitar crear/usar el player si la Activity está por morir o ya se destruyó (Home, cerrar, etc.),
        // o si ya se liberó (cuenta expirada, sesión cerrada en otro dispositivo)
        if (isFinishing() || isDestroyed() || exoPlayer == null) {
            return;
        }

        OkHttpClient clientConInterceptor = crearOkHttpClientConInterceptor(emailUsuario, getOkHttpClientWithCookies());
        OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(clientConInterceptor)
                .setDefaultRequestProperties(requestHeaders);

        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(this, httpFactory);

        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(dataSourceFactory);

        if (drmManager != null) {
            mediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> drmManager);
        }

        exoPlayer.stop();
        exoPlayer.clearMediaItems();

        // Seguridad: no intentar preparar si la URL está vacía
        if (videoUrl == null || videoUrl.isEmpty()) {
            return;
        }

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    private void forzarFocoEnBarraDeProgreso() {
        playerView.setControllerShowTimeoutMs(-1);
        playerView.showController();

        View progressBar = playerView.findViewById(R.id.exo_progress);
        if (progressBar != null) {
            progressBar.setFocusable(true);
            progressBar.setFocusableInTouchMode(true);
            progressBar.requestFocus();
        }
    }

    // ---------------------------------------------------
    // Funciones auxiliares
    // ---------------------------------------------------
    private String downloadHtml(String pageUrl, Map<String, String> headers) throws IOException {
        OkHttpClient clientConInterceptor = crearOkHttpClientConInterceptor(emailUsuario, getOkHttpClientWithCookies());

        Request.Builder builder = new Request.Builder().url(pageUrl);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        Request request = builder.build();
        try (Response response = clientConInterceptor.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
        }
        return null;
    }

    private String extractVideoUrlFromHtml(String htmlContent, String regex) {
        if (htmlContent == null || regex == null) {
            return null;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(htmlContent);
        if (matcher.find()) {
            // Asumimos que la URL está en grupo 1
            return matcher.group(1);
        }
        return null;
    }

    private String descargarClearKeyJson(String drmLicenseUrl, String userAgent) throws IOException {
        OkHttpClient clientConInterceptor = crearOkHttpClientConInterceptor(emailUsuario, getOkHttpClientWithCookies());

        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody body = RequestBody.create(new byte[0], mediaType);
        Request request = new Request.Builder()
                .url(drmLicenseUrl)
                .header("User-Agent", userAgent)
                .post(body)
                .build();
        try (Response response = clientConInterceptor.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return response.body().string();
            }
        }
        return null;
    }

    private byte[] obtenerLlavesClearKey(String jsonClearKey) throws Exception {
        JSONObject jsonObject = new JSONObject(jsonClearKey);
        JSONArray keysArray = jsonObject.getJSONArray("keys");
        if (keysArray.length() > 0) {
            JSONObject firstKeyObject = keysArray.getJSONObject(0);
            String kid = firstKeyObject.getString("kid");
            String k = firstKeyObject.getString("k");

            String kidDecrypted = null;
            if (kid != null && !kid.isEmpty()) {
                kidDecrypted = CryptoManager.decrypt(kid);
            }
            String kDecrypted = null;
            if (k != null && !k.isEmpty()) {
                kDecrypted = CryptoManager.decrypt(k);
            }
            if (kidDecrypted != null && kDecrypted != null) {
                String formattedJson =
                        "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"" + kidDecrypted + "\",\"k\":\"" + kDecrypted + "\"}]}";
                return formattedJson.getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private Map<String, String> parseHeaders(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }
        try {
            Type headerListType = new TypeToken<List<Map<String, String>>>() {}.getType();
            Gson gson = new Gson();
            List<Map<String, String>> headersList = gson.fromJson(jsonString, headerListType);

            Map<String, String> flatMap = new HashMap<>();
            for (Map<String, String> singleEntry : headersList) {
                flatMap.putAll(singleEntry);
            }
            return flatMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------------------------------
    // Inyectar el header "xauthorization"
    // ---------------------------------------------
    private OkHttpClient crearOkHttpClientConInterceptor(String correo, OkHttpClient original) {
        String correoEncriptado = CryptoManager.encrypt(correo);
        return original.newBuilder()
                .addInterceptor(new XAuthorizationInterceptor(correoEncriptado))
                .build();
    }

    class XAuthorizationInterceptor implements Interceptor {
        private final String correoEncriptado;

        XAuthorizationInterceptor(String correoEncriptado) {
            this.correoEncriptado = correoEncriptado;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            HttpUrl url = originalRequest.url();

            String host = url.host();
            Request.Builder requestBuilder = originalRequest.newBuilder();

            if (host.contains("cdn.streams.example")) {
                requestBuilder.header("xauthorization", correoEncriptado);
            }
            return chain.proceed(requestBuilder.build());
        }
    }

    // ---------------------------------------------
    // Cliente OkHttp con manejo de cookies
    // ---------------------------------------------
    private OkHttpClient getOkHttpClientWithCookies() {
        CookieJar cookieJar = new CookieJar() {
            private final Map<String, List<Cookie>> cookieStore = new HashMap<>();
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                cookieStore.put(url.host(), cookies);
            }
            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = cookieStore.get(url.host());
                return (cookies != null) ? cookies : new ArrayList<>();
            }
        };
        return new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();
    }

    private void applyImmersiveMode() {
        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    // ---------------------------------------------------
    // Sobrescribir onSesionCerradaDesdeOtroDispositivo()
    // del padre Verificaciones
    // ---------------------------------------------------
    @Override
    protected void onSesionCerradaDesdeOtroDispositivo() {
        // Usuario logeado en otro dispositivo
        // Detener y liberar ExoPlayer
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    protected void onCuentaExpirada() {
        // Cuenta expirada, detener y liberar ExoPlayer
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}
