// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// One sample (e.g. a side-loaded subtitle file) lasting durationUs; C.TIME_UNSET
// (-9223372036854775807) leaves the length unknown.
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import standin.media.MediaProbe;
import standin.media.TimedSource;

public final class SingleSampleMediaSource implements MediaSource, TimedSource {
    private final Uri uri;
    private final Format format;
    private final long durationUs;

    private SingleSampleMediaSource(Uri uri, Format format, long durationUs) {
        this.uri = uri;
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    public MediaProbe.Info probe(Context context) {
        return new MediaProbe.Info(durationUs > 0 ? durationUs / 1000 : 0, 0, 0);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(uri, format, durationUs);
        }
    }
}
