// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// The stand-in sources implement standin.media.TimedSource, which the stand-in player reads.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
