/*
 * Plays local files and remote URLs through one shared player, and can raise the music stream
 * volume while a clip plays. Files ending in .pcm are streamed by a background thread into an
 * AudioTrack. Other files, and URLs once they are cached on disk, go to an IjkMediaPlayer that
 * prepares asynchronously and starts from its prepared listener. A boosted volume is saved in
 * savedVolume and put back on completion, on error or in stop(), which also releases the player
 * and ends any progress ticker.
 */
package com.dratavia.taotao.english.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.extensions.md5Hex
import com.dratavia.taotao.english.utils.StorageUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 *完成音频播放
 */
class AudioPlayer {

    companion object {
        /**
         * Created once on first access, so every caller shares the same player, volume state and
         * callbacks.
         */
        val instance: AudioPlayer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AudioPlayer();
        }
    }

    /**
     * Read only by the .pcm thread when it finishes, so a later playFile or stop() changes which
     * callback that thread runs, if any.
     */
    private var onCompleteCallback: (() -> Unit)? = null;

    private val audioManager: AudioManager = App.getInstance().getSystemService(Context.AUDIO_SERVICE) as AudioManager;

    private var mediaPlayer: IjkMediaPlayer? = null;

    /**
     * Volume level before boosting; 0 means there is nothing to restore.
     */
    private var savedVolume: Int = 0;

    /**
     * Doubles the music stream volume when it is below the maximum, e.g. 4 of 15 becomes 8, after
     * saving the old level for restoreVolume.
     */
    fun boostVolume() {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        var maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (savedVolume < maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume * 2, 0);
        }
    }

    fun restoreVolume() {
        if (savedVolume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            savedVolume = 0;
        }
    }

    fun playFile(file: File, boost: Boolean, onComplete: (() -> Unit)?, onPrepared: ((Float) -> Unit)?) {
        com.orhanobut.logger.Logger.i(file.absolutePath);
        onCompleteCallback = onComplete;
        if (file.exists()) {
            if (file.name.endsWith(".pcm")) {
                // Raw 16 kHz mono 16-bit PCM is streamed straight to an AudioTrack
                Thread(Runnable {
                    try {
                        // The buffer is the smallest the platform accepts for 16 kHz mono 16-bit
                        // output, and the file is written in 2048-byte reads until read returns
                        // -1.
                        val bSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        val audoTrack = AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bSize, AudioTrack.MODE_STREAM);
                        audoTrack.play();
                        val ins = FileInputStream(file);
                        ins.use {
                            val buffer = ByteArray(2048);
                            var len: Int;
                            while (true) {
                                len = it.read(buffer);
                                if (len != -1) {
                                    audoTrack.write(buffer, 0, len);
                                } else {
                                    break;
                                }
                            }
                            audoTrack.stop();
                            audoTrack.release();
                            it.close();
                        }
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace();
                    } finally {
                        // Runs after success or failure, using whatever callback the field holds
                        // at that moment.
                        onCompleteCallback?.invoke();
                    }
                }).start();
            } else {
                // An earlier player, playing, paused or still preparing, is released before a new
                // player replaces it; it is stopped first while it plays.
                if (mediaPlayer?.isPlaying ?: false) {
                    mediaPlayer?.stop();
                }
                mediaPlayer?.reset();
                mediaPlayer?.release();
                mediaPlayer = null;
                mediaPlayer = IjkMediaPlayer();
                attachListeners(onComplete, onPrepared, boost);
                mediaPlayer?.setDataSource(file.absolutePath);
                mediaPlayer?.prepareAsync();
            }
        } else {
            // A missing file reports completion straight away, with no playback.
            onComplete?.invoke();
        }
    }

    fun playUrl(url: String, boost: Boolean = false, onComplete: (() -> Unit)?, onPrepared: ((Float) -> Unit)? = null) {
        // When boost is true, no new player is made and no listeners are attached, so the source
        // goes to the player already held, if any.
        if (!boost) {
            if (mediaPlayer?.isPlaying ?: false) {
                mediaPlayer?.stop();
            }
            mediaPlayer?.release();
            mediaPlayer = null;
            mediaPlayer = IjkMediaPlayer();
            attachListeners(onComplete, onPrepared, false);
        }
        // Downloads are cached by the MD5 of the URL under a fixed prefix, so the same URL plays
        // from disk the second time.
        val filePath = File(StorageUtils.audioDirPath, "abc.${url.md5Hex()}");
        if (filePath.exists()) {
            mediaPlayer?.setDataSource(filePath.absolutePath);
            mediaPlayer?.prepareAsync();
        } else {
            // The source is set once the download callback runs; if that throws, the player is
            // released and dropped.
            AudioDownloadManager.instance.download(url, {
                try {
                    mediaPlayer?.setDataSource(filePath.absolutePath);
                    mediaPlayer?.prepareAsync();
                } catch (e: Exception) {
                    mediaPlayer?.reset()
                    mediaPlayer?.release();
                    mediaPlayer = null;
                }
            });
        }
    }

    private var progressDisposable: Disposable? = null;
    fun playWithProgress(url: String, boost: Boolean = false, onProgressInterval: (Float) -> Unit, onComplete: (() -> Unit)?, onPrepared: ((Float) -> Unit)? = null) {
        if (progressDisposable != null && !progressDisposable!!.isDisposed) {
            progressDisposable?.dispose();
        }
        // Emits at once and then every 100 ms, reporting the position in seconds on the main
        // thread, e.g. 2500 ms gives 2.5; with no player it reports 0.
        progressDisposable = Observable.interval(0, 100, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            onProgressInterval(((mediaPlayer?.currentPosition ?: 0L).toFloat() / 1000));
        })

        playUrl(url, boost, onComplete, onPrepared);
    }

    private fun attachListeners(onComplete: (() -> Unit)?, onPrepared: ((Float) -> Unit)?, boost: Boolean) {
        // Returning false leaves the error unhandled, which under the MediaPlayer-style contract
        // IjkMediaPlayer follows lets the completion listener run next.
        mediaPlayer?.setOnErrorListener { mp, what, extra ->
            mediaPlayer?.reset();
            if (boost) {
                restoreVolume();
            }
            false;
        }
        // stop() releases the player and clears onCompleteCallback, but onComplete here is the
        // captured parameter, so it still runs afterwards.
        mediaPlayer?.setOnCompletionListener {
            if (boost) {
                restoreVolume();
            }
            progressDisposable?.dispose();
            progressDisposable = null;
            stop();
            onComplete?.invoke();
        }
        mediaPlayer?.setOnPreparedListener {
            // Duration is passed in seconds, e.g. 3200 ms as 3.2, before the volume is raised and
            // playback begins.
            onPrepared?.invoke((it.duration.toFloat() / 1000));
            it.duration;
            if (boost) {
                boostVolume();
            }
            it.start();
        }
    }

    fun stop() {
        // Restoring first puts back any boosted volume even when playback ends early.
        restoreVolume();
        mediaPlayer?.stop();
        mediaPlayer?.reset();
        mediaPlayer?.release();
        mediaPlayer = null;
        onCompleteCallback = null;
        progressDisposable?.dispose();
        progressDisposable = null;
    }

    fun pause() {
        mediaPlayer?.pause();
    }

    fun resume() {
        mediaPlayer?.start();
    }
}
