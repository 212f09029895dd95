package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * Receives a track's details on the main thread; null when the track has none.
 */
interface DetailsListener {

    /**
     * details is null when the file opens but holds no metadata.
     */
    void onDetails(TrackInfo details);
}
