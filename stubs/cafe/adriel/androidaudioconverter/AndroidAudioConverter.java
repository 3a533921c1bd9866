// Stand-in for cafe.adriel AndroidAudioConverter (not served). The real library runs an FFmpeg
// binary, which this build does not ship. What this stand-in does: load() reports that FFmpeg is
// missing; convert() to WAV really converts (a WAV file is copied, raw 16 kHz mono 16-bit PCM is
// given a WAV header); convert() to any other format (MP3) reports a failure saying so and writes
// nothing. The output sits next to the input with the new extension. Callbacks come on the main
// thread.
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidAudioConverter {
    private static final int PCM_SAMPLE_RATE = 16000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private File audioFile;
    private AudioFormat format;
    private IConvertCallback callback;

    private AndroidAudioConverter(Context context) {
    }

    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter(context);
    }

    /** There is no FFmpeg binary to load, so this always reports a failure that says so. */
    public static void load(Context context, ILoadCallback callback) {
        if (callback != null) {
            callback.onFailure(new UnsupportedOperationException(
                    "no FFmpeg binary in this build; only WAV output is available"));
        }
    }

    public AndroidAudioConverter setFile(File originalFile) {
        this.audioFile = originalFile;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    public void convert() {
        final File input = audioFile;
        final AudioFormat target = format;
        final IConvertCallback cb = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (input == null || !input.canRead()) {
                        throw new IOException("file not readable: " + input);
                    }
                    if (target != AudioFormat.WAV) {
                        throw new UnsupportedOperationException("encoding to " + target
                                + " needs FFmpeg, which this build does not ship; nothing was converted");
                    }
                    final File output = toWav(input);
                    deliver(cb, output, null);
                } catch (Exception e) {
                    deliver(cb, null, e);
                }
            }
        }, "AndroidAudioConverter").start();
    }

    private void deliver(final IConvertCallback cb, final File output, final Exception error) {
        if (cb == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    cb.onSuccess(output);
                } else {
                    cb.onFailure(error);
                }
            }
        });
    }

    private static File toWav(File input) throws IOException {
        String name = input.getName();
        int dot = name.lastIndexOf('.');
        File output = new File(input.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".wav");
        byte[] head = new byte[4];
        boolean isWav;
        try (InputStream in = new FileInputStream(input)) {
            isWav = in.read(head) == 4 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F';
        }
        if (isWav && output.getAbsoluteFile().equals(input.getAbsoluteFile())) {
            return input;
        }
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(output)) {
            if (!isWav) {
                out.write(wavHeader(input.length()));
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        return output;
    }

    /** Header for raw 16 kHz mono 16-bit PCM, the format the app records. */
    private static byte[] wavHeader(long dataLength) {
        int len = (int) dataLength;
        int byteRate = PCM_SAMPLE_RATE * 2;
        return new byte[]{
                'R', 'I', 'F', 'F', (byte) (len + 36), (byte) ((len + 36) >> 8), (byte) ((len + 36) >> 16), (byte) ((len + 36) >> 24),
                'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                (byte) PCM_SAMPLE_RATE, (byte) (PCM_SAMPLE_RATE >> 8), (byte) (PCM_SAMPLE_RATE >> 16), (byte) (PCM_SAMPLE_RATE >> 24),
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), (byte) (byteRate >> 24),
                2, 0, 16, 0, 'd', 'a', 't', 'a',
                (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24)};
    }
}
