package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * A track's metadata as read from its file; a field is null where the file has none.
 */
final class TrackInfo {

    /**
     * Any field may be null, but fetch never hands out an info with all four null.
     */
    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
