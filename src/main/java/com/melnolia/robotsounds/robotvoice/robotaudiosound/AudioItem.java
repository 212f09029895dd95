package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * One track of a playlist: its file (a raw resource name, or an http(s) URL played through the
 * audio cache), title, description and type.
 */
public class AudioItem {

    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * True when the file is fetched over the network and played from the audio cache.
     */
    public boolean isRemote() {
        return file.startsWith("http://") || file.startsWith("https://");
    }
}
