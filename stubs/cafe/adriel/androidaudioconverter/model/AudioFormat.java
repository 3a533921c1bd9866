// Stand-in for cafe.adriel AndroidAudioConverter (not served): target formats. The app asks for
// MP3; this stand-in writes MP3 and WAV (see AndroidAudioConverter).
package cafe.adriel.androidaudioconverter.model;

import java.util.Locale;

public enum AudioFormat {
    MP3,
    WAV;

    /** The file extension, e.g. "mp3". */
    public String getFormat() {
        return name().toLowerCase(Locale.US);
    }
}
