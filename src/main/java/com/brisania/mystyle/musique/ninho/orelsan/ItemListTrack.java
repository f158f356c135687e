/*
 * Immutable record of one song: its id, display name, stream URL and lyrics, set once in the
 * constructor and only read through getters. Being Serializable lets a list of them travel as an
 * Intent extra, as the tests do under SONGS.
 */
package com.brisania.mystyle.musique.ninho.orelsan;

import java.io.Serializable;

/**
 * One song of the list the service plays. Serializable because it travels in the SONGS extra.
 */
public class ItemListTrack implements Serializable {

    private final String trackId, trackName, trackUrl, trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
