// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// The stand-in player has one track per source, so nothing is selected.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
