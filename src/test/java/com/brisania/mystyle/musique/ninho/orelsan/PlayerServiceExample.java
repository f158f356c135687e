/*
 * Runs a demonstration rather than assertions, borrowing PlayerServiceTest's helpers. setUp
 * registers the fake media and start launches the service on the first track in online mode. tap
 * then clicks Next and Pause in the notification. After each step, print writes the notification's
 * song name, the URL the player got, its playing flag and the duration. tearDown resets the
 * service's static state.
 */
package com.brisania.mystyle.musique.ninho.orelsan;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * The start example, run with {@code mvn -B test -Dtest=PlayerServiceExample}. Robolectric is the
 * Android host and its ShadowMediaPlayer the audio device; this class plays the song list screen:
 * it starts the service with three songs, then taps Next and Pause in the notification, through
 * the same steps as PlayerServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

    final PlayerServiceTest host = new PlayerServiceTest();
    PlayerService service;

    @Test
    public void run() {
        host.setUp();
        service = host.start(0, "online");
        print("start");
        host.tap(R.id.player_next);
        print("next");
        host.tap(R.id.player_pause);
        print("pause");
        host.tearDown();
    }

    /** Which track URL, in the form handed to setDataSource, the player was given. */
    static String playingUrl() {
        for (String url : PlayerServiceTest.URLS) {
            // Online mode sends spaces as %20, so the encoded form is what gets compared; an
            // unencoded offline URL would report none.
            String sent = url.replace(" ", "%20");
            if (DataSource.toDataSource(sent).equals(shadowOf(PlayerService.mediaPlayer).getDataSource()))
                return sent;
        }
        return "none";
    }

    void print(String step) {
        System.out.println("[" + step + "] notification: " + host.songName() + " | plays: " + playingUrl()
                + " | playing: " + PlayerService.mediaPlayer.isPlaying() + " | maxDurations: "
                + service.maxDurations());
    }
}
