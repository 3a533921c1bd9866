// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// An HTTP data source with its user agent; the stand-in media sources don't read through it.
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSource implements DataSource {
    private final String userAgent;

    DefaultHttpDataSource(String userAgent) {
        this.userAgent = userAgent;
    }
}
