// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// An HLS playlist at a URI; its duration is the sum of its #EXTINF entries (MediaProbe).
package com.google.android.exoplayer2.source.hls;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

import standin.media.MediaProbe;
import standin.media.TimedSource;

public final class HlsMediaSource implements MediaSource, TimedSource {
    private final Uri uri;

    private HlsMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public MediaProbe.Info probe(Context context) throws IOException {
        return MediaProbe.probe(context, uri);
    }

    public static final class Factory {
        private final HlsDataSourceFactory hlsDataSourceFactory;

        public Factory(HlsDataSourceFactory hlsDataSourceFactory) {
            this.hlsDataSourceFactory = hlsDataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri);
        }
    }
}
