/*
 * Immutable value pairing a Movix with a resolution label and a file URL. DownloadService builds
 * its task from the URL, and the class is Serializable so it can travel as an intent extra.
 */
package com.facebook.ads.model;

import com.facebook.internal.app.hd.network.model.Movix;

import java.io.Serializable;

/** One downloadable file of a movie, at one resolution. */
public class FilePlayer implements Serializable {
    private final Movix movix;
    private final String resolution;
    private final String url;

    public FilePlayer(Movix movix, String resolution, String url) {
        this.movix = movix;
        this.resolution = resolution;
        this.url = url;
    }

    public Movix getMovix() {
        return movix;
    }

    public String getResolution() {
        return resolution;
    }

    public String getUrl() {
        return url;
    }
}
