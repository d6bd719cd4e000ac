/*
 * Tests the player screen: decrypting the channel list into categories, tuning channels by list,
 * number keys and channel keys, and the request headers each stream, page or licence call carries.
 * Request headers are read back from the backend's log with headersOf, and time-based behaviour
 * (the 5-second number entry, the 3-second days overlay) is driven by moving Robolectric's clock
 * with advance.
 */
package com.velnorex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlayerTest extends AppTest {

    Map<String, List<String>> headersOf(String request) {
        // Takes the last logged request whose key is exactly this string; get throws if none was
        // made.
        return backend.requests.stream().filter(r -> r.getKey().equals(request)).reduce((a, b) -> b).get().getValue();
    }

    /**
     * Moves only Robolectric's clock, so delayed tasks such as the number-entry timer and the days
     * overlay run without real waiting.
     */
    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theListIsDecryptedIntoCategoriesAndTheFirstChannelIsTuned() throws Exception {
        // With plan "1", the app adds an adult category after AJUSTES, besides the one that comes
        // from the list; the next test shows that plan zero adds none.
        prefs().savePlan("1");
        MainActivity main = signedIn(5);
        assertEquals(Arrays.asList("TODOS", "FAVORITOS", "AJUSTES", "ADULTOS XXX 18+", "NOTICIAS", "PELICULAS", "ADULTOS XXX 18+"),
                items(main, R.id.recycler_categories));
        // The first channel, 1000, is tuned when no last channel is saved.
        assertEquals("Noticias 24", shown(main, R.id.tv_channel_input));
        waitPlaying(main, "/streams/noticias.wav");
    }

    @Test
    public void theLastChannelIsRestoredAndPlanZeroAddsNoAdultCategory() throws Exception {
        // A last channel saved before sign-in is tuned instead of the first one.
        prefs().saveLastChannel(1001);
        MainActivity main = signedIn(LUIS, LUIS_PASSWORD, 5);
        waitPlaying(main, "/streams/deportes.wav");
        assertEquals(1, items(main, R.id.recycler_categories).stream().filter("ADULTOS XXX 18+"::equals).count());
    }

    @Test
    public void aChannelPlaysWithItsHeadersAndTheCdnAuthorization() throws Exception {
        MainActivity main = signedIn(5);
        key(main, KeyEvent.KEYCODE_CHANNEL_DOWN);
        waitPlaying(main, "/streams/deportes.wav");
        Map<String, List<String>> headers = headersOf("GET /streams/deportes.wav");
        assertEquals(List.of("http://cdn.streams.example/deportes"), headers.get("Referer"));
        assertEquals(List.of("deportes"), headers.get("X-canal"));
        // The authorization header is the account email encrypted with the shared keys.
        assertEquals(ANA, backend.decrypt(headers.get("Xauthorization").get(0)));
    }

    @Test
    public void aPageChannelTakesItsStreamFromThePage() throws Exception {
        MainActivity main = signedIn(5);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        click(main, R.id.recycler_categories, "PELICULAS");
        click(main, R.id.recycler_channels, "1002 - Cine Web");
        waitPlaying(main, "/streams/cine.wav");
        // The page request carries the referer and authorization, and the stream URL is taken from
        // the page's content.
        assertEquals(List.of("http://cdn.streams.example/cine"), headersOf("GET /pages/cine.html").get("Referer"));
        assertEquals(ANA, backend.decrypt(headersOf("GET /pages/cine.html").get("Xauthorization").get(0)));
    }

    @Test
    public void aClearkeyChannelFetchesItsKeysFromTheLicence() throws Exception {
        MainActivity main = signedIn(5);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        click(main, R.id.recycler_categories, "PELICULAS");
        click(main, R.id.recycler_channels, "1003 - Estreno Plus");
        waitPlaying(main, "/streams/estreno.wav");
        // The licence request's user agent is two encrypted values joined by a bar; split takes a
        // regex, so the bar is escaped.
        String[] agent = headersOf("POST /license/estreno").get("User-agent").get(0).split("\\|");
        assertEquals(DEVICE, backend.decrypt(agent[0]));
        assertEquals(ANA, backend.decrypt(agent[1]));
    }

    @Test
    public void remoteDigitsTuneAfterFiveSecondsAndUpDownSkipAdultChannels() throws Exception {
        MainActivity main = signedIn(5);
        // The digits 1, 0, 0, 1 show "1001", which is tuned only after 5 seconds.
        for (int k : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1}) {
            key(main, k);
        }
        assertEquals("1001", shown(main, R.id.tv_channel_input));
        advance(5);
        waitPlaying(main, "/streams/deportes.wav");

        key(main, KeyEvent.KEYCODE_CHANNEL_UP);
        waitPlaying(main, "/streams/noticias.wav");
        key(main, KeyEvent.KEYCODE_CHANNEL_UP); // past the first channel, the adult one is skipped
        waitPlaying(main, "/streams/estreno.wav");
        key(main, KeyEvent.KEYCODE_CHANNEL_DOWN);
        waitPlaying(main, "/streams/noticias.wav");
    }

    @Test
    public void aNumberWithNoChannelTunesNothing() throws Exception {
        MainActivity main = signedIn(5);
        waitPlaying(main, "/streams/noticias.wav");
        // Channel 9 does not exist, so after the timer the input is hidden and the current stream
        // keeps playing.
        key(main, KeyEvent.KEYCODE_9);
        advance(5);
        assertNull(shown(main, R.id.tv_channel_input));
        assertEquals("http://cdn.streams.example/streams/noticias.wav", playing(main));
    }

    @Test
    public void thePanelFiltersByCategoryAndTunesTheChosenChannel() throws Exception {
        MainActivity main = signedIn(5);
        View panel = main.findViewById(R.id.panel_container);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // BACK closes the panel, and DPAD_RIGHT with the panel closed shows the player's controls.
        key(main, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(((StyledPlayerView) main.findViewById(R.id.player_view)).isControllerFullyVisible());

        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        click(main, R.id.recycler_categories, "NOTICIAS");
        assertEquals(Arrays.asList("1000 - Noticias 24", "1001 - Deportes HD"), items(main, R.id.recycler_channels));
        click(main, R.id.recycler_channels, "1001 - Deportes HD");
        // Choosing a channel closes the panel.
        assertEquals(View.GONE, panel.getVisibility());
        waitPlaying(main, "/streams/deportes.wav");
    }

    @Test
    public void theDaysShowForThreeSecondsAndThePausedChannelComesBack() throws Exception {
        MainActivity main = signedIn(9);
        // The days overlay shows after sign-in and is hidden after 3 seconds.
        assertEquals("Te quedan 9 días de servicio", shown(main, R.id.tv_days_info));
        advance(3);
        assertEquals(View.GONE, main.findViewById(R.id.days_info_overlay).getVisibility());

        key(main, KeyEvent.KEYCODE_CHANNEL_DOWN);
        waitPlaying(main, "/streams/deportes.wav");
        // Stopping saves 1001 as the last channel. The request log is cleared, so the stream
        // request seen after restart proves that the channel was tuned again.
        player.pause().stop();
        assertEquals(1001, prefs().getLastChannel());
        backend.requests.clear();
        player.restart().resume();
        waitPlaying(main, "/streams/deportes.wav");
        assertTrue(requested("/streams/deportes.wav"));
    }
}
