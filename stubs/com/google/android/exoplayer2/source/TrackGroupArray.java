// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
