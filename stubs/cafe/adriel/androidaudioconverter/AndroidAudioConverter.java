// Stand-in for cafe.adriel AndroidAudioConverter (not served). The real library runs an FFmpeg
// binary, which this build does not ship. What this stand-in does: load() reports success;
// convert() to WAV really converts (a WAV file is copied, raw 16 kHz mono 16-bit PCM is given a WAV
// header); convert() to MP3 really encodes the 16-bit PCM of a WAV file (or raw 16 kHz mono PCM)
// with jump3r, a pure-Java port of LAME. The output sits next to the input with the new extension.
// Callbacks come on the main thread.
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

    /** The encoder is plain Java, so there is nothing to load. */
    public static void load(Context context, ILoadCallback callback) {
        if (callback != null) {
            callback.onSuccess();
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
                    final File output = target == AudioFormat.MP3 ? toMp3(input) : toWav(input);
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

    /** Encodes the 16-bit PCM of a WAV file (its fmt chunk gives rate and channels) or raw 16 kHz mono PCM. */
    private static File toMp3(File input) throws IOException {
        byte[] in = java.nio.file.Files.readAllBytes(input.toPath());
        int rate = PCM_SAMPLE_RATE, channels = 1, start = 0, end = in.length;
        if (in.length >= 12 && in[0] == 'R' && in[1] == 'I' && in[2] == 'F' && in[3] == 'F') {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(in).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int at = 12; at + 8 <= in.length; at += 8 + ((b.getInt(at + 4) + 1) & ~1)) {
                String id = new String(in, at, 4, "US-ASCII");
                if (id.equals("fmt ")) {
                    channels = b.getShort(at + 10);
                    rate = b.getInt(at + 12);
                    if (b.getShort(at + 22) != 16) throw new IOException("only 16-bit WAV is encoded: " + input);
                } else if (id.equals("data")) {
                    start = at + 8;
                    end = Math.min(in.length, start + b.getInt(at + 4));
                    break;
                }
            }
        }
        de.sciss.jump3r.lowlevel.LameEncoder encoder = new de.sciss.jump3r.lowlevel.LameEncoder(
                new javax.sound.sampled.AudioFormat(rate, 16, channels, true, false), 32,
                channels == 1 ? de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_MONO : de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_AUTO,
                de.sciss.jump3r.lowlevel.LameEncoder.QUALITY_MIDDLE, false);
        String name = input.getName();
        int dot = name.lastIndexOf('.');
        File output = new File(input.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".mp3");
        byte[] buf = new byte[encoder.getMP3BufferSize()];
        int chunk = encoder.getPCMBufferSize();
        // Written aside and moved into place, so a reader of an earlier conversion keeps whole data.
        File part = File.createTempFile(output.getName(), ".part", output.getParentFile());
        try (OutputStream out = new FileOutputStream(part)) {
            for (int at = start; at < end; at += chunk) {
                out.write(buf, 0, encoder.encodeBuffer(in, at, Math.min(chunk, end - at), buf));
            }
            out.write(buf, 0, encoder.encodeFinish(buf));
        } finally {
            encoder.close();
        }
        java.nio.file.Files.move(part.toPath(), output.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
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
