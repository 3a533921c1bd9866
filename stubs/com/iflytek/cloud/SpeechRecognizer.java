// Stand-in for the iFlytek MSC SDK (not served): SpeechRecognizer. It cannot recognize speech.
// startListening records from the microphone (AudioRecord, 16 kHz mono 16-bit), passes every
// buffer on with its volume (0..30), finds the start and end of speech by volume (vad_bos,
// vad_eos), writes the recording to asr_audio_path (a WAV file when audio_format is "wav"), and
// ends with one empty final result. No speech before vad_bos ends with error 10118; a microphone
// that can't be opened or read ends with error 20006. Callbacks come on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Records from the microphone on a new thread for each session and posts volume, begin, end, error
 * and result callbacks to the main thread. Unlike the iFlytek SDK, which sends the audio to its
 * engine and returns the recognized text in onResult, this stub recognizes nothing, and its one
 * final result is always empty. setParameter keeps every key, but only vad_enable, vad_bos,
 * vad_eos, asr_audio_path and audio_format change what a session does. Language, result_type,
 * engine_type and the other keys are stored and then ignored. The Context passed to
 * createRecognizer is ignored as well.
 */
public final class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";
    private static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;
    /** 40 ms of audio per read. */
    private static final int FRAME_BYTES = 40 * BYTES_PER_MS;
    /** A buffer this loud (0..30) counts as speech. */
    private static final int SPEECH_VOLUME = 6;
    /** Used when the caller sets no vad_bos / vad_eos. */
    private static final int DEFAULT_VAD_BOS_MS = 5000;
    private static final int DEFAULT_VAD_EOS_MS = 1800;
    /** A session ends by itself after this much audio. */
    private static final int MAX_SESSION_MS = 60000;

    private final Map<String, String> params = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Session session;
    private Thread sessionThread;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    /** A null value removes the parameter. */
    public boolean setParameter(String key, String value) {
        synchronized (params) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
        return true;
    }

    private String param(String key) {
        synchronized (params) {
            return params.get(key);
        }
    }

    private int intParam(String key, int fallback) {
        String value = param(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Starts a session; a session still running is cancelled first. Returns 0. */
    public synchronized int startListening(RecognizerListener listener) {
        if (session != null) {
            session.cancelled = true;
        }
        session = new Session(sessionThread, listener,
                !"0".equals(param(SpeechConstant.VAD_ENABLE)),
                intParam(SpeechConstant.VAD_BOS, DEFAULT_VAD_BOS_MS),
                intParam(SpeechConstant.VAD_EOS, DEFAULT_VAD_EOS_MS),
                param(SpeechConstant.ASR_AUDIO_PATH),
                "wav".equalsIgnoreCase(param(SpeechConstant.AUDIO_FORMAT)));
        sessionThread = new Thread(session, "SpeechRecognizer");
        sessionThread.start();
        return 0;
    }

    /** Ends recording; the session then reports its end and final result. */
    public synchronized void stopListening() {
        if (session != null) {
            session.stopped = true;
        }
    }

    /** Ends recording without any further callback. */
    public synchronized void cancel() {
        if (session != null) {
            session.cancelled = true;
            session = null;
        }
    }

    public synchronized boolean isListening() {
        return session != null && session.listening;
    }

    /** 0..30 from the RMS level of 16-bit little-endian samples, 2 steps per 4 dB above 30 dB. */
    static int volumeOf(byte[] pcm, int length) {
        int samples = length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / samples);
        if (rms < 1) {
            return 0;
        }
        double db = 20 * Math.log10(rms);
        return (int) Math.max(0, Math.min(30, (db - 30) / 2));
    }

    static void writeRecording(String path, byte[] pcm, boolean wav) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (wav) {
                out.write(wavHeader(pcm.length));
            }
            out.write(pcm);
        }
    }

    private static byte[] wavHeader(int dataLength) {
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, 36 + dataLength);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, 1);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);
        putShort(h, 32, 2);
        putShort(h, 34, 16);
        putAscii(h, 36, "data");
        putInt(h, 40, dataLength);
        return h;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private final class Session implements Runnable {
        /** A cancelled session that may still hold the microphone. */
        final Thread previous;
        final RecognizerListener listener;
        final boolean vad;
        final int vadBosMs;
        final int vadEosMs;
        final String audioPath;
        final boolean wav;
        volatile boolean stopped;
        volatile boolean cancelled;
        volatile boolean listening = true;

        Session(Thread previous, RecognizerListener listener, boolean vad, int vadBosMs, int vadEosMs, String audioPath, boolean wav) {
            this.previous = previous;
            this.listener = listener;
            this.vad = vad;
            this.vadBosMs = vadBosMs;
            this.vadEosMs = vadEosMs;
            this.audioPath = audioPath;
            this.wav = wav;
        }

        private void post(Runnable r) {
            if (!cancelled && listener != null) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            r.run();
                        }
                    }
                });
            }
        }

        @Override
        public void run() {
            ByteArrayOutputStream recorded = new ByteArrayOutputStream();
            SpeechError error = null;
            AudioRecord record = null;
            try {
                if (previous != null) {
                    previous.join(1000);
                }
                int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, FRAME_BYTES * 4));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("AudioRecord not initialized");
                }
                record.startRecording();
            } catch (Exception e) {
                error = new SpeechError(20006, "recording failed: " + e.getMessage());
            }
            if (error == null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBeginOfSpeech();
                    }
                });
                byte[] frame = new byte[FRAME_BYTES];
                boolean heard = false;
                long lastSpeechMs = 0;
                while (!stopped && !cancelled) {
                    int n = record.read(frame, 0, frame.length);
                    if (n < 0) {
                        error = new SpeechError(20006, "recording failed: read returned " + n);
                        break;
                    }
                    if (n == 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                    final byte[] data = new byte[n];
                    System.arraycopy(frame, 0, data, 0, n);
                    recorded.write(data, 0, n);
                    final int volume = volumeOf(data, n);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVolumeChanged(volume, data);
                        }
                    });
                    long elapsedMs = recorded.size() / BYTES_PER_MS;
                    if (volume >= SPEECH_VOLUME) {
                        heard = true;
                        lastSpeechMs = elapsedMs;
                    }
                    if (vad && !heard && elapsedMs >= vadBosMs) {
                        error = new SpeechError(10118, "no speech heard within " + vadBosMs + " ms");
                        break;
                    }
                    if (vad && heard && elapsedMs - lastSpeechMs >= vadEosMs) {
                        break;
                    }
                    if (elapsedMs >= MAX_SESSION_MS) {
                        break;
                    }
                }
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
            }
            if (record != null) {
                record.release();
            }
            listening = false;
            if (cancelled) {
                return;
            }
            if (audioPath != null && !audioPath.isEmpty() && recorded.size() > 0) {
                try {
                    writeRecording(audioPath, recorded.toByteArray(), wav);
                } catch (IOException e) {
                    Log.w(TAG, "cannot write " + audioPath, e);
                }
            }
            if (Setting.isShowLog()) {
                Log.i(TAG, "session ended: " + recorded.size() + " bytes"
                        + (error != null ? ", error " + error.getErrorCode() : ""));
            }
            if (error != null) {
                final SpeechError failure = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(failure);
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEndOfSpeech();
                        // Nothing here recognizes speech, so the final text is empty.
                        listener.onResult(new RecognizerResult(""), true);
                    }
                });
            }
        }
    }
}
