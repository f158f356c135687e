/*
 * Tests PlayerService the way the app drives it. An Intent carrying the SONGS list, the SELECTED
 * index and an ACTIVITY mode starts the service, and the notification's RemoteViews are inflated
 * and clicked to fire its controls. ShadowMediaPlayer plays the role of the audio device, with
 * each URL registered at 5000 ms. Idling the main looper then moves prepare, playback position and
 * completion forward. Assertions read the service's static fields, its broadcasts and its
 * foreground notification. tearDown resets all of that static state between tests.
 */
package com.brisania.mystyle.musique.ninho.orelsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Two URLs contain spaces, so the online %20 form can be told apart from the unchanged offline
     * form; the middle one is the same in both modes.
     */
    static final String[] URLS = {"http://music.test/first song.mp3", "http://music.test/second.mp3",
            "http://music.test/third song.mp3"};
    /**
     * Duration in milliseconds given to every registered source; trackEndPlaysNextWithWrapAround
     * idles just past it to reach completion.
     */
    static final int DURATION = 5000;

    Application app;
    ServiceController<PlayerService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each URL as handed to setDataSource: unchanged in "offline", spaces as %20 otherwise.
        for (String url : URLS)
            for (String source : new String[]{url, url.replace(" ", "%20")})
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                        new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    @After
    public void tearDown() {
        // These static fields outlive the service instance and the test, so without this reset a
        // player or selection from one test would leak into the next.
        PlayerService.mediaPlayer = null;
        PlayerService.songArray = new ArrayList<>();
        PlayerService.currentSelected = 0;
        PlayerService.currentActivity = null;
        PlayerService.track_url_start = null;
        PlayerService.durt = 0;
        PreviewActivity.playPauseButton = null;
        // Clears the registered media info and exceptions, so each setUp starts from an empty
        // table.
        ShadowMediaPlayer.resetStaticState();
    }

    /** What the song list screen sends. */
    Intent songsIntent(int selected, String activity) {
        // Track i gets id "id"+i, name "Song "+i, URL URLS[i] and lyrics "Lyrics "+i, which the
        // assertions below rely on.
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < URLS.length; i++)
            songs.add(new ItemListTrack("id" + i, "Song " + i, URLS[i], "Lyrics " + i));
        return new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    /**
     * The first call builds and creates the service. Later calls reuse the same controller with a
     * new Intent, so a second start reaches the existing instance, as secondStartStopsFirstTrack
     * needs.
     */
    PlayerService start(int selected, String activity) {
        if (controller == null)
            controller = Robolectric.buildService(PlayerService.class, songsIntent(selected, activity)).create();
        else
            controller.withIntent(songsIntent(selected, activity));
        // The caller only inspects the player after idle has run the posted prepare and start
        // callbacks.
        controller.startCommand(0, 1);
        idle();
        return controller.get();
    }

    static void idle() {
        // Runs the tasks already due without moving the clock, so the playback position stays
        // where it was.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification() {
        // The service is expected to post its foreground notification with id 5.
        assertEquals(5, shadowOf(controller.get()).getLastForegroundNotificationId());
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    View shownNotification() {
        // Inflating contentView gives real views whose click handlers fire the PendingIntents set
        // on the notification's buttons.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    /** Taps a button of the notification, which sends the service's own PendingIntent. */
    void tap(int id) {
        // Each tap inflates the latest notification, so buttons reflect the state left by the
        // previous action.
        shownNotification().findViewById(id).performClick();
        idle();
    }

    /** The static player is playing the URL as handed to setDataSource. */
    static void assertPlays(String url) {
        // Compares against the exact string given to setDataSource, so callers must pass the %20
        // form for online mode.
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast backwards, so after several track changes the most
        // recent one of that action is returned.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        throw new AssertionError("no broadcast " + action);
    }

    String songName() {
        return ((TextView) shownNotification().findViewById(R.id.player_song_name)).getText().toString();
    }

    @Test
    public void startPlaysSelectedTrackInForeground() {
        PlayerService service = start(2, "online");

        // Selecting index 2 must broadcast that index, show Song 2, play the encoded third URL and
        // report the full duration once prepared.
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        Notification n = notification();
        assertEquals("Musique", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song 2", songName());
        assertPlays("http://music.test/third%20song.mp3");
        assertEquals(DURATION, service.maxDurations());
    }

    @Test
    public void offlineKeepsUrlUnchanged() {
        start(0, "offline");
        assertPlays(URLS[0]);
        // Previous from index 0 wraps to the last track, and offline mode keeps its spaces.
        tap(R.id.player_previous);
        assertPlays(URLS[2]);
    }

    @Test
    public void pauseAndPlayFromNotificationToggleAndSwapButtons() {
        start(0, "online");
        // Advances playback by one second, so the resume check can prove the position was kept
        // rather than restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        tap(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, shownNotification().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, shownNotification().findViewById(R.id.player_play).getVisibility());

        tap(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(1000, PlayerService.mediaPlayer.getCurrentPosition());
        assertEquals(View.VISIBLE, shownNotification().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, shownNotification().findViewById(R.id.player_play).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAroundAndChangeTrack() {
        start(2, "online");
        MediaPlayer first = PlayerService.mediaPlayer;

        // Next from index 2 wraps to 0. The old player must be released to END and replaced by a
        // new one playing the first URL.
        tap(R.id.player_next);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals(State.END, shadowOf(first).getState());
        assertPlays("http://music.test/first%20song.mp3");
        assertEquals("Song 0", songName());

        // Previous wraps from 0 back to 2, then steps from 2 to 1.
        tap(R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        assertEquals("Song 2", songName());
        tap(R.id.player_previous);
        assertEquals(1, PlayerService.currentSelected);
        assertPlays(URLS[1]);
    }

    @Test
    public void mainModePicksRandomTrackInRange() {
        // In main mode Next picks a random index, so over five taps only the range and the
        // matching encoded URL can be checked.
        start(0, "main");
        for (int i = 0; i < 5; i++) {
            tap(R.id.player_next);
            int selected = PlayerService.currentSelected;
            assertTrue(selected >= 0 && selected < URLS.length);
            assertPlays(URLS[selected].replace(" ", "%20"));
        }
    }

    @Test
    public void closeEndsTheProcess() {
        start(0, "online");
        SecurityManager previous = System.getSecurityManager();
        // A SecurityManager turns System.exit into an exception carrying the status. Its empty
        // checkPermission allows everything else, so the previous manager can be restored in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tap(R.id.player_close);
            fail("System.exit was not called");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The SecurityException may reach the test wrapped by the click or PendingIntent
            // dispatch, so the cause chain is walked to find it.
            while (!(cause instanceof SecurityException))
                cause = cause.getCause();
            assertEquals("exit 0", cause.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void trackEndPlaysNextWithWrapAround() {
        start(2, "online");
        MediaPlayer first = PlayerService.mediaPlayer;

        // Idling 5001 ms, one past the duration, fires completion. The service is then expected to
        // move from index 2 to 0 on a new player and broadcast ACTION_PLAY_COMPLETED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));

        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertNotSame(first, PlayerService.mediaPlayer);
        assertEquals(State.END, shadowOf(first).getState());
        assertPlays("http://music.test/first%20song.mp3");
    }

    @Test
    public void controlWithoutTokenChangesNothing() {
        start(0, "online");
        MediaPlayer player = PlayerService.mediaPlayer;

        // One broadcast is scoped to the package and one is not, but neither comes from the
        // notification's PendingIntents. Both are expected to be ignored: same player, still
        // playing, selection unchanged.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_PAUSE).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT));
        idle();

        assertSame(player, PlayerService.mediaPlayer);
        assertTrue(player.isPlaying());
        assertEquals(0, PlayerService.currentSelected);
    }

    @Test
    public void boundClientControlsPlayingTrack() {
        start(0, "online");
        // Goes straight through onBind and the PlayerBinder, the path PreviewActivity takes.
        PlayerService service = ((PlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();

        // After pauseTrack, seekPosition is expected to resume playback at the requested 1200 ms.
        service.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        service.seekPosition(1200);
        idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(1200, service.currentPositions());
        assertEquals(DURATION, service.maxDurations());

        // changeTrack(1) is expected to play the second URL, which has no spaces, and update the
        // notification.
        service.changeTrack(1);
        idle();
        assertPlays(URLS[1]);
        assertEquals("Song 1", songName());
    }

    @Test
    public void stopReleasesPlayerAndReceiver() {
        start(0, "online");
        MediaPlayer player = PlayerService.mediaPlayer;

        // Destroying the service must release the static player to END, null the field and
        // unregister its receiver.
        controller.destroy();

        assertNull(PlayerService.mediaPlayer);
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void secondStartStopsFirstTrack() {
        start(0, "online");
        MediaPlayer first = PlayerService.mediaPlayer;

        // A second start on the same service must end the first player, and the notification
        // controls must act on the new one.
        start(1, "online");

        assertEquals(State.END, shadowOf(first).getState());
        assertPlays(URLS[1]);
        tap(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void unopenableUrlStillShowsNotification() {
        // Making the encoded first URL fail to open checks that the notification is still posted
        // and the player is left not playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://music.test/first%20song.mp3"),
                new IOException("cannot open"));

        start(0, "online");

        assertEquals("Song 0", songName());
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void previewScreenShowsLyricsAndTogglesPlayback() {
        start(0, "online");
        // The notification's content intent is what opens PreviewActivity, with NOTI set and the
        // selected index.
        Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals("notification", opened.getStringExtra("NOTI"));
        assertEquals(0, opened.getIntExtra("SELECT", -1));
        // Registers the running service's binder, so the activity's bindService connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), controller.get().onBind(opened));
        ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class, opened).setup();
        idle();
        TextView lyrics = screen.get().findViewById(R.id.preview_lyrics);
        assertEquals("Lyrics 0", lyrics.getText().toString());
        // The service is playing, so the button starts with the pause icon.
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());

        // Each click goes through pauseTrack, which toggles playback and swaps the static button's
        // icon.
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());

        // Next broadcasts ACTION_PLAY_CHANGE with the new lyrics, and the activity's receiver
        // shows them.
        tap(R.id.player_next);
        assertEquals("Lyrics 1", lyrics.getText().toString());

        // Once the screen is destroyed the static button is null, and pausing from the
        // notification must still work without it.
        screen.destroy();
        assertNull(PreviewActivity.playPauseButton);
        tap(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }
}
