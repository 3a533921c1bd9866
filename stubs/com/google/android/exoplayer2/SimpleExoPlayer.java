// Stand-in for ExoPlayer 2.8.x (com.google.android.exoplayer:exoplayer-*, not served): only the members the app calls.
// A renderer without decoding: prepare() reads the source's duration from its headers on a worker
// thread (standin.media.MediaProbe via the media sources: WAV, MP4, MP3, HLS playlists) and reports
// buffering (2) then ready (3); a source it can't read gives onPlayerError and idle (1). While ready
// and playWhenReady, the position follows the clock (SystemClock.uptimeMillis) up to the duration,
// then ended (4) is reported. Seeks report onPositionDiscontinuity(1 = seek) and onSeekProcessed.
// getDuration() is C.TIME_UNSET (-9223372036854775807) until the duration is known. Callbacks arrive
// on the looper of the thread that made the player, else the main looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.media.MediaProbe;
import standin.media.TimedSource;

public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;
    private static final int DISCONTINUITY_REASON_SEEK = 1;

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    /** Raised by prepare/stop/release so that a probe still running on its thread is dropped. */
    private int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    /** Position when the clock last started or the position was moved; the clock adds to it. */
    private long basePosition;
    private long startedAt;

    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            if (!clockRunning()) return;
            basePosition = durationMs;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void prepare(final MediaSource mediaSource) {
        final int gen = ++generation;
        handler.removeCallbacks(endReached);
        durationMs = TIME_UNSET;
        basePosition = 0;
        setState(STATE_BUFFERING);
        for (EventListener l : listeners) l.onLoadingChanged(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaProbe.Info info = null;
                Exception failure = null;
                try {
                    if (!(mediaSource instanceof TimedSource)) throw new IOException("unsupported media source");
                    info = ((TimedSource) mediaSource).probe(context);
                } catch (IOException | RuntimeException e) {
                    failure = e;
                }
                final MediaProbe.Info result = info;
                final Exception error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        for (EventListener l : listeners) l.onLoadingChanged(false);
                        if (result == null) {
                            ExoPlaybackException e = new ExoPlaybackException(error);
                            for (EventListener l : listeners) l.onPlayerError(e);
                            setState(STATE_IDLE);
                            return;
                        }
                        durationMs = result.durationMs > 0 ? result.durationMs : TIME_UNSET;
                        setState(STATE_READY);
                    }
                });
            }
        }, "SimpleExoPlayer-prepare").start();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        basePosition = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        long to = Math.max(0, positionMs);
        if (durationMs != TIME_UNSET) to = Math.min(to, durationMs);
        basePosition = to;
        startedAt = SystemClock.uptimeMillis();
        for (EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        if (state == STATE_ENDED && (durationMs == TIME_UNSET || to < durationMs)) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
        for (EventListener l : listeners) l.onSeekProcessed();
    }

    @Override
    public void stop() {
        generation++;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        generation++;
        handler.removeCallbacks(endReached);
        listeners.clear();
        state = STATE_IDLE;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!clockRunning()) return basePosition;
        long position = basePosition + (SystemClock.uptimeMillis() - startedAt);
        return durationMs != TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    private boolean clockRunning() {
        return state == STATE_READY && playWhenReady;
    }

    private void setState(int newState) {
        if (state == STATE_READY && newState != STATE_READY) basePosition = getCurrentPosition();
        if (newState == STATE_READY && state != STATE_READY) startedAt = SystemClock.uptimeMillis();
        state = newState;
        scheduleEnd();
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, newState);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endReached);
        if (clockRunning() && durationMs != TIME_UNSET) {
            handler.postDelayed(endReached, Math.max(0, durationMs - getCurrentPosition()));
        }
    }
}
