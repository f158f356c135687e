package com.brisania.mystyle.musique.ninho.orelsan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/**
 * The start example, run with {@code mvn -B test -Dtest=PlayerServiceExample}. Robolectric is the
 * Android host and its ShadowMediaPlayer the audio device; this class plays the song list screen:
 * it starts the service with three songs, then taps Next and Pause in the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

    Application app = RuntimeEnvironment.getApplication();
    PlayerService service;

    @Test
    public void run() {
        for (String url : PlayerServiceTest.URLS)
            PlayerServiceTest.media(url.replace(" ", "%20"));
        service = Robolectric.buildService(PlayerService.class,
                PlayerServiceTest.songsIntent(app, 0, "online")).create().startCommand(0, 1).get();
        PlayerServiceTest.idle();
        print("start");
        tap(R.id.player_next);
        print("next");
        tap(R.id.player_pause);
        print("pause");
    }

    void tap(int id) {
        shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app))
                .findViewById(id).performClick();
        PlayerServiceTest.idle();
    }

    /** Which track URL, in the form handed to setDataSource, the player was given. */
    static String playingUrl() {
        for (String url : PlayerServiceTest.URLS) {
            String sent = url.replace(" ", "%20");
            if (DataSource.toDataSource(sent).equals(shadowOf(PlayerService.mediaPlayer).getDataSource()))
                return sent;
        }
        return "none";
    }

    void print(String step) {
        TextView name = (TextView) shadowOf(service).getLastForegroundNotification().contentView
                .apply(app, new FrameLayout(app)).findViewById(R.id.player_song_name);
        System.out.println("[" + step + "] notification: " + name.getText() + " | plays: "
                + playingUrl() + " | playing: " + PlayerService.mediaPlayer.isPlaying()
                + " | maxDurations: " + service.maxDurations());
    }
}
