package com.brisania.mystyle.musique.ninho.orelsan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public static String currentActivity;
    public final static String ACTION_PLAY_START = "PLAY_START";
    public final static String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public final static String ACTION_PLAY_COMPLETED = "com.brisania.mystyle.musique.ninho.orelsan.PlayerService.ACTION_PLAY_COMPLETED";
    public static final String INTENT_BASE_NAME = "com.brisania.mystyle.musique.ninho.orelsan.PlayerService";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "music" + "player" + ".play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "music" + "player" + ".pause";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "music" + "player" + ".next";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "music" + "player" + ".previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "music" + "player" + ".close";
    /**
     * Static so activities can reach player state without binding. It is shared by every instance
     * in the process.
     */
    public static MediaPlayer mediaPlayer = null;
    public static String track_url_start, trackID;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static int currentSelected;
    RemoteViews contentView;
    NotificationCompat.Builder notificationBuilder;
    final IBinder mBinder = new PlayerBinder();
    public static int durt = 0;
    private static final String EXTRA_CONTROL_TOKEN = INTENT_BASE_NAME + ".CONTROL_TOKEN";
    /**
     * Created anew for each service instance, so only intents built by this instance pass the
     * receiver check.
     */
    private final String controlToken = UUID.randomUUID().toString();
    private boolean receiverRegistered;

    public PlayerService() {

    }


    /**
     * Gives in-process bound clients the service itself, so they can call pauseTrack, seekPosition
     * and the progress getters.
     */
    public class PlayerBinder extends Binder {

        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        mediaPlayer.start();

        if (mp == mediaPlayer)
            mediaPlayer.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires SONGS to be a non-empty list and SELECTED a valid index in it. ACTIVITY must be
        // non-null because equals is called on it. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Drops any earlier foreground state. noti below puts the service back in the foreground
        // under id 5.
        stopForeground(true);
        // Remote URLs get each space encoded, e.g. "my song.mp3" becomes "my%20song.mp3". In
        // "offline" mode the stored value is used unchanged.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        noti(songArray, currentSelected);

        release();
        mediaPlayer = new MediaPlayer();
        durt = 0;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        // Duration is in milliseconds, or -1 when the stream has none.
                        // maxDurations returns 0 until each new track has prepared.
                        durt = mediaPlayer.getDuration();
                    }
                });


            } catch (Exception ignored) {

            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        if (!receiverRegistered) {
            registerReceiver(playerReceiver, intentFilter);
            receiverRegistered = true;
        }

        return START_NOT_STICKY;
    }

    public void pauseTrack() {

        if (mediaPlayer != null) {
            Drawable drawable;

            // Runs after the toggle: the pause icon shows while playing and the play icon while
            // paused. The activity's button is static and is null when that screen is absent.
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                Resources res = getResources();
                // The getDrawable overload that takes a theme exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);

            }
        }

    }

    public void changeTrack(int position) {

        currentSelected = position;

        // In "main" mode a random index replaces the requested position. The "SELECT" extra below
        // then names the requested position, while TRACKID and LYRICS follow the random
        // currentSelected.
        if (currentActivity.equals("main")) {
            // nextInt throws IllegalArgumentException when songArray is empty.
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {

            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", position);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);


        // The old player is released before the next is created, so only one plays and its native
        // resources are freed.
        if (mediaPlayer != null) {

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        durt = 0;


        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }


        // Updates the notification only once noti has built it.
        if (notificationBuilder != null) {

            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected)
                    .getTrackName());
            startForeground(5, notificationBuilder.build());
        }


    }

    /**
     * Returns true when playback was started and false when it was paused. pauseTrack uses the
     * result to pick the icon.
     */
    public boolean mPausePlay(int position) {
        boolean started;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            started = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            started = true;
        }
        return started;

    }

    /**
     * Position is in milliseconds, and playback resumes even if it was paused.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    public int maxDurations() {

        return durt;
    }

    /**
     * Needs a live player; mediaPlayer is null after onDestroy.
     */
    public int currentPositions() {

        return mediaPlayer.getCurrentPosition();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Advances with wrap-around: with 5 songs, index 4 goes to 0. In "main" mode a random
        // index replaces this, and nextInt throws on an empty list.
        if (currentSelected == (songArray.size() - 1)) {
            currentSelected = 0;
        } else {
            currentSelected = currentSelected + 1;
        }
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {

            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }


        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);


        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        durt = 0;

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }


    }

    private void release() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    public void noti(ArrayList<ItemListTrack> searchArray, int position) {

        Intent intent = new Intent(this, PreviewActivity.class);

        intent.putExtra("SELECT", position);
        intent.putExtra("LYRICS", searchArray.get(position).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with the newest track on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);

        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());

        setListeners(contentView);

        startForeground(5, notificationBuilder.build());


    }

    /**
     * Limits delivery to this app's package and attaches the token that playerReceiver checks.
     */
    private Intent controlIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
        return intent;
    }

    public void setListeners(RemoteViews view) {
        try {
            //listener for previous button
            Intent previous = controlIntent(NOTIFY_PREVIOUS);
            // All five PendingIntents share request code 0 but stay distinct because their actions
            // differ. FLAG_UPDATE_CURRENT refreshes the token extra each time the notification is
            // rebuilt.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingIntent);

            //listener for close button
            Intent close = controlIntent(NOTIFY_CLOSE);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, close,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingIntent);

            //listener for pause button
            Intent pause = controlIntent(NOTIFY_PAUSE);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pause,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingIntent);

            //listener for next button
            Intent next = controlIntent(NOTIFY_NEXT);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, next,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingIntent);

            //listener for play button
            Intent play = controlIntent(NOTIFY_PLAY);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, play,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingIntent);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Control broadcasts count only when they carry this instance's random token, which
            // only controlIntent adds. Any other sender of these action names is ignored, and a
            // token from an earlier service instance no longer matches.
            if (!controlToken.equals(intent.getStringExtra(EXTRA_CONTROL_TOKEN))) {
                return;
            }

            // PLAY and PAUSE both call pauseTrack, which toggles the player. Only the button swap
            // depends on the action, so the shown button follows the click rather than the
            // player's state.
            if (intent.getAction().equals(NOTIFY_PLAY)) {

                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);

                pauseTrack();

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Calling startForeground again with the same id 5 replaces the shown
                // notification. This is how the RemoteViews edits reach the screen.
                startForeground(5, notificationBuilder.build());


            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());


            } else if (intent.getAction().equals(NOTIFY_NEXT)) {

                // Wraps to the first track after the last one. changeTrack may still pick a random
                // track in "main" mode.
                if (currentSelected == (songArray.size() - 1)) {
                    currentSelected = 0;
                } else {
                    currentSelected++;

                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process at once, so onDestroy does not run and nothing is
                // released here.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around to the last track when going back from the first one
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            }

        }

    };
}
