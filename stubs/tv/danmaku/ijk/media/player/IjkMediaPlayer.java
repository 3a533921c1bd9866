// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java, not served): a renderer
// without decoding. prepareAsync() reads the source's duration and picture size from its headers on a
// worker thread (standin.media.MediaProbe: WAV, MP4, MP3, HLS playlists); a source it can't open or read
// gives onError (and, as in ijkplayer, onCompletion when the error listener doesn't handle it). After
// start() the position follows the clock (SystemClock.uptimeMillis) up to the duration, then
// onCompletion fires (or playback restarts when looping). A duration of 0 (live playlist) never ends.
// Callbacks arrive on the looper of the thread that made the player, else the main looper. Options,
// surfaces and logging are accepted and do nothing.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;

import standin.media.MediaProbe;

/**
 * Position is kept as basePosition plus the uptime elapsed since startedAt, so pause, seek and the
 * end callback all rebase those two fields, and scheduleEnd reposts endReached for the time left
 * after each change. start does nothing until the prepareAsync result has set prepared. Unlike
 * ijkplayer, nothing is decoded or drawn.
 */
public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;

    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler;
    private Context context;
    private Uri uri;
    private String dataSource;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    /** Raised by reset/release so that a probe still running on its thread is dropped. */
    private int generation;
    private boolean prepared;
    private boolean playing;
    private boolean looping;
    private long durationMs;
    private int videoWidth;
    private int videoHeight;
    /** Position when playback last started or was moved; the clock adds to it while playing. */
    private long basePosition;
    private long startedAt;

    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            if (looping) {
                basePosition = 0;
                startedAt = SystemClock.uptimeMillis();
                scheduleEnd();
                return;
            }
            basePosition = durationMs;
            playing = false;
            if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
        }
    };

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Ignored here; ijkplayer's setOption passes the name and value on to its native player.
     */
    public void setOption(int category, String name, long value) {
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        this.context = context;
        this.uri = uri;
        this.dataSource = uri == null ? null : uri.toString();
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        this.context = null;
        this.uri = null;
        this.dataSource = path;
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (dataSource == null) throw new IllegalStateException("prepareAsync() without a data source");
        final int gen = ++generation;
        final Context ctx = context;
        final Uri u = uri;
        final String path = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaProbe.Info info = null;
                try {
                    info = u != null ? MediaProbe.probe(ctx, u) : MediaProbe.probe(null, path);
                } catch (IOException | RuntimeException e) {
                    info = null;
                }
                final MediaProbe.Info result = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        if (result == null) {
                            if (onErrorListener == null || !onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0)) {
                                if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
                            }
                            return;
                        }
                        durationMs = result.durationMs;
                        videoWidth = result.width;
                        videoHeight = result.height;
                        basePosition = 0;
                        prepared = true;
                        if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
                    }
                });
            }
        }, "IjkMediaPlayer-prepare").start();
    }

    @Override
    public void start() throws IllegalStateException {
        if (!prepared || playing) return;
        if (durationMs > 0 && basePosition >= durationMs) basePosition = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    @Override
    public void pause() throws IllegalStateException {
        if (!playing) return;
        basePosition = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(endReached);
    }

    @Override
    public void stop() throws IllegalStateException {
        pause();
        prepared = false;
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        long to = Math.max(0, msec);
        if (durationMs > 0) to = Math.min(to, durationMs);
        basePosition = to;
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) return basePosition;
        long position = basePosition + (SystemClock.uptimeMillis() - startedAt);
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void release() {
        reset();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    @Override
    public void reset() {
        generation++;
        handler.removeCallbacks(endReached);
        playing = false;
        prepared = false;
        durationMs = 0;
        videoWidth = 0;
        videoHeight = 0;
        basePosition = 0;
        context = null;
        uri = null;
        dataSource = null;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setLogEnabled(boolean enable) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endReached);
        if (durationMs > 0) handler.postDelayed(endReached, Math.max(0, durationMs - getCurrentPosition()));
    }
}
