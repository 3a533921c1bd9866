// Shared helper of the media stand-ins: a media source that can say, from its headers, how long it
// plays (standin.media.MediaProbe). The ExoPlayer stand-in's media sources implement it so the
// stand-in player can run its clock; real ExoPlayer reads this from the extracted timeline.
package standin.media;

import android.content.Context;

import java.io.IOException;

public interface TimedSource {
    /** Duration (0 = unknown) and picture size; IOException when the source can't be read. */
    MediaProbe.Info probe(Context context) throws IOException;
}
