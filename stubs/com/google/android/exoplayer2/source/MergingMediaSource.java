// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// Plays its sources side by side (video plus subtitles); the timeline is the first source's.
package com.google.android.exoplayer2.source;

import android.content.Context;

import java.io.IOException;

import standin.media.MediaProbe;
import standin.media.TimedSource;

public final class MergingMediaSource implements MediaSource, TimedSource {
    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public MediaProbe.Info probe(Context context) throws IOException {
        if (mediaSources.length == 0 || !(mediaSources[0] instanceof TimedSource)) {
            throw new IOException("nothing to merge");
        }
        return ((TimedSource) mediaSources[0]).probe(context);
    }
}
