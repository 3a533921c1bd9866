// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// Plays its sources one after another: the durations add up; the picture size is the first one's.
package com.google.android.exoplayer2.source;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.media.MediaProbe;
import standin.media.TimedSource;

public final class ConcatenatingMediaSource implements MediaSource, TimedSource {
    private final List<MediaSource> mediaSources = new ArrayList<>();

    public ConcatenatingMediaSource() {
    }

    public synchronized void addMediaSource(MediaSource mediaSource) {
        mediaSources.add(mediaSource);
    }

    @Override
    public MediaProbe.Info probe(Context context) throws IOException {
        List<MediaSource> sources;
        synchronized (this) {
            sources = new ArrayList<>(mediaSources);
        }
        long duration = 0;
        int width = 0;
        int height = 0;
        for (MediaSource source : sources) {
            if (!(source instanceof TimedSource)) throw new IOException("unsupported media source");
            MediaProbe.Info info = ((TimedSource) source).probe(context);
            duration += info.durationMs;
            if (width == 0) {
                width = info.width;
                height = info.height;
            }
        }
        return new MediaProbe.Info(duration, width, height);
    }
}
