/*
 * Joins a video player to a TextureView's surface and lays the view out at the video's size. A
 * Surface is made from the texture when it becomes available and released when the texture is
 * destroyed, and boundPlayer holds the player across both events. The player gets the Surface at
 * whichever comes second, binding or texture arrival, so either order works. setVideoSize and
 * setAspectRatio update the measurer, then ask for a new layout.
 */
package com.dratavia.taotao.english.ijkplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频渲染View: a TextureView that sizes itself to the video with VideoSizeMeasurer and hands its
 * surface to an ijkplayer. ReplayActivity calls setVideoSize, setAspectRatio (the
 * VideoSizeMeasurer aspect mode) and getSurfaceHolder().bindToMediaPlayer(). The holder is the
 * IjkPlayerListeners.PlayerReadyListener of this view.
 */
public class TextureRenderView extends TextureView implements TextureView.SurfaceTextureListener {
    private final VideoSizeMeasurer measurer = new VideoSizeMeasurer(this);
    private final SurfaceHolder surfaceHolder = new SurfaceHolder();
    private Surface surface;
    private IMediaPlayer boundPlayer;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public TextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        // A zero or negative size is ignored, so the measurer keeps its last valid size and no
        // layout is requested.
        if (videoWidth > 0 && videoHeight > 0) {
            measurer.setVideoSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    public void setAspectRatio(int aspectRatio) {
        measurer.setAspectMode(aspectRatio);
        requestLayout();
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measurer.measure(widthMeasureSpec, heightMeasureSpec);
        // The measured size comes only from the measurer, which is given the parent's specs, and
        // super.onMeasure is not called.
        setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (boundPlayer != null) {
            boundPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the Surface is released, so it does not keep drawing into
        // a released surface. Returning true lets TextureView release the SurfaceTexture itself.
        if (boundPlayer != null) {
            boundPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Binds a player to this view's surface: at once when the texture exists, else when it becomes
     * available.
     */
    public final class SurfaceHolder implements IjkPlayerListeners.PlayerReadyListener {

        public void bindToMediaPlayer(IMediaPlayer mediaPlayer) {
            // The player is stored even when no surface exists yet, so onSurfaceTextureAvailable
            // can attach it later. Passing null clears the binding.
            boundPlayer = mediaPlayer;
            if (mediaPlayer != null && surface != null) {
                mediaPlayer.setSurface(surface);
            }
        }

        @Override
        public void onPlayerReady(IMediaPlayer player) {
            bindToMediaPlayer(player);
        }
    }
}
