/*
 * Screen that shows a track's lyrics and one play/pause button wired to PlayerService. onCreate
 * reads the LYRICS extra and sets the button icon from the service's shared static MediaPlayer. It
 * then binds to the service and listens for its track-change broadcast, so the lyrics follow the
 * current song. The button does nothing until the bind completes and playerService is set.
 * onDestroy undoes the bind and the receiver and clears the static button, which the service also
 * reads.
 */
package com.brisania.mystyle.musique.ninho.orelsan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen the notification opens: shows the track's lyrics and toggles playback through the
 * bound PlayerService.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so PlayerService.pauseTrack can set its icon. Null while this screen is absent.
     */
    public static ImageButton playPauseButton;
    TextView lyricsView;
    PlayerService playerService;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because PlayerService's onBind returns its PlayerBinder.
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    // The service's ACTION_PLAY_CHANGE carries the new track's lyrics.
    final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lyricsView.setText(intent.getStringExtra("LYRICS"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        lyricsView = findViewById(R.id.preview_lyrics);
        lyricsView.setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        // A null player means no track has started yet, and it is treated as not playing.
        boolean playing = PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying();
        playPauseButton.setImageResource(playing ? R.mipmap.pausse : R.mipmap.playys);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before onServiceConnected are dropped. The tests show that pauseTrack
                // toggles between pause and resume and swaps this button's icon.
                if (playerService != null)
                    playerService.pauseTrack();
            }
        });
        bindService(new Intent(this, PlayerService.class), connection, BIND_AUTO_CREATE);
        registerReceiver(changeReceiver, new IntentFilter(PlayerService.ACTION_PLAY_CHANGE));
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        unregisterReceiver(changeReceiver);
        playPauseButton = null;
        super.onDestroy();
    }
}
