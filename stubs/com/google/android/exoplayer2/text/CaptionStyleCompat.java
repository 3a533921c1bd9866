// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// Colours and edge of subtitle text.
package com.google.android.exoplayer2.text;

import android.graphics.Typeface;

public final class CaptionStyleCompat {
    public final int foregroundColor;
    public final int backgroundColor;
    public final int windowColor;
    public final int edgeType;
    public final int edgeColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }
}
